package org.dalvero.colormixer;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.concurrent.TimeUnit;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

/** The colour mixer blends the colours tapped in its palette, half and half, until reset. */
@RunWith(RobolectricTestRunner.class)
public class ColorMixerActivityTest {

    @Test
    public void blendsTheTappedColours() {
        ActivityController<ColorMixerActivity> controller = Robolectric.buildActivity(ColorMixerActivity.class);
        controller.get().setTheme(R.style.MainActivityTheme);
        ColorMixerActivity activity = controller.setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView palette = (RecyclerView) activity.findViewById(R.id.colorRv);
        View selected = activity.findViewById(R.id.selectedColorLayout);
        assertEquals(View.GONE, selected.getVisibility());

        palette.findViewHolderForAdapterPosition(2).itemView.performClick(); // red
        palette.findViewHolderForAdapterPosition(5).itemView.performClick(); // blue
        TextView blended = (TextView) activity.findViewById(R.id.blendedColorTv);
        assertEquals(View.VISIBLE, selected.getVisibility());
        assertEquals(2, ((FlexboxLayout) activity.findViewById(R.id.selectedColorFlexBox)).getChildCount());
        assertEquals("#7F007F", blended.getText().toString().substring(0, 7));

        activity.findViewById(R.id.colorResetTv).performClick();
        assertEquals(View.GONE, selected.getVisibility());
        assertEquals(0, ((FlexboxLayout) activity.findViewById(R.id.selectedColorFlexBox)).getChildCount());
    }

    /** A reset within the pick's fade leaves the preview clear once the fade's time is over. */
    @Test
    public void resetDuringTheFadeLeavesThePreviewClear() {
        // the theme AndroidManifest.xml declares for the screen
        ColorMixerActivity activity = Robolectric.buildActivity(ColorMixerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((RecyclerView) activity.findViewById(R.id.colorRv)).findViewHolderForAdapterPosition(2).itemView.performClick(); // red
        activity.findViewById(R.id.colorResetTv).performClick();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) activity.findViewById(R.id.blendedColorIv).getBackground()).getColor());
    }
}
