package servlet;

import java.io.IOException;

import http.HttpRequest;
import http.HttpResponse;

/**
 * A page of the HTTP file server, listed in ServletDispatcher's table by its name.
 */
public interface HttpServlet {
    void service(HttpRequest request, HttpResponse response) throws IOException;
}
