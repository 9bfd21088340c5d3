/*
 * Turns the LockActivity lock screen into an unlock prompt: it supplies an UnlockState as the
 * screen's state and reports through isUnlockRequired that unlocking is needed. On creation it
 * also takes the shared password store and the description text view from the layout.
 */
package pelmelix.activities;

import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import app.auth.storage.CabinetPasswordStore;

import pelmelix.data.BaseState;
import pelmelix.data.UnlockState;

import org.dalvero.zipperplus7v2.R;

/**
 * An activity for unlocking
 */
public class UnlockActivity extends LockActivity {
    private CabinetPasswordStore passwordStore;
    private TextView descriptionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Takes the shared instance from getInstance rather than building a store of its own.
        passwordStore = CabinetPasswordStore.getInstance();

        descriptionText = (TextView) findViewById(R.id.description);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected boolean isUnlockRequired() {
        return true;
    }

    @Override
    protected BaseState createState() {
        return new UnlockState();
    }
}
