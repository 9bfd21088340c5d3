/*
 * Runs a thread that takes outgoing packets from a queue and writes them to the client's socket
 * one at a time in queue order. Each packet serializes itself into a 1024-byte big-endian buffer,
 * which is written and flushed; a type-5 packet then streams its file directly over the same
 * output. Cancelled packets are skipped, and any exception ends the loop, closes the output and,
 * if the client still counts as connected, tears the connection down.
 */
package socket;

import app.queue.PacketQueue;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.filetransfer.OutgoingPacket;
import app.filetransfer.FileSendTask;

import org.test.flashtest.util.LogUtil;

/**
 * SocketWriter:- writes data to an Output Stream (OS)
 * */

public class SocketWriter extends Thread {
    private TcpClient client;
    private PacketQueue packetQueue = new PacketQueue();
    private Socket socket;
    private OutputStream output;
    private boolean running;
    public boolean connected;

    private byte[] buffer;
    private ByteBuffer byteBuffer;

    public SocketWriter(TcpClient client) {
        this.client = client;
        this.socket = client.getSocket();

        try {
            output = socket.getOutputStream();
        } catch (Exception e) {
            LogUtil.e(e);
        }

        running = false;
        connected = false;
        buffer = new byte[1024];
        byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    public void closeOutput() {
        if (output != null) {
            try {
                output.close();
                output = null;
                // Disposed only when the output closes without an exception.
                packetQueue.dispose();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void enqueue(OutgoingPacket packet) {
        if (packetQueue != null)
            packetQueue.put(packet);
    }

    public void startWriting() {
        if (running) return;
        running = true;
        this.start();
    }

    public void stopWriting() {

        if (running) {
            this.interrupt();
            // Pending packets are dropped when writing stops.
            packetQueue.clear();
            packetQueue.stop();
        }
        running = false;
        connected = false;
    }

    public void writePacket(final OutgoingPacket packet) throws Exception {
        ((Buffer) byteBuffer).clear();
        packet.write(byteBuffer);
        ((Buffer) byteBuffer).flip();
        // After flip the packet's bytes sit between position and limit; since the buffer holds
        // 1024 bytes, the 65535 cap never splits a frame and the loop writes it in one pass.
        while(byteBuffer.hasRemaining()) {
            int availableBytes = byteBuffer.remaining();

            int amount = Math.min(availableBytes, 65535);
            int pos = byteBuffer.position();
            output.write(buffer, pos, amount);
            output.flush();
            ((Buffer) byteBuffer).position(pos + amount);
        }
        if(packet.getType() == 2){
            // this protocol version has no sender of type-2 (single file) packets
            throw new UnsupportedOperationException("packet type 2");
        }
        // The header frame is already flushed at this point; the 50 ms pause comes before
        // streaming the file body on the same stream.
        if(packet.getType() == 5){
            Thread.sleep(50);
            ((FileSendTask)packet).send(client,output);//send large file
        }
    }


    @Override
    public void run() {
        connected = true;
        boolean exceptionOccured=false;
        while (!this.isInterrupted() && connected) {
            try {
                OutgoingPacket packet = (OutgoingPacket) packetQueue.take();
                if (packet != null && !packet.isCancelled()) {
                    writePacket(packet);
                }
            } catch (Exception e) {
                exceptionOccured=true;
                LogUtil.e(e);
                break;
            }
        }

        // Reached on both interruption and failure; the client is torn down only for a failure
        // while it still counts as connected.
        connected = false;
        closeOutput();
        if(exceptionOccured){
            if (client.isConnected()) {
                try {
                    client.disconnect();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                client.notifyDisconnected();
            }
        }
    }

}
