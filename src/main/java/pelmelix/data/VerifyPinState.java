/*
 * Base for states that read or write the stored PIN through the CabinetPasswordStore singleton.
 * Both constructors fetch the store, so it is restored after unparceling without being written to
 * the Parcel.
 */
package pelmelix.data;

import android.os.Parcel;

import app.auth.storage.CabinetPasswordStore;

public abstract class VerifyPinState extends BaseState {
	private CabinetPasswordStore pinStore = null;
	
	// only four-character PINs are accepted
	protected boolean verifyPin(String pin) {
		// With a null store or a PIN of any other length, this returns false without consulting
		// the store.
		if (pin.length() == 4 && this.pinStore != null) {
			return this.pinStore.checkPassword(pin);
		}
		return false;
	}
	
	protected void savePin(String pin) {
		if (pin.length() == 4 && this.pinStore != null) {
			this.pinStore.savePassword(pin);
		}
	}
	
	protected VerifyPinState(Parcel in) {
		super(in);
		this.pinStore = CabinetPasswordStore.getInstance();
	}
	
	public VerifyPinState() {
		this.pinStore = CabinetPasswordStore.getInstance();
	}
}
