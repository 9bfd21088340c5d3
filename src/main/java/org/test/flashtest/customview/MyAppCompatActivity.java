package org.test.flashtest.customview;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens. Each screen picks its theme itself (setTheme before
 * super.onCreate) or keeps the manifest's.
 */
public class MyAppCompatActivity extends AppCompatActivity {
}
