package com.tortarel.bottomtab.editor;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.dalvero.zipperplus7v2.R;

/**
 * The photo editor's brush settings: its size (1-100), its opacity (0-100 %) and its colour. Each
 * change goes to the listener at once.
 */
public class DrawingPropertiesBottomSheet extends BottomSheetDialogFragment {

    public enum BrushDefaults {
        BrushSize(25), Opacity(100), BrushColor(Color.BLACK);

        private final int value;

        BrushDefaults(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface PropertiesListener {
        void onBrushSizeChanged(int newSize);

        void onColorChanged(int newColor);

        void onOpacityChanged(int newOpacity);
    }

    /** The colours the brush and the text editor offer. */
    static final int[] COLORS = { Color.BLACK, Color.WHITE, Color.RED, 0xFFFF9800, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, 0xFF9C27B0, Color.GRAY };

    /** A row of colour swatches; a tap hands the swatch's colour to the listener. */
    interface ColorListener {
        void onColor(int color);
    }

    static LinearLayout colorRow(Context context, final ColorListener listener) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int size = (int) (32 * context.getResources().getDisplayMetrics().density);
        for (final int color : COLORS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(4, 4, 4, 4);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onColor(color);
                }
            });
            row.addView(swatch, lp);
        }
        return row;
    }

    private PropertiesListener listener;

    public static DrawingPropertiesBottomSheet show(FragmentActivity activity, int brushSize, int brushColor, int opacity) {
        DrawingPropertiesBottomSheet sheet = new DrawingPropertiesBottomSheet();
        Bundle args = new Bundle();
        args.putInt("size", brushSize);
        args.putInt("color", brushColor);
        args.putInt("opacity", opacity);
        sheet.setArguments(args);
        sheet.show(activity.getSupportFragmentManager(), DrawingPropertiesBottomSheet.class.getSimpleName());
        return sheet;
    }

    public void setPropertiesListener(PropertiesListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = getContext();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);

        TextView sizeLabel = new TextView(c);
        sizeLabel.setText(R.string.ph_ed_brush_size);
        root.addView(sizeLabel);
        SeekBar size = new SeekBar(c);
        size.setId(R.id.ph_ed_brush_size);
        size.setMax(100);
        size.setProgress(args.getInt("size", BrushDefaults.BrushSize.getValue()));
        size.setOnSeekBarChangeListener(new Change() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null && fromUser)
                    listener.onBrushSizeChanged(Math.max(1, progress));
            }
        });
        root.addView(size);

        TextView opacityLabel = new TextView(c);
        opacityLabel.setText(R.string.ph_ed_opacity);
        root.addView(opacityLabel);
        SeekBar opacity = new SeekBar(c);
        opacity.setId(R.id.ph_ed_opacity);
        opacity.setMax(100);
        opacity.setProgress(args.getInt("opacity", BrushDefaults.Opacity.getValue()));
        opacity.setOnSeekBarChangeListener(new Change() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null && fromUser)
                    listener.onOpacityChanged(progress);
            }
        });
        root.addView(opacity);

        root.addView(colorRow(c, new ColorListener() {
            @Override
            public void onColor(int color) {
                if (listener != null)
                    listener.onColorChanged(color);
            }
        }));
        return root;
    }

    private abstract static class Change implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
