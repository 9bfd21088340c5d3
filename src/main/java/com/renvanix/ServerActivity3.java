package com.renvanix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import app.filetransfer.IncomingMessage;
import app.filetransfer.OutgoingPacket;
import app.session.SessionListener;
import app.socket.ClientSession;

import com.renvanix.serverfrag.ServerUIHandler;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;

import server.wifi.ReceiveFragment;
import server.wifi.WifiServerFragment;

import status.StateNotifier;

/**
 * The Wi-Fi receiver's screen: hosts WifiServerFragment, and while ServerService runs it is the
 * service's SessionListener, passing each event on to the fragment on the main thread.
 */
public class ServerActivity3 extends MyAppCompatActivity implements SessionListener {

    /** The view of received transfers, when one is shown; none is by default. */
    public ReceiveFragment receiveFragment;

    private WifiServerFragment serverFragment;
    private ServerUIHandler uiHandler;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            serverFragment = new WifiServerFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, serverFragment).commitNow();
        } else {
            serverFragment = (WifiServerFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        uiHandler = new ServerUIHandler(this);
        StateNotifier.register(uiHandler);
    }

    @Override
    protected void onDestroy() {
        StateNotifier.unregister(uiHandler);
        hideProgress();
        super.onDestroy();
    }

    /** Message 0 of ServerUIHandler: the service's state changed. */
    public void updateUi() {
        if (serverFragment != null && serverFragment.isAdded()) {
            serverFragment.refreshServerState();
        }
    }

    public void setBusy(boolean busy) {
        setProgressBarIndeterminateVisibility(busy);
    }

    public void setActionSubtitle(String subtitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    public void showProgress() {
        hideProgress();
        progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true);
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    /** Received files are saved to external storage; says so when it is not there. */
    public void warnIfNoExternalStorage() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, R.string.ms_error_extstorage, Toast.LENGTH_LONG).show();
        }
    }

    /* SessionListener, as ClientSession calls it: onClientError once the session's threads run,
       onClientDisconnected once the sender gave the right access key, onClientConnected when the
       session ends. */

    @Override
    public void logMessage(String msg) {
        LogUtil.d("WifiRecv", msg);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onClientError(final ClientSession client) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (serverFragment != null) serverFragment.onClientJoined(client);
            }
        });
    }

    @Override
    public void onClientDisconnected(final ClientSession client) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (serverFragment != null) serverFragment.onClientConnected(client);
            }
        });
    }

    @Override
    public void onClientConnected(final ClientSession client) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (serverFragment != null) serverFragment.onClientLeft(client);
            }
        });
    }

    @Override
    public void removeClient(ClientSession session) {
    }

    @Override
    public void onStatus(final int nCode, final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (serverFragment != null) serverFragment.addMessage(0, title, msg);
            }
        });
    }

    @Override
    public void onFileStarted(final IncomingMessage packet, final int total, final int current, final int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (serverFragment != null) serverFragment.onUploadProgress(packet, total, current, percent);
            }
        });
    }

    @Override
    public void onFileProgress(final IncomingMessage packet, final long totalLen, final long currentLen, final long fileSize, final long fileRead) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (serverFragment != null) serverFragment.onDownloadProgress(packet, totalLen, currentLen, fileSize, fileRead);
            }
        });
    }

    @Override
    public void onBatchProgress(final OutgoingPacket packet, final long totalLen, final long currentLen, final long fileSize, final long fileWritten) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (serverFragment != null) serverFragment.onTransferUpdate(packet, totalLen, currentLen, fileSize, fileWritten);
            }
        });
    }
}
