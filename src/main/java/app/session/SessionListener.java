package app.session;

import android.content.Context;

import app.progress.ConnectionListener;
import app.socket.ClientSession;

/**
 * The owner of Wi-Fi transfer sessions (ServerService, and the screen it passes events to).
 */
public interface SessionListener extends ConnectionListener {
    boolean isFinishing();

    void logMessage(String msg);

    Context getContext();

    void onClientConnected(ClientSession client);

    void onClientDisconnected(ClientSession client);

    void onClientError(ClientSession client);

    void onStatus(int nCode, String title, String msg);

    void removeClient(ClientSession session);
}
