/*
 * A toolbar of eight image buttons with ids 10 to 17, each 50 dp square, added to this layout in a
 * fixed order. The layout registers itself as both click and touch listener on every button and
 * reports each event to an optional outside listener, using the button's view id as the tag.
 * clickTab and setCheckButton go the other way: they find a button by that same id and act on it.
 */
package org.test.flashtest.browser.root;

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

public class RootToolbarLayout extends LinearLayout implements View.OnClickListener,
		View.OnTouchListener {

	private ToolbarButton rootButton;
	private ToolbarButton explorerButton;
	private ToolbarButton checkButton;
	private ToolbarButton refreshButton;
	private ToolbarButton sortButton;
	private ToolbarButton deleteButton;
	private ToolbarButton createFolderButton;
	private ToolbarButton createFileButton;
	/**
	 * Pixel size of every button, converted from 50 dp in init; it must be set before the first
	 * addButton call because each button's LayoutParams are built from it.
	 */
	private int buttonWidth;
	private int buttonHeight;

	/**
	 * Buttons in the order init adds them; clickTab and setCheckButton scan it linearly and cast
	 * each element to ToolbarButton.
	 */
	private ArrayList buttons = new ArrayList();

	public RootToolbarLayout(Context context) {
		super(context);
		init(context);
	}

	public RootToolbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RootToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Creates one button, routes its click and touch events through this layout's onClick and
	 * onTouch, gives it the two image resources and appends it both to the buttons list and to the
	 * layout; the id passed here is the tag later reported to listeners.
	 */
	private ToolbarButton addButton(Context context, int id, int normal_Image,
			int ov_Image, boolean checkEnable) {
		ToolbarButton tabButton = new ToolbarButton(context);
		tabButton.setId(id);
		tabButton.setCheckEnable(checkEnable);
		tabButton.setOnClickListener(this);
		tabButton.setOnTouchListener(this);
		tabButton.setImageButtons(normal_Image, ov_Image);
		tabButton.setCheckEnable(checkEnable);
		buttons.add(tabButton);
		LayoutParams params = new LayoutParams(buttonWidth, buttonHeight);
		addView(tabButton, params);
		return tabButton;
	}

	public void init(Context context) {
		buttonWidth = (int) ScreenUtil.convertDpToPixel(context, 50);
		buttonHeight = (int) ScreenUtil.convertDpToPixel(context, 50);
		// Buttons are added in id order 10 to 17, so they appear in the layout in that order.
		rootButton = addButton(context, 10, R.drawable.tab_root_ov_icon,
				R.drawable.tab_root_ov_icon, false);
		explorerButton = addButton(context, 11,
				R.drawable.tab_explorer_normal_selector,
				R.drawable.tab_explorer_ov_icon, false);
		checkButton = addButton(context, 12,
				R.drawable.tab_check_normal_selector,
				R.drawable.tab_check_checked_selector, false);
		refreshButton = addButton(context, 13,
				R.drawable.tab_refresh_selector,
				R.drawable.tab_refresh_selector, false);
		sortButton = addButton(context, 14, R.drawable.tab_sort_selector,
				R.drawable.tab_sort_selector, false);
		deleteButton = addButton(context, 15, R.drawable.tab_del_selector,
				R.drawable.tab_del_selector, false);
		createFolderButton = addButton(context, 16,
				R.drawable.tab_createfolder_selector,
				R.drawable.tab_createfolder_selector, false);
		createFileButton = addButton(context, 17,
				R.drawable.tab_createfile_selector,
				R.drawable.tab_createfile_selector, false);

		// apply selector background
		Iterator it = buttons.iterator();
		while (it.hasNext()) {
			ToolbarButton b = (ToolbarButton) it.next();
			b.applyBackground();
		}
	}

	/**
	 * Clicks the first button whose id equals tag, which runs onClick and reports the same tag to
	 * the click listener; e.g. clickTab(13) clicks the refresh button and the listener receives
	 * 13. An unknown tag does nothing.
	 */
	public void clickTab(int tag) {
		Iterator it = buttons.iterator();
		while (it.hasNext()) {
			ToolbarButton b = (ToolbarButton) it.next();
			if (tag == b.getId()) {
				b.performClick();
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		final int tag = v.getId();
		if (tabClickListener != null)
			tabClickListener.onTabClick(tag);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int tag = v.getId();
		if (tabTouchListener != null)
			tabTouchListener.onTabTouch(tag, v, event);
		// Returning false leaves the touch unconsumed, so the button's own click handling still
		// runs; the outside listener's return value is ignored.
		return false;
	}

	/**
	 * Sets the checked state of the first button with a matching id; an unknown tag does nothing.
	 */
	public void setCheckButton(int tag, boolean isChecked) {
		Iterator it = buttons.iterator();
		while (it.hasNext()) {
			ToolbarButton b = (ToolbarButton) it.next();
			if (tag == b.getId()) {
				b.setChecked(isChecked);
				break;
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// OnTabTouchListener
	// /////////////////////////////////////////////////////////////////////////
	public interface OnTabTouchListener {
		boolean onTabTouch(int tag, View v, MotionEvent ev);
	}

	/**
	 * Null until set, in which case touch events are simply not forwarded.
	 */
	private OnTabTouchListener tabTouchListener;

	public void setOnTabTouchListener(OnTabTouchListener l) {
		this.tabTouchListener = l;
	}

	// /////////////////////////////////////////////////////////////////////////
	// OnTabClickListener
	// /////////////////////////////////////////////////////////////////////////
	public interface OnTabClickListener {
		void onTabClick(int tag);
	}

	/**
	 * Null until set, in which case clicks are not reported.
	 */
	private OnTabClickListener tabClickListener;

	public void setOnTabClickListener(OnTabClickListener l) {
		this.tabClickListener = l;
	}

	// /////////////////////////////////////////////////////////////////////////
	// OnTabChangeListener
	// /////////////////////////////////////////////////////////////////////////
	public interface OnTabChangeListener {

	}

	public void setOnTabChangeListener(OnTabChangeListener l) {
	}

}
