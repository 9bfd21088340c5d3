/*
 * Adds eleven toolbar buttons with the fixed ids 10 to 20 to this layout and forwards each
 * button's clicks and touches to the registered listeners as that numeric id. Every constructor
 * calls initButtons, which sets the 50 dp button size before createButton uses it for each
 * button's layout params. The host tells buttons apart only by these ids. clickTab and
 * setCheckButton look a button up by id in the buttons list, so they act on ids 10 to 20 and
 * silently do nothing for any other id.
 */
package org.test.flashtest.browser.googledrive;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.tab.ToolbarButton;
import org.test.flashtest.util.ScreenUtil;

public class GoogleDriveToolbarLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

    /**
     * Receives each touch on any button together with that button's id and the raw event.
     */
    public interface OnTabTouchListener {
        boolean onTabTouch(int tabId, View v, MotionEvent ev);
    }

    public interface OnTabClickListener {
        void onTabClick(int tabId);
    }

    public interface OnTabChangeListener {
    }

    /**
     * Every created button in creation order; clickTab, setCheckButton and the background pass in
     * initButtons all scan this list.
     */
    private ArrayList<ToolbarButton> buttons = new ArrayList<>();

    private ToolbarButton driveButton;

    private ToolbarButton explorerButton;

    private ToolbarButton checkButton;

    private ToolbarButton refreshButton;

    private ToolbarButton sortButton;

    private ToolbarButton deleteButton;

    private ToolbarButton createFolderButton;
    private ToolbarButton uploadButton;
    private ToolbarButton downloadButton;
    private ToolbarButton disconnectButton;

    private ToolbarButton accountButton;

    private OnTabClickListener tabClickListener;
    private OnTabTouchListener tabTouchListener;

    /**
     * Pixel size of each button, converted from 50 dp in initButtons before any button is created,
     * since createButton reads it.
     */
    private int buttonWidth;
    private int buttonHeight;

    public GoogleDriveToolbarLayout(Context context) {
        super(context);
        initButtons(context);
    }

    public GoogleDriveToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButtons(context);
    }

    public GoogleDriveToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initButtons(context);
    }

    /**
     * Makes one button with the given id and normal and pressed images, routes its click and touch
     * events to this layout, records it in buttons and appends it to the layout.
     */
    private ToolbarButton createButton(Context context, int id, int resIdNormal, int resIdPressed, boolean checkEnabled) {
        ToolbarButton button = new ToolbarButton(context);
        button.setId(id);
        button.setCheckEnable(checkEnabled);

        button.setOnClickListener(this);
        button.setOnTouchListener(this);

        button.setImageButtons(resIdNormal, resIdPressed);

        // This second call sets check to enabled, so each button ends up check-enabled whatever
        // checkEnabled was passed.
        button.setCheckEnable(true);
        buttons.add(button);

        LayoutParams lp = new LayoutParams(buttonWidth, buttonHeight);
        addView(button, lp);

        return button;
    }

    /**
     * The ids passed here, 10 to 20 in this order, are the values listeners receive and clickTab
     * and setCheckButton expect.
     */
    public void initButtons(Context context) {
        this.buttonWidth = (int) (ScreenUtil.convertDpToPixel(context, 50));
        this.buttonHeight = (int) (ScreenUtil.convertDpToPixel(context, 50));

        this.driveButton = createButton(context, 10, R.drawable.tab_googledrive_ov_icon, R.drawable.tab_googledrive_ov_icon, false);
        this.explorerButton = createButton(context, 11, R.drawable.tab_explorer_normal_selector, R.drawable.tab_explorer_ov_icon, false);
        this.checkButton = createButton(context, 12, R.drawable.tab_check_normal_selector, R.drawable.tab_check_checked_selector, false);
        this.refreshButton = createButton(context, 13, R.drawable.tab_refresh_selector, R.drawable.tab_refresh_selector, false);
        this.sortButton = createButton(context, 14, R.drawable.tab_sort_selector, R.drawable.tab_sort_selector, false);
        this.deleteButton = createButton(context, 15, R.drawable.tab_del_selector, R.drawable.tab_del_selector, false);
        this.createFolderButton = createButton(context, 16, R.drawable.tab_createfolder_selector, R.drawable.tab_createfolder_selector, false);
        this.uploadButton = createButton(context, 17, R.drawable.ftp_upload_selector, R.drawable.ftp_upload_selector, false);
        this.downloadButton = createButton(context, 18, R.drawable.ftp_download_selector, R.drawable.ftp_download_selector, false);
        this.disconnectButton = createButton(context, 19, R.drawable.ftp_disconnect_selector, R.drawable.ftp_disconnect_selector, false);
        this.accountButton = createButton(context, 20, R.drawable.tab_account_selector, R.drawable.tab_account_selector, false);

        // Backgrounds are applied in one pass only after all eleven buttons exist.
        for (ToolbarButton button : buttons) {
            button.applyBackground();
        }

    }

    /**
     * Simulates a tap on the first button with this id, which goes through onClick and so reaches
     * the click listener; an unknown id does nothing.
     */
    public void clickTab(int tabId) {
        for (ToolbarButton button : buttons) {
            if (tabId == button.getId()) {
                button.performClick();
                break;
            }
        }
    }

    /**
     * Changes only the checked state of the first button with this id; no listener is called and
     * an unknown id is ignored.
     */
    public void setCheckButton(int tabId, boolean checked) {
        for (ToolbarButton button : buttons) {
            if (tabId == button.getId()) {
                button.setChecked(checked);
                break;
            }
        }
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {

    }

    @Override
    public void onClick(View v) {
        // Passes the clicked view's id on; with no listener set the click is dropped.
        int vid = v.getId();
        if (tabClickListener != null) {
            tabClickListener.onTabClick(vid);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int vid = v.getId();
        if (tabTouchListener != null) {
            tabTouchListener.onTabTouch(vid, v, event);
        }
        // Returning false leaves the touch unconsumed, so the button still handles it and can
        // still fire its click.
        return false;
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.tabClickListener = listener;
    }

    public void setOnTabTouchListener(OnTabTouchListener listener) {
        this.tabTouchListener = listener;
    }
}
