package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;

import archive2.SevenZipCompressor;
import dialog.ResultCallback2;
import shadows.ShadowHostInstrumentation;

/**
 * Each format the browser hands to the progress dialog (UnZipProgressDialogEx) with its
 * kind code: the archive is made here by a served writer (or the app's 7z writer; the rar is a
 * 76-byte stored archive under test resources) and its one entry must come out in the folder.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UnZipFormatsTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> formats() {
		return Arrays.asList(new Object[][] { { "note.rar", 82, "note.txt" }, { "note.tar", 83, "note.txt" },
				{ "note.tar.gz", 84, "note.txt" }, { "note.tar.bz2", 90, "note.txt" }, { "note.txt.gz", 89, "note.txt" },
				{ "note.txt.bz2", 91, "note.txt" }, { "note.jar", 81, "note.txt" }, { "note.7z", 86, "note.txt" } });
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void leave() {
		ShadowHostInstrumentation.leaveScreens();
	}

	private final String name;
	private final int kind;
	private final String entry;

	public UnZipFormatsTest(String name, int kind, String entry) {
		this.name = name;
		this.kind = kind;
		this.entry = entry;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	private static OutputStream bzip2(File f) throws Exception {
		OutputStream out = new FileOutputStream(f);
		out.write('B');
		out.write('Z');
		return new CBZip2OutputStream(out);
	}

	private static void tar(OutputStream raw, byte[] body) throws Exception {
		try (TarOutputStream out = new TarOutputStream(raw)) {
			TarEntry e = new TarEntry("note.txt");
			e.setSize(body.length);
			out.putNextEntry(e);
			out.write(body);
			out.closeEntry();
		}
	}

	private File archive(byte[] body) throws Exception {
		File f = new File(tmp.getRoot(), name);
		if (name.endsWith(".rar")) {
			try (InputStream in = getClass().getResourceAsStream("/archives/note.rar")) {
				Files.copy(in, f.toPath());
			}
		} else if (name.endsWith(".tar")) {
			tar(new FileOutputStream(f), body);
		} else if (name.endsWith(".tar.gz")) {
			tar(new GZIPOutputStream(new FileOutputStream(f)), body);
		} else if (name.endsWith(".tar.bz2")) {
			tar(bzip2(f), body);
		} else if (name.endsWith(".jar")) {
			try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f))) {
				out.putNextEntry(new java.util.jar.JarEntry("note.txt"));
				out.write(body);
			}
		} else if (name.endsWith(".7z")) {
			File src = tmp.newFile("note.txt");
			Files.write(src.toPath(), body);
			SevenZipCompressor c = new SevenZipCompressor();
			c.checkArchivePath(f.getAbsolutePath());
			c.compress(5, "", 0, new ArrayList<>(Arrays.asList(src.getPath())));
		} else {
			try (OutputStream out = name.endsWith(".gz") ? new GZIPOutputStream(new FileOutputStream(f)) : bzip2(f)) {
				out.write(body);
			}
		}
		return f;
	}

	@Test
	public void extractsTheEntry() throws Exception {
		byte[] body = name.endsWith(".rar") ? "hello rar".getBytes("UTF-8") : "hello archive".getBytes("UTF-8");
		File archive = archive(body);
		File dest = tmp.newFolder("out");
		Object[] result = new Object[1];
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnZipProgressDialogEx.show(activity, "unzip", archive, dest, kind, "UTF-8", true, new ResultCallback2() {
			@Override
			public void run(Object o) {
				result[0] = o == null ? "null" : o;
			}
		});
		waitFor(() -> result[0] != null);
		assertEquals(Boolean.TRUE, result[0]);
		assertEquals(new String(body, "UTF-8"), new String(Files.readAllBytes(new File(dest, entry).toPath()), "UTF-8"));
	}
}
