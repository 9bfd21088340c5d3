/*
 * A white, divider-free ListView for text lines, with an adapter that colors every match of a
 * pattern in each row. HighlightAdapter keeps the pattern, colors and text size given to
 * setHighlight and, in getView, passes each item through StringSearch.highlight, so setHighlight
 * has to be called before rows are drawn.
 */
package org.test.flashtest.browser.stringsearch;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.dalvero.zipperplus7v2.R;

@Deprecated
public class TextPreview extends ListView {
	private void setupView(Context context) {
		setSmoothScrollbarEnabled(true);
		setScrollingCacheEnabled(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setFastScrollEnabled(true);

		// The cache color hint matches the white background so scrolling draws no different fill
		// behind rows.
		setBackgroundColor(Color.WHITE);
		setCacheColorHint(Color.WHITE);
		setDividerHeight(0);
	}

	public TextPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context);
	}

	public TextPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	public TextPreview(Context context) {
		super(context);
		setupView(context);
	}

	/**
	 * Rows are TextViews inflated from string_search_textpreview_row; items are CharSequences
	 * colored on every getView call.
	 */
	static class HighlightAdapter extends ArrayAdapter {

		public HighlightAdapter(Context context, int resource, int textViewResourceId, ArrayList objects) {
			super(context, resource, textViewResourceId, objects);
		}

		private Pattern highlightPattern;
		private int foregroundColor;
		private int backgroundColor;
		private int textSize;

		public void setHighlight(Pattern p, int foregroundColor, int backgroundColor, int textSize) {
			this.highlightPattern = p;
			this.foregroundColor = foregroundColor;
			this.backgroundColor = backgroundColor;
			this.textSize = textSize;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) convertView;
			if (view == null) {
				view = (TextView) View.inflate(getContext(), R.layout.string_search_textpreview_row, null);
				view.setTextColor(Color.BLACK);

				// Color and size are applied only when a row is inflated; a recycled row keeps the
				// size it was created with, so a later setHighlight changes only the pattern and
				// colors for such rows.
				view.setTextSize(textSize);
			}
			CharSequence text = (CharSequence) getItem(position);
			// A null item leaves a recycled row's previous text in place.
			if (text != null) {
				SpannableString ss = StringSearch.highlight(text, this.highlightPattern, this.foregroundColor, this.backgroundColor);
				view.setText(ss);
			}
			return view;
		}
	}
}
