/*
 * Builds a toolbar of eleven square ToolbarButtons with ids 10 to 20 and acts as their click,
 * touch and long-click listener. Clicks on the view tabs 10, 11 and 12 go through updateTabs,
 * which moves the checked mark, records the checked tab in checkedTabId, fires OnTabChangeListener
 * only when the tab really changes, and shows or hides the other buttons. Every click is then
 * passed to OnTabClickListener, and every touch to OnTabTouchListener. clickTab simulates a click,
 * so it takes the same path as a real one.
 */
package org.test.flashtest.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.LogUtil;

public class FileToolbarLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener{

	private OnTabChangeListener tabChangeListener;
	private OnTabClickListener tabClickListener;
	private OnTabTouchListener tabTouchListener;

	/**
	 * Buttons in creation order; updateTabs, clickTab and setCheckButton search this list by view
	 * id.
	 */
	private ArrayList<ToolbarButton> buttons = new ArrayList<>();
	/**
	 * Starts at -1, which matches no button id, so the first tab click always fires onTabChange.
	 */
	private int checkedTabId = -1;

	private int buttonWidth, buttonHeight;

	public ToolbarButton explorerButton;
	public ToolbarButton searchButton;
	public ToolbarButton historyButton;
	public ToolbarButton checkButton;
	public ToolbarButton refreshButton;
	public ToolbarButton sortButton;
	public ToolbarButton deleteButton;
	public ToolbarButton createFolderButton;
	public ToolbarButton systemButton;
	public ToolbarButton mediaScanButton;
	public ToolbarButton clearCacheButton;


	public interface OnTabChangeListener {
		void onTabChange(int tabId);
	}

	public interface OnTabClickListener {
		void onTabClick(int tabId);
		boolean onTabLongClick(int tabId);
	}

	public interface OnTabTouchListener {
		boolean onTabTouch(int tabId, View view, MotionEvent event);
	}

