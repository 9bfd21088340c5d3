/*
 * Reuses the LockActivity lock screen to register a new PIN by supplying a RegisterPinState as its
 * state.
 */
package pelmelix.activities;

import android.os.Bundle;

import pelmelix.data.BaseState;
import pelmelix.data.RegisterPinState;

public class SetupPasswordActivity extends LockActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BaseState createState() {
        return new RegisterPinState();
    }
}
