/*
 * Hosts a RootFileBrowserAct as an embedded child activity through LocalActivityManager and shows
 * its window's decor view as page 1 of a two-page ViewPager. Page 0 is a narrower folder-tree
 * panel driven by a FileTreeController, which starts at the browser's current path. onCreate wires
 * the views, registers the browser intent, installs the toolbar listeners (which start the
 * browser), builds the pager and sets up ads. Toolbar tabs are debounced and mapped to browser
 * methods, with tooltips shown while a tab is pressed. Keys, menus and back presses are forwarded
 * to whichever child activity is current.
 */
package org.test.flashtest.browser.root;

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

import filebrowser.tree.FileTreeController;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.control.CustomViewPager;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.admob.AdmobUtil;

public class RootFileActGroup extends ActivityGroup {
    /**
     * Decor view of the child activity last started by launchActivity. The pager shows it as page
     * 1.
     */
    private View rightView;
    private AtomicBoolean busy = new AtomicBoolean(false);

    private LocalActivityManager mLocalActivityManager;
    private View leftWing;
    private RootPagerAdapter pagerAdapter;
    private CircleButton fab;
    private ProgressBar loadingProgress;
    private TextView tooltipText;
    /**
     * Raw map from page key to the Intent that starts that page. Only key 10 (the root explorer)
     * is filled in setupIntents.
     */
    protected HashMap pageIntents;
    private ImageView leftArrow;
    private ImageView rightArrow;
    /**
     * Raw map from page key to title. The title for key 10 doubles as the LocalActivityManager id
     * when that activity is started.
     */
    protected HashMap pageTitles;
    private RootToolbarLayout toolbarLayout;
    private HorizontalScrollView bottomBar;
    private CustomViewPager viewPager;
    /**
     * Created lazily the first time the pager builds page 0. Until then setLeftWingPath does
     * nothing.
     */
    private FileTreeController leftWingController;

    // Time of the last accepted toolbar tab click
    private long mLastTouchTime = 0;

