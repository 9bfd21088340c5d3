/*
 * Terminal state after registration: the constructor saves the confirmed PIN, getTitleResId
 * returns -1 instead of a resource id, and further PINs leave the state unchanged.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RegisterPinDoneState extends VerifyPinState {
	@Override
	public int getTitleResId() {
		return -1;
	}
	
	@Override
	public BaseState submitPin(String pin) {
		return this;
	}
	
	public RegisterPinDoneState(String pin) {
		// This works because the VerifyPinState constructor has already fetched the store; a PIN
		// that is not four characters long is not saved.
		this.savePin(pin);
	}
	
	private RegisterPinDoneState(Parcel in) {
		super(in);
	}
	
	public static final Parcelable.Creator<RegisterPinDoneState> CREATOR = new Parcelable.Creator<RegisterPinDoneState>() {
		public RegisterPinDoneState createFromParcel(Parcel in) {
			return new RegisterPinDoneState(in);
		}

		public RegisterPinDoneState[] newArray(int size) {
			return new RegisterPinDoneState[size];
		}
	};
}
