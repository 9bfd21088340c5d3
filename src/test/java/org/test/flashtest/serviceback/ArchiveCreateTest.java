package org.test.flashtest.serviceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import net.lingala.zip4j.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.serviceback.interfaces.IUnZipService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.io.FileInputStream;

import shadows.ShadowHostInstrumentation;

/** The archive service's ZipWorker makes a zip, and a password zip, from picked files. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveCreateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void leave() {
		ShadowHostInstrumentation.leaveScreens();
	}

	private UnZipWork compress(String password) throws Exception {
		File a = tmp.newFile("a.txt");
		File b = tmp.newFile("b.txt");
		try (FileOutputStream o = new FileOutputStream(a)) {
			o.write("alpha".getBytes("UTF-8"));
		}
		try (FileOutputStream o = new FileOutputStream(b)) {
			o.write("beta".getBytes("UTF-8"));
		}
		File zip = new File(tmp.getRoot(), "out.zip");
		ArrayList<String> sources = new ArrayList<String>();
		sources.add(a.getAbsolutePath());
		sources.add(b.getAbsolutePath());
		// As the service queues a compress work: type 2, the zip's type code 80.
		UnZipWork work = new UnZipWork(1, 2, tmp.getRoot().getAbsolutePath(), zip.getAbsolutePath(), sources, 80,
				password, "UTF-8", 0, 0, false);
		UnZipService2 service = Robolectric.buildService(UnZipService2.class).create().get();
		Context context = RuntimeEnvironment.getApplication();
		new ZipWorker(service, context).start(work);
		return work;
	}

	@Test
	public void makesZipFromFiles() throws Exception {
		UnZipWork work = compress("");
		assertFalse(work.hasError);
		List<String> names = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(work.destFile))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				names.add(e.getName());
			}
		}
		Collections.sort(names);
		assertEquals("[a.txt, b.txt]", names.toString());
	}

	@Test
	public void makesPasswordZip() throws Exception {
		UnZipWork work = compress("secret");
		assertFalse(work.hasError);
		try (ZipFile zip = new ZipFile(work.destFile)) {
			assertTrue(zip.isEncrypted());
			assertEquals(2, zip.getFileHeaders().size());
		}
	}

	/** A 7z that can't be written (a file stands where its folder would be) ends as a failed work, not as a success. */
	@Test
	public void unwritable7zIsReportedAsFailed() throws Exception {
		File a = tmp.newFile("d.txt");
		ArrayList<String> sources = new ArrayList<String>();
		sources.add(a.getAbsolutePath());
		UnZipWork work = new UnZipWork(1, 2, tmp.getRoot().getAbsolutePath(),
				new File(a, "out.7z").getAbsolutePath(), sources, 86, "", "UTF-8", 5, 0, false);
		UnZipService2 service = Robolectric.buildService(UnZipService2.class).create().get();
		new ZipWorker(service, RuntimeEnvironment.getApplication()).start(work);
		assertTrue(work.failed);
	}

	/** The service's compress call queues the archive as the work's target and its type code as its kind. */
	@Test
	public void serviceCompressWritesTheAskedArchive() throws Exception {
		File a = tmp.newFile("c.txt");
		try (FileOutputStream o = new FileOutputStream(a)) {
			o.write("gamma".getBytes("UTF-8"));
		}
		File zip = new File(tmp.getRoot(), "svc.zip");
		ArrayList<String> sources = new ArrayList<String>();
		sources.add(a.getAbsolutePath());
		UnZipService2 service = Robolectric.buildService(UnZipService2.class).create().get();
		IUnZipService binder = IUnZipService.Stub.asInterface(service.onBind(new Intent()));
		binder.compress(zip.getAbsolutePath(), zip.getParent(), sources, 5, "", "UTF-8", 80, 0, false);
		List<String> names = new ArrayList<String>();
		long end = System.currentTimeMillis() + 30000;
		while (names.isEmpty() && System.currentTimeMillis() < end) {
			org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			if (zip.isFile()) {
				try (ZipFile z = new ZipFile(zip)) {
					for (net.lingala.zip4j.model.FileHeader h : z.getFileHeaders()) {
						names.add(h.getFileName());
					}
				} catch (Exception e) {
					names.clear();
				}
			}
		}
		assertEquals("[c.txt]", names.toString());
	}
}
