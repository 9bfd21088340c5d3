/*
 * Unlock state shown after a wrong PIN: it flags both failed and unlocking and uses the
 * wrong-password title. On each further entry it moves to UnlockDoneState if the store accepts the
 * PIN, or otherwise stays here, so the shown code sets no retry limit.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.dalvero.zipperplus7v2.R;

public class UnlockFailState extends VerifyPinState {
	@Override
	public int getTitleResId() {
		return R.string.hidden_zone_wrong_password;
	}
	
	@Override
	public boolean isFailed() {
		return true;
	}
	
	@Override
	public boolean isUnlocking() {
		return true;
	}
	
	@Override
	public BaseState submitPin(String pin) {
		if (this.verifyPin(pin)) {
			return new UnlockDoneState();
		}
		return this;
	}
	
	public UnlockFailState() {
	}
	
	private UnlockFailState(Parcel in) {
		super(in);
	}
	
	public static final Parcelable.Creator<UnlockFailState> CREATOR = new Parcelable.Creator<UnlockFailState>() {
		public UnlockFailState createFromParcel(Parcel in) {
			return new UnlockFailState(in);
		}

		public UnlockFailState[] newArray(int size) {
			return new UnlockFailState[size];
		}
	};
}
