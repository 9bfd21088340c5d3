/*
 * Terminal state after a correct PIN: it reports isUnlocking true, returns -1 instead of a title
 * resource, and stays unchanged on any further submitPin. Nothing is parceled.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UnlockDoneState extends BaseState {
	@Override
	public int getTitleResId() {
		return -1;
	}
	
	@Override
	public boolean isUnlocking() {
		return true;
	}
	
	@Override
	public BaseState submitPin(String pin) {
		return this;
	}
	
	public UnlockDoneState() {
	}
	
	private UnlockDoneState(Parcel in) {
		super(in);
	}
	
	public static final Parcelable.Creator<UnlockDoneState> CREATOR = new Parcelable.Creator<UnlockDoneState>() {
		public UnlockDoneState createFromParcel(Parcel in) {
			return new UnlockDoneState(in);
		}

		public UnlockDoneState[] newArray(int size) {
			return new UnlockDoneState[size];
		}
	};
}
