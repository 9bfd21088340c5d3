package org.test.flashtest;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.browser.root.RootFileActGroup;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter;

import app.dialog.MenuItem2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.StartPageActivityTest.ok;
import static org.test.flashtest.StartPageActivityTest.slide;
import static org.test.flashtest.StartPageActivityTest.start;
import static org.test.flashtest.StartPageActivityTest.waitFor;

/** The start page's commands that clear the cache, mail a new PIN, choose a storage and open the root explorer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class StartPageCommandsTest {

    /** Taps the first row of the latest list dialog whose text starts with prefix (the storage and OTG choosers). */
    public static void pick(String prefix) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(((MenuItem2) list.getAdapter().getItem(i)).title).startsWith(prefix)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + prefix);
    }

    /** A tools drawer entry clears the cache after the user confirms. */
    @Test
    public void clearCacheEntryEmptiesTheCache() throws Exception {
        StartPageActivity activity = start();
        File cached = new File(activity.getExternalCacheDir(), "thumb.jpg");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        activity.findViewById(R.id.funItem_Layout).performClick();
        slide(activity.findViewById(R.id.drawer_layout));
        final ListView tools = activity.findViewById(R.id.drawerListView);
        waitFor(() -> tools.getAdapter() != null && tools.getAdapter().getCount() > 5);
        for (int i = 0; i < tools.getAdapter().getCount(); i++) {
            if (((ListPopupTextIconAdapter.PopupItem) tools.getAdapter().getItem(i)).flag == 19) tools.performItemClick(null, i, i);
        }
        ok();
        waitFor(() -> "Some cached data could not be deleted.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
    }

    /** After a new hidden-zone PIN is set, the start page offers to mail it to the user. */
    @Test
    public void newHiddenZonePinIsOfferedByMail() throws Exception {
        StartPageActivity activity = start();
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        activity.findViewById(R.id.hiddenzone_tv).performClick();
        ok();
        Intent setup = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(setup, Activity.RESULT_OK, new Intent().putExtra("save_pin_code", "4711"));
        ok();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("PinCode: 4711", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The storage chooser lists the internal storage and opens the browser there. */
    @Test
    public void storageChooserOpensTheChosenVolume() throws Exception {
        StartPageActivity activity = start();
        File internal = Environment.getExternalStorageDirectory();
        internal.mkdirs();
        activity.findViewById(R.id.dropdownIv).performClick();
        pick(internal.getName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScrollMain.class.getName(), next.getComponent().getClassName());
        assertEquals(internal.getAbsolutePath(), next.getStringExtra("startpath"));
    }

    /** The root explorer entry, after its notice, checks for root through "su" and opens the explorer. */
    @Test
    public void rootExplorerOpensAfterTheRootCheck() throws Exception {
        StartPageActivity activity = start();
        activity.findViewById(R.id.rootexplorer_tv).performClick();
        ok();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(RootFileActGroup.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowToast.getTextOfLatestToast()); // no "not rooted" notice: su gave a root shell
    }
}
