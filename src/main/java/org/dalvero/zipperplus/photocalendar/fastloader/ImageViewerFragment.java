/*
 * Shows one gallery image in a TouchImageView with a rotate button and a zoom label. Path,
 * position and angle travel through the argument bundle and the saved state. The image is loaded
 * by handing a LoadRequest to the loader the listener supplies, once the view exists. The listener
 * also receives rotation changes, while the zoom text and control visibility are set from outside
 * through the public setters.
 */
package org.dalvero.zipperplus.photocalendar.fastloader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import org.dalvero.zipperplus7v2.R;

public class ImageViewerFragment extends Fragment implements View.OnClickListener {

    private TouchImageView imageView;
    private LoadRequest loadRequest;

    private int position;
    /**
     * Held weakly and set only by newInstance, not saved in the bundle. A fragment recreated by
     * the system therefore has none, so it neither queues a load nor reports rotation.
     */
    private WeakReference listenerRef;
    private String imagePath;

    private ViewGroup controlLayout;
    private ImageView rotateButton;
    private TextView zoomText;

    /**
     * -1 means the angle is not known yet; the loader then reads it from the file.
     */
    private int angle = -1;
    

    /**
     * Instantiate
     */
    public static ImageViewerFragment newInstance(GalleryListener listener, String path, int position, int angle) {
        ImageViewerFragment f = new ImageViewerFragment();
        f.listenerRef = new WeakReference(listener);
        // Supply the path, position and angle as arguments.
        Bundle args = new Bundle();
        args.putString("extra_image_data", path);
        args.putInt("extra_position", position);
        args.putInt("extra_image_angle", angle);
        f.setArguments(args);
        return f;
    }//end newInstance()
    
    /**
     * Only usable after onCreateView has found the label.
     */
    public void setZoomText(String text) {
    	zoomText.setText(text);
    }
    
    /**
     * Visibility is set only when it differs. INVISIBLE keeps the layout's space, so the image
     * does not shift when the controls toggle.
     */
    public void setControlsVisible(boolean visible) {
    	if (visible) {
    		if (controlLayout.getVisibility()!=View.VISIBLE)
    			controlLayout.setVisibility(View.VISIBLE);
    	} else {
    		if (controlLayout.getVisibility()!=View.INVISIBLE)
    			controlLayout.setVisibility(View.INVISIBLE);
    	}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so imageView is already set when the request captures it.
        if (listenerRef!=null && listenerRef.get()!=null) {
	        loadRequest = new LoadRequest(imageView, imagePath, angle);
	        if (listenerRef.get()!=null && ((GalleryListener)listenerRef.get()).nextLoader()!=null)
	        	((GalleryListener)listenerRef.get()).nextLoader().enqueue(loadRequest);
        }
    }//end onActivityCreated()

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imagePath = getArguments().getString("extra_image_data");
            position = getArguments().getInt("extra_position");
            angle = getArguments().getInt("extra_image_angle", -1);
        }
    }//end onCreate()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Saved values win over the arguments read in onCreate, so a rotation made before
            // recreation survives.
            imagePath = savedInstanceState.getString("image_url", imagePath);
            position = savedInstanceState.getInt("position", position);
            angle = savedInstanceState.getInt("angle", angle);
        }

        View v = inflater.inflate(R.layout.show_album_detailpage_fast_fragment, container, false);
        imageView = (TouchImageView) v.findViewById(R.id.imageView);
        controlLayout = (ViewGroup)v.findViewById(R.id.controlLayout);
        rotateButton = (ImageView)v.findViewById(R.id.rotateIv);
        zoomText = (TextView)v.findViewById(R.id.zoomValueTv);
        
        rotateButton.setOnClickListener(this);
        imageView.setPosition(position);
        imageView.setAllowParentTouchIntercept(true);

        controlLayout.setVisibility(View.INVISIBLE);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 여기서 비트맵객체를 해제해줘야 한다.
        if (imageView != null) {
            // Marking the request cancelled stops the loader thread and its posted UI update from
            // setting a bitmap on this view. The drawable's callback is then detached and the
            // image cleared.
            if (loadRequest!=null)
        	loadRequest.cancelled = true;
            if (imageView.getDrawable()!=null)
	            imageView.getDrawable().setCallback(null);
            imageView.setImageDrawable(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("image_url", imagePath);
        outState.putInt("position", position);
        outState.putInt("angle", angle);
    }


	@Override
	public void onClick(View v) {
		if (rotateButton==v) {
			if (listenerRef!=null && listenerRef.get()!=null) {
				// Turns a further 90 degrees, wrapping at 360; e.g. 270 becomes 0. The new angle
				// is kept for saved state and sent to the listener with this page's position.
				int angle = (imageView.getAngle() + 90)%360;
				this.angle = angle;
				imageView.setAngle(angle);
				((GalleryListener)listenerRef.get()).onRotationChanged(angle, position);
			}
		}
	}

}//end class
