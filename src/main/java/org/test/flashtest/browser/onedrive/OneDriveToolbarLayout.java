/*
 * Toolbar that builds a fixed row of eleven ToolbarButton views and routes their clicks and
 * touches to optional listeners by view id. Each constructor calls initButtons, which creates the
 * buttons through createButton in display order with ids 10 to 20 and keeps them in the buttons
 * list. clickTab and setCheckButton look a button up in that list by id, so callers address
 * buttons only by those numeric ids.
 */
package org.test.flashtest.browser.onedrive;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.tab.ToolbarButton;
import org.test.flashtest.util.ScreenUtil;

public class OneDriveToolbarLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Every button made by createButton, in creation order; clickTab and setCheckButton search it
	 * linearly and stop at the first id match.
	 */
	private ArrayList<ToolbarButton> buttons = new ArrayList<ToolbarButton>();
	private ToolbarButton onedriveButton;
	private ToolbarButton accountButton;
	private ToolbarButton explorerButton;
	private ToolbarButton checkButton;
	private ToolbarButton refreshButton;
	private ToolbarButton sortButton;
	private ToolbarButton deleteButton;
	private ToolbarButton createFolderButton;

	private ToolbarButton uploadButton;
	private ToolbarButton downloadButton;
	private ToolbarButton disconnectButton;

	/**
	 * Pixel size of each button, set in initButtons before any button is created, because
	 * createButton reads it for the layout params.
	 */
	private int buttonWidth, buttonHeight;

	private OnTabClickListener tabClickListener;
	private OnTabTouchListener tabTouchListener;

	public OneDriveToolbarLayout(Context context) {
		super(context);
		initButtons(context);
	}

	public OneDriveToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initButtons(context);
	}

	public OneDriveToolbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initButtons(context);
	}

	/**
	 * Gives the button its view id and two drawables, makes this layout its click and touch
	 * listener, records it in buttons and appends it as a child, so the call order decides the
	 * on-screen order.
	 */
	private ToolbarButton createButton(Context context, int id, int btnRes, int ovlayRes, boolean clickable) {
		ToolbarButton btn = new ToolbarButton(context);
		btn.setId(id);
		btn.setCheckEnable(clickable);
		btn.setOnClickListener(this);
		btn.setOnTouchListener(this);
		btn.setImageButtons(btnRes, ovlayRes);
		btn.setCheckEnable(true);
		buttons.add(btn);
		addView(btn, new LayoutParams(buttonWidth, buttonHeight));
		return btn;
	}

	public void initButtons(Context context) {
		// 50 dp converted to pixels by ScreenUtil and truncated to an int, for both width and
		// height.
		buttonWidth = (int) ScreenUtil.convertDpToPixel(context, 50);
		buttonHeight = (int) ScreenUtil.convertDpToPixel(context, 50);

		// The ids 10 to 20 are what onClick and onTouch pass to the listeners and what clickTab
		// and setCheckButton match on; changing one changes the id callers must use.
		onedriveButton = createButton(context, 10,
				R.drawable.tab_onedrive_ov_icon, R.drawable.tab_onedrive_ov_icon, false);
		explorerButton = createButton(context, 11,
				R.drawable.tab_explorer_normal_selector, R.drawable.tab_explorer_ov_icon, false);
		checkButton = createButton(context, 12,
				R.drawable.tab_check_normal_selector, R.drawable.tab_check_checked_selector, false);
		refreshButton = createButton(context, 13,
				R.drawable.tab_refresh_selector, R.drawable.tab_refresh_selector, false);
		sortButton = createButton(context, 14,
				R.drawable.tab_sort_selector, R.drawable.tab_sort_selector, false);
		deleteButton = createButton(context, 15,
				R.drawable.tab_del_selector, R.drawable.tab_del_selector, false);
		createFolderButton = createButton(context, 16,
				R.drawable.tab_createfolder_selector, R.drawable.tab_createfolder_selector, false);
		uploadButton = createButton(context, 17,
				R.drawable.ftp_upload_selector, R.drawable.ftp_upload_selector, false);
		downloadButton = createButton(context, 18,
				R.drawable.ftp_download_selector, R.drawable.ftp_download_selector, false);
		disconnectButton = createButton(context, 19,
				R.drawable.ftp_disconnect_selector, R.drawable.ftp_disconnect_selector, false);
		accountButton = createButton(context, 20,
				R.drawable.tab_account_selector, R.drawable.tab_account_selector, false);

		// Backgrounds are applied in a second pass, once every button has been created and added.
		for (ToolbarButton btn : buttons) {
			btn.applyBackground();
		}
	}

	/**
	 * Simulates a tap on the button with this id, which goes through onClick and so reaches the
	 * click listener if one is set; an unknown id does nothing.
	 */
	public void clickTab(int id) {
		for (ToolbarButton btn : buttons) {
			if (id == btn.getId()) {
				btn.performClick();
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (tabClickListener != null) {
			tabClickListener.onTabClick(id);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		if (tabTouchListener != null) {
			tabTouchListener.onTabTouch(id, v, event);
		}
		return false;
	}

	/**
	 * Sets the checked state of the matching button; an unknown id is ignored.
	 */
	public void setCheckButton(int id, boolean checked) {
		for (ToolbarButton btn : buttons) {
			if (id == btn.getId()) {
				btn.setChecked(checked);
				break;
			}
		}
	}

	public void setOnTabChangeListener(OnTabChangeListener listener) {

	}

	/**
	 * Only one click listener is kept; a later call replaces it, and null stops forwarding.
	 */
	public void setOnTabClickListener(OnTabClickListener listener) {
		tabClickListener = listener;
	}

	public void setOnTabTouchListener(OnTabTouchListener listener) {
		tabTouchListener = listener;
	}

	public interface OnTabChangeListener {
	}

	/**
	 * Receives the id, 10 to 20, of the tapped button.
	 */
	public interface OnTabClickListener {
		void onTabClick(int id);
	}

	public interface OnTabTouchListener {
		boolean onTabTouch(int id, View v, MotionEvent event);
	}

}
