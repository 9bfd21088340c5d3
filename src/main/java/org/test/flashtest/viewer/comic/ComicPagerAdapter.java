/*
 * Pager adapter that makes one ComicPageFragment for each page of the activity's comicSource. It
 * keeps the live fragments in a SparseArray keyed by position: getItem adds them and destroyItem
 * removes them, so setZoomOption and getFragment reach only pages that exist now. markDataChanged
 * sets a refresh flag, and the next getCount call clears it and asks the pager to reload.
 * getItemPosition drops fragments whose path is no longer in the source.
 */
package org.test.flashtest.viewer.comic;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.LogUtil;

import pageviewer.ComicPageFragment;

import pager.FragmentPagerBase;

public class ComicPagerAdapter extends FragmentPagerBase {

    private final ComicViewerFastActivity activity;
    public boolean pageEnabled = false;
    public int selectedPosition = 0;
    /**
     * Position to ComicPageFragment; getFragment returns null for pages that were never built or
     * were already destroyed.
     */
    private SparseArray fragments = new SparseArray();
    private AtomicBoolean needsRefresh = new AtomicBoolean(false);

    public ComicPagerAdapter(ComicViewerFastActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    public Fragment getFragment(int position) {
        return (Fragment) fragments.get(position);
    }

    public void markDataChanged() {
        needsRefresh.set(true);
        notifyDataSetChanged();
    }

    public void setNeedsRefresh(boolean set) {
        needsRefresh.set(set);
    }

    /**
     * Applies the zoom option to every stored page that has an image view; an exception is logged
     * and skips the rest of the pages.
     */
    public void setZoomOption(int zoomopt) {
        try {
            for (int i = 0; i < fragments.size(); i++) {
                ComicPageFragment f = (ComicPageFragment) fragments.valueAt(i);
                if (f.getImageView() != null) {
                    f.getImageView().setImageZoomOpt(zoomopt);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // The flag is cleared before notifying, so a getCount call made during that notification
        // does not notify again; an IllegalStateException from notifying is logged.
        if (needsRefresh.get()) {
            needsRefresh.set(false);
            try {
                notifyDataSetChanged();
            } catch (IllegalStateException e) {
                LogUtil.e(e);
            }
        }

        // With no source loaded yet the pager shows zero pages.
        if (activity.comicSource == null) {
            return 0;
        }

        return activity.comicSource.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        // Each new page gets the activity's current zoom option.
        ComicPageFragment frag = ComicPageFragment.newInstance(activity,
                activity.comicSource.getPath(position), position, activity.zoomOption);
        fragments.put(position, frag);
        return frag;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof ComicPageFragment) {
            ComicPageFragment p = ((ComicPageFragment) object);
            if (p != null) {
                if (activity.comicSource != null) {
                    // A path that is missing from the source returns POSITION_NONE, so the pager
                    // removes that page instead of keeping a stale fragment.
                    if (activity.comicSource.indexOf(p.path) < 0) {
                        return POSITION_NONE;
                    }
                }
            }
        }
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = (Fragment) super.instantiateItem(container, position);
        return f;
    }

}
