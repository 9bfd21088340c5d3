package fc.app;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Two text files side by side: equal lines pair up, a changed line shows both versions. */
@RunWith(RobolectricTestRunner.class)
public class TextFileDiffActTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        FileOutputStream os = new FileOutputStream(f);
        os.write(text.getBytes("UTF-8"));
        os.close();
        return f;
    }

    /** The diff rows as "left|right" (an equal row shows its line on both sides). */
    private String rows(String leftText, String rightText) throws Exception {
        File left = write("l" + leftText.hashCode() + ".txt", leftText);
        File right = write("r" + rightText.hashCode() + ".txt", rightText);
        Intent i = new Intent().putExtra("left_path", left.getAbsolutePath()).putExtra("right_path", right.getAbsolutePath());
        TextFileDiffAct act = Robolectric.buildActivity(TextFileDiffAct.class, i).setup().get();
        ListView list = (ListView) act.findViewById(R.id.list);
        for (int n = 0; n < 1500 && list.getAdapter() == null; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(list.getAdapter());
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            TextFileDiffAct.DiffLine line = (TextFileDiffAct.DiffLine) list.getAdapter().getItem(k);
            sb.append(line.lineNo).append(':').append(line.left).append('|')
                    .append(line.kind == 0 ? line.left : line.right).append(' ');
        }
        return sb.toString().trim();
    }

    /** Changed, inserted and trailing lines each give one row, numbered in order, the left side's lines in place. */
    @Test
    public void rowsFollowBothFiles() throws Exception {
        assertEquals("1:alpha|alpha 2:beta|BETA 3:gamma|gamma 4:|delta",
                rows("alpha\nbeta\ngamma\n", "alpha\nBETA\ngamma\ndelta\n"));
        assertEquals("1:a|a 2:b|B 3:c|c 4:d|d 5:e|e", rows("a\nb\nc\nd\ne\n", "a\nB\nc\nd\ne\n"));
    }

    /** Two lines changed into three: the third new line gets its own row, with the left side empty. */
    @Test
    public void longerChangeKeepsItsExtraLine() throws Exception {
        assertEquals("1:a|a 2:b|B 3:c|C 4:|D 5:z|z", rows("a\nb\nc\nz\n", "a\nB\nC\nD\nz\n"));
    }
}
