package servlet;

import java.io.IOException;

import http.HttpRequest;
import http.HttpResponse;

/**
 * The file server's "FileUploadServlet": sends the browser to the upload page (the extracted
 * assets/plupload.zip) for the folder in parameter "dir".
 */
public class LineChunkWriter implements HttpServlet {

    @Override
    public void service(HttpRequest request, HttpResponse response) throws IOException {
        String dir = request.getParameter("dir");
        response.setCode(302);
        response.setDescription("Found");
        response.setValue("Location", "/plupload/index.html" + (dir == null ? "" : "?dir=" + FileListServlet.encode(dir)));
        response.setLong("Content-Length", 0);
        response.close();
    }
}
