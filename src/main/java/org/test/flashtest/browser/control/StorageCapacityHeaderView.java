/*
 * A header that shows a storage volume's total and used size as formatted text, plus a circular
 * percentage bar. Every constructor inflates the same inner layout into the container field.
 * collapse and updateCapacity then switch that container's height between zero and wrap-content,
 * hiding the header without removing it.
 */
package org.test.flashtest.browser.control;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.CircularProgressBar;

public class StorageCapacityHeaderView extends LinearLayout {
	private View container;
	
	private TextView totalSizeView;
	private TextView usedSizeView;
	private CircularProgressBar usageBar;
	
	public StorageCapacityHeaderView(Context context) {
		super(context);
		initViews(context);
	}
	
	public StorageCapacityHeaderView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public StorageCapacityHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}
	
	private void initViews(Context context) {
		// Inflated with a null parent and added with explicit match-parent width and wrap-content
		// height; collapse and updateCapacity later replace these params.
		container = View.inflate(context, R.layout.file_browser_include_storage_capacity, null);
		LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(container, layoutParams);
		
		totalSizeView = (TextView)container.findViewById(R.id.totalSizeTv);
		usedSizeView = (TextView)container.findViewById(R.id.usedSizeTv);
		usageBar = (CircularProgressBar)container.findViewById(R.id.usagePB);
		usageBar.setShowText(true);
		usageBar.setRoundCap(true);
		usageBar.setProgressColor(0xFFA6A6A6);
	}
	
	public void collapse(){
		ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
		// Skips setLayoutParams when the height is already zero, so no needless relayout is
		// requested.
		if(layoutParams.height != 0){
			container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		}
	}
	
	public void updateCapacity(long allSize, long usedSize){
		ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
		// Restores the wrap-content height in case collapse set it to zero earlier.
		if(layoutParams.height != LayoutParams.WRAP_CONTENT){
			container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		String sTotal;
		String sUsed;
		int percent = 0;
		
		// A zero or negative size shows as empty text rather than a formatted "0".
		if(allSize > 0)
			sTotal = Formatter.formatFileSize(getContext(), allSize);
		else
			sTotal = "";
		if(usedSize > 0)
			sUsed = Formatter.formatFileSize(getContext(), usedSize);
		else
			sUsed = "";
		// Both sizes must be positive; e.g. 30 GB used of 120 GB gives 0.25 * 100 = 25, and the
		// cast drops any fraction.
		if(allSize > 0 && usedSize > 0){
			percent = (int)(((double)usedSize / (double)allSize) * 100);
		}
		// A used size larger than the total would exceed 100, so any out-of-range value falls back
		// to 0 rather than being clamped.
		if(percent < 0 || percent > 100)
			percent = 0;
		
		totalSizeView.setText(sTotal);
		usedSizeView.setText(sUsed);
		usageBar.setProgress(percent);
	}
}
