/*
 * Shows the photos of one media-store bucket in a gallery and opens on the photo whose media ID
 * came in the launching intent. onCreate checks the intent extras, then starts PhotoLoadTask. That
 * task builds a GalleryAdapter in the background and fills it from a MediaStore query, then
 * attaches it and selects the matching position. Each selection updates the date and page labels
 * and records the file path and JPEG flag that the options menu reads. Glide loads the images
 * lazily in getView. When the activity finishes, the progress dialog is dismissed and the loader
 * is stopped.
 */
package org.dalvero.zipperplus.photocalendar;

import com.bumptech.glide.request.RequestOptions;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.notes.NoteDialogs;
import theme.ThemeAttrs;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.Util;

@Deprecated
public class ShowAlbumDetailActivity extends MyActivity implements OnCancelListener {

	/**
	 * Media ID of the photo to open on, matched against each row's _ID in loadPhotos to pick the
	 * starting position.
	 */
	private int albumId;
	private String bucketName;
	/**
	 * startTime and endTime are stored ordered so that startTime is never greater than endTime.
	 */
	private long startTime;
	private long endTime;
	private AlbumGallery gallery;
	private TextView infoText;
	private TextView pageText;
	private ProgressDialog progressDialog;
	public GalleryAdapter adapter;
	private PhotoLoadTask loadTask;
	/**
	 * Path and JPEG flag of the currently selected photo, set in onItemSelected; an empty path
	 * makes every menu action a no-op.
	 */
	private String filePath;
	private boolean hasNote;
	/**
	 * The format gives a 12-hour clock with an AM/PM marker, in the default locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");

	/**
	 * Holds only the requested ID; its other fields are placeholders.
	 */
	private PhotoItem currentItem;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's language setting after a configuration change.
		Util.changeLanguage(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// The do/while(false) block lets the first missing or unparsable extra break out with isOk
		// false, so the activity finishes before any layout is set.
		boolean isOk = true;
		do {
			Bundle extras = getIntent().getExtras();
			if (!extras.containsKey("Bucket Name")) {
				isOk = false;
				break;
			}
			bucketName = extras.getString("Bucket Name");

			if (!extras.containsKey("Start Time")) {
				isOk = false;
				break;
			}
			String startTimeStr = extras.getString("Start Time");

			if (!extras.containsKey("End Time")) {
				isOk = false;
				break;
			}
			String endTimeStr = extras.getString("End Time");

			if (!extras.containsKey("ID")) {
				isOk = false;
				break;
			}
			String idStr = extras.getString("ID");

			try {
				long t1 = Long.parseLong(startTimeStr);
				long t2 = Long.parseLong(endTimeStr);
				// All four extras arrive as strings; a non-numeric time or ID throws, is logged,
				// and ends the activity. For example, start "500" and end "100" give startTime 100
				// and endTime 500.
				int albumId = Integer.parseInt(idStr);

				this.startTime = Math.min(t1, t2);
				this.endTime = Math.max(t1, t2);
				this.albumId = albumId;

				this.currentItem = new PhotoItem(albumId, "", "", "", false, null);
			} catch (Exception e) {
				LogUtil.e(e);
				isOk = false;
				break;
			}
		} while (false);

		if (!isOk) {
			finish();
			return;
		}

		setContentView(R.layout.show_album_detailpage);
		gallery = (AlbumGallery) findViewById(R.id.gallery);
		infoText = (TextView) findViewById(R.id.infoTv);
		pageText = (TextView) findViewById(R.id.pageTv);

		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// getItem returns null for an out-of-range position, so that case leaves the
				// labels unchanged.
				PhotoItem photoItem = (PhotoItem) adapter.getItem(position);
				if (photoItem != null) {
					// An empty dateText means DATE_TAKEN could not be parsed in loadPhotos.
					if (TextUtils.isEmpty(photoItem.dateText))
						infoText.setText(getString(R.string.ph_album_unknown_date));
					else
						infoText.setText(photoItem.dateText);
					int totalPageCnt = adapter.getCount();
					// Page label is 1-based, e.g. position 0 of 12 items shows "1/12".
					pageText.setText((position + 1) + "/" + totalPageCnt);
					filePath = photoItem.path;
					// Only JPEG photos offer the note menu items (see onPrepareOptionsMenu).
					hasNote = photoItem.isJpeg;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// nothing
			}
		});

		// The adapter is created inside the task, so the adapter field is null until
		// doInBackground runs.
		this.loadTask = new PhotoLoadTask(this);
		this.loadTask.startTask(new Void[] { null });

		showProgressDialog(getString(R.string.msg_wait_a_moment));

		// getView applies glideOptions, so these must be set before onPostExecute attaches the
		// adapter. Images are downscaled to fit 800x800 and cached on disk and in memory.
		glideOptions = new RequestOptions()
				.placeholder(R.drawable.circle_menu_transparent).error(R.drawable.circle_menu_transparent)
				.override(800, 800)
				.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
				.skipMemoryCache(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.album_detail_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_editnote:
			if (!TextUtils.isEmpty(filePath)) {
				NoteDialogs.editNote(ShowAlbumDetailActivity.this, filePath);
			}
			break;
		case R.id.menu_fileinfo:
			if (!TextUtils.isEmpty(filePath)) {
				NoteDialogs.openFileDetail(ShowAlbumDetailActivity.this, filePath);
			}
			break;
		case R.id.menu_open_filepos:
			if (!TextUtils.isEmpty(filePath)) {
				File file = new File(filePath);
				if (file.exists()) {
					Intent intent = new Intent(this, ScrollMain.class);
					// Opens the file browser in the photo's folder with the file focused, then
					// closes this screen. This runs only if the file still exists on disk.
					intent.putExtra("browserroot", file.getParentFile().getAbsolutePath());
					intent.putExtra("startpath", file.getParentFile().getAbsolutePath());
					intent.putExtra("file_to_focus", file.getName());
					startActivity(intent);
					finish();
				}
			}
			break;
		case R.id.menu_send:
			if (!TextUtils.isEmpty(filePath)) {
				Util.sendFileToOtherApp(this, new File(filePath), "");
			}
			break;
		case R.id.menu_shownote:
			if (!TextUtils.isEmpty(filePath)) {
				NoteDialogs.showNote(ShowAlbumDetailActivity.this, filePath);
			}
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleanup runs only when the activity is really finishing, not on an ordinary pause such
		// as switching apps.
		if (this.isFinishing()) {
			this.dismissProgressDialog();
			if (this.loadTask != null) {
				this.loadTask.stopTask();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Called before the menu is shown, so visibility follows the photo selected most recently.
		MenuItem item = menu.findItem(R.id.menu_shownote);
		item.setVisible(hasNote);
		item = menu.findItem(R.id.menu_editnote);
		item.setVisible(hasNote);

		return true;
	}

	private RequestOptions glideOptions;

	private void showProgressDialog(String msg) {
		// The null check keeps at most one dialog; setCancelable(false) stops the back key from
		// dismissing it.
		if (progressDialog == null) {
			progressDialog = ProgressDialogX.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			try {
				// Exceptions from dismiss are logged, and the field is cleared either way so a
				// later call can create a new dialog.
				progressDialog.dismiss();
			} catch (Exception e) {
				LogUtil.e(e);
			}
			progressDialog = null;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	class PhotoLoadTask extends CommonTask<Void, Void, Void> {

		private Context context;

		PhotoLoadTask(Context context) {
			this.context = context;
		}

		public void stopTask() {
			// The adapter may not exist yet; setting stopped makes the loadPhotos loop exit at its
			// next row.
			if (adapter != null)
				adapter.stopped = true;
			cancel(true);
		}

		@Override
		protected Void doInBackground(Void... args) {
			// Runs off the main thread; the adapter is only handed to the gallery in
			// onPostExecute.
			adapter = new GalleryAdapter(context);
			adapter.loadPhotos();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed even when cancelled, before the early return.
			dismissProgressDialog();
			if (isCancelled())
				return;
			gallery.setAdapter(adapter);
			// selectedPosition stays 0 if the requested ID was not found in the bucket.
			gallery.setSelection(adapter.selectedPosition);
		}
	}

	private class PhotoItem {
		public int id;
		public String title;
		public String path;
		public String dateText;
		public boolean isJpeg;
		/**
		 * Always null when created in this activity; Glide handles thumbnails instead.
		 */
		public SoftReference thumbnail;

		public PhotoItem(int id, String title, String path, String date, boolean isJpeg,
				SoftReference bmp) {
			super();
			this.id = id;
			this.title = title;
			this.path = path;
			this.dateText = date;
			this.isJpeg = isJpeg;
			this.thumbnail = bmp;
		}
	}

	private class GalleryAdapter extends BaseAdapter {

		private Context context;
		public ArrayList items;
		private LayoutInflater inflater;
		private ImageView imageView;
		public boolean stopped;
		/**
		 * Index in items of the row whose ID equals the requested album ID.
		 */
		public int selectedPosition;
		/**
		 * Resource ID read from the theme's Gallery1 attribute, or 0 when the theme does not
		 * define it.
		 */
		private int itemStyle;

		public GalleryAdapter(Context context) {
			stopped = false;
			selectedPosition = 0;

			this.context = context;
			this.items = new ArrayList();
			this.inflater = (LayoutInflater) ShowAlbumDetailActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TypedArray a = ShowAlbumDetailActivity.this.obtainStyledAttributes(ThemeAttrs.Gallery1);
			itemStyle = a.getResourceId(0, 0);
			a.recycle();

		}

		public void loadPhotos() {
			items.clear();
			ContentResolver cr = getContentResolver();
			String[] projection = { ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns._ID,
					ImageColumns.DATA, ImageColumns.DATE_TAKEN, ImageColumns.MIME_TYPE };
			// The bucket name is escaped as an SQL string literal, so quotes in folder names do
			// not break the selection.
			String whereClause = ImageColumns.BUCKET_DISPLAY_NAME + " = "
					+ DatabaseUtils.sqlEscapeString(bucketName);
			// Newest photos first, so index order matches DATE_TAKEN descending.
			String orderBy = ImageColumns.DATE_TAKEN + " DESC";
			Cursor cursor = MediaStore.Images.Media.query(cr, Images.Media.EXTERNAL_CONTENT_URI,
					projection, whereClause, orderBy);
			if (cursor != null) {
				int index = 0;
				int idIdx = cursor.getColumnIndex(ImageColumns._ID);
				int pathIdx = cursor.getColumnIndex(ImageColumns.DATA);
				int dateIdx = cursor.getColumnIndex(ImageColumns.DATE_TAKEN);
				int mimeIdx = cursor.getColumnIndex(ImageColumns.MIME_TYPE);
				try {
					while (cursor.moveToNext()) {
						if (stopped)
							break;

						String filepath = cursor.getString(pathIdx);
						int id = cursor.getInt(idIdx);
						String dateString = cursor.getString(dateIdx);
						String mimeString = cursor.getString(mimeIdx);
						// A MIME type such as "image/jpeg" gives true and "image/png" gives false;
						// a null type gives false.
						boolean isJpeg = mimeString != null && mimeString.endsWith("jpeg");

						String dateTakenString = "";
						try {
							// DATE_TAKEN is read as epoch milliseconds; a null or non-numeric
							// value leaves the text empty.
							dateTakenString = dateFormat.format(new Date(Long.parseLong(dateString)));
						} catch (Exception e) {
							LogUtil.e(e);
						}
						if (currentItem.id == id) {
							selectedPosition = index;
						}
						PhotoItem pi = new PhotoItem(id, "", filepath, dateTakenString, isJpeg,
								null);
						items.add(pi);
						index++;
					}
				} catch (Exception e) {
					LogUtil.e(e);
				} catch (OutOfMemoryError e) {
					LogUtil.e(e);
					DeviceUtil.SystemGc();
				}
				try {
					// Closing is kept in its own try so a failed read never skips it.
					cursor.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			if (position >= 0 && position < getCount())
				return items.get(position);
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout layout = null;
			// Reuses a recycled row when the gallery provides one; otherwise a new row is inflated
			// without being attached to the parent.
			if (convertView == null) {
				layout = (LinearLayout) inflater.inflate(
						R.layout.show_album_detailpage_galleryitem, parent, false);
			} else {
				layout = (LinearLayout) convertView;
			}

			try {
				// The imageView field is overwritten on every call and only refers to the row
				// built most recently.
				imageView = (ImageView) layout.findViewById(R.id.imgView);
				PhotoItem pi = (PhotoItem) getItem(position);
				if (pi != null) {
					String path = pi.path;
					Uri uri = Uri.fromFile(new File(path));
					// Loads straight from the file path, so a file that has been deleted shows the
					// error drawable.
					Glide.with(context).load(uri).apply(glideOptions).into(imageView);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} catch (OutOfMemoryError e) {
				LogUtil.e(e);
			}

			return layout;
		}
	}

}
