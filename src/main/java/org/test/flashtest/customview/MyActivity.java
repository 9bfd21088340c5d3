package org.test.flashtest.customview;

import android.app.Activity;

/**
 * Base of the app's framework (non-AppCompat) screens, which use window features such as the
 * title-bar progress spinner.
 */
public class MyActivity extends Activity {
}
