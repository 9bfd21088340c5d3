package stream;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.otg.OtgFile;

/**
 * Streams one file of an OTG volume to a media player: a small HTTP server on the loopback address
 * that answers every GET with the file (byte ranges too, so players can seek). It runs until
 * cancel().
 */
public class MediaStreamServer {
    private final OtgFile file;
    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    private volatile boolean cancelled;

    public MediaStreamServer(File root, OtgFile file) throws IOException {
        this.file = file;
        serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!cancelled) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        if (!cancelled) {
                            LogUtil.e(e);
                        }
                    }
                }
            }
        }, "MediaStreamServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** The address a player opens; the file name ends it, so players can see its type. */
    public String getStreamUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + android.net.Uri.encode(file.getName());
    }

    public void cancel() {
        cancelled = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            LogUtil.e(e);
        }
    }

    private void serve(Socket socket) {
        InputStream in = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            long start = 0, end = -1;
            boolean ranged = false;
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("range:") && lower.contains("bytes=")) {
                    String spec = lower.substring(lower.indexOf("bytes=") + 6).trim();
                    int dash = spec.indexOf('-');
                    if (dash > 0) {
                        try {
                            start = Long.parseLong(spec.substring(0, dash).trim());
                            String last = spec.substring(dash + 1).trim();
                            end = last.length() > 0 ? Long.parseLong(last) : -1;
                            ranged = true;
                        } catch (NumberFormatException e) {
                            LogUtil.e(e);
                        }
                    }
                }
            }
            OutputStream out = socket.getOutputStream();
            long length = file.length();
            if (ranged && start >= length) {
                out.write(("HTTP/1.1 416 Requested Range Not Satisfiable\r\nContent-Range: bytes */" + length
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                out.flush();
                return;
            }
            if (end < 0 || end >= length) {
                end = length - 1;
            }
            long count = end - start + 1;
            StringBuilder head = new StringBuilder();
            head.append(ranged ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Content-Type: application/octet-stream\r\n");
            head.append("Accept-Ranges: bytes\r\n");
            head.append("Content-Length: ").append(count).append("\r\n");
            if (ranged) {
                head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes("ISO-8859-1"));
            if (!requestLine.startsWith("HEAD")) {
                Context context = ImageViewerApp.getAppContext();
                in = context.getContentResolver().openInputStream(file.getUri());
                long skipped = 0;
                while (skipped < start) {
                    long n = in.skip(start - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
                byte[] buf = new byte[64 * 1024];
                while (count > 0 && !cancelled) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                    if (n < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    count -= n;
                }
            }
            out.flush();
        } catch (IOException e) {
            // the player closes the connection when it seeks or stops
            LogUtil.d("MediaStreamServer", "connection closed: " + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                socket.close();
            } catch (IOException e) {
                LogUtil.e(e);
            }
        }
    }
}
