/*
 * Builds a toolbar of eight ToolbarButtons with fixed ids 10 to 17, each sized 50dp by 50dp, in
 * every constructor. A tap on any button reaches onClick, which forwards the button's id and the
 * button to the single registered OnTabClickListener. clickButton and setCheckButton find a button
 * by id with a linear scan of the buttons list. Only the disconnect button is created checkable,
 * with one drawable for each of its two states.
 */
package org.nornevio;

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

public class FtpToolbarLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener
{
	/**
	 * Holds the buttons in the order they were added, ids 10 to 17. It is the only source for
	 * lookups by id.
	 */
	private ArrayList buttons = new ArrayList();
	private ToolbarButton disconnectButton;
	private ToolbarButton closeButton;
	private ToolbarButton selectButton;
	private ToolbarButton refreshButton;
	private ToolbarButton deleteButton;
	private ToolbarButton createFolderButton;
	private ToolbarButton uploadButton;
	private ToolbarButton downloadButton;
	
	private OnTabClickListener tabClickListener;
	
	/**
	 * These are set at the start of initButtons. addButton reads them, so they must be computed
	 * before any button is added.
	 */
	private int buttonWidth;
	private int buttonHeight;

	/**
	 * Registers this layout as the button's click and touch listener, records the button, and
	 * appends it as a child with the fixed size. Children therefore appear in call order.
	 */
	private ToolbarButton addButton(Context context, int id, int drawableId, int drawableId2, boolean checkable)
	{
		ToolbarButton button = new ToolbarButton(context);
		button.setId(id);
		button.setCheckEnable(checkable);
		button.setOnClickListener(this);
		button.setOnTouchListener(this);
		button.setImageButtons(drawableId, drawableId2);
		button.setCheckEnable(checkable);
		buttons.add(button);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
		addView(button, params);
		return button;
	}

	public void initButtons(Context context)
	{
		// The 50dp size is converted through ScreenUtil.convertDpToPixel and truncated to whole
		// pixels.
		buttonWidth = (int) ScreenUtil.convertDpToPixel(context, 50);
		buttonHeight = (int) ScreenUtil.convertDpToPixel(context, 50);
		
		// Ids 10 to 17 are the values the listener receives and that clickButton and
		// setCheckButton accept. Only this button passes true for checkable.
		disconnectButton = addButton(context, 10, R.drawable.ftp_disconnect_selector, R.drawable.ftp_connect_selector, true);
		closeButton = addButton(context, 11, R.drawable.ftp_close_selector, R.drawable.ftp_close_selector, false);
		selectButton = addButton(context, 12, R.drawable.ftp_unselect_selector, R.drawable.ftp_select_selector,false);
		refreshButton = addButton(context, 13, R.drawable.ftp_refresh_selector, R.drawable.ftp_refresh_selector, false);
		deleteButton = addButton(context, 14, R.drawable.ftp_delete_selector, R.drawable.ftp_delete_selector, false);
		createFolderButton = addButton(context, 15, R.drawable.tab_createfolder_selector, R.drawable.tab_createfolder_selector, false);
		uploadButton = addButton(context, 16, R.drawable.ftp_upload_selector, R.drawable.ftp_upload_selector, false);
		downloadButton = addButton(context, 17, R.drawable.ftp_download_selector, R.drawable.ftp_download_selector, false);
		
		// applyBackground is called only after all eight buttons exist.
		Iterator iterator = buttons.iterator();
		while (iterator.hasNext())
		{
			ToolbarButton button = (ToolbarButton) iterator.next();
			button.applyBackground();
		}
	}

	/**
	 * Simulates a tap on the first button with this id. performClick runs onClick, so the listener
	 * fires as if the user tapped. An unknown id does nothing.
	 */
	public void clickButton(int id)
	{
		Iterator iterator = buttons.iterator();
		while (iterator.hasNext())
		{
			ToolbarButton button = (ToolbarButton) iterator.next();
			if (id == button.getId())
			{
				button.performClick();
				break;
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		int buttonId = v.getId();
		// If no listener has been set, clicks are dropped silently.
		if (tabClickListener != null)
			tabClickListener.onTabClick(buttonId, (ToolbarButton) v);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		v.getId();
		// Returning false leaves the touch unconsumed, so the button still processes it and can
		// raise its click.
		return false;
	}
	
	/**
	 * Sets the checked state of the first button with this id. An unknown id is ignored.
	 */
	public void setCheckButton(int buttonId, boolean check)
	{
		Iterator iterator = buttons.iterator();
		while (iterator.hasNext())
		{
			ToolbarButton button = (ToolbarButton) iterator.next();
			if (buttonId == button.getId())
			{
				button.setChecked(check);
				break;
			}
		}
	}

	/**
	 * Every constructor, including those used when inflating from XML, builds the buttons, so they
	 * exist before anything can reference them.
	 */
	public FtpToolbarLayout(Context context)
	{
		super(context);
		initButtons(context);
	}

	public FtpToolbarLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initButtons(context);
	}

	public FtpToolbarLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initButtons(context);
	}
	
	public void setOnTabChangeListener(OnTabChangeListener listener)
	{
	}

	public void setOnTabTouchListener(OnTabTouchListener listener)
	{
	}

	public void setOnTabClickListener(OnTabClickListener listener)
	{
		// Only one listener is kept, so a later call replaces the earlier one.
		this.tabClickListener = listener;
	}

	/**
	 * Receives the clicked button's id, 10 to 17, together with the button itself.
	 */
	public static abstract interface OnTabClickListener
	{
		public abstract void onTabClick(int buttonId, ToolbarButton button);
	}

	public static abstract interface OnTabTouchListener
	{
	}

	public static abstract interface OnTabChangeListener
	{
	}
}
