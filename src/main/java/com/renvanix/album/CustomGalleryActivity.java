/*
 * Lets the user pick images from one device photo album at a time and returns the chosen file
 * paths to the caller. Album names come from a MediaStore query and fill a spinner. Each selection
 * starts a LoadBucketTask that fills a fresh ImageAdapter from a second MediaStore query. When it
 * finishes, that adapter becomes the grid's adapter and the selection source for the Select button
 * and the select-all menu items. Selection lives in the ImageItem objects, so the checkboxes, the
 * menu actions and the result all read the same flags.
 */
package com.renvanix.album;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dalvero.astrotheme.control.DividerItemDecoration;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class CustomGalleryActivity extends MyAppCompatActivity implements
	View.OnClickListener {

	private Toolbar toolbar;
	private Button selectBtn;
	private Button cancelBtn;
	private Spinner albumSpinner;
	private RecyclerView imageGrid;
	private View loadingBar;
	/**
	 * Holds album names sorted and without duplicates; spinner positions are indexes into this
	 * set's toArray order, so it must not change after the spinner adapter is built.
	 */
	private Set bucketNames = new TreeSet();

	private ImageAdapter imageAdapter;

	private LoadBucketTask loadTask;
	
	private app.image.DisplayOptions displayOptions;
	protected app.image.ImageLoader imageLoader = app.image.ImageLoader.getInstance();
	/**
	 * Placeholder put into every thumbnail before its image load starts, so a recycled row never
	 * shows the previous item's picture.
	 */
	private BitmapDrawable errorDrawable;

	/**
	 * Must run after setContentView, since every view here is looked up in that layout; the
	 * loading bar starts visible until the first album task ends.
	 */
	private void __buildUp() {
		toolbar = findViewById(R.id.toolBar);
		toolbar.inflateMenu(R.menu.wt_mainactionbarmenu);
		setSupportActionBar(toolbar);

		selectBtn = (Button) findViewById(R.id.selectBtn);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		albumSpinner = (Spinner) findViewById(R.id.albumSpinner);
		albumSpinner.setPrompt(getString(R.string.msg_select_album));
		loadingBar = findViewById(R.id.loadingBar);
		loadingBar.setVisibility(View.VISIBLE);

		imageGrid = (RecyclerView) findViewById(R.id.phoneImageGrid);
		initGrid();
		((TextView)loadingBar.findViewById(R.id.common_loadingbar_txt_loading)).setText(R.string.loading);

		selectBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		errorDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.gif_image_error);
	}
	
	private void __showMessageBox(String title, String msg) {
		RoundCornerAlertBuilder mb = new RoundCornerAlertBuilder(CustomGalleryActivity.this);
		mb.setTitle(title)
		.setMessage(msg)
		.setPositiveButton(R.string.ok, null)
		.create().show();
	}

	private void initGrid() {
		// Three thumbnails per row, separated by a gray divider.
		GridLayoutManager lm = new GridLayoutManager(this, 3);
		imageGrid.setLayoutManager(lm);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(new ColorDrawable(0xFF606060));
		imageGrid.addItemDecoration(dividerItemDecoration);
		imageGrid.addOnScrollListener(new app.imagelistener.PauseOnScrollListener(imageLoader, true, true));
	}

	/**
	 * Fills bucketNames, builds the spinner from it and starts loading the first album.
	 */
	private void initAlbumSpinner() {

		try {
			ContentResolver contentResolver = getContentResolver();
			String[] projection = new String[] { MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
			// Sorted by album name, though the TreeSet re-sorts and removes repeats anyway: rows
			// "Camera", "Camera", "Download" give the set {Camera, Download}.
			Cursor cursor = MediaStore.Images.Media.query(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " ASC");
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						do {
							String bucket = cursor.getString(0);
							// Images with no album name are left out of the spinner.
							if (bucket == null || bucket.isEmpty())
								continue;
							bucketNames.add(bucket);
						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}
		}
		catch (Exception e) {
			// A failed query is only logged; the spinner then shows whatever names were collected
			// before the failure, possibly none.
			LogUtil.e(e);
		}
		String[] array = new String[bucketNames.size()];
		array = (String[]) bucketNames.toArray(array);
		ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(), R.layout.simple_spinner_item_dark, array);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		albumSpinner.setAdapter(adapter);
		albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView parent, View view, int position, long id) {
				// Position maps back through the same set order as the adapter array, e.g.
				// position 1 of {Camera, Download} is "Download".
				String bkt = (String) bucketNames.toArray()[position];
				// Stopping the old task makes its cursor loop end and keeps its adapter from being
				// installed when it completes.
				if (loadTask != null)
					loadTask.stopTask();
				loadTask = new LoadBucketTask(bkt);
				loadTask.startTask(new Void[] { null });

			}

			public void onNothingSelected(AdapterView parent) {
			}
		});
		
		// toArray never returns null here; an empty array means no albums, so no task runs and the
		// loading bar is hidden directly.
		if (array != null && array.length > 0) {
			String bkt = array[0];
			loadTask = new LoadBucketTask(bkt);
			loadTask.startTask(new Void[] { null });
		}
		else {
			loadingBar.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
	
	@Override
	public void onBackPressed() {
		// Clearing the shared static list makes images fade in again the next time the gallery
		// opens.
		ImageFadeListener.displayedUris.clear();
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (selectBtn == v) {
			// Collects the paths of checked items from the adapter currently shown in the grid.
			ArrayList<String> selFiles = new ArrayList<String>();
			if (imageAdapter != null) {
				for (int i = 0; i < imageAdapter.items.size(); i++) {
					ImageItem item = (ImageItem) imageAdapter.items.get(i);
					if (item.selected) {
						File file = new File(item.path);
						// A file deleted since the album was loaded is dropped from the result.
						if (file.exists())
							selFiles.add(item.path);
					}
				}
			}
			// The caller receives a String array under "extra_select_files" with RESULT_OK.
			if (selFiles.size() > 0) {
				String[] selfiles = new String[selFiles.size()];
				selFiles.toArray(selfiles);
				Intent rt = new Intent();
				rt.putExtra("extra_select_files", selfiles);
				setResult(RESULT_OK, rt);
				selFiles.clear();
				finish();
			}
			else {
				// No surviving selection is reported the same way as a cancel.
				setResult(RESULT_CANCELED);
				finish();
			}

		}
		else if (cancelBtn == v) {
			// No result is set here, so the caller gets Android's default RESULT_CANCELED.
			finish();
		}
	}

	// Fades in an image the first time its uri is shown
	private static class ImageFadeListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
		/**
		 * Static and synchronized, so it is shared by every adapter and activity instance and
		 * survives album switches until onBackPressed clears it.
		 */
		static final List displayedUris = Collections.synchronizedList(new LinkedList());
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A uri already in the list was shown before, so its bitmap is set directly with
				// no animation.
				boolean firstDisplay = !displayedUris.contains(imageUri);
				if (firstDisplay) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
				}
				else {
					imageView.setImageBitmap(loadedImage);
				}
				displayedUris.add(imageUri);
			}
		}
	}

	/**
	 * Each instance loads one album; items holds ImageItem objects in MediaStore _ID order.
	 */
	class ImageAdapter extends RecyclerView.Adapter
	{

		public ArrayList items = new ArrayList();

		private LayoutInflater inflater;
		private com.nostra13.universalimageloader.core.listener.ImageLoadingListener loadListener = new ImageFadeListener();
		private String bucketName;
		/**
		 * Set from stopTask; loadImages checks it after each cursor row.
		 */
		public boolean stopped = false;

		public ImageAdapter(String bucketname)
		{
			bucketName = bucketname;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		
		public void bindItem(ImageViewHolder holder, int position)
		{
			// Out-of-range positions are ignored rather than throwing.
			if (position >= 0 && position < items.size())
				holder.bind(position, (ImageItem) items.get(position), loadListener);
		}

		@Override
		public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View rt = inflater.inflate(R.layout.wifi_server_audioitem, parent, false);
			return new ImageViewHolder(rt);
		}
		
		/**
		 * Marks every item, shows how many were marked, then rebinds all rows so the checkboxes
		 * match.
		 */
		public void selectAll() {
			int cnt = 0;
			Iterator it = items.iterator();
			while (it.hasNext()) {
				ImageItem item = (ImageItem)it.next();
				item.selected = true;
				cnt++;
			}
			String msg = String.format("%d items is selected", cnt);
			ToastUtil.show(CustomGalleryActivity.this, msg, Toast.LENGTH_SHORT);
			notifyDataSetChanged();
		}
		
		public void deselectAll() {
			int cnt = 0;
			Iterator it = items.iterator();
			while (it.hasNext()) {
				ImageItem item = (ImageItem)it.next();
				item.selected = false;
				cnt++;
			}
			String msg = String.format("%d items is unselected", cnt);
			ToastUtil.show(CustomGalleryActivity.this, msg, Toast.LENGTH_SHORT);
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		void loadImages()
		{
			items.clear();

			String[] projection = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
			// sqlEscapeString quotes the album name so quotes inside it cannot break the clause;
			// COLLATE NOCASE makes "camera" match "Camera".
			String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = " + DatabaseUtils.sqlEscapeString(bucketName) + " COLLATE NOCASE";
			Cursor csr = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, selection, null, MediaStore.Images.ImageColumns._ID);
			if (csr != null) {
				int indexID = csr.getColumnIndex(MediaStore.Images.ImageColumns._ID);
				int indexPath = csr.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				try {
					boolean blnNext = false;
					// Rows whose file no longer exists on disk are skipped.
					if (csr.moveToFirst()) {
						do {
							int id = csr.getInt(indexID);
							String path = csr.getString(indexPath);
							File file = new File(path);
							if (file.exists() == true) {
								ImageItem imageItem = new ImageItem();
								imageItem.id = id;
								imageItem.path = path;
								imageItem.name = file.getName();
								imageItem.uri = Uri.fromFile(file);

								items.add(imageItem);
							}

							// The loop ends when the cursor is exhausted or stopped was set,
							// keeping the items read so far.
							blnNext = csr.moveToNext();
						} while (blnNext == true && stopped == false);
					}
				} catch (Exception ex) {
					LogUtil.e(ex);
				} catch (OutOfMemoryError e) {
					// Running out of memory is logged like any other error and the partial list is
					// kept.
					LogUtil.e(e);
				} finally {
					csr.close();
				}
			}

			// Posted to the UI thread so loadImages can be run from the task; it runs even after a
			// failed or empty query.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CustomGalleryActivity.ImageAdapter.this.notifyDataSetChanged();
				}
			});
		}
		
		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((ImageViewHolder) holder, position);
		}
	}

	class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		ImageView thumb;
		CheckBox checkBox;
		TextView nameView;

		public ImageViewHolder(View root)
		{
			super(root);
			thumb = (ImageView) root.findViewById(R.id.thumbIv);
			checkBox = (CheckBox) root.findViewById(R.id.itemCheckBox);
			nameView = (TextView) root.findViewById(R.id.nameTv);
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}


		/**
		 * The ImageItem is stored as the tag of both the thumbnail and the checkbox; onClick uses
		 * it to find the item.
		 */
		public void bind(int position, ImageItem imgItem, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener)
		{
			Uri uri = null;
			thumb.setTag(imgItem);
			thumb.setOnClickListener(this);
			// The position is stored under a separate tag key for the image loader.
			thumb.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));
			checkBox.setTag(imgItem);
			checkBox.setChecked(imgItem.selected);
			checkBox.setOnClickListener(this);
			thumb.setImageDrawable(errorDrawable);
			uri = imgItem.uri;
			// Items from loadImages always have a uri; the path branch covers items built without
			// one.
			if (uri != null) {
				imageLoader.displayImageView(uri.toString(), thumb, displayOptions, position, listener);
			} else if (StringUtils.isNotNull(imgItem.path)) {
				File file = new File(imgItem.path);
				uri = Uri.fromFile(file);
				imageLoader.displayAudio(uri.toString(), thumb, displayOptions, position, listener);
			}


			String name = imgItem.name;
			nameView.setText(name);
			nameView.setFocusable(true);
			nameView.setSelected(true);

		}

		public void onClick(View view)
		{
			Object obj = view.getTag();
			// Only views tagged by bind are handled.
			if (obj != null && obj instanceof ImageItem) {
				ImageItem imgItem = (ImageItem) obj;
				if (view instanceof CheckBox) {
					CheckBox thumb = (CheckBox) view;
					// The checkbox state is set from the item's flag rather than trusted as
					// toggled, so view and model stay equal.
					if (imgItem.selected == true) {
						thumb.setChecked(false);
						imgItem.selected = false;
					}
					else {
						thumb.setChecked(true);
						imgItem.selected = true;
					}
				} else if (view instanceof ImageView) {
					// Tapping the thumbnail shows the file name as title and the full path as
					// message.
					__showMessageBox(imgItem.name, imgItem.path);
				}

			}
		}

	}

	class ImageItem
	{
		int id;
		String path;
		String name;
		boolean selected;
		Uri uri;
	}

	/**
	 * Created per album selection; only the task not cancelled installs its adapter.
	 */
	class LoadBucketTask extends CommonTask<Void, Void, Void>
	{
		private String bucketName;
		private ImageAdapter adapter;

		public LoadBucketTask(String bucketname)
		{
			CustomGalleryActivity.LoadBucketTask.this.bucketName = bucketname;
			adapter = new ImageAdapter(bucketname);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			loadingBar.setVisibility(View.VISIBLE);
		}

		public void stopTask()
		{
			if (adapter != null) {
				adapter.stopped = true;
			}
			// Cancels with interruption; the stopped flag above is what makes loadImages return
			// early.
			CustomGalleryActivity.LoadBucketTask.this.cancel(true);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Each task loads its own adapter, so a later stopTask stops this one. The field is
			// replaced only when the load has finished.
			adapter.loadImages();
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			super.onPostExecute(v);
			// The loading bar is hidden even for a cancelled task, before the cancel check.
			loadingBar.setVisibility(View.GONE);
			if (isCancelled() == true)
				return;
			// imageAdapter only changes here, so Select and the menu act on the album actually
			// shown.
			imageAdapter = adapter;
			imageGrid.setAdapter(imageAdapter);
		}

	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.changeLanguage(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.wifi_server_gallery);
		__buildUp();
		initAlbumSpinner();

		// bind passes these options to the image loader: images are cached in memory and EXIF
		// orientation is applied.
		displayOptions = new app.image.DisplayOptions.ImageOptionsBuilder().cacheInMemory().considerExifParams(true).build();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wt_file_selector_menu, menu);
		return true;
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		loadingBar.setVisibility(View.GONE);
		// Ends a load still in progress so it stops reading the cursor.
		if (loadTask != null)
			loadTask.stopTask();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Select-all and deselect-all do nothing until an album has finished loading.
		if (id == R.id.menu_select_all) {
			if (imageAdapter != null)
				imageAdapter.selectAll();
			return true;
		}
		else if (id == R.id.menu_deselect_all) {
			if (imageAdapter != null)
				imageAdapter.deselectAll();
			return true;
		}
		// Every other menu item is also reported as handled.
		return true;
	}
}
