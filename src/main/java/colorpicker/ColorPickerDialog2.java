package colorpicker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.fingerpainter.dialog.color.ColorPaletteView;

/**
 * The painter's colour chooser: a palette of colour cells (a touch picks one), a strip showing the
 * picked colour and, when alpha is supported, its opacity. OK reports the colour, cancelling
 * reports nothing chosen.
 */
public class ColorPickerDialog2 {

    public interface OnColorListener {
        void onCancel(ColorPickerDialog2 dialog);

        void onColorSelected(ColorPickerDialog2 dialog, int color);
    }

    /** The same listener, under the name the SVG picker uses. */
    public interface ColorPickerListener extends OnColorListener {
    }

    private final Context context;
    private final OnColorListener listener;
    private final boolean supportsAlpha;
    private int color;
    private View previewView;

    public ColorPickerDialog2(Context context, int color, OnColorListener listener) {
        this(context, color, false, listener);
    }

    public ColorPickerDialog2(Context context, int color, boolean supportsAlpha, OnColorListener listener) {
        this.context = context;
        this.color = supportsAlpha ? color : (color | 0xFF000000);
        this.supportsAlpha = supportsAlpha;
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void show() {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * density);
        layout.setPadding(pad, pad, pad, pad);

        final ColorPaletteView palette = new ColorPaletteView(context);
        layout.addView(palette, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (220 * density)));
        previewView = new View(context);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (32 * density));
        previewParams.topMargin = pad;
        layout.addView(previewView, previewParams);
        previewView.setBackgroundColor(color);

        final SeekBar alphaBar = new SeekBar(context);
        if (supportsAlpha) {
            alphaBar.setMax(255);
            alphaBar.setProgress(Color.alpha(color));
            layout.addView(alphaBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    setColor((color & 0x00FFFFFF) | (progress << 24));
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        palette.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                palette.setSelection((int) event.getX(), (int) event.getY());
                Integer picked = palette.getColor();
                if (picked != null) {
                    int alpha = supportsAlpha ? alphaBar.getProgress() : 0xFF;
                    setColor((picked & 0x00FFFFFF) | (alpha << 24));
                }
                return true;
            }
        });

        new RoundCornerAlertBuilder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onColorSelected(ColorPickerDialog2.this, color);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel(ColorPickerDialog2.this);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onCancel(ColorPickerDialog2.this);
                        }
                    }
                })
                .show();
    }

    private void setColor(int color) {
        this.color = color;
        if (previewView != null) {
            previewView.setBackgroundColor(color);
        }
    }
}