	public FileToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FileToolbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FileToolbarLayout(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Creates one button, sizes it to the square buttonWidth by buttonHeight, and appends it both
	 * to the buttons list and to this layout. The checked argument only sets the button's check
	 * flag, and word is the string resource used for its content description.
	 */
	private ToolbarButton createButton(Context context, int id, int normal_res, int ov_res, boolean checked, int word){
		ToolbarButton button = new ToolbarButton(context);

		button.setId(id);
		button.setContentDescription(context.getString(word));
		button.setCheckEnable(checked);
		button.setOnClickListener(this);
    	button.setOnTouchListener(this);
    	// only the sort button (id 15) reacts to long clicks
    	if(id == 15){
    		button.setOnLongClickListener(this);
    	}
    	button.setImageButtons(normal_res, ov_res);
    	button.setCheckEnable(checked);
		buttons.add(button);
		addView(button, new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
		return button;
	}

	public void init(Context context) {
    	// Must be set before any createButton call, because each button's layout params are built
    	// from these two values.
    	buttonWidth = buttonHeight = (int) context.getResources().getDimension(R.dimen.scroll_tabact_toolbar_layout_height);


    	explorerButton = createButton(context, 10, R.drawable.tab_explorer_normal_selector, R.drawable.tab_explorer_ov_icon, true, R.string.tooltip_explorer);
    	searchButton = createButton(context, 11, R.drawable.tab_search_normal_selector, R.drawable.tab_search_ov_icon, true, R.string.tooltip_search);
    	historyButton = createButton(context, 12, R.drawable.tab_history_normal_selector, R.drawable.tab_history_ov_icon, true, R.string.tooltip_history);
    	checkButton = createButton(context, 13, R.drawable.tab_check_normal_selector, R.drawable.tab_check_checked_selector, true, R.string.tooltip_select_mode);

    	refreshButton = createButton(context, 14, R.drawable.tab_refresh_selector, R.drawable.tab_refresh_selector, false, R.string.tooltip_refresh);
    	sortButton = createButton(context, 15, R.drawable.tab_sort_selector, R.drawable.tab_sort_selector, false, R.string.tooltip_sort);
    	deleteButton = createButton(context, 16, R.drawable.tab_del_selector, R.drawable.tab_del_selector, false, R.string.tooltip_delete);
    	createFolderButton = createButton(context, 17, R.drawable.tab_createfolder_selector, R.drawable.tab_createfolder_selector, false, R.string.tooltip_create_folder);
    	systemButton = createButton(context, 18, R.drawable.tab_system_selector, R.drawable.tab_system_selector, false, R.string.tooltip_system_info);
    	mediaScanButton = createButton(context, 19, R.drawable.tab_mediascan_selector, R.drawable.tab_mediascan_selector, false, R.string.tooltip_media_scan);
    	clearCacheButton = createButton(context, 20, R.drawable.tab_clearcache_selector, R.drawable.tab_clearcache_selector, false, R.string.tooltip_clear_cache);

    	// apply background for each tab button
    	for(ToolbarButton b : buttons){
    		b.applyBackground();
    	}
	}


	// tab ids: 10 = explorer, 11 = search, 12 = history, 13 = check
	private void updateTabs(int clickedTabId){
		// Only ids 10, 11 and 12 reach here, from onClick. The check button (13) is never
		// unchecked by this loop, so its state is set only through setCheckButton.
		for(ToolbarButton b : buttons){
			int btid = b.getId();
			if(btid == clickedTabId){
				b.setChecked(true);
				// Clicking the already checked tab reapplies the visibility rules below but does
				// not fire onTabChange again.
				if(checkedTabId != clickedTabId){
					if(tabChangeListener != null){
						tabChangeListener.onTabChange(clickedTabId);
					}
					checkedTabId = clickedTabId;
				}
				switch (clickedTabId) {
				case 12:
					// History tab: only the three view tabs stay visible. INVISIBLE keeps each
					// hidden button's space, so the visible buttons do not shift position.
					for(ToolbarButton ab: buttons){
						int id = ab.getId();
						if(id == 10 || id == 11 || id == 12){
							ab.setVisibility(View.VISIBLE);
						}
						else{
							ab.setVisibility(View.INVISIBLE);
						}
					}
					break;
				case 11:
					// Search tab: the three view tabs and the check button (13) stay visible, and
					// 14 to 20 are hidden.
					for(ToolbarButton ab: buttons){
						int id = ab.getId();
						if(id == 10 || id == 11 || id == 12 || id == 13){
							ab.setVisibility(View.VISIBLE);
						}
						else{
							ab.setVisibility(View.INVISIBLE);
						}
					}
					break;
				case 10:
					for(ToolbarButton ab: buttons){
						ab.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}
			}
			else{
				if(btid == 10 || btid == 11 || btid == 12){
					b.setChecked(false);
				}
			}
		}
	}

	/**
	 * Calls performClick on the first button whose id matches, so onClick and any listeners run as
	 * for a user tap. An unknown id does nothing.
	 */
	public void clickTab(int id){
		for(ToolbarButton b : buttons){
			int btid = b.getId();
			if(btid == id){
				b.performClick();
				break;
			}
		}
	}

	public void updateSortButton(FileBrowserActivity.ApplyScope applyScope){
		try {
			// A null applyScope throws NullPointerException at this switch, and the catch below
			// logs it.
			switch (applyScope) {
			case Undefined:
			case Default:
				sortButton.setImageButtons(R.drawable.tab_sort_selector, R.drawable.tab_sort_selector);
				break;
			case AllApply:
			case FolderOnlyApply:
				sortButton.setImageButtons(R.drawable.tab_sort_chansed_selector, R.drawable.tab_sort_chansed_selector);
				break;
			default:
				break;
			}
			// setImageButtons only stores the new resource ids, so this call is needed to apply
			// the new background now.
			sortButton.reloadBackground();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public ToolbarButton getSortTabButton(){
		return sortButton;
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case 10:
		case 11:
		case 12:
			// Tab state is updated before the click listener runs, so the listener already sees
			// the new checked tab and visibility.
			updateTabs(id);
			break;
		default:
			break;
		}
		if(tabClickListener != null){
			tabClickListener.onTabClick(id);
		}
	}


	/**
	 * Sets only the checked background of the matching button. It does not change checkedTabId or
	 * visibility, and it notifies no listener.
	 */
	public void setCheckButton(int tab, boolean checked){
		for(ToolbarButton b : buttons){
			int id = b.getId();
			if(tab == id){
				b.setChecked(checked);
				break;
			}
		}
	}

	public void setOnTabChangeListener(OnTabChangeListener listener) {
		this.tabChangeListener = listener;
	}

	public void setOnTabClickListener(OnTabClickListener listener){
		tabClickListener = listener;
	}

	public void setOnTabTouchListener(OnTabTouchListener listener){
		tabTouchListener = listener;
	}


	@Override
	public boolean onLongClick(View v) {
		int id = v.getId();
		if(tabClickListener != null){
			// If the listener returns true, the long press is consumed and Android does not
			// deliver a click for it.
			return tabClickListener.onTabLongClick(id);
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		if(tabTouchListener != null){
			tabTouchListener.onTabTouch(id, v, event);
		}
		// Always returns false, whatever the listener does, so the button's own pressed state,
		// click and long-click handling still run.
		return false;
	}
}
