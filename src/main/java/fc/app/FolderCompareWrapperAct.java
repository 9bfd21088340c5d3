/*
 * Hosts a FolderCompare activity inside an ActivityGroup and shows its window as the middle page
 * of a three-page ViewPager, with a left and a right folder tree page on either side. onCreate
 * builds the list of storage roots, starts FolderCompare and takes its decor view, then sets up
 * the pager. showPath maps a file onto one of the roots and loads it into the left or right tree
 * panel. The root, path and panel fields are shared between showPath and the pager adapter's
 * instantiateItem, and both of them synchronize on the activity while touching those fields. When
 * a side page is selected, drag and drop in the compare panels is turned off.
 */
package fc.app;

import settings.AppSettings;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.compare.ui.FolderTreeView;
import app.sysinfo.StorageStats;

import app.util.PathUtil;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.control.CustomViewPager;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.Util;

public class FolderCompareWrapperAct extends ActivityGroup
{
    private LocalActivityManager activityManager;
    private CustomViewPager viewPager;
    private RootPagerAdapter pagerAdapter;

    private View folderCompareView;

    /**
     * Holds String mount paths for each storage directory that exists, with "/" appended at the
     * end if it is not already there.
     */
    private ArrayList roots = new ArrayList();

    /**
     * The root and current path of each tree. showPath sets them, and instantiateItem reads them
     * when it builds page 0 or 2, so they need values before that page is built.
     */
    private String leftRoot;
    private String leftPath;
    private String rightRoot;
    private String rightPath;

    /**
     * These stay null until the pager instantiates pages 0 and 2, which is why showPath checks
     * them before use.
     */
    private FolderTreeView leftPanel;
    private FolderTreeView rightPanel;

    private void initViews()
    {
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
    }

    /**
     * Storage stats are refreshed before AppSettings.storageDirs is scanned. Example: two existing
     * directories with mount paths "/storage/emulated/0" and "/storage/sdcard1" give roots
     * ["/storage/emulated/0", "/storage/sdcard1", "/"].
     */
    private void initRoots()
    {
        String mountPath = null;
        StorageStats.refresh();
        for (int i = 0; i < AppSettings.storageDirs.size(); i++)
        {
            if (AppSettings.storageDirs.get(i).exists())
            {
                mountPath = PathUtil.getMountPath(AppSettings.storageDirs.get(i));
                roots.add(mountPath);
            }
        }
        // "/" is a prefix of every absolute path, so showPath's prefix search always has a
        // fallback root for such paths.
        boolean isAdded = roots.contains("/");
        if (!isAdded)
        {
            roots.add("/");
        }
    }

    private void setupPager()
    {
        pagerAdapter = new RootPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Opens on the middle page, the compare view, with no scroll animation.
        viewPager.setCurrentItem(1, false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position)
            {
                try
                {
                    // Pages 0 and 2 are the side tree pages. While one of them is selected, drag
                    // and drop is disabled in both compare panels, and it is re-enabled once the
                    // middle page is selected again.
                    if (position == 0 || position == 2)
                    {

                        FolderCompare fc = getCurrentCompare();
                        if (fc != null)
                        {
                            fc.leftPanel.getListView().setEnableDragAndDrop(false);
                            fc.rightPanel.getListView().setEnableDragAndDrop(false);
                        }
                    } else
                    {
                        FolderCompare fc = getCurrentCompare();
                        if (fc != null)
                        {
                            fc.leftPanel.getListView().setEnableDragAndDrop(true);
                            fc.rightPanel.getListView().setEnableDragAndDrop(true);
                        }
                    }
                } catch (Exception e)
                {
                    LogUtil.e(e);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
    }

    /**
     * Serves three fixed pages: left tree, compare view, right tree. Each side page is 0.8 of the
     * pager width, so a slice of the neighbouring page remains on screen.
     */
    private class RootPagerAdapter extends PagerAdapter implements View.OnClickListener
    {
        private LayoutInflater inflater;


        public RootPagerAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }


        @Override
        public void destroyItem(View container, int position, Object object)
        {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container)
        {
        }

        @Override
        public float getPageWidth(int position)
        {
            float ratio = 1.0f;
            if (position == 0 || position == 2)
            {
                ratio = 0.8f;
            }
            return ratio;
        }

        @Override
        public int getCount()
        {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position)
        {
            View view = null;

            // Locking the activity stops panel creation from interleaving with showPath, which
            // writes the same root, path and panel fields.
            synchronized (FolderCompareWrapperAct.this)
            {
                if (position == 0)
                {
                    // Both side pages inflate the same layout. The two trees differ only in the id
                    // passed (1 or 2) and in their root.
                    ViewGroup group = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing, null);
                    view = group;
                    leftPanel = new FolderTreeView(FolderCompareWrapperAct.this, group, 1, leftRoot);
                    // The third argument is true when the path is the root itself; showPath passes
                    // isRootFound in the same position.
                    leftPanel.loadDir(leftPath, true, leftRoot.equals(leftPath), false);
                } else if (position == 1)
                {
                    // The middle page is not inflated; it reuses the decor view of the
                    // FolderCompare activity started in onCreate.
                    view = folderCompareView;
                } else if (position == 2)
                {
                    ViewGroup group = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing, null);
                    view = group;
                    rightPanel = new FolderTreeView(FolderCompareWrapperAct.this, group, 2, rightRoot);
                    rightPanel.loadDir(rightPath, true, rightRoot.equals(rightPath), false);
                }
            }

            ((ViewPager) container).addView(view, 0);

            return view;
        }

