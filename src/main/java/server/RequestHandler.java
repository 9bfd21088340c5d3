package server;

import http.HttpRequest;
import http.HttpResponse;

/**
 * Serves one HTTP request: the app's handler behind the listener (ServletDispatcher).
 */
public interface RequestHandler {
    void handle(HttpRequest request, HttpResponse response);
}
