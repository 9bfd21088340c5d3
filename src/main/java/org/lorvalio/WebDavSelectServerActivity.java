/*
 * Lets the user pick a saved WebDAV server from a spinner, add, edit or delete entries, and
 * connect. The static selectedServer is the shared state: spinner selection sets it,
 * WebDavBasicSettingActivity edits it in place, and connect hands it to ServerConfig. Each
 * onResume reloads the list from ServerInfoDao in LoadServersTask behind a non-cancelable progress
 * dialog, with every control disabled until the load ends. ServerAdapter reads the servers vector
 * directly, so changes to that vector must be followed by notifyDataSetChanged.
 */
package org.lorvalio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import app.webdav.ServerInfoDao;

import settings.AppSettings;

import webdav.ServerConfig;
import webdav.ServerInfo;

import java.util.Vector;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.Util;

public class WebDavSelectServerActivity extends MyAppCompatActivity implements View.OnClickListener, DialogInterface.OnCancelListener
{
	/**
	 * Read and written by both activities and kept for the life of the process; null means no
	 * server is chosen, which blocks connect, edit and delete.
	 */
	public static ServerInfo selectedServer = null;
	private Spinner serverSpinner;
	private Button connectButton;
	private Button addServerButton;
	private Button editServerButton;
	private Button deleteServerButton;
	private ServerAdapter serverAdapter;

	private ProgressDialog progressDialog = null;
	
	private boolean lightTheme = false;
	
	/**
	 * Null until the first load completes; replaced by a fresh vector on each load.
	 */
	private Vector servers;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setAppTheme();
		
		super.onCreate(savedInstanceState);
		
		lightTheme = ThemeUtil.isUsingLightTheme(this);
		if (lightTheme) {
			setContentView(R.layout.webdav_selectserver_light);
		} else {
			setContentView(R.layout.webdav_selectserver);
		}
		
		connectButton = (Button)findViewById(R.id.connectBtn);
		serverSpinner = (Spinner)findViewById(R.id.serverListSpn);
		addServerButton = (Button)findViewById(R.id.addServerBtn);
		editServerButton = (Button)findViewById(R.id.editServerBtn);
		deleteServerButton = (Button)findViewById(R.id.delServerBtn);
		
		connectButton.setOnClickListener(this);
		addServerButton.setOnClickListener(this);
		editServerButton.setOnClickListener(this);
		deleteServerButton.setOnClickListener(this);
		
		// Everything stays disabled until LoadServersTask has set servers and the adapter, so no
		// click handler can reach them while they are still null.
		serverSpinner.setEnabled(false);
		connectButton.setEnabled(false);
		addServerButton.setEnabled(false);
		editServerButton.setEnabled(false);
		deleteServerButton.setEnabled(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.changeLanguage(this);
	}

	public void onBackPressed() {
		super.onBackPressed();
		
	}

