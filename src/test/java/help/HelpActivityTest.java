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
}
