package org.lordevia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Subtitles: an SRT file opened from the file browser converts to VTT, one second later. */
@RunWith(RobolectricTestRunner.class)
public class SubTitleActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void srtToVttWithOffset() throws Exception {
        File srt = tmp.newFile("movie.srt");
        FileOutputStream os = new FileOutputStream(srt);
        // SrtFormat takes a text as SRT only when blank lines part it into two cues or more
        os.write("1\n00:00:01,000 --> 00:00:02,500\nHello\n\n2\n00:00:03,000 --> 00:00:04,000\nBye\n\n".getBytes("UTF-8"));
        os.close();
        String out = convert(srt, 2, "1");
        assertTrue(out, out.startsWith("WEBVTT"));
        assertTrue(out, out.contains("00:00:02.000 --> 00:00:03.500"));
        assertTrue(out, out.contains("Hello"));
    }

    /** A WebVTT file of one cue in the short (minutes:seconds) timing form converts to SRT. */
    @Test
    public void oneShortCueVttToSrt() throws Exception {
        File vtt = tmp.newFile("talk.vtt");
        FileOutputStream os = new FileOutputStream(vtt);
        os.write("WEBVTT\n\n1\n00:01.000 --> 00:02.500\nHello\n".getBytes("UTF-8"));
        os.close();
        String out = convert(vtt, 1, null);
        assertTrue(out, out.contains("00:00:01,000 --> 00:00:02,500"));
        assertTrue(out, out.contains("Hello"));
    }

    /** A sync text that is no number yet, such as a lone minus sign, asks for a number and opens no confirm dialog. */
    @Test
    public void loneMinusSyncAsksForANumber() throws Exception {
        File srt = tmp.newFile("clip.srt");
        FileOutputStream os = new FileOutputStream(srt);
        os.write("1\n00:00:01,000 --> 00:00:02,500\nHello\n\n2\n00:00:03,000 --> 00:00:04,000\nBye\n\n".getBytes("UTF-8"));
        os.close();
        Intent i = new Intent().putExtra("file_path", srt.getAbsolutePath());
        SubTitleActivity act = Robolectric.buildActivity(SubTitleActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog before = ShadowAlertDialog.getLatestDialog();
        ((EditText) act.findViewById(R.id.syncEd)).setText("-");
        act.findViewById(R.id.convertBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(act.getString(R.string.subtitle_sync_invalid), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestDialog());
    }

    /** Opens the file, converts it to the type at typePosition with the given sync (null keeps the screen's), and waits for the result. */
    private String convert(File file, int typePosition, String sync) throws Exception {
        Intent i = new Intent().putExtra("file_path", file.getAbsolutePath());
        SubTitleActivity act = Robolectric.buildActivity(SubTitleActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((Spinner) act.findViewById(R.id.subtitleTypeSpn)).setSelection(typePosition);
        if (sync != null)
            ((EditText) act.findViewById(R.id.syncEd)).setText(sync);
        act.findViewById(R.id.convertBtn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TextView right = (TextView) act.findViewById(R.id.rightSubTitleTv);
        for (int n = 0; n < 250 && right.getText().length() == 0; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return right.getText().toString();
    }
}
