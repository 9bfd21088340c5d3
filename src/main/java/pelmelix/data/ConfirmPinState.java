/*
 * Second step of PIN registration: it holds the first PIN and compares each new entry with it. A
 * match yields a RegisterPinDoneState, which stores the PIN. A mismatch keeps this state and
 * raises a counter that switches the title to the mismatch message.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.dalvero.zipperplus7v2.R;

public class ConfirmPinState extends BaseState {
	private String firstPin;
	private int mismatchCount = 0;
	
	@Override
	public int getTitleResId() {
		return mismatchCount != 0
				? R.string.hidden_zone_password_mismatch
				: R.string.hidden_zone_confirm_password;
	}
	
	@Override
	public BaseState submitPin(String pin) {
		if (this.matchesPin(pin)) {
			RegisterPinDoneState newSt = new RegisterPinDoneState(pin);
			mismatchCount = 0;
			return newSt;
		} else {
			mismatchCount += 1;
			return this;
		}
	}
	
	/**
	 * Requires firstPin to be non-null; a null entered pin simply gives false.
	 */
	protected boolean matchesPin(String pin) {
		return firstPin.equals(pin);
	}
	
    @Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The count is written first, then the PIN, and the Parcel constructor must read them in
		// this same order.
		dest.writeInt(mismatchCount);
		dest.writeString(firstPin);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	private ConfirmPinState(Parcel in) {
		super(in);
		mismatchCount = in.readInt();
		firstPin = in.readString();
	}
	
	public ConfirmPinState(String firstPin) {
		this.firstPin = firstPin;
	}
	
	public static final Parcelable.Creator<ConfirmPinState> CREATOR = new Parcelable.Creator<ConfirmPinState>() {
		public ConfirmPinState createFromParcel(Parcel in) {
			return new ConfirmPinState(in);
		}

		public ConfirmPinState[] newArray(int size) {
			return new ConfirmPinState[size];
		}
	};
}
