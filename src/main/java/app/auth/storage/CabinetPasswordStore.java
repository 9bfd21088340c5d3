/*
 * 개인금고 암호를 앱 전용 저장소의 한 파일에 Encryptor로 인코딩된 문자열로 보관한다. The constructor moves a password file from
 * shared external storage into the app's files directory when only the shared copy exists.
 * savePassword encodes and writes the password, or deletes the file when given null. checkPassword
 * encodes the input the same way and compares it with the stored text. readFile and writeFile do
 * the file I/O for these steps.
 */
package app.auth.storage;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import app.crypto.Encryptor;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

/**
 * 개인금고 암호를 보관하는 클래스
 */
public class CabinetPasswordStore {
	private static volatile CabinetPasswordStore instance = null;
	/**
	 * The path is built when the class loads, so ImageViewerApp.getInstance() must already return
	 * the application by then.
	 */
	private static final File passwordFile = new File(ImageViewerApp.getInstance().getFilesDir() + "/.HiddenCabinet", ".password");
	private static final File backupAccountFile = new File(ImageViewerApp.getInstance().getFilesDir() + "/.HiddenCabinet", ".backup_account");

	private CabinetPasswordStore() {
		// 이전 버전이 공유 저장소에 둔 암호파일은 앱 전용 저장소로 옮긴다.
		File sharedPasswordFile = new File(Environment.getExternalStorageDirectory()+ "/.HiddenCabinet", ".password");
		// The shared copy is used only when no private file exists, so an existing private
		// password is never overwritten.
		if (!passwordFile.exists() && sharedPasswordFile.isFile()) {
			try {
				passwordFile.getParentFile().mkdirs();
				writeFile(passwordFile, readFile(sharedPasswordFile, "UTF-8").trim(), "UTF-8");
				// The shared file is deleted only after the write succeeds; if an IOException is
				// thrown, this step is skipped and the shared copy stays in place.
				sharedPasswordFile.delete();
			} catch (IOException e) {
				LogUtil.e(e);
			}
		}
	}

	public static CabinetPasswordStore getInstance() {
		if (instance == null) {
			return new CabinetPasswordStore();
		}
		return instance;
	}

	/**
	 * Returns false if the file can't be read, because the stored value then stays "" and an
	 * encoded input is compared against it.
	 */
	public boolean checkPassword(String password) {
		Encryptor encryptor = Encryptor.getInstance();
		String encodedInput = encryptor.encode(password);

		if (StringUtils.isNotNull(encodedInput)) {
			encodedInput = encodedInput.trim();
		}
		String encodedRealPassword = "";
		try {
			// readFile appends a newline after every line, so the stored text is trimmed before it
			// is compared.
			encodedRealPassword = (readFile(passwordFile, "UTF-8")).trim();
		} catch (IOException e) {
			LogUtil.e(e);
		}

		// The comparison ignores case, so encodings that differ only in letter case count as a
		// match. A null encodedInput makes equalsIgnoreCase return false.
		if (encodedRealPassword.equalsIgnoreCase(encodedInput)) {
			return true;
		}
		return false;
	}

	public boolean hasPassword() {
		boolean pwd = false;

		File passwordFile = CabinetPasswordStore.passwordFile;
		// A file that exists but is empty does not count as a set password.
		if (passwordFile.exists() && passwordFile.isFile() && passwordFile.length()>0) {
			pwd = true;
		}

		if (pwd == true) {
			return true;
		}
		return false;
	}

	public String readFile(File file, String charset) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			InputStreamReader in = new InputStreamReader(fis, charset);
			BufferedReader bufferedReader = new BufferedReader(in);
			StringBuilder sb = new StringBuilder();
			String str = null;
			while ((str = bufferedReader.readLine()) != null) {
				// Each line terminator is normalized to "\n", and a trailing one is added even
				// after the last line.
				sb.append(str).append("\n");
			}
			return sb.toString();
		} finally {
			// Only the FileInputStream is closed, which releases the file. A close failure is
			// logged rather than thrown, so the content that was read is still returned.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					LogUtil.e(e);
				}
			}
		}
	}

	public boolean savePassword(String text) {
		// text == null은 저장된 암호파일을 삭제하는 것을 의미한다.
		if (text == null) {
			// Returns false if there was no file to delete.
			return passwordFile.delete();
		}

		File file = passwordFile;

		// 암호파일이 위치한 디렉토리가 없는 경우는 생성한다.
		if (file.getParentFile().exists() == false)
			file.getParentFile().mkdirs();

		Encryptor encryptor = Encryptor.getInstance();
		String encodedPassword = encryptor.encode(text);

		try {
			writeFile(file, encodedPassword, "UTF-8");
			return true;
		} catch (IOException e) {
			LogUtil.e(e);
		}
		return false;
	}

	public void writeFile(File file, String text, String charset) throws IOException {
		FileOutputStream fos = null;
		try {
			// FileOutputStream without the append flag truncates any existing file, so the new
			// password replaces the old one.
			fos = new FileOutputStream(file);
			OutputStreamWriter out = new OutputStreamWriter(fos, charset);
			BufferedWriter writer = new BufferedWriter(out);
			writer.write(text);
			// The flush is required because the finally block closes only fos; without it, text
			// still buffered in the writer would be lost.
			writer.flush();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					LogUtil.e(e);
				}
			}
		}
	}
}
