package app.imagelistener;

import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;

/**
 * Pauses the image loader while a RecyclerView scrolls or flings and resumes it when the list
 * stops, so thumbnails are only decoded for rows that stay on screen. A ListView takes it too.
 */
public class PauseOnScrollListener extends RecyclerView.OnScrollListener implements AbsListView.OnScrollListener {
    private final ImageLoader imageLoader;
    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;

    public PauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
        this.imageLoader = imageLoader;
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                imageLoader.resume();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (pauseOnScroll) {
                    imageLoader.pause();
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (pauseOnFling) {
                    imageLoader.pause();
                }
                break;
        }
    }

    /** AbsListView's idle, touch-scroll and fling states have RecyclerView's idle, dragging and settling values. */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        onScrollStateChanged((RecyclerView) null, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
