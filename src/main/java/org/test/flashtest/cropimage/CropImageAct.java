/*
 * Lets the user pick a rectangular or circular region of an image file, optionally rotate it, and
 * save the crop as a new file or hand it back in the result intent. onCreate reads the intent
 * extras and works out a target file in a working folder kept in preferences. It then decodes a
 * downsampled bitmap into sourceBitmap and calls startCropping. startCropping shows the bitmap and
 * then runs updateCropTask, which places one default HighlightView and stores it in highlightView.
 * The save button runs saveCrop, which reads that highlight's rectangle. saveBitmap writes the
 * file, registers it in the media store and offers to share it before the activity finishes.
 */
package org.test.flashtest.cropimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.resizeimg.ImageFileHelper;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import app.dialog.DialogHelper2;
import app.image.ImageInfo;
import app.sysinfo.StorageStats;
import resolver.UriPathResolver;
import org.dalvero.zipperplus.photocalendar.fastloader.RotateBitmap;
import dialog.ResultCallback2;
import prefs.AppPrefs;

/**
 * This class provides UI for user to crop an arbitrary image. BUT it only
 * exports JPEG files.
 * 
 */
public class CropImageAct extends MonitoredActivity implements View.OnClickListener {
	private static final String TAG = "CropImage";
	/** Action of the result intent that carries the cropped bitmap inline. */
	public static final String ACTION_INLINE_DATA = "inline-data";

	private ContentResolver contentResolver;
	private String imagePath;
	private String savePath;
	/**
	 * Encoding passed to Bitmap.compress at quality 100 in saveBitmap; nothing shown assigns
	 * another value.
	 */
	private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

	// Intent extra keys.
	public static final String IMAGE_PATH = "image-path";
	public static final String SCALE = "scale";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";
	public static final String OUTPUT_X = "outputX";
	public static final String OUTPUT_Y = "outputY";
	public static final String SCALE_UP_IF_NEEDED = "scaleUpIfNeeded";
	public static final String CIRCLE_CROP = "circleCrop";
	/**
	 * The save file path.
	 */
	public static final String SAVE_PATH = "save-path";

	// These are various options can be specified in the intent.
	public Bitmap sourceBitmap;
	private CropImageView cropImageView;
	private int aspectX;
	private int aspectY;
	/**
	 * Target the crop is written to; when it stays null, saveBitmap only logs and finishes without
	 * writing.
	 */
	private Uri outputUri = null;
	private boolean circleCrop = false;
	/**
	 * Created with the activity, so posted runnables run on the UI thread's looper; the crop view
	 * and highlight are only touched from runnables posted here.
	 */
	private final Handler handler = new Handler();

	// These options specify the output image size and whether we should
	// scale the output to fit it (or just crop it).
	private int outputWidth;
	private int outputHeight;
	/**
	 * With both output sizes non-zero, true scales the crop through ImageUtil.transform; false
	 * centres it on a canvas of exactly that size without scaling.
	 */
	private boolean scaleEnabled;
	private boolean scaleUpIfNeeded = true;

	private boolean hasPendingResult = false;

	/**
	 * Handed to CropStateHolder for release in onPause.
	 */
	private final CropStateHolder.CropState cropState = new CropStateHolder.CropState();
	boolean isLoading;
	boolean isSaving;
	/**
	 * When false, saveCrop skips circle clipping, output sizing and inline return, and saves the
	 * highlight area, or the whole image if there is no highlight.
	 */
	public boolean cropEnabled = true;
	public boolean resizeEnabled = true;

	/**
	 * Folder for derived output names; filled by loadWorkingDir, and changed and persisted when
	 * the user picks a folder from the option menu.
	 */
	public String workingDir = "";

	private Button saveButton;
	private Button discardButton;
	private ImageButton rotateLeftButton;
	private ImageButton rotateRightButton;
	private ImageButton optionButton;

