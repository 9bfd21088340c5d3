/*
 * Edits a blur brush config through a size bar, a blur-radius bar, a blur-style spinner and four
 * preset buttons, and redraws the preview view after each change. The spinner and the blur bar are
 * kept in step: spinner position 0 means no blur, so a positive radius forces a style of at least
 * 1 and a radius of 0 resets the spinner to 0. Choosing a style forces a radius of at least 1. The
 * edited config lives in the public brush field, and the preset buttons replace that field with a
 * new object that keeps only the color.
 */
package app.paint2;

import android.graphics.BlurMaskFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import brush.BlurConfig;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.fingerpainter.dialog.CustomBrushView;

public class BrushPanel implements View.OnClickListener {
    private CustomBrushView brushView;
    private SeekBar sizeBar;
    private SeekBar blurBar;
    private Spinner blurStyleSpinner;
    private ImageButton pencilButton;
    private ImageButton brushButton;
    private ImageButton markerButton;
    private ImageButton penButton;
    /**
     * Preset clicks replace this reference outright, so anyone holding the old object won't see
     * later edits.
     */
    public BlurConfig brush;
    private BrushPickerDialog owner;

    public BrushPanel(BrushPickerDialog owner, ViewGroup view, BlurConfig brush) {
        this.owner = owner;
        // Edits go to a new BlurConfig built from the argument, not to the argument itself.
        this.brush = new BlurConfig(brush);
        this.brushView = (CustomBrushView) view.findViewById(R.id.canvas);
        this.sizeBar = (SeekBar) view.findViewById(R.id.brush_size);
        this.blurBar = (SeekBar) view.findViewById(R.id.brush_blur_radius);
        this.blurStyleSpinner = (Spinner) view.findViewById(R.id.brush_blur_style);
        this.pencilButton = (ImageButton) view.findViewById(R.id.preset_pencil);
        this.brushButton = (ImageButton) view.findViewById(R.id.preset_brush);
        this.markerButton = (ImageButton) view.findViewById(R.id.preset_marker);
        this.penButton = (ImageButton) view.findViewById(R.id.preset_pen);
        // The radius is truncated to an int for the bar, e.g. 12.7 shows as 12.
        this.sizeBar.setProgress((int) brush.radius);
        this.blurBar.setProgress(brush.blurExtra);
        // Spinner positions 1 to 4 map to NORMAL, SOLID, OUTER and INNER. Any other blur type,
        // including none, leaves the spinner at its current selection.
        if (brush.blurType == BlurMaskFilter.Blur.NORMAL) {
            this.blurStyleSpinner.setSelection(1);
        } else if (brush.blurType == BlurMaskFilter.Blur.SOLID) {
            this.blurStyleSpinner.setSelection(2);
        } else if (brush.blurType == BlurMaskFilter.Blur.OUTER) {
            this.blurStyleSpinner.setSelection(3);
        } else if (brush.blurType == BlurMaskFilter.Blur.INNER) {
            this.blurStyleSpinner.setSelection(4);
        }
        this.blurStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Picking a style while the radius is 0 first bumps the bar to 1, so the applied
                // preset has a visible blur. Position 0 clears both the bar and the blur.
                if (position > 0) {
                    BrushPanel.this.ensureBlurRadius(id);
                    BrushPanel.this.applyControlBlur();
                } else {
                    BrushPanel.this.blurBar.setProgress(0);
                    BrushPanel.this.setBlur(null, 0);
                }
                BrushPanel.this.updateView();
                return;
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        this.sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 0 is skipped here because onProgressChanged has already pushed the bar
                // back to 1.
                if (seekBar.getProgress() > 0) {
                    BrushPanel.this.setBrushSize((float) seekBar.getProgress());
                }
                BrushPanel.this.updateView();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress > 0) {
                    if (fromUser) {
                        BrushPanel.this.setBrushSize((float) seekBar.getProgress());
                    }
                } else {
                    // A size of 0 is never kept: the bar snaps to 1. That programmatic change
                    // re-enters this listener with fromUser false, so only the preview refreshes
                    // and the brush keeps its previous size.
                    BrushPanel.this.sizeBar.setProgress(1);
                }
                BrushPanel.this.updateView();
            }
        });
        this.blurBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The style is synced before the blur is applied. Dragging from 0 to 5, for
                // example, selects spinner position 1 and then applies style 1 with radius 5.
                BrushPanel.this.updateBlurStyle(seekBar.getProgress());
                if (seekBar.getProgress() > 0) {
                    BrushPanel.this.applyControlBlur();
                } else {
                    BrushPanel.this.setBlur(null, 0);
                }
                BrushPanel.this.updateView();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act here. setProgress calls made by the spinner listener arrive
                // with fromUser false and are ignored, which stops the two controls from driving
                // each other in a loop.
                if (fromUser) {
                    BrushPanel.this.updateBlurStyle(progress);
                    if (progress > 0) {
                        BrushPanel.this.applyControlBlur();
                    } else {
                        BrushPanel.this.setBlur(null, 0);
                    }
                    BrushPanel.this.updateView();
                }
            }
        });
        this.pencilButton.setOnClickListener(this);
        this.brushButton.setOnClickListener(this);
        this.markerButton.setOnClickListener(this);
        this.penButton.setOnClickListener(this);
    }

    private void updateView() {
        this.brushView.setBrush(this.brush);
    }

    /**
     * Reads the spinner position as the style and the bar as the radius, so both controls must
     * already agree.
     */
    private void applyControlBlur() {
        applyBlur(this.blurStyleSpinner.getSelectedItemPosition(), this.blurBar.getProgress());
    }

    /**
     * A positive amount only raises a selection of 0 to 1 and leaves any chosen style alone. An
     * amount of 0 always resets the selection to position 0.
     */
    private void updateBlurStyle(int blurAmount) {
        if (blurAmount > 0) {
            if (this.blurStyleSpinner.getSelectedItemPosition() < 1) {
                this.blurStyleSpinner.setSelection(1);
            }
        } else {
            this.blurStyleSpinner.setSelection(0);
        }
    }

    /**
     * Takes the spinner row id. A style other than none combined with a radius of 0 gets radius 1.
     */
    private void ensureBlurRadius(long blurPos) {
        if (blurPos > 0 && this.blurBar.getProgress() < 1) {
            this.blurBar.setProgress(1);
        }
    }

    /**
     * style is the spinner position, passed through unchanged to applyPreset.
     */
    public void applyBlur(int style, int radius) {
        this.brush.applyPreset(style, radius);
    }

    public void setBlur(BlurMaskFilter.Blur style, int radius) {
        this.brush.setBlur(style, radius);
    }

    public void setBrushSize(float size) {
        this.brush.setRadius(size);
    }

    @Override
    public void onClick(View v) {
        // Presets 1 to 4 build fresh configs that keep only the current color, with size and blur
        // taken from the preset. The bars and spinner are not moved to match.
        switch (v.getId()) {
            case R.id.preset_brush:
                this.brush = new BlurConfig(2, this.brush.color);
                break;
            case R.id.preset_marker:
                this.brush = new BlurConfig(3, this.brush.color);
                break;
            case R.id.preset_pen:
                this.brush = new BlurConfig(4, this.brush.color);
                break;
            case R.id.preset_pencil:
                this.brush = new BlurConfig(1, this.brush.color);
                break;
        }
        updateView();
    }
}
