package streaming;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.test.flashtest.util.LogUtil;

/**
 * An HTTP server on this device's loopback that hands a remote file to a media player: a GET of
 * getBaseUrl() + "/" + name answers the file's bytes, from the offset of a "Range: bytes=N-[M]"
 * header when one is sent (206), else whole (200). Each request reads the remote file afresh
 * through openRemote. Other names get 404, other methods 405.
 */
abstract class LocalStreamServer {
    private ServerSocket serverSocket;
    private volatile boolean running;

    /** The name and size of the remote file a request names, or null when none has it. */
    protected abstract Object find(String name);

    protected abstract long sizeOf(Object file);

    protected abstract InputStream openRemote(Object file, long offset) throws IOException;

    /** Binds to a free loopback port (once) and accepts requests on a background thread. */
    protected synchronized void listen() throws IOException {
        if (serverSocket != null)
            return;
        final ServerSocket server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        serverSocket = server;
        running = true;
        Thread acceptor = new Thread("stream-server") {
            @Override
            public void run() {
                while (running && !server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Thread worker = new Thread("stream-request") {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        };
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        if (running)
                            LogUtil.e(e);
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + (serverSocket != null ? serverSocket.getLocalPort() : 0);
    }

    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            LogUtil.e(e);
        }
        serverSocket = null;
    }

    private void handle(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            if (requestLine == null)
                return;
            String range = null;
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase(Locale.US).startsWith("range:"))
                    range = line.substring(6).trim();
            }
            String[] parts = requestLine.split(" ");
            OutputStream out = socket.getOutputStream();
            if (parts.length < 2 || !("GET".equals(parts[0]) || "HEAD".equals(parts[0]))) {
                writeHead(out, "405 Method Not Allowed", "text/plain", 0, null);
                return;
            }
            String path = parts[1];
            int query = path.indexOf('?');
            if (query >= 0)
                path = path.substring(0, query);
            String rawName = path.substring(path.lastIndexOf('/') + 1);
            String name;
            try {
                name = URLDecoder.decode(rawName.replace("+", "%2B"), "UTF-8");
            } catch (IllegalArgumentException e) {
                name = rawName;
            }
            Object file = find(name);
            if (file == null) {
                writeHead(out, "404 Not Found", "text/plain", 0, null);
                return;
            }
            long size = sizeOf(file);
            long start = 0;
            long end = size - 1;
            boolean partial = false;
            if (range != null && range.startsWith("bytes=")) {
                String spec = range.substring(6);
                int dash = spec.indexOf('-');
                if (dash > 0) {
                    try {
                        start = Long.parseLong(spec.substring(0, dash).trim());
                        String last = spec.substring(dash + 1).trim();
                        if (last.length() > 0)
                            end = Math.min(Long.parseLong(last), size - 1);
                        partial = true;
                    } catch (NumberFormatException e) {
                        start = 0;
                        end = size - 1;
                    }
                }
            }
            if (partial && (start >= size || start > end)) {
                writeHead(out, "416 Requested Range Not Satisfiable", "text/plain", 0, "bytes */" + size);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(name);
            long length = end - start + 1;
            writeHead(out, partial ? "206 Partial Content" : "200 OK", type != null ? type : "application/octet-stream",
                    length, partial ? "bytes " + start + "-" + end + "/" + size : null);
            if ("HEAD".equals(parts[0]) || length <= 0)
                return;
            InputStream in = openRemote(file, start);
            try {
                byte[] buf = new byte[16384];
                long left = length;
                int n;
                while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                    out.write(buf, 0, n);
                    left -= n;
                }
                out.flush();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // the player closed the connection, or the remote read failed
            LogUtil.e(e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                LogUtil.e(e);
            }
        }
    }

    private static void writeHead(OutputStream out, String status, String type, long length, String contentRange) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status).append("\r\n");
        sb.append("Content-Type: ").append(type).append("\r\n");
        sb.append("Content-Length: ").append(length).append("\r\n");
        sb.append("Accept-Ranges: bytes\r\n");
        if (contentRange != null)
            sb.append("Content-Range: ").append(contentRange).append("\r\n");
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
