package thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import app.comic.pages.ComicArchive;
import app.image.DisplayOptions;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.test.flashtest.util.LogUtil;

import pageviewer.PageViewerCallback;

/**
 * The comic viewer's page strip: a small picture and the number of each page of the viewer's
 * page source, read off the UI thread and kept in memory; a tap hands the page's position to the
 * listener.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.Holder> {

    public interface OnThumbnailClickListener {
        void onThumbnailClick(int position);
    }

    private final PageViewerCallback viewer;
    private final OnThumbnailClickListener listener;
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(60);

    public ThumbnailAdapter(PageViewerCallback viewer, OnThumbnailClickListener listener) {
        this.viewer = viewer;
        this.listener = listener;
    }

    /** The strip follows a changed page list. */
    public void refresh() {
        notifyDataSetChanged();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView number;

        Holder(FrameLayout cell, ImageView image, TextView number) {
            super(cell);
            this.image = image;
            this.number = number;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context c = parent.getContext();
        int size = (int) (64 * c.getResources().getDisplayMetrics().density);
        FrameLayout cell = new FrameLayout(c);
        cell.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        cell.setPadding(2, 2, 2, 2);
        ImageView image = new ImageView(c);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView number = new TextView(c);
        number.setBackgroundColor(0x88000000);
        number.setTextColor(0xFFFFFFFF);
        cell.addView(number, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        return new Holder(cell, image, number);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final int page = position;
        holder.number.setText(String.valueOf(page + 1));
        holder.itemView.setOnClickListener(v -> {
            if (listener != null)
                listener.onThumbnailClick(page);
        });
        final ComicArchive source = viewer.getComicSource();
        final String path = source != null ? source.getPath(page) : null;
        holder.image.setTag(path);
        Bitmap cached = path != null ? cache.get(path) : null;
        holder.image.setImageBitmap(cached);
        if (cached != null || path == null)
            return;
        final Context context = holder.itemView.getContext().getApplicationContext();
        final int side = holder.itemView.getLayoutParams().width;
        Observable.fromCallable(() -> {
                    Bitmap b = source.loadBitmap(context, path, new DisplayOptions.ImageOptionsBuilder().build(), new ImageSize(side, side));
                    if (b == null)
                        throw new IllegalStateException("no page: " + path);
                    return b;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    cache.put(path, bitmap);
                    if (path.equals(holder.image.getTag()))
                        holder.image.setImageBitmap(bitmap);
                }, LogUtil::e);
    }

    @Override
    public int getItemCount() {
        ComicArchive source = viewer.getComicSource();
        return source != null ? source.getCount() : 0;
    }
}
