package servlet;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Arrays;

import http.HttpRequest;
import http.HttpResponse;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.FileNameUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;

/**
 * Lists a folder (parameter "dir", the storage root by default) as an HTML page: its sub-folders,
 * its files as download links, and a link to the upload page for that folder.
 */
public class FileListServlet implements HttpServlet {

    @Override
    public void service(HttpRequest request, HttpResponse response) throws IOException {
        String dirParam = request.getParameter("dir");
        File dir = TextUtils.isEmpty(dirParam) ? Environment.getExternalStorageDirectory() : new File(dirParam);
        File[] files = dir.listFiles();
        if (files == null || !isShared(dir)) {
            sendHtml(response, 404, "<h1>Folder Not Found</h1>");
            return;
        }
        Arrays.sort(files);
        String path = dir.getAbsolutePath();
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><meta charset=\"UTF-8\"><title>").append(escape(path)).append("</title></head><body>");
        sb.append("<h2>").append(escape(path)).append("</h2>");
        sb.append("<p><a href=\"/plupload/index.html?dir=").append(encode(path)).append("\">Upload</a></p><ul>");
        File parent = dir.getParentFile();
        if (parent != null) {
            sb.append("<li><a href=\"/FileListServlet?dir=").append(encode(parent.getAbsolutePath())).append("\">..</a></li>");
        }
        for (File f : files) {
            if (f.isDirectory()) {
                sb.append("<li><a href=\"/FileListServlet?dir=").append(encode(f.getAbsolutePath())).append("\">")
                        .append(escape(f.getName())).append("/</a></li>");
            }
        }
        for (File f : files) {
            if (!f.isDirectory()) {
                sb.append("<li><a href=\"/DownloadFileServlet?file=").append(encode(f.getAbsolutePath())).append("\">")
                        .append(escape(f.getName())).append("</a> ").append(f.length()).append("</li>");
            }
        }
        sb.append("</ul></body></html>");
        sendHtml(response, 200, sb.toString());
    }

    /**
     * True when the file lies on the shared storage that the server offers: the primary storage,
     * where the listing starts, or the SD card.
     */
    public static boolean isShared(File file) throws IOException {
        return FileNameUtil.isUnderDirectory(file, Environment.getExternalStorageDirectory())
                || LollipopFileMgr.isSecondExternalSDFolder(ImageViewerApp.instance, file.getCanonicalPath());
    }

    public static void sendHtml(HttpResponse response, int code, String html) throws IOException {
        byte[] body = html.getBytes("UTF-8");
        response.setCode(code);
        response.setDescription(code == 200 ? "OK" : "Not Found");
        response.setContentType("text/html; charset=UTF-8");
        response.setLong("Content-Length", body.length);
        OutputStream os = response.getOutputStream();
        os.write(body);
        response.close();
    }

    public static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
