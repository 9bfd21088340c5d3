package org.lorvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.nornevio.RemoteSiteUi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageActivityTest;

import webdav.ServerConfig;

/**
 * The saved WebDAV servers screen adds a server through its settings screen, lists it,
 * edits it, connects to it (the browse screen gets it) and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavSelectServerActivityTest {
    /** Runs the main looper until the saved servers' load (on resume) has ended: its progress dialog closes. */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        RemoteSiteUi.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    private static WebDavBasicSettingActivity settings(Intent intent, String addr, String user) {
        WebDavBasicSettingActivity act = Robolectric.buildActivity(WebDavBasicSettingActivity.class, intent).setup().get();
        ((EditText) act.findViewById(R.id.addrServerEt)).setText(addr);
        ((EditText) act.findViewById(R.id.nameEt)).setText(user);
        act.findViewById(R.id.saveBtn).performClick();
        assertTrue(act.isFinishing());
        return act;
    }

    /** From the start page's WebDAV client: Add saves bob's server at this address; the servers screen is back on top. */
    private static WebDavSelectServerActivity addFromTheStartPage(String addr) throws Exception {
        StartPageActivity page = StartPageActivityTest.start();
        StartPageActivityTest.scanned(page);
        page.findViewById(R.id.ftpserver_tv).performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 2);
        ActivityController<WebDavSelectServerActivity> controller = Robolectric.buildActivity(WebDavSelectServerActivity.class,
                shadowOf(page).getNextStartedActivity()).setup();
        WebDavSelectServerActivity list = controller.get();
        idle();
        list.findViewById(R.id.addServerBtn).performClick();
        settings(shadowOf(list).getNextStartedActivity(), addr, "bob");
        controller.pause().resume();
        idle();
        return list;
    }

    /** Adds the server at this address from the start page, picks it and connects: its browse screen. */
    static ActivityController<WebDavRemoteSiteActivity> connect(String addr) throws Exception {
        WebDavSelectServerActivity list = addFromTheStartPage(addr);
        Spinner spinner = (Spinner) list.findViewById(R.id.serverListSpn);
        spinner.setSelection(spinner.getCount() - 1);
        idle();
        list.findViewById(R.id.connectBtn).performClick();
        return Robolectric.buildActivity(WebDavRemoteSiteActivity.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    /** From the start page's WebDAV client: a server added there reads as its address in the chooser's drop-down. */
    @Test
    public void dropDownShowsTheServerFromTheStartPage() throws Exception {
        WebDavSelectServerActivity list = addFromTheStartPage("http://127.0.0.1:8081/dav");

        list.findViewById(R.id.serverListSpn).performClick();
        idle();
        ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TextView row = (TextView) rows.getAdapter().getView(rows.getCount() - 1, null, rows);
        assertEquals("http://127.0.0.1:8081/dav", row.getText().toString());
    }

    @Test
    public void addEditConnectDelete() throws Exception {
        ActivityController<WebDavSelectServerActivity> controller = Robolectric.buildActivity(WebDavSelectServerActivity.class).setup();
        WebDavSelectServerActivity list = controller.get();
        idle();
        Spinner spinner = (Spinner) list.findViewById(R.id.serverListSpn);
        int before = spinner.getCount();

        list.findViewById(R.id.addServerBtn).performClick();
        settings(shadowOf(list).getNextStartedActivity(), "http://127.0.0.1:8081/dav", "bob");
        controller.pause().resume();
        idle();
        assertEquals(before + 1, spinner.getCount());

        spinner.setSelection(before);
        idle();
        list.findViewById(R.id.editServerBtn).performClick();
        settings(shadowOf(list).getNextStartedActivity(), "http://127.0.0.1:8082/dav", "carol");
        controller.pause().resume();
        idle();
        spinner.setSelection(before);
        idle();
        list.findViewById(R.id.connectBtn).performClick();
        Intent browse = shadowOf(list).getNextStartedActivity();
        assertEquals(WebDavRemoteSiteActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8082/dav carol", ServerConfig.getInstance().server.getUrl() + " " + ServerConfig.getInstance().server.getUserName());

        list = Robolectric.buildActivity(WebDavSelectServerActivity.class).setup().get();
        idle();
        spinner = (Spinner) list.findViewById(R.id.serverListSpn);
        assertEquals(before + 1, spinner.getCount());
        spinner.setSelection(before);
        list.findViewById(R.id.delServerBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(before, spinner.getCount());
    }
}
