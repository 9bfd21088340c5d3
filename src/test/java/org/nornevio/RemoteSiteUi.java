package org.nornevio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.StartPageToolsTest.assertOnScreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.ToIntFunction;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.dalvero.zipperplus7v2.R;
import org.robolectric.shadows.ShadowDialog;

import model.FileItem;

/** What the FTP and WebDAV browse tests do as a user: wait, tap dialogs, pick local files. */
public final class RemoteSiteUi {
    private RemoteSiteUi() { }

    /** An FTP server on 127.0.0.1 for user alice/secret over home; its port is in port[0]. */
    public static FtpServer ftpServer(File home, int[] port) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("alice");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        port[0] = factory.getListener("default").getPort();
        return server;
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for a row (or grid cell) of a local file picker, then checks it (a file) or opens it (a folder). */
    /**
     * Filter "zebra" in this browser, whose rows a20zebra.txt, a40zebra.txt and a60zebra.txt match: the list goes to the
     * first, and each tap on the Next control beside the box to the next one, after the last back to the first (shown
     * once the list's top row is that one and also says so).
     */
    public static void filterStepsThroughMatches(Activity act, ToIntFunction<String> row, IntPredicate also) throws InterruptedException {
        ListView list = (ListView) act.findViewById(R.id.list);
        act.findViewById(R.id.filterIv).performClick();
        TextView box = (TextView) act.findViewById(R.id.filterEd);
        box.setText("zebra");
        int[] at = {row.applyAsInt("a20zebra.txt"), row.applyAsInt("a40zebra.txt"), row.applyAsInt("a60zebra.txt"), row.applyAsInt("a20zebra.txt")};
        waitFor(() -> list.getFirstVisiblePosition() == at[0]);
        View next = act.findViewById(R.id.filterMoveLayout);
        int[] boxAt = new int[2], nextAt = new int[2];
        box.getLocationInWindow(boxAt);
        next.getLocationInWindow(nextAt);
        assertOnScreen(next);
        assertTrue("the Next control stands beside the box, not under it", nextAt[0] >= boxAt[0] + box.getWidth());
        for (int i = 1; i < at.length; i++) {
            int want = at[i];
            next.performClick();
            waitFor(() -> list.getFirstVisiblePosition() == want && also.test(want));
        }
    }

    public static void pick(AbsListView files, String name, boolean check) throws InterruptedException {
        waitFor(() -> {
            for (int i = 0; files.getAdapter() != null && i < files.getAdapter().getCount(); i++) {
                Object item = files.getAdapter().getItem(i);
                if (item instanceof FileItem && name.equals(((FileItem) item).name)) {
                    if (check) ((FileItem) item).selected = true;
                    else files.performItemClick(null, i, i);
                    return true;
                }
            }
            return false;
        });
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog on top. */
    public static void press(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void ok() {
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Types a name into the input dialog on top and presses OK. */
    public static void type(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input)).setText(text);
        ok();
    }

    /** Long-presses a row of the browse list and picks an entry of its menu (1 download, 2 rename, 3 delete). */
    public static void menu(ListView list, int row, int entry) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.logo).isShown()); // the menu's title bar is hidden, logo and all
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, entry, entry);
    }
}
