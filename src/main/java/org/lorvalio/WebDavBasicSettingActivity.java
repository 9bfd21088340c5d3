/*
 * Edit form for one WebDAV server entry, working on the shared static
 * WebDavSelectServerActivity.selectedServer rather than on a copy. onCreate fills the four fields
 * from that object, or finishes at once if it is null. Save writes the fields back into it and
 * stores it through ServerInfoDao. The add flag comes from saved state or intent extras and is
 * written back on state save.
 */
package org.lorvalio;

import settings.AppSettings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.webdav.ServerInfoDao;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class WebDavBasicSettingActivity extends MyAppCompatActivity implements View.OnClickListener
{
	private boolean addMode = true;
	
	private TextView addrServerLabel;
	private EditText addrServerInput;
	private TextView nameLabel;
	private EditText nameInput;
	private TextView passwordLabel;
	private EditText passwordInput;
	private TextView pathLabel;
	private EditText pathInput;
	
	private Button saveButton;
	private Button cancelButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView so the chosen style is in place when the
		// window and views are built.
		setAppTheme();
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.webdav_basicsetting);
		
		if (savedInstanceState != null) {
			// Restores the flag after recreation; it stays true when the key is absent.
			addMode = savedInstanceState.getBoolean("saved_add_mode", addMode);
		}
		
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Read after the saved state, so an "add" extra on the intent wins over the
				// restored value, e.g. saved true with extra false gives false.
				addMode = extras.getBoolean("add", addMode);
			}
		}
		
		addrServerLabel = (TextView)findViewById(R.id.addrServerTv);
		addrServerInput = (EditText)findViewById(R.id.addrServerEt);
		nameLabel = (TextView)findViewById(R.id.nameTv);
		nameInput = (EditText)findViewById(R.id.nameEt);
		passwordLabel = (TextView)findViewById(R.id.passwordTv);
		passwordInput = (EditText)findViewById(R.id.passwordEt);
		pathLabel = (TextView)findViewById(R.id.pathTv);
		pathInput = (EditText)findViewById(R.id.pathEt);
		
		saveButton = (Button)findViewById(R.id.saveBtn);
		cancelButton = (Button)findViewById(R.id.cancelBtn);
		
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// The form has nothing to show or save without the shared object, so the activity closes;
		// the click listeners are already set but no click can arrive.
		if (WebDavSelectServerActivity.selectedServer == null) {
			finish();
			return;
		}
		
		// Private IME option for the address and user name fields; keyboards that understand it
		// start in English input mode.
		addrServerInput.setPrivateImeOptions("defaultInputmode=english;");
		nameInput.setPrivateImeOptions("defaultInputmode=english;");
		
		addrServerInput.setText(WebDavSelectServerActivity.selectedServer.getAddress());
		nameInput.setText(WebDavSelectServerActivity.selectedServer.getUserName());
		passwordInput.setText(WebDavSelectServerActivity.selectedServer.getPassword());
		pathInput.setText(WebDavSelectServerActivity.selectedServer.getPath());
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.changeLanguage(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("saved_add_mode", addMode);
	}

	@Override
	public void onClick(View v) {
		if (saveButton == v) {
			String addr = addrServerInput.getText().toString();
			// Only the address is required; empty user name, password and path are accepted and
			// stored as empty strings.
			if (TextUtils.isEmpty(addr)) {
				ToastUtil.show(this, getString(R.string.ftp_input_server_addr), Toast.LENGTH_SHORT);
				addrServerInput.requestFocus();
				return;
			}
			String name = nameInput.getText().toString();
			String pass = passwordInput.getText().toString();
			String path = pathInput.getText().toString();
			
			// The shared object is changed before the save, so it holds the new values in memory
			// even when the save fails.
			WebDavSelectServerActivity.selectedServer.setAddress(addr);
			WebDavSelectServerActivity.selectedServer.setUserName(name);
			WebDavSelectServerActivity.selectedServer.setPassword(pass);
			WebDavSelectServerActivity.selectedServer.setPath(path);
			
			ServerInfoDao dao = new ServerInfoDao(ImageViewerApp.webDavServerDb);
			if (dao.save(WebDavSelectServerActivity.selectedServer)) {
				finish();
			} else {
				ToastUtil.show(this, getString(R.string.ftp_failed_to_save), Toast.LENGTH_SHORT);
				finish();
			}
		} else if (cancelButton == v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	 private void setAppTheme() {
	        AppSettings appSettings = AppSettings.getInstance();

	        // Theme 1 selects the dark style, 2 and 3 the white one, and any other value keeps the
	        // theme the activity already has.
	        switch (appSettings.appTheme) {
		        case 1:
		        {
		        	setTheme(R.style.AppCompat_NoActionBar_Black900);
		        }
		        break;

		        case 2:
		        case 3:
		        {
		        	setTheme(R.style.AppCompat_NoActionBar_White);
		        }
		        break;
	        }
	    }
}
