/*
 * An activity group that embeds the Dropbox browser activity and shows it in a two-page ViewPager.
 * Page 0 is a folder tree built lazily by DropboxTreeController from the browser's current path
 * and client. Page 1 is the decor view of the browser activity, started under tab id 10. Toolbar
 * tabs with numeric ids send commands to the embedded browser after a 500 ms debounce and show a
 * tooltip while pressed. Back, key and menu events are forwarded to the embedded activity, and a
 * banner ad loads only when the network check reports a connection. In onCreate, views and maps
 * are set up before setupTabs, and setupTabs starts the browser before setupPager installs the
 * adapter.
 */
package org.test.flashtest.browser.dropbox;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdSize;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dropbox.core.v2.DbxClientV2;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import settings.AppSettings;
import app.dropbox.browser.DropboxFileActions;
import app.dropbox.browser.DropboxTreeController;

import java.io.File;
import java.util.HashMap;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.control.CustomViewPager;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.UIControlUtil;

public class DropboxFileActGroup extends ActivityGroup {
    private LocalActivityManager activityManager;

    private CircleButton fab;
    private HorizontalScrollView bottomBar;
    private DropboxToolbarLayout toolbarLayout;
    private ImageView leftArrow, rightArrow;
    private TextView tooltipText;
    private ProgressBar loadingBar;

    private CustomViewPager viewPager;
    private TabPagerAdapter pagerAdapter;

    private DropboxTreeController treeController;
    private View rootPage;

    private long lastTabClickTime = 0L;

    private View browserPage;

    protected HashMap tabIntents;
    protected HashMap tabTitles;

