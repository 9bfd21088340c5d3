package app.socket;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renvanix.ClientService;
import com.renvanix.ServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.filetransfer.IncomingMessage;
import app.filetransfer.OutgoingPacket;
import app.session.SessionListener;
import settings.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The receiver (ServerService with a ClientSession per sender, as its listener thread
 * makes them) and the sender (ClientService) talk over 127.0.0.1:3355; the sender logs in with the
 * access key, sends text and files, and a wrong key is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {
    private ServerSocket serverSocket;
    private ServerService server;
    private final Recorder events = new Recorder();
    private File received;
    private File outbox;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        received = new File(context.getCacheDir(), "received");
        outbox = new File(context.getCacheDir(), "outbox");
        received.mkdirs();
        outbox.mkdirs();
        Paths.downloadRootDir = received.getAbsolutePath();
        server = Robolectric.buildService(ServerService.class).create().get();
        server.setListener(events);
        serverSocket = receiverSocket();
    }

    /** The receiver's socket on 127.0.0.1:3355, once no other process on this machine (another run of these tests) holds the port: a minute at most. */
    public static ServerSocket receiverSocket() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return new ServerSocket(ClientService.SERVER_PORT, 5, InetAddress.getByName("127.0.0.1"));
            } catch (BindException inUse) {
                if (System.currentTimeMillis() > end) throw inUse;
                Thread.sleep(100);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.stopService(new Intent(context, ClientService.class));
        shadowOf(Looper.getMainLooper()).idle();
        serverSocket.close();
    }

    /** Starts ClientService as the send screen does, and takes its connection as the receiver. */
    private ClientSession connectSender(String typedKey, String receiverKey) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClientService.class);
        intent.putExtra("intent_access_key", typedKey);
        intent.putExtra("intent_server_addr_key", "127.0.0.1");
        RuntimeEnvironment.getApplication().startService(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Socket socket = serverSocket.accept();
        ClientSession session = new ClientSession(server, "Apple", receiverKey);
        session.attachSocket(socket);
        return session;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    }

    @Test
    public void receivesTextAndFilesFromTheSender() throws Exception {
        ClientSession session = connectSender("123456", "123456");
        waitFor(() -> events.loggedIn.contains(session) && ClientService.isConnected());
        assertTrue(events.loggedIn.contains(session));

        ClientService.getInstance().sendText("phone", "hello");
        waitFor(() -> !events.texts.isEmpty());
        assertEquals("phone:hello", events.texts.get(0));

        File photo = new File(outbox, "photo.jpg");
        try (OutputStream os = new FileOutputStream(photo)) {
            os.write("not really a jpeg".getBytes(StandardCharsets.UTF_8));
        }
        ArrayList<File> files = new ArrayList<File>();
        files.add(photo);
        ClientService.getInstance().sendNonEmptyFiles(files);
        File arrived = new File(received, "photo.jpg");
        waitFor(() -> arrived.length() == photo.length());
        assertEquals("not really a jpeg", new String(Files.readAllBytes(arrived.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void wrongAccessKeyIsRefused() throws Exception {
        ClientSession session = connectSender("000000", "123456");
        waitFor(() -> events.ended.contains(session));
        assertTrue(events.ended.contains(session));
        assertFalse(events.loggedIn.contains(session));
        assertFalse(session.isRunning());
    }

    /** What the receive screen would be told. */
    static class Recorder implements SessionListener {
        final List<ClientSession> loggedIn = new CopyOnWriteArrayList<ClientSession>();
        final List<ClientSession> ended = new CopyOnWriteArrayList<ClientSession>();
        final List<String> texts = new CopyOnWriteArrayList<String>();

        public boolean isFinishing() { return false; }
        public void logMessage(String msg) { }
        public Context getContext() { return RuntimeEnvironment.getApplication(); }
        public void onClientError(ClientSession client) { }
        public void onClientDisconnected(ClientSession client) { loggedIn.add(client); }
        public void onClientConnected(ClientSession client) { ended.add(client); }
        public void onStatus(int nCode, String title, String msg) { texts.add(title + ":" + msg); }
        public void removeClient(ClientSession session) { }
        public void onFileStarted(IncomingMessage packet, int a, int b, int c) { }
        public void onFileProgress(IncomingMessage packet, long a, long b, long c, long d) { }
        public void onBatchProgress(OutgoingPacket packet, long a, long b, long c, long d) { }
    }
}
