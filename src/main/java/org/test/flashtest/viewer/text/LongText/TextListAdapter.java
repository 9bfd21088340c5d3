/*
 * Turns a positional text source into list rows: getView asks the source to fill a reused
 * TextSegment for a position, then shows it as raw text, with tag markers stripped, or with
 * markers turned into coloured spans. Display settings sit in fields set by the setters and are
 * read while rows are built. getCount comes only from setCount, so the list changes size only when
 * the owner reports a new count. Observers live in the adapter's own DataSetObservable, and
 * applyTheme switches theming on only if tags were already enabled, so setTagsEnabled must be
 * called first.
 */
package org.test.flashtest.viewer.text.LongText;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import settings.AppSettings;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.viewer.text.LongText.control.UnderlinedTextView;

/**
 * List adapter that shows one text segment per row, read from the BulkTextLoader source by position.
 * Rows can carry line numbers, tag-based colouring and highlighting of the checked item.
 */
public class TextListAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Searched with String.indexOf, so the leading backslash is part of the literal text being
	 * matched, not a regex escape.
	 */
	public static String TAG_MARKER = "\\[Tag@#_";
	private boolean tagsEnabled;
	private boolean lineNumbersEnabled;
	private boolean themed;
	private boolean darkMode;
	/**
	 * backgroundHighlight and underlineEnabled only act on checked rows outside the themed path.
	 */
	private boolean backgroundHighlight;
	private boolean underlineEnabled;
	private BulkTextLoader source;
	private LayoutInflater inflater;
	/**
	 * Row count seen by getCount and isEmpty; only setCount and reset change it.
	 */
	private int count = 0;
	private Context context;
	private int textSize = 0;
	/**
	 * Extra bottom padding for each new row, derived from text height and the line spacing
	 * multiplier resource.
	 */
	private float lineSpacingPadding = 0;
	/**
	 * Text size for which lineSpacingPadding was last computed; zero forces a recompute on the
	 * next inflated row.
	 */
	private int lastTextSize = 0;
	private Typeface typeface = Typeface.DEFAULT;
	/**
	 * When non-null it overrides typeface in getView.
	 */
	private Typeface customTypeface;
	private int highlightColor = 0xFF98C415;
	private int underlineColor = 0xFF98C415;
	private int textColor;
	private int backgroundColor;
	/**
	 * Replaced by applyTheme; its colours are read only while themed is true.
	 */
	private TextColorTheme theme = TextColorTheme.createDefault();

	/**
	 * Replaces BaseAdapter's own observer list, since every register, unregister and notify method
	 * here is overridden to use this one.
	 */
	private final DataSetObservable dataSetObservable = new DataSetObservable();

	/**
	 * Stored as the row's tag so a recycled row keeps its views and segment; the segment is
	 * refilled for each position the row shows. lineNumberView stays null in rows built without
	 * line numbers.
	 */
	static class ViewHolder {
		UnderlinedTextView textView;
		BulkTextFile.TextSegment segment;
		TextView lineNumberView;
	}

	public TextListAdapter(Context context, BulkTextLoader source) {
		this.source = source;
		this.tagsEnabled = false;
		this.lineNumbersEnabled = false;
		this.themed = false;
		this.backgroundHighlight = false;
		this.underlineEnabled = false;
		this.darkMode = false;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		// Default size 14, handed to TextView.setTextSize, which reads it in scaled pixels.
		this.textSize = Integer.parseInt("14");
		this.textColor = Color.WHITE;
		this.backgroundColor = Color.BLACK;
	}

	/**
	 * Toast failures are only logged, so the error paths that call this cannot throw a second
	 * time.
	 */
	private void showToast(String txt, boolean isLongToast) {
		try {
			ToastUtil.show(context, txt, isLongToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Empties the list and turns tags off; themed keeps its value but has no effect in getView
	 * while tags are off.
	 */
	void reset() {
		tagsEnabled = false;
		count = 0;
		notifyDataSetChanged();
	}

	public boolean isThemed() {
		return themed;
	}

	public BulkTextLoader getSource() {
		return source;
	}

	/**
	 * Builds a plain black-on-white row that ignores line numbers, tags, theme and customTypeface.
	 * antiAlias only matters when the row is inflated here, since a recycled convertView keeps its
	 * existing paint flags.
	 */
	public View getTextItemView(int position, View convertView, ViewGroup parent, boolean antiAlias) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.text_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.textView = (UnderlinedTextView) convertView.findViewById(R.id.text);
			holder.textView.setTextSize(textSize);
			holder.textView.setTypeface(typeface);
			holder.textView.setTextColor(Color.BLACK);
			if (antiAlias) {
				holder.textView.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			}
			convertView.setBackgroundColor(Color.WHITE);
			holder.segment = new BulkTextFile.TextSegment();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A failed load blanks the row, requests garbage collection and shows a toast;
		// OutOfMemoryError is caught separately because it is not an Exception and gets its own
		// message.
		try {
			this.source.loadSegment(holder.segment, position);
		} catch (Exception e) {
			LogUtil.e(e);
			holder.textView.setText("");
			DeviceUtil.SystemGc();
			showToast(context.getString(R.string.error_textviewer), false);
			return convertView;
		} catch (OutOfMemoryError e) {
			LogUtil.e(e);
			holder.textView.setText("");
			DeviceUtil.SystemGc();
			showToast(context.getString(R.string.error_outof_memory_textviewer), false);
			return convertView;
		}
		// The segment is passed directly as a CharSequence; no substring is made here.
		holder.textView.setText(holder.segment);

		return convertView;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setTagsEnabled(boolean enabled) {
		tagsEnabled = enabled;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	/**
	 * Resolves colours, builds or reuses a row whose layout depends on lineNumbersEnabled, loads
	 * the segment, then renders by one of three paths: themed tag spans, tags stripped with
	 * optional highlight, or raw text with optional highlight.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		int background = backgroundColor;
		int color = textColor;
		int lineColor = color;

		// A theme overrides only the items it defines; the others keep the plain background, text
		// colour and text colour for line numbers.
		if (themed) {
			if (theme.hasColor(TextColorTheme.ThemeItem.BACKGROUND))
				background = theme.getBackgroundColor();
			if (theme.hasColor(TextColorTheme.ThemeItem.CODE))
				color = theme.getCodeColor();
			if (theme.hasColor(TextColorTheme.ThemeItem.LINE_NUMBER))
				lineColor = theme.getLineNumberColor();
		}

		ViewHolder holder;
		// Size, typeface, colours, background and padding are applied only when a row is inflated;
		// a recycled convertView keeps what it was built with, so setting changes reach only rows
		// inflated afterwards.
		if (lineNumbersEnabled) {
			if (convertView == null) {
				view = inflater.inflate(R.layout.text_item_line, null);
				holder = new ViewHolder();
				view.setTag(holder);
				holder.textView = (UnderlinedTextView) view.findViewById(R.id.text);
				holder.lineNumberView = (TextView) view.findViewById(R.id.number);
				holder.textView.setTextSize(textSize);
				// customTypeface, when set, beats the setFontStyle choice, and only in that case
				// is the line number column given a typeface here.
				if (customTypeface != null) {
					holder.textView.setTypeface(customTypeface);
					holder.lineNumberView.setTypeface(customTypeface);
				} else {
					holder.textView.setTypeface(typeface);
				}
				holder.lineNumberView.setTextColor(lineColor);
				holder.textView.setTextColor(color);
				view.setBackgroundColor(background);

				// Padding depends on text height, so it is recomputed only when the size changes.
				// setTextSize zeroes lastTextSize to force this.
				if (lastTextSize != textSize) {
					lastTextSize = textSize;
					// lastTextSize is updated before this block, so a failure keeps the old
					// padding and is not retried until the size changes again.
					try {
						Paint.FontMetrics fm = holder.textView.getPaint().getFontMetrics();
						// Example: leading 0, ascent 15 and descent 5 give a height of 20; with a
						// multiplier of 1.2 the padding is 20 × 0.2 = 4, truncated to an int when
						// applied.
						float textHeight = Math.abs(fm.leading) + Math.abs(fm.ascent) + Math.abs(fm.descent);
						TypedValue tv = new TypedValue();
						context.getResources().getValue(R.dimen.text_line_spacing_multiplier, tv, true);
						float lineMultiplier = tv.getFloat();
						lineSpacingPadding = textHeight * (lineMultiplier - 1.0f);
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}

				holder.textView.setPadding(0, 0, 0, (int) lineSpacingPadding);
				holder.lineNumberView.setPadding(0, 0, 0, (int) lineSpacingPadding);
				holder.segment = new BulkTextFile.TextSegment();
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// Line numbers are 1-based and are set on every bind, recycled or not, with a trailing
			// space appended.
			holder.lineNumberView.setText(String.valueOf(position + 1) + " ");
		} else {
			if (convertView == null) {
				view = inflater.inflate(R.layout.text_item, null);
				holder = new ViewHolder();
				view.setTag(holder);
				holder.textView = (UnderlinedTextView) view.findViewById(R.id.text);
				holder.textView.setTextSize(textSize);
				if (customTypeface != null) {
					holder.textView.setTypeface(customTypeface);
				} else {
					holder.textView.setTypeface(typeface);
				}
				holder.textView.setTextColor(color);
				view.setBackgroundColor(background);

				// Same computation as in the line number layout; lastTextSize is shared, so
				// whichever layout is inflated first after a size change sets the padding used by
				// both.
				if (lastTextSize != textSize) {
					lastTextSize = textSize;
					try {
						Paint.FontMetrics fm = holder.textView.getPaint().getFontMetrics();
						float textHeight = Math.abs(fm.leading) + Math.abs(fm.ascent) + Math.abs(fm.descent);
						TypedValue tv = new TypedValue();
						context.getResources().getValue(R.dimen.text_line_spacing_multiplier, tv, true);
						float lineMultiplier = tv.getFloat();
						lineSpacingPadding = textHeight * (lineMultiplier - 1.0f);
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}

				holder.textView.setPadding(0, 0, 0, (int) lineSpacingPadding);
				holder.segment = new BulkTextFile.TextSegment();
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
		}

		// Same failure handling as getTextItemView.
		try {
			this.source.loadSegment(holder.segment, position);
		} catch (Exception e) {
			LogUtil.e(e);
			holder.textView.setText("");
			DeviceUtil.SystemGc();
			showToast(context.getString(R.string.error_textviewer), false);
			return view;
		} catch (OutOfMemoryError e) {
			LogUtil.e(e);
			holder.textView.setText("");
			DeviceUtil.SystemGc();
			showToast(context.getString(R.string.error_outof_memory_textviewer), false);
			return view;
		}
		// A recycled row may still carry the underline from a checked position it showed earlier,
		// so it is cleared before rendering.
		if (holder.textView.isUnderlined()) {
			holder.textView.hideUnderline();
		}
		if (tagsEnabled) {
			int i = 0;
			int count = 0;
			String allText = holder.segment.toString();
			String strippedRangeText = "";
			// each marker is followed by a format character and two more characters
			int markerLength = TAG_MARKER.length() + 3;
			// Removes every marker. Text before the first marker is kept. A segment with no
			// marker is kept whole by the check below.
			while ((count = allText.indexOf(TAG_MARKER, i)) != -1) {
				// Example: with M a marker, "ab" + M + "xyz" becomes "abxyz"; back-to-back markers
				// add nothing because count then equals i.
				if (count > i) {
					strippedRangeText += allText.substring(i, count);
				}
				i = count + markerLength;
			}
			if (i < allText.length()) {
				strippedRangeText += allText.substring(i);
			}

			if (themed) {
				if (strippedRangeText.length() > 0) {
					Spannable convertedText = new SpannableString(strippedRangeText);

					// strippedOffset counts the marker characters removed so far, so subtracting
					// it maps an allText index to a strippedRangeText index. Each span runs from
					// the end of one marker to the start of the next and uses the earlier marker's
					// format. Example: for "ab" + M + "xyz" + M + "q" with 11-character markers,
					// the first marker only records its format; at the second, start 13 − 11 = 2
					// and end 16 − 11 = 5 cover "xyz" in "abxyzq".
					int strippedOffset = 0;
					int oldFormatStart = 0;
					char formatChar = 'a';
					while ((count = allText.indexOf(TAG_MARKER, oldFormatStart)) != -1) {
						// The first marker has no earlier marker, so text before it gets no span.
						if (oldFormatStart != 0) {
							int spanStart = oldFormatStart - strippedOffset;
							int spanEnd = count - strippedOffset;
							// Formats e and j share tag colour J, and e, j and f are also bold;
							// any other character, including the reset value 'a', adds no span.
							switch (formatChar) {
							case 'c':
								convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorC()), spanStart,
										spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
							case 'd':
								convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorD()), spanStart,
										spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
							case 'e':
							case 'j':
								convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorJ()), spanStart,
										spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								convertedText.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
							case 'f':
								convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorF()), spanStart,
										spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								convertedText.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
							case 'g':
								convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorG()), spanStart,
										spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
							case 'h':
								convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorH()), spanStart,
										spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
							case 'l':
								convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorL()), spanStart,
										spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
							case 'o':
								convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorO()), spanStart,
										spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
							case 'q':
								convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorQ()), spanStart,
										spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
							default:
								break;
							}
							formatChar = 'a';
						}

						// oldFormatStart − 3 is the first character after TAG_MARKER, the format
						// character; a marker that ends the segment leaves formatChar as it was.
						oldFormatStart = count + markerLength;
						if (strippedOffset > 0) {
							strippedOffset += markerLength;
						} else {
							strippedOffset = markerLength;
						}

						if (allText.length() > oldFormatStart) {
							formatChar = allText.charAt(oldFormatStart - 3);
						}
					}
					// Text after the last marker takes that marker's format and runs to the end of
					// the stripped text. In the earlier example "q" gets start 27 − 22 = 5 and end
					// 6.
					if (oldFormatStart < allText.length() && formatChar > 'a') {
						int spanStart = oldFormatStart - strippedOffset;
						int spanEnd = strippedRangeText.length();
						switch (formatChar) {
						case 'c':
							convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorC()), spanStart, spanEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						case 'd':
							convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorD()), spanStart, spanEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						case 'e':
						case 'j':
							convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorJ()), spanStart, spanEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							convertedText.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						case 'f':
							convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorF()), spanStart, spanEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							convertedText.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						case 'g':
							convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorG()), spanStart, spanEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						case 'h':
							convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorH()), spanStart, spanEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						case 'l':
							convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorL()), spanStart, spanEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						case 'o':
							convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorO()), spanStart, spanEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						case 'q':
							convertedText.setSpan(new ForegroundColorSpan(theme.getTagColorQ()), spanStart, spanEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						default:
							break;
						}
					}

					holder.textView.setText(convertedText);
				} else {
					holder.textView.setText(strippedRangeText);
				}
				// The parent is cast to ListView, so these rows must be hosted by one. A checked
				// row gets a fixed tint behind the whole TextView instead of a text span.
				ListView lv = (ListView) parent;
				int backColor = (lv.isItemChecked(position) ? 0x88888888 : Color.TRANSPARENT);
				holder.textView.setBackgroundColor(backColor);

				return view;
			} else {
				ListView lv = (ListView) parent;
				// Highlighting needs a checked row, at least one highlight mode on and some text
				// left after stripping. The background mode wraps the whole text in one span,
				// while the underline is drawn by the view itself.
				if (lv.isItemChecked(position) && (backgroundHighlight || underlineEnabled) && strippedRangeText.length() > 0) {
					if (underlineEnabled) {
						holder.textView.showUnderline(underlineColor);
					}
					if (backgroundHighlight) {
						Spannable convertedText = new SpannableString(strippedRangeText);

						convertedText.setSpan(new BackgroundColorSpan(highlightColor), 0, strippedRangeText.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.textView.setText(convertedText);
						return view;
					}
				}
				holder.textView.setText(strippedRangeText);

				return view;
			}
		} else {
			ListView lv = (ListView) parent;
			// Same highlight rule as the tag path, measured on the raw segment length.
			if (lv.isItemChecked(position) && (backgroundHighlight || underlineEnabled) && holder.segment.length() > 0) {
				if (underlineEnabled) {
					holder.textView.showUnderline(underlineColor);
				}
				if (backgroundHighlight) {
					Spannable convertedText = new SpannableString(holder.segment);

					convertedText.setSpan(new BackgroundColorSpan(highlightColor), 0, convertedText.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.textView.setText(convertedText);
					return view;
				}
			}
			holder.textView.setText(holder.segment);

			return view;
		}
	}

	/**
	 * Passing null returns to the font chosen by setFontStyle.
	 */
	public void setCustomTypeface(Typeface font) {
		if (font != null) {
			customTypeface = font;
		} else {
			customTypeface = null;
		}
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public void setHighlightColor(int highlightColor) {
		this.highlightColor = highlightColor;
	}

	/**
	 * Zeroing lastTextSize makes the next inflated row recompute lineSpacingPadding for the new
	 * size.
	 */
	public void setTextSize(int sz) {
		textSize = sz;
		lastTextSize = 0;
	}

	/**
	 * Names that map to no FontType fall back to Normal, which is Typeface.DEFAULT; a set
	 * customTypeface still takes precedence in getView.
	 */
	public void setFontStyle(String fontStyle) {
		ActTextPreference.FontType fontType = ActTextPreference.FontType.fromName(fontStyle);
		if (fontType == null)
			fontType = ActTextPreference.FontType.Normal;
		switch (fontType) {
		case Normal:
		default:
			typeface = Typeface.DEFAULT;
			break;
		case Monospace:
			typeface = Typeface.MONOSPACE;
			break;
		case Serif:
			typeface = Typeface.SERIF;
			break;
		case SansSerif:
			typeface = Typeface.SANS_SERIF;
			break;
		}
	}

	/**
	 * After this the list shows exactly i rows and asks the source for positions 0 to i − 1.
	 */
	void setCount(int i) {
		this.count = i;
		notifyDataSetChanged();
	}

	public void setLineNumbersEnabled(boolean linesEnabled) {
		this.lineNumbersEnabled = linesEnabled;
	}

	@Override
	public void notifyDataSetChanged() {
		this.dataSetObservable.notifyChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		this.dataSetObservable.notifyInvalidated();
	}

	/**
	 * themed is stored as true only when tags are enabled at the time of the call. The old theme
	 * is cleared, then replaced from the app-wide theme name. An unknown name means Default, which
	 * picks the dark or default palette by darkMode; the other themes ignore darkMode.
	 */
	public void applyTheme(boolean darkMode, boolean themed) {
		this.darkMode = darkMode;
		if (this.tagsEnabled)
			this.themed = themed;
		else
			this.themed = false;
		if (this.theme != null)
			this.theme.clear();
		String themeApply = AppSettings.getInstance().themeName;
		TextColorTheme.ThemeName appTheme = TextColorTheme.ThemeName.fromName(themeApply);
		if (appTheme == null)
			appTheme = TextColorTheme.ThemeName.Default;
		switch (appTheme) {
		default:
		case Default:
			if (darkMode)
				theme = TextColorTheme.createDark();
			else
				theme = TextColorTheme.createDefault();
			break;
		case Eclipse:
			theme = TextColorTheme.createEclipse();
			break;
		case Monochrome:
			theme = TextColorTheme.createMonochrome();
			break;
		case Kawa:
			theme = TextColorTheme.createKawa();
			break;
		}
	}

	/**
	 * Forces the soft keyboard up for the clicked view.
	 */
	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);

	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Ids are position + 1, so the first row has id 1.
	 */
	@Override
	public long getItemId(int position) {
		return position + 1L;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * A single view type, although getView inflates one of two layouts depending on
	 * lineNumbersEnabled.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	public void setBackgroundHighlight(boolean backgroundHighlight) {
		this.backgroundHighlight = backgroundHighlight;
	}

	public void setUnderlineEnabled(boolean underline) {
		this.underlineEnabled = underline;
	}

	public void setUnderlineColor(int underlineColor) {
		this.underlineColor = underlineColor;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		this.dataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		this.dataSetObservable.unregisterObserver(observer);
	}

	/**
	 * Depends on the count from setCount, not on the source.
	 */
	@Override
	public boolean isEmpty() {
		return this.count == 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

}
