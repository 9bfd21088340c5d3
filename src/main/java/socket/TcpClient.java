/*
 * Keeps a TCP connection to a host alive from its own thread: run connects, waits while the
 * connection lasts, then pauses 2 seconds and connects again until close is called. Each
 * connection gets a fresh socket plus a reader and a writer thread; outgoing packets go through
 * the writer's queue, and incoming ones come back through dispatchPacket on the reader thread. A
 * failure in either worker calls disconnect and notifyDisconnected, which wakes run so it
 * reconnects. Progress and message events are turned into log lines and forwarded to the listener.
 */
package socket;

import java.net.InetSocketAddress;
import java.net.Socket;

import app.filetransfer.CommandBuilder;
import app.filetransfer.ChatMessage;
import app.filetransfer.FileMessage;
import app.filetransfer.FileSendTask;
import app.filetransfer.IncomingMessage;
import app.filetransfer.JoinMessage;
import app.filetransfer.MultiFileSendAck;
import app.filetransfer.OutgoingPacket;

import app.progress.ConnectionListener;

import socket.ClientListener;

import org.test.flashtest.util.LogUtil;

public class TcpClient extends Thread implements ConnectionListener {
    private Socket socket;
    /**
     * Connect timeout in milliseconds passed to Socket.connect.
     */
    private int connectTimeout = 3000;
    private String host;
    private int port;
    private boolean running = false;
    private volatile boolean connected = false;
    private SocketReader readThread;
    private SocketWriter writeThread;
    private ClientListener listener;
    private CommandBuilder packetFactory;
    private String key;

    public TcpClient(ClientListener listener, String key) {
        this.listener = listener;
        packetFactory = new CommandBuilder();
        this.key = key;

    }

    /**
     * Only FileMessage packets are reported; the log shows remainingBytesRead over totalBytesRead
     * and the percent exactly as given.
     */
    @Override
    public void onFileStarted(IncomingMessage packet, int totalBytesRead, int remainingBytesRead, int progress) {
        if (packet instanceof FileMessage) {
            FileMessage filePacket = (FileMessage) packet;
            listener.log(filePacket.file.getAbsolutePath() + ", " + remainingBytesRead + "/" + totalBytesRead + " " + progress + "%");
            listener.onPacketWriteProgress(packet, totalBytesRead, remainingBytesRead, progress);
        }
    }

    @Override
    public void onFileProgress(IncomingMessage packet, long totalBytes, long totalDone, long fileBytes, long fileDone) {
        if (packet instanceof MultiFileSendAck) {
            // Percent of the current file as a whole number: 250 of 1000 bytes gives 25, and a
            // zero-byte file gives 0 instead of dividing by zero.
            int progress = (fileBytes > 0 ? (int) (((double) fileDone / fileBytes) * 100) : 0);
            MultiFileSendAck raw = (MultiFileSendAck) packet;
            listener.log(raw.targetFile.getAbsolutePath() + ", " + fileDone + "/" + fileBytes + "," + totalDone + "/" + totalBytes + " " + progress + "%");
            listener.onPacketReadProgress(packet, totalBytes, totalDone, fileBytes, fileDone);
        }
    }

    @Override
    public void onBatchProgress(OutgoingPacket p, long totalBytes, long totalDone, long fileBytes, long fileDone) {
        if (p instanceof FileSendTask) {
            int progress = (fileBytes > 0 ? (int) (((double) fileDone / fileBytes) * 100) : 0);
            FileSendTask sendTask = (FileSendTask) p;
            listener.log(sendTask.file.getAbsolutePath() + ", " + fileDone + "/" + fileBytes + "," + totalDone + "/" + totalBytes + " " + progress + "%");
            listener.onPacketProgress(p, totalBytes, totalDone, fileBytes, fileDone);

        }
    }

