package app.image.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Takes the cover image of a ZIP archive (its first image, by name) out to a folder. */
public class ArchiveExtractor {

	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };

	/** @return the extracted image, or null when the archive holds none */
	public static File extract(File archiveFile, File destDir) throws IOException {
		ZipFile zip = new ZipFile(archiveFile);
		try {
			List<String> names = new ArrayList<String>();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory() && isImage(entry.getName())) {
					names.add(entry.getName());
				}
			}
			if (names.isEmpty()) return null;
			Collections.sort(names);
			String name = names.get(0);
			File out = new File(destDir, System.currentTimeMillis() + "_" + new File(name).getName());
			InputStream in = zip.getInputStream(zip.getEntry(name));
			OutputStream os = new FileOutputStream(out);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					os.write(buf, 0, n);
				}
			} finally {
				os.close();
				in.close();
			}
			return out;
		} finally {
			zip.close();
		}
	}

	private static boolean isImage(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		for (String ext : IMAGE_EXTENSIONS) {
			if (lower.endsWith(ext)) return true;
		}
		return false;
	}
}
