package app.http.servlet;

import http.HttpRequest;
import http.HttpResponse;
import http.UrlPath;

import org.test.flashtest.util.LogUtil;

import servlet.FileListServlet;
import servlet.FolderSearcherBase;
import servlet.HttpServlet;

/**
 * Serves the requests outside /plupload: the page named by the path's first segment in
 * ServletDispatcher's table, the folder list for "/".
 */
class FileBrowserListener {

    public void handle(HttpRequest request, HttpResponse response) {
        UrlPath path = request.getPath();
        String dir = path.getDirectory();
        String name = "/".equals(dir) ? path.getName() : dir.substring(1, dir.indexOf('/', 1));
        try {
            Class servletClass = null;
            if (name == null || name.length() == 0) {
                servletClass = FileListServlet.class;
            } else {
                for (FolderSearcherBase entry : ServletDispatcher.servlets) {
                    if (entry.name.equals(name)) {
                        servletClass = entry.servletClass;
                    }
                }
            }
            if (servletClass == null) {
                FileListServlet.sendHtml(response, 404, "<h1>Not Found</h1>");
                return;
            }
            ((HttpServlet) servletClass.newInstance()).service(request, response);
        } catch (Exception e) {
            LogUtil.e(e);
            try {
                FileListServlet.sendHtml(response, 500, "<h1>Internal Server Error</h1>");
            } catch (Exception ignored) {
            }
        }
    }
}
