/*
 * Android dialogs that show, add, edit and remove the EXIF note of an image file through
 * ExifNoteStore, plus a launcher for a file's detail view. editNote fills an editor with the
 * current message. On OK it saves the trimmed text as a new note, or deletes the note when the
 * text is empty. showNote formats a stored note into a message box built by showMessage.
 */
package app.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import model.FileItem;

public abstract class NoteDialogs {
	/**
	 * show message box
	 * @param ctx
	 * @param title
	 * @param msg
	 */
	public static void showMessage(final Context ctx, String title, String msg) {
		// Cancelable message box whose only button just dismisses it.
		RoundCornerAlertBuilder builder = new RoundCornerAlertBuilder(ctx);
		builder.setTitle(title)
		.setMessage(msg)
		.setCancelable(true)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create()
		.show();
	}
	
	/**
	 * add/edit a note
	 * @param ctx
	 * @param path
	 */
	public static void editNote(final Context ctx, final String path) {
		final File file = new File(path);
		// Nothing is shown for a missing path or a directory.
		if (file.exists() && file.isFile()) {
			NoteData oldData = ExifNoteStore.readNote(path);
			String strMemo = "";
			// When there is no note, or it cannot be read, the editor starts empty.
			if (oldData != null) {
				strMemo = oldData.message;
			}
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.album_input_note, null);
			final EditText noteEdit = (EditText)layout.findViewById(R.id.noteEdit);
			noteEdit.setText(strMemo);
			AlertDialog.Builder builder = new RoundCornerAlertBuilder(ctx);
			builder.setTitle(ctx.getString(R.string.ph_album_msg_input_a_note));
			builder.setView(layout);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						String message = noteEdit.getText().toString().trim(); 
						// The text is trimmed first, so whitespace alone counts as empty and
						// deletes the note instead of saving blanks.
						if (message.length()>0) {
							// Each save stamps the current time and an empty writer, replacing any
							// earlier note.
							NoteData nd = new NoteData(System.currentTimeMillis(), message, "");
							boolean ret = ExifNoteStore.saveNote(path, nd);
							// Failures show no toast; ExifNoteStore has already logged them.
							if (ret == true) {
								ToastUtil.show(ctx, ctx.getString(R.string.ph_album_msg_save_a_note), Toast.LENGTH_SHORT);
							}
						} else {
							boolean ret = ExifNoteStore.deleteNote(path);
							if (ret == true) {
								ToastUtil.show(ctx, ctx.getString(R.string.ph_album_msg_delete_a_note), Toast.LENGTH_SHORT);
							}
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * file detail
	 * @param ctx
	 * @param path
	 */
	public static void openFileDetail(Activity ctx, String path) {
		File file = new File(path);
		if (file.exists() && file.isFile()) {
			String ext = FileUtil.getExtension(file);
			if (StringUtils.isNotNull(ext)) {
				int mType = FileUtil.getMediaTypeFromExtension(ext, file.getName());
				// only media types of group 0x10
				if ((mType & 0xf0) == 16) {
					FileItem fi = new FileItem(file);
					fi.mediaType = mType;
					new DetailFileTask(ctx, fi).startTask((Void) null);
				}
			}
		}
	}
	
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");
	/**
	 * show a note
	 * @param ctx
	 * @param path
	 */
	public static void showNote(final Context ctx, final String path) {
		File file = new File(path);
		if (file.exists() && file.isFile()) {
			NoteData data = ExifNoteStore.readNote(path);
			// readNote returns null for a file without a readable note, and then no dialog
			// appears.
			if (data != null) {
				try {
					String strDate = dateFormat.format(new Date(data.date));
					String msg = ctx.getString(R.string.ph_album_message)+": " + data.message + "\n";
					String writer = ctx.getString(R.string.ph_album_writer)+": " + data.writer + "\n";
					String wDate = ctx.getString(R.string.ph_album_written_date)+": " + strDate;
					// The body has three lines: message, writer and written date.
					showMessage(ctx, ctx.getString(R.string.ph_album_note), msg+writer+wDate);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}
	
}
