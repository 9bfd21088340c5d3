package app.transport;

import java.io.EOFException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import message.AckMessage;
import message.FileChunkMessage;
import message.FileDataPacket;
import message.AckPacket;
import message.LoginAck;

import protocol.PacketCursor;
import protocol.PacketHeader;

import org.test.flashtest.util.LogUtil;

public class SocketReader extends Thread {
    private Socket socket;
    public volatile boolean running;
    private boolean started;
    private ClientConnection session;
    private InputStream input;
    private byte[] buffer;
    private PacketHeader header;
    private PacketCursor cursor;
    private ByteBuffer byteBuffer;
    private FileDataPacket currentPacket;
    private FileChunkMessage currentFilePacket;
    private long lastTime = 0;
    private final int idleLimit = 50;

    public SocketReader(ClientConnection session) {
        this.session = session;
        socket = session.getSocket();
        try {
            this.input = socket.getInputStream();
        } catch (Exception e) {
            LogUtil.logError(e);
        }

        started = false;
        running = false;
        buffer = new byte[1024];
        byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        header = new PacketHeader();
        cursor = new PacketCursor(byteBuffer);
    }

    private int readPacket() throws Exception {
        long currentPos = 0;
        int readLen = 0;
        int bytesRead = 0;
        // the 12-byte header is completed first, then the body is read by packet type
        if (header.getReadLength() < 12) {
            byte[] tempHeader = header.getArray();
            currentPos = header.getBuffer().position();
            readLen = 12 - header.getReadLength();

            bytesRead = input.read(tempHeader, (int) currentPos, readLen);
            if (bytesRead < 0) throw new EOFException();

            header.getBuffer().position((int) (currentPos + bytesRead));

            if (header.getReadLength() == 12) {
                header.parse();
                cursor.reset();
            }
        }

        if (header.getReadLength() == 12) {
            if (header.getType() == 1) {
                currentPos = cursor.getPosition();
                readLen = Math.min((int) (header.getBodyLength() - currentPos), buffer.length);
                bytesRead = input.read(buffer, (int) currentPos, readLen);
                if (bytesRead < 0) throw new EOFException();
                cursor.setPosition(currentPos + bytesRead);
                if (cursor.getPosition() == header.getBodyLength()) {
                    AckPacket ack = new AckPacket(byteBuffer);
                    ack.decode();
                    session.handleMessage(ack);
                    header.reset();
                }
            } else if (header.getType() == 3) {
                currentPos = cursor.getPosition();
                readLen = Math.min((int) (header.getBodyLength() - currentPos), buffer.length);
                bytesRead = input.read(buffer, (int) currentPos, readLen);
                if (bytesRead < 0) throw new EOFException();
                cursor.setPosition(currentPos + bytesRead);
                if (cursor.getPosition() == header.getBodyLength()) {
                    AckMessage ack = new AckMessage(byteBuffer);
                    ack.decode();
                    session.handleMessage(ack);
                    header.reset();
                }
            } else if (header.getType() == 2) {
                if (currentPacket == null) {
                    currentPacket = new FileDataPacket(byteBuffer);
                }
                currentPacket.readHeader(input, cursor, buffer);
                currentPacket.readData(session, input, cursor, buffer);
                session.handleMessage(currentPacket);
                header.reset();
                currentPacket.release();
                currentPacket = null;
            } else if (header.getType() == 5) {
                currentFilePacket = new FileChunkMessage(byteBuffer);
                currentFilePacket.readHeader(input, cursor, buffer);
                currentFilePacket.readData(session, input, cursor, buffer);
                session.handleMessage(currentFilePacket);
                header.reset();
                currentFilePacket.release();
                currentFilePacket = null;
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    LogUtil.logError(e);
                    Thread.currentThread().interrupt();
                }
            } else if (header.getType() == 4) {
                currentPos = cursor.getPosition();
                readLen = Math.min((int) (header.getBodyLength() - currentPos), buffer.length);
                bytesRead = input.read(buffer, (int) currentPos, readLen);
                if (bytesRead < 0) throw new EOFException();
                cursor.setPosition(currentPos + bytesRead);
                if (cursor.getPosition() == header.getBodyLength()) {
                    LoginAck ack = new LoginAck(byteBuffer);
                    ack.decode();
                    session.handleMessage(ack);
                    header.reset();
                }
            } else {
                throw new Exception("Unknown frame type " + header.getType());
            }
        }
        return bytesRead;
    }

    public void closeInput() {
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (Exception e) {
                LogUtil.logError(e);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void startReading() {
        if (started) return;
        started = true;
        this.start();
    }

    public void stopReading() {
        if (started) {
            this.interrupt();
        }
        started = false;
        running = false;
    }

    @Override
    public void run() {
        running = true;
        boolean abnormal = false;

        header.reset();
        while (!Thread.currentThread().isInterrupted() && running) {
            try {
                readPacket();
            } catch (Exception e) {
                LogUtil.logError(e);
                abnormal = true;
                break;
            }
        }
        running = false;

        closeInput();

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
