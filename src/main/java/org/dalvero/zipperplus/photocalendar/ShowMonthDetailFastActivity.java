/*
 * Shows every photo whose MediaStore DATE_TAKEN falls in one calendar month as a swipeable
 * full-screen pager, opening on the photo whose id was passed in. onCreate reads year, month and
 * id from the intent extras and turns the month into a millisecond range. It starts three image
 * loader threads, then a LoadMonthTask. That task reads the saved album filter in the background,
 * has PhotoPagerAdapter query MediaStore, and attaches the adapter to the pager when it finishes.
 * Zoom and rotation callbacks from the page fragments drive a zoom caption through OverlayHandler
 * and a per-path rotation memory in the adapter.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.notes.DelimitedSplitter;
import app.notes.NoteDialogs;
import org.dalvero.zipperplus.photocalendar.fastloader.GalleryListener;
import org.dalvero.zipperplus.photocalendar.fastloader.GalleryViewPager;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageLoaderThread;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageViewerFragment;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.viewer.text.LongText.control.CustomHiddenMenuImageView;
import pager.FragmentPagerBase;
import prefs.AppPrefs;
import settings.AppSettings;

public class ShowMonthDetailFastActivity extends BaseShowDetailFastActivity
implements DialogInterface.OnCancelListener, GalleryListener, View.OnClickListener {
	/**
	 * Created and started in onCreate; onDestroy stops it so a late result is not attached to a
	 * finishing activity.
	 */
	private LoadMonthTask loadTask;
	private GalleryViewPager pager;
	private TextView infoText;
	private TextView pageText;
	private CustomHiddenMenuImageView hiddenMenuButton;
	private ProgressDialog progressDialog;

    /**
     * Inclusive start and exclusive end of the month in epoch milliseconds, used as the DATE_TAKEN
     * range in both queries of loadItems.
     */
    private long monthStartMillis;
    private long monthEndMillis;
	/**
	 * Album names from the saved filter preference; it is filled on the background thread just
	 * before loadItems reads it.
	 */
	private HashSet checkedBuckets;
	private int year;
	private int month;
	private int albumId;

	/**
	 * Only its id is read, to find the initial pager position among the query results.
	 */
	private PhotoItem targetItem;
	/**
	 * Passed to each loader thread; onCreate raises it to 1600 when DeviceUtil reports more than
	 * 50 available RAM.
	 */
	private int imageSize = 1024;

	/**
	 * Pool of three loader threads that page fragments take in turn through nextLoader.
	 */
	private ImageLoaderThread loaders[] = new ImageLoaderThread[3];
	private int loaderIndex = 0;

	public PhotoPagerAdapter adapter;

	private int screenRotation = 0;
	private String currentPath;
	private boolean currentHasNote;
	private boolean usingLightTheme = false;

	/**
	 * Stages run in order: onPreExecute creates the adapter on the UI thread, doInBackground fills
	 * it, and onPostExecute attaches it to the pager. stopRequested is checked between stages so a
	 * stop skips the remaining work.
	 */
	class LoadMonthTask extends CommonTask<Void, Void, Void> {
		boolean stopRequested = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (stopRequested)
				return;
			adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		}

		/**
		 * Runs at most once. It sets the adapter's stopped flag, which ends the cursor loop in
		 * loadItems early, cancels without interrupting, and dismisses the progress dialog on the
		 * UI thread.
		 */
		public void stopTask() {
			if (!stopRequested) {
				stopRequested = true;
				if (adapter != null)
					adapter.stopped = true;
				cancel(false);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (ShowMonthDetailFastActivity.this.isFinishing())
							return;
						dismissProgress();
					}
				});
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (stopRequested) {
				return null;
			}

			// The filter preference holds album names joined by the delimiter below; empty tokens
			// are skipped, so an empty preference leaves the set empty and loadItems applies no
			// album filter.
			checkedBuckets.clear();
			SharedPreferences pref = getSharedPreferences("ShowAlbumActivity", MODE_PRIVATE);
			String str = pref.getString("checked_filter_pref_key", "");
			if (!TextUtils.isEmpty(str)) {
				DelimitedSplitter dsp = new DelimitedSplitter(str, "!@#$"); // $NON-NLS-1$
				while (dsp.hasMoreTokens()) {
					String bname = dsp.nextToken();
					if (TextUtils.isEmpty(bname))
						continue;
					checkedBuckets.add(bname);
				}
			}

			if (stopRequested)
				return null;

			adapter.loadItems();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			dismissProgress();
			// The adapter is attached only if the task was neither stopped nor cancelled. With an
			// offscreen limit of 2, up to two pages on each side of the current one stay
			// instantiated, and therefore stay in the adapter's fragment cache.
			if (!stopRequested && !isCancelled()) {
				pager.setAdapter(adapter);
				pager.setOffscreenPageLimit(2);
				pager.setCurrentItem(adapter.initialPosition);
			}

		}
	}

	/**
	 * Creates at most one dialog; a call while one is already showing is ignored, message
	 * included.
	 */
	private void showProgress(final String msg) {
		if (progressDialog == null) {
			progressDialog = ProgressDialogX.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}
	}

	/**
	 * Exceptions from dismiss are logged instead of thrown, and the field is cleared either way so
	 * a later showProgress can open a new dialog.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			try {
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

	OverlayHandler handler;

	// what 1 shows the zoom caption on a page, what 2 hides it again
	static class OverlayHandler extends Handler {
		WeakReference activityRef;

		OverlayHandler(ShowMonthDetailFastActivity activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ShowMonthDetailFastActivity activity = (ShowMonthDetailFastActivity) activityRef.get();
			if (activity == null || activity.isFinishing())
				return;
			try {
				switch (msg.what) {
					case 1:
						if (msg.obj instanceof String == false)
							return;
						String caption = (String) msg.obj;
						if (!TextUtils.isEmpty(caption)) {
	    					activity.setPageCaption(caption, msg.arg1);
							activity.setPageOverlayVisible(true, msg.arg1);
						    // Queues the matching hide after 3000 ms. setPageOverlayVisible has
						    // just removed any earlier hide, so each new caption restarts the
						    // three-second timer.
						    sendMessageDelayed(obtainMessage(2, msg.arg1, 0), 3000);
						}
						break;
					case 2:
						activity.setPageOverlayVisible(false, msg.arg1);
						break;
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * getPageFragment returns null for a page that is not currently instantiated, in which case
	 * the caption is dropped.
	 */
	private void setPageCaption(String caption, int pageIndex) {
		ImageViewerFragment f = getPageFragment(pageIndex);
		if (f != null) {
			f.setZoomText(caption);
		}
	}

	/**
	 * Shows or hides the controls of the page at the given index.
	 *
	 * @param visible
	 * @param pageIndex
	 */
	private void setPageOverlayVisible(boolean visible, int pageIndex) {
		// Clears a pending hide first, so showing the controls cancels an earlier scheduled hide.
		handler.removeMessages(2);
		ImageViewerFragment f = getPageFragment(pageIndex);
		if (f != null) {
			f.setControlsVisible(visible);
		}
	}

	 /**
	  * Looks up the adapter's cache, which holds only instantiated pages. It returns null before
	  * the load task has created the adapter, and also when the lookup or cast throws.
	  */
	 private ImageViewerFragment getPageFragment(int index) {
	    	try {
	    		if (adapter != null) {
	    			ImageViewerFragment f = (ImageViewerFragment) adapter.getCachedFragment(index);
	    			return f;
	    		}
	  		} catch (Exception e) {
  				LogUtil.e(e);
	  		}
	        return null;
	 }

	@Override
	public void onZoomChanged(float zoom, int pageIndex) {
		if (handler != null) {
			// Pending show and hide messages are dropped so only the latest zoom level appears.
			handler.removeMessages(1);
			handler.removeMessages(2);
		    // The zoom is rounded to the nearest tenth: 1.234 becomes (int)(1.284 * 10) = 12,
		    // shown as "x1.2"; 1.96 becomes (int)20.1 = 20, shown as "x2.0".
		    Message msg = handler.obtainMessage(1, "x" + (int)((zoom + 0.05) * 10) / 10.0f);
		    msg.arg1 = pageIndex;
		    handler.sendMessage(msg);
		}
	}

	@Override
	public void onRotationChanged(final int rotation, int pageIndex) {
		this.screenRotation = rotation;
		AppPrefs.setIntPref(ShowMonthDetailFastActivity.this, "pref_screen_rotate_key", rotation);
		if (adapter != null) {
			adapter.rememberRotation(rotation, pageIndex);
		}

	}

	@Override
	public ImageLoaderThread nextLoader() {
		synchronized (this) {
			if (loaderIndex >= loaders.length)
				loaderIndex = 0;
			ImageLoaderThread loader = loaders[loaderIndex++];
			return loader;
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

	private void showPopupMenu(View v) {
		// Uses the plain popup with the light theme, or when isAndroid7 returns false; otherwise
		// it wraps the context in the dark popup style. Both branches inflate the options menu,
		// hide note items through onPrepareOptionsMenu and route clicks to onOptionsItemSelected.
		if (usingLightTheme || !LollipopFileUtils.isAndroid7()) {
			PopupMenu popupMenu = new PopupMenu(ShowMonthDetailFastActivity.this, v);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					onOptionsItemSelected(item);
					return true;
				}

			});
			popupMenu.inflate(R.menu.album_detail_menu);
			onPrepareOptionsMenu(popupMenu.getMenu());
			popupMenu.show();
		} else {
			Context ctx = new ContextThemeWrapper(ShowMonthDetailFastActivity.this, R.style.AC_Dark_PopupMenu);
			PopupMenu popupMenu = new PopupMenu(ctx, v);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					onOptionsItemSelected(item);
					return true;
				}

			});
			popupMenu.inflate(R.menu.album_detail_menu);
			onPrepareOptionsMenu(popupMenu.getMenu());
			popupMenu.show();
		}
	}

	@Override
	public void onClick(final View v) {
		// Only the hidden menu button is handled; Errors are caught along with Exceptions so a
		// failed vibration or popup is only logged.
		if (hiddenMenuButton == v) {
			try {
				if (AppSettings.getInstance().vibrateOnClick) {
					DeviceUtil.longPressVibrate();
				}
				showPopupMenu(v);
			} catch (Exception e) {
				LogUtil.e(e);
			} catch (Error e) {
				LogUtil.e(e);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before any content view is set, so this runs before
	    // super.onCreate and setContentView.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// Year, Month and ID must all be present as extras; if any is missing, or any fails to
		// parse as an int below, the activity finishes without showing anything.
		if (!bundle.containsKey("Year")) {
			finish();
			return;
		}
		String yearStr = bundle.getString("Year");
		if (!bundle.containsKey("Month")) {
			finish();
			return;
		}
		String monthStr = bundle.getString("Month");
		if (!bundle.containsKey("ID")) {
			finish();
			return;
		}
		String idStr = bundle.getString("ID");

		try {
			int year = Integer.parseInt(yearStr);
			int month = Integer.parseInt(monthStr);
			int albumId = Integer.parseInt(idStr);
			this.year = year;
			this.month = month;
			this.albumId = albumId;

			// Date months are zero-based and overflow into the next year, so month 3 gives the
			// first day of the third month as start and the first day of the fourth month as end;
			// month 12 gives an end in January of the following year.
			Date dt1 = new Date(year-1900, month-1, 1);
			Date dt2 = new Date(year-1900, month, 1);
			monthStartMillis = dt1.getTime();
			monthEndMillis = dt2.getTime();

			targetItem = new PhotoItem(albumId, "", "", "", false, null);
		} catch (Exception e) {
			LogUtil.e(e);
			finish();
			return;
		}

        usingLightTheme = ThemeUtil.isUsingLightTheme(this);

		setContentView(R.layout.show_album_detailpage_fast);

        pager = (GalleryViewPager)findViewById(R.id.gallery);
        infoText = (TextView) findViewById(R.id.infoTv);
        pageText = (TextView) findViewById(R.id.pageTv);
        overlayView = (ViewGroup)findViewById(R.id.pageInfoLayout);
        infoText.setTextColor(ColorUtil.getAccentColor(this));
        hiddenMenuButton = (CustomHiddenMenuImageView) findViewById(R.id.hiddenMenuButton);
        hiddenMenuButton.setOnClickListener(this);
        if (hiddenMenuButton.getVisibility() != View.GONE) {
        	int top_margin = (int) ScreenUtil.convertDpToPixel(this, 30);
        	hiddenMenuButton.animateTopMargin(top_margin);
        }

        // On each page change, the date caption (or the unknown-date string) and the page counter
        // are updated. currentPath and currentHasNote are also set, and the menu actions read
        // them.
        final GalleryViewPager _pager = pager;
        _pager.setContainer(this);
        _pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
            	PhotoItem item = (PhotoItem)adapter.getItemAt(position);
            	if (item != null) {
		            if (TextUtils.isEmpty(item.dateText)) {
			            infoText.setText(getString(R.string.ph_album_unknown_date));
		            } else {
		                infoText.setText(item.dateText);
		            }
		            // For position 2 of 10 items this shows "( 3/10 )".
		            pageText.setText("( " + (position+1) + "/" + adapter.getCount() + " )");
		            currentPath = item.path;
		            currentHasNote = item.hasNote;
		            scheduleAutoHide();
		            showOverlay();
            	}
            }

        });

        imageSize = 1024;
        if (ImageViewerApp.getInstance() != null) {
	        long avail = DeviceUtil.readAailableRam(ImageViewerApp.getInstance());
	        if (avail > 50) {
	        	imageSize = 1600;
	        }
        }
        // The loaders are started before the load task so they exist before any page fragment can
        // call nextLoader.
        for (int i = 0; i < loaders.length; i++) {
            loaders[i] = new ImageLoaderThread(this, imageSize);
            loaders[i].start();
        }

        checkedBuckets = new HashSet();
		loadTask = new LoadMonthTask();
		loadTask.startTask(new Void[]{null});
		showProgress(getString(R.string.msg_wait_a_moment));

		// Created after the load task starts; onZoomChanged checks for null before using it.
		handler = new OverlayHandler(this);

		screenRotation = AppPrefs.getIntOr(this, "pref_screen_rotate_key", screenRotation);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.album_detail_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Both note actions appear only when the current page's item has hasNote set.
		menu.findItem(R.id.menu_shownote).setVisible(currentHasNote);
		menu.findItem(R.id.menu_editnote).setVisible(currentHasNote);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgress();

		// Stopping the task also sets the adapter's stopped flag, which ends a running query loop.
		// The handler is then emptied and cleared so later zoom callbacks do nothing.
		if (loadTask != null) {
			loadTask.stopTask();
		}
		if (loaders != null) {
	        for (int i = 0; i < loaders.length; i++) {
	            if (loaders[i] != null) {
	                loaders[i].stopLoading(false);
	            }
	        }
		}

        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler = null;
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every action needs a non-empty currentPath, which is set only once a page has been
		// selected. The method returns true for every item, including unknown ids.
		int id = item.getItemId();
		switch (id) {
			case R.id.menu_shownote:
				if (!TextUtils.isEmpty(currentPath)) {
					NoteDialogs.showNote(this, currentPath);
				}
				break;
			case R.id.menu_editnote:
				if (!TextUtils.isEmpty(currentPath)) {
					NoteDialogs.editNote(this, currentPath);
				}
				break;
			case R.id.menu_fileinfo:
				if (!TextUtils.isEmpty(currentPath)) {
					NoteDialogs.openFileDetail(this, currentPath);
				}
				break;
			case R.id.menu_send:
				if (!TextUtils.isEmpty(currentPath)) {
					File srcFile = new File(currentPath);
					Util.sendFileToOtherApp(this, srcFile, "");
				}
				break;
			// Opens the file browser rooted at the photo's folder with the file focused, and
			// closes this viewer; nothing happens if the file no longer exists.
			case R.id.menu_open_filepos:
				if (!TextUtils.isEmpty(currentPath)) {
					File f = new File(currentPath);
					if (f.exists()) {
						Intent intent = new Intent(ShowMonthDetailFastActivity.this, ScrollMain.class);
						intent.putExtra("browserroot", f.getParentFile().getAbsolutePath());
						intent.putExtra("startpath", f.getParentFile().getAbsolutePath());
						intent.putExtra("file_to_focus", f.getName());
						startActivity(intent);
						finish();
					}
				}
				break;
		}
		return true;
	}

	/**
	 * One pager entry built from a MediaStore row; path is also the key for remembered rotations.
	 */
	private class PhotoItem {
		public int id;
		public String name;
		public String path;
		public String dateText;
		public boolean hasNote;
		public SoftReference thumbnailRef;

		public PhotoItem(int id, String name,
				String path, String dateText, boolean hasNote, SoftReference thumbnailRef) {
			this.id = id;
			this.name = name;
			this.path = path;
			this.dateText = dateText;
			this.hasNote = hasNote;
			this.thumbnailRef = thumbnailRef;
		}
	}


    /**
     * Holds the month's items and builds an image fragment for each page. It caches instantiated
     * fragments by position, and remembers rotations by file path.
     */
    private class PhotoPagerAdapter extends FragmentPagerBase {
		public boolean stopped = false;
        public int initialPosition = 0;
        /**
         * Filled in instantiateItem and emptied in destroyItem, so it holds only the pages that
         * currently exist.
         */
        private SparseArray fragmentCache = new SparseArray();
        private HashMap rotationMap = new HashMap();

        public ArrayList items = new ArrayList();

        public Object getItemAt(int position) {
        	if (position >= 0 && position < getCount())
        		return items.get(position);
        	else
        		return null;
        }

        public Fragment getCachedFragment(int position) {
        	return (Fragment) fragmentCache.get(position);
        }

        /**
         * Runs on the load task's background thread and replaces the item list with the month's
         * photos, newest first.
         */
        public void loadItems() {
        	items.clear();
        	ContentResolver cr = getContentResolver();
            String projection[] = {
                    Images.Media.BUCKET_DISPLAY_NAME,
                    Images.Media._ID,
                    Images.Media.DATA,
                    Images.Media.DATE_TAKEN,
                    Images.Media.MIME_TYPE
            };

            String selection = Images.Media.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(monthStartMillis)) +
            					" AND " + Images.Media.DATE_TAKEN + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(monthEndMillis));

            // The album filter is added only for 1 to 19 names; with none or with 20 or more,
            // every album in the month is listed. Two names A and B add "AND ( bucket = 'A' OR
            // bucket = 'B' )", each name escaped as an SQL string.
            if (checkedBuckets.size() > 0 && checkedBuckets.size() < 20) {
            	StringBuilder sb = new StringBuilder();
            	for (Iterator itr = checkedBuckets.iterator();itr.hasNext();) {
            		String bucketName = (String) itr.next();
            		sb.append(Images.Media.BUCKET_DISPLAY_NAME);
            		sb.append(" = ");
            		sb.append(DatabaseUtils.sqlEscapeString(bucketName));
            		if (itr.hasNext()) {
            			sb.append(" OR ");
            		}
            	}
            	if (sb.length() > 0) {
            		selection += " AND ";
            		selection += "( ";
            		selection += sb.toString();
            		selection += " )";
            	}
            }

            Cursor cursor = null;
            try {
                cursor = Images.Media.query(
                        cr, Images.Media.EXTERNAL_CONTENT_URI, projection,
                        selection,
                        Images.Media.DATE_TAKEN + " DESC");
            } catch (Exception e) {
            	LogUtil.e(e);
            	// retry with the date range only, without the bucket filter
                cursor = Images.Media.query(
                        cr, Images.Media.EXTERNAL_CONTENT_URI, projection,
                        Images.Media.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(monthStartMillis)) +
    					" AND " + Images.Media.DATE_TAKEN + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(monthEndMillis)),
                        Images.Media.DATE_TAKEN + " DESC");
			}
            if (cursor != null) {
            	int idIndex = cursor.getColumnIndex(Images.Media._ID);
            	int pathIndex = cursor.getColumnIndex(Images.Media.DATA);
            	int dateIndex = cursor.getColumnIndex(Images.Media.DATE_TAKEN);
            	int mimeIndex = cursor.getColumnIndex(Images.Media.MIME_TYPE);
            	int idx = 0;
            	try {
                    // The loop also ends once stopped is set. An exception or OutOfMemoryError
                    // keeps the items read so far and triggers a GC request, and the cursor is
                    // closed afterwards in either case.
                    while (cursor.moveToNext() && (!stopped)) {
                    	String path = cursor.getString(pathIndex);
                    	int id = cursor.getInt(idIndex);
                    	String dateStr = cursor.getString(dateIndex);
                    	String mime = cursor.getString(mimeIndex);
                    	// hasNote is true only when the MIME type ends in "jpeg"; a missing MIME
                    	// type gives false.
                    	boolean hasNote = mime != null ? mime.endsWith("jpeg") : false;
                    	String dateText = "";
                    	try {
                    		// A missing or unparsable DATE_TAKEN leaves dateText empty, and
                    		// onPageSelected then shows the unknown-date string.
                    		dateText = dateFormat.format(new Date(Long.parseLong(dateStr)));
                    	} catch (Exception e) {
                    		LogUtil.e(e);
                    	}

                    	// compare item id
                    	if (targetItem.id == id) {
                    		// Records the position of the row whose id equals the one passed in
                    		// the intent; if no row matches, the pager opens at position 0.
                    		initialPosition = idx;
                    	}

                    	PhotoItem item = new PhotoItem(id, "", path, dateText, hasNote, null);
                        items.add(item);
                        idx++;
                    }
            	} catch (Exception e) {
            		LogUtil.e(e);
            	} catch (OutOfMemoryError e) {
            		LogUtil.e(e);
            		DeviceUtil.SystemGc(); // 강제적으로 GC 실행.
            	}
                try {
                    cursor.close();
                } catch (Exception e) {
                	LogUtil.e(e);
                }
            }
        }

        public PhotoPagerAdapter(FragmentManager fm) {
		    super(fm);
        }

        /**
         * Positions outside the item list are ignored.
         */
        public void rememberRotation(int rotation, int position) {
            if (position >= 0 && position < items.size()) {
            	rotationMap.put(((PhotoItem)items.get(position)).path, rotation);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                Object object) {
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
		public int getCount() {
			return items.size();
		}

	 @Override
		public Fragment getItem(int position) {
            // Passes -1 as the angle when no rotation was remembered for this path.
            Integer OneIntRotation = (Integer)rotationMap.get(((PhotoItem)items.get(position)).path);
            int oneRotateAngle = -1;
            if (OneIntRotation != null) {
            	oneRotateAngle = OneIntRotation.intValue();
            }
	        return ImageViewerFragment.newInstance(ShowMonthDetailFastActivity.this, ((PhotoItem)items.get(position)).path, position, oneRotateAngle);

	     }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	Fragment f = (Fragment) super.instantiateItem(container, position);
            fragmentCache.put(position, f);
            return f;
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
	}
}
