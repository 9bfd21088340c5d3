package http;

import java.io.IOException;
import java.io.OutputStream;

import org.simpleframework.http.Response;

/**
 * The response the file server's handlers write, over a Simple framework response.
 */
public class HttpResponse {
    private final Response response;

    public HttpResponse(Response response) {
        this.response = response;
    }

    public void setCode(int code) {
        response.setCode(code);
    }

    public void setDescription(String text) {
        response.setDescription(text);
    }

    public void setContentType(String type) {
        response.setContentType(type);
    }

    public void setValue(String name, String value) {
        response.setValue(name, value);
    }

    public void setHeader(String name, String value) {
        response.setValue(name, value);
    }

    public void setLong(String name, long value) {
        response.setLong(name, value);
    }

    public void setDate(String name, long date) {
        response.setDate(name, date);
    }

    public OutputStream getOutputStream() throws IOException {
        return response.getOutputStream();
    }

    public void close() throws IOException {
        response.close();
    }
}
