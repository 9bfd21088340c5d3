/*
 * Shows one permission and the non-system apps that are granted it, and offers actions on each
 * app. The "title" and "permission" extras feed the action-bar title and the lookup.
 * loadPermissionInfo fills the list header with the permission's label and description. It then
 * starts a PackageSelectTask, whose callback fills the adapter. A row click opens the system
 * settings page for that app. The row menu can launch the app or ask to uninstall it. onResume
 * drops entries whose APK file no longer exists, so an app uninstalled from here disappears when
 * the user comes back.
 */
package org.dalvero.appperm;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;

import permission.widget.PermissionHeaderView;

import java.io.File;
import java.util.List;

import org.dalvero.appperm.controller.PackageSelectTask;
import org.dalvero.appperm.controller.PackageSelectTask.PackageSelectCallback;
import org.dalvero.appperm.view.PackageListAdapter;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;

public class AppPermDetailActivity extends MyAppCompatActivity {

    private String permission;
    private String title;

    private PermissionHeaderView header;
    private ListView packageList;
    private PackageListAdapter adapter;

    private PackageSelectTask selectTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apperm_detail_activity);
        ActionBar actionBar = getSupportActionBar();
        // Assumes the theme supplies a support action bar; getSupportActionBar returning null
        // would throw here.
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if (intent != null) {
            // If the intent lacks the extras, both fields stay null: the title is blank and
            // loadPermissionInfo returns at once.
            title = intent.getStringExtra("title");
            permission = intent.getStringExtra("permission");
        }
        actionBar.setTitle(title);

        // initList must run first, because loadPermissionInfo writes into the header and its task
        // callback fills the adapter.
        initList();
        loadPermissionInfo(permission);
    }

    private void loadPermissionInfo(String permstr) {
        // With no permission, the header stays empty and no task starts.
        if (permstr == null) return;
        try {
            PackageManager pm = getPackageManager();
            // An unknown permission makes getPermissionInfo throw NameNotFoundException; this is
            // logged and the header may stay partly empty, but the app search below still runs.
            PermissionInfo pi = pm.getPermissionInfo(permstr, PackageManager.GET_META_DATA);

            header.setPermission(permstr);
            header.setName(pi.loadLabel(pm).toString());
            header.setDescription(pi.loadDescription(pm));

        } catch (Exception e) {
            LogUtil.e(e);
        }

        selectTask = new PackageSelectTask(AppPermDetailActivity.this);
        selectTask.setCallback(selectCallback);
        // Despite the setter's name, the value given is the permission string; the task checks it
        // against each installed package.
        selectTask.setPackageName(permstr);
        selectTask.start();
    }

    private void removeMissingPackages() {
        List<PackageInfo> packages = adapter.getItems();
        // Walks backwards, so removing an index never shifts an entry that has not been checked
        // yet. For example, with three entries, removing index 2 leaves indexes 0 and 1 unchanged.
        for (int ii = packages.size() - 1; ii >= 0; ii--) {
            PackageInfo pinfo = packages.get(ii);
            // The app's installed APK path; once the app is uninstalled the file is gone, which
            // marks the entry for removal.
            File file = new File(pinfo.applicationInfo.sourceDir);
            if (!file.exists()) {
                packages.remove(ii);
            }
        }
    }

    private void uninstallPackage(String pkg) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DELETE);
            // ACTION_DELETE with a "package:" URI asks the system to uninstall that app; the user
            // still has to confirm.
            intent.setData(Uri.parse("package:" + pkg));
            startActivity(intent);
        } catch (Exception e) {
            LogUtil.e("test", "exception: " + e);
        }
    }

    private void launchPackage(String pkg) {
        try {
            // getLaunchIntentForPackage returns null for an app with no launcher entry; the
            // failure that follows is caught and ignored, so the menu action does nothing.
            startActivity(getPackageManager().getLaunchIntentForPackage(pkg));
        } catch (Exception ee) {
        }
    }

    private void initList() {
        adapter = new PackageListAdapter(getApplicationContext());
        adapter.setMenuClickListener(this.menuClickListener);

        header = new PermissionHeaderView(getApplicationContext());

        packageList = (ListView) findViewById(R.id.list_package);
        packageList.setOnItemClickListener(this.itemClickListener);
        // Header and footer are added before setAdapter, which older ListView versions require.
        packageList.addHeaderView(header.getView());
        packageList.addFooterView(getLayoutInflater().inflate(R.layout.appperm_footer_dummy, null));

        packageList.setAdapter(adapter);
    }

    private void openAppSettings(String pkg) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds the URI "package:<pkg>", which the app-details settings screen expects.
            Uri uri = Uri.fromParts("package", pkg, null);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View view, int position, long id) {
            // The PackageInfo is read from the row's tag, not from position, so the header row's
            // offset does not matter; views with no tag, such as the header, are ignored.
            if (view.getTag() != null) {
                PackageInfo pinfo = (PackageInfo) view.getTag();
                openAppSettings(pinfo.packageName);
            }
        }
    };

    private PackageSelectCallback selectCallback = new PackageSelectCallback() {
        @Override
        public void onResult(List<PackageInfo> packs) {
            // Replaces the adapter's list with the task's matches, then redraws.
            adapter.setItems(packs);
            adapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                PackageInfo pinfo = (PackageInfo) view.getTag();
                showPopupMenu(pinfo.packageName, view);
            }
        }
    };

    private void showPopupMenu(final String packagename, View view) {
        // Wraps the activity with the popup style so the menu uses that theme.
        ContextThemeWrapper ctx = new ContextThemeWrapper(this, R.style.ToolboxPopupMenu);
        PopupMenu popup = new PopupMenu(ctx, view);
        popup.inflate(R.menu.apperm_popup_menu);
        popup.setOnMenuItemClickListener((item) -> {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_execute) {
                launchPackage(packagename);
            } else if (itemId == R.id.menu_delete) {
                uninstallPackage(packagename);
            }
            // Returning false reports the click as not consumed; the popup closes either way.
            return false;
        });
        popup.show();
    }

    @Override
    public void finish() {
        // The transition is set right after super.finish, so both the up button and back slide out
        // to the right.
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on first display and on return from the uninstall dialog, pruning apps that
        // have been removed since the list was built.
        removeMissingPackages();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        // Stops the search when the screen leaves view, so its callback does not fire later.
        if (selectTask != null) {
            selectTask.stopTask();
        }
        super.onStop();
    }

}
