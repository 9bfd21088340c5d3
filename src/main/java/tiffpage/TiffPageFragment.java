package tiffpage;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.dalvero.zipperplus.photocalendar.fastloader.GalleryListener;
import org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView;
import org.dalvero.zipperplus7v2.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * One page of a multi-page TIFF: the page (directory) decoded at most maxDimension on its longer
 * side, in a zoomable view, with a short message line over it (the zoom the host reports). The host
 * hears which directory the page showed.
 */
public class TiffPageFragment extends Fragment {
    private WeakReference<GalleryListener> listenerRef;
    private TiffBitmapFactory.Options options;
    private int position;
    private int pageIndex;
    private String path;
    private int maxDimension;

    private TouchImageView imageView;
    private TextView messageView;
    private ProgressBar loadingBar;
    private PageLoadTask loadTask;

    public static TiffPageFragment newInstance(GalleryListener listener, TiffBitmapFactory.Options options, int position,
                                               int pageIndex, String path, int maxDimension) {
        TiffPageFragment fragment = new TiffPageFragment();
        fragment.listenerRef = new WeakReference<GalleryListener>(listener);
        fragment.options = options;
        fragment.position = position;
        fragment.pageIndex = pageIndex;
        fragment.path = path;
        fragment.maxDimension = maxDimension;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.images_tiff_page, container, false);
        imageView = (TouchImageView) root.findViewById(R.id.tiffPageImage);
        messageView = (TextView) root.findViewById(R.id.tiffPageMessage);
        loadingBar = (ProgressBar) root.findViewById(R.id.tiffPageLoading);
        imageView.setPosition(position);
        messageView.setVisibility(View.GONE);
        if (options != null && path != null) {
            loadTask = new PageLoadTask(this);
            loadTask.execute();
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }
        super.onDestroyView();
    }

    public void showMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public void setMessageVisible(boolean visible) {
        if (messageView != null) {
            messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The directory this page shows: the one the host assigned, else the page's position. */
    int directory() {
        return pageIndex >= 0 ? pageIndex : position;
    }

    /** Halves the page until its longer side fits maxDimension. */
    static int sampleSize(int width, int height, int maxDimension) {
        int sample = 1;
        while (maxDimension > 0 && Math.max(width, height) / sample > maxDimension) {
            sample *= 2;
        }
        return sample;
    }

    Bitmap decodePage() {
        File file = new File(path);
        options.inDirectoryNumber = directory();
        options.inJustDecodeBounds = true;
        TiffBitmapFactory.decodeFile(file, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxDimension);
        return TiffBitmapFactory.decodeFile(file, options);
    }

    private static class PageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final WeakReference<TiffPageFragment> fragmentRef;

        PageLoadTask(TiffPageFragment fragment) {
            fragmentRef = new WeakReference<TiffPageFragment>(fragment);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            TiffPageFragment fragment = fragmentRef.get();
            return fragment == null ? null : fragment.decodePage();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            TiffPageFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.imageView == null || isCancelled()) {
                return;
            }
            fragment.loadingBar.setVisibility(View.GONE);
            if (bitmap != null) {
                fragment.imageView.setImageBitmap(bitmap, 0);
                GalleryListener listener = fragment.listenerRef == null ? null : fragment.listenerRef.get();
                if (listener != null) {
                    listener.onPageIndexChanged(fragment.position, fragment.directory());
                }
            }
        }
    }
}