    /**
     * Looks up the views from the inflated layout, so it must run after setContentView. It also
     * installs the listeners for the bottom bar scrolling and the floating button.
     */
    private void initViews() {
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        bottomBar = (HorizontalScrollView) findViewById(R.id.bottomBar);
        toolbarLayout = (RootToolbarLayout) findViewById(R.id.toolbarLayout);
        tooltipText = (TextView) findViewById(R.id.rightToolbarInfo);
        leftArrow = (ImageView) findViewById(R.id.leftArrowview);
        rightArrow = (ImageView) findViewById(R.id.rightArrowview);

        fab = (CircleButton) findViewById(R.id.fab);
        loadingProgress = (ProgressBar) findViewById(R.id.loadingPb);

        // Arrows are recalculated when a touch on the bar ends, after the user may have scrolled
        // it. Returning false leaves the touch to the scroll view, so scrolling still works.
        bottomBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    int action = (event.getAction() & MotionEvent.ACTION_MASK);
                    switch (action) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            updateArrowVisibility();
                            break;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                return false;
            }
        });

        // The floating button opens the options menu of the current child activity. AppCompat
        // activities go through a helper instead of openOptionsMenu.
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity cur = RootFileActGroup.this.getLocalActivityManager().getCurrentActivity();
                if (null != cur) {
                    if (cur instanceof AppCompatActivity) {
                        UIControlUtil.openOptionMenuOnAppCompatAct((AppCompatActivity) cur);
                    } else {
                        cur.openOptionsMenu();
                    }
                }
            }
        });
    }

    /**
     * Registers the browser intent and title under key 10, then installs the toolbar listeners.
     * The last step of setupToolbarListeners reads key 10, so the maps must be filled first.
     */
    private void setupIntents() {
        // Setup Intent
        Intent intent = getIntent();

        Intent explorerIntent = new Intent(RootFileActGroup.this, RootFileBrowserAct.class);
        pageIntents.put(10, explorerIntent);
        pageTitles.put(10, getString(R.string.pref_fb_root_explorer));

        setupToolbarListeners();
    }

    /**
     * Classifies the display by comparing width and height: equal is square, narrower is portrait,
     * otherwise landscape. RootPagerAdapter.getPageWidth relies on this.
     */
    private int getScreenLayout() {
        int orientation = getWindowManager().getDefaultDisplay().getOrientation();

        Display display = getWindowManager().getDefaultDisplay();
        if (display.getWidth() == display.getHeight()) {
            return Configuration.ORIENTATION_SQUARE;
        } else {
            if (display.getWidth() < display.getHeight()) {
                return Configuration.ORIENTATION_PORTRAIT;
            } else {
                return Configuration.ORIENTATION_LANDSCAPE;
            }
        }
    }


    /**
     * The ad area is shown and loaded only when CheckStatus returns something other than 0 or -1
     * and Admob is enabled. In every other case the ad area is hidden.
     */
    private void setupAd() {
        final LinearLayout adLayoutCon = (LinearLayout) findViewById(R.id.adLayout);
        NetworkChecker network = NetworkChecker.getInstance();
        int networkStatus = network.CheckStatus(this);

        if (networkStatus != NetworkChecker.NT_STAT_NOT_CONNECTED && networkStatus != NetworkChecker.NT_STAT_ERROR) {
            if (Util.isEnableGoogleServiceAdmob()) {
                adLayoutCon.setVisibility(View.VISIBLE);

                ImageView iv = (ImageView) findViewById(R.id.selfAdIv);
                ViewGroup rootLl = (ViewGroup) findViewById(R.id.adContainerLayout);
                AdmobUtil.loadAdmob(this, rootLl, adLayoutCon, iv);
            } else {
                adLayoutCon.setVisibility(View.GONE);
            }
        } else {
            adLayoutCon.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after launchActivity has set rightView, because the adapter returns that view for
     * page 1.
     */
    private void setupPager() {
        // Start on the right hand page, i.e. the Explorer

        // Setup pager to allow swiping between the left wing and the Explorer
        pagerAdapter = new RootPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        // Item 1 is the browser, so the screen opens on it with the tree panel to its left.
        // Passing false skips the scroll animation.
        viewPager.setCurrentItem(1, false);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

        });

    }

    /**
     * Scroll arrows are shown only when the display is portrait or square; in landscape both are
     * hidden. In portrait, a scroll x of 0 or less shows only the right arrow, and an x of 180 or
     * more shows only the left. Example: x = 90 shows both arrows.
     */
    private void updateArrowVisibility() {
        int orientation = getWindowManager().getDefaultDisplay().getOrientation();
        Display display = getWindowManager().getDefaultDisplay();
        if (display.getWidth() == display.getHeight() || display.getWidth() < display.getHeight()) {
            int x = bottomBar.getScrollX();
            int y = bottomBar.getScrollY();
            LogUtil.d("Zipper", "left=" + x + ",top=" + y);
            if (x <= 0) {
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.VISIBLE);
            } else {
                leftArrow.setVisibility(View.VISIBLE);
                if (x >= 180) {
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

    /**
     * Key events go straight to the child window's callback only when the current child is a
     * RootFileBrowserAct with a window and a callback. Otherwise the group's default dispatch
     * handles them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {

        boolean r = false;
        if (this.getLocalActivityManager().getCurrentActivity() != null) {
            Activity activity = this.getLocalActivityManager().getCurrentActivity();
            if (activity != null && activity.getWindow() != null && activity.getWindow().getCallback() != null && activity instanceof RootFileBrowserAct) {
                r = activity.getWindow().getCallback().dispatchKeyEvent(e);
            } else {
                r = super.dispatchKeyEvent(e);
            }
        } else {
            r = super.dispatchKeyEvent(e);
        }

        return r;
    }

    /**
     * Back is handled entirely by the current child; the group itself is never finished here.
     */
    @Override
    public void onBackPressed() {
        this.mLocalActivityManager.getCurrentActivity().onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        updateArrowVisibility();
    }

    /**
     * The theme is set and the window feature requested before super.onCreate and setContentView,
     * because both must be in place before the content is inflated. The setup order that follows
     * matters: the maps must exist before setupIntents, and setupIntents starts the browser before
     * setupPager installs the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppSettings settings = AppSettings.getInstance();
        if (settings.appTheme == 1) {//black theme
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        mLocalActivityManager = this.getLocalActivityManager();
        setContentView(R.layout.root_file_actgrp);
        initViews();
        pageIntents = new HashMap();
        pageTitles = new HashMap();
        setupIntents();
        setupPager();
        // Any Throwable from the ad setup is logged and ignored, so a failure there does not stop
        // the activity from being created.
        try {
            setupAd();
        } catch (Throwable t) {
            LogUtil.e(t);
        }

        Util.changeLanguage(this);
    }

    /**
     * The menu is built by the current child activity rather than by the group.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return this.mLocalActivityManager.getCurrentActivity().onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        return this.mLocalActivityManager.getCurrentActivity().onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        return this.mLocalActivityManager.getCurrentActivity().onKeyUp(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
        return this.mLocalActivityManager.getCurrentActivity().onMenuItemSelected(featureId, item);
    }

    /**
     * The menu is cleared and rebuilt from the child every time it is prepared. This keeps items
     * from being duplicated and lets them follow the child's current state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        return this.mLocalActivityManager.getCurrentActivity().onCreateOptionsMenu(menu);
    }

    /**
     * An exception from super.onResume is logged and swallowed, so the arrow update still runs.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        updateArrowVisibility();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tree page exists only once the pager has built it.
        if (leftWingController != null) {
            leftWingController.cancelLoad();
        }
    }

    /**
     * Goes through toolbarLayout.clickTab with the given id.
     */
    public void setSelectedTab(int tabId) {
        toolbarLayout.clickTab(tabId);
    }

    /**
     * Installs the click and touch handlers for the toolbar, then starts the browser activity
     * registered under key 10. Each tab action applies only when the current child is a
     * RootFileBrowserAct; otherwise the click is ignored.
     */
    public void setupToolbarListeners() {
        toolbarLayout.setOnTabClickListener(new RootToolbarLayout.OnTabClickListener() {

            @Override
            public void onTabClick(int tabId) {
                long thisTime = System.currentTimeMillis();
                LogUtil.d("Zipper", "thisTime - mLastTouchTime=" + (thisTime - mLastTouchTime));
                // Example: clicks at 1000 ms and 1300 ms accept only the first; a click at 1600 ms
                // is accepted because 1600 − 1000 = 600 ≥ 500.
                if (thisTime - mLastTouchTime >= 500) {// at least at half a
                    mLastTouchTime = thisTime;
                    // second
                } else {
                    return;
                }
                Activity cur = null;
                if (tabId == 14) {// sort
                    cur = mLocalActivityManager.getCurrentActivity();
                    if (cur != null && cur instanceof RootFileBrowserAct) {
                        RootFileBrowserAct fba = (RootFileBrowserAct) cur;
                        fba.showSortMenu();
                    }
                } else if (tabId == 13) {// refresh
                    cur = mLocalActivityManager.getCurrentActivity();
                    if (cur != null && cur instanceof RootFileBrowserAct) {
                        RootFileBrowserAct fba = (RootFileBrowserAct) cur;
                        fba.refreshAfterChange();
                    }
                } else if (tabId == 12) {// select mode
                    cur = mLocalActivityManager.getCurrentActivity();
                    if (cur != null && cur instanceof RootFileBrowserAct) {
                        RootFileBrowserAct fba = (RootFileBrowserAct) cur;
                        boolean isSelectMode = false;//show as selection mode
                        if (cur instanceof RootFileBrowserAct) {
                            isSelectMode = fba.toggleMultiSelect();
                        }
                        // The check state of tab 12 follows the value returned by
                        // toggleSelectMode, so the toolbar stays in step with the browser.
                        toolbarLayout.setCheckButton(12, isSelectMode);
                    }
                } else if (tabId == 16) {// create folder
                    cur = mLocalActivityManager.getCurrentActivity();
                    if (cur != null && cur instanceof RootFileBrowserAct) {
                        RootFileBrowserAct fba = (RootFileBrowserAct) cur;
                        fba.createFolder();
                    }

                } else if (tabId == 11) {// explorer
                    cur = mLocalActivityManager.getCurrentActivity();
                    if (cur != null && cur instanceof RootFileBrowserAct) {
                        RootFileBrowserAct fba = (RootFileBrowserAct) cur;
                        fba.showStorageList();
                    }

                } else if (tabId == 15) {// delete
                    cur = mLocalActivityManager.getCurrentActivity();
                    if (cur != null && cur instanceof RootFileBrowserAct) {
                        RootFileBrowserAct fba = (RootFileBrowserAct) cur;
                        fba.confirmDelete(null);
                    }

                } else if (tabId == 17) {// create file
                    cur = mLocalActivityManager.getCurrentActivity();
                    if (cur != null && cur instanceof RootFileBrowserAct) {
                        RootFileBrowserAct fba = (RootFileBrowserAct) cur;
                        fba.createFile();
                    }

                }

            }
        });

        // While a tab is pressed, a tooltip shows that tab's label. It is hidden on release or
        // cancel, and immediately for any tab id without a label.
        toolbarLayout.setOnTabTouchListener(new RootToolbarLayout.OnTabTouchListener() {

            @Override
            public boolean onTabTouch(int tabId, View v, MotionEvent event) {
                try {
                    String msg = "";
                    switch (tabId) {
                        case 14:
                            msg = getString(R.string.tooltip_sort);
                            break;
                        case 13:
                            msg = getString(R.string.tooltip_refresh);
                            break;
                        case 12:
                            msg = getString(R.string.tooltip_select_mode);
                            break;
                        case 16:
                            msg = getString(R.string.tooltip_create_folder);
                            break;
                        case 11:
                            msg = getString(R.string.tooltip_explorer);
                            break;
                        case 15:
                            msg = getString(R.string.tooltip_delete);
                            break;
                        case 17:
                            msg = getString(R.string.tootltip_create_file);
                            break;
                    }

                    tooltipText.setText(msg);
                    if (TextUtils.isEmpty(msg)) {
                        tooltipText.setVisibility(View.GONE);
                    } else {
                        int action = event.getAction();
                        int maskedAction = action & MotionEvent.ACTION_MASK;
                        switch (maskedAction) {
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                tooltipText.setVisibility(View.GONE);
                                break;
                            case MotionEvent.ACTION_DOWN:
                                ViewGroup.LayoutParams params = tooltipText.getLayoutParams();
                                if (params instanceof RelativeLayout.LayoutParams) {
                                    float vx = 0f;
                                    int location[] = new int[2];
                                    v.getLocationOnScreen(location);
                                    vx = location[0];

                                    tooltipText.getLocationOnScreen(location);
                                    int twidth = tooltipText.getWidth();
                                    // Horizontal distance between the left edges of the touched
                                    // tab and the tooltip. Example: tab at 100, tooltip at 40 with
                                    // width 200 gives dx = 60 < 200, so the tooltip moves to the
                                    // opposite side.
                                    float dx = Math.abs(location[0] - vx);
                                    // move the tooltip to the other side when it overlaps the touched tab
                                    if (dx < twidth) {
                                        // The code writes into the array returned by getRules. -1
                                        // equals RelativeLayout.TRUE and 0 clears a rule, so
                                        // exactly one of the left or right parent alignments stays
                                        // set.
                                        if (((RelativeLayout.LayoutParams) params).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0) {
                                            ((RelativeLayout.LayoutParams) params).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = RelativeLayout.TRUE;
                                            ((RelativeLayout.LayoutParams) params).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
                                        } else if (((RelativeLayout.LayoutParams) params).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0) {
                                            ((RelativeLayout.LayoutParams) params).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = RelativeLayout.TRUE;
                                            ((RelativeLayout.LayoutParams) params).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;

                                        }
                                        tooltipText.invalidate();
                                    }
                                }
                                tooltipText.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                // Returning false lets the toolbar go on handling the touch, so the click still
                // fires.
                return false;
            }
        });

        // This is where the browser child is first started during onCreate.
        Intent explorerIntent = (Intent) pageIntents.get(10);
        String expoTitle = (String) pageTitles.get(10);
        if (explorerIntent != null && expoTitle != null) {
            launchActivity(expoTitle, explorerIntent);
        }

    }


    /**
     * Opens the file's path in the browser when the current child is a RootFileBrowserAct;
     * otherwise the call does nothing.
     */
    public void openFile(File file, boolean exit) {
        Activity cur;
        cur = getLocalActivityManager().getCurrentActivity();
        if (cur != null && cur instanceof RootFileBrowserAct) {
            RootFileBrowserAct fba = (RootFileBrowserAct) cur;
            fba.navigateFromGroup(file.getPath(), exit);
        }
    }

    /**
     * Moves the tree panel to path, but only once page 0 has been built and the controller exists.
     */
    public void setLeftWingPath(String path, boolean restore) {
        if (leftWingController != null) {
            leftWingController.navigateTo(path, restore);
        }
    }

    public void setLoading(boolean value) {
        if (value) {
            loadingProgress.setVisibility(View.VISIBLE);
        } else {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Starts or brings up the child activity under the id key and takes its decor view as page 1.
     * The adapter is set again so the pager rebuilds its pages and shows the new view. During
     * onCreate pagerAdapter is still null at this point; setupPager sets it afterwards.
     */
    public void launchActivity(String key, Intent intent) {

        Window win = mLocalActivityManager.startActivity(key, intent);

        rightView = win.getDecorView();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(1, false);

    }

    /**
     * Two pages: the tree panel at position 0 and the child activity's view at position 1. Both
     * views are kept in fields of the outer class and reused, not rebuilt.
     */
    private class RootPagerAdapter extends PagerAdapter implements View.OnClickListener {

        private LayoutInflater inflater;

        public RootPagerAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * In landscape the tree panel takes 0.7 of the pager width, otherwise 0.8, so part of the
         * browser page stays visible beside it. Page 1 always takes the full width.
         */
        @Override
        public float getPageWidth(int position) {

            if (getScreenLayout() == Configuration.ORIENTATION_LANDSCAPE) {
                if (position == 0) {
                    return 0.7f;
                } else if (position == 2) {
                    return 0.7f;
                }
            } else {
                if (position == 0) {
                    return 0.8f;
                } else if (position == 2) {
                    return 0.8f;
                }
            }

            return 1.0f;
        }

        /**
         * Page 0 is inflated only once and cached in leftWing, so a page destroyed by destroyItem
         * is later re-added as the same view. The tree starts at the browser's currentPath, or at
         * "/" when that path is empty or the child is not a browser.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            View v = null;
            if (position == 0) {
                if (leftWing == null) {
                    v = inflater.inflate(R.layout.root_file_actgrp_leftwing, null);
                    String homePath = "/";
                    try {
                        Activity cur = RootFileActGroup.this.getLocalActivityManager().getCurrentActivity();
                        if (cur != null && cur instanceof RootFileBrowserAct) {
                            RootFileBrowserAct rafba = (RootFileBrowserAct) cur;
                            if (!TextUtils.isEmpty(rafba.currentPath)) {
                                homePath = rafba.currentPath;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    leftWingController = new FileTreeController(RootFileActGroup.this, (ViewGroup) v, homePath);
                    leftWing = v;

                } else {
                    v = leftWing;
                }
            } else if (position == 1) {
                v = rightView;
            }

            ((ViewPager) container).addView(v, 0);
            return v;

        }

        /**
         * The page key returned by instantiateItem is the view itself, so identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        /**
         * No pager state is saved, so after recreation the pages are rebuilt from the current
         * fields.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void onClick(View v) {

        }

    }
}
