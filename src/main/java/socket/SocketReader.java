/*
 * Runs a thread that reads framed messages from the client's socket: each frame starts with a
 * 12-byte header, parsed into a type and a body length, followed by a body handled according to
 * that type. Chat (type 1) and join (type 3) bodies are gathered across calls into a shared
 * 1024-byte big-endian buffer and parsed once complete, while file frames (types 2 and 5) hand the
 * stream to their message objects, which read the rest themselves before being dispatched. State
 * in frameHeader and headerReader persists between readFrame calls, so one frame may arrive over
 * several reads.
 */
package socket;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.packet.PacketHeader;
import app.packet.ReadProgress;

import app.filetransfer.ChatMessage;
import app.filetransfer.FileMessage;
import app.filetransfer.JoinMessage;
import app.filetransfer.MultiFileSendAck;

import org.test.flashtest.util.LogUtil;

public class SocketReader extends Thread {
    private TcpClient client;
    private Socket socket;
    private InputStream input;
    private FileMessage currentPacket;
    private MultiFileSendAck currentFilePacket;

    private byte[] buffer;
    private ByteBuffer byteBuffer;

    private PacketHeader frameHeader;
    private ReadProgress headerReader;

    private boolean running;
    /**
     * Volatile because the client polls it from its own thread while connecting; run sets it true
     * on start and false on exit.
     */
    public volatile boolean connected;
    private long lastTimestamp = 0;

    private final int retryDelay = 50;

    public SocketReader(TcpClient client) {
        this.client = client;
        this.socket = client.getSocket();
        try {
            input = socket.getInputStream();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        running = false;
        connected = false;
        buffer = new byte[1024];
        byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        frameHeader = new PacketHeader();
        headerReader = new ReadProgress(byteBuffer);
    }

    /**
     * Performs at most one header read and one body read per call and returns the count from the
     * last read. Example: with 5 header bytes already read, remain is 7; if read returns 4, the
     * header position moves to 9 and the next call asks for 3.
     */
    private int readFrame() throws Exception {
        int bytesRead = 0;
        if (frameHeader.getHeaderRead() < 12) {
            // The fixed 12-byte header comes first; keep reading until it is complete
            byte[] destBytes = frameHeader.getBytes();
            int pos = frameHeader.getBuffer().position();
            int remain = 12 - frameHeader.getHeaderRead();
            bytesRead = input.read(destBytes, pos, remain);

            ((Buffer) frameHeader.getBuffer()).position(pos + bytesRead);

            if (frameHeader.getHeaderRead() == 12) {
                frameHeader.parse();
                headerReader.reset();
            }
        }

        // Also reached in the same call that completes the header, so the body read can begin
        // without another pass through run's loop.
        if (frameHeader.getHeaderRead() == 12 ) {
            if (frameHeader.getType() == 1) {
                checkBodyLength();
                long progress = headerReader.getOffset();
                int remainingBytes = (int) (frameHeader.getLength()-progress);
                // Body bytes land at the current offset so partial reads append. Example: length
                // 300 and offset 0 give amount 300; if read returns 120 the offset becomes 120,
                // and the next call reads up to 180 more starting at position 120.
                int amount = Math.min(remainingBytes, buffer.length - (int) progress);
                bytesRead = input.read(buffer, (int) progress, amount);
                headerReader.setOffset(progress + bytesRead);

                if (headerReader.getOffset() == frameHeader.getLength()) {
                    ChatMessage textPacket = new ChatMessage(byteBuffer);
                    textPacket.parse();
                    client.dispatchPacket(textPacket);
                    // Resetting the header makes the next call start a fresh 12-byte header read
                    // for the following frame.
                    frameHeader.reset();

                }
                return bytesRead;
            }
            else if(frameHeader.getType() == 3) {
                checkBodyLength();
                long progress = headerReader.getOffset();
                int remainingBytes = (int) (frameHeader.getLength()-progress);
                int amount = Math.min(remainingBytes, buffer.length - (int) progress);
                bytesRead = input.read(buffer, (int) progress, amount);
                headerReader.setOffset(progress + bytesRead);

                if (headerReader.getOffset() == frameHeader.getLength()) {
                    JoinMessage textPacket = new JoinMessage(byteBuffer);
                    textPacket.parse();
                    client.dispatchPacket(textPacket);
                    frameHeader.reset();

                }
                return bytesRead;
            }
            else if(frameHeader.getType() == 2) {
                // These calls block until the whole file body has been read; the packet is then
                // dispatched and cleared so the next type-2 frame gets a new object.
                if(currentPacket==null) {
                    currentPacket = new FileMessage(byteBuffer);
                }
                currentPacket.readHeader(input,headerReader,buffer);
                currentPacket.receive(client,input,headerReader,buffer);
                client.dispatchPacket(currentPacket);
                frameHeader.reset();
                currentPacket.reset();
                currentPacket=null;
            }
            else if(frameHeader.getType() == 5) {
                currentFilePacket = new MultiFileSendAck(byteBuffer);
                currentFilePacket.readHeader(input,headerReader,buffer);
                currentFilePacket.receiveFile(client,input,headerReader,buffer);
                client.dispatchPacket(currentFilePacket);
                frameHeader.reset();
                currentFilePacket.reset();
                currentFilePacket=null;
                try {
                    // Pauses the reader 50 ms after each completed type-5 transfer before the next
                    // header read.
                    Thread.sleep(50);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            } else {
                // A frame of unknown type can't be consumed, so the exception ends run's loop and
                // drops the connection.
                throw new IOException("Unknown frame type " + frameHeader.getType());
            }

        }
        return bytesRead;
    }

    private void checkBodyLength() throws IOException {
        // The body must fit the 1024-byte buffer: a length of 2000, or any value below zero,
        // throws before any body bytes are read.
        if (frameHeader.getLength() < 0 || frameHeader.getLength() > buffer.length) {
            throw new IOException("Invalid body length: " + frameHeader.getLength());
        }
    }

    public void closeInput() {
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void startReading() {
        if (running) return;
        running = true;
        this.start();
    }

    /**
     * Clearing connected ends run's loop at its next check.
     */
    public void stopReading() {
        if (running)
            this.interrupt();
        running = false;
        connected = false;
    }


    @Override
    public void run() {
        connected = true;
        boolean exceptionOccured=false;
        frameHeader.reset();
        while (!this.isInterrupted() && connected) {
            try {
                readFrame();
            } catch (Exception e) {
                exceptionOccured=true;
                LogUtil.e(e);
                break;
            }
        }

        connected = false;
        closeInput();
        if(exceptionOccured){
            // The check keeps a deliberate disconnect, which clears the client's flag and closes
            // the socket so a blocked read fails, from running disconnect and the notification a
            // second time.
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
