/*
 * Initial unlock step: it shows the enter-password title and checks the entry against the stored
 * PIN. A match gives UnlockDoneState; any other entry, including one not four characters long,
 * gives a fresh UnlockFailState that handles later attempts.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.dalvero.zipperplus7v2.R;

public class UnlockState extends VerifyPinState {
	@Override
	public int getTitleResId() {
		return R.string.hidden_zone_enter_password;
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
		return new UnlockFailState();
	}
	
	public UnlockState() {
		
	}
	
	private UnlockState(Parcel in) {
		super(in);
	}
	
	public static final Parcelable.Creator<UnlockState> CREATOR = new Parcelable.Creator<UnlockState>() {
		public UnlockState createFromParcel(Parcel in) {
			return new UnlockState(in);
		}

		public UnlockState[] newArray(int size) {
			return new UnlockState[size];
		}
	};
}
