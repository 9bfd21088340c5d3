/*
 * Implements an ImageButton with its own checked flag that switches its background between two
 * resource ids. setImageButtons only stores the ids; a background is applied when setChecked,
 * applyBackground or reloadBackground runs updateBackground.
 */
package org.test.flashtest.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ToolbarButton extends ImageButton {

	private int normalBackgroundRes = 0;
	private int checkedBackgroundRes = 0;
	private boolean checked;
	private boolean checkEnabled;

	private void initialize(Context context) {
	}

	public boolean isChecked() {
		return checked;
	}

	private void updateBackground(){
		// A resource id of 0 or less is skipped, so the button keeps whatever background it
		// already has.
		if(checked){
			if(this.checkedBackgroundRes > 0)
				setBackgroundResource(this.checkedBackgroundRes);
		}
		else{
			if(this.normalBackgroundRes > 0)
				setBackgroundResource(this.normalBackgroundRes);
		}
	}

	public void applyBackground(){
		updateBackground();
	}
	public void reloadBackground(){
		updateBackground();
	}


	public void setCheckEnable(boolean enable){
		this.checkEnabled = enable;
	}

	public void setChecked(boolean checked) {
			this.checked = checked;
			 updateBackground();
	}


	/**
	 * Set background resources used when checked or not
	 */
	public void setImageButtons(int normal_bg, int checked_bg){
		this.normalBackgroundRes = normal_bg;
		this.checkedBackgroundRes = checked_bg;
	}

	public ToolbarButton(Context context) {
		super(context);
		initialize(context);
	}

	public ToolbarButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public ToolbarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
}
