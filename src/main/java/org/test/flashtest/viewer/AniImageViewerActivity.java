/*
 * Shows the images of one folder full screen, one at a time, with a thumbnail gallery strip and a
 * switchable thumbnail panel. Three image views inside a ViewFlipper act as a ring of previous,
 * current and next slots, whose numbers index both `imageViews` and `bitmapHolders`. Navigation
 * either plays a flip animation to a neighbour that is already loaded, and `advanceImage` then
 * rotates the slot roles, or it decodes the target straight into the current slot. `onResume`
 * shows the opened file at once, then creates the adapter, whose background scan lists, filters
 * and sorts the folder's images, finds the opened file's index and preloads its neighbours.
 * Separate threads play animated GIF frames and hide the controls after idle time, while
 * preference changes retune the animations, rotation, orientation and decode size, or close the
 * activity.
 */
package org.test.flashtest.viewer;

import settings.AppSettings;
import cache.ThumbnailCache;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.FileSortOrder;

import imagegrid.ThumbnailPanel;
import app.media.ThumbnailLoader;
import app.viewer.BitmapHolder;
import app.viewer.Rotate3dAnimation;
import dialog.ResultCallback2;
import theme.ThemeAttrs;
import model.FileItem;
import prefs.AppPrefs;
import gif.GifDecoder;
import app.dialog.DialogHelper2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.control.UnExceptionImageView;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.pref.AniImageviewPreferences;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

