package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import dialog.ResultCallback2;

/**
 * alz and egg: no served library reads them, so the egg library is not built (README) and its
 * wrapper answers as for a missing library. The preview (AlzPreviewDialog, as the browser opens
 * it) shows an empty list and the progress dialog reports that it could not extract.
 */
@RunWith(RobolectricTestRunner.class)
public class AlzEggTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	private File alz() throws Exception {
		File f = new File(tmp.getRoot(), "a.alz");
		Files.write(f.toPath(), new byte[] { 'A', 'L', 'Z', 1, 10, 0, 0, 0 });
		return f;
	}

	@Test
	public void previewShowsAnEmptyList() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlzPreviewDialog dlg = AlzPreviewDialog.show(activity, "a.alz", alz(), null);
		waitFor(() -> dlg.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
		assertTrue(dlg.isShowing());
		ListView list = dlg.findViewById(R.id.listview);
		assertEquals(0, list.getAdapter() == null ? 0 : list.getAdapter().getCount());
	}

	@Test
	public void progressDialogReportsItCannotExtract() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Object[] result = new Object[1];
		UnZipProgressDialogEx.show(activity, "unzip", alz(), tmp.newFolder("out"), 85, "UTF-8", true, new ResultCallback2() {
			@Override
			public void run(Object o) {
				result[0] = o == null ? "null" : o;
			}
		});
		waitFor(() -> result[0] != null);
		assertEquals("null", result[0]);
		assertEquals(activity.getString(R.string.error_extract_file), ShadowToast.getTextOfLatestToast());
	}
}
