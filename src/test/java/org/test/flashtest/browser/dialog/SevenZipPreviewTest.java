package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import net.lingala.zip4j.ZipFile;

import org.dalvero.zipperplus7v2.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The browser's preview of a zip (SevenZipPreviewDialog on the 7za library): list, search, extract the checked entries, open one. */
@RunWith(RobolectricTestRunner.class)
public class SevenZipPreviewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	private static List<String> names(Adapter a) {
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			shown.add(((comic.ComicEntry) a.getItem(i)).path);
		}
		return shown;
	}

	@Test
	public void listsTheTopFolderAndFindsAnEntryBySearch() throws Exception {
		File dir = tmp.newFolder("docs");
		Files.write(new File(dir, "inner.txt").toPath(), "x".getBytes("UTF-8"));
		File top = tmp.newFile("top.txt");
		File zip = new File(tmp.getRoot(), "p.zip");
		try (ZipFile z = new ZipFile(zip)) {
			z.addFolder(dir);
			z.addFile(top);
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SevenZipPreviewDialog dlg = SevenZipPreviewDialog.show(activity, "p.zip", zip, 80, "UTF-8", null);
		ListView list = dlg.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.getChildCount() == 2); // the rows are drawn
		assertEquals("[docs, top.txt]", names(list.getAdapter()).toString());

		Toolbar toolbar = dlg.findViewById(R.id.toolBar);
		toolbar.getMenu().findItem(R.id.menu_search).expandActionView();
		SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
		search.setQuery("inner", true);
		ListView found = dlg.findViewById(R.id.searchListview);
		waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		assertEquals("docs/inner.txt", ((comic.ComicEntry) found.getAdapter().getItem(0)).path);
	}

	/** The checked files (select all in the top folder) go into a folder named after the archive beside it. */
	@Test
	public void extractsTheCheckedEntriesBesideTheArchive() throws Exception {
		File top = tmp.newFile("top.txt");
		Files.write(top.toPath(), "t".getBytes("UTF-8"));
		File dir = tmp.newFolder("docs");
		Files.write(new File(dir, "inner.txt").toPath(), "x".getBytes("UTF-8"));
		File zip = new File(tmp.getRoot(), "q.zip");
		try (ZipFile z = new ZipFile(zip)) {
			z.addFolder(dir);
			z.addFile(top);
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SevenZipPreviewDialog dlg = SevenZipPreviewDialog.show(activity, "q.zip", zip, 80, "UTF-8", null);
		ListView list = dlg.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		((android.widget.CheckBox) dlg.findViewById(R.id.useCurrentFolderChk)).setChecked(true);
		dlg.findViewById(R.id.selectAllBtn).performClick();
		dlg.findViewById(R.id.okBtn).performClick();
		android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		confirm.findViewById(android.R.id.button1).performClick();
		File out = new File(tmp.getRoot(), "q/top.txt");
		waitFor(out::isFile);
		assertEquals(false, new File(tmp.getRoot(), "q/docs/inner.txt").exists());
	}

	/** A tap on a file, Yes: that one entry is extracted and opened in its viewer (text). */
	@Test
	public void opensATappedEntryInItsViewer() throws Exception {
		File top = tmp.newFile("top.txt");
		Files.write(top.toPath(), "t".getBytes("UTF-8"));
		File zip = new File(tmp.getRoot(), "r.zip");
		try (ZipFile z = new ZipFile(zip)) {
			z.addFile(top);
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SevenZipPreviewDialog dlg = SevenZipPreviewDialog.show(activity, "r.zip", zip, 80, "UTF-8", null);
		ListView list = dlg.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		((android.widget.CheckBox) dlg.findViewById(R.id.useCurrentFolderChk)).setChecked(true);
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		android.content.Intent[] opened = new android.content.Intent[1];
		waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(org.test.flashtest.viewer.text.LongText.ActText.class.getName(), opened[0].getComponent().getClassName());
		assertEquals(new File(tmp.getRoot(), "r/top.txt").getAbsolutePath(), opened[0].getStringExtra("orgfile"));
	}
}
