/*
 * Shows an image in a dialog where tapping the button area rotates the preview by 90 degrees. On
 * OK, or when the dialog is cancelled, the result is copied to a temporary path and that path goes
 * to the callback. showPreview stores the three paths and the callback and loads a downscaled
 * bitmap into the image view; rotation works only once that load has succeeded. On confirm, a
 * nonzero rotation is first saved as a PNG of the displayed bitmap at rotatedPath, which then
 * becomes the source of the copy. The Cancel button reports null, and each exit recycles the views
 * and dismisses the dialog.
 */
package app.paint2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dialog.DialogHelper2;
import app.font.ViewRecycler;
import dialog.ResultCallback2;
import org.dalvero.zipperplus7v2.R;
import com.renvanix.control.FitWidthImgView;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

public class PreviewDialog {

	private AlertDialog dialog; 
	private FitWidthImgView imageView;
	private ViewGroup buttonLayout;
	private ResultCallback2 callback;
	private String sourcePath, rotatedPath, tempPath;
	
	/**
	 * Set once the preview bitmap is in the view; until then taps on the button area are ignored.
	 */
	private AtomicBoolean bitmapLoaded = new AtomicBoolean(false);
	
	/**
	 * Recycles the drawing cache and both views before dismissing. The dialog field is nulled, so
	 * a second call skips the dismiss.
	 */
	private void dismissPreview() {
		if (imageView != null) {
			imageView.setDrawingCacheEnabled(true);
			if (imageView.getDrawingCache() != null && !imageView.getDrawingCache().isRecycled()) {
				imageView.getDrawingCache().recycle();
			}
			ViewRecycler.recycleView(imageView, true);
		}
		ViewRecycler.recycleView(buttonLayout, true);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/**
	 * Copies in 4 KB chunks. If dest exists and writeAsTempFile is false, it returns without
	 * writing; with true, the existing file is overwritten. Parent directories are created only
	 * when dest is missing.
	 */
	private void copyFile(File source, File dest, boolean writeAsTempFile) throws IOException {
		InputStream is = new FileInputStream(source);
		if (dest.exists()) {
			if (!writeAsTempFile) {
				is.close();
				return;
			}
		} else {
			dest.getParentFile().mkdirs();
		}
		
		OutputStream os;
		try {
			// If the output can't be opened, the input stream is closed before the exception is
			// rethrown.
			os = new FileOutputStream(dest);
		} catch (IOException e) {
			is.close();
			throw e;
		}
		byte[] buff = new byte[4096];
		int len;
		try {
			while((len = is.read(buff)) != -1) {
				os.write(buff, 0, len);
			}
		} finally {
			is.close();
			os.close();
		}
	}
	
	/**
	 * Total clockwise rotation in degrees; rotateClockwise keeps it at 0, 90, 180 or 270.
	 */
	private int rotation = 0;
	public void showPreview(final Context context, String sourcePath, String rotatedPath, String tempPath, final ResultCallback2 callback) {
		this.callback = callback;
		this.sourcePath = sourcePath;
		this.rotatedPath = rotatedPath;
		this.tempPath = tempPath;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.paint_preview_dlg, null, false);
		
		imageView = (FitWidthImgView) layout.findViewById(R.id.previewIv);
		buttonLayout = (ViewGroup) layout.findViewById(R.id.btnLayout);
		buttonLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rotateClockwise();
			}
		});
		
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		loadPreviewImage(context, sourcePath);
		
		RoundCornerAlertBuilder builder = new RoundCornerAlertBuilder(context);
		builder.setView(layout);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
                confirmResult(context, true);
				dismissPreview();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.run(null);
				dismissPreview();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog takes the same path as OK, so the callback receives a path
                // rather than null.
                confirmResult(context, true);
				dismissPreview();
			}
		});
		int icon = DialogHelper2.getInfoIcon(0);
		builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? DialogHelper2.getInfoIcon(2) : icon);
		dialog = builder.show();
	}
	
	private void loadPreviewImage(final Context context, String path) {
		 try {
			 // The load size is bounded by 800, which BitmapUtil applies. If the load fails, a
			 // toast is shown and bitmapLoaded stays false, so rotation stays disabled.
			 Bitmap bitmap = BitmapUtil.rescaleAndRotateBitmap(context, path, 800);
			 imageView.setImageBitmap(bitmap);
			 bitmapLoaded.set(true);
		 } catch (OutOfMemoryError e) {
			 ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
			 LogUtil.e(e);
		 } catch (Exception e) {
			 ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
			 LogUtil.e(e);
		 }
	}
	
	private void confirmResult(Context context, boolean forOk) {
		if (forOk) {
			// If saving the rotated image fails, the unrotated source is copied instead.
			if (rotation > 0 && saveRotatedImage()) {
				sourcePath = rotatedPath;
			}
			try {
			      // The temp file is deleted first and copyFile is told to overwrite. The callback
			      // gets tempPath only after a successful copy; otherwise it gets the source or
			      // rotated path.
			      File tt = new File(tempPath);
			      if (tt.exists() && tt.isFile()) {
			        tt.delete();
			      }
			      copyFile(new File(sourcePath), tt, true);
			      sourcePath = tempPath;
			} catch (Exception e) {
				LogUtil.e(e);
				if (e.getMessage() != null)
					ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
			}
			this.callback.run(sourcePath);
		} else {
			callback.run(null);
		}
	}
	
	private void rotateClockwise() {
		if (!bitmapLoaded.get())
			return;
		// Four taps return to 0: 270 + 90 = 360, and 360 % 360 is 0.
		rotation = (rotation + 90) % 360;
		fitRotatedImage(rotation);
	}
	
	/**
	 * Rotates the bitmap currently displayed, which is the downscaled preview and not the original
	 * file, and writes it as PNG. Returns true once compress has run.
	 */
	private boolean saveRotatedImage() {
		if (rotation > 0) {
			File rotatedFile = new File(rotatedPath);
			if (rotatedFile.exists())
				rotatedFile.delete();
			
			FileOutputStream fos = null;
			Bitmap originalBitmap = null;
			Bitmap bitmap = null;
			try {
				if (imageView.getDrawable() instanceof BitmapDrawable) {
					originalBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
					
					if (originalBitmap == null || originalBitmap.isRecycled())
						return false;
					
					Matrix m = new Matrix();
					m.postRotate(rotation);
					bitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), m, true);
					if (bitmap != null) {
						try {
							fos = new FileOutputStream(rotatedFile);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							return true;
						} catch (Exception e) {
							LogUtil.e(e);
						} finally { 
							if (fos != null) {
								try {
									fos.close();
								} catch (Exception e2) { 
									}
							}
						}
					}
				}
			} catch (Exception e) { 
				LogUtil.e(e);
			} catch (OutOfMemoryError e) { 
				LogUtil.e(e);
			}
			finally {
				// createBitmap may hand back the source bitmap itself, so the result is recycled
				// only when it is a separate object. The displayed bitmap is left alone.
				if (originalBitmap != bitmap) {
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
			
			return false;
		}
		return false;
	}
	
	/**
	 * Builds the matrix from identity: it scales the image to fit the view, centers it, then
	 * rotates it about the view's center.
	 */
	private void fitRotatedImage(int rotation) {
		Matrix m = new Matrix();
		float[] matrixArr = new float[9];
		m.getValues(matrixArr);
		int w = imageView.getWidth();
		int h = imageView.getHeight();
		
		Drawable drawable = imageView.getDrawable();
		if (drawable == null)
			return;
		float iw = drawable.getIntrinsicWidth();
		float ih = drawable.getIntrinsicHeight();
		
		matrixArr[Matrix.MTRANS_X] = 0;
		matrixArr[Matrix.MTRANS_Y] = 0;
		
		// portrait images fit the height, landscape ones the width
		if ((iw < ih)) {
			// Example: a 600x800 drawable in a 400x600 view is portrait, so scale = 600/800 =
			// 0.75, giving 450x600. Since 450 > 400, scale becomes 400/600 ≈ 0.667, giving 400x533
			// and a vertical offset of 300 - 266.5 = 33.5.
			matrixArr[Matrix.MSCALE_X] = matrixArr[Matrix.MSCALE_Y] = h / ih;
		} else {
			matrixArr[Matrix.MSCALE_X] = matrixArr[Matrix.MSCALE_Y] = w / iw;
		}
		int scaledWidth = (int)(iw * matrixArr[Matrix.MSCALE_X]);
		int scaledHeight = (int)(ih * matrixArr[Matrix.MSCALE_Y]);
		if (scaledWidth > w) {
			matrixArr[Matrix.MSCALE_X] = matrixArr[Matrix.MSCALE_Y] = w / iw;
		}
		if (scaledHeight > h) {
			matrixArr[Matrix.MSCALE_X] = matrixArr[Matrix.MSCALE_Y] = h / ih;
		}
	    iw = (int)(iw * matrixArr[Matrix.MSCALE_X]);
	    ih = (int)(ih * matrixArr[Matrix.MSCALE_Y]);
		if (iw < w) {
			matrixArr[Matrix.MTRANS_X] = (float)w / 2F - iw / 2.0F;
		}
		if (ih < h) {
			matrixArr[Matrix.MTRANS_Y] = (float)h/ 2F - ih / 2.0F;
		}
		
		m.setValues(matrixArr);
		// The fit is computed for the unrotated image and the rotation is applied about the view's
		// center afterwards. After 90 or 270 degrees, the scaled width and height therefore swap
		// on screen.
		m.postRotate(rotation, w/2, h/2);
		imageView.setImageMatrix(m);
	}

}
