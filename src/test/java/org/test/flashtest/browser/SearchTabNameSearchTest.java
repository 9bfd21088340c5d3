package org.test.flashtest.browser;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.viewer.text.LongText.ActText;

import java.io.File;
import java.time.Duration;

import model.FileItem;
import prefs.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Search tab's name search: typing a name lists the hits under the folder; a text hit opens its viewer. */
@RunWith(RobolectricTestRunner.class)
public class SearchTabNameSearchTest {

    @Test
    public void typedNameListsHitsAndAHitOpens() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tabsearch");
        new File(root, "sub").mkdirs();
        new File(root, "sub/report.txt").createNewFile();
        new File(root, "photo.jpg").createNewFile();
        AppPrefs.getInstance().setSearchFolder(RuntimeEnvironment.getApplication(), root.getAbsolutePath());

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        activity.findViewById(R.id.fileSearchSelButton).performClick();
        ((EditText) activity.findViewById(R.id.searchEd)).setText("repo");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));

        ListView lv = activity.findViewById(R.id.listview);
        long end = System.currentTimeMillis() + 30000;
        while (lv.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("report.txt", ((FileItem) lv.getAdapter().getItem(0)).name);

        // the row is drawn before the user can tap it
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ActText.class.getName(), next.getComponent().getClassName());
        assertEquals(new File(root, "sub/report.txt").getAbsolutePath(), next.getStringExtra("orgfile"));

        // the settings dialog shows the folder searched
        activity.findViewById(R.id.settingBtn).performClick();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(root.getAbsolutePath(), ((TextView) settings.findViewById(R.id.selectFolderTv)).getText().toString());
    }

    /** Rename from a hit's menu: the hit then stands for the renamed file, so a tap opens that file. */
    @Test
    public void renamedHitOpensTheRenamedFile() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tabrename");
        root.mkdirs();
        new File(root, "report.txt").createNewFile();
        AppPrefs.getInstance().setSearchFolder(RuntimeEnvironment.getApplication(), root.getAbsolutePath());
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        activity.findViewById(R.id.fileSearchSelButton).performClick();
        ((EditText) activity.findViewById(R.id.searchEd)).setText("repo");
        ListView lv = activity.findViewById(R.id.listview);
        long end = System.currentTimeMillis() + 30000;
        while (lv.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        Thread.sleep(600); // the item menu takes one choice per half second
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((app.dialog.MenuItem2) menu.getAdapter().getItem(i)).id == 20) menu.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.edit_file_name)).setText("notes.txt");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(root, "notes.txt").exists());

        lv.performItemClick(lv.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(new File(root, "notes.txt").getAbsolutePath(), next.getStringExtra("orgfile"));
    }
}
