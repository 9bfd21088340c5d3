/*
 * A preference category header whose title text gets one of two fixed opaque colors, depending on
 * whether the light theme was active when the category was constructed. The color is applied both
 * when the view is created and each time it is bound, so a view the framework reuses is recolored.
 */
package org.test.flashtest.pref.control;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.test.flashtest.util.ThemeUtil;

@SuppressWarnings("deprecation")
public class ColorTitlePreferenceCategory extends PreferenceCategory {

    private boolean lightTheme;

    public ColorTitlePreferenceCategory(Context context) {
        super(context);
        applyTheme(context);
    }

    public ColorTitlePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTheme(context);
    }

    public ColorTitlePreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTheme(context);
    }

    private void applyTheme(Context context) {
        final boolean isLightTheme = ThemeUtil.isUsingLightTheme(context);
        // Read once per instance. A theme change afterwards needs a new instance to take effect.
        lightTheme = isLightTheme;
    }

    @Override
    protected void onBindView(View view) {
        // The superclass binds the title text first, and the color is applied on top of that.
        super.onBindView(view);
        
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        // A layout without android.R.id.title simply keeps its default text color.
        if (titleView != null) {
            if (lightTheme) {
                titleView.setTextColor(0xFF1B5E20);
            } else {
                titleView.setTextColor(0xFF00CDCD);
            }

        }
    }

    @Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		//자신의 커스텀 뷰의 id값이 있어7야 find가 된다. android.R.id.title
		TextView titleView = (TextView)view.findViewById(android.R.id.title); 
               
        if (titleView != null) {
            if (lightTheme) {
                titleView.setTextColor(0xFF1B5E20);
            } else {
                titleView.setTextColor(0xFF00CDCD);
            }

        }
		return view;
	}
}
