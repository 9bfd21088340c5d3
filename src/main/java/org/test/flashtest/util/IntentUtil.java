/*
 * Passes arrays between components through files in the app's cache directory using Java
 * serialization. A writer serializes the whole array into the named file and replaces any earlier
 * content; the matching reader deserializes it and then deletes the file, so each file can be read
 * once. Readers return null when the file does not exist, and I/O, class and cast errors reach the
 * caller.
 */
package org.test.flashtest.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class IntentUtil {
	
	/**
	 * 내부 캐쉬 폴더에서 파일로 저장된 Object Array를 읽어오는 메서드
	 * @param fileName 파일 이름
	 */
	public static Object[] readObjectArrayForIntent(Context context, String fileName) throws IOException, ClassNotFoundException {
		File file = new File(context.getCacheDir(), fileName);

		if (file.exists()) {
			InputStream fis = null;
			ObjectInputStream is = null;
			try {
				fis = new FileInputStream(file);
				is = new ObjectInputStream(fis);
				// If the file holds something other than an object array, the cast throws
				// ClassCastException; the finally block still runs and deletes the file.
				Object[] list = (Object[])is.readObject();
				return list;
			} finally {
				// Closing the ObjectInputStream also closes fis, so the second close is harmless;
				// each close error is only logged.
				if (is != null)  {
					try {
						is.close();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
				// Deletion runs even when reading failed, so a corrupt file is not read twice, and
				// a second read of the same name returns null.
				if (file.exists()) {
					file.delete();
				} 
			}
		}
		return null;
	}

	/**
	 * 내부 캐쉬 폴더에서 파일로 저장된 String Array를 읽어오는 메서드
	 * @param fileName 파일 이름
	 */
	public static String[] readStringArrayForIntent(Context context, String fileName) throws IOException, ClassNotFoundException{
		File file = new File(context.getCacheDir(), fileName);

		if (file.exists()) {
			InputStream fis = null;
			ObjectInputStream is = null;
			try {
				fis = new FileInputStream(file);
				is = new ObjectInputStream(fis);
				// Succeeds only if the stored array's runtime type is String[]; an array created
				// as Object[] by writeObjectArrayForIntent fails here.
				String[] list = (String[])is.readObject();
				return list;
			} finally {
				if (is != null)  {
					try {
						is.close();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
				if (file.exists()) {
					file.delete();
				}
			}
		}
		return null;
	}

	/**
	 * Object Array를 내부 캐쉬 폴더에 파일로 저장하는 메서드
	 * @param fileName 저장할 파일 이름
	 * @param objects 저장할 데이타
	 */
	public static void writeObjectArrayForIntent(Context context, String fileName, Object[] objects) throws IOException {
		OutputStream fout = null;
		ObjectOutputStream os = null;
		try {
			// Opening the stream creates or truncates the file, so a new write replaces an unread
			// earlier array of the same name.
			fout = new FileOutputStream(new File(context.getCacheDir(), fileName));
			os = new ObjectOutputStream(fout);
			// Every element must be Serializable, or writeObject throws NotSerializableException
			// and leaves a partial file that the reader will fail on and delete.
			os.writeObject(objects);
		} finally {
			if (os != null)  {
				try {
					os.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}
	
	/**
	 * String Array를 내부 캐쉬 폴더에 파일로 저장하는 메서드
	 */
	public static void writeStringArrayForIntent(Context context, String fileName, String[] strings) throws IOException {
		OutputStream fout = null;
		ObjectOutputStream os = null;
		try {
			fout = new FileOutputStream(new File(context.getCacheDir(), fileName));
			os = new ObjectOutputStream(fout);
			os.writeObject(strings);
		} finally {
			if (os != null)  {
				try{
					os.close();
				}catch(Exception e){
					LogUtil.e(e);
				}
			}
			
			if (fout != null) {
				try{
					fout.close();
				}catch(Exception e){
					LogUtil.e(e);
				}
			}
		}
	}

}
