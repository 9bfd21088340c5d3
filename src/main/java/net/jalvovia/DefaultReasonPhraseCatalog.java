/*
 * Response factory that builds a BasicHttpResponse from a status line, the reason-phrase catalog
 * fixed at construction and the locale that getLocale picks. The shared DEFAULT instance and the
 * no-argument constructor both use StandardPhraseCatalog.INSTANCE.
 */
package net.jalvovia;

import org.apache.http.ReasonPhraseCatalog;
import fe.HttpResponse;
import fe.ResponseFactory;
import fe.StatusLine;

import java.util.Locale;

import gf.HttpContext;
import hf.ArgUtils;
import org.apache.http.message.BasicHttpResponse;

public class DefaultReasonPhraseCatalog implements ResponseFactory {
    public static final DefaultReasonPhraseCatalog DEFAULT = new DefaultReasonPhraseCatalog();
    protected final ReasonPhraseCatalog catalog;

    public DefaultReasonPhraseCatalog(ReasonPhraseCatalog fileItem) {
        // The catalog passes through ArgUtils.checkNotNull before it is stored.
        this.catalog = (ReasonPhraseCatalog) ArgUtils.checkNotNull(fileItem, "Reason phrase catalog");
    }

    @Override
    public HttpResponse newResponse(StatusLine statusLine, HttpContext httpContext) {
        ArgUtils.checkNotNull(statusLine, "Status line");
        return new BasicHttpResponse(statusLine, this.catalog, getLocale(httpContext));
    }

    /**
     * Ignores the context and returns the JVM default locale; subclasses may override it to choose
     * a locale per context.
     */
    protected Locale getLocale(HttpContext httpContext) {
        return Locale.getDefault();
    }

    public DefaultReasonPhraseCatalog() {
        this(StandardPhraseCatalog.INSTANCE);
    }
}