public class AniImageViewerActivity extends MyActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Shared with ControlHideThread: its loop runs while this is true, and onDestroy clears it
	 * before interrupting the thread.
	 */
	private boolean running;
	/**
	 * Seconds left before the controls hide. The timer thread decrements it once per second, and
	 * once it is negative it sends the hide message and sets it to 10000, so no further hide
	 * happens until a touch resets it.
	 */
	private int idleCounter;

	/**
	 * 0 shows the single-image child of the view switcher and 1 shows the thumbnail panel, as
	 * setViewMode and the thumbnails menu item use it.
	 */
	private int viewMode;
	private ViewSwitcher viewSwitcher;
	private ViewFlipper imageFlipper;
	private Gallery gallery;
	public ImageAdapter imageAdapter;
	private ImageView infoButton;
	private ThumbnailPanel thumbnailPanel;
	public final int preloadCount = 50;
	private Animation inAnimation;
	private Animation outAnimation;
	private Animation prevInAnimation;
	private Animation prevOutAnimation;
	private String animationType = "no_use";
	private GifPlayerThread gifPlayer;
	private BitmapDrawable loadingDrawable;
	/**
	 * Slot numbers 0 to 2 index both arrays. currentSlot, prevSlot and nextSlot always hold a
	 * permutation of them, starting as 0, 2 and 1 in onCreate.
	 */
	private ViewTouchImage[] imageViews = new ViewTouchImage[3];
	private BitmapHolder[] bitmapHolders = new BitmapHolder[3];
	private int currentSlot, prevSlot, nextSlot;
	/**
	 * Set when a flip animation starts and cleared once advanceImage finishes, so taps during a
	 * flip cannot start a second flip.
	 */
	private boolean transitionBusy;
	private File currentFile;
	private boolean fullscreen = true;
	private ControlHideThread autoHideThread;
	/**
	 * Longest decode size handed to BitmapHolder.loadBitmap. Quality 0 gives 800, or 1024 when
	 * readAailableRam reports more than 50, and quality 1 gives 2048.
	 */
	private int maxBitmapSize = 800;
	/**
	 * 1 after a forward flip and -1 after a backward one. It picks the animation pair and the
	 * direction in which advanceImage rotates the slots.
	 */
	private int slideDirection = 1;
	/**
	 * Tracks the load of the previous neighbour (startLoadTask with previous true), while
	 * nextLoadTask tracks the next neighbour, so each direction has at most one load in flight.
	 */
	private BitmapLoadTask currentLoadTask;
	private BitmapLoadTask nextLoadTask;
	/**
	 * Two thumbnail loader threads that getView feeds in turn, using loaderIndex as the
	 * round-robin cursor.
	 */
	private ThumbnailLoader[] bitmapLoaders = new ThumbnailLoader[2];
	private int loaderIndex;
	/**
	 * -1 until a position is known. The preload methods return early while it is -1, and onDestroy
	 * sets it back so late callbacks do nothing.
	 */
	private int currentIndex = -1;
	/**
	 * Comes from the "selectedImageIndex" intent extra, with -1 when the extra is absent, and is
	 * used for the first direct display in onResume.
	 */
	private int initialIndex;
	private String imageDir = "";
	private ProgressDialog progressDialog;
	private DetailFileTask detailTask;
	private int screenOrientation;
	private int imageQuality;
	/**
	 * True only when the animation type is "no_use". Navigation then always takes the direct-load
	 * path instead of flipping.
	 */
	public static boolean animationDisabled;
	private int navCounter;
	private int rotationAngle;
	/**
	 * The timer thread posts message 1 here so that hiding the controls runs on the looper thread
	 * that created this handler, not on the timer thread itself.
	 */
	Handler controlHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setControlsVisible(false);
				break;
			}
		}
	};
	/**
	 * Attached only to the two in-animations, so each flip ends in exactly one slot rotation,
	 * posted 10 ms after the animation end callback.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			imageFlipper.postDelayed(new Runnable() {
				@Override
				public void run() {
					advanceImage();
					transitionBusy = false;
				}
			}, 10);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};


	
	/**
	 * Every animation loader fills all four fields. Forward flips use inAnimation/outAnimation and
	 * backward flips use the prev pair.
	 */
	private void loadPushAnimations()
	{
		inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_in);
		inAnimation.setAnimationListener(animationListener);
		outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_out);

		prevInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_in);
		prevInAnimation.setAnimationListener(animationListener);
		prevOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_out);
	}
	
	/**
	 * Same forward in-animation and backward out-animation as the push set. Only the forward out
	 * and backward in animations differ.
	 */
	private void loadPushBackAnimations()
	{
		inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_in);
		inAnimation.setAnimationListener(animationListener);
		outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_back);

		prevInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pull_front);
		prevInAnimation.setAnimationListener(animationListener);
		prevOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_out);
	}


	/**
	 * Load rotate animations
	 *
	 */
	private void loadRotateAnimations()
	{
		inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_left_in);
		inAnimation.setAnimationListener(animationListener);
		outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_left_out);

		prevInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_right_in);
		prevInAnimation.setAnimationListener(animationListener);
		prevOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_right_out);
	}
	
	/**
	 * Builds 3D turns around the display centre; for example, a 1080 by 1920 display gives a pivot
	 * at 540, 960 with depth 1000. The outgoing image turns 0 to -90 degrees in 500 ms while
	 * accelerating. The incoming one waits a 500 ms start offset, then turns 90 to 0 while
	 * decelerating, so a flip takes about 1000 ms. Backward flips mirror the signs.
	 */
	private void setupSpinAnimations() {
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		float centerX = display.getWidth() / 2.0f;
		float centerY = display.getHeight() / 2.0f;
		float depthZ = 1000.0f;
		Rotate3dAnimation rotateAnimation = new Rotate3dAnimation(90, 0, centerX, centerY, 
																 depthZ, false);
		rotateAnimation.setDuration(500);
		rotateAnimation.setFillAfter(false);
		rotateAnimation.setFillBefore(true);
		rotateAnimation.setStartOffset(500);
		rotateAnimation.setInterpolator(new DecelerateInterpolator());
		rotateAnimation.setAnimationListener(animationListener);
		inAnimation = rotateAnimation;
		
		rotateAnimation = new Rotate3dAnimation(0, -90, centerX, centerY,
															   depthZ, true);
		rotateAnimation.setDuration(500);
		rotateAnimation.setFillAfter(false);
		rotateAnimation.setFillBefore(true);
		rotateAnimation.setInterpolator(new AccelerateInterpolator());
		outAnimation = rotateAnimation;
		
		rotateAnimation = new Rotate3dAnimation(-90, 0, centerX, centerY,
														 depthZ, false);
		rotateAnimation.setDuration(500);
		rotateAnimation.setFillAfter(false);
		rotateAnimation.setFillBefore(true);
		rotateAnimation.setStartOffset(500);
		rotateAnimation.setInterpolator(new DecelerateInterpolator());
		rotateAnimation.setAnimationListener(animationListener);
		prevInAnimation = rotateAnimation;

		rotateAnimation = new Rotate3dAnimation(0, 90, centerX, centerY, 
															 depthZ, true);
		rotateAnimation.setDuration(500);
		rotateAnimation.setFillAfter(false);
		rotateAnimation.setFillBefore(true);
		rotateAnimation.setInterpolator(new AccelerateInterpolator());
		prevOutAnimation = rotateAnimation;
	}
	
	/**
	 * Both in-animations start 200 ms late, so the outgoing image has begun moving before the new
	 * one appears.
	 */
	private void loadCarrouselAnimations()
	{
		inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.carrousel_right_in);		
		inAnimation.setAnimationListener(animationListener);		
		inAnimation.setStartOffset(200);		
		outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.carrousel_left_out);
		prevInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.carrousel_left_in);		
		prevInAnimation.setStartOffset(200);		
		prevInAnimation.setAnimationListener(animationListener);
		prevOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.carrousel_right_out);
	}
	
	/**
	 * Backward flips reuse the same fade-in and fade-out animations; prevOutAnimation is the very
	 * same object as outAnimation.
	 */
	private void loadFadeAnimations()
	{
		inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		inAnimation.setAnimationListener(animationListener);
		outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

		prevInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		prevInAnimation.setAnimationListener(animationListener);
		prevOutAnimation = outAnimation;
	}

	// -1 follows the system auto-rotate setting, 0 sensor, 1 portrait, 2 landscape
	private void setOrientation( int orientation) {
		// When the system auto-rotate setting is 0 (also the default if it is missing), the screen
		// is locked to its present orientation; otherwise the sensor decides. Values other than -1
		// to 2 request nothing.
		if (orientation == -1) {
			try {
				if (Settings.System.getInt(getContentResolver(),
						Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
				{
					Configuration currentConfig = getResources().getConfiguration();
					if (currentConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)	{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			
		} else if (orientation == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (orientation == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Maps the preference string to a set of animations. "no_use" only sets animationDisabled and
	 * returns. A string matching no branch loads nothing new but still enables animation with
	 * whatever the fields already hold.
	 */
	private void applyAnimationType()
	{
		if ("translate_both".equals(animationType))
		{
			loadPushAnimations();
		} else if ("translate_new".equals(animationType))
		{
			loadPushBackAnimations();
		} else if ("fade".equals(animationType) || "Fade".equals(animationType))
		{
			loadFadeAnimations();
		} else if ("pivot".equals(animationType))
		{
			loadRotateAnimations();
		} else if ("spin".equals(animationType))
		{
			setupSpinAnimations();
		} else if ("carrousel".equals(animationType))
		{
			loadCarrouselAnimations();
		} else if ("no_use".equals(animationType))
		{
			animationDisabled = true;
			return;
		}
		
		animationDisabled = false;
		
		// Installs the pair that matches the last flip direction, so a change of type takes effect
		// on the next flip without waiting for a direction change.
		if (slideDirection == 1) {		
			imageFlipper.setInAnimation(inAnimation);
			imageFlipper.setOutAnimation(outAnimation);
		} else {		
			imageFlipper.setInAnimation(prevInAnimation);
			imageFlipper.setOutAnimation(prevOutAnimation);
		}
						
		imageFlipper.setPersistentDrawingCache(ViewGroup.PERSISTENT_NO_CACHE);
		
		// hasImageAt(2) needs at least three listed images. Only holders that exist but have not
		// finished loading are refilled, so neighbours already loaded are kept.
		if (hasImageAt(2))
		{
			if (bitmapHolders[nextSlot] != null && bitmapHolders[nextSlot].isLoaded() == false )
			{
				preloadNext();
				
			} 
			if (bitmapHolders[prevSlot] != null && bitmapHolders[prevSlot].isLoaded() == false )
			{
				preloadPrevious();
			}
		}
	} 

	/**
	 * Runs after a flip animation ends. Going forward, the index wraps past the end: with 5
	 * images, index 4 becomes 0. The slot roles rotate by +1 modulo 3, so prev 2, current 0, next
	 * 1 become 0, 1, 2, and then the new next neighbour is loaded. Going backward, the index wraps
	 * from 0 to count - 1, the roles rotate by -1 with 0 wrapping to 2, and the new previous
	 * neighbour is loaded.
	 */
	private void advanceImage() {
		try
		{
			if (slideDirection == 1)
			{
				if (currentIndex + 1 >= imageAdapter.getCount())
				{
					currentIndex = 0;
				} else
				{
					currentIndex++;
				}
				
				prevSlot = (prevSlot + 1) %3;
				currentSlot = (currentSlot + 1)%3;
				nextSlot = (nextSlot + 1)%3;
				// The flipper's displayed child decides which slot is current. If the rotated
				// roles disagree with it, they are rebuilt from it. For example, current 1 gives
				// prev 0 and next 2.
				if (currentSlot != imageFlipper.getDisplayedChild())
				{					
					currentSlot = imageFlipper.getDisplayedChild();
					prevSlot = (currentSlot + 2) %3;					
					nextSlot = (currentSlot + 1)%3;
					
				}
				preloadNext();
			} else
			{
				if ((currentIndex - 1) < 0) {
					currentIndex = imageAdapter.getCount() - 1;
				} else {
					currentIndex--;
				}
				
				prevSlot = (prevSlot == 0) ? 2 : (prevSlot - 1);
				currentSlot = (currentSlot == 0) ? 2 : (currentSlot - 1);
				nextSlot = (nextSlot == 0) ? 2 : (nextSlot - 1);
				if (currentSlot != imageFlipper.getDisplayedChild()) {					
					currentSlot = imageFlipper.getDisplayedChild();
					// Adding before the remainder keeps the slot numbers non-negative. For
					// example, current 2 gives prev 1 and next 0.
					prevSlot = (currentSlot + 2) % 3;
					nextSlot = (currentSlot + 1) % 3;
				}
				preloadPrevious();
			}

			// Keeps the gallery strip on the new index and restarts GIF playback only for the
			// newly current slot, and only if its holder finished loading and its path ends in
			// ".gif" in any letter case.
			gallery.setSelection(currentIndex);
			stopGifPlayback();
			if (bitmapHolders[currentSlot] != null && bitmapHolders[currentSlot].isLoaded() == true ) {
				String path = bitmapHolders[currentSlot].getPath();
				currentFile = new File(path);
				if (path.toLowerCase().endsWith(".gif")) {
					gifPlayer = new GifPlayerThread();
					gifPlayer.startPlayback(new String[]{path});
				}
			}
		} catch (Exception e)
		{
			LogUtil.e(e);
			ToastUtil.show(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT);
		} catch (OutOfMemoryError ex)
		{
			LogUtil.e(ex);
			ToastUtil.show(this, ex.getMessage(), Toast.LENGTH_SHORT);
			DeviceUtil.SystemGc();
		} finally
		{
			// Cleared even when the advance throws, so a failed rotation cannot block all later
			// flips.
			transitionBusy = false;
		}
		
		// Runs after every advance and enables dithering, bitmap filtering and a high-quality
		// drawing cache on each view that currently has a drawable.
		for (ImageView i: imageViews)
		{
			if (i.getDrawable() != null) {
				i.getDrawable().setDither(true);
				i.getDrawable().setFilterBitmap(true);
				i.setDrawingCacheEnabled(true);
				i.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			}
		}
	}

	/**
	 * True only if the adapter exists, holds more than position items and has its imagesLoaded
	 * flag set; for example, position 2 needs at least 3 items.
	 */
	private boolean hasImageAt(int position)
	{
		return imageAdapter != null && imageAdapter.getCount() > position && imageAdapter.imagesLoaded == true;
	}

	private int getImageCount()
	{
		if (imageAdapter != null) {
			return imageAdapter.getCount();
		}
		return 0;
	}

	/**
	 * Loads the image after currentIndex into nextSlot, wrapping at the end: with 4 images, index
	 * 3 preloads index 0. The old drawable's callback is detached before its slot is replaced.
	 */
	private synchronized void preloadNext() {
		if (currentIndex == -1) {
			return;
		}
		
		int next = currentIndex + 1;
		if (next >= imageAdapter.getCount()) {
			next = 0;
		}
		
		if (imageViews[nextSlot].getDrawable() != null && ((BitmapDrawable) imageViews[nextSlot].getDrawable()).getBitmap() != null) {
				imageViews[nextSlot].getDrawable().setCallback(null);
		}
		
		startLoadTask(next, nextSlot, false);
	}

	/**
	 * Mirror of preloadNext: the image before currentIndex, wrapping from 0 to count - 1, goes
	 * into prevSlot. It passes true, so it replaces the previous-direction task.
	 */
	private synchronized void preloadPrevious() {
		if (currentIndex == -1) {
			return;
		}
		
		int prev = currentIndex - 1;
		if (prev < 0) {
			prev = imageAdapter.getCount() - 1;
		}
		
		if (imageViews[prevSlot].getDrawable() != null && ((BitmapDrawable) imageViews[prevSlot].getDrawable()).getBitmap() != null) {
			imageViews[prevSlot].getDrawable().setCallback(null);
		}
		
		startLoadTask(prev, prevSlot, true);
	}

	/**
	 * A new request stops the older task of the same direction first. Since stopTask does not
	 * interrupt a decode already running, the old task may still fill its holder, but it skips
	 * updating the view.
	 */
	private void startLoadTask(int position, int slot, boolean previous) {
		if (previous) {
			if (currentLoadTask != null) {
				currentLoadTask.stopTask();
			}
			currentLoadTask = new BitmapLoadTask();
			currentLoadTask.startTask(position, slot);
		} else {
			if (nextLoadTask != null) {
				nextLoadTask.stopTask();
			}
			nextLoadTask = new BitmapLoadTask();
			nextLoadTask.startTask(position, slot);
		}
	}

	/**
	 * Replaces the slot's holder even if loading then fails. An exception is logged and leaves
	 * the holder unloaded, so navigation falls back to a direct load.
	 */
	private void loadBitmapIntoSlot(final int position, final int slotIndex) {
		if (imageAdapter != null)
		{
			// getItem returns null for an out-of-range position, so such a request leaves the
			// slot's holder unchanged.
			FileItem item = (FileItem)imageAdapter.getItem(position);
			if (item != null) {
				bitmapHolders[slotIndex] = new BitmapHolder(item.path);
				try {
					bitmapHolders[slotIndex].loadBitmap(getApplicationContext(), maxBitmapSize);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}

	/**
	 * Decodes into the slot's holder on the worker thread, then shows the bitmap on the UI thread
	 * with the current rotation. doInBackground always reports true, so the result carries no
	 * meaning.
	 */
	private class BitmapLoadTask extends CommonTask<Integer, Void, Boolean> {		
		private boolean cancelled = false;
		private int loadedSlot;

		@Override
		protected Boolean doInBackground(Integer... params) {
			int position = params[0];
			loadedSlot = params[1];
			if (!cancelled) {
				loadBitmapIntoSlot(position, loadedSlot);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!cancelled && !isCancelled()) {
				try {
					// Calls loadBitmap again to get the Bitmap for display. Any exception is
					// logged and leaves the view as it was.
					Bitmap bmp = bitmapHolders[loadedSlot].loadBitmap(getApplicationContext(), maxBitmapSize);					
					imageViews[loadedSlot].setImageBitmap(bmp, rotationAngle);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			
			// Clears only the field that still points at this task. A task that has already been
			// replaced leaves its successor in place.
			if (currentLoadTask == this) {
				currentLoadTask = null;
			} else if (nextLoadTask == this) {
				nextLoadTask = null;
			}
		}

		/**
		 * Idempotent. cancel(false) lets a running doInBackground finish, but the cancelled flag
		 * stops onPostExecute from touching the view.
		 */
		public void stopTask() {
			if (!cancelled) {
				cancelled = true;
				this.cancel(false);
			}
		}

	};

	/**
	 * Asks for confirmation, then deletes through the progress dialog. The completion callback
	 * returns early when the activity is finishing or the file still exists. Otherwise it removes
	 * the matching adapter item and shows the image that moved into the freed position, wrapping
	 * to 0 when the last one was deleted: deleting index 4 of 5 leaves 4 images and shows index 0.
	 * With none left, it shows a toast and finishes. A missing current holder throws here and is
	 * only logged.
	 */
	private void deleteCurrentFile() {
		try {
			final File fdelete = new File(bitmapHolders[currentSlot].getPath());
			if (fdelete.exists()) {
				final ArrayList<String> paths = new ArrayList<String>();
				String title = getString(R.string.explorer_confirm_delete);
				StringBuilder sb = new StringBuilder(getString(R.string.explorer_confirm_delete_msg)).append("\n").append(fdelete.getName());
				paths.add(fdelete.getAbsolutePath());
				DialogHelper2.showYesNoDialog(this, title, sb.toString(), new ResultCallback2<Boolean>() {					
					@Override
					public void run(Boolean confirmed) {
						if (confirmed) {
							CmdProgressDialog2.showProgress(AniImageViewerActivity.this, 3, AniImageViewerActivity.this.getString(R.string.delete_job), "", paths, new ResultCallback2<Boolean>() {
								@Override
								public void run(Boolean result) {
										if (isFinishing()) {
											return;
										}
										if (fdelete.exists()) {
											return;
										}
										try {
											if (getImageCount() >= 1)
											{
												int deletedItemPosition = -1;
												// Each path removes only its first match in the
												// list, and the inner break keeps the loop off the
												// shifted indexes.
												for (int w = 0; w < paths.size(); w++) {
													for (int i = 0; i < imageAdapter.items.size(); i++) {
														if (paths.get(w).equals(((FileItem)imageAdapter.items.get(i)).path)) {
															imageAdapter.items.remove(i);
															deletedItemPosition = i;
															break;
														}
													}
												}
												imageAdapter.notifyDataSetChanged();
												if (deletedItemPosition >= 0)
												{
													if (deletedItemPosition >= imageAdapter.getCount()) {
														deletedItemPosition = 0;
													}
													if (deletedItemPosition < imageAdapter.getCount())
													{
						
														FileItem below = (FileItem) imageAdapter.getItem(deletedItemPosition);
														if (below != null)
														{
															try {
																showImage(below.file, deletedItemPosition, true);
															} catch (Exception e) {
																LogUtil.e(e);
															}
														}
													}
												}
											}
											if (getImageCount() == 0)
											{
												ToastUtil.show(AniImageViewerActivity.this, getString(R.string.msg_close_imageviewer), Toast.LENGTH_SHORT);
												finish();
											}
										} catch(Exception ex) {
											LogUtil.e(ex);
										}  catch(OutOfMemoryError ex) {
											LogUtil.e(ex);
											DeviceUtil.SystemGc();
										}
								}
							});
						}
					}
				});
			}
		} catch (Exception e)
		{
			LogUtil.e(e);
		}
	}

	/**
	 * Shares the file behind the current slot only if it still exists on disk; any failure,
	 * including a missing holder, is logged.
	 */
	private void shareCurrentFile() {
		try {
		File fshare = new File(bitmapHolders[currentSlot].getPath());
		if (fshare.exists()) {
			ArrayList<File> fv = new ArrayList<File>();
			fv.add(fshare);
			Util.sendFileToOtherApp(AniImageViewerActivity.this, fv, "");
		}
		} catch (Exception e)
		{
			LogUtil.e(e);
		}
	}

	/**
	 * Animates only when the next holder is loaded and animations are enabled. A tap during a
	 * running flip still stops the GIF but starts nothing. Otherwise, with a known index and at
	 * least 2 images, it decodes the next image directly, wrapping: with 3 images, index 2 goes to
	 * 0.
	 */
	private void showNextImage() {
		if (bitmapHolders[nextSlot] != null && bitmapHolders[nextSlot].isLoaded() == true && !animationDisabled) {
			stopGifPlayback();
			if (!transitionBusy) {
				transitionBusy = true;
				setFlipDirection(1);
			}
		} else {
			if ((currentIndex >= 0) && (getImageCount() > 1)) {
				if ((currentIndex + 1) >= imageAdapter.getCount()) {
					currentIndex = 0;
				} else {
					currentIndex++;
				}
				FileItem below = (FileItem) imageAdapter.getItem(currentIndex);
				if (below != null) {
					try {
						showImage(below.file, currentIndex, true);
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}
		}
	}

	/**
	 * Mirror of showNextImage for the previous image; the direct path wraps index 0 to count - 1.
	 */
	private void showPreviousImage() {
		navCounter = 0;
		if (bitmapHolders[prevSlot] != null && bitmapHolders[prevSlot].isLoaded() == true && !animationDisabled) {
			stopGifPlayback();
			if (!transitionBusy) {
				transitionBusy = true;
				setFlipDirection(-1);
			}
		}

		else {
			if ((currentIndex >= 0) && (getImageCount() > 1)) {
				if ((currentIndex - 1) < 0) {
					currentIndex = imageAdapter.getCount() - 1;
				} else {
					currentIndex--;
				}
				FileItem above = (FileItem) imageAdapter.getItem(currentIndex);
				if (above != null) {
					try {
						showImage(above.file, currentIndex, true);
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}
		}
	}

	/**
	 * The animations must be set before showNext or showPrevious, because the flipper applies them
	 * at the switch. Directions other than 1 and -1 do nothing.
	 */
	private void setFlipDirection(int direction) {
		switch (direction) {
		case 1: {
			imageFlipper.setInAnimation(inAnimation);
			imageFlipper.setOutAnimation(outAnimation);
			imageFlipper.showNext();
			slideDirection = 1;
			break;
		}
		case -1: {		
			imageFlipper.setInAnimation(prevInAnimation);
			imageFlipper.setOutAnimation(prevOutAnimation);
			imageFlipper.showPrevious();
			slideDirection = -1;
			break;
		}
		}
	}

	/**
	 * The info button's visibility is the on/off state. The gallery strip is shown only when there
	 * are at least 2 images, since a single image has nothing to pick.
	 */
	private void setControlsVisible(boolean v) {
		if (v) {
			if (!infoButton.isShown()) {
				if (getImageCount() > 1) {
					gallery.setVisibility(View.VISIBLE);
				}				
				infoButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (infoButton.isShown()) {
				if (getImageCount() > 0){
					gallery.setVisibility(View.GONE);
				}				
				infoButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starting at 60, the thread sends its first hide on about the 62nd one-second tick, because
	 * it checks for a negative value before decrementing.
	 */
	private void startAutoHideTimer() {
		running = true;
		idleCounter = 60;
		autoHideThread = new ControlHideThread();
		autoHideThread.start();
	}

	/**
	 * After a reset to 3, the count reaches -1 on the fourth tick and the hide is sent on the
	 * fifth, so the controls hide about 5 seconds after the last touch.
	 */
	private void resetAutoHideTimer() {
		idleCounter = 3;
	}

	private void stopGifPlayback() {
		if (gifPlayer != null) {
			gifPlayer.stopPlayback();
			gifPlayer = null;
		}
	}

	/**
	 * An interrupt during the sleep raises InterruptedException, which the outer catch logs, and
	 * this ends the thread. That is how onDestroy stops it.
	 */
	private class ControlHideThread extends Thread {
		public ControlHideThread() {
		}

		public void run() {
			try {
				while (running) {
					if (isInterrupted()) {
						break;
					}
					Thread.sleep(1000);
					try {
						if (idleCounter < 0) {
							controlHandler.sendEmptyMessage(1);
							idleCounter = 10000;
						}
						idleCounter--;
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	};

	/**
	 * Mode 1 shows the thumbnail panel and selects the current index there, once that index is
	 * known. Any other mode shows the single image and refreshes the gallery adapter.
	 */
	private void setViewMode(int viewmode) {
		viewMode = viewmode;
		viewSwitcher.setDisplayedChild(viewMode);
		if (viewMode == 1) {
			if (currentIndex >= 0) {
				thumbnailPanel.setSelectedIndex(currentIndex);
				thumbnailPanel.refresh();
			}
		} else {
			if (imageAdapter != null) {
				imageAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Feeds the gallery strip. Creating it starts the folder scan at once. items stays empty until
	 * the scan's onPostExecute copies mediaItems into it, and the thumbnail panel receives this
	 * same items list in onResume.
	 */
	public class ImageAdapter extends BaseAdapter {
		public ArrayList items;
		private ArrayList mediaItems;
		private Context context;
		private File folder;
		public boolean imagesLoaded = false;
		private int scanCount = 0;
		private int sortState = 3;
		private float thumbWidth = 100;
		private float thumbHeight = 66.7f;
		private FileScanTask scanTask;
		/**
		 * Set by release. The next getCount call clears it and notifies observers once.
		 */
		private AtomicBoolean refreshFlag = new AtomicBoolean(false);

		public ImageAdapter(Context mContext, File folder) {
			this.context = mContext;
			this.folder = folder;

			items = new ArrayList(50);
			mediaItems = new ArrayList(50);
			// Resource id of the theme's gallery item background, or 0 when the theme does not
			// define it.
			TypedArray a = AniImageViewerActivity.this.obtainStyledAttributes(ThemeAttrs.Gallery1);			
			styleResId = a.getResourceId(0, 0);			
			a.recycle();
			// Converts the 100 by 66.7 dp thumbnail size to pixels for this screen.
			thumbWidth = (int) ScreenUtil.convertDpToPixel(context, thumbWidth);
			thumbHeight = (int) ScreenUtil.convertDpToPixel(context, thumbHeight);
			scanTask =  new FileScanTask();
			scanTask.startTask(new Void[]{null});						
		}

		/**
		 * Stops the scan, drops thumbnails and clears both lists on a separate thread, and marks
		 * the adapter for a refresh on the next count.
		 */
		public void release() {
			if (scanTask != null) {
				scanTask.stopTask();
			}			
			new Thread(){
				public void run() {
					for (int i = 0; i < items.size(); i++) {
						FileItem below = (FileItem) items.get(i);
						if (below.thumbnail != null) {
							below.thumbnail = null;						
						}	
					}
					items.clear();
					mediaItems.clear();
				};
			}.start();
			setNeedsRefresh(true);			
		}
		
		public void setNeedsRefresh(boolean v)
		{
			refreshFlag.set(v);
		}

		/**
		 * Returns the size of items; a pending refresh flag triggers exactly one
		 * notifyDataSetChanged first.
		 */
		@Override
		public int getCount() {
			if (refreshFlag.get()) {
				refreshFlag.set(false);				
				notifyDataSetChanged();
			}
			return items.size();
		}

		/**
		 * Any out-of-range position is logged and yields null, which every caller here checks.
		 */
		@Override
		public Object getItem(int position) {
			try {
				return items.get(position);
			} catch (Exception ex) {
				LogUtil.e(ex);
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		int styleResId;
		
		
		/**
		 * Reuses convertView when given. A cached thumbnail is shown at once. Otherwise the
		 * request holds a weak reference to the view, so a queued load does not keep a recycled
		 * view alive, and requests alternate between the two loaders: the cursor wraps to 0 on
		 * reaching 2, giving 0, 1, 0, 1.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = null;
			try
			{
			FileItem item = (FileItem) getItem(position);
			if (convertView == null) {
				iv = new UnExceptionImageView(context);
				iv.setLayoutParams(new Gallery.LayoutParams((int) thumbWidth, (int) thumbHeight));
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setBackgroundResource(styleResId);
				
			} else {
				iv = (ImageView) convertView;
			}
			iv.setTag(position);

			if (item != null) {
				Bitmap b = ThumbnailCache.getInstance().get(item.path);
				if (b != null) { 
					iv.setImageBitmap(b);
				} else {


					FileItem thumbRequest = new FileItem(item.file);
					thumbRequest.viewRef = new WeakReference<ImageView>(iv);
					thumbRequest.position = position;
					thumbRequest.mediaType = item.mediaType;
					if (loaderIndex >= bitmapLoaders.length) {
						loaderIndex = 0;
					}
					bitmapLoaders[loaderIndex++].enqueue(thumbRequest);
					
				}								
			}
			}
			catch(OutOfMemoryError ex)
			{
				LogUtil.e(ex);
				DeviceUtil.SystemGc();
			}
			
			return iv;
		}

		
		/**
		 * Lists the folder off the UI thread, keeps only image files in mediaItems, and hands them
		 * over to items on the UI thread.
		 */
		class FileScanTask extends CommonTask<Void, Void, Void> {
			boolean cancelled = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
			}

			/**
			 * Idempotent. It marks the scan cancelled, cancels without interrupting, and hides the
			 * title progress indicator on the UI thread unless the activity is finishing.
			 */
			public void stopTask() {
				if (!cancelled) {
					cancelled = true;
					cancel(false);
					AniImageViewerActivity.this.runOnUiThread(new Runnable(){
						public void run() {
							if (isFinishing())
								return;
							setProgressBarIndeterminateVisibility(false);
						}						
					});					
				}
				synchronized (this) {
				}
			}
			
			/**
			 * Without a sort from the intent, it builds a default FileSortOrder that sorts
			 * ascending when sortOrder is 1. Directories are skipped, and a cancel stops the loop
			 * between files.
			 */
			public void scanFiles(File[] files) {
				if (files == null || files.length == 0) {
					return;
				}
				
				if (AniImageViewerActivity.this.sortType == null)
				{
					boolean asc = AniImageViewerActivity.this.sortOrder == 1;
					AniImageViewerActivity.this.sortType = FileSortOrder.create(32, false, false, true, asc);
				}
				
				AniImageViewerActivity.this.sortType.sort(files);

				for (File f: files) {
					if (cancelled) {
						return;
					}
					FileItem fi = new FileItem(f);
					if (f.isFile()) {
						fi.type = 1;
						// only image media types are kept
						int mediaType = FileUtil.getMediaTypeOfFile(f);
						// The mask keeps bits 4 to 7, so only codes 16 to 31 pass: 17 gives 16 and
						// is kept, while 33 gives 32 and is dropped.
						if ((mediaType & 0xf0) == 16) {
							fi.mediaType = mediaType;
						} else {
							fi.mediaType = 0;
						}
						
						if (fi.mediaType != 0)
							mediaItems.add(fi);
					}
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				// An unreadable or empty folder leaves both lists empty.
				File[] files = folder.listFiles();
				if (files == null || files.length == 0) {
					return null;
				}

				if (cancelled) {
					return null;
				}
				scanFiles(files);
				if (mediaItems != null && mediaItems.size() > 0) {
					scanCount = mediaItems.size();
					// More than 50 images sets largeGallery, and 50 or fewer clears it.
					if (scanCount > 50) {
						largeGallery = true;
					} else {
						largeGallery = false;
					}

					if (cancelled) {
						return null;
					}

					sortState = 1;
					// Matches the opened file by name alone and takes the first hit, which then
					// sets the activity's currentIndex.
					for (int j = 0; j < mediaItems.size() && !cancelled; j++) {
						FileItem fi = (FileItem) mediaItems.get(j);
						if (fi.file.getName().equals(AniImageViewerActivity.this.currentFile.getName())) {
							AniImageViewerActivity.this.currentIndex = j;
							break;
						}
					}					
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				setProgressBarIndeterminateVisibility(false);
				if (!cancelled) {
					// With exactly one image, items stays empty, so the gallery gets no entries.
					// Zero images take the other branch but add nothing.
					if (mediaItems.size() == 1) {
						setControlsVisible(true);
					} else {
						items.addAll(mediaItems);
						setControlsVisible(true);
						gallery.setAdapter(imageAdapter);
						// The selection is set only for a positive index. Neighbours are preloaded
						// only when there are more than 2 items.
						if (currentIndex > 0) {
							gallery.setSelection(currentIndex);
						}
						notifyDataSetChanged();						
						if (items.size() > 2) {
							preloadPrevious();
							preloadNext();
						}
					}
					// Restarts the idle countdown from 3, so the controls shown here hide about 5
					// seconds later.
					resetAutoHideTimer();
				}
			}

		}
	}

	/**
	 * Decodes a whole GIF on its own thread, then cycles through its frames. Each frame waits its
	 * own delay, but never less than 50 ms: a delay of 20 waits 50 ms and a delay of 100 waits 100
	 * ms. Frame 1 is set through the UI thread, and later frames go to setAniGifFrame from this
	 * thread. Each instance can be started only once.
	 */
	private class GifPlayerThread extends Thread {
		private boolean running = true;
		public int kind;
		public int stage;
		private int frameIndex;
		private final int minFrameDelay = 50;
		private GifDecoder decoder;
		private String path;

		public GifPlayerThread() {
			kind = 0;
			stage = 0;
		}

		private InputStream openGifStream() {
			if (path != null) {
				try {
					return new FileInputStream(path);
				} catch (FileNotFoundException e) {
					LogUtil.e(e);
				}
			}
			return null;
		}

		/**
		 * Clearing running ends the frame loop after its current sleep. Releasing the decoder is
		 * posted to the UI thread, after the decoder is marked inactive.
		 */
		public void stopPlayback() {
			running = false;
			imageViews[currentSlot].setAniGifMode(false);
			if (decoder != null) {
				decoder.active = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						decoder.release();
					}
				});				
			}
		}

		/**
		 * Takes only the first path. Thread.start may run only once per instance, so every GIF
		 * gets a new GifPlayerThread.
		 */
		public void startPlayback(String[] paths) {
			running = true;
			path = paths[0];
			this.start();
		}

		@Override
		public void run() {

			// Returns at once if stopPlayback ran before the thread began.
			if (!running) {
				return;
			}

			try {
				kind = 0;
				stage = 0;
				decoder = new GifDecoder();
				frameIndex = 0;
				stage = 1;
				decoder.read(openGifStream());
				if (running) {
					// 2 when the decoder found an image size, 1 otherwise
					if (decoder.width != 0 && decoder.height != 0) {
						kind = 2;
					} else {
						kind = 1;
					}

					// Frames are animated only when the decoder found a size and there is more
					// than one frame; a single-frame GIF keeps the bitmap already shown.
					if (kind == 2) {
						imageViews[currentSlot].setAniGifMode(true);
						if (decoder.getFrameCount() > 1) {
							frameIndex++;
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Bitmap bmp = decoder.getFrame(frameIndex);
									imageViews[currentSlot].setImageBitmap(bmp, rotationAngle);
								}							
							});						
							while (running) {
								Thread.sleep(Math.max(decoder.getDelay(frameIndex), minFrameDelay));
								frameIndex++;
								// After the last frame, playback wraps to frame 0 and loops until
								// stopped.
								if (frameIndex >= decoder.getFrameCount()) {
									frameIndex = 0;
								}
								Bitmap bmp = decoder.getFrame(frameIndex);
								imageViews[currentSlot].setAniGifFrame(bmp);
							}
						}
					}
				}
				running = false;
			} catch (Exception e) {
				LogUtil.e(e);
				running = false;
			} catch (OutOfMemoryError e) {
				LogUtil.e(e);
				running = false;
			} finally {
				DeviceUtil.SystemGc();
			}
		}
	}

	/**
	 * Direct display: the current slot's holder is reused or created, and the image is decoded
	 * synchronously on the calling thread. If the decode throws, the view receives a null bitmap.
	 * Neighbours are then preloaded when hasImageAt(2) holds, and GIF playback restarts for ".gif"
	 * paths.
	 */
	public void showImageInternal(File file, int position, boolean setSelection, boolean forceReload) {
		navCounter = 0;
		currentFile = file;
		
		currentIndex = position;
		
		if (bitmapHolders[currentSlot] == null)
		{
			bitmapHolders[currentSlot] = new BitmapHolder(file.getAbsolutePath());
		} else {
			// Detaches the old drawable's callback before the holder is repointed to the new file.
			if (imageViews[currentSlot].getDrawable() != null) {
				imageViews[currentSlot].getDrawable().setCallback(null);
			}
			bitmapHolders[currentSlot].setPath(file.getAbsolutePath());
		}
		
		Bitmap bmp = null;
		try {
			bmp = bitmapHolders[currentSlot].loadBitmap(getApplicationContext(), maxBitmapSize);
		} catch (Exception e) {
			LogUtil.e(e);
		} 
				
		imageViews[currentSlot].setImageBitmap(bmp, rotationAngle);
		if (hasImageAt(2))
		{
			preloadPrevious();
			preloadNext();
		}
		if (setSelection) {
			gallery.setSelection(position);
		}
		
		stopGifPlayback();
		if (file.getAbsolutePath().toLowerCase().endsWith(".gif"))
		{
			gifPlayer = new GifPlayerThread();
			gifPlayer.startPlayback(new String[]{file.getAbsolutePath()});
		}
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// On API level 26 the request is dropped entirely; on other levels any exception from the
		// framework call is logged.
		if (Build.VERSION.SDK_INT != 26) {
			try {
				super.setRequestedOrientation(requestedOrientation);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Opens the details task only for files with an extension whose media type falls in the image
	 * range. Any earlier details task is stopped first.
	 */
	public void openDetail(File file)
	{
		String ext = FileUtil.getExtension(file);
		if (StringUtils.isNotNull(ext)) {
			int mediaType = FileUtil.getMediaTypeFromExtension(ext, file.getName());	
			if ((mediaType & 0xf0) == 16) {
				if (detailTask != null) {
					detailTask.stopTask();
				}
				FileItem fi = new FileItem(file);
				fi.mediaType = mediaType;
				detailTask = new DetailFileTask(this, fi);
				detailTask.startTask(new Void[]{null});				
			}
		}
	}

	public void showImage(File file, int position, boolean setSelection) {
		showImageInternal(file, position, setSelection, false);
	}

	public void nextImage() {
		showNextImage();
	}

	public void previousImage() {
		showPreviousImage();
	}

	/**
	 * Moves each control's drawing rectangle to its position in the window before testing the tap.
	 * A tap on either control shows the controls, and a tap anywhere else toggles them. The event
	 * is always reported as consumed.
	 */
	public boolean handleTapOnControls(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		resetAutoHideTimer();
		Rect galleryBounds = new Rect();
		gallery.getDrawingRect(galleryBounds);
		int[] galleryOffset = new int[2];
		gallery.getLocationInWindow(galleryOffset);
		galleryBounds.offsetTo(galleryOffset[0], galleryOffset[1]);
		Rect infoButtonBounds = new Rect();
		infoButton.getDrawingRect(infoButtonBounds);
		int[] buttonOffset = new int[2];
		infoButton.getLocationInWindow(buttonOffset);
		infoButtonBounds.offsetTo(buttonOffset[0], buttonOffset[1]);
		if (galleryBounds.contains(x, y)) {
			setControlsVisible(true);
			return true;
		}
		if (infoButtonBounds.contains(x, y)) {
			setControlsVisible(true);
			return true;
		}
		if (!infoButton.isShown()) {
			setControlsVisible(true);
		} else {
			setControlsVisible(false);
		}
		return true;
	}

	/**
	 * Sets one window flag and clears the opposite one, so exactly one is active. It then requests
	 * a layout and saves the choice in the app preferences.
	 */
	private void setFullscreen(boolean v)
	{
		if (v)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().getDecorView().requestLayout();
		AppPrefs.getInstance().setImageFullscreen(this, v);
	}

	public boolean isFullscreen()
	{
		return fullscreen;
	}

	/**
	 * Every finger-down restarts the roughly 5 second hide countdown, and the event then continues
	 * to the views as usual.
	 */
	public boolean dispatchTouchEvent(final MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			resetAutoHideTimer();
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-decodes the current image so that it is fitted to the new configuration, then
		// reapplies the language and the orientation choice.
		if (currentIndex >= 0 && hasImageAt(0)) {
			FileItem below = (FileItem) imageAdapter.getItem(currentIndex);
			if (below != null) {
				try {
					showImageInternal(below.file, currentIndex, true, true);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
		Util.changeLanguage(this);
		setOrientation(screenOrientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, which is why this comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.imageview_flip);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
		gallery = (Gallery) findViewById(R.id.gallery);
		infoButton = (ImageView) findViewById(R.id.infobtn);
		
		Intent intent = null;
		// An intent saved under "intent" takes priority over the launching intent.
		if (savedInstanceState != null){
			intent = savedInstanceState.getParcelable("intent");	
		}
		
		if (intent == null) {
			intent = getIntent();	
		}	

		// Both extras and a readable regular file are required; otherwise the activity finishes
		// before any view or thread is set up.
		if (!intent.hasExtra("showImageFilePath") || !intent.hasExtra("showImageFileDir")) {
			finish();
			return;
		}
		String filepath = intent.getStringExtra("showImageFilePath");
		String filedir = intent.getStringExtra("showImageFileDir");
		int position = intent.getIntExtra("selectedImageIndex", -1);
		sortType = (FileSortOrder)intent.getSerializableExtra("file_sort");
		File file = new File(filepath);
		if (!file.isFile() || !file.canRead()) {
			finish();
			return;
		}
		
		try
		{
			imageDir = filedir;
			currentFile = file;
			initialIndex = position;
		} catch(Exception e) {
			finish();
			return;
		}

		try {
			// A non-numeric preference leaves sortOrder at its default of 2.
			sortOrder =  Integer.parseInt(AppPrefs.getStringOr(this, "pref_img_sorts_key", String.valueOf(sortOrder)));
		} catch (Exception e)  {
			LogUtil.e(e);
		}	
		// Only sort order 2 keeps the sort from the intent; any other order lets scanFiles build
		// the default sort.
		if (sortOrder != 2) {
			sortType = null;
		}
		
		gallery.setVisibility(View.GONE);
		gallery.setSelected(true);
		gallery.setAnimationCacheEnabled(false);
		gallery.setAnimationDuration(0);
		gallery.setCallbackDuringFling(false);
		// Selecting the image already shown does nothing. Otherwise the image is loaded directly,
		// without moving the gallery selection, which the click has already set.
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (currentIndex == position)
				{
					return;
				}
				FileItem below = (FileItem) imageAdapter.getItem(position);
				if (below != null) {
					try {
						showImage(below.file, position, false);
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}
		});
		infoButton.setVisibility(View.GONE);
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentFile != null && currentFile.canRead())
				{
					openDetail(currentFile);
				}
			}
		});		
		loadingDrawable = (BitmapDrawable) getResources().getDrawable(org.dalvero.zipperplus7v2.R.drawable.file_loading_icon);
		startAutoHideTimer();
		
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

		animationDisabled = false;
		thumbnailPanel = new ThumbnailPanel(this);
		// The initial roles are current 0, next 1, previous 2, tied to the views pic0, pic1 and
		// pic2.
		currentSlot = 0;
		imageViews[currentSlot] = (ViewTouchImage)findViewById(R.id.pic0);
		nextSlot = 1;
		imageViews[nextSlot] = (ViewTouchImage)findViewById(R.id.pic1);
		prevSlot = 2;
		imageViews[prevSlot] = (ViewTouchImage)findViewById(R.id.pic2);

		imageFlipper = (ViewFlipper)findViewById(R.id.flipper);

		viewMode = Integer.parseInt(AppSettings.getInstance().screenMode);
		
		rotationAngle = AppSettings.getInstance().screenRotate;
		
		screenOrientation = AppSettings.getInstance().screenOrientation;

		setOrientation(screenOrientation);
		
		imageQuality = AppSettings.getInstance().imageQuality;
		// Quality values other than 0 and 1 keep the default of 800.
		if (imageQuality == 0)
		{
			maxBitmapSize = 800;
			if (ImageViewerApp.getInstance() != null && DeviceUtil.readAailableRam(ImageViewerApp.getInstance()) > 50)
			{
				maxBitmapSize = 1024;
			}
		} else if (imageQuality == 1)
		{
			maxBitmapSize = 2048;
		}

		// Reads the animation preference and applies it through the app's task queue instead of
		// inline in onCreate.
		ImageViewerApp.getTaskQueue().execute(new Runnable(){
			@Override
			public void run() {
				animationType = AppPrefs.getInstance().getAnimationType(AniImageViewerActivity.this, animationType);
				applyAnimationType();
			}
		});

		setViewMode(viewMode);
		// The thumbnail loaders are started here, and getView later feeds them requests.
		for (int i = 0; i < bitmapLoaders.length; i++) {
			bitmapLoaders[i] = new ThumbnailLoader(this);
			bitmapLoaders[i].start();
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * 2 means the sort passed in the intent is used; any other value makes the scan sort by the
	 * default order.
	 */
	private int sortOrder = 2;
	private FileSortOrder sortType;
	public boolean largeGallery = false;

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.imageview_menu, menu);
		return true;
	}
	
	/**
	 * Switcher child 0 means single-image mode, so send and delete act on the current file;
	 * otherwise they act on the thumbnail panel's selection. Switching to thumbnails stops any GIF
	 * first. Every item is reported as handled.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_send: {
			try {
				if (viewSwitcher.getDisplayedChild() == 0) {
					shareCurrentFile();
				}
				else {
					thumbnailPanel.shareSelected();
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			break;
		}
		case R.id.menu_delete: {
			try {
				if (viewSwitcher.getDisplayedChild() == 0) {
					deleteCurrentFile();
				}
				else {
					thumbnailPanel.deleteSelected();
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			break;
		}
		case R.id.menu_thumbnails: {
			viewMode = (viewSwitcher.getDisplayedChild() == 0) ? 1 : 0;
			if (viewMode == 1) {
				stopGifPlayback();
			}
			setViewMode(viewMode);
			break;
		}
		case R.id.menu_fullscreen: {				
			fullscreen = !fullscreen;
			setFullscreen(fullscreen);
			break;
		}
		case R.id.menu_settings: {			
			startActivity(new Intent(this, AniImageviewPreferences.class));
			break;
		}

		}
		return true;
	}

	
	/**
	 * The thumbnails item is enabled only when the adapter has items. In thumbnail mode, delete
	 * and send are made visible only when there are items.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.menu_fullscreen);
		if (fullscreen)
		{
			item.setIcon(R.drawable.file_check_icon);
		} else
			item.setIcon(org.dalvero.zipperplus7v2.R.drawable.ic_menu_toggle_holo_light);
		MenuItem viewItem = menu.findItem(R.id.menu_thumbnails);
		MenuItem delItem = menu.findItem(R.id.menu_delete);
		MenuItem sendItem = menu.findItem(R.id.menu_send);
		if (imageAdapter.getCount() > 0) {
			viewItem.setEnabled(true);
		} else {
			viewItem.setEnabled(false);
		}
		if (viewMode == 0) {
			viewItem.setTitle(R.string.menu_item_thumbnails);
			viewItem.setIcon(org.dalvero.zipperplus7v2.R.drawable.ic_menu_thumbnail);
			delItem.setVisible(true);
			sendItem.setVisible(true);
		}
		else {
			viewItem.setTitle(R.string.menu_item_gallery);
			viewItem.setIcon(org.dalvero.zipperplus7v2.R.drawable.ic_menu_gallery);
			if (imageAdapter.getCount() > 0)
			{
				delItem.setVisible(true);
				sendItem.setVisible(true);
			}
		}
		return true;
	}
		
	/**
	 * Stops the details task, the panel, the loaders, the timer thread, GIF playback and both load
	 * tasks, then releases the adapter. Resetting currentIndex to -1 makes any late preload call
	 * return at once.
	 */
	protected void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
		if (detailTask != null) {
			detailTask.stopTask();
			detailTask = null;
		}
		if (thumbnailPanel != null) {
			thumbnailPanel.release();
		}
		
		try {
			for (int i = 0; i < bitmapLoaders.length; i++) {
				if (bitmapLoaders[i] != null) {
					bitmapLoaders[i].stop(false);
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		
		// Clearing the flag before the interrupt ensures the timer loop ends even if the interrupt
		// arrives outside its sleep.
		running = false;	
		
		try {
			if (autoHideThread != null) {
				autoHideThread.interrupt();
				autoHideThread = null;
			}
		} catch (Exception ex) {		
			LogUtil.e(ex);
		}
		
		try {
			if (gifPlayer != null) {
				gifPlayer.stopPlayback();
				gifPlayer = null;
			}
		} catch (Exception ex) {
			LogUtil.e(ex);
		}
		try {
			if (currentLoadTask != null) {
				currentLoadTask.stopTask();
			}
			if (nextLoadTask != null) {
				nextLoadTask.stopTask();
			}		
		} catch(Exception ex) {
			LogUtil.e(ex);
		} finally {
			currentLoadTask = null;
			nextLoadTask = null;
		}
		
		try
		{
			if (imageAdapter != null)
			{
				imageAdapter.release();
				imageAdapter = null;
			}			
		} catch(Exception ex) {
			LogUtil.e(ex);
		}
		currentIndex = -1;
		DeviceUtil.SystemGc();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Runs while no adapter exists. The opened file is shown right away at initialIndex,
		// before the scan knows the real index. The panel receives the adapter's own items list,
		// so it sees the entries the scan adds later.
		if (imageAdapter == null) {
			try {
				showImage(currentFile, initialIndex, false);
				imageAdapter = new ImageAdapter(this, new File(imageDir));
				gallery.setAdapter(imageAdapter);
				thumbnailPanel.setItems(imageAdapter.items);
					
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleanup happens only when the activity is finishing; an ordinary pause leaves the tasks
		// running and the listener registered.
		if (isFinishing())
		{
			try {
				if (currentLoadTask != null) {
					currentLoadTask.stopTask();
				}
				if (nextLoadTask != null) {
					nextLoadTask.stopTask();
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				currentLoadTask = null;
				nextLoadTask = null;
			}
			
			try 
			{
				for (ImageView iv: imageViews)
				{
					if (iv != null && iv.getDrawable() != null)
					{
						iv.getDrawable().setCallback(null);
					}
				}
			} catch(Exception ex) {
				LogUtil.e(ex);
			}
			
			PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * Handles one key at a time. A new rotation is applied to all three slot views and saved in
	 * AppSettings. A new orientation is applied at once. A new quality changes maxBitmapSize for
	 * later decodes only. A different sort order finishes the activity.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if ("animationtype".equals(key))
		{
			ImageViewerApp.getTaskQueue().execute(new Runnable(){
				@Override
				public void run() {
					animationType = AppPrefs.getInstance().getAnimationType(AniImageViewerActivity.this, animationType);
					applyAnimationType();
				}
			});
		} else if ("screen_rotate_key".equals(key))
		{			
			int rotate = AppPrefs.getInstance().getScreenRotate(this, rotationAngle);	
			if (rotationAngle != rotate)
			{
				rotationAngle = rotate;
				final int angle = AppSettings.getInstance().screenRotate = rotationAngle;
				try {
					ViewTouchImage v = imageViews[currentSlot];
					if (v != null) {					
						v.setAngle(angle);
					}
					
					v = imageViews[prevSlot];
					if (v != null) {					
						v.setAngle(rotationAngle);
					}
					
					v = imageViews[nextSlot];
					if (v != null) {					
						v.setAngle(rotationAngle);
					}
				} catch(Exception ex) {
					LogUtil.e(ex);
				}
			}
		} else if ("screen_orientation_key".equals(key))
		{
			int orientation = AppPrefs.getInstance().getScreenOrientation(this, screenOrientation);	
			if (screenOrientation != orientation) {
				screenOrientation = orientation;				
				AppSettings.getInstance().screenOrientation = screenOrientation;
				setOrientation(screenOrientation);
			}
		} else if ("pref_image_quality_key".equals(key))
		{			
			int quality = AppPrefs.getInstance().getImageQuality(this, imageQuality);	
			if (imageQuality != quality) {
				imageQuality = quality;
				AppSettings.getInstance().imageQuality = imageQuality;
				if (imageQuality == 0)
				{
					maxBitmapSize = 800;
					if (ImageViewerApp.getInstance() != null && DeviceUtil.readAailableRam(ImageViewerApp.getInstance()) > 50)
					{
						maxBitmapSize = 1024;
					}
				} else if (imageQuality == 1)
				{
					maxBitmapSize = 2048;
				}	
			}
		} else if ("pref_img_sorts_key".equals(key))
		{
			try {
				// This local shadows the sortType field; it holds only the parsed sort order
				// number.
				int sortType =  Integer.parseInt(AppPrefs.getStringOr(this, "pref_img_sorts_key", String.valueOf(sortOrder)));
				if (sortOrder != sortType) {
					sortOrder = sortType;
					finish();
				}
			} catch (Exception e)  {
				LogUtil.e(e);
			}		
		}
	}
}