	/**
	 * Nothing is stored here; onResume rebuilds the list and selection from the database and the
	 * static selectedServer.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
	}

	/**
	 * Registered on the progress dialog, which is non-cancelable, and takes no action.
	 */
	@Override
    public void onCancel(DialogInterface dialog)
    {
		
    }

	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing()) {
			return;
		}
		// Returning from the editor resumes this activity, so this reload is what brings added or
		// edited entries into the list.
		loadServers();
	}

	@Override
	public void onClick(View v) {
		if (connectButton == v) {
			// Connecting needs a selected server with a non-empty address; it is copied into the
			// ServerConfig singleton before the remote screen starts, and this screen finishes so
			// back does not return to it.
			if (selectedServer == null || TextUtils.isEmpty(selectedServer.getAddress())) {
				return;
			}
			ServerConfig.getInstance().server = selectedServer;
			
			Intent i = new Intent(this, WebDavRemoteSiteActivity.class);
			Bundle bundle = new Bundle();
			i.putExtras(bundle);
			startActivity(i);
			finish();
		} else if (addServerButton == v) {
			// The editor finishes at once when selectedServer is null, so a fresh ServerInfo is
			// set as the shared selection before it opens; request code 0 marks add and 1 marks
			// edit.
			selectedServer = new ServerInfo();
			Intent intent = new Intent(this, WebDavBasicSettingActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("add", true);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		} else if (editServerButton == v) {
			if (selectedServer == null) {
				return;
			}
			Intent intent = new Intent(this, WebDavBasicSettingActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("add", false);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
		} else if (deleteServerButton == v) {
			if (selectedServer == null) return;
			showConfirmDialog(this, getString(R.string.notice_caption), 
					getString(R.string.msg_delete_qustion), new Runnable() {
				
				@Override
				public void run() {
					// servers is empty after the last entry has been deleted.
					if (servers.size() == 0) return;
					ServerInfo info = (ServerInfo)serverSpinner.getSelectedItem();
					if (info != null) {
						// The vector change comes first because the adapter reads it directly; the
						// database delete follows, and its result is not checked.
						servers.remove(info);
						serverAdapter.notifyDataSetChanged();
						ServerInfoDao dao = new ServerInfoDao(ImageViewerApp.webDavServerDb);
						dao.delete(info);
						// With no entries left only the add button stays usable.
						if (servers.size() == 0) {
							editServerButton.setEnabled(false);
							deleteServerButton.setEnabled(false);
							serverSpinner.setEnabled(false);
							connectButton.setEnabled(false);
						}
						// Takes whatever the spinner now reports; on an empty list this is null,
						// which disables the null-checked actions above.
						selectedServer = (ServerInfo)serverSpinner.getSelectedItem();
						return;
					}
				}
			});
		}
		
	}
	
	private void loadServers() {
		// A non-null dialog marks a load in progress, so a second onResume before it ends does not
		// start another task; dismissProgress clears it.
		if (progressDialog == null) {
			showProgress(getString(R.string.msg_wait_a_moment));
			new LoadServersTask().startTask(new Void[]{null});
		}
	}

	private void dismissProgress()
    {
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }

	private void showProgress(String msg)
    {
		if (progressDialog == null) {
			progressDialog = ProgressDialogX.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
			// The back key cannot dismiss it, so it stays until dismissProgress removes it.
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}
    }
	
	private class LoadServersTask extends CommonTask<Void, Void, Void>
	{
		/**
		 * Filled on the background thread and moved into servers only in onPostExecute, so
		 * doInBackground never touches servers.
		 */
		private Vector loadedServers;

		@Override
		protected Void doInBackground(Void... voids) 
		{	
			// Leaves loadedServers null when the activity is already closing.
			if (WebDavSelectServerActivity.this.isFinishing()) {
				return null;
			}
			
			ServerInfoDao dao = new ServerInfoDao(ImageViewerApp.webDavServerDb);
			loadedServers = dao.getAll();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param)
		{
			super.onPostExecute(param);

			if (WebDavSelectServerActivity.this.isFinishing() || isCancelled()) {
				return;
			}
			// The old vector is emptied before the reference is replaced, and a new adapter is
			// built each load to read the new vector.
			if (servers != null) servers.clear();
			servers = loadedServers;
			serverAdapter = new ServerAdapter(WebDavSelectServerActivity.this, android.R.layout.simple_spinner_item);
			serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			serverSpinner.setAdapter(serverAdapter);
			// Set before the listener is attached; the block below decides which entry is actually
			// chosen.
			serverSpinner.setSelection(0);
			serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
				{
					// Guards against a position outside the current vector.
					if (position < servers.size())
						selectedServer = (ServerInfo)servers.get(position);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			serverAdapter.notifyDataSetChanged();
			
			// Example: with selectedServer id 7 and loaded ids 3, 7, 9, index 1 is selected and
			// selectedServer becomes the loaded object; with an id below 0 and three entries,
			// index 2 is selected; with no prior selection index 0 is taken.
			if (serverAdapter.getCount() > 0) {
				if (selectedServer != null) {
					// Reselect the previously selected server by its id, otherwise pick the last one
					if (selectedServer.getId() > -1) {
						for (int i = 0; i < servers.size(); i++) {
							ServerInfo info = (ServerInfo)servers.get(i);
							if (selectedServer.getId() == info.getId()) {
								selectedServer = info;
								serverSpinner.setSelection(i);
								break;
							}
						}
					} else {
						int cnt = serverSpinner.getAdapter().getCount();
						if (cnt > 0) {
							serverSpinner.setSelection(cnt-1);
							selectedServer = (ServerInfo)servers.get(cnt-1);
						}
					}
				} else {
					selectedServer = (ServerInfo)servers.get(0);
				}
				
				serverSpinner.setEnabled(true);
				connectButton.setEnabled(true);
				editServerButton.setEnabled(true);
				deleteServerButton.setEnabled(true);
			}
			// Adding is possible whether or not any server exists.
			addServerButton.setEnabled(true);
			dismissProgress();
		}
		
	}
	
	/**
	 * The runnable runs only on the positive button; the negative button and cancelling do
	 * nothing.
	 */
	public void showConfirmDialog(Context context, String title, String msg, final Runnable runnable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
	    .setTitle(title)
	    .setMessage(msg);
		builder.setIcon(android.R.drawable.ic_menu_help);
		android.content.DialogInterface.OnClickListener dialogListener = new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					runnable.run();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}

		};
		builder.setPositiveButton(R.string.ok, dialogListener);
		builder.setNegativeButton(R.string.cancel, dialogListener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.show();
	}
	
	/**
	 * Ignores ArrayAdapter's own item storage: getItem and getCount read the outer servers vector.
	 */
	class ServerAdapter extends ArrayAdapter
	{
		private LayoutInflater inflater;
		public ServerAdapter(Context context, int resource) {
			super(context, resource);

			inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public ServerInfo getItem(int position) 
		{
			// Positions outside the vector give null instead of an exception.
			try {
				return (ServerInfo)servers.get(position);
			}
			catch(Exception e) {}
			return null;
		}
		
		@Override
		public int getCount() 
		{
			return servers.size();
		}
		
		/**
		 * Rows are reused when offered; each shows the server's address, and a null address leaves
		 * the text as it was.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textview;
			if (convertView == null) {
				textview = (TextView)inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			} else {
				textview = (TextView)convertView;
			}
			
			ServerInfo item = getItem(position);
			if (item != null) {
				String nameStr = item.getAddress();
				if (nameStr != null) {
					textview.setText(nameStr);
				}
			}
			
			return textview;
		}
	}
	
	/**
	 * Same mapping as in the editor: 1 gives the dark style, 2 and 3 the white one.
	 */
	private void setAppTheme() {
        AppSettings appSettings = AppSettings.getInstance();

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
