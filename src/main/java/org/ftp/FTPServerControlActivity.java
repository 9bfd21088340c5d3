package org.ftp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * Starts and stops the FTP server on this device (FTPServerService) and shows the address an FTP
 * client reaches it at, with the user name and password it logs in with.
 */
public class FTPServerControlActivity extends MyAppCompatActivity implements View.OnClickListener {
    private TextView statusText;
    private TextView addressText;
    private Button startStopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftpserver_control);
        statusText = (TextView) findViewById(R.id.ftpserver_status);
        addressText = (TextView) findViewById(R.id.ftpserver_address);
        startStopButton = (Button) findViewById(R.id.ftpserver_startstop);
        startStopButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateViews();
    }

    @Override
    public void onClick(View v) {
        if (v == startStopButton) {
            Intent intent = new Intent(this, FTPServerService.class);
            if (FTPServerService.isRunning()) {
                stopService(intent);
            } else {
                startService(intent);
            }
            updateViews();
            // the service starts and stops the server after this returns
            v.postDelayed(this::updateViews, 500);
        }
    }

    private void updateViews() {
        if (FTPServerService.isRunning()) {
            statusText.setText(getString(R.string.ftpserver_running, FTPServerService.USER, FTPServerService.getPassword()));
            addressText.setText(FTPServerService.getAddress(this));
            addressText.setVisibility(View.VISIBLE);
            startStopButton.setText(R.string.ftpserver_stop);
        } else {
            String error = FTPServerService.getLastError();
            statusText.setText(error != null ? getString(R.string.ftpserver_failed, error) : getString(R.string.ftpserver_stopped));
            addressText.setVisibility(View.GONE);
            startStopButton.setText(R.string.ftpserver_start);
        }
    }
}
