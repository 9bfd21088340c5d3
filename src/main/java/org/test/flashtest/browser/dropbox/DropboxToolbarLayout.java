/*
 * Builds a row of eleven fixed-size toolbar buttons and reports their clicks and touches to
 * listeners, identifying each button by its view id. init creates the buttons in a fixed order
 * with ids 10 to 20 and keeps them in a list. clickTab and setCheckButton look a button up by id
 * in that list. Each button sends its click and touch events back to this layout, which forwards
 * the id to whichever listener is set.
 */
package org.test.flashtest.browser.dropbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.tab.ToolbarButton;
import org.test.flashtest.util.ScreenUtil;

public class DropboxToolbarLayout extends LinearLayout implements
        View.OnClickListener, View.OnTouchListener {

    private OnTabClickListener tabClickListener;
    private OnTabTouchListener tabTouchListener;
    private int buttonWidth;
    private int buttonHeight;
    /**
     * Holds every button in the order it was created; clickTab and setCheckButton search it by
     * view id and stop at the first match.
     */
    private ArrayList buttons = new ArrayList();


    private ToolbarButton accountButton;
    private ToolbarButton dropboxButton;
    private ToolbarButton explorerButton;
    private ToolbarButton checkButton;
    private ToolbarButton refreshButton;
    private ToolbarButton sortButton;
    private ToolbarButton deleteButton;
    private ToolbarButton createFolderButton;
    private ToolbarButton uploadButton;
    private ToolbarButton downloadButton;
    private ToolbarButton disconnectButton;

    public DropboxToolbarLayout(Context context) {
        super(context);
        init(context);
    }

    public DropboxToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DropboxToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Registers this layout as the button's click and touch listener, adds the button to the list
     * and appends it as a child, sized from buttonWidth and buttonHeight, which must already be
     * set.
     */
    private ToolbarButton createButton(Context ctxt, int id, int normalResId, int checkResId, boolean checkEnable) {
        ToolbarButton button;
        button = new ToolbarButton(ctxt);
        button.setId(id);
        button.setCheckEnable(checkEnable);
        button.setOnClickListener(this);
        button.setOnTouchListener(this);
        button.setImageButtons(normalResId, checkResId);
        button.setCheckEnable(true);
        buttons.add(button);
        addView(button, new LayoutParams(buttonWidth, buttonHeight));
        return button;
    }

    /**
     * The size is computed before any button is created, because createButton reads it for the
     * layout params; both sides are 50 dp.
     */
    public void init(Context context) {
        buttonWidth = (int) ScreenUtil.convertDpToPixel(context, 50.0f);
        buttonHeight = (int) ScreenUtil.convertDpToPixel(context, 50.0f);
        // Buttons get ids 10 through 20 and appear in the layout in this order, so the account
        // button (id 20) comes last even though its field is declared first.
        dropboxButton = createButton(context, 10, R.drawable.tab_dropbox_ov_icon, R.drawable.tab_dropbox_ov_icon, false);
        explorerButton = createButton(context, 11, R.drawable.tab_explorer_normal_selector, R.drawable.tab_explorer_ov_icon, false);
        checkButton = createButton(context, 12, R.drawable.tab_check_normal_selector, R.drawable.tab_check_checked_selector, false);
        refreshButton = createButton(context, 13, R.drawable.tab_refresh_selector, R.drawable.tab_refresh_selector, false);
        sortButton = createButton(context, 14, R.drawable.tab_sort_selector, R.drawable.tab_sort_selector, false);
        deleteButton = createButton(context, 15, R.drawable.tab_del_selector, R.drawable.tab_del_selector, false);
        createFolderButton = createButton(context, 16, R.drawable.tab_createfolder_selector, R.drawable.tab_createfolder_selector, false);
        uploadButton = createButton(context, 17, R.drawable.ftp_upload_selector, R.drawable.ftp_upload_selector, false);
        downloadButton = createButton(context, 18, R.drawable.ftp_download_selector, R.drawable.ftp_download_selector, false);
        disconnectButton = createButton(context, 19, R.drawable.ftp_disconnect_selector, R.drawable.ftp_disconnect_selector, false);

        accountButton = createButton(context, 20, R.drawable.tab_account_selector, R.drawable.tab_account_selector, false);

        // Backgrounds are applied in a second pass, after every button has been created and added.
        Iterator it = buttons.iterator();
        while (it.hasNext()) {
            ToolbarButton btn = (ToolbarButton) it.next();
            btn.applyBackground();
        }
    }

    /**
     * Simulates a click on the button with the given id, which goes through onClick to the click
     * listener; an unknown id does nothing.
     */
    public void clickTab(int tabid) {
        Iterator it = buttons.iterator();
        while (it.hasNext()) {
            ToolbarButton btn = (ToolbarButton) it.next();
            if (tabid == btn.getId()) {
                btn.performClick();
                break;
            }
        }
    }

    /**
     * Forwards the event with the button's id; the listener's return value is ignored and false is
     * returned, so the touch is not consumed and the button still handles its own click.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if (tabTouchListener != null) {
            tabTouchListener.onTabTouch(id, v, event);
        }
        return false;
    }

    /**
     * Passes only the button's id on; with no listener set the click is dropped.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (tabClickListener != null) {
            tabClickListener.onTabClick(id);
        }
    }

    /**
     * Sets the checked state of the first button with that id; if no button has it, nothing
     * changes.
     */
    public void setCheckButton(int id, boolean checked) {
        Iterator it = buttons.iterator();
        while (it.hasNext()) {
            ToolbarButton btn = (ToolbarButton) it.next();
            if (id == btn.getId()) {
                btn.setChecked(checked);
                break;
            }
        }
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.tabClickListener = listener;
    }

    public void setOnTabTouchListener(OnTabTouchListener listener) {
        this.tabTouchListener = listener;
    }

    public interface OnTabClickListener {
        void onTabClick(int tabid);
    }

    public interface OnTabTouchListener {
        boolean onTabTouch(int tabid, View view, MotionEvent event);
    }

    public interface OnTabChangeListener {
    }
}
