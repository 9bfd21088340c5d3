/*
 * Base class for helpers that work on a file list fragment and its RecyclerView without keeping
 * either one alive. Both are held through weak references, and each getter returns null once its
 * referent has been collected. Subclasses call isHostAlive before acting, which also turns away a
 * fragment that reports itself as invalid.
 */
package browserui;

import androidx.recyclerview.widget.RecyclerView;

import app.filelist2.BaseFileListFragment;

import java.lang.ref.WeakReference;

import org.dalvero.astrotheme.activity.BaseActivity;

public abstract class ActivityHolder {

    private WeakReference hostRef;
    private WeakReference recyclerRef;

    public ActivityHolder(BaseFileListFragment activity, RecyclerView mRecycler) {
        hostRef = new WeakReference<BaseFileListFragment>(activity);
        recyclerRef = new WeakReference<RecyclerView>(mRecycler);
    }

    /**
     * Goes through the fragment to reach its activity and casts the result to BaseActivity.
     * Returns null once the fragment has been collected.
     */
    protected BaseActivity getHostActivity() {
        if (hostRef != null && hostRef.get() != null) {
            return (BaseActivity) ((BaseFileListFragment) hostRef.get()).getActivity();
        }
        return null;
    }

    protected BaseFileListFragment getHost() {
        if (hostRef != null && hostRef.get() != null) {
            return (BaseFileListFragment) hostRef.get();
        }
        return null;
    }

    protected RecyclerView getRecycler() {
        if (recyclerRef != null && recyclerRef.get() != null) {
            return (RecyclerView) recyclerRef.get();
        }
        return null;
    }

    /**
     * Calls getHost twice. A collection between the two calls would make the second call return
     * null.
     */
    protected boolean isHostAlive() {
        return getHost() != null && !getHost().isFragmentInvalid();
    }
}
