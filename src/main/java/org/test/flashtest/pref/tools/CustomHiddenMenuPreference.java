/*
 * A checkbox preference whose summary is replaced by a single inline icon. Every constructor
 * builds an ImageSpan from one of two drawables, chosen by the app's theme index. It places the
 * span over the last of five spaces and sets the result as the summary, overriding any summary
 * given in XML.
 */
package org.test.flashtest.pref.tools;

import settings.AppSettings;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import org.dalvero.zipperplus7v2.R;

@SuppressWarnings("deprecation")
public class CustomHiddenMenuPreference extends CheckBoxPreference {

	public CustomHiddenMenuPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		applySummaryIcon(context);
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomHiddenMenuPreference(Context context, AttributeSet attrs,
			int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		applySummaryIcon(context);
	}

    public CustomHiddenMenuPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applySummaryIcon(context);
    }

    public CustomHiddenMenuPreference(Context context) {
        super(context);
        applySummaryIcon(context);
    }

    private void applySummaryIcon(Context context) { 
        Drawable d;
        // A theme index of 2 or higher selects the _dark drawable variant.
        if(AppSettings.getInstance().themeIndex >= 2){
			d = context.getResources().getDrawable(R.drawable.circle_menu_text_icon_dark);
		}else{
			d = context.getResources().getDrawable(R.drawable.circle_menu_text_icon);
		}

        // An ImageSpan draws its drawable with the drawable's bounds. Unset bounds would give a
        // zero-size icon.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		ImageSpan img =  new ImageSpan (d, ImageSpan.ALIGN_BASELINE);

		String temp = new String("     ");
        SpannableStringBuilder ssb  = new SpannableStringBuilder(temp + "");
        // Covers only the fifth character (index 4 to 5). The four spaces before it offset the
        // icon from the start of the summary.
        ssb.setSpan( img, ssb.length()-1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

        setSummary(ssb); 
    }

}
