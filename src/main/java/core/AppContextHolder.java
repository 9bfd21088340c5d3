package core;

import android.content.Context;

/**
 * The owner of a Wi-Fi peer search (app.wifi.WifiDiscovery): gives it a context, takes its log
 * lines, and is told the receiver's address once one answers.
 */
public interface AppContextHolder {
    Context getContext();

    void addLog(String msg);

    void connectTcpServer(String ip, int port);

    void onUdpFailed();
}
