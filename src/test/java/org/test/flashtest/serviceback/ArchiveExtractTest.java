package org.test.flashtest.serviceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.dalvero.zipperplus7v2.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.serviceback.data.UnZipWork;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The service's UnZipTask extracts a zip and a password zip; a wrong password is told. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveExtractTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File makeZip(String password) throws Exception {
		File src = tmp.newFile("note.txt");
		try (FileOutputStream o = new FileOutputStream(src)) {
			o.write("hello zip".getBytes("UTF-8"));
		}
		File zip = new File(tmp.getRoot(), "in.zip");
		ZipParameters params = new ZipParameters();
		if (password != null) {
			params.setEncryptFiles(true);
			params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		}
		try (ZipFile z = new ZipFile(zip, password == null ? null : password.toCharArray())) {
			z.addFile(src, params);
		}
		return zip;
	}

	private UnZipWork extract(File zip, String password) throws Exception {
		File dest = tmp.newFolder("out");
		// As the service queues an extract work: type 1, the zip's type code 80.
		UnZipWork work = new UnZipWork(1, 1, zip.getAbsolutePath(), dest.getAbsolutePath(), 80, password);
		UnZipService2 service = Robolectric.buildService(UnZipService2.class).create().get();
		Context context = RuntimeEnvironment.getApplication();
		new UnZipTask(service, context).startExtraction(work);
		return work;
	}

	@Test
	public void extractsZip() throws Exception {
		UnZipWork work = extract(makeZip(null), "");
		assertFalse(work.failed);
		assertEquals("hello zip", new String(Files.readAllBytes(new File(work.destFile, "note.txt").toPath()), "UTF-8"));
	}

	@Test
	public void extractsPasswordZip() throws Exception {
		UnZipWork work = extract(makeZip("secret"), "secret");
		assertFalse(work.failed);
		assertEquals("hello zip", new String(Files.readAllBytes(new File(work.destFile, "note.txt").toPath()), "UTF-8"));
	}

	@Test
	public void wrongPasswordIsReported() throws Exception {
		UnZipWork work = extract(makeZip("secret"), "wrong");
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(work.failed);
		assertEquals(context.getString(R.string.password_miss), work.errorMessage);
	}
}
