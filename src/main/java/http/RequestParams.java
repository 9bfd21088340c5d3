package http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.http.Part;
import org.simpleframework.http.Request;

/**
 * A request's form: its values by name and the parts of a multipart body.
 */
public class RequestParams {
    private final Request request;

    public RequestParams(Request request) {
        this.request = request;
    }

    public List<ImageLoader> getParts() {
        List<ImageLoader> parts = new ArrayList<ImageLoader>();
        for (Part part : request.getParts()) {
            parts.add(new ImageLoader(part));
        }
        return parts;
    }

    /** A value of the query or of a form field of the body. */
    public Object get(String name) {
        String value = request.getParameter(name);
        Part part = value == null ? request.getPart(name) : null;
        if (part != null && !part.isFile()) {
            try {
                value = part.getContent();
            } catch (IOException e) {
                value = null;
            }
        }
        return value;
    }
}