	@Override
	public void onCreate(Bundle icicle) {
		// Window features have to be requested before setContentView adds content, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(icicle);

		contentResolver = getContentResolver();

		setContentView(R.layout.cropimage_act);
		initViews();

		// Only shows a toast about storage; the activity carries on even when no card is present.
		checkStorage(this);

		// A failure here (for example, the folder cannot be created) shows the exception message
		// if there is one and closes the screen before any decoding.
		try {
			loadWorkingDir();
		} catch (Exception e) {
			LogUtil.e(e);
			if (e.getMessage() != null)
				ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
			finish();
			return;
		}

		Intent intent = getIntent();
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras != null) {
			// Any non-null "circleCrop" string forces a 1:1 aspect; explicit ASPECT_X/ASPECT_Y
			// extras read below still override it, because these values serve only as their
			// defaults.
			if (extras.getString("circleCrop") != null) {
				circleCrop = true;
				aspectX = 1;
				aspectY = 1;
			}

			imagePath = extras.getString(IMAGE_PATH);

			savePath = extras.getString(SAVE_PATH);
			// A caller-supplied path is used as is; otherwise a unique name in workingDir is built
			// from the source name.
			if (!TextUtils.isEmpty(savePath)) {
				outputUri = fileToUri(savePath);
			} else {
				savePath = null;
				outputUri = null;

				// Example: "photo.JPEG" becomes base "photo" with ext "jpg", "shot.png" keeps
				// "png", and "image" with no dot gets "jpg"; the base and ext then go to
				// getUniqueFileName with the folder. Any failure just leaves outputUri null.
				try {
					File selectedFile = new File(imagePath);
					String name = selectedFile.getName();
					File folder = new File(workingDir);
					File destFile = new File(folder, name);
					String outName;
					String ext;
					int ip = name.lastIndexOf(".");
					// ip > 0 means a leading dot, as in ".hidden", counts as no extension, so the
					// whole name is the base.
					if (ip > 0) {
						outName = name.substring(0, ip);
						ext = name.substring(ip + 1);
						if (!ext.equalsIgnoreCase("png"))
							ext = "jpg";
					} else {
						outName = name;
						ext = "jpg";
					}
					outName = FileUtil.getUniqueFileName(outName, "." + ext, folder);
					destFile = new File(folder, outName + "." + ext);
					savePath = destFile.getAbsolutePath();
					outputUri = Uri.fromFile(destFile);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}

			// Null on any read or decode failure, or on OutOfMemoryError, which ends the activity
			// just below.
			sourceBitmap = decodeBitmap(imagePath);
			aspectX = extras.getInt(ASPECT_X, aspectX);
			aspectY = extras.getInt(ASPECT_Y, aspectY);
			// Missing output extras read as 0, and saveCrop treats a 0 in either size as "no fixed
			// output size".
			outputWidth = extras.getInt(OUTPUT_X);
			outputHeight = extras.getInt(OUTPUT_Y);
			scaleEnabled = extras.getBoolean(SCALE, true);
			scaleUpIfNeeded = extras.getBoolean(SCALE_UP_IF_NEEDED, true);
			cropEnabled = extras.getBoolean("crop", true);
		}

		// Also reached when there were no extras at all, since sourceBitmap is then never
		// assigned.
		if (sourceBitmap == null) {
			LogUtil.d(TAG, "finish!!!");
			ToastUtil.show(this, getString(R.string.msg_failed_to_read_image), Toast.LENGTH_SHORT);

			finish();
			return;
		}

		// make UI fullscreen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Reached only with a decoded bitmap, so the code from here on can rely on sourceBitmap
		// not being null.
		startCropping();
	}

	private void initViews() {
		cropImageView = (CropImageView) findViewById(com.dalvero.myedit.R.id.image);
		cropImageView.setHostActivity(this);
		saveButton = (Button) findViewById(R.id.saveBtn);
		discardButton = (Button) findViewById(R.id.discardBtn);
		rotateLeftButton = (ImageButton) findViewById(R.id.rotateLeftBtn);
		rotateRightButton = (ImageButton) findViewById(R.id.rotateRightBtn);
		optionButton = (ImageButton) findViewById(R.id.optionBtn);

		saveButton.setOnClickListener(this);
		discardButton.setOnClickListener(this);
		rotateLeftButton.setOnClickListener(this);
		rotateRightButton.setOnClickListener(this);
		optionButton.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
				sourceBitmap.recycle();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Lets CropStateHolder drop this screen's state whenever it leaves the foreground.
		CropStateHolder.getInstance().release(cropState);
	}

