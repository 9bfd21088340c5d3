package servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import http.HttpRequest;
import http.HttpResponse;

/**
 * The file server's "DownloadFileServlet": sends the file named by parameter "file" as an
 * attachment.
 */
public class AppContextHolder implements HttpServlet {

    @Override
    public void service(HttpRequest request, HttpResponse response) throws IOException {
        String name = request.getParameter("file");
        File file = name == null ? null : new File(name);
        if (file == null || !file.isFile() || !FileListServlet.isShared(file)) {
            FileListServlet.sendHtml(response, 404, "<h1>File Not Found</h1>");
            return;
        }
        response.setCode(200);
        response.setDescription("OK");
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment;filename=\"" + file.getName() + "\"");
        response.setLong("Content-Length", file.length());
        OutputStream os = response.getOutputStream();
        InputStream is = new FileInputStream(file);
        try {
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
        } finally {
            is.close();
        }
        response.close();
    }
}
