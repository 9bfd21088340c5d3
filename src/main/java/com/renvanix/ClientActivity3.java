package com.renvanix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import app.filetransfer.IncomingMessage;
import app.filetransfer.OutgoingPacket;

import meltatro.FileBrowserListener;
import meltatro.WifiSendFragment;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;

import socket.ClientListener;
import socket.TcpClient;

import status.StateNotifier;

/**
 * The Wi-Fi sender's screen: hosts WifiSendFragment, and is ClientService's listener, passing each
 * event on to the fragment on the main thread.
 */
public class ClientActivity3 extends MyAppCompatActivity implements ClientListener {

    /** The view of sent and received transfers, when one is shown; none is by default. */
    public FileBrowserListener browserListener;

    private WifiSendFragment sendFragment;
    private ProgressDialog progressDialog;

    /** Message 0 from ClientService (through StateNotifier): its connection changed. */
    private final Handler stateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0 && !isFinishing() && sendFragment != null && sendFragment.isAdded()) {
                sendFragment.refreshStatus();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            sendFragment = new WifiSendFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, sendFragment).commitNow();
        } else {
            sendFragment = (WifiSendFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        StateNotifier.register(stateHandler);
    }

    @Override
    protected void onDestroy() {
        StateNotifier.unregister(stateHandler);
        hideProgress();
        super.onDestroy();
    }

    /** While connected to a receiver the screen stays on, so a transfer is not cut short. */
    public void setServerControlsEnabled(boolean enabled) {
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void showNotice(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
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

    /** Received files are saved to external storage; says so when it is not there. */
    public void warnIfNoExternalStorage() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, R.string.ms_error_extstorage, Toast.LENGTH_LONG).show();
        }
    }

    /* ClientListener */

    @Override
    public void log(String msg) {
        LogUtil.d("WifiSend", msg);
    }

    @Override
    public void onPacketWriteProgress(final IncomingMessage packet, final int totalBytes, final int doneBytes, final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sendFragment != null) sendFragment.updateDownloadProgress(packet, totalBytes, doneBytes, progress);
            }
        });
    }

    @Override
    public void onPacketReadProgress(final IncomingMessage packet, final long totalBytes, final long totalDone, final long fileBytes, final long fileDone) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sendFragment != null) sendFragment.updateReceiveProgress(packet, totalBytes, totalDone, fileBytes, fileDone);
            }
        });
    }

    @Override
    public void onPacketProgress(final OutgoingPacket packet, final long totalBytes, final long totalDone, final long fileBytes, final long fileDone) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sendFragment != null) sendFragment.updateUploadProgress(packet, totalBytes, totalDone, fileBytes, fileDone);
            }
        });
    }

    @Override
    public void onDisconnected(TcpClient client) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sendFragment != null && sendFragment.isAdded()) sendFragment.refreshStatus();
            }
        });
    }

    @Override
    public void onChatMessage(int cmdId, final String sender, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sendFragment != null) sendFragment.addMessage(0, sender, message);
            }
        });
    }

    @Override
    public void onJoin(final String sender, String nickname, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sendFragment != null) {
                    sendFragment.addMessage(0, sender, message);
                    sendFragment.refreshStatus();
                }
            }
        });
    }
}
