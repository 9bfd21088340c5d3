package zipmodel;

import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * zip4j's ZipParameters with the forms the app's callers use: methods and levels as zip codes
 * (method 0 store, 8 deflate; encryption 0 ZipCrypto, 99 AES), the password, and the folder the
 * entry names are made relative to. zipreader.ArchiveReader reads the password from here.
 */
public class ZipParameters extends net.lingala.zip4j.model.ZipParameters {

	private String password;

	public void setCompressionMethod(int method) {
		setCompressionMethod(method == 0 ? CompressionMethod.STORE : CompressionMethod.DEFLATE);
	}

	public void setCompressionLevel(int level) {
		CompressionLevel found = CompressionLevel.NORMAL;
		for (CompressionLevel l : CompressionLevel.values()) {
			if (l.getLevel() == level) {
				found = l;
			}
		}
		setCompressionLevel(found);
	}

	public void setEncryptionMethod(int method) {
		setEncryptionMethod(method == 99 ? EncryptionMethod.AES : EncryptionMethod.ZIP_STANDARD);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setBaseFolderPath(String path) {
		setDefaultFolderPath(path);
	}
}
