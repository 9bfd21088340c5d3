package http;

import java.util.List;
import java.util.Locale;

import org.simpleframework.http.Request;

/**
 * The request the file server's handlers read, over a Simple framework request.
 */
public class HttpRequest {
    private final Request request;

    public HttpRequest(Request request) {
        this.request = request;
    }

    public String getParameter(String name) {
        return request.getParameter(name);
    }

    public UrlPath getPath() {
        return new UrlPath(request.getPath());
    }

    public String getMethod() {
        return request.getMethod();
    }

    public long getContentLength() {
        return request.getContentLength();
    }

    public RequestParams getParams() {
        return new RequestParams(request);
    }

    public List<Locale> getLocales() {
        return request.getLocales();
    }
}
