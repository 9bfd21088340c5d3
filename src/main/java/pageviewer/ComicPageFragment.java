package pageviewer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import app.comic.pages.ComicArchive;
import app.image.DisplayOptions;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.viewer.comic.ViewTouchImage;

/**
 * One page of the comic viewer's pager: the page at path, read from the viewer's page source off
 * the UI thread and shown zoomable with the viewer's zoom option. Taps and page turns on it go to
 * the viewer.
 */
public class ComicPageFragment extends Fragment {

    private static final String ARG_PATH = "path";
    private static final String ARG_POSITION = "position";
    private static final String ARG_ZOOM = "zoom";

    public String path;
    private int zoomOption;
    private ViewTouchImage imageView;
    private Disposable loading;

    public static ComicPageFragment newInstance(PageViewerCallback viewer, String path, int position, int zoomOption) {
        ComicPageFragment f = new ComicPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_ZOOM, zoomOption);
        f.setArguments(args);
        f.path = path;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            path = args.getString(ARG_PATH);
            zoomOption = args.getInt(ARG_ZOOM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ViewTouchImage(getContext());
        imageView.setImageZoomOpt(zoomOption);
        if (getActivity() instanceof ViewTouchImage.OnPhotoTapListener)
            imageView.setClickListener((ViewTouchImage.OnPhotoTapListener) getActivity());
        if (getActivity() instanceof ViewTouchImage.OnPageMovieListener)
            imageView.setPageMovieListener((ViewTouchImage.OnPageMovieListener) getActivity());
        loadPage();
        return imageView;
    }

    private void loadPage() {
        if (!(getActivity() instanceof PageViewerCallback) || path == null)
            return;
        final ComicArchive source = ((PageViewerCallback) getActivity()).getComicSource();
        if (source == null)
            return;
        final android.content.Context context = getContext().getApplicationContext();
        final int side = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        loading = Observable
                .fromCallable(() -> {
                    Bitmap b = source.loadBitmap(context, path, new DisplayOptions.ImageOptionsBuilder().build(), new ImageSize(side, side));
                    if (b == null)
                        throw new IllegalStateException("no page: " + path);
                    return b;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    if (imageView != null)
                        imageView.setImageBitmap(bitmap, 0);
                }, LogUtil::e);
    }

    public ViewTouchImage getImageView() {
        return imageView;
    }

    @Override
    public void onDestroyView() {
        if (loading != null)
            loading.dispose();
        imageView = null;
        super.onDestroyView();
    }
}
