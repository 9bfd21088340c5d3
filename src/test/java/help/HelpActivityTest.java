package help;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import prefs.StoragePaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help: the topics come from assets/help/help.zip; a topic opens its page. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void topicOpensItsPage() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) help.findViewById(R.id.listview);
        for (int i = 0; i < 250 && list.getExpandableListAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("topics loaded", list.getExpandableListAdapter());
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);

        assertTrue(help.onChildClick(list, null, 0, 0, 0));
        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(HelpDetailActivity.class.getName(), next.getComponent().getClassName());

        HelpDetailActivity page = Robolectric.buildActivity(HelpDetailActivity.class, next).setup().get();
        assertEquals(next.getStringExtra("extra_title"), ((TextView) page.findViewById(R.id.titleTv)).getText().toString());
        assertTrue(((LinearLayout) page.findViewById(R.id.contentsLayout)).getChildCount() > 0);
    }

    /** A help index whose first group has no topic yet: the groups after it open their own topics. */
    @Test
    @Config(qualifiers = "de")
    public void groupsAfterAnEmptyGroupOpenTheirOwnTopics() throws Exception {
        // the app's start work, which clears its temp folder, has ended (its queue runs in order)
        CountDownLatch started = new CountDownLatch(1);
        ImageViewerApp.getTaskQueue().post(started::countDown);
        assertTrue(started.await(30, TimeUnit.SECONDS));
        File json = new File(StoragePaths.tempDeleteDir, "HelpFiles/de/json");
        json.mkdirs();
        Files.write(new File(json, "Help_Index.hlp").toPath(), ("{\"groups\":[{\"title\":\"Neu\",\"key\":\"new\",\"child\":[]},"
                + "{\"title\":\"Dateien\",\"key\":\"files\",\"child\":[{\"title\":\"Kopieren\",\"filename\":\"copy.hlp\"}]},"
                + "{\"title\":\"Werkzeuge\",\"key\":\"tools\",\"child\":[{\"title\":\"Suchen\",\"filename\":\"search.hlp\"},"
                + "{\"title\":\"Packen\",\"filename\":\"zip.hlp\"}]}]}").getBytes("UTF-8"));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) help.findViewById(R.id.listview);
        for (int i = 0; i < 250 && list.getExpandableListAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));

        assertTrue(help.onChildClick(list, null, 0, 0, 0));
        assertEquals("Kopieren", shadowOf(help).getNextStartedActivity().getStringExtra("extra_title"));
        assertTrue(help.onChildClick(list, null, 1, 1, 1));
        assertEquals("Packen", shadowOf(help).getNextStartedActivity().getStringExtra("extra_title"));
    }
}
