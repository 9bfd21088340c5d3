/*
 * First step of PIN registration: it shows the setup title and turns any entered PIN into a
 * ConfirmPinState carrying it, with no length check at this stage. It holds no data, so its Parcel
 * form is empty.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.dalvero.zipperplus7v2.R;

public class RegisterPinState extends BaseState {
	@Override
	public int getTitleResId() {
		return R.string.hidden_zone_setup_password;
	}
	
	@Override
	public BaseState submitPin(String pin) {
		return new ConfirmPinState(pin);
	}
	
	public RegisterPinState() {
		
	}
	
	private RegisterPinState(Parcel in) {
		super(in);
	}
	
	public static final Parcelable.Creator<RegisterPinState> CREATOR = new Parcelable.Creator<RegisterPinState>() {
		public RegisterPinState createFromParcel(Parcel in) {
			return new RegisterPinState(in);
		}

		public RegisterPinState[] newArray(int size) {
			return new RegisterPinState[size];
		}
	};
}
