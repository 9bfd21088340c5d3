/*
 * A shortcut adapter that shows every entry as a centred ImageView with the same icon, chosen once
 * from the theme rather than from the item.
 */
package org.test.flashtest.browser.copy;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.dialog.DialogHelper2;

import org.test.flashtest.util.ThemeUtil;

public class FileBrowserShortCutAdapter extends ShortCutAdapter {
	private boolean lightTheme;
	public FileBrowserShortCutAdapter(Context context, int width, boolean horizontal) {
		super(context, width, horizontal);
		// Read only here, so a later theme change needs a new adapter.
		lightTheme = ThemeUtil.isUsingLightTheme(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv;
		// Recycled views already carry their layout params and scale type, so only new ImageViews
		// are configured.
		if (convertView == null) {
			iv = new ImageView(context);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT); 
			layoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL;
			iv.setLayoutParams(layoutParams);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else {
			iv = (ImageView) convertView;
		}
		
		ShortCutItem item = (ShortCutItem) getItem(position);
		if(item != null){
			int iconResId; 
			// The light theme passes 2 to the icon lookup and the other theme passes 0. A null
			// item leaves a recycled view's icon unchanged.
			if(lightTheme){
				iconResId = DialogHelper2.getUsbIcon(2);
			}else{
				iconResId = DialogHelper2.getUsbIcon(0);
			}
			iv.setImageResource(iconResId);
		}
		return iv;
	}

}
