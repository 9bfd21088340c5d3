package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import net.lingala.zip4j.ZipFile;

import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import model.FileItem;
import shadows.ShadowHostInstrumentation;

/**
 * Batch extract: the checked archives go each into its own folder (named after the
 * archive) under a new folder in the picked place, one after another with progress.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchUnZipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void leave() {
		ShadowHostInstrumentation.leaveScreens();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	private FileItem zipOf(String name, String entry, String body) throws Exception {
		File src = new File(tmp.newFolder(), entry);
		Files.write(src.toPath(), body.getBytes("UTF-8"));
		File zip = new File(tmp.getRoot(), name);
		try (ZipFile z = new ZipFile(zip)) {
			z.addFile(src);
		}
		FileItem item = new FileItem();
		item.file = zip;
		item.name = name;
		item.path = zip.getAbsolutePath();
		item.mediaType = 80;
		return item;
	}

	@Test
	public void extractsEachArchiveIntoItsOwnFolder() throws Exception {
		ArrayList<FileItem> archives = new ArrayList<>();
		archives.add(zipOf("one.zip", "a.txt", "first"));
		archives.add(zipOf("two.zip", "b.txt", "second"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BatchUnZipDialog dlg = BatchUnZipDialog.create(activity, null, "batch", archives, "one.zip\ntwo.zip",
				tmp.getRoot().getAbsolutePath(), "UTF-8", new ArrayList(), null);
		dlg.findViewById(R.id.openBtn).performClick();
		File[] made = new File[1];
		waitFor(() -> {
			for (File d : tmp.getRoot().listFiles()) {
				if (new File(d, "two/b.txt").length() == 6) made[0] = d;
			}
			return made[0] != null;
		});
		assertEquals("first", new String(Files.readAllBytes(new File(made[0], "one/a.txt").toPath()), "UTF-8"));
	}
}
