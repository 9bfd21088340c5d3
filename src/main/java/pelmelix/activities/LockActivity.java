package pelmelix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;

import pelmelix.data.BaseState;
import pelmelix.data.RegisterPinDoneState;
import pelmelix.data.UnlockDoneState;

/**
 * The hidden cabinet's PIN pad. A subclass gives the first state (set up a PIN or unlock); each
 * four-digit PIN entered is submitted to the state, which gives the next one. Setting up or
 * unlocking done ends the screen with RESULT_OK (a new PIN goes back as save_pin_code); back ends
 * it with RESULT_CANCELED.
 */
public abstract class LockActivity extends MyActivity {
    private static final String KEY_STATE = "lock_state";
    private static final int PIN_LENGTH = 4;

    private BaseState state;
    private TextView titleView;
    private EditText pinEdit;

    protected abstract BaseState createState();

    /** Whether the screen guards something that needs the PIN first. */
    protected boolean isUnlockRequired() {
        return false;
    }

    protected BaseState getState() {
        return state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hidden_lock_activity);
        if (savedInstanceState != null) {
            state = savedInstanceState.getParcelable(KEY_STATE);
        }
        if (state == null) {
            state = createState();
        }
        titleView = (TextView) findViewById(R.id.titleTv);
        pinEdit = (EditText) findViewById(R.id.pinEt);
        Button okButton = (Button) findViewById(R.id.okBtn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        pinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == PIN_LENGTH) {
                    submit();
                }
            }
        });
        showState();
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_STATE, state);
    }

    private void submit() {
        String pin = pinEdit.getText().toString();
        if (pin.length() != PIN_LENGTH) {
            return;
        }
        state = state.submitPin(pin);
        pinEdit.setText("");
        if (state instanceof UnlockDoneState || state instanceof RegisterPinDoneState) {
            Intent result = getIntent();
            if (state instanceof RegisterPinDoneState) {
                // the caller offers to mail the new PIN to the user
                result.putExtra("save_pin_code", pin);
            }
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        showState();
    }

    private void showState() {
        int resId = state.getTitleResId();
        if (resId != -1) {
            titleView.setText(resId);
        }
    }
}
