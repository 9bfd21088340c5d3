package app.transport;

import com.renvanix.ServerService;

import java.net.Socket;

import message.AckPacket;
import message.FileChunkMessage;
import message.FileDataPacket;
import message.FileSendPacket;
import message.InboundMessage;
import message.LoginAck;
import message.MessageEncoder;
import message.OutboundMessage;
import message.PacketResult;

import transfer.TransferListener;
import server.ServerListener;

import org.test.flashtest.util.LogUtil;

public class ClientConnection extends Thread implements TransferListener {

    private boolean active = false;
    private Socket socket;
    private boolean connected = false;
    private SocketReader reader;
    private SocketWriter writer;
    private ServerListener listener;
    private MessageEncoder packetFactory;
    private String userName;
    public String clientAddress;
    private String token;
    private boolean loggedIn;


    @Override
    public void onTransferStatus(InboundMessage message, int totalPackets, int packetIndex, int percent) {
        if (message instanceof FileDataPacket) {
            FileDataPacket filePacket = (FileDataPacket) message;
            StringBuilder sb = new StringBuilder();
            sb.append(filePacket.file.getAbsolutePath());
            sb.append(", ").append(packetIndex).append("/").append(totalPackets).append(" ").append(percent).append("%");

            listener.showStatus(sb.toString());
            listener.onTransferStatus(message, totalPackets, packetIndex, percent);
        }
    }

    @Override
    public void onReceiveProgress(InboundMessage message, long total, long total2, long totalBytes, long bytesReceived) {
        if (message instanceof FileChunkMessage) {
            int progress = 0;
            if (totalBytes > 0) {
                progress = (int) (((double) bytesReceived / (double) totalBytes) * 100.0);
            }

            FileChunkMessage filePacket = (FileChunkMessage) message;
            StringBuilder sb = new StringBuilder();
            sb.append(filePacket.file.getAbsolutePath());
            sb.append(", ").append(bytesReceived).append("/").append(totalBytes);
            sb.append(",").append(total2).append("/").append(total);
            sb.append(" ").append(progress).append("%");

            listener.showStatus(sb.toString());
            listener.onReceiveProgress(message, total, total2, totalBytes, bytesReceived);
        }
    }

    @Override
    public void onSendProgress(OutboundMessage message, long total, long total2, long totalBytes, long bytesReceived) {
        if (message instanceof FileSendPacket) {
            int progress = 0;
            if (totalBytes > 0) {
                progress = (int) (((double) bytesReceived / (double) totalBytes) * 100.0);
            }

            FileSendPacket filePacket = (FileSendPacket) message;
            StringBuilder sb = new StringBuilder();
            sb.append(filePacket.file.getAbsolutePath());
            sb.append(", ").append(bytesReceived).append("/").append(totalBytes);
            sb.append(",").append(total2).append("/").append(total);
            sb.append(" ").append(progress).append("%");

            listener.showStatus(sb.toString());
            listener.onSendProgress(message, total, total2, totalBytes, bytesReceived);
        }
    }

    public ClientConnection(ServerListener listener, String userName, String token) {
        this.listener = listener;
        packetFactory = new MessageEncoder();
        this.userName = userName;
        this.token = token;
        this.loggedIn = false;
    }

    public boolean connect() {
        connected = false;
        try {
            if (reader != null) {
                reader.stopReading();
                reader = null;
            }

            if (writer != null) {
                writer.stopWriting();
                writer = null;
            }

            reader = new SocketReader(this);
            reader.setPriority(10);
            reader.setName("TReadSock");
            reader.startReading();

            writer = new SocketWriter(this);
            writer.setPriority(5);
            writer.setName("TWriteSock");
            writer.startWriting();

            // wait up to 8 seconds for both threads to start
            for (int i = 0; i < 40; i++) {
                Thread.sleep(200);
                if (reader.isRunning() && writer.isRunning()) break;
            }

            connected = true;

            listener.onClientConnected(this);

            return true;
        } catch (Exception e) {
            connected = false;
            LogUtil.logError(e);
        }
        return true;
    }

    public void disconnect() {
        if (!connected) return;

        connected = false;

        listener.onConnectionClosed(this);
        if (reader != null) {
            reader.stopReading();
            reader = null;
        }

        if (writer != null) {
            writer.stopWriting();
            writer = null;
        }

        if (socket != null) {
            try {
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

    public String getUserName() {
        return userName;
    }

    public Socket getSocket() {
        return socket;
    }

    public boolean isConnected() {
        synchronized (this) {
            return connected;
        }
    }

    public void onClientDisconnected() {
        connected = false;
        listener.onConnectionClosed(this);

        listener.showStatus("Client Disconnected");

        listener.onClientRemoved(this);

        synchronized (this) {
            try {
                this.notify();
                this.interrupt();
            } catch (Exception e) {
                LogUtil.logError(e);
            }
        }
    }

    public void handleMessage(InboundMessage packetWrapper) {
        if (packetWrapper instanceof AckPacket) {
            AckPacket ackPacket = (AckPacket) packetWrapper;
            listener.showStatus(ackPacket.command + ":" + ackPacket.value);
            listener.onAckReceived(ackPacket.id, ackPacket.command, ackPacket.value);

            PacketResult result = packetFactory.createReply(ackPacket.command, ackPacket.value,
                    ServerService.transferCounter++);
            if (result != null) {
                sendMessage(result);
            }
        } else if (packetWrapper instanceof FileDataPacket) {
            FileDataPacket filePacket = (FileDataPacket) packetWrapper;
            listener.showStatus(filePacket.message);
        } else if (packetWrapper instanceof FileChunkMessage) {
            FileChunkMessage filePacket = (FileChunkMessage) packetWrapper;
            listener.showStatus(filePacket.message);
        } else if (packetWrapper instanceof LoginAck) {
            listener.showStatus("LoginAck");
            LoginAck msg = (LoginAck) packetWrapper;
            if (token.equals(msg.token)) {
                listener.showStatus("Login Success");
                loggedIn = true;
                listener.onLoginSuccess(this);
            } else {
                listener.showStatus("Login Fail");
                loggedIn = false;
                abort();
            }
        }
    }

    public void sendMessage(OutboundMessage packet) {
        if (!connected) return;

        if (writer != null) {
            writer.enqueue(packet);
        }
    }

    public void accept(Socket socket) {
        this.socket = socket;
        this.clientAddress = socket.getInetAddress().getHostAddress();
        this.active = true;
        this.start();
    }

    public void abort() {
        active = false;
        synchronized (this) {
            try {
                this.notify();
                this.interrupt();
            } catch (Exception e) {
                LogUtil.logError(e);
            }
            disconnect();
        }
    }

    @Override
    public void run() {
        if (!active) return;
        connect();
        synchronized (this) {
            if (connected) {
                try {
                    wait();
                } catch (Exception e) {
                    LogUtil.logError(e);
                }
            }
        }
    }
}
