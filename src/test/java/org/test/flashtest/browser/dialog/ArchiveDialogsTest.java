package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.dalvero.zipperplus7v2.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import dialog.ResultCallback2;
import prefs.StoragePaths;

/**
 * The archive jobs through the dialogs the browser starts: make a zip
 * (ZipProgressDialogEx), extract one with progress (UnZipProgressDialogEx, a wrong password
 * told), and look inside one (Zip4jPreviewDialog).
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveDialogsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Object[] result = new Object[1];

	private final ResultCallback2 callback = new ResultCallback2() {
		@Override
		public void run(Object o) {
			result[0] = o == null ? "null" : o;
		}
	};

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	private File text(String name, String body) throws Exception {
		File f = new File(tmp.getRoot(), name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(body.getBytes("UTF-8"));
		}
		return f;
	}

	private File zip(String password, File... files) throws Exception {
		File zip = new File(tmp.getRoot(), "in.zip");
		ZipParameters params = new ZipParameters();
		if (password != null) {
			params.setEncryptFiles(true);
			params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		}
		try (ZipFile z = new ZipFile(zip, password == null ? null : password.toCharArray())) {
			for (File f : files) {
				z.addFile(f, params);
			}
		}
		return zip;
	}

	private Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The picked files go into a new zip. */
	@Test
	public void zipProgressDialogMakesZip() throws Exception {
		ArrayList<String> sources = new ArrayList<>();
		sources.add(text("a.txt", "alpha").getAbsolutePath());
		sources.add(text("b.txt", "beta").getAbsolutePath());
		final File out = new File(tmp.newFolder("made"), "out.zip");
		ZipProgressDialogEx.startArchive(activity(), "zip", out, "UTF-8", "", "zip", -1, 0, false, sources, callback);
		waitFor(() -> result[0] != null);
		assertEquals(Boolean.TRUE, result[0]);
		assertEquals("[a.txt, b.txt]", names(out).toString());
	}

	/** A zip is extracted into the picked folder; Open reports success. */
	@Test
	public void unZipProgressDialogExtractsZip() throws Exception {
		File zip = zip(null, text("note.txt", "hello zip"));
		final File dest = tmp.newFolder("out");
		UnZipProgressDialogEx.show(activity(), "unzip", zip, dest, 80, "UTF-8", true, callback);
		waitFor(() -> result[0] != null);
		assertEquals(Boolean.TRUE, result[0]);
		assertEquals("hello zip", new String(Files.readAllBytes(new File(dest, "note.txt").toPath()), "UTF-8"));
	}

	/** A password zip asks for the password; a wrong one ends the work with nothing written. */
	@Test
	public void unZipProgressDialogReportsWrongPassword() throws Exception {
		File zip = zip("secret", text("note.txt", "hidden"));
		final File dest = tmp.newFolder("out");
		UnZipProgressDialogEx.show(activity(), "unzip", zip, dest, 80, "UTF-8", true, callback);
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.edit) != null);
		Dialog prompt = ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.edit)).setText("wrong");
		prompt.findViewById(android.R.id.button1).performClick();
		waitFor(() -> result[0] != null);
		assertEquals("null", result[0]);
		File written = new File(dest, "note.txt");
		assertFalse(written.exists() && written.length() > 0);
	}

	/** A .tar.bz2 whose tar is cut short fails and leaves no unpacked tar in the app's temporary folder. */
	@Test
	public void unZipProgressDialogCleansUpACutShortTarBz2() throws Exception {
		ByteArrayOutputStream tar = new ByteArrayOutputStream();
		try (TarOutputStream out = new TarOutputStream(tar)) {
			TarEntry e = new TarEntry("note.txt");
			e.setSize(5000);
			out.putNextEntry(e);
			out.write(new byte[5000]);
			out.closeEntry();
		}
		File bz2 = new File(tmp.getRoot(), "half.tar.bz2");
		try (FileOutputStream raw = new FileOutputStream(bz2)) {
			raw.write('B');
			raw.write('Z');
			try (CBZip2OutputStream out = new CBZip2OutputStream(raw)) {
				out.write(tar.toByteArray(), 0, 1500);
			}
		}
		UnZipProgressDialogEx.show(activity(), "unzip", bz2, tmp.newFolder("out"), 90, "UTF-8", true, callback);
		waitFor(() -> result[0] != null);
		assertEquals("null", result[0]);
		assertFalse(new File(StoragePaths.tempDeleteDir, "half.tar").exists());
	}

	/** The preview lists and draws the archive's top folder, its folders first. */
	@Test
	public void zip4jPreviewListsEntries() throws Exception {
		File dir = tmp.newFolder("docs");
		Files.write(new File(dir, "in.txt").toPath(), "x".getBytes("UTF-8"));
		File zip = new File(tmp.getRoot(), "p.zip");
		try (ZipFile z = new ZipFile(zip)) {
			z.addFolder(dir);
			z.addFile(text("top.txt", "t"));
		}
		final Zip4jPreviewDialog dlg = Zip4jPreviewDialog.show(activity(), "p.zip", zip, 80, "UTF-8", callback);
		final ListView list = (ListView) dlg.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertEquals(2, list.getChildCount()); // the rows are drawn
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.add(((entries.ComicEntry) list.getAdapter().getItem(i)).name);
		}
		assertEquals("[docs, top.txt]", shown.toString());
		assertNull(result[0]);
	}

	private static List<String> names(File zip) throws Exception {
		List<String> names = new ArrayList<>();
		if (!zip.exists()) {
			return names;
		}
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				names.add(e.getName());
			}
		} catch (Exception e) {
			return new ArrayList<>();
		}
		Collections.sort(names);
		return names;
	}
}