    public boolean connect() {
        listener.log("TCP Connecting..");
        connected = false;
        try {
            // Workers from a previous attempt are stopped before a new socket replaces the old
            // one.
            if (readThread != null) {
                readThread.stopReading();
                readThread = null;
            }
            if (writeThread != null) {
                writeThread.stopWriting();
                writeThread = null;
            }

            InetSocketAddress addr = new InetSocketAddress(host, port);
            socket = new Socket();
            // Linger is disabled, so close returns at once and the 20-second value has no effect.
            socket.setSoLinger(false, 20);
            socket.connect(addr, connectTimeout);

            readThread = new SocketReader(this);
            readThread.setPriority(Thread.MAX_PRIORITY);
            readThread.setName("TReadSock");
            readThread.startReading();
            writeThread = new SocketWriter(this);
            writeThread.setPriority(Thread.NORM_PRIORITY);
            writeThread.setName("TWriteSock");
            writeThread.startWriting();

            // wait up to 8 seconds for both threads to start
            for (int i = 0; i < 200 / 5; i++) {
                Thread.sleep(200);
                if (readThread.isConnected() && writeThread.isConnected()) {
                    break;
                }
            }

            // Set even if the workers never reported connected within the wait, and before the
            // login is sent, since sendPacket drops packets while connected is false.
            connected = true;
            listener.log("TCP Connected");

            // The login packet is the first one queued on each new connection.
            sendPacket(packetFactory.loginCommand(key));
            return true;
        } catch (Exception e) {
            connected = false;
            LogUtil.e(e);
        }
        return false;
    }

    /**
     * The listener hears onDisconnected only when the client was connected, so repeated calls
     * report it once.
     */
    public void disconnect() {
        if (connected)
            listener.onDisconnected(this);
        connected = false;
        if (readThread != null) {
            readThread.stopReading();
            readThread = null;
        }
        if (writeThread != null) {
            writeThread.stopWriting();
            writeThread = null;
        }
        if (socket != null) {
            try {
                // Any error here is swallowed and the socket is nulled regardless, so getSocket
                // returns null afterwards.
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
            } catch (Exception e) {
                // errors while closing are ignored
            } finally {
                socket = null;
            }
        }
    }

    public Socket getSocket() {
        return socket;
    }

    public boolean isConnected() {
        synchronized (this) {
            return connected;
        }
    }

    /**
     * Called by a worker thread after a failure; waking the wait in run lets the loop pause and
     * reconnect.
     */
    public void notifyDisconnected() {
        connected = false;
        listener.log("Tcp Disconnected !!");
        try {
            synchronized (this) {
                notify();
                this.interrupt();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Runs on the reader thread, so these listener callbacks run there too; file packets are only
     * logged.
     */
    public void dispatchPacket(IncomingMessage packet) {
        if (packet instanceof ChatMessage) {
            ChatMessage txtPckt = (ChatMessage) packet;
            listener.log(txtPckt.sender + ":" + txtPckt.message);
            listener.onChatMessage(txtPckt.cmdId, txtPckt.sender, txtPckt.message);
        } else if (packet instanceof FileMessage) {
            FileMessage filePckt = (FileMessage) packet;
            listener.log(filePckt.text);
        } else if (packet instanceof MultiFileSendAck) {
            MultiFileSendAck filePckt = (MultiFileSendAck) packet;
            listener.log(filePckt.json);
        } else if (packet instanceof JoinMessage) {
            JoinMessage joinPckt = (JoinMessage) packet;
            listener.onJoin(joinPckt.sender, joinPckt.nickname, joinPckt.message);
        }
    }

    /**
     * Packets sent while disconnected or before the writer exists are dropped without notice.
     */
    public void sendPacket(final OutgoingPacket packet) {
        if (connected) {
            if (writeThread != null) {
                writeThread.enqueue(packet);
            }
        }
    }

    /**
     * Starts this thread, so it can be called only once per instance; a second Thread.start throws
     * IllegalThreadStateException.
     */
    public void connectTo(String host, int port) {
        running = true;
        this.host = host;
        this.port = port;
        this.start();
    }

    /**
     * Clearing running first makes run exit after its current pass instead of reconnecting.
     */
    public void close() {
        running = false;
        synchronized (this) {
            try {
                notify();
                this.interrupt();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            disconnect();
        }
    }

    @Override
    public void run() {
        while (running) {
            connect();
            synchronized (this) {
                // Only a successful connect waits here; a failed one goes straight to the 2-second
                // pause and retries.
                if (connected)
                    try {
                        wait();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
            }
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }
}
