/*
 * A dialog preference that edits an integer with a seek bar running from 0 to max, where dragging
 * is held at or above min. The value is persisted as a string. Attribute reading sets min, max and
 * a default layout. onSetInitialValue loads the stored or default value, and onCreateDialogView
 * binds the seek bar and labels to it. A positive close commits the progress through setValue.
 * When the preference is not persistent, the value survives recreation through SavedState.
 */
package org.test.flashtest.customview.roundcorner;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.UIControlUtil;

public class RoundSeekBarPreference extends DialogPreference {
	private SeekBar seekBar;
	private TextView minText;
	private TextView maxText;
	private TextView messageText;
	/**
	 * The lower bound min is enforced only by the seek bar listener, while setValue clamps only to
	 * the range 0 to max.
	 */
	private int min, max, value;

	public RoundSeekBarPreference(Context context) {
		this(context, null);
	}

	public RoundSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public RoundSeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RoundSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// Attributes that are absent default to 0, so a preference without them gets min and max
		// of 0.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundSeekBarPreference);
		// styleable index 1 holds the minimum, index 0 the maximum
		int min = a.getInt(1, 0);
		int max = a.getInt(0, 0);
		// The array is recycled only after both integers have been read out.
		a.recycle();
		setMin(min);
		setMax(max);
		// The bundled layout is used only when no dialog layout was set through the XML
		// attributes.
		if (getDialogLayoutResource() == 0) {
			setDialogLayoutResource(R.layout.dialog_seekbar_preference);
		}
	}

	public CharSequence getValueText() {
		return String.valueOf(value);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		// Example: with max 100, 150 becomes 100 and -5 becomes 0. A value of 3 with min 10 is
		// kept as 3.
		if (value > max) {
			value = max;
		} else if (value < 0) {
			value = 0;
		}
		// Setting the same value again skips both persisting and the change notification.
		if (value != this.value) {
			this.value = value;
			if (shouldPersist()) {
				// The value is stored as a string, which is the form onSetInitialValue parses
				// back.
				persistString(String.valueOf(value));
			}
			notifyChanged();
		}
	}

	@Override
	public CharSequence getSummary() {
		CharSequence summary = super.getSummary();
		if (summary == null) {
			return null;
		} else {
			// The summary acts as a format string fed the value and max. For example, "%1$d of
			// %2$d" with value 30 and max 100 gives "30 of 100".
			return String.format(summary.toString(), getValue(), max);
		}
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setMin(int min) {
		this.min = min;
	}

	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();
		// The dialog layout must contain these four ids, because the views are used without null
		// checks.
		messageText = (TextView) view.findViewById(R.id.messageTv);
		minText = (TextView) view.findViewById(R.id.minTv);
		maxText = (TextView) view.findViewById(R.id.maxTv);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		messageText.setText(String.valueOf(value));
		seekBar.setMax(max);
		seekBar.setProgress(value);
		seekBar.setEnabled(true);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seek) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seek) {
			}

			@Override
			public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
				// Moving below min snaps the bar back to min. That setProgress call fires this
				// callback again with min, and that second call updates the text.
				if (newValue < min) {
					seek.setProgress(min);
					return;
				}
				messageText.setText(String.valueOf(newValue));
			}
		});
		minText.setText(String.valueOf(min));
		maxText.setText(String.valueOf(max));
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// The seek bar from the last created dialog view is the source of the committed value.
			int newValue = seekBar.getProgress();
			// The change listener receives the new value as a String, matching how the value is
			// persisted.
			if (callChangeListener(String.valueOf(newValue))) {
				setValue(newValue);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default is read as a string so that onSetInitialValue can parse it like a persisted
		// value.
		return a.getString(index);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// A null state, or one of another class such as the plain superclass state saved when the
		// preference is persistent, goes straight to the superclass.
		if ((state == null) || (!state.getClass().equals(SavedState.class))) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference reloads its value from storage, so only non-persistent ones wrap
		// the value in SavedState.
		if (isPersistent()) {
			return superState;
		} else {
			final SavedState myState = new SavedState(superState);
			myState.value = value;
			return myState;
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// A default that is not a numeric string makes parseInt throw NumberFormatException. A
		// missing default gives 0.
		int newValue = (defaultValue instanceof String) ? Integer.parseInt((String) defaultValue) : 0;
		// The current value's text is the fallback, so on a first run with value 0 this parses
		// "0".
		int returnValue = Integer.parseInt(getPersistedString(String.valueOf(value)));
		setValue(restoreValue ? returnValue : newValue);
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		// The dialog's background is replaced only after the superclass has shown the dialog, and
		// is skipped on API 26 and above with the darker theme.
		if (getDialog() != null && getDialog().getWindow() != null) {
			boolean isMoreDark = ThemeUtil.isUsingMoreDarkTheme(getContext());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isMoreDark) {
				return;
			}

			try {
				Drawable drawable = UIControlUtil.getDialogDarkBackDrawable(getContext());
				if (drawable != null)
					getDialog().getWindow().setBackgroundDrawable(drawable);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Carries the value across recreation in a Parcel, after the superclass state.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		int value;

		public SavedState(Parcel source) {
			super(source);
			// The int is read after the superclass fields, the same order writeToParcel uses to
			// write them.
			value = source.readInt();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(value);
		}

		/**
		 * Parcelable requires this static CREATOR field in order to rebuild SavedState objects
		 * from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
