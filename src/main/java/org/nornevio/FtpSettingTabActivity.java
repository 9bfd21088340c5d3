/*
 * Shows the FTP settings screen as two tabs, basic and advanced, each backed by its own activity
 * launched from an Intent. The theme and window feature are applied before the layout is set.
 * addMode starts as true, is restored from saved state, is then overridden by the "add" intent
 * extra, and is saved again in onSaveInstanceState. Other code reads it through getAddMode.
 */
package org.nornevio;

import settings.AppSettings;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.dalvero.zipperplus7v2.R;

/**
 * Ftp 설정 tab activity
 *
 *
 */
public class FtpSettingTabActivity extends TabActivity {
	private TabHost tabHost;
	
	/**
	 * When both are present, the intent extra "add" takes precedence over the saved value, and the
	 * saved value takes precedence over this default.
	 */
	private boolean addMode = true;
	
	public boolean getAddMode() {
	    return addMode;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView for it to apply. appTheme
		// 1 picks the black style, 2 or 3 picks the white style, and any other value keeps the
		// activity's declared theme.
		AppSettings as = AppSettings.getInstance();
		if (as.appTheme == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		} else if (as.appTheme == 2 || as.appTheme == 3) {
			setTheme(R.style.AppCompat_NoActionBar_White);
		}
    	// requestWindowFeature must run before setContentView, or the framework rejects it.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftp_settingtab);

        if (savedInstanceState != null) {
            addMode = savedInstanceState.getBoolean("saved_add_mode", addMode);
        }
        // This runs after the saved-state read, so it wins. For example, a saved value of false
        // plus an extra add=true gives true.
        if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				addMode = bundle.getBoolean("add", addMode);
			}
        }

        tabHost = getTabHost();
        tabHost.setup();

        // The tags "tag0" and "tag1" are what the change listener below compares against.
        String[] tabText = new String[] {getString(R.string.ftp_basic_page), getString(R.string.ftp_advanced_page)};
        TabHost.TabSpec tab1 = tabHost.newTabSpec("tag0");
        tab1.setContent(new Intent(this, FtpBasicSettingActivity.class));
        tab1.setIndicator(tabText[0]);
        tabHost.addTab(tab1);
        TabHost.TabSpec tab2 = tabHost.newTabSpec("tag1");
        tab2.setContent(new Intent(this, FtpAdavancedSettingActivity.class));
        tab2.setIndicator(tabText[1]);
        tabHost.addTab(tab2);
        
        // The listener maps each tab tag back to its index, 0 or 1.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals("tag0")) {
                    tabHost.setCurrentTab(0);
                } else if(tabId.equals("tag1")) {
                    tabHost.setCurrentTab(1);
                    tabHost.getCurrentView();
                }
            }
        });
        // The screen always opens on the basic tab, even after a restore.
        tabHost.setCurrentTab(0);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read in onCreate, or addMode falls back to the intent or the
        // default.
        outState.putBoolean("saved_add_mode", addMode);
    }
    
}
