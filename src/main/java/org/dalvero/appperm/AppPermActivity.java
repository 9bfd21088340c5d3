/*
 * Builds the main list of permission categories and opens a detail screen for the one the user
 * taps. Each category is a MenuItem2 made by addItem from a string-resource label and a permission
 * name. MenuBuildTask then counts, off the UI thread, the apps that hold each permission. Its
 * callback builds a PermissionMenuView from those items and adds it to the container. A tap on a
 * row tagged with a MenuItem2 passes that item's title and permission to AppPermDetailActivity.
 * onStop stops the task, so results are not delivered after the screen is left.
 */
package org.dalvero.appperm;

import model.MenuItem2;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import permission.widget.PermissionMenuView;

import java.util.Arrays;
import java.util.List;

import org.dalvero.appperm.controller.MenuBuildTask;
import org.dalvero.appperm.controller.MenuBuildTask.MenuBuildCallback;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ActivityUtil;

public class AppPermActivity extends MyAppCompatActivity {

    /**
     * Set by findContainer in onCreate; the menu callback adds its view here, so it must be
     * assigned before the task can deliver.
     */
    private ViewGroup container;

    private MenuBuildTask menuTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apperm_main_activity);

        // The container is looked up before initMenu starts the task, so menuCallback never sees a
        // null container.
        findContainer();
        initMenu();

    }

    private void initMenu() {
        // Every item uses group 0, and the task keeps items in the order they are added here.
        menuTask = new MenuBuildTask(this);
        menuTask.setCallback(this.menuCallback);

        menuTask.addItem(0, getString(R.string.appperm_menu_camera), Manifest.permission.CAMERA);
        menuTask.addItem(0, getString(R.string.appperm_menu_gps), Manifest.permission.ACCESS_FINE_LOCATION);
        menuTask.addItem(0, getString(R.string.appperm_menu_log), Manifest.permission.READ_LOGS);
        menuTask.addItem(0, getString(R.string.appperm_menu_calendar), Manifest.permission.READ_CALENDAR);

        // The pieces are joined with no separator, so this yields "android.permission.READ_SMS";
        // the two lines after it work the same way.
        menuTask.addItem(0, getString(R.string.appperm_menu_sms_read), joinStrings(Arrays.asList("android.", "permission.", "READ_", "SMS")));
        menuTask.addItem(0, getString(R.string.appperm_menu_sms_send), joinStrings(Arrays.asList("android.", "permission.", "SEND_", "SMS")));
        menuTask.addItem(0, getString(R.string.appperm_menu_call), joinStrings(Arrays.asList("android.", "permission.", "CALL_", "PHONE")));

        menuTask.addItem(0, getString(R.string.appperm_menu_audio_record), Manifest.permission.RECORD_AUDIO);
        menuTask.addItem(0, getString(R.string.appperm_menu_privacy), joinStrings(Arrays.asList("android.", "permission.", "READ_", "PHONE_STATE")));
        menuTask.addItem(0, getString(R.string.appperm_menu_contacts), Manifest.permission.READ_CONTACTS);
        menuTask.addItem(0, getString(R.string.appperm_menu_account), Manifest.permission.GET_ACCOUNTS);
        menuTask.addItem(0, getString(R.string.appperm_menu_boot), Manifest.permission.RECEIVE_BOOT_COMPLETED);
        menuTask.addItem(0, getString(R.string.appperm_menu_internet), Manifest.permission.INTERNET);
        // A full permission string given directly, with no Manifest constant.
        menuTask.addItem(0, getString(R.string.appperm_menu_push), "com.google.android.c2dm.permission.RECEIVE");

        // Started only after every addItem call, because the background pass walks the same item
        // list.
        menuTask.start();
    }

    /**
     * Concatenates the parts in list order with no separator; an empty list gives an empty string.
     */
    private String joinStrings(List<String> strlist) {
        StringBuilder builder = new StringBuilder();
        for (String str : strlist) {
            builder.append(str);
        }
        return builder.toString();
    }

    private void findContainer() {
        container = (ViewGroup) findViewById(R.id.layout_container);
    }

    private MenuBuildCallback menuCallback = new MenuBuildCallback() {
        @Override
        public void onResult(List<MenuItem2> items) {
            // The callback can arrive after the user has left; if ActivityUtil reports the
            // activity destroyed, no view is built or attached.
            if (ActivityUtil.isActivityDestroyed(AppPermActivity.this)) {
                return;
            }
            PermissionMenuView menuView = new PermissionMenuView(getApplicationContext());
            menuView.setItemClickListener(itemClickListener);
            menuView.bindItems(items);
            // The menu view is attached only once the counts have been computed, so the container
            // stays empty while the task runs.
            container.addView(menuView.getView());
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only views tagged with a MenuItem2 navigate; clicks on any other view do nothing.
            if (view.getTag() != null && view.getTag() instanceof MenuItem2) {
                MenuItem2 item = (MenuItem2) view.getTag();
                Intent intent = new Intent(AppPermActivity.this, AppPermDetailActivity.class);
                // These extra keys must match the ones read in AppPermDetailActivity.onCreate.
                intent.putExtra("title", item.getTitle());
                intent.putExtra("permission", item.getPermission());
                startActivity(intent);
                // Slide-left on entry; the detail screen's finish slides back to the right.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }
    };


    @Override
    protected void onStop() {
        // stopTask only sets a flag and cancels once, so calling it on a task that has already
        // finished or stopped is harmless.
        if (menuTask != null) {
            menuTask.stopTask();
        }
        super.onStop();
    }

}
