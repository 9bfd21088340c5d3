/*
 * Hosts a OneDrive file browser activity inside an ActivityGroup and shows it as page 1 of a
 * two-page ViewPager, with a directory tree page on page 0 to its left. onCreate sets the theme
 * and window feature, inflates the layout, creates the tab maps, registers the default tab and
 * wires the toolbar listeners, which ends by starting the browser activity through openTab. Only
 * then does it attach the pager adapter and load a banner ad. Toolbar clicks, keys, menus, the
 * back button and the floating button are all forwarded to the current child activity held by the
 * LocalActivityManager, so most of these paths need that child to exist. The tree presenter is
 * created lazily when the pager first builds page 0, is reused afterwards, and has its loading
 * cancelled on destroy.
 */
package org.test.flashtest.browser.onedrive;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdSize;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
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

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.control.CustomViewPager;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.UIControlUtil;

import settings.AppSettings;
import app.overwrite.FileTransferSource;
import app.onedrive.tree.OneDriveTreeView;

/**
 * Activity group that embeds the browser activity's decor view in a pager and routes user input
 * from its own toolbar and window into that embedded activity.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class OneDriveFileActGroup extends ActivityGroup {
    /**
     * Decor view of the child activity last started by openTab; the adapter returns it as page 1,
     * so it must be set before the pager asks for that page.
     */
    private View browserView;
    private ProgressBar loadingProgressBar;
    /**
     * Raw map from Integer tab id to the Intent that starts that tab's activity; only id 10 is
     * ever stored.
     */
    protected HashMap tabIntents;
    /**
     * Inflated tree page, cached so page 0 is inflated and its presenter built only once even when
     * the pager removes and re-adds the page.
     */
    private View leftWingView;
    private ImageView leftArrowView;
    private ImageView rightArrowView;
    private TextView tooltipView;
    private TabPagerAdapter pagerAdapter;
    /**
     * Null until the pager first instantiates page 0, which is why every use of it is
     * null-checked.
     */
    private OneDriveTreeView leftWingPresenter;
    /**
     * Raw map from Integer tab id to the id string handed to the LocalActivityManager when that
     * tab is started.
     */
    protected HashMap tabTitles;
    private CircleButton fab;
    private LocalActivityManager localActivityManager;
    private HorizontalScrollView bottomBar;
    private OneDriveToolbarLayout toolbarLayout;
    private CustomViewPager viewPager;
    /**
     * Time of the last accepted toolbar click in milliseconds, used to drop clicks that follow
     * within 500 ms.
     */
    private long lastTabTouchTime = 0;

    /**
     * Looks up the views from the inflated layout, so it must run after setContentView, and
     * attaches the bottom bar and floating button listeners.
     */
    private void initViews() {
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        bottomBar = (HorizontalScrollView) findViewById(R.id.bottomBar);
        toolbarLayout = (OneDriveToolbarLayout) findViewById(R.id.toolbarLayout);
        tooltipView = (TextView) findViewById(R.id.rightToolbarInfo);
        leftArrowView = (ImageView) findViewById(R.id.leftArrowview);
        rightArrowView = (ImageView) findViewById(R.id.rightArrowview);
        fab = (CircleButton) findViewById(R.id.fab);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loadingPb);

        // Returns false so the scroll view still handles the gesture itself; the arrows are only
        // recomputed when the finger lifts or the gesture is cancelled, after the scroll position
        // has settled.
        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    int act = event.getAction() & MotionEvent.ACTION_MASK;
                    if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                        updateArrowVisibility();
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                return false;
            }
        });
        // The floating button opens the child activity's options menu, using the AppCompat helper
        // when the child is an AppCompatActivity and the plain Activity call otherwise; nothing
        // happens when no child is running.
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity a = getLocalActivityManager().getCurrentActivity();
                if (a != null) {
                    if (a instanceof AppCompatActivity) {
                        UIControlUtil.openOptionMenuOnAppCompatAct((AppCompatActivity) a);
                    } else {
                        a.openOptionsMenu();
                    }
                }
            }
        });
    }

    /**
     * Registers the browser activity under tab id 10 and then wires the toolbar, whose setup opens
     * this tab, so tabIntents and tabTitles must already be created.
     */
    private void initDefaultTab() {
        Intent intent = new Intent(this, OneDriveFileBrowserAct.class);
        tabIntents.put(10, intent);
        tabTitles.put(10, "DropBox");
        setupToolbarListeners();
    }

    /**
     * Classifies the display by its current width and height: 3 when square, 1 when taller than
     * wide, 2 when wider than tall; getPageWidth uses 2 to pick the landscape width.
     */
    private int getScreenOrientationType() {
        getWindowManager().getDefaultDisplay().getOrientation();
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        if (width == height) {
            return 3;
        } else if (width < height) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Shows a banner only when the network checker reports a connection; if it reports not
     * connected or an error, the ad container is hidden and no AdView is created.
     */
    private void loadAd() {
        LinearLayout layoutAd = (LinearLayout) findViewById(R.id.adLayout);
        switch (NetworkChecker.getInstance().CheckStatus(this)) {
            case NetworkChecker.NT_STAT_NOT_CONNECTED:
            case NetworkChecker.NT_STAT_ERROR:
                layoutAd.setVisibility(View.GONE);
                return;
            default:
                layoutAd.setVisibility(View.VISIBLE);
                // Any failure while building or requesting the banner is logged and the container
                // is left visible but empty, so the screen still opens.
                try {
                    AdView adView = new AdView(this);
                    adView.setAdSize(AdSize.BANNER);
                    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                    adView.setAdListener(new AdListener() {
                        public void onAdClosed() {
                            super.onAdClosed();
                        }


                        public void onAdFailedToLoad(LoadAdError error) {
                            super.onAdFailedToLoad(error);
                        }

                        public void onAdLoaded() {
                        }

                        public void onAdOpened() {
                            super.onAdOpened();
                        }
                    });


                    // The AdView is added to the container before the request is made, so the
                    // banner fills in place when it arrives.
                    layoutAd.addView(adView);
                    AdRequest request = new AdRequest.Builder().build();
                    adView.loadAd(request);
                    return;
                } catch (Exception e) {
                    LogUtil.e(e);
                    return;
                }
        }
    }


    /**
     * Attaches the two-page adapter and jumps without animation to page 1, the browser, so the
     * tree on page 0 is reached by swiping right; the page change listener does nothing.
     */
    private void setupViewPager() {
        pagerAdapter = new TabPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(1, false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Shows scroll hints for the bottom toolbar from its horizontal scroll offset, using the
     * display's current width and height to tell portrait from landscape.
     */
    private void updateArrowVisibility() {
        getWindowManager().getDefaultDisplay().getOrientation();
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // arrows are only shown when the screen is not wider than it is tall
        if (width == height || width < height) {
            int left = bottomBar.getScrollX();
            int top = bottomBar.getScrollY();
            LogUtil.d("Zipper", "left=" + left + ",top=" + top);
            // At or before the start only the right arrow shows; e.g. scrollX 0 hides left and
            // shows right, scrollX 100 shows both, and scrollX 200 (at least 180) shows only the
            // left arrow.
            if (left <= 0) {
                leftArrowView.setVisibility(View.GONE);
                rightArrowView.setVisibility(View.VISIBLE);
                return;
            }
            leftArrowView.setVisibility(View.VISIBLE);
            if (left >= 180) {
                rightArrowView.setVisibility(View.GONE);
                return;
            } else {
                rightArrowView.setVisibility(View.VISIBLE);
                return;
            }
        }
        // In landscape the bar is treated as fully visible, so both arrows are hidden.
        leftArrowView.setVisibility(View.GONE);
        rightArrowView.setVisibility(View.GONE);
    }

    /**
     * Hands key events straight to the browser child's window callback so it sees them before this
     * group does; for any other or missing child the normal dispatch runs.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (getLocalActivityManager().getCurrentActivity() != null) {
            Activity currentAct = getLocalActivityManager().getCurrentActivity();
            if (currentAct != null && currentAct.getWindow() != null && currentAct.getWindow().getCallback() != null && (currentAct instanceof OneDriveFileBrowserAct)) {
                return currentAct.getWindow().getCallback().dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back is always handled by the child activity; this requires a child to have been started by
     * openTab.
     */
    public void onBackPressed() {
        localActivityManager.getCurrentActivity().onBackPressed();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateArrowVisibility();
    }

    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and before any view is inflated for it to
        // apply to this window.
        if (AppSettings.getInstance().appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Cached once here; the forwarding methods below read this field instead of calling
        // getLocalActivityManager each time.
        localActivityManager = this.getLocalActivityManager();
        setContentView(R.layout.one_file_actgrp);
        initViews();
        // The maps are created after initViews but before initDefaultTab, which writes to them
        // and, through setupToolbarListeners, reads them back to open the first tab.
        tabIntents = new HashMap();
        tabTitles = new HashMap();
        initDefaultTab();
        // Runs after the first tab has been started, so browserView is already set when the
        // adapter is attached and page 1 is built.
        setupViewPager();
        loadAd();
    }

    /**
     * The child builds the menu into this group's menu object, and its return value decides
     * whether the menu is shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return localActivityManager.getCurrentActivity().onCreateOptionsMenu(menu);
    }

    /**
     * Key down and up are passed to the child unchanged; both require a running child activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return localActivityManager.getCurrentActivity().onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return localActivityManager.getCurrentActivity().onKeyUp(keyCode, event);
    }

    /**
     * Menu selections go to the child, which built the items and knows their ids.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return localActivityManager.getCurrentActivity().onMenuItemSelected(featureId, item);
    }

    public void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
        // The tree page exists only once the pager has built it.
        if (leftWingPresenter != null) {
            leftWingPresenter.cancelLoad();
        }
    }

    /**
     * The menu is cleared and rebuilt by the child every time it is prepared, so its items follow
     * the child's current state such as selection mode.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        return localActivityManager.getCurrentActivity().onCreateOptionsMenu(menu);
    }

    /**
     * Recomputes the arrows on return to the screen because the orientation or scroll position may
     * have changed while paused.
     */
    public void onResume() {
        super.onResume();
        updateArrowVisibility();
    }

    /**
     * Delegates to the toolbar's clickTab with the given tab id.
     */
    public void selectTab(int tabId) {
        toolbarLayout.clickTab(tabId);
    }

    /**
     * Installs the toolbar click and touch listeners and then opens the default tab 10 if its
     * intent and title are registered.
     */
    public void setupToolbarListeners() {
        toolbarLayout.setOnTabClickListener(new OneDriveToolbarLayout.OnTabClickListener() {
            @Override
            public void onTabClick(int tabId) {
                long thisTime = System.currentTimeMillis();
                LogUtil.d("Zipper", "thisTime - mLastTouchTime=" + (thisTime - lastTabTouchTime));
                // E.g. a click 300 ms after the last accepted one is ignored and leaves the stored
                // time unchanged; one 500 ms or more later is accepted and becomes the new
                // reference.
                if (thisTime - lastTabTouchTime >= 500) {// pre-vent double click
                    lastTabTouchTime = thisTime;

                    // Each known tab id triggers one action on the browser child, and only when
                    // the current child is a OneDriveFileBrowserAct; unknown ids do nothing but
                    // still reset the debounce time.
                    if (tabId == 14) {
                        Activity a = localActivityManager.getCurrentActivity();
                        if (a != null) {
                            if (a instanceof OneDriveFileBrowserAct) {
                                ((OneDriveFileBrowserAct) a).showSortDialog();
                            }
                        }
                    } else if (tabId == 13) {
                        Activity a = localActivityManager.getCurrentActivity();
                        if (a != null) {
                            if (a instanceof OneDriveFileBrowserAct) {
                                ((OneDriveFileBrowserAct) a).reloadDirectory();
                            }
                        }
                    } else if (tabId == 12) {
                        Activity a = localActivityManager.getCurrentActivity();
                        if (a != null) {
                            if (a instanceof OneDriveFileBrowserAct) {
                                // toggleMultiSelect returns the new selection mode state, which is
                                // mirrored into the checked look of toolbar button 12.
                                boolean enabled = false;
                                if (a instanceof OneDriveFileBrowserAct) {
                                    enabled = ((OneDriveFileBrowserAct) a).toggleMultiSelect();
                                }
                                toolbarLayout.setCheckButton(12, enabled);
                            }
                        }
                    } else if (tabId == 16) {
                        Activity a = localActivityManager.getCurrentActivity();
                        if (a != null) {
                            if (a instanceof OneDriveFileBrowserAct) {
                                ((OneDriveFileBrowserAct) a).showCreateFolderDialog();
                            }
                        }
                    } else if (tabId == 17) {
                        Activity a = localActivityManager.getCurrentActivity();
                        if (a != null) {
                            if (a instanceof OneDriveFileBrowserAct) {
                                ((OneDriveFileBrowserAct) a).selectAndUploadFiles();
                            }
                        }
                    } else if (tabId == 18) {
                        Activity a = localActivityManager.getCurrentActivity();
                        if (a != null) {
                            if (a instanceof OneDriveFileBrowserAct) {
                                ((OneDriveFileBrowserAct) a).downloadSelected();
                            }
                        }
                    } else if (tabId == 15) {
                        Activity a = localActivityManager.getCurrentActivity();
                        if (a != null) {
                            if (a instanceof OneDriveFileBrowserAct) {
                                ((OneDriveFileBrowserAct) a).selectAndDelete(null);
                            }
                        }
                    } else if (tabId == 19) {
                        Activity a = localActivityManager.getCurrentActivity();
                        if (a != null) {
                            if (a instanceof OneDriveFileBrowserAct) {
                                ((OneDriveFileBrowserAct) a).logoutOneDrive();
                            }
                        }
                    } else if (tabId == 11) {
                        Activity a = localActivityManager.getCurrentActivity();
                        if (a != null) {
                            if (a instanceof OneDriveFileBrowserAct) {
                                ((OneDriveFileBrowserAct) a).openExplorer();
                            }
                        }
                    } else if (tabId == 20) {
                        Activity a = localActivityManager.getCurrentActivity();
                        if (a != null) {
                            if (a instanceof OneDriveFileBrowserAct) {
                                ((OneDriveFileBrowserAct) a).fetchAccountInfo();
                            }
                        }
                    }
                }
            }
        });
        // While a tab is pressed a tooltip naming it is shown; it is hidden on release or cancel,
        // and false is returned so the toolbar still receives the click.
        toolbarLayout.setOnTabTouchListener(new OneDriveToolbarLayout.OnTabTouchListener() {
            @Override
            public boolean onTabTouch(int tabId, View v, MotionEvent event) {
                // msg starts empty and this first switch has no default, so for ids outside 10 to
                // 20 the text stays empty and the tooltip is hidden.
                String msg = "";
                // Set when the first pass flips the tooltip's side, so the second pass does not
                // flip it back during the same event.
                boolean swapped = false;
                try {
                    switch (tabId) {
                        case 10:
                            msg = getString(R.string.tootlip_one_drive);
                            break;
                        case 11:
                            msg = getString(R.string.tooltip_explorer);
                            break;
                        case 12:
                            msg = getString(R.string.tooltip_select_mode);
                            break;
                        case 13:
                            msg = getString(R.string.tooltip_refresh);
                            break;
                        case 14:
                            msg = getString(R.string.tooltip_sort);
                            break;
                        case 15:
                            msg = getString(R.string.tooltip_delete);
                            break;
                        case 16:
                            msg = getString(R.string.tooltip_create_folder);
                            break;
                        case 17:
                            msg = "Upload";
                            break;
                        case 18:
                            msg = "Download";
                            break;
                        case 20:
                            msg = "Account Dropbox";
                            break;
                        case 19:
                            msg = "Logout Dropbox";
                            break;
                    }
                    // Text is set before the visibility check so the tooltip never shows a
                    // previous tab's name.
                    tooltipView.setText(msg);
                    if (TextUtils.isEmpty(msg)) {
                        tooltipView.setVisibility(View.GONE);
                    } else {
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                // Side swapping only works when the tooltip sits in a
                                // RelativeLayout; otherwise it is just shown where it is.
                                ViewGroup.LayoutParams llp = tooltipView.getLayoutParams();
                                if (llp instanceof RelativeLayout.LayoutParams) {
                                    int[] viewScreenLoc = new int[2];
                                    v.getLocationOnScreen(viewScreenLoc);
                                    // Screen x of the touched tab, read before the same array is
                                    // reused for the tooltip's position.
                                    int tvScreenLeft = viewScreenLoc[0];
                                    tooltipView.getLocationOnScreen(viewScreenLoc);
                                    int tvWidth = tooltipView.getWidth();
                                    int tvLeftOnScreen = viewScreenLoc[0];
                                    // move the tooltip to the other side if it would cover the touched tab
                                    if (Math.abs(tvLeftOnScreen - tvScreenLeft) < tvWidth) {
                                        swapped = true;
                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llp;
                                        // Flips the parent alignment: a left-aligned tooltip
                                        // becomes right-aligned and the reverse, e.g. a tab at x
                                        // 40 and a 200 px tooltip at x 0 overlap because 40 is
                                        // less than 200, so the tooltip moves right.
                                        if (lp.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0) {
                                            lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = RelativeLayout.TRUE;
                                            lp.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
                                        } else if (lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0) {
                                            lp.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = RelativeLayout.TRUE;
                                            lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;
                                        }
                                        tooltipView.invalidate();
                                    }
                                }
                                tooltipView.setVisibility(View.VISIBLE);
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                tooltipView.setVisibility(View.GONE);
                                break;
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }

                // A second pass repeats the same tooltip logic; its text wins, so tab 10 finally
                // shows the tooltip_dropbox string rather than the one set above.
                try {
                    switch (tabId) {
                        case 10:
                            msg = getString(R.string.tooltip_dropbox);
                            break;
                        case 11:
                            msg = getString(R.string.tooltip_explorer);
                            break;
                        case 12:
                            msg = getString(R.string.tooltip_select_mode);
                            break;
                        case 13:
                            msg = getString(R.string.tooltip_refresh);
                            break;
                        case 14:
                            msg = getString(R.string.tooltip_sort);
                            break;
                        case 15:
                            msg = getString(R.string.tooltip_delete);
                            break;
                        case 16:
                            msg = getString(R.string.tooltip_create_folder);
                            break;
                        case 17:
                            msg = "Upload";
                            break;
                        case 18:
                            msg = "Download";
                            break;

                        case 20:
                            msg = "Account Dropbox";
                            break;
                        case 19:
                            msg = "Logout Dropbox";
                            break;
                        default:
                            msg = "";
                            break;
                    }
                    tooltipView.setText(msg);
                    if (TextUtils.isEmpty(msg)) {
                        tooltipView.setVisibility(View.GONE);
                    } else {
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                ViewGroup.LayoutParams llp = tooltipView.getLayoutParams();
                                if (llp instanceof RelativeLayout.LayoutParams) {
                                    int[] viewScreenLoc = new int[2];
                                    v.getLocationOnScreen(viewScreenLoc);
                                    int tvScreenLeft = viewScreenLoc[0];
                                    tooltipView.getLocationOnScreen(viewScreenLoc);
                                    int tvWidth = tooltipView.getWidth();
                                    int tvLeftOnScreen = viewScreenLoc[0];
                                    // The new alignment takes effect only at the next layout, so
                                    // the tooltip still reports its old position here; without the
                                    // swapped flag this check would see the same overlap and undo
                                    // the first flip.
                                    if (!swapped && Math.abs(tvLeftOnScreen - tvScreenLeft) < tvWidth) {
                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llp;
                                        if (lp.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0) {
                                            lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = RelativeLayout.TRUE;
                                            lp.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
                                        } else if (lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0) {
                                            lp.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = RelativeLayout.TRUE;
                                            lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;
                                        }
                                        tooltipView.invalidate();
                                    }
                                }
                                tooltipView.setVisibility(View.VISIBLE);
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                tooltipView.setVisibility(View.GONE);
                                break;
                        }
                    }
                    // Returning false in every path leaves the touch to the toolbar, so clicks
                    // still reach the click listener.
                    return false;
                } catch (Exception e2) {
                    LogUtil.e(e2);
                }
                return false;
            }
        });
        // Runs after both listeners are installed, so the first tab opens with the toolbar already
        // active.
        Intent intent = (Intent) tabIntents.get(10);
        String title = (String) tabTitles.get(10);
        if (intent != null && title != null) {
            openTab(title, intent);
        }
    }

    /**
     * Always returns null; the tree presenter is not exposed through this method.
     */
    public FileTransferSource getLeftWingPresenter() {
        return null;
    }

    /**
     * Sends a path to the browser child's openPathFromGroup, e.g. after the tree selects a folder;
     * ignored when the child is not the browser.
     */
    public void refreshBrowser(String path, boolean refresh) {
        Activity a = getLocalActivityManager().getCurrentActivity();
        if (a != null) {
            if (a instanceof OneDriveFileBrowserAct) {
                ((OneDriveFileBrowserAct) a).openPathFromGroup(path, refresh);
            }
        }
    }

    /** Shows the tree page again; the tree calls it from its worker thread. */
    public void refreshLeftWing() {
        // notifyDataSetChanged must be called on the UI thread, so the call is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Moves the tree to the given path; this does nothing until the tree page has been built.
     */
    public void updateLeftWing(String path, boolean refresh) {
        if (leftWingPresenter != null) {
            leftWingPresenter.changeDirectory(path, refresh);
        }
    }


    /**
     * Shows or hides the group's progress bar; it touches a view, so callers must be on the UI
     * thread.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            loadingProgressBar.setVisibility(View.VISIBLE);
            return;
        }
        loadingProgressBar.setVisibility(View.GONE);
    }

    /**
     * Starts the activity under tabName as its id and keeps its decor view as the browser page.
     */
    public void openTab(String tabName, Intent intent) {
        browserView = localActivityManager.startActivity(tabName, intent).getDecorView();
        // Setting the adapter again makes the pager drop and rebuild its pages, so page 1 picks up
        // the new browserView; the pager then returns to the browser page.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(1, false);
    }


    /**
     * Supplies the pager's two pages: position 0 is the folder tree and position 1 is the current
     * browser activity's decor view.
     */
    private class TabPagerAdapter extends PagerAdapter implements View.OnClickListener {
        private LayoutInflater inflater;

        public TabPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return 2;
        }

        /**
         * Uses the older View-based overload; the returned view itself is the page key checked by
         * isViewFromObject.
         */
        public Object instantiateItem(View container, int position) {
            View view = null;
            if (position == 0) {
                if (leftWingView == null) {
                    view = inflater.inflate(R.layout.root_file_actgrp_leftwing, null);
                    // The tree starts at the browser's current path when one is set, otherwise at
                    // "/"; a failure reading it is logged and "/" is kept.
                    String currentPath = "/";
                    try {
                        Activity act = getLocalActivityManager().getCurrentActivity();
                        if (act != null) {
                            if (act instanceof OneDriveFileBrowserAct) {
                                String tag = ((OneDriveFileBrowserAct) act).currentPath;
                                if (!TextUtils.isEmpty(tag)) {
                                    currentPath = tag;
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    // The presenter is built once with this group, the inflated tree view and the
                    // starting path; later path changes go through updateLeftWing.
                    leftWingPresenter = new OneDriveTreeView(OneDriveFileActGroup.this, (ViewGroup) view, null, currentPath);
                    leftWingView = view;
                } else {
                    // Reuses the cached tree view so the presenter and its loaded state survive
                    // the page being removed and added again.
                    view = leftWingView;
                }
            } else if (position == 1) {
                view = browserView;
            }
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        /**
         * Only detaches the view; the cached tree view and presenter stay alive for reuse.
         */
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * The tree page is narrower than the screen so part of the browser stays visible beside
         * it: 0.7 of the width in landscape and 0.8 otherwise, while the browser page always takes
         * the full width.
         */
        public float getPageWidth(int position) {
            if (getScreenOrientationType() == 2) {
                if (position == 0 || position == 2) {
                    return 0.7f;
                }
            } else if (position == 0 || position == 2) {
                return 0.8f;
            }
            return 1.0f;
        }

        /**
         * Works because instantiateItem returns the page view itself as its key.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void finishUpdate(View container) {
        }

        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Returns null, so the pager keeps no adapter state across activity recreation and
         * restoreState ignores whatever it is given.
         */
        public Parcelable saveState() {
            return null;
        }

        public void startUpdate(View container) {
        }

        public void onClick(View v) {
        }
    }
}
