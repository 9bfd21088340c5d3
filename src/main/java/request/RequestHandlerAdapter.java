package request;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.SocketChannel;
import java.util.Map;

import javax.net.ssl.SSLEngine;

import net.ixvevel.queue.ConnectionHandler;
import net.ixvevel.queue.ConnectionInfo;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Socket;
import org.simpleframework.transport.trace.Trace;

import http.HttpRequest;
import http.HttpResponse;
import server.RequestHandler;

/**
 * Lets a RequestHandler serve the connections a listener accepts: each connection goes to the
 * Simple framework's HTTP server, whose requests are handed to the handler.
 */
public class RequestHandlerAdapter implements ConnectionHandler {
    private final ContainerServer server;

    public RequestHandlerAdapter(final RequestHandler handler) throws IOException {
        server = new ContainerServer(new Container() {
            @Override
            public void handle(Request request, Response response) {
                handler.handle(new HttpRequest(request), new HttpResponse(response));
            }
        });
    }

    @Override
    public void onConnected(final ConnectionInfo connectionInfo) {
        try {
            server.process(new Socket() {
                @Override
                public Trace getTrace() {
                    return new Trace() {
                        @Override
                        public void trace(Object event) {
                        }

                        @Override
                        public void trace(Object event, Object value) {
                        }
                    };
                }

                @Override
                public SSLEngine getEngine() {
                    return connectionInfo.getSslEngine();
                }

                @Override
                public SocketChannel getChannel() {
                    return connectionInfo.getChannel();
                }

                @Override
                public Map getAttributes() {
                    return connectionInfo.getAttributes();
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void stop() {
        try {
            server.stop();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
