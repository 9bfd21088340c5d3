/*
 * Abstract step of a PIN entry flow. Each state supplies a title string resource and returns the
 * next state from submitPin; the base class writes nothing to a Parcel.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseState implements Parcelable {
	public abstract int getTitleResId();
	/**
	 * Handles an entered PIN.
	 * @return derived state
	 */
	public abstract BaseState submitPin(String pin);
	public boolean isFailed() {
		return false;
	}
	public boolean isUnlocking() {
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	
	public BaseState() {
	}
	
	protected BaseState(Parcel in) {
	}
}