        @Override
        public Parcelable saveState()
        {
            // No pager state is saved, so restoreState has nothing to restore.
            return null;
        }

        @Override
        public void onClick(View v)
        {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {
        }

        @Override
        public void startUpdate(View container)
        {
        }
    }

    /**
     * Returns the group's current activity when it is a FolderCompare, and null otherwise, so
     * every caller must check for null.
     */
    public FolderCompare getCurrentCompare()
    {
        FolderCompare comp = null;
        Activity activity = getLocalActivityManager().getCurrentActivity();
        if (activity instanceof FolderCompare)
            comp = (FolderCompare) activity;
        return comp;
    }

    /**
     * Resolves the file's mount path and searches roots first for an exact match, then for the
     * first root in list order that is a prefix. Example: with roots ["/storage/emulated/0", "/"],
     * "/storage/emulated/0" matches exactly and isRootFound is true, while "/data/x" falls through
     * to "/" with isRootFound false. If no root matches, currentRoot stays "".
     */
    public void showPath(File path, boolean isLeft, boolean refreshFileInfo)
    {
        String currentRoot = "";
        String mountPath = null;
        boolean isRootFound = false;
        mountPath = PathUtil.getMountPath(path);

        for (int i = 0; i < roots.size(); i++)
        {
            String rootPath = (String) roots.get(i);
            if (rootPath.equals(mountPath))
            {
                isRootFound = true;
                currentRoot = rootPath;
                break;
            }
        }
        if (!isRootFound)
        {
            for (int i = 0; i < roots.size(); i++)
            {
                String rootPath = (String) roots.get(i);
                if (mountPath.startsWith(rootPath))
                {
                    currentRoot = rootPath;
                    break;
                }
            }
        }

        synchronized (this)
        {
            if (isLeft)
            {
                // When the new root is shorter than the old one, for example moving from
                // "/storage/sdcard1" to "/", the panel is first loaded at the new root and only
                // then at the target path. The emptiness checks skip this step on the first call
                // and when no root matched.
                if (!TextUtils.isEmpty(leftRoot) && !TextUtils.isEmpty(currentRoot) && leftRoot.length() > currentRoot.length())
                {
                    if (leftPanel != null)
                    {
                        leftPanel.postCurrentDir(currentRoot);
                        leftPanel.loadDir(currentRoot, true, true, refreshFileInfo);
                    }
                }

                // The new values are stored before the panel loads them, so that a page
                // instantiated later starts at the same place.
                leftRoot = currentRoot;
                leftPath = mountPath;

                if (leftPanel != null)
                {
                    leftPanel.postCurrentDir(currentRoot);
                    // isRootFound is true only when the resolved path equals a root exactly.
                    leftPanel.loadDir(leftPath, true, isRootFound, refreshFileInfo);
                }
            } else
            {
                if (!TextUtils.isEmpty(rightRoot) && !TextUtils.isEmpty(currentRoot) && rightRoot.length() > currentRoot.length())
                {
                    if (rightPanel != null)
                    {
                        rightPanel.postCurrentDir(currentRoot);
                        rightPanel.loadDir(currentRoot, true, true, refreshFileInfo);
                    }
                }

                rightRoot = currentRoot;
                rightPath = mountPath;

                if (rightPanel != null)
                {
                    rightPanel.postCurrentDir(currentRoot);
                    rightPanel.loadDir(rightPath, true, isRootFound, refreshFileInfo);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if (AppSettings.getInstance().appTheme == 1)
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        else
            setTheme(R.style.Theme_AppCompat_NoActionBar_Lunars);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fc_main_wrapper_layout);
        activityManager = getLocalActivityManager();
        initRoots();

        Intent mainIntent = new Intent(FolderCompareWrapperAct.this, FolderCompare.class);
        folderCompareView = activityManager.startActivity("FolderCompare", mainIntent).getDecorView();

        initViews();
        setupPager();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Key events go to the window callback of the hosted FolderCompare when that activity is
        // current, so its own key handling runs. In every other case the group's default dispatch
        // is used.
        if (getLocalActivityManager().getCurrentActivity() != null)
        {
            Activity act = getLocalActivityManager().getCurrentActivity();
            if (act != null && act.getWindow() != null && act.getWindow().getCallback() != null)
            {
                if (act instanceof FolderCompare)
                {
                    return act.getWindow().getCallback().dispatchKeyEvent(event);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public CustomViewPager getViewPager()
    {
        return viewPager;
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any loading still running in either tree so that it does not outlive the
        // activity.
        super.onDestroy();

        if (leftPanel != null)
        {
            leftPanel.cancelLoad();
        }

        if (rightPanel != null)
        {
            rightPanel.cancelLoad();
        }
    }
}
