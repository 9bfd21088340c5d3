/*
 * Builds home-screen shortcuts for files and folders and also serves as the screen those shortcuts
 * open. createShortcutIntent picks a label, a fallback drawable and, where possible, a bitmap
 * thumbnail from the item's media type, then wraps a click intent in launcher shortcut extras; on
 * API 26 and later, when pinning is supported, it also fills out[0] with the data
 * requestPinShortcut needs. Items without a built-in viewer get a click intent that reopens this
 * activity, whose onCreate forwards the start directory, browser root and launch file name to
 * ScrollMain. ShortcutManager is reached through reflection, and any failure there is logged
 * rather than thrown.
 */
package org.test.flashtest.bookmark;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Method;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThumbnailUtilEx;
import org.test.flashtest.util.Urix;
import org.test.flashtest.util.Util;

import model.FileItem;

public class ShortcutActivity extends MyActivity {
	private final static String TAG = "ShortcutActivity";
	/**
	 * Replaced with the launcher's large icon size on each createShortcutIntent call; 200 holds
	 * only until the first call.
	 */
	private static int iconSize = 200;

	/**
	 * Holder passed back through the out array so the caller can later call requestPinShortcut
	 * with its label, bitmap and intent.
	 */
	public static class PinnedShortcut {
		public PinnedShortcut(String label, int iconRes, Bitmap icon, Intent clickIntent, String path) {
			this.label = label;
			this.iconRes = iconRes;
			this.icon = icon;
			this.intent = clickIntent;
			this.path = path;
		}
		public String label;
		public int iconRes;
		public Bitmap icon;
		public Intent intent;
		public String path;
	}

	public static boolean isShortcutPinSupported(Context context) {
		try {
			// Where the class or method does not exist, or the call fails, the exception is logged
			// and false is returned.
			Class<?> shortcutManagerClass = Class.forName("android.content.pm.ShortcutManager");
			Object shortcutManager = context.getApplicationContext().getSystemService(shortcutManagerClass);
			Method isRequestPinShortcutSupportedMethod = shortcutManagerClass.getMethod("isRequestPinShortcutSupported");
			return (Boolean) isRequestPinShortcutSupportedMethod.invoke(shortcutManager);
		} catch (Exception e) {
			LogUtil.e(TAG, "Error checking if RequestPinShortcut is supported:", e);
			return false;
		}
	}
	
