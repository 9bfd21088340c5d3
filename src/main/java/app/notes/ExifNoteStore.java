/*
 * Keeps a note in a JPEG's EXIF UserComment tag as a JSON object with date, message and writer
 * keys, using Sanselan. saveNote and deleteNote both rewrite the EXIF block into a temporary file.
 * They then copy that file back over the original and restore its earlier modification time.
 * readNote reads the tag, cuts it at the first NUL character and parses the JSON back into a
 * NoteData. Each public method catches and logs its exceptions, reporting failure as false or null
 * instead of throwing.
 */
package app.notes;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.dalvero.media.ExifInterfaceEx;
import org.json.JSONObject;
import org.test.flashtest.util.LogUtil;

/**
 * Exif에 저장된 note를 읽고/쓰고/삭제하는 class
 * 
 *
 */
public abstract class ExifNoteStore {
	/**
	 * delete a notes from an image
	 * @param src
	 * @return
	 */
	public static boolean deleteNote(String src) {
		boolean ret = false;
		File temp = null;
		try {
			File source = new File(src);
			// The modification time is read before the rewrite so the copied-back file can carry
			// the old time instead of the current one.
			long lastModified = source.lastModified();
			// The rewrite needs a separate output file because ExifRewriter reads the source while
			// writing. The temporary file is deleted in finally whether or not the copy happened.
			temp = File.createTempFile("temp-"+System.currentTimeMillis(), ".jpeg");
			ret = removeExifComment(source, temp);
			if (ret) {
				copyFileKeepTime(temp, source, true, lastModified);
				ret = true;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (temp != null) {
				temp.delete();
			}
		}
		return ret;
	}
	
	/**
	 * write a notes to an image
	 * @param src
	 * @param note
	 * @return
	 */
	public static boolean saveNote(String src, NoteData note) {
		boolean ret = false;
		File temp = null;
		try {
			JSONObject info = new JSONObject();
			// date is stored as a number so readNote can read it back with getLong.
			info.put("date", note.date);
			info.put("message", note.message);
			info.put("writer", note.writer);
			File source = new File(src);
			long lastModified = source.lastModified();
			temp = File.createTempFile("temp-"+System.currentTimeMillis(), ".jpeg");
			// The trailing NUL marks where the note ends; readExifComment cuts the tag value
			// there, so {"date":1,...} followed by NUL reads back as the bare JSON.
			ret = writeExifComment(source, temp, info.toString()+"\0");
			if (ret) {
				copyFileKeepTime(temp, source, true, lastModified);
				ret = true;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (temp != null) {
				temp.delete();
			}
		}
		return ret;
	}
	
	/**
	 * read the note of an image
	 * @param source
	 * @return
	 */
	public static NoteData readNote(String source) {
		try {
			File sFile = new File(source);
			// A missing path or a directory yields null. So does a tag without the three keys,
			// since getLong or getString then throws and the catch below swallows it.
			if (sFile.exists() && sFile.isFile()) {
				String strInfo = readExifComment(sFile);
				if (!TextUtils.isEmpty(strInfo)) {
					JSONObject info = new JSONObject(strInfo);
					long date = info.getLong("date");
					String message = info.getString("message");
					String writer = info.getString("writer");
					NoteData data = new NoteData(date, message, writer);
					return data;
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}
	
	/**
	 * SanSelan으로 이미지 파일의 EXIF note 필드를 삭제한다.
	 * @param source
	 * @param aDest
	 * @return
	 */
	private static boolean removeExifComment(File source, File aDest) {
		OutputStream os = null;
		IImageMetadata info = null;
		try {
			info = Sanselan.getMetadata(source);
		} catch (ImageReadException e) {
			LogUtil.e(e);
		} catch (IOException e) {
			LogUtil.e(e);
		}
		// A failure reading metadata leaves info null, and the null chain below ends with
		// outputSet null and a false result without touching aDest.
		JpegImageMetadata jpegMetadata = info!=null ? (JpegImageMetadata)info : null;
		TiffImageMetadata eBuilder = jpegMetadata!=null ? jpegMetadata.getExif() : null;
		TiffOutputSet outputSet = null;
		try {
			outputSet = eBuilder!=null ? eBuilder.getOutputSet() : null;
		} catch (ImageWriteException e) {
			LogUtil.e(e);
		}
		if (outputSet == null) {
			return false;
		}
		// The tag is removed only if present; when there is no note, the rest still rewrites an
		// unchanged EXIF block into aDest and returns true.
		if (outputSet.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT)!=null) {
			outputSet.removeField(ExifTagConstants.EXIF_TAG_USER_COMMENT);
		}
		try {
			os = new FileOutputStream(aDest);
			os = new BufferedOutputStream(os);
		} catch (IOException e) {
			LogUtil.e(e);
		}
		try {
			// updateExifMetadataLossless copies the image data from source unchanged, swaps in
			// only the edited EXIF set and writes the result to os.
			new ExifRewriter().updateExifMetadataLossless(source, os, outputSet);
			return true;
		} catch (ImageReadException e) {
			LogUtil.e(e);
		} catch (ImageWriteException e) {
			LogUtil.e(e);
		} catch (IOException e) {
			LogUtil.e(e);
		} finally {
			// The stream is closed even after a failure, so the temporary file's handle is
			// released before the caller copies or deletes it.
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex) {
				}
			}
		}		
		return false;
	}
	
	/**
	 * SanSelan으로 이미지 파일의 EXIF note 필드에 note를 쓴다.
	 * @param source
	 * @param aDest
	 * @param aComment
	 * @return
	 */
	private static boolean writeExifComment(File source, File aDest, String aComment) {
		OutputStream os = null;
		IImageMetadata info = null;
		try {
			info = Sanselan.getMetadata(source);
		} catch (ImageReadException e) {
			LogUtil.e(e);
		} catch (IOException e) {
			LogUtil.e(e);
		}
		JpegImageMetadata jpegMetadata = info!=null ? (JpegImageMetadata)info : null;
		TiffImageMetadata eBuilder = jpegMetadata!=null ? jpegMetadata.getExif() : null;
		TiffOutputSet outputSet = null;
		try {
			outputSet = eBuilder!=null ? eBuilder.getOutputSet() : null;
		} catch (ImageWriteException e) {
			LogUtil.e(e);
		}
		if (outputSet == null) {
			return false;
		}
		// Any existing comment is dropped first so the directory never holds two UserComment
		// fields.
		if (outputSet.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT)!=null) {
			outputSet.removeField(ExifTagConstants.EXIF_TAG_USER_COMMENT);
		}
		try {
			// getBytes uses the platform default charset, and the bytes are stored as an UNDEFINED
			// field whose count is the byte length, with no other header.
			byte[] userComment = aComment.getBytes();
			TiffOutputField tfUserComment = new TiffOutputField(ExifTagConstants.EXIF_TAG_USER_COMMENT, TiffFieldTypeConstants.FIELD_TYPE_UNDEFINED, userComment.length, userComment);
			// getOrCreateExifDirectory adds an EXIF sub-directory when the file has none yet.
			outputSet.getOrCreateExifDirectory().add(tfUserComment);
		} catch (ImageWriteException e) {
			LogUtil.e(e);
		}
		try {
			os = new FileOutputStream(aDest);
			os = new BufferedOutputStream(os);
		} catch (IOException e) {
			LogUtil.e(e);
		}
		try {
			new ExifRewriter().updateExifMetadataLossless(source, os, outputSet);
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex) {
				}
			}
		}
		return false;
	}
	
	/**
	 * SanSelan으로 이미지 파일의 EXIF note 필드를 읽는다.
	 * @param sFile
	 * @return
	 * @throws IOException
	 * @throws ImageReadException
	 */
	private static String readExifComment(File sFile) throws IOException, ImageReadException {
		// Read errors are thrown to readNote, which logs them and returns null; non-JPEG metadata
		// or a missing tag gives null.
		IImageMetadata imageInfo = Sanselan.getMetadata(sFile);
		String userComment = null;
	    if (imageInfo instanceof JpegImageMetadata) {
	        JpegImageMetadata jpegMetadata = (JpegImageMetadata) imageInfo;
	        TiffField field = jpegMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_USER_COMMENT);
	        if (field != null) {
	        	Object obj = field.getValue();
	        	if (obj != null && obj instanceof String) {
	        		userComment = (String)obj;
	        	}
	        }
	    }
	    if (userComment != null) {
	    	// indexOf(0) finds the first NUL, so a value of {...} followed by NUL and padding is
	    	// cut to {...}; without a NUL the whole value is returned.
	    	int nullFirstPos = userComment.indexOf(0);
	    	if (nullFirstPos != -1) {
	    		userComment = userComment.substring(0, nullFirstPos);
	    	}
	    }
		return userComment;
	}
	
	/**
	 * Closes streams quietly
	 * 
	 * @param input
	 */
	private static void closeQuietly(InputStream input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException closeException) {
			// ignore
		}
	}

	/**
	 * Closes streams quietly
	 * 
	 * @param output
	 */
	private static void closeQuietly(OutputStream output) {
		try {
			if (output != null) {
				output.close();
			}
		} catch (IOException closeException) {
			// ignore
		}
	}

	/**
	 * Copy the input stream to a output one.
	 * 
	 * @param input
	 * @param output
	 * @return bytes copied
	 * @throws IOException
	 */
	private static int copyStream(InputStream input, OutputStream output) throws IOException {
		// Reads 4 KB at a time until read returns -1, writing exactly the n bytes each read
		// filled, and returns the running total.
		final int EOF = -1;
		final int DEFAULT_BUFFER_SIZE = 1024 * 4;
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		int count = 0;
		int n = 0;
		while (EOF != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
	
	/**
	 * copy a file from source to destination, maintaining the last modified
	 * datetime
	 * 
	 * @param srcFile
	 * @param destFile
	 * @param preserveFileDate
	 * @param srcFileLastModified
	 * @throws IOException
	 */
	private static void copyFileKeepTime(final File srcFile, final File destFile, final boolean preserveFileDate, final long srcFileLastModified) throws IOException {
		// All checks run before any byte is written. A missing source, an unwritable destination,
		// the same file on both sides (canonical paths compared ignoring case) or an empty source
		// each throw, so an empty temporary file never overwrites the image.
		if (srcFile.exists() == false) {
			throw new FileNotFoundException("File " + srcFile + " does not exist");
		}
		if (destFile.getParentFile() != null && destFile.getParentFile().exists() == false) {
			destFile.getParentFile().mkdirs();
		}
		if (destFile.exists() && destFile.canWrite() == false) {
			throw new IOException("Unable to open file " + destFile + " for writing.");
		}
		if (srcFile.getCanonicalPath().equalsIgnoreCase(destFile.getCanonicalPath())) {
			throw new IOException("Unable to write file " + srcFile + " on itself.");
		}
		if (srcFile.length()<=0) {
			throw new IOException("Failed to copy because of source file is empty. from "+ srcFile +" to "+destFile);
		}
		// The inner finally closes the output before the outer one closes the input, even when
		// copyStream throws.
		FileInputStream fis = new FileInputStream(srcFile);
		try {
			FileOutputStream fos = new FileOutputStream(destFile);
			try {
				copyStream(fis, fos);
			} finally {
				closeQuietly(fos);
			}
		} finally {
			closeQuietly(fis);
		}
		if (preserveFileDate) {
			// The result of setLastModified is ignored. The native call is tried only when
			// ExifInterfaceEx's library loaded, and its result is only logged.
			destFile.setLastModified(srcFileLastModified);
			try {
				if (ExifInterfaceEx.gLoadLibFail == false) {
					boolean ret = ExifInterfaceEx.setLastModifiedNative(destFile.getAbsolutePath(), srcFileLastModified);
					LogUtil.d("ExifManager", "result = "+ret);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}
}
