/*
 * Shows one image in a pager page and asks the shared loader to fill it. A factory method stores
 * the listener, size, angle and transition settings and puts the path and angle into the
 * arguments. The lifecycle then runs in order: onCreate reads the arguments, onCreateView inflates
 * the view and progress bar, and onActivityCreated builds the ImageLoadRequest from them and
 * enqueues it. onDestroy marks that request cancelled, so a late result is not shown, and detaches
 * the drawable.
 */
package app.imageviewer;

import settings.AppSettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

import app.filelist2.BaseFragment;

public class ImageViewerFragment extends BaseFragment {

	public ViewTouchImage imageView;
	public ViewGroup containerLayout;
	public ProgressBar loadingBar;
	public String imageData;

	/**
	 * Weak, so the fragment does not keep the provider alive. A fragment not built by a factory
	 * has no listener, so it never requests a load.
	 */
	private WeakReference listenerRef;
	private ImageLoadRequest request;
	private int targetSize;
	/**
	 * -1 tells the loader to read the angle from the image file.
	 */
	private int angle = -1;
	private OtgFile otgFile = null;
	private String transitionName = "";
	private boolean transitionEnabled = false;
	private int viewerType = -1;

	public int startPosition = -1;

	/**
	 * The path only goes into the arguments; onCreate copies it into imageData.
	 */
	public static ImageViewerFragment newInstance(ImageLoaderProvider listener, int viewerType, String path, int maxSize, int angle, String transitionName, boolean transitionEnabled) {
		ImageViewerFragment result = new ImageViewerFragment();
		result.listenerRef = new WeakReference(listener);
		result.targetSize = maxSize;
		result.angle = angle;
		result.transitionName = transitionName;
		result.transitionEnabled = transitionEnabled;
		result.viewerType = viewerType;

		// Supply image data input as an argument.
		Bundle args = new Bundle();
		args.putString("extra_image_data", path);
		args.putInt("extra_image_angle", angle);
		result.setArguments(args);

		return result;
	}

	/**
	 * No path argument is stored, so imageData becomes null in onCreate, and the request uses the
	 * OTG file instead.
	 */
	public static ImageViewerFragment newOtgInstance(ImageLoaderProvider listener, OtgFile otgFile, int maxSize, int angle, String transitionName) {
		ImageViewerFragment result = new ImageViewerFragment();
		result.listenerRef = new WeakReference(listener);
		result.targetSize = maxSize;
		result.angle = angle;
		result.otgFile = otgFile;
		result.transitionName = transitionName;

		// Supply image data input as an argument.
		Bundle args = new Bundle();
		args.putInt("extra_image_angle", angle);
		result.setArguments(args);

		return result;
	}

	public ViewTouchImage getImageView() {
		return imageView;
	}

	public int rotate() {
		if (imageView == null) {
			return angle;
		}
		// Turns in 90-degree steps from the view's current angle; for example, 270 becomes (270 +
		// 90) % 360 = 0.
		int new_angle = (this.imageView.getAngle() + 90) % 360;
		this.angle = new_angle;
		if (imageView != null && imageView.getAngle() != new_angle) {
			imageView.setAngle(new_angle);
		}
		return angle;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		if (listenerRef == null || listenerRef.get() == null) {
			return;
		}
		if (otgFile != null) {
			// Runs after onCreateView, so imageView and loadingBar are already set when the
			// request takes weak references to them.
			request = new ImageLoadRequest(imageView, loadingBar, otgFile, angle, targetSize);
		} else {
			// transitionEnabled is passed as the request's regionDecode flag.
			request = new ImageLoadRequest(imageView, loadingBar, viewerType, imageData, angle, targetSize, transitionEnabled, this);
		}
		if (listenerRef.get() == null || ((ImageLoaderProvider) listenerRef.get()).getLoader() == null) {
			return;
		}
		((ImageLoaderProvider) listenerRef.get()).getLoader().enqueue(request);
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		if (getArguments() != null) {
			imageData = getArguments().getString("extra_image_data");
			angle = getArguments().getInt("extra_image_angle");
		} else {
			imageData = null;
			angle = -1;
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View rootView = inflater.inflate(
				R.layout.ani_imageviewer_fast_fragment, container, false);
		imageView = (ViewTouchImage) rootView.findViewById(R.id.imageView);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.loadingBar);
		containerLayout = (ViewGroup) rootView.findViewById(R.id.backLayout);
		imageView.setAllowParentTouchIntercept(true);
		// The hosting activity must implement OnPhotoTapListener, or this cast throws.
		imageView.setClickListener((ViewTouchImage.OnPhotoTapListener) getActivity());
		if (AppSettings.isTransitionSupported()) {
			imageView.setTransitionName(transitionName);
		}
		// For viewer type 21 the image is drawn on a white background.
		if (viewerType == 21) {
			imageView.setBackgroundColor(0xFFFFFFFF);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageView == null) {
			return;
		}
		if (request != null) {
			// Stops the loader from decoding this request, or from applying a result that is still
			// on its way.
			request.cancelled = true;
		}
		if (imageView.getDrawable() != null) {
			// Clearing the callback and the drawable stops the old drawable from referring back to
			// this view.
			imageView.getDrawable().setCallback(null);
		}
		imageView.setImageDrawable(null);
	}

}