	/**
	 * When pinning applies, out needs at least one slot; non-folder items need fitem.file to have
	 * a parent directory.
	 */
	public static Intent createShortcutIntent(final Context context, FileItem fitem, final String browserRoot, PinnedShortcut[] out) {
		String file = null;
		String dir = null;

		file = fitem.path;
		// Items of type 2 use their own path as the start directory and get the folder icon; all
		// others use their parent directory.
		dir = fitem.type == 2 ? file : fitem.file.getParentFile().getAbsolutePath();

		Intent intent = null;
		// "/sdcard/Music/song.mp3" gives "song.mp3"; a path without "/" keeps the whole string
		// because lastIndexOf returns -1.
		String shortcutLabel = file.substring(file.lastIndexOf("/") + 1);
		Bitmap icon = null;
		int iconRes = R.drawable.shortcut_file;

		ActivityManager activityManager = (ActivityManager) ImageViewerApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		// Thumbnails below are scaled to this launcher size.
		iconSize = activityManager.getLauncherLargeIconSize();
		if (fitem.type == 2) {
			iconRes = R.drawable.shortcut_open_folder;
		} else {
			// the upper bits of fileType select the file category
			switch (fitem.mediaType & 0xf0) {
				case 16:
					// Image items get both a thumbnail and the internal viewer as click intent, so
					// the shortcut opens the viewer directly instead of going through this
					// activity.
					icon = BitmapUtil.rescaleCenterCropAndRotateBitmap(ImageViewerApp.getInstance(), fitem.path, iconSize);
					intent = Util.getInternalImgViewer(context, fitem.file);
					iconRes = R.drawable.file_img_icon_96;
					break;
				case 64:
					icon = ThumbnailUtilEx.createVideoThumbnail(file);
					iconRes = R.drawable.file_movie_icon_96;
					break;
				case 48:
					icon = ThumbnailUtilEx.createAudioThumbnail(fitem.path, iconSize, iconSize);
					iconRes = R.drawable.file_audio_icon_96;
					break;
				case 80:
				case 128:
					iconRes = R.drawable.file_archive_icon_96;
					break;
				case 96:
					// The inner switch uses the full value: 101 & 0xf0 is 96, so 101 reaches the
					// outer 96 case and then selects R.drawable.shortcut_word here.
					switch (fitem.mediaType) {
						case 96:
							intent = Util.getInternalTxtViewer(context, fitem.file);
							iconRes = R.drawable.file_doc_icon_96;
							break;
						case 101:
							iconRes = R.drawable.shortcut_word;
							break;
						case 103:
							iconRes = R.drawable.shortcut_xls;
							break;
						case 102:
							iconRes = R.drawable.shortcut_ppt;
							break;
						default:
							iconRes = R.drawable.file_doc_icon_96;
							break;
					}
					break;
				default:
					// Values without their own upper-bit case are compared exactly; 35 & 0xf0 is
					// 32, which has no case, so 35 lands here and takes the APK branch.
					if (fitem.mediaType == 33) {
						iconRes = R.drawable.file_pdf_icon_96;
					} else if (fitem.mediaType == 32) {
						iconRes = R.drawable.file_swf_icon_96;
					} else if (fitem.mediaType == 145) {
						iconRes = R.drawable.file_torrent_icon_96;
					} else if (fitem.mediaType == 146) {
						iconRes = R.drawable.file_cc_icon_96;
					} else if (fitem.mediaType == 35) {
						iconRes = R.drawable.file_apk_icon_96;
						try {
							PackageInfo info = context.getPackageManager().getPackageArchiveInfo(fitem.path, 0);
							if (info != null) {
								if (info.applicationInfo != null) {
									if (info.applicationInfo.publicSourceDir == null) {
										// Gives the package manager a path to load the archive's
										// icon resources from when the parsed info has none.
										info.applicationInfo.publicSourceDir = fitem.path;
									}
									Drawable dr = context.getPackageManager().getApplicationIcon(info.applicationInfo);
									Bitmap bm = null;
									if (dr instanceof BitmapDrawable) {
										bm = ((BitmapDrawable) dr).getBitmap();
									} else {
										// Drawables that are not bitmaps are rendered into a new
										// ARGB_8888 bitmap of their intrinsic size.
										bm = Bitmap.createBitmap(dr.getIntrinsicWidth(), dr.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
										Canvas canvas = new Canvas(bm);
										dr.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
										dr.draw(canvas);
									}
									icon = bm;
									if (bm != null && !bm.isRecycled()) {
										icon = BitmapUtil.getResizeBitmap(bm, iconSize);
										// The source bitmap is recycled only when it was drawn
										// here and resizing produced a different bitmap.
										if (icon != bm && !(dr instanceof BitmapDrawable)) {
											bm.recycle();
										}
									}
								}
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					} else if (Util.isSupportedCodeFile(fitem.name)) {
						iconRes = R.drawable.shortcut_code;
					} else {
						iconRes = R.drawable.shortcut_file;
					}
					break;
			}
		}
		// Thumbnails larger than 1024 * 1024 as reported by getSizeOfBitmap are dropped, so the
		// resource icon is used instead.
		if (icon != null && BitmapUtil.getSizeOfBitmap(icon) > 1024 * 1024) {
			icon = null;
		}

		if (intent == null) {
			// Fallback click intent reopens this activity with the directory and root; NO_HISTORY
			// and EXCLUDE_FROM_RECENTS keep it off the back stack and the recents list, and type 1
			// items also pass their name as the launch file.
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(context, ShortcutActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("browserroot", browserRoot);
			intent.putExtra("startpath", dir);
			if (fitem.type == 1) {
				intent.putExtra("lauchfile", fitem.name);
			}
		}

		Intent shortcut = new Intent();

		// 이 쇼트컷을 클릭할 때 호출될 인텐트를 전달한다.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

		// 바로가기에 보여질 이름을 전달한다.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutLabel);

		// 바로가기 아이콘을 작성한다.
		if (icon != null && !icon.isRecycled()) {
			// A usable bitmap is sent directly; otherwise the launcher gets a reference to
			// iconRes.
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		} else {
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconRes));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (isShortcutPinSupported(context)) {
				// Pinning takes a bitmap, so the resource icon is decoded when no thumbnail
				// exists; out[0] is left untouched when pinning does not apply.
				if (icon == null && iconRes > 0) {
					icon = BitmapFactory.decodeResource(context.getResources(), iconRes);
				}
				out[0] = new PinnedShortcut(shortcutLabel, iconRes, icon, intent, Urix.fromFile(fitem.file, shortcut).getPath());
			}
		}
		return shortcut;
	}

	/**
	 * Builds a ShortcutInfo with the given id, the label as both short and long label, the bitmap
	 * icon and the click intent, then asks ShortcutManager to pin it with no callback
	 * IntentSender.
	 */
	public static void requestPinShortcut(Context context, String shortcutLabel, Bitmap icon, String shortcutId, Intent intent) {
		context = context.getApplicationContext();
		try {
			Class<?> shortcutManagerClass = Class.forName("android.content.pm.ShortcutManager");
			Object shortcutManager = context.getApplicationContext().getSystemService(shortcutManagerClass);
			Class<?> shortcutBuilderManagerClass = Class.forName("android.content.pm.ShortcutInfo$Builder");
			Object shortcutBuilder = shortcutBuilderManagerClass.getDeclaredConstructor(Context.class, String.class).newInstance(context, shortcutId);
			// Customize the builder object
			shortcutBuilderManagerClass.getMethod("setShortLabel", CharSequence.class).invoke(shortcutBuilder, shortcutLabel);
			shortcutBuilderManagerClass.getMethod("setLongLabel", CharSequence.class).invoke(shortcutBuilder, shortcutLabel);
			shortcutBuilderManagerClass.getMethod("setIcon", Icon.class).invoke(shortcutBuilder, Icon.createWithBitmap(icon));
			shortcutBuilderManagerClass.getMethod("setIntent", Intent.class).invoke(shortcutBuilder, intent);
			Object shortcutInfo = shortcutBuilderManagerClass.getMethod("build").invoke(shortcutBuilder);
			Class<?> shortcutInfoClass = Class.forName("android.content.pm.ShortcutInfo");
			Method shortcutRequestPinShortcutMethod = shortcutManager.getClass().getMethod("requestPinShortcut", shortcutInfoClass, IntentSender.class);
			shortcutRequestPinShortcutMethod.invoke(shortcutManager, shortcutInfo, null);
		} catch (Exception e) {
			LogUtil.e(TAG, "Error adding shortcut with ShortcutManager:", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String dir = getIntent().getStringExtra("startpath");
		String root = getIntent().getStringExtra("browserroot");
		String launchName = getIntent().getStringExtra("lauchfile");
		// Both start path and browser root are required; without either, the activity just
		// finishes.
		if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(root)) {
			finish();
			return;
		}

		// Forwards the shortcut's extras to the main screen, adding the launch file only when it
		// is set.
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ScrollMain.class);
		intent.putExtra("startpath", dir);
		intent.putExtra("browserroot", root);
		if (StringUtils.isNotNull(launchName)) {
			intent.putExtra("lauchfile", launchName);
		}
		startActivity(intent);
	}
}
