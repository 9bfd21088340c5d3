/*
 * Lists the device's external videos in a three-column grid, lets the user tick some, and returns
 * the ticked paths to the caller. onCreate builds the UI and starts LoadVideosTask, which builds a
 * VideoAdapter off the UI thread. The adapter fills its list from the video table plus one
 * thumbnail query per video, and is attached to the grid only in onPostExecute if the task was not
 * cancelled. Each VideoItem's checked flag is the only selection state, and the select button
 * reads it to build the "extra_select_files" result. A static list of already-shown image URIs
 * decides whether a thumbnail fades in; onBackPressed clears it.
 */
package com.renvanix.video;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.DisplayOptions;
import app.image.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import app.imagelistener.PauseOnScrollListener;
import imageoptions.DisplayOptionsFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.dalvero.astrotheme.control.DividerItemDecoration;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class CustomVideoActivity extends MyAppCompatActivity implements View.OnClickListener {
	private Toolbar toolbar;
	private Button selectBtn;
	private Button cancelBtn;
	private RecyclerView videoGrid;
	/**
	 * Singleton loader shared by every bind call and by the grid's scroll listener.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private VideoAdapter adapter;
	private DisplayOptions displayOptions;
	private LoadVideosTask loadTask;
	private View loadingBar;
	private BitmapDrawable movieIcon;

	/**
	 * Needs setContentView to have run first; it leaves the loading bar visible until
	 * LoadVideosTask hides it.
	 */
	private void buildUi() {
		toolbar = this.findViewById(R.id.toolBar);
		toolbar.inflateMenu(R.menu.wt_mainactionbarmenu);

		this.setSupportActionBar(toolbar);

		selectBtn = this.findViewById(R.id.selectBtn);
		cancelBtn = this.findViewById(R.id.cancelBtn);
		loadingBar = this.findViewById(R.id.loadingBar);
		loadingBar.setVisibility(View.VISIBLE);
		videoGrid = findViewById(R.id.phoneImageGrid);
		setupRecyclerView();

		TextView loadingMsg = loadingBar.findViewById(R.id.common_loadingbar_txt_loading);
		loadingMsg.setText(R.string.loading);

		selectBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		// Used as the placeholder that every bind puts in the thumbnail before the loader's result
		// arrives.
		movieIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.file_movie_icon);
	}

	private void showMessageBox(String title, String msg) {
		RoundCornerAlertBuilder builder = new RoundCornerAlertBuilder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ok, null);
		builder.create().show();
	}

	/**
	 * Lays out three columns with grey dividers and gives the shared loader to a scroll listener
	 * so thumbnail loading can react to scrolling.
	 */
	private void setupRecyclerView() {
		int spanCount = 3;
		GridLayoutManager lm = new GridLayoutManager(this, spanCount);
		videoGrid.setLayoutManager(lm);

		ColorDrawable sectionColor = new ColorDrawable(0xFF606060);
		DividerItemDecoration did = new DividerItemDecoration(sectionColor);
		videoGrid.addItemDecoration(did);

		videoGrid.addOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
	}

	private void startLoading() {
		String[] folderPaths = { "" };

		String folderPath = folderPaths[0];
		// Kept in a field so onDestroy can stop it.
		loadTask = new LoadVideosTask(folderPath);
		loadTask.startTask((Void) null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The list is static and outlives this activity, so clearing it makes thumbnails fade in
		// again the next time the screen opens.
		ThumbnailLoadListener.loadedImages.clear();
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Only checked items whose file still exists are returned; with three ticked and one
		// deleted since loading, two paths go back with RESULT_OK.
		if (selectBtn == v) {
			List<String> selectedList = new ArrayList<String>();
			// Before the load task publishes the adapter this is null, so pressing select early
			// ends with RESULT_CANCELED.
			if (adapter != null) {
				for (int index = 0; index < adapter.items.size(); index++) {
					VideoItem vi = adapter.items.get(index);
					if (vi.checked) {
						File file = new File(vi.path);
						if (file.exists()) {
							selectedList.add(vi.path);
						}
					}
				}
			}
			if (selectedList.size() > 0) {
				String[] retArray = new String[selectedList.size()];
				selectedList.toArray(retArray);

				Intent ret = new Intent();
				ret.putExtra("extra_select_files", retArray);
				setResult(RESULT_OK, ret);
				selectedList.clear();
				finish();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		} else if (cancelBtn == v) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the app language after the configuration change.
		Util.changeLanguage(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_server_video);

		buildUi();

		startLoading();

		// bind checks for null options and keeps the placeholder icon when they are absent.
		displayOptions = DisplayOptionsFactory.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wt_file_selector_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stopTask marks the pending adapter so its query loop stops, and cancels the task so
		// onPostExecute does not attach it.
		loadingBar.setVisibility(View.GONE);
		if (loadTask != null) {
			loadTask.stopTask();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		// Every item is reported as handled, including ids not matched here.
		switch (menuId) {
		case R.id.menu_select_all:
			if (adapter != null) adapter.selectAll();
			break;
		case R.id.menu_deselect_all:
			if (adapter != null) adapter.deselectAll();
			break;
		}
		return true;
	}

	class LoadVideosTask extends CommonTask<Void, Void, Void> {
		private String folderPath;

		public LoadVideosTask(String folderPath) {
			this.folderPath = folderPath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Written in doInBackground and read by stopTask on the UI thread; if stopTask runs before
		 * it is set, only the task's own cancel applies.
		 */
		private VideoAdapter pending;

		public void stopTask() {
			VideoAdapter p = pending;
			if (p != null) {
				// loadVideos checks this flag after each added row.
				p.cancelled = true;
			}
			this.cancel(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The adapter is created and filled on the background thread and published only in
			// onPostExecute, so menu actions before then see null and do nothing.
			pending = new VideoAdapter(folderPath);
			pending.loadVideos();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loadingBar.setVisibility(View.GONE);
			// The loading bar is hidden even on cancel, but a cancelled task never publishes its
			// adapter.
			if (isCancelled()) {
				return;
			}
			adapter = pending;
			videoGrid.setAdapter(adapter);
		}

	}

	/**
	 * thumbUri stays null when the media store has no thumbnail row; checked survives view
	 * recycling because views read it on every bind.
	 */
	class VideoItem {
		int id;
		Uri thumbUri;
		String path;
		String title;
		boolean checked;
	}

	class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView thumbView;
		CheckBox checkBox;
		TextView nameView;

		public VideoViewHolder(View convertView) {
			super(convertView);

			thumbView = convertView.findViewById(R.id.thumbIv);
			checkBox = convertView.findViewById(R.id.itemCheckBox);
			nameView = convertView.findViewById(R.id.nameTv);
		}

		/**
		 * Both views carry the item as their tag so onClick can find it; the thumbnail also gets
		 * the position under a separate key. The placeholder is set first so a recycled view does
		 * not keep the previous row's image; with no thumbnail URI the video file's own URI is
		 * passed to the loader.
		 */
		public void bind(int pos, VideoItem vi, ImageLoadingListener sharedListener) {
			thumbView.setTag(vi);
			thumbView.setOnClickListener(this);
			thumbView.setTag(R.id.thumbImageUniversalLoader, pos);
			checkBox.setTag(vi);
			checkBox.setChecked(vi.checked);
			checkBox.setOnClickListener(this);
			thumbView.setImageDrawable(movieIcon);
			if (displayOptions != null) {
				if (vi.thumbUri != null) {
					imageLoader.displayImage(vi.thumbUri.toString(), thumbView, displayOptions, pos, sharedListener);
				} else {
					Uri fileUri = Uri.fromFile(new File(vi.path));
					imageLoader.displayImage(fileUri.toString(), thumbView, displayOptions, pos, sharedListener);
				}
			}
			String name = vi.title;
			nameView.setText(name);
			nameView.setFocusable(true);
			nameView.setSelected(true);
		}

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null && tag instanceof VideoItem) {
				VideoItem vi = (VideoItem) tag;
				if (v instanceof CheckBox) {
					CheckBox cb = (CheckBox) v;
					// The checkbox state is set from the item's flag rather than trusted as is, so
					// view and model end equal: a false flag becomes true on both.
					if (vi.checked) {
						cb.setChecked(false);
						vi.checked = false;
					} else {
						cb.setChecked(true);
						vi.checked = true;
					}
				} else if (v instanceof ImageView) {
					showMessageBox(vi.title, vi.path);
				}
			}
		}
	}

	/**
	 * Created and filled by LoadVideosTask on a background thread, then attached to the grid on
	 * the UI thread.
	 */
	class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {
		public ArrayList<VideoItem> items = new ArrayList<VideoItem>();
		public boolean cancelled = false;

		private LayoutInflater inflater;
		private ImageLoadingListener displayListener;
		private String folderPath;

		public VideoAdapter(String folderPath) {
			// Each adapter has its own listener, but all listeners share the static loaded-URI
			// list.
			displayListener = new ThumbnailLoadListener();
			this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.folderPath = folderPath;
		}

		public void bindItem(VideoViewHolder holder, int pos) {
			// Positions outside the list leave the holder unbound.
			if (pos >= 0 && pos < items.size()) {
				VideoItem vi = items.get(pos);
				holder.bind(pos, vi, displayListener);
			}
		}

		@Override
		public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = inflater.inflate(R.layout.wifi_server_audioitem, parent, false);
			return new VideoViewHolder(v);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public long getItemId(int i) {
			// The position doubles as the item id.
			return i;
		}

		@Override
		public void onBindViewHolder(VideoViewHolder holder, int i) {
			bindItem(holder, i);
		}

		/**
		 * The count equals the list size, so twelve items give "12 items is selected";
		 * notifyDataSetChanged rebinds so every checkbox shows its new flag.
		 */
		public void selectAll() {
			int selectedCount = 0;
			for (VideoItem vi : items) {
				vi.checked = true;
				selectedCount++;
			}
			String msg = String.format("%d items is selected", selectedCount);
			ToastUtil.show(CustomVideoActivity.this, msg, Toast.LENGTH_SHORT);
			notifyDataSetChanged();
		}

		public void deselectAll() {
			int notSelectedCount = 0;
			for (VideoItem vi : items) {
				vi.checked = false;
				notSelectedCount++;
			}
			String msg = String.format("%d items is unselected", notSelectedCount);
			ToastUtil.show(CustomVideoActivity.this, msg, Toast.LENGTH_SHORT);
			notifyDataSetChanged();
		}

		/**
		 * Runs on the task's background thread and reads all external videos ordered by _ID. Rows
		 * with a null path or a missing file are skipped. Each kept row costs one more query for
		 * its thumbnail, and the first thumbnail row's file path becomes a file URI. Any exception
		 * or OutOfMemoryError is logged, and the items gathered up to that point are kept.
		 */
		void loadVideos() {
			items.clear();

			final String[] thumb_columns = new String[] { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };
			final String[] video_columns = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE, };
			final String orderBy = MediaStore.Video.Media._ID;
			ContentResolver cr = getContentResolver();
			Cursor cur = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video_columns, null, null, orderBy);

			if (cur != null) {
				try {
					int id_idx = cur.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
					int path_idx = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					int title_idx = cur.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
					if (cur.moveToFirst()) {
						do {
							int videoId = cur.getInt(id_idx);
							String path = cur.getString(path_idx);
							String title = cur.getString(title_idx);

							// skip entries whose file no longer exists
							File file = path != null ? new File(path) : null;
							if (file == null || !file.exists()) {
								continue;
							}

							VideoItem vi = new VideoItem();
							vi.id = videoId;
							vi.path = path;
							vi.title = title;

							// The selection is built by appending the integer id, so a video with
							// id 42 matches thumbnail rows whose video id equals 42.
							Cursor imageCur = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumb_columns, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + videoId, null, null);
							if (imageCur != null) {
								try {
									if (imageCur.moveToFirst()) {
										int thumbIdx = imageCur.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);
										String thumbPath = imageCur.getString(thumbIdx);

										if (thumbPath != null) {
											File thumbFile = new File(thumbPath);
											Uri uri = Uri.fromFile(thumbFile);
											vi.thumbUri = uri;
										}
									}
								} finally {
									imageCur.close();
								}
							}
							// The row is added before the cancelled flag is checked, so the row in
							// progress is kept when loading stops.
							items.add(vi);
						} while (cur.moveToNext() && !cancelled);
					}
				} catch (Exception e) {
					LogUtil.e(e);
				} catch (OutOfMemoryError e) {
					LogUtil.e(e);
				} finally {
					cur.close();
				}

			}
			// The notify call is posted to the UI thread because this method runs in the
			// background; the grid shows this adapter only once onPostExecute attaches it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * The URI list is static, so it is shared by every listener across activity instances, and it
	 * is wrapped as a synchronized list; contains scans it one entry at a time.
	 */
	private static class ThumbnailLoadListener extends SimpleImageLoadingListener {
		static final List<String> loadedImages = Collections.synchronizedList(new LinkedList<String>());

		// fade in only the first time an image is shown
		@Override
		public void onLoadingComplete(final String imageUri, View view, final Bitmap obj) {
			if (obj != null) {
				ImageView imageView = (ImageView) view;
				// A URI seen for the first time gets a 500 ms fade animation; a URI seen before
				// has its bitmap set directly with no animation.
				boolean firstDisplay = !loadedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
				} else {
					imageView.setImageBitmap(obj);
				}
				loadedImages.add(imageUri);
			}
		}
	}
}
