/*
 * Loads a photo from the camera, a gallery picker or a content chooser, shows it in a zoomable
 * TouchImageView, and reports the color under a touch point or a joystick-driven cursor.
 * onActivityResult or the first global layout calls loadSelectedImage, which reads a rotation
 * angle and loads the bitmap asynchronously through ImageLoader. Touches and joystick moves both
 * go through pickColorAt, which samples the pixel, updates the shared currentColor, moves the
 * target marker and calls updateColorDisplay. photoUri, currentColor and the pick position are
 * shared across these paths, and photoUri and the color survive recreation through the saved
 * instance state.
 */
package org.test.flashtest.viewer.colorpicker;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import resolver.UriPathResolver;
import comic.DialogItem;
import settings.AppSettings;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import gallery.color.ColorMatcher;
import imagetools.ImagePixelUtil;

import org.dalvero.colormixer.ColorMixerActivity;
import org.dalvero.rgbmixer.RgbMixerMainActivity;
import org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.SimulateUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Urix;
import org.test.flashtest.util.Util;
import org.test.flashtest.viewer.colorpicker.view.JoystickView;

import app.image.DisplayOptions;
import app.image.ImageLoader;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class PhotoColorPickerActivity extends GalaxyMenuAppCompatActivity {
	private static String TAG = "PhotoColorPickerActivity";
	private TouchImageView imageView;
	private ImageView pickerTargetView;
	private Toolbar toolbar;
	private JoystickView joystickView;
	private TextView colorNameView, ralView, rgbView, hexText;
	private ImageView colorSwatchView;
	/**
	 * Created on the first successful pick or restored from the saved "rgb" value, then reused
	 * through setColor; updateColorDisplay reads it without a null check, so it must be set before
	 * that method runs.
	 */
	private ColorMatcher currentColor = null;
	/**
	 * Set before the camera launches, from a picker result, or from saved state; loadSelectedImage
	 * always reads the image from this field.
	 */
	private Uri photoUri;
	private String[] colorNames;
	private DisplayOptions displayOptions;

	/**
	 * Degrees handed to fitImageMatrix, which applies them as a rotation about the view centre
	 * after scaling and centring.
	 */
	private int rotation = 0;
	/**
	 * Held in the image view's coordinates as passed to pickColorAt; the joystick handler moves
	 * these and clamps them to the view's bounds.
	 */
	private int pickX = 0, pickY = 0;// absolute x and y inside image

	/**
	 * Makes the initial fit and the simulated centre touch in onWindowFocusChanged run only on the
	 * first focus gain.
	 */
	private boolean touchSimulated = false;

	/**
	 * Direction and start time of the current joystick push; holding one direction longer makes
	 * each step larger.
	 */
	private int lastJoystickDirection = 0;

	private long lastJoystickTime = 0;

	/**
	 * Returns null when the target folder can't be created; otherwise a not-yet-written JPEG path
	 * whose name carries a seconds-resolution timestamp formatted in the US locale.
	 */
	private static File createImageFile() {
		String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures";
		File path = new File(FileUtil.getExternalStoragePublicDirectoryEx(Environment.DIRECTORY_PICTURES, baseDir), "Zipper");
		if (path.exists() == false) {
			if (path.mkdirs() == false) {
				LogUtil.e(TAG, "failed to create directory");
				return null;
			}
		}
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File image = new File(path.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		return image;
	}

	/**
	 * A NullPointerException while building the file or the URI yields null, which
	 * startCameraCapture reports as storage that can't be written.
	 */
	private Uri createOutputUri(Intent intent) {
		try {
			File file = createImageFile();
			return Urix.fromFile(file, intent);
		} catch (NullPointerException e) {
			return null;
		}
	}

	// fits image inside the given view, keeping its original aspect ratio
	private void fitImageMatrix(int rotation) {
		Matrix matrix = new Matrix();
		float[] values = new float[9];
		matrix.getValues(values);

		// image view size
		int viewWidth = imageView.getWidth();
		int viewHeight = imageView.getHeight();

		// image given
		Drawable d = imageView.getDrawable();
		if (d == null)
			return;
		int origWidth = d.getIntrinsicWidth();
		int origHeight = d.getIntrinsicHeight();
		float actualWidth = (float) origWidth;
		float actualHeight = (float) origHeight;

		values[Matrix.MTRANS_X] = 0;
		values[Matrix.MTRANS_Y] = 0;

		// Portrait images, taller than wide, are first scaled to the view height and all others to
		// the view width. Example: a 4000x3000 image in a 1080x1920 view gets scale 0.27, so it is
		// 1080x810 and is later shifted down by 960 - 405 = 555.
		boolean flipAxes = false;
		if (origWidth<origHeight) flipAxes = true;

		// in case scale is not set yet:
		if (!flipAxes) {
			values[Matrix.MSCALE_X] = viewWidth / actualWidth;
			values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];
		}
		if (flipAxes) {
			values[Matrix.MSCALE_Y] = viewHeight / actualHeight;
			values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y];
		}

		// adapt width and height
		int width = (int) (actualWidth * values[Matrix.MSCALE_X]);
		int height = (int) (actualHeight * values[Matrix.MSCALE_Y]);

		// If the first fit overflows the other dimension, the image is refitted to that one so it
		// fits both. Example: a 3000x4000 image in a 1080x1920 view first gets 0.48 and is 1440
		// wide, so it is refitted to 0.27 and becomes 810x1080, centred with offsets 135 and 420.
		if (width > viewWidth) {
			values[Matrix.MSCALE_X] = viewWidth / actualWidth;
			values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];
		}
		if (height > viewHeight) {
			values[Matrix.MSCALE_Y] = viewHeight / actualHeight;
			values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y];
		}

		width = (int) (actualWidth * values[Matrix.MSCALE_X]);
		height = (int) (actualHeight * values[Matrix.MSCALE_Y]);

		// align if smaller than screen
		if (width < viewWidth) {
			values[Matrix.MTRANS_X] = viewWidth / 2f - width / 2f;
		}
		if (height < viewHeight) {
			values[Matrix.MTRANS_Y] = viewHeight / 2f - height / 2f;
		}

		matrix.setValues(values);

		// The rotation is applied after scaling and centring, about the view centre; the integer
		// division can drop half a pixel on odd sizes.
		matrix.postRotate(rotation, viewWidth/2, viewHeight/2);
		imageView.setImageMatrix(matrix);
	}

	/**
	 * Accepts null; close errors are only logged so that callers in loader callbacks never throw.
	 */
	private static void closeDescriptor(ParcelFileDescriptor pfd) {
		if (pfd == null) return;
		try {
			pfd.close();
		} catch (IOException e) {
			LogUtil.e(e);
		}
	}

	/**
	 * When the URI resolves to a file path, the angle is read from that path and the loader
	 * fetches by URI string. Otherwise a read-only descriptor is opened, and the angle comes from
	 * the descriptor on SDK 24 and above or from the URI below that. The image is then decoded
	 * from the open descriptor.
	 */
	private void loadSelectedImage() throws FileNotFoundException {
		FileDescriptor fd = null;
		ParcelFileDescriptor pfd = null;

		// -1 marks "no angle read"; it still reaches the view through Math.abs.
		int angle = -1;
		try {
			String rpath = UriPathResolver.getPath(this, photoUri);
			if (StringUtils.isNotNull(rpath)) {
				angle = ImageUtils.getImageValidAngle(ImageViewerApp.instance, rpath);
			} else {
				int SDK_INT = Build.VERSION.SDK_INT;
				pfd = getContentResolver().openFileDescriptor(photoUri,
						"r");
				fd = pfd.getFileDescriptor();
				if (fd!=null) {
					if (SDK_INT>=24) {
						angle = ImageUtils.getImageValidAngle(fd);
					} else {
						angle = ImageUtils.getImageValidAngle(ImageViewerApp.instance, photoUri);
					}
				}
				if (fd == null) {
					closeDescriptor(pfd);
					return;
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		
		// These sizes are only valid after layout, which is why onCreate defers the first load to
		// a global layout listener.
		FrameLayout frameLayoutImage = (FrameLayout)findViewById(R.id.frameLayoutImage);
		int viewWidth = frameLayoutImage.getWidth();
		int viewHeight = frameLayoutImage.getHeight();
		ImageSize targetSize = new ImageSize(viewWidth, viewHeight);

		if (fd!=null) {
			final int _angle = angle;
			// The descriptor has to stay open until the asynchronous decode ends, so each of the
			// three callbacks closes it, not this method.
			final ParcelFileDescriptor _pfd = pfd;
			ImageLoader.getInstance().displayFileDescriptor(photoUri.toString(), fd, targetSize, displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					// A recycled bitmap can't be drawn, so it is skipped and the previous image
					// stays shown.
					if (loadedImage!=null && loadedImage.isRecycled()==false)
					{
						imageView.setImageBitmap(loadedImage, Math.abs(_angle));
					}
					closeDescriptor(_pfd);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
					closeDescriptor(_pfd);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					super.onLoadingCancelled(imageUri, view);
					closeDescriptor(_pfd);
				}
			});
		} else {
			final int _angle = angle;
			// Without a descriptor the loader resolves the URI string itself and there is nothing
			// to close.
			ImageLoader.getInstance().loadImage(photoUri.toString(), targetSize, displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					if (loadedImage!=null && loadedImage.isRecycled()==false)
					{
						imageView.setImageBitmap(loadedImage, Math.abs(_angle));
					}
				}
			});
		}
	}

	/**
	 * onActivityResult treats the two select codes the same way; only the camera code loads from
	 * the preset photoUri.
	 */
	static final int SELECT_PICK_REQUEST = 200;
	static final int SELECT_PHOTO_REQUEST = 201;
	static final int CAMERA_CAPTURE_REQUEST = 100;

	/**
	 * Tries three pick intents in turn, each only if the previous one found no handling activity;
	 * a toast appears only when the last failure carries a message.
	 */
	private void pickImageFromGallery() {
		try {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("vnd.android.cursor.dir/image");
			startActivityForResult(photoPickerIntent, SELECT_PHOTO_REQUEST);
		} catch (ActivityNotFoundException e) {
			LogUtil.e(e);

			try {
				startActivityForResult(
						new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_PHOTO_REQUEST);
			} catch (ActivityNotFoundException e2) {
				LogUtil.e(e2);
				// another failure, try to do this as last attempt
				try {
					Intent intentx = new Intent(Intent.ACTION_PICK);
					intentx.setType("image/*");
					startActivityForResult(intentx, SELECT_PHOTO_REQUEST);
				} catch (ActivityNotFoundException e3) {
					LogUtil.e(e3);
					if (e3.getMessage() != null)
						ToastUtil.show(this, R.string.msg_no_found_launcher);
				}
			}
		}
	}

	/**
	 * Wraps a GET_CONTENT request for any image type in a system chooser, and shows a toast when
	 * no activity can handle it.
	 */
	private void openContentChooser() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		try {
			startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), SELECT_PICK_REQUEST);
		} catch (ActivityNotFoundException e) {
			ToastUtil.show(this, R.string.msg_no_found_launcher);
			LogUtil.e(e);
		}
	}

	/**
	 * The capture branch of onActivityResult reads no URI from the returned intent and loads from
	 * this field, so it has to be set before the camera starts.
	 */
	private void startCameraCapture() {
		// create Intent to take a picture and return control to the calling
		// application
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		photoUri = createOutputUri(intent);
		if (photoUri == null) {
			ToastUtil.show(this, R.string.cant_write_external_storage, Toast.LENGTH_LONG);
			return;
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri); // set the image
															// file name

		// start the image capture Intent
		try {
			startActivityForResult(intent, CAMERA_CAPTURE_REQUEST);
		} catch (ActivityNotFoundException e) {
			ToastUtil.show(this, R.string.msg_no_found_launcher);
			LogUtil.e(e);
		}
	}

	/**
	 * Picks a color only on ACTION_DOWN, then passes every event on to the TouchImageView's own
	 * handler so that pan and zoom keep working.
	 */
	View.OnTouchListener imageTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int touchX = (int) event.getX();
				int touchY = (int) event.getY();

				pickColorAt(view, touchX, touchY);
			}
			return imageView.onTouch(view, event);
		}
	};

	/**
	 * Returns false without changing any state if sampling throws a NullPointerException.
	 * Otherwise it centres the marker on the point: a 48-pixel marker at (300, 200) gets margins
	 * (276, 176).
	 */
	private boolean pickColorAt(View view, int touchX, int touchY) {
		int color = 0;
		try {
			color = ImagePixelUtil.getPixelAt(view, touchX, touchY);
		} catch (NullPointerException e) {
            return false;
        }

		if (currentColor == null) {
			currentColor = new ColorMatcher(color);
		} else {
			currentColor.setColor(color);
		}
		updateColorDisplay();

		// calc place to draw highlight
		int w = pickerTargetView.getWidth();
		int h = pickerTargetView.getHeight();
		int hw = w / 2;
		int hh = h / 2;

		int left = touchX - hw;
		int top = touchY - hh;
		
		android.widget.FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pickerTargetView
				.getLayoutParams();
		params.setMargins(left, top, 0, 0);
		// Top gravity lets the top margin be measured from the frame's top edge, so the marker
		// lines up with the touch point.
		params.gravity = Gravity.TOP;
		pickerTargetView.requestLayout();
		
		pickX = touchX;
		pickY = touchY;
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAMERA_CAPTURE_REQUEST && resultCode == RESULT_OK) {
			LogUtil.i(TAG, "Capture result OK");
			try {
				loadSelectedImage();
			} catch (FileNotFoundException e) {
			} catch (NullPointerException e) {
				imageView = (TouchImageView) findViewById(R.id.imageView);
				try {
					loadSelectedImage();
				} catch (Exception x) {
				}
			}
		}

		if ((requestCode == SELECT_PICK_REQUEST || requestCode == SELECT_PHOTO_REQUEST) && resultCode == RESULT_OK) {
			LogUtil.i(TAG, "Select result OK");
			try {
				photoUri = data.getData();
				loadSelectedImage();
			} catch (FileNotFoundException e) {
			} catch (NullPointerException e) {
				imageView = (TouchImageView) findViewById(R.id.imageView);
				try {
					loadSelectedImage();
				} catch (Exception x) {
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		LogUtil.d(TAG, "onSaveInstanceState");

		if (photoUri!=null) {
			String p = null;
			try {
				p = UriPathResolver.getPath(this, photoUri);
			} catch (Exception e) {
				LogUtil.e(e);
			}
			if (p == null) {
				outState.putString("photoUriString", photoUri.toString());
			}
			outState.putString("photoUri", p);
		}
		if (currentColor!=null) {
			outState.putInt("rgb", currentColor.getColor());
		}
	}

	private boolean menuPending = false;
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Opens the options menu once the window is attached when menuPending is set; a failure is
		// only logged.
		if (menuPending) {
			try {
				openOptionsMenu();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.changeLanguage(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be chosen before super.onCreate and before the layout is inflated so
		// that the views pick it up.
		if (AppSettings.getInstance().appTheme==1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		
		super.onCreate(savedInstanceState);
		
		// A file path is turned back into a URI, and otherwise the raw URI string is parsed; the
		// saved color rebuilds the matcher before any pick happens.
		if (savedInstanceState != null) {
			String p = savedInstanceState.getString("photoUri");
			if (p != null) {
				photoUri = Urix.fromFile(new File(p), null);
			} else if (savedInstanceState.getString("photoUriString") != null) {
				photoUri = Uri.parse(savedInstanceState.getString("photoUriString"));
			}
			if (savedInstanceState.containsKey("rgb")) {
				currentColor = new ColorMatcher(savedInstanceState.getInt("rgb"));
			}
		}
		
		setContentView(R.layout.color_picker_activity);

		toolbar = (Toolbar) findViewById(R.id.toolBar);
		toolbar.inflateMenu(R.menu.color_picker_menu);
		setSupportActionBar(toolbar);
		setupGalaxyMenu();
		
		imageView = (TouchImageView) findViewById(R.id.imageView);
		pickerTargetView = (ImageView) findViewById(R.id.pickerTargetIv);
		joystickView = (JoystickView) findViewById(R.id.joystickView);

		colorNameView = (TextView) findViewById(R.id.textViewColorName);
		colorSwatchView = (ImageView) findViewById(R.id.imageViewColor);
		ralView = (TextView) findViewById(R.id.textViewRal);
		rgbView = (TextView) findViewById(R.id.textViewRgb);
		hexText = (TextView) findViewById(R.id.textViewHex);

		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(imageTouchListener);
		
		// The first layout pass gives the frame and image view real sizes for loadSelectedImage;
		// the listener then removes itself so that later layouts don't reload the photo.
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

		    @Override
		    public void onGlobalLayout() {
				if (photoUri != null) {
					try {
						loadSelectedImage();
						updateColorDisplay();
					} catch (FileNotFoundException e) {
						LogUtil.e(e);
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
				imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    }

		});

		joystickView.setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {
			
			@Override
			public void onJoystickMove(int x, int y, int direction) {
				LogUtil.d(TAG, direction+", , "+x+", "+y);
				
				// periodPlus stays 1 on a change of direction and for the first 500 ms of a hold,
				// then grows by 1 every 500 ms. Example: y = 60 held for 1.6 s gives tt = 3, so
				// each move is (60 / 20) * 3 = 9 pixels.
				long periodPlus = 1;
				if (lastJoystickDirection!=direction) {
					lastJoystickTime = System.currentTimeMillis();
				}
				else {
					long tt = (System.currentTimeMillis()-lastJoystickTime)/500;
					if (tt>=1) {
						periodPlus = tt;
					}
				}
				
				// Directions 7/8 move down, 3/4 up, 1/2 right and 5/6 left; every step size comes
				// from y, and each move is clamped to the view's bounds before the pixel is
				// sampled again.
				switch (direction) {
				case 7:
				case 8:
					pickY += (y / 20)*periodPlus;
					if (pickY >= imageView.getHeight()) pickY = imageView.getHeight()-1;
					pickColorAt(imageView, pickX, pickY);
					break;
				case 3:
				case 4:
					pickY -= (y / 20)*periodPlus;
					if (pickY<0) pickY = 0;
					pickColorAt(imageView, pickX, pickY);
					break;
				case 1:
				case 2:
					pickX += (y / 20)*periodPlus;
					if (pickX >= imageView.getWidth()) pickX = imageView.getWidth()-1;
					pickColorAt(imageView, pickX, pickY);
					break;
				case 5:
				case 6:
					pickX -= (y / 20)*periodPlus;
					if (pickX<0) pickX = 0;
					pickColorAt(imageView, pickX, pickY);
					break;
				}
				
				lastJoystickDirection = direction;
			}
		}, 100);

		// updateColorDisplay indexes this array with the matcher's index and shows a blank name
		// when the index falls outside it.
		colorNames = getResources().getStringArray(R.array.color_names);
		displayOptions = new DisplayOptions.ImageOptionsBuilder()
				.showImageForEmptyUri(R.drawable.gif_image_error)
				.showImageOnFail(R.drawable.gif_image_error)
				.build();
		// A placeholder bitmap gives the view a drawable to fit and sample before any photo has
		// been loaded.
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.cp_bg_init);
		imageView.setImageBitmap(b);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.color_picker_menu, menu);

		MenuItem rgbMixer = menu.findItem(R.id.rgb_mixer);
		MenuItem colorMixer = menu.findItem(R.id.color_mixer);

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		LogUtil.d(TAG, "onDestroy method entered");
	}
	
	@Override
	public void onStop() {
		super.onStop();

		LogUtil.d(TAG, "onStop method entered");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.picture_from_camera:
			// start camera
			startCameraCapture();
			return true;
		case R.id.picture_from_gallery:
			// select picture from gallery, another way to get photo

			DialogItem[] items = { new DialogItem(getString(R.string.ph_album_album), R.drawable.cp_ic_content_picture),
					new DialogItem(getString(R.string.file_info_file), R.drawable.cp_ic_content_file) };
			ArrayAdapter<DialogItem> adapter = new ArrayAdapter<DialogItem>(this,
					android.R.layout.select_dialog_item, android.R.id.text1, items) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v.findViewById(android.R.id.text1);

					// put the image on the text view
					tv.setCompoundDrawablesWithIntrinsicBounds(items[position].iconResId, 0, 0, 0);

					// add margin between image and text (support various screen
					// densities)
					int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
					tv.setCompoundDrawablePadding(dp5);

					return v;
				}
			};

			RoundCornerAlertBuilder rca = new RoundCornerAlertBuilder(this);
			rca.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!isFinishing()) {
						if (which == 0) {
							pickImageFromGallery();
						} else if (which == 1) {
							openContentChooser();
						}
					}
				}
			}).show();

			return true;
		case R.id.rgb_mixer:
			startActivity(new Intent(this, RgbMixerMainActivity.class));
			return true;
		case R.id.color_mixer:
			startActivity(new Intent(this, ColorMixerActivity.class));
			return true;
		case R.id.rgb_to_hex:
			startActivity(new Intent(this, RgbToHexActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// On the first focus gain the image is fitted and a touch is simulated at the view centre,
		// so a color and the marker appear without any input.
		if (hasFocus && !touchSimulated) {
			fitImageMatrix(rotation);
			SimulateUtil.simulateTouchEvent(imageView, true, imageView.getWidth()/2, imageView.getHeight()/2);
			touchSimulated = true;
		}
	}
	
	/**
	 * Shows the current color's name, its swatch, the nearest palette number behind the "RAL:"
	 * label, the decimal channels and the hex form. For channels 255, 10 and 0,
	 * Integer.toHexString gives "ff", "a" and "0", and each is then passed through padWithZero.
	 */
	protected void updateColorDisplay() {
		int red = Color.red(currentColor.getColor());
		int green = Color.green(currentColor.getColor());
		int blue = Color.blue(currentColor.getColor());

		int index = currentColor.getIndex();
		String colorName = "";
		try {
			if (index >= 0 && index < colorNames.length) {
				colorName = colorNames [index];
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		colorNameView.setText(colorName);

		colorSwatchView.setBackgroundColor(currentColor.getColor());

		ralView.setText("RAL: " + Integer.toString(currentColor.getNearestPaletteColor(), 10));
		rgbView.setText("RGB: " + Integer.toString(red, 10) + ", " + Integer.toString(green, 10) + ", "
				+ Integer.toString(blue, 10));
		hexText.setText("HEX: #" + ImagePixelUtil.padWithZero(Integer.toHexString(red))
				+ ImagePixelUtil.padWithZero(Integer.toHexString(green))
				+ ImagePixelUtil.padWithZero(Integer.toHexString(blue)));
	}
}
