package org.test.flashtest.zip.org.apache.tools.zip.password;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A zip whose entries may be encrypted (ZipCrypto or AES), read through zip4j. Entry names are
 * decoded in the given encoding where the entry lacks the UTF-8 flag; a wrong password is
 * reported as ZipPasswordException.
 */
public class PasswordZipFile implements Closeable {

	private final ZipFile zipFile;

	public PasswordZipFile(File file) throws IOException {
		this(file, null);
	}

	public PasswordZipFile(File file, String encoding) throws IOException {
		zipFile = new ZipFile(file);
		if (encoding != null) {
			zipFile.setCharset(Charset.forName(encoding));
		}
	}

	public Enumeration getEntries() throws IOException {
		Vector<PasswordZipEntry> entries = new Vector<PasswordZipEntry>();
		for (FileHeader header : zipFile.getFileHeaders()) {
			entries.add(new PasswordZipEntry(header));
		}
		return entries.elements();
	}

	/** The password's characters are taken in the given encoding (UTF-8 when none). */
	public void setPassword(String password, String encoding) {
		zipFile.setUseUtf8CharsetForPasswords(encoding == null || "UTF-8".equalsIgnoreCase(encoding));
		zipFile.setPassword(password == null ? new char[0] : password.toCharArray());
	}

	public InputStream getInputStream(PasswordZipEntry entry) throws IOException {
		try {
			return zipFile.getInputStream(entry.header);
		} catch (ZipException e) {
			if (e.getType() == ZipException.Type.WRONG_PASSWORD) {
				throw new ZipPasswordException(e.getMessage(), e);
			}
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		zipFile.close();
	}
}