	private static long getFreeSpaceMb() {
		// -2 is the sentinel showStorageStatus reads as "storage unavailable"; it is returned on
		// an exception or a negative quotient.
		long freeSpace = -2;
		try {
			double sdFreeMB = StorageStats.getFreeSpace() / 400000F;
			if (sdFreeMB >= 0)
				return (long) sdFreeMB;
		} catch (Exception e) {
			// storage state unknown
		}
		return freeSpace;
	}

	private void startCropping() {
		if (isFinishing())
			return;

		// Shows the bitmap at once so the view has an image matrix before the job computes the
		// highlight.
		cropImageView.setImageBitmapResetBase(sourceBitmap, true);

		ImageUtil.startBackgroundJob(this, null, "Please wait…", new Runnable() {
			public void run() {
				// The job thread blocks until the posted block has swapped and centred the image
				// on the UI thread, so updateCropTask reads the final image matrix.
				final CountDownLatch latch = new CountDownLatch(1);
				final Bitmap b = sourceBitmap;
				handler.post(new Runnable() {
					public void run() {
						if (b != sourceBitmap && b != null) {
							cropImageView.setImageBitmapResetBase(b, true);
							sourceBitmap.recycle();
							sourceBitmap = b;
						}
						if (cropImageView.getScale() == 1F) {
							cropImageView.center(true, true);
						}
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				// Runs on the job thread; updateCropTask posts its own UI work to the handler.
				updateCropTask.run();
			}
		}, handler);
	}

	/**
	 * Rebuilds the single default crop box for the current sourceBitmap; called after loading and
	 * after every rotation, so the box always matches the current dimensions.
	 */
	Runnable updateCropTask = new Runnable() {
		float scale = 1F;
		Matrix matrix;

		private void addDefaultHighlight() {
			HighlightView hv = new HighlightView(cropImageView);
			int width = sourceBitmap.getWidth();
			int height = sourceBitmap.getHeight();

			Rect imageRect = new Rect(0, 0, width, height);

			// Make the default size about 4/5 of the width or height
			int cropWidth = Math.min(width, height) * 4 / 5;
			int cropHeight = cropWidth;

			if (aspectX != 0 && aspectY != 0) {
				if (aspectX > aspectY) {
					cropHeight = cropWidth * aspectY / aspectX;
				} else {
					cropWidth = cropHeight * aspectX / aspectY;
				}
			}

			int x = (width - cropWidth) / 2;
			int y = (height - cropHeight) / 2;

			RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			// The last argument locks the aspect ratio only when both aspect values are non-zero.
			hv.setup(matrix, imageRect, cropRect, circleCrop, aspectX != 0 && aspectY != 0);
			// Clearing first keeps exactly one box, so after a rotation the old box is gone and
			// the size check below picks the new one.
			cropImageView.highlightViews.clear();
			cropImageView.addHighlightView(hv);
		}

		public void run() {
			// The matrix is read when run() is called, before the posted block runs, so
			// addDefaultHighlight uses that snapshot.
			matrix = cropImageView.getImageMatrix();
			handler.post(new Runnable() {
				public void run() {
					addDefaultHighlight();
					cropImageView.invalidate();
					// Focus makes the box the active one for dragging; highlightView is the field
					// saveCrop reads.
					if (cropImageView.highlightViews.size() == 1) {
						highlightView = (HighlightView) cropImageView.highlightViews.get(0);
						highlightView.setFocus(true);
					}
					if (cropImageView.getScale() == 1F) {
						cropImageView.center(true, true);
					}
				}
			});
		}
	};

	/**
	 * Null until updateCropTask's posted block has run; saveCrop quietly does nothing if Save is
	 * pressed earlier while cropping is enabled.
	 */
	HighlightView highlightView;

	/**
	 * Builds the output bitmap from the highlight rectangle in sourceBitmap coordinates, applies
	 * the circle mask and output sizing, then returns it inline or hands it to saveBitmap through
	 * ImageUtil.startBackgroundJob; isSaving blocks a second press.
	 */
	private void saveCrop() {
		if (isSaving)
			return;
		if (highlightView == null || !cropEnabled) {
			if (!cropEnabled) {
				isSaving = true;

				// Without a highlight, the full image bounds are used, so the "crop" is a full
				// copy.
				Rect r = highlightView != null ? highlightView.getCropRect() : new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

				int width = r.width();
				int height = r.height();

				final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);

				Rect dstRect = new Rect(0, 0, width, height);
				Paint paint = new Paint();
				paint.setDither(true);
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				canvas.drawBitmap(sourceBitmap, r, dstRect, paint);

				ImageUtil.startBackgroundJob(this, null, getString(R.string.saving_image), new Runnable() {
					public void run() {
						saveBitmap(result);
					}
				}, handler);
			}
			return;
		}
		isSaving = true;

		// Drawing into a new ARGB_8888 bitmap of the rect's size gives a 1:1 copy of that region
		// with transparency available for the circle mask.
		Rect r = highlightView.getCropRect();

		int width = r.width();
		int height = r.height();

		Bitmap croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(croppedImage);

		Rect dstRect = new Rect(0, 0, width, height);
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawBitmap(sourceBitmap, r, dstRect, paint);

		if (circleCrop) {
			// OK, so what's all this about?
			// Bitmaps are inherently rectangular but we want to return
			// something that's basically a circle. So we fill in the
			// area around the circle with alpha. Note the all important
			// PortterDuff.Mode.CLEAR.
			Canvas c = new Canvas(croppedImage);
			Path p = new Path();
			// The radius is half the width, so the circle touches the left and right edges;
			// DIFFERENCE limits the clear to the area outside it, leaving those pixels
			// transparent.
			p.addCircle(width / 2F, height / 2F, width / 2F, Path.Direction.CW);
			c.clipPath(p, Region.Op.DIFFERENCE);
			c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
		}

		/* If the output is required to a specific size, create an new image
         * with the cropped image in the center and the extra space filled. 
		 */
		if (outputWidth != 0 && outputHeight != 0) {
			// transform may return the same bitmap, so the original is recycled only when a new
			// one came back.
			if (scaleEnabled) {
				Bitmap b = ImageUtil.transform(new Matrix(), croppedImage, outputWidth, outputHeight, scaleUpIfNeeded);
				if (croppedImage != b)
					croppedImage.recycle();
				croppedImage = b;
			} else {
				// RGB_565 has no alpha, so any transparent circle corners are lost in this branch,
				// and it redraws from sourceBitmap rather than from the masked crop.
				Bitmap b = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.RGB_565);
				canvas = new Canvas(b);

				Rect srcRect = highlightView.getCropRect();
				Rect dstRect1 = new Rect(0, 0, outputWidth, outputHeight);

				// Example: for a 600x400 crop and 300x300 output, dx = 150 and dy = 50, so the
				// source is inset to its centre 300x300; for an 800x500 output, dx = -100 and dy =
				// -50, so the destination is inset by 100 and 50 instead.
				int dx = (srcRect.width() - dstRect1.width()) / 2;
				int dy = (srcRect.height() - dstRect1.height()) / 2;

				/* If the srcRect is too big, use the center part of it. */
				srcRect.inset(Math.max(0, dx), Math.max(0, dy));

				/* If the dstRect is too big, use the center part of it. */
				dstRect1.inset(Math.max(0, -dx), Math.max(0, -dy));

				/* Draw the cropped bitmap in the center */
				canvas.drawBitmap(sourceBitmap, srcRect, dstRect1, null);

				/* Set the cropped bitmap as the new bitmap */
				croppedImage.recycle();
				croppedImage = b;
			}
		}

		/* If the CropImage caller had requested the cropped image as the return (inline)
         * data, embed the bitmap into the intent.
         * 
         * supported android default implementation 
         * Otherwise, save the cropped result bitmap to the source URI. 
         */
		Bundle extras = getIntent().getExtras();
		// The caller asks for inline data either by passing a "data" parcelable or by setting
		// "return-data" true; then nothing is written to disk.
		if (extras != null && (extras.getParcelable("data") != null || extras.getBoolean("return-data"))) {
			Bundle myExtras = new Bundle();
			myExtras.putParcelable("data", croppedImage);

			setResult(RESULT_OK, new Intent().setAction(ACTION_INLINE_DATA).putExtras(myExtras));
			finish();
			return;
		}

		// A final copy is needed because the runnable captures it while croppedImage is reassigned
		// above.
		final Bitmap b = croppedImage;
		ImageUtil.startBackgroundJob(this, null, getString(R.string.saving_image), new Runnable() {
			public void run() {
				saveBitmap(b);
			}
		}, handler);
	}

	/**
	 * The stored preference wins; an empty value falls back to a "Resized" folder under DCIM on
	 * external storage, and the folder is created if it is missing.
	 */
	private void loadWorkingDir() {
		workingDir = AppPrefs.getStringOr(this, "pref_imagesize_working_dir", workingDir);

		if (TextUtils.isEmpty(workingDir) || workingDir.length() == 0)
			workingDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Resized").getAbsolutePath();
		FileUtil.createFolderIfNoExist(new File(workingDir));
	}

	private void saveWorkingDir() {
		ImageViewerApp.getTaskExecutor().execute(new Runnable() {
			public void run() {
				if (isFinishing())
					return;
				AppPrefs.setStringPref(CropImageAct.this, "pref_imagesize_working_dir", workingDir);
			}
		});
	}

	/**
	 * Decodes in two passes: first reading only bounds, then decoding with a power-of-two sample
	 * size, so the result is near 2048 pixels on its long side for large images and at least 300
	 * on its short side for small ones.
	 */
	private Bitmap decodeBitmap(String path) {
		Bitmap bitmap = null;
		Uri uri = fileToUri(path);
		InputStream is = null;
		try {

			is = contentResolver.openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode allocates no pixels; the stream is then reopened because the
			// first pass has consumed it.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			is.close();

			int w = options.outWidth;
			int h = options.outHeight;
			int MAX_DIM = 2048;
			int scaleFactor = 1;
			// Example: for 5000x3000, 2048/5000 = 0.4096, and log(0.4096)/log(0.5) ≈ 1.29, which
			// rounds to 1, so inSampleSize = 2 and the image decodes at 2500x1500.
			if (w > MAX_DIM || h > MAX_DIM) {
				scaleFactor = (int) Math.pow(
						2,
						(int) Math.round(Math.log(MAX_DIM / (double) Math.max(h, w)) / Math.log(0.5)));
			}

			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inSampleSize = scaleFactor;

			is = contentResolver.openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
			is.close();

			// Small images are scaled up so that the shorter side is 300 pixels
			if (options.outHeight < 300 && options.outWidth < 300) {
				// Example: for 200x150, scale = 300/150 = 2, giving 400x300; sampling is 1 here,
				// so the original bounds equal the decoded size.
				float scale = 300F / Math.min(options.outHeight, options.outWidth);
				bitmap = Bitmap.createScaledBitmap(bitmap, (int) (options.outWidth * scale), (int) (options.outHeight * scale), true);
			}
			return bitmap;

		} catch (FileNotFoundException e) {
			LogUtil.e(TAG, "file " + path + " not found");
		} catch (IOException e) {
			LogUtil.e(TAG, "file " + path + " not found");
		} catch (Exception e) {
			LogUtil.e(e);
		} catch (OutOfMemoryError e) {
			LogUtil.e(e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				// ignore
			}
		}
		return null;
	}

	private Uri fileToUri(String path) {
		return Uri.fromFile(new File(path));
	}

	/**
	 * Writes the bitmap to outputUri, then either shows the completion dialog, which finishes
	 * later, or sets a result and finishes now; the bitmap is recycled on every exit path that
	 * reaches the end.
	 */
	private void saveBitmap(Bitmap bitmap) {
		if (outputUri != null) {
			// Parent folders are made from the resolved file path because openOutputStream does
			// not create missing directories.
			String convertedFile = UriPathResolver.getPath(ImageViewerApp.getInstance(), outputUri);
			File f = new File(convertedFile);
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			OutputStream outputStream = null;
			boolean saved = false;
			try {
				outputStream = contentResolver.openOutputStream(outputUri);
				if (outputStream != null) {
					// compress returns false on an encoding failure, and a null stream also leaves
					// saved false.
					saved = bitmap.compress(compressFormat, 100, outputStream);
				}
			} catch (IOException ex) {
				LogUtil.e(ex);
			} catch (OutOfMemoryError e) {
				LogUtil.e(e);
			} finally {
				ImageUtil.closeSilently(outputStream);
			}
			// A crop that could not be written ends the screen as cancelled, not as saved.
			if (!saved) {
				setResult(RESULT_CANCELED);
				if (!bitmap.isRecycled())
					bitmap.recycle();
				finish();
				return;
			}
			try {
				// When the file exists, the dialog path returns early, so no RESULT_OK is set and
				// the screen ends from the dialog callback.
				final ImageInfo imgInfo = new ImageInfo(f);
				if (imgInfo.file.exists()) {
					if (resizeEnabled) {
						String[] nameAndExt = FileUtil.splitNameAndExtension(imgInfo.file);
						long adjustedTime = System.currentTimeMillis();
						// The name part without its extension and the current time are passed to
						// the media store insert.
						ImageFileHelper.insertIntoMediaStore(getContentResolver(), nameAndExt[0], imgInfo.file, adjustedTime, imgInfo);
					}
					runOnUiThread(new Runnable() {
						public void run() {
							if (isFinishing())
								return;
							String title = getString(R.string.convert_completed);
							StringBuilder msg = new StringBuilder();
							msg.append(String.format(getString(R.string.msg_imagefile_converted),
									imgInfo.file.getAbsolutePath()));
							// Either answer finishes the activity; "yes" first sends the saved
							// file to another app.
							DialogHelper2.showYesNoDialog(CropImageAct.this, title, msg.toString(), new ResultCallback2() {
								public void run(Boolean result) {
									if (result) {
										ArrayList<File> fileList = new ArrayList<File>();
										fileList.add(imgInfo.file);
										Util.sendFileToOtherApp(CropImageAct.this, fileList, "");
									}
									finish();
								}

								@Override
								public void run(Object result) {
									run((Boolean) result);
								}
							});
						}
					});

					// Safe to recycle here because the dialog only needs imgInfo.file, not the
					// pixels.
					if (!bitmap.isRecycled())
						bitmap.recycle();
					return;
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			// Reached when the written file is missing or ImageInfo throws; the result intent's
			// action carries the output URI string.
			Intent intent = new Intent(outputUri.toString());
			Bundle extras = new Bundle();
			setResult(RESULT_OK, intent.putExtras(extras));
		} else {
			LogUtil.e(TAG, "not defined image url");
		}
		if (!bitmap.isRecycled())
			bitmap.recycle();
		finish();
	}

	private void checkStorage(Activity activity) {
		long freeSpaceMb = getFreeSpaceMb();
		showStorageStatus(activity, freeSpaceMb);
	}

	private void showStorageStatus(Activity activity, long freeSpaceMb) {
		String status = null;
		// -2 comes from getFreeSpaceMb's sentinel; MEDIA_CHECKING tells a card still being
		// prepared apart from an absent one.
		if (freeSpaceMb == -2) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_CHECKING.equals(state)) {
				status = "Preparing card";
			} else {
				status = "No storage card";
			}
		} else if (freeSpaceMb < 1L) {
			status = "Not enough space";
		}
		if (status != null) {
			ToastUtil.show(activity, status, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Discard cancels; Save and both rotate buttons log OutOfMemoryError, and Save also shows the
	 * error message in a toast instead of crashing.
	 */
	public void onClick(View v) {
		if (discardButton == v) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (saveButton == v) {
			try {
				saveCrop();
			} catch (Exception e) {
				LogUtil.e(e);
				ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
			} catch (OutOfMemoryError e) {
				LogUtil.e(e);
				ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
			}
		} else if (rotateLeftButton == v) {
			try {
				// If rotate throws OutOfMemoryError, sourceBitmap stays unassigned, so the old
				// image remains in use.
				Bitmap oldBitmap = sourceBitmap;
				sourceBitmap = ImageUtil.rotate(oldBitmap, -90);
				// The pixels are already rotated, so the wrapper gets rotation 0.
				RotateBitmap b = new RotateBitmap(sourceBitmap, 0);
				cropImageView.setImageRotateBitmapResetBase(b, true);
				if (oldBitmap != sourceBitmap && !oldBitmap.isRecycled()) {
					oldBitmap.recycle();
				}
				// Called directly on the UI thread; it reads the new matrix and posts the rebuild
				// of the crop box.
				updateCropTask.run();
			} catch (OutOfMemoryError e) {
				LogUtil.e(e);
			}
		} else if (rotateRightButton == v) {
			try {
				Bitmap oldBitmap = sourceBitmap;
				sourceBitmap = ImageUtil.rotate(oldBitmap, 90);
				RotateBitmap b = new RotateBitmap(sourceBitmap, 0);
				cropImageView.setImageRotateBitmapResetBase(b, true);
				if (oldBitmap != sourceBitmap && !oldBitmap.isRecycled()) {
					oldBitmap.recycle();
				}
				updateCropTask.run();
			} catch (OutOfMemoryError e) {
				LogUtil.e(e);
			}
		} else if (optionButton == v) {
			// The single menu entry opens the folder chooser starting at workingDir.
			AlertDialog.Builder b = new RoundCornerAlertBuilder(this);
			b.setTitle(R.string.option);
			String[] items = { getString(R.string.img_res_save_folder) };
			b.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					switch (which) {
					case 0:
						chooseOutputFolder(workingDir);
						break;
					}
				}
			});
			b.create().show();
		}
	}

	/**
	 * The parameter shadows the savePath field, so only the starting folder changes here; an empty
	 * value starts from a Temp folder on external storage.
	 */
	private void chooseOutputFolder(String savePath) {
		if (TextUtils.isEmpty(savePath) || savePath.length() == 0)
			savePath = Environment.getExternalStorageDirectory() + "/Temp";
		File initDir = new File(savePath);
		FileUtil.createFolderIfNoExist(initDir);
		CmdBrowserDialog.createDialogWithOptions(
				this,
				getString(R.string.img_res_save_folder),
				initDir.getAbsolutePath(),
				4,
				"",
				false, false, new ResultCallback2() {
					@Override
					public void run(Object result) {
						run((String[]) result);
					}

					public void run(String[] result) {
						if (result != null && result.length >= 1) {
							try {
								File selectedFolder = new File(result[0]);
								// A folder that is missing, is not a directory, or cannot be
								// written is rejected with a toast, and all state stays unchanged.
								if (!selectedFolder.exists() || !selectedFolder.isDirectory() || !selectedFolder.canWrite()) {
									ToastUtil.show(CropImageAct.this, getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
									return;
								}
								workingDir = selectedFolder.getAbsolutePath();
								// Keeps the already chosen file name but moves the target into the
								// new folder; the preference is saved off the UI thread.
								if (outputUri != null) {
									File f = new File(outputUri.getPath());
									File dst = new File(selectedFolder, f.getName());
									outputUri = Uri.fromFile(dst);
								}
								saveWorkingDir();
							} catch (Exception e) {
								LogUtil.e(e);
								if (null != e.getMessage())
									ToastUtil.show(CropImageAct.this, e.getMessage(), Toast.LENGTH_SHORT);
								return;
							}
						}
					}
				});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's language settings after a configuration change.
		Util.changeLanguage(this);
	}
}
