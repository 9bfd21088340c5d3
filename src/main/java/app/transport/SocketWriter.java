package app.transport;

import workqueue.MessageQueue;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.SneakyThrows;

import message.OutboundMessage;
import message.FileSendPacket;

import org.test.flashtest.util.LogUtil;

public class SocketWriter extends Thread {
    private Socket socket;
    public boolean running;
    private boolean started;
    private MessageQueue queue = new MessageQueue();
    private ClientConnection session;
    private OutputStream output;
    private byte[] buffer;
    private ByteBuffer byteBuffer;

    public SocketWriter(ClientConnection session) {
        this.session = session;
        socket = session.getSocket();
        try {
            this.output = socket.getOutputStream();
        } catch (Exception e) {
            LogUtil.logError(e);
        }

        started = false;
        running = false;
        buffer = new byte[1024];
        byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    public void closeOutput() {
        if (output != null) {
            try {
                output.close();
                output = null;
                queue.close();
            } catch (Exception e) {
                LogUtil.logError(e);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void enqueue(OutboundMessage packet) {
        if (queue != null) {
            queue.put(packet);
        }
    }

    public void startWriting() {
        if (started) return;
        started = true;
        this.start();
    }

    public void stopWriting() {
        if (started) {
            this.interrupt();
            queue.clear();
            queue.notifyWaiters();
        }
        started = false;
        running = false;
    }

    @SneakyThrows
    public void writePacket(OutboundMessage packet) {

        int remaining, writeLen;
        int pos;
        byteBuffer.clear();

        packet.encode(byteBuffer);

        byteBuffer.flip();

        // write in chunks of at most 65535 bytes
        while (byteBuffer.hasRemaining()) {
            remaining = byteBuffer.remaining();
            writeLen = (remaining < 65535 ? remaining : 65535);
            pos = byteBuffer.position();

            output.write(buffer, pos, writeLen);
            output.flush();

            byteBuffer.position((int) (pos + writeLen));
        }

        if (packet.getType() == 2) {
            FileSendPacket p = (FileSendPacket) packet;
            p.writeData(session, output);
        } else if (packet.getType() == 5) {
            Thread.sleep(50);
            FileSendPacket p = (FileSendPacket) packet;
            p.writeData(session, output);
        }
    }

    @Override
    public void run() {
        running = true;
        boolean abnormal = false;

        while (!Thread.currentThread().isInterrupted() && running) {
            try {
                OutboundMessage packet = (OutboundMessage) queue.take();

                if (packet != null && !packet.isCancelled()) {
                    writePacket(packet);
                }
            } catch (Exception e) {
                LogUtil.logError(e);
                abnormal = true;
                break;
            }
        }
        running = false;

        closeOutput();

        if (abnormal && session.isConnected()) {
            try {
                session.disconnect();
            } catch (Exception e) {
                LogUtil.logError(e);
            }
            session.onClientDisconnected();
        }
    }
}
