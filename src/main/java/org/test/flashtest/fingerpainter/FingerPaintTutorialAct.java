package org.test.flashtest.fingerpainter;

import android.os.Bundle;
import android.view.View;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;

/**
 * The painter's help: its tutorial page, the same one its first start shows over the canvas; a
 * tap on it closes the screen.
 */
public class FingerPaintTutorialAct extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paint_tutorial1);
        View content = findViewById(R.id.contentLayout);
        if (content != null) {
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
