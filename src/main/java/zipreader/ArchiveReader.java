package zipreader;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.test.flashtest.zip.org.apache.tools.zip.password.ZipPasswordException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import progress.ProgressListener;
import zipmodel.ZipParameters;

/**
 * A zip (plain, password or split) read and written through zip4j: the headers and entry
 * streams for the extractors and previews, and zip making with a ProgressListener told of each
 * file. A wrong password is reported as ZipPasswordException.
 */
public class ArchiveReader {

	private final ZipFile zipFile;
	private final ProgressListener listener;
	private volatile boolean cancelled;

	public ArchiveReader(File file) {
		this(file, null);
	}

	public ArchiveReader(String path) {
		this(new File(path), null);
	}

	public ArchiveReader(File file, ProgressListener listener) {
		this.zipFile = new ZipFile(file);
		this.listener = listener;
	}

	public void setFileNameCharset(String charset) {
		zipFile.setCharset(Charset.forName(charset));
	}

	public void setCharset(String charset) {
		setFileNameCharset(charset);
	}

	public boolean isEncrypted() throws ZipException {
		return zipFile.isEncrypted();
	}

	public boolean isSplitArchive() throws ZipException {
		return zipFile.isSplitArchive();
	}

	public void setPassword(String password) {
		zipFile.setPassword(password == null ? null : password.toCharArray());
	}

	public List<FileHeader> getFileHeaders() throws ZipException {
		return zipFile.getFileHeaders();
	}

	/** The buffer is not needed by zip4j, which reads with its own. */
	public ZipInputStream getInputStream(FileHeader header, byte[] buffer) throws IOException {
		try {
			return zipFile.getInputStream(header);
		} catch (ZipException e) {
			if (e.getType() == ZipException.Type.WRONG_PASSWORD) {
				throw new ZipPasswordException(e.getMessage(), e);
			}
			throw e;
		}
	}

	public void addFiles(ArrayList files, ZipParameters params) throws ZipException {
		createZipFile(files, params, false, 0, null, null);
	}

	/**
	 * Writes files into the zip (split into parts of splitSize bytes when split is set), telling
	 * the listener of each file. A split zip is written in one go, so its listener hears of the
	 * whole work's end only.
	 */
	public void createZipFile(ArrayList files, ZipParameters params, boolean split, long splitSize,
			byte[] readBuffer, byte[] writeBuffer) throws ZipException {
		if (params.getPassword() != null && params.getPassword().length() > 0) {
			zipFile.setPassword(params.getPassword().toCharArray());
		}
		try {
			if (split) {
				List<File> list = new ArrayList<File>();
				for (Object f : files) {
					list.add((File) f);
				}
				zipFile.createSplitZipFile(list, params, true, splitSize);
				if (listener != null) {
					listener.onPercent(100);
					listener.onFileEnd(zipFile.getFile().getName());
				}
			} else {
				for (int i = 0; i < files.size(); i++) {
					File f = (File) files.get(i);
					if (cancelled || (listener != null && listener.isCancelled())) {
						return;
					}
					if (listener != null) {
						listener.onFileStart(f.getName(), 0, f.length());
					}
					zipFile.addFile(f, params);
					if (listener != null) {
						listener.onBytesWritten(f.length());
						listener.onPercent((i + 1) * 100L / files.size());
						listener.onFileEnd(zipFile.getFile().getName());
					}
				}
			}
			if (listener != null) {
				listener.onSuccess();
			}
		} catch (ZipException e) {
			if (listener != null) {
				listener.onError(e);
			}
			throw e;
		}
	}

	public void cancel() {
		cancelled = true;
	}

	public void close() {
		try {
			zipFile.close();
		} catch (IOException e) {
			// nothing is left open to release
		}
	}
}