    /*
     * Called when this activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme value 1 selects the black style; it has to be set before super.onCreate and
        // setContentView to take effect.
        if (AppSettings.getInstance().appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }

        // Window features must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        activityManager = getLocalActivityManager();
        setContentView(R.layout.dropbox_file_actgrp);

        initViews();
        // The maps are created before setupTabs, which fills them and then reads them back to
        // start the first tab.
        tabIntents = new HashMap<>();
        tabTitles = new HashMap<>();

        setupTabs();
        setupPager();
        setupAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateScrollArrows();
    }

    private void initViews() {
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        bottomBar = (HorizontalScrollView) findViewById(R.id.bottomBar);
        toolbarLayout = (DropboxToolbarLayout) findViewById(R.id.toolbarLayout);
        tooltipText = (TextView) findViewById(R.id.rightToolbarInfo);
        leftArrow = (ImageView) findViewById(R.id.leftArrowview);
        rightArrow = (ImageView) findViewById(R.id.rightArrowview);
        fab = (CircleButton) findViewById(R.id.fab);
        loadingBar = (ProgressBar) findViewById(R.id.loadingPb);

        // Returning false lets the scroll view keep scrolling normally; when the finger lifts or
        // the gesture is cancelled, the arrow hints are recomputed for the new scroll offset.
        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    int actionMaskType = event.getAction() & MotionEvent.ACTION_MASK;
                    switch (actionMaskType) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            updateScrollArrows();
                            break;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                return false;
            }
        });

        // The floating button opens the options menu of whichever activity is embedded. AppCompat
        // activities go through the utility helper; others use the plain openOptionsMenu.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity curAct = DropboxFileActGroup.this.getLocalActivityManager().getCurrentActivity();
                if (curAct != null) {
                    if (curAct instanceof AppCompatActivity) {
                        UIControlUtil.openOptionMenuOnAppCompatAct((AppCompatActivity) curAct);
                    } else {
                        curAct.openOptionsMenu();
                    }
                }
            }
        });
    }

    private void setupTabs() {
        // Only one tab is registered: the browser activity under id 10, the same key used by the
        // start-up call at the end of setupToolbarListeners.
        Intent thisToBrowserIntent = new Intent(this, DropboxFileBrowserAct.class);
        tabIntents.put(10, thisToBrowserIntent);
        tabTitles.put(10, "DropBox");
        setupToolbarListeners();
    }

    /**
     * Orientation is derived from the display's width against its height rather than from its
     * rotation: equal sides give square, narrower-than-tall gives portrait, and anything else
     * gives landscape.
     */
    private int getOrientationMode() {
        Display display = getWindowManager().getDefaultDisplay();
        int orientationModeCallback = display.getOrientation();
        int orientationMode = Configuration.ORIENTATION_UNDEFINED;
        Display d = getWindowManager().getDefaultDisplay();
        if (d.getWidth() == d.getHeight()) {
            orientationMode = Configuration.ORIENTATION_SQUARE;
        } else {
            if (d.getWidth() < d.getHeight()) {
                orientationMode = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientationMode = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientationMode;
    }

    private void setupAd() {
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
        int networkStatus = NetworkChecker.getInstance().CheckStatus(this);
        // With no connection, or when the check fails, the ad container is hidden and no AdView is
        // created.
        if (networkStatus == NetworkChecker.NT_STAT_NOT_CONNECTED || networkStatus == NetworkChecker.NT_STAT_ERROR) {
            adLayout.setVisibility(View.GONE);
        } else {
            adLayout.setVisibility(View.VISIBLE);
            // Ad creation and loading are wrapped so that any exception is only logged and the
            // rest of the screen still works.
            try {
                AdView adView = new AdView(DropboxFileActGroup.this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }

                    @Override
                    public void onAdLoaded() {
                    }
                });
                adLayout.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    private void setupPager() {
        pagerAdapter = new TabPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // The pager opens on page 1, the browser, so the tree on page 0 is reached by swiping
        // toward it.
        viewPager.setCurrentItem(1, false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Pager adapter with two pages: the cached tree view and the browser's decor view. The view
     * returned from instantiateItem is itself the page key.
     */
    private class TabPagerAdapter extends PagerAdapter implements View.OnClickListener {

        private LayoutInflater inflater;

        public TabPagerAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * The tree page takes 70% of the pager width in landscape and 80% otherwise, so part of
         * the browser stays visible beside it; the browser page takes the full width.
         */
        @Override
        public float getPageWidth(int position) {
            int orientationMode = getOrientationMode();
            if (orientationMode == Configuration.ORIENTATION_LANDSCAPE) {
                return (position == 0 || position == 2) ? 0.7f : 1.0f;
            } else {
                return (position == 0 || position == 2) ? 0.8f : 1.0f;
            }
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            View view = null;
            if (position == 0) {
                // The tree view and its controller are built only the first time page 0 is
                // instantiated. Later calls reuse rootPage, so there is only ever one
                // treeController.
                if (rootPage == null) {
                    view = inflater.inflate(R.layout.root_file_actgrp_leftwing, null);
                    // The tree starts at "/" unless the embedded activity is the browser and has a
                    // non-empty currentPath. The client stays null when the embedded activity is
                    // not the browser or the lookup throws.
                    String initPath = "/";
                    DbxClientV2 mDbxClientV2 = null;
                    try {
                        Activity curAct = getLocalActivityManager().getCurrentActivity();
                        if (curAct != null && curAct instanceof DropboxFileBrowserAct) {
                            if (!TextUtils.isEmpty(((DropboxFileBrowserAct) curAct).currentPath)) {
                                initPath = ((DropboxFileBrowserAct) curAct).currentPath;
                            }
                            mDbxClientV2 = ((DropboxFileBrowserAct) curAct).dbxClient;
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    treeController = new DropboxTreeController(DropboxFileActGroup.this, (ViewGroup) view, mDbxClientV2, initPath);
                    rootPage = view;
                } else {
                    view = rootPage;
                }
            } else if (position == 1) {
                // The browser page is the decor view stored by startTab. The chosen view is added
                // at index 0 of the pager and returned as its own key.
                view = browserPage;
            }
            ((ViewPager) collection).addView(view, 0);
            return view;
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison matches because instantiateItem returns the page view itself.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    /**
     * In portrait or square, arrow hints show whether the bottom bar can scroll; in landscape both
     * arrows are hidden. 180 px of scroll is taken as the right end. For example, scrollX 0 shows
     * only the right arrow, 100 shows both, and 200 shows only the left.
     */
    private void updateScrollArrows() {
        int orientationModeCallback = getWindowManager().getDefaultDisplay().getOrientation();
        Display d = getWindowManager().getDefaultDisplay();
        if (d.getWidth() == d.getHeight() || d.getWidth() < d.getHeight()) {
            int scrollX = bottomBar.getScrollX();
            int scrollY = bottomBar.getScrollY();
            LogUtil.d("Zipper", "left=" + scrollX + ",top=" + scrollY);
            if (scrollX <= 0) {
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.VISIBLE);
            } else {
                leftArrow.setVisibility(View.VISIBLE);
                if (scrollX >= 180) {
                    rightArrow.setVisibility(View.GONE);
                } else {
                    rightArrow.setVisibility(View.VISIBLE);
                }
            }
        } else {
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tree page exists only once the pager has built it.
        if (treeController != null) {
            treeController.cancelLoad();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the embedded activity, which decides whether to navigate or finish.
        Activity curAct = activityManager.getCurrentActivity();
        curAct.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScrollArrows();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys go first through the embedded browser's window callback, so the browser sees them
        // before this group. For any other embedded activity, or when none exists, normal dispatch
        // applies.
        Activity curAct = getLocalActivityManager().getCurrentActivity();
        if (curAct != null) {
            curAct = getLocalActivityManager().getCurrentActivity();
            if (curAct != null && curAct.getWindow() != null && curAct.getWindow().getCallback() != null && curAct instanceof DropboxFileBrowserAct) {
                return curAct.getWindow().getCallback().dispatchKeyEvent(event);
            }else{
                return super.dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key releases and presses are forwarded to the embedded activity, and its result is
        // returned as this group's result.
        Activity curAct = activityManager.getCurrentActivity();
        return curAct.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Activity curAct = activityManager.getCurrentActivity();
        return curAct.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built by the embedded activity rather than by this group.
        Activity curAct = activityManager.getCurrentActivity();
        return curAct.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt through the embedded activity's onCreateOptionsMenu each
        // time it is prepared, so it reflects that activity's current state.
        menu.clear();
        Activity curAct = activityManager.getCurrentActivity();
        return curAct.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Activity curAct = activityManager.getCurrentActivity();
        return curAct.onMenuItemSelected(featureId, item);
    }

    /**
     * Goes through the toolbar's own click handling, so a programmatic selection is subject to the
     * same 500 ms debounce as a tap.
     */
    public void selectTab(int tabId) {
        toolbarLayout.clickTab(tabId);
    }

    /**
     * Registers click and touch handling for the toolbar tabs, then starts the tab stored under id
     * 10, which sets browserPage.
     */
    public void setupToolbarListeners() {
        toolbarLayout.setOnTabClickListener(new DropboxToolbarLayout.OnTabClickListener() {
            @Override
            public void onTabClick(int tabId) {
                long thisTime = System.currentTimeMillis();
                LogUtil.d("Zipper", "thisTime - mLastTouchTime=" + (thisTime - lastTabClickTime));
                // A click is accepted only if it comes at least 500 ms after the last accepted
                // one, and lastTabClickTime moves only on accepted clicks. For example, clicks at
                // 1000, 1300 and 1600 ms run the first and third, since 1600 minus 1000 is 600.
                if (thisTime - lastTabClickTime >= 500) {
                    lastTabClickTime = thisTime;
                    // Tab ids map to browser commands: 11 explorer, 12 select mode, 13 refresh, 14
                    // sort, 15 delete, 16 new folder, 17 upload, 18 download, 19 logout, 20
                    // account. Id 10 has no click action. Each command runs only when the embedded
                    // activity is the browser.
                    if (tabId == 14) {
                        Activity curAct = activityManager.getCurrentActivity();
                        if (curAct != null && curAct instanceof DropboxFileBrowserAct) {
                            ((DropboxFileBrowserAct) curAct).sort();
                        }
                    } else if (tabId == 13) {
                        Activity curAct = activityManager.getCurrentActivity();
                        if (curAct != null && curAct instanceof DropboxFileBrowserAct) {
                            ((DropboxFileBrowserAct) curAct).refresh();
                        }
                    } else if (tabId == 12) {
                        Activity curAct = activityManager.getCurrentActivity();
                        if (curAct != null && curAct instanceof DropboxFileBrowserAct) {
                            boolean currentSelectable = curAct instanceof DropboxFileBrowserAct ? ((DropboxFileBrowserAct) curAct).toggleSelectMode() : false;
                            // The select-mode button's checked state is set from the value
                            // returned by the toggle.
                            toolbarLayout.setCheckButton(12, currentSelectable);
                        }
                    } else if (tabId == 16) {
                        Activity curAct = activityManager.getCurrentActivity();
                        if (curAct != null && curAct instanceof DropboxFileBrowserAct) {
                            ((DropboxFileBrowserAct) curAct).createFolder();
                        }
                    } else if (tabId == 17) {
                        Activity curAct = activityManager.getCurrentActivity();
                        if (curAct != null && curAct instanceof DropboxFileBrowserAct) {
                            DropboxFileActions.upload((DropboxFileBrowserAct) curAct);
                        }
                    } else if (tabId == 18) {
                        Activity curAct = activityManager.getCurrentActivity();
                        if (curAct != null && curAct instanceof DropboxFileBrowserAct) {
                            DropboxFileActions.download((DropboxFileBrowserAct) curAct);
                        }
                    } else if (tabId == 15) {
                        Activity curAct = activityManager.getCurrentActivity();
                        if (curAct != null && curAct instanceof DropboxFileBrowserAct) {
                            DropboxFileActions.delete((DropboxFileBrowserAct) curAct, null);
                        }
                    } else if (tabId == 19) {
                        Activity curAct = activityManager.getCurrentActivity();
                        if (curAct != null && curAct instanceof DropboxFileBrowserAct) {
                            ((DropboxFileBrowserAct) curAct).logout();
                        }
                    } else if (tabId == 11) {
                        Activity curAct = activityManager.getCurrentActivity();
                        if (curAct != null && curAct instanceof DropboxFileBrowserAct) {
                            ((DropboxFileBrowserAct) curAct).openExplorer();
                        }
                    } else if (tabId == 20) {
                        Activity curAct = activityManager.getCurrentActivity();
                        if (curAct != null && curAct instanceof DropboxFileBrowserAct) {
                            ((DropboxFileBrowserAct) curAct).manageAccount();
                        }
                    }
                }
            }
        });

        toolbarLayout.setOnTabTouchListener(new DropboxToolbarLayout.OnTabTouchListener() {
            @Override
            public boolean onTabTouch(int tabId, View v, MotionEvent event) {
                try {
                    // Unknown tab ids leave the text empty, which hides the tooltip instead of
                    // showing it.
                    String text = "";
                    switch (tabId) {
                        case 10:
                            text = getString(R.string.tooltip_dropbox);
                            break;
                        case 11:
                            text = getString(R.string.tooltip_explorer);
                            break;
                        case 12:
                            text = getString(R.string.tooltip_select_mode);
                            break;
                        case 13:
                            text = getString(R.string.tooltip_refresh);
                            break;
                        case 14:
                            text = getString(R.string.tooltip_sort);
                            break;
                        case 15:
                            text = getString(R.string.tooltip_delete);
                            break;
                        case 16:
                            text = getString(R.string.tooltip_create_folder);
                            break;
                        case 17:
                            text = "Upload";
                            break;
                        case 18:
                            text = "Download";
                            break;
                        case 19:
                            text = "Logout Dropbox";
                            break;
                        case 20:
                            text = "Account Dropbox";
                            break;
                    }
                    tooltipText.setText(text);
                    if (!TextUtils.isEmpty(text)) {
                        // The tooltip appears on press and disappears on release or cancel.
                        int actionMaskType = event.getAction() & MotionEvent.ACTION_MASK;
                        switch (actionMaskType) {
                            case MotionEvent.ACTION_DOWN:
                                ViewGroup.LayoutParams layoutParams = tooltipText.getLayoutParams();
                                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                                    int[] eventLocation = new int[2];
                                    v.getLocationOnScreen(eventLocation);

                                    int[] tooltipTextLocation = new int[2];
                                    tooltipText.getLocationOnScreen(tooltipTextLocation);
                                    // Only the horizontal screen positions of the touched tab and
                                    // the tooltip are compared. Example: tab at x 100, tooltip at
                                    // x 40 and 200 wide gives a distance of 60, which is less than
                                    // 200, so the tooltip switches sides.
                                    float sourceX = eventLocation[0];
                                    float targetX = tooltipTextLocation[0];

                                    int txtWidth = tooltipText.getWidth();
                                    // 提示文字与触摸的按钮重叠时，把提示移到另一侧
                                    if (Math.abs(targetX - sourceX) < txtWidth) {
                                        // The tooltip moves by swapping ALIGN_PARENT_LEFT and
                                        // ALIGN_PARENT_RIGHT in the layout params' rules array in
                                        // place. If neither rule is set, it stays where it is.
                                        if (((RelativeLayout.LayoutParams) layoutParams).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0) {
                                            ((RelativeLayout.LayoutParams) layoutParams).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = RelativeLayout.TRUE;
                                            ((RelativeLayout.LayoutParams) layoutParams).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
                                        } else if (((RelativeLayout.LayoutParams) layoutParams).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0) {
                                            ((RelativeLayout.LayoutParams) layoutParams).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = RelativeLayout.TRUE;
                                            ((RelativeLayout.LayoutParams) layoutParams).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;
                                        }
                                        tooltipText.invalidate();
                                    }
                                }
                                tooltipText.setVisibility(View.VISIBLE);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                tooltipText.setVisibility(View.GONE);
                                break;
                        }
                    } else {
                        tooltipText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                // Returning false leaves the tab's own touch and click handling in effect.
                return false;
            }
        });

        // The browser tab is started here, once both listeners exist.
        Intent intent = (Intent) tabIntents.get(10);
        String tabName = (String) tabTitles.get(10);
        if (intent != null && tabName != null) {
            startTab(tabName, intent);
        }
    }

    /**
     * Only the file's path is handed over, and the call has no effect unless the embedded activity
     * is the browser.
     */
    public void openFileInBrowser(File file, boolean reloadIfDirectory) {
        Activity curAct = getLocalActivityManager().getCurrentActivity();
        if (curAct != null && curAct instanceof DropboxFileBrowserAct) {
            ((DropboxFileBrowserAct) curAct).openPath(file.getPath(), reloadIfDirectory);
        }
    }

    public void loadFolder(String toPath, boolean settingChanged) {
        // treeController exists only after page 0 has been built once. Until then the call is
        // ignored.
        if (treeController != null) {
            treeController.navigateTo(toPath, settingChanged);
        }
    }

    public void setLoading(boolean isTrue) {
        if (isTrue) {
            loadingBar.setVisibility(View.VISIBLE);
        } else {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Starts, or resumes, the activity registered under tabName and uses its decor view as page 1.
     * Setting the adapter again makes the pager instantiate its pages afresh so the new view
     * appears, and the pager then returns to page 1 without animation.
     */
    public void startTab(String tabName, Intent intent) {
        View view = activityManager.startActivity(tabName, intent).getDecorView();
        this.browserPage = view;
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(1, false);
    }
}
