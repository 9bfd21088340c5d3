/*
 * Shows two tabs, each hosting an embedded activity: DefaultAppManager under "tag0" and
 * DefaultSetAppList under "tag1". A floating button opens a popup that is filled and handled by
 * this activity's own options-menu callbacks, so the popup and the options menu share one menu
 * resource and one selection handler. A back press is handed to the activity of the current tab
 * first.
 */
package org.sellatec.appmgr;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;

import com.github.clans.fab.FloatingActionButton;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.pref.MainPreferences;
import org.test.flashtest.util.LogUtil;

public class DefaultAppTabActivity extends TabActivity implements View.OnClickListener {

    private FloatingActionButton fab;
    private TabHost tabHost;

    /**
     * Builds the popup by calling onCreateOptionsMenu and onPrepareOptionsMenu on its menu and
     * sends each click to onOptionsItemSelected. Returning true marks every popup item as handled.
     */
    private void showPopupMenu(View v) {
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(this, v);
        Menu menu = popup.getMenu();
        onCreateOptionsMenu(menu);
        onPrepareOptionsMenu(menu);
        popup.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onOptionsItemSelected(item);
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onBackPressed() {
        try {
            // Embedded activities are registered under their tab tags, so the current tag finds
            // the child for the current tab. If there is no child, or the lookup throws, the
            // default back behavior runs instead.
            String tag = getTabHost().getCurrentTabTag();
            Activity ac = this.getLocalActivityManager().getActivity(tag);
            if (ac != null) {
                ac.onBackPressed();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            LogUtil.e(e);
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the floating button opens the menu, and any error in building the popup is logged
        // so that a tap cannot crash the screen.
        if (fab == v) {
            try {
                showPopupMenu(v);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.defaultapp_tab);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);

        tabHost = getTabHost();
        // setup() has to run before addTab so that the host's widgets are wired.
        tabHost.setup();

        String[] tabTitle = new String[]{
                getString(R.string.defapp_category), getString(R.string.defapp_setted_list)
        };
        TabHost.TabSpec spec;
        Intent intent;

        intent = new Intent(this, DefaultAppManager.class);
        // These tags must match the strings checked in the tab-change listener and the tags that
        // onBackPressed looks up.
        spec = tabHost.newTabSpec("tag0").setContent(intent).setIndicator(tabTitle[0]);
        tabHost.addTab(spec);

        intent = new Intent(this, DefaultSetAppList.class);
        spec = tabHost.newTabSpec("tag1").setContent(intent).setIndicator(tabTitle[1]);
        tabHost.addTab(spec);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Maps each known tag back to its index; an unknown tag changes nothing.
                if (tabId.equals("tag0")) {
                    tabHost.setCurrentTab(0);
                } else if (tabId.equals("tag1")) {
                    tabHost.setCurrentTab(1);
                    tabHost.getCurrentView();
                }
            }
        });
        // Opens on the category tab, index 0.
        tabHost.setCurrentTab(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.defaulttapp_tab_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item does anything, yet true is returned for every item.
        if (item.getItemId() == R.id.menu_setting) {
            Intent i = new Intent(this, MainPreferences.class);
            startActivity(i);
        }
        return true;
    }

}
