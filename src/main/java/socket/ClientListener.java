package socket;

import app.filetransfer.IncomingMessage;
import app.filetransfer.OutgoingPacket;

/**
 * Told what a TcpClient (the Wi-Fi sender's connection to the receiver) does and receives.
 */
public interface ClientListener {
    void log(String msg);

    void onPacketWriteProgress(IncomingMessage packet, int totalBytes, int doneBytes, int progress);

    void onPacketReadProgress(IncomingMessage packet, long totalBytes, long totalDone, long fileBytes, long fileDone);

    void onPacketProgress(OutgoingPacket packet, long totalBytes, long totalDone, long fileBytes, long fileDone);

    void onDisconnected(TcpClient client);

    void onChatMessage(int cmdId, String sender, String message);

    void onJoin(String sender, String nickname, String message);
}
