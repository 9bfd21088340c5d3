package org.test.flashtest.viewer.hex;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/** The hex viewer as the file browser starts it ("filepath"), 16 bytes a row. */
@RunWith(RobolectricTestRunner.class)
public class HexViewerActivityTest {

    @Test
    public void showsOneRowPerSixteenBytes() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "data.bin");
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HexViewerActivity.class);
        i.putExtra("filepath", f.getPath());
        HexViewerActivity act = Robolectric.buildActivity(HexViewerActivity.class, i).setup().get();
        ListView list = act.findViewById(org.dalvero.zipperplus7v2.R.id.hexList);
        assertEquals(7, list.getAdapter().getCount());
    }
}
