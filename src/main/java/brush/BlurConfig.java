/*
 * Holds a blur mask filter's settings (radius, color, blur style and an extra integer) together
 * with a state code. Changing the radius, or the blur style or extra, through setRadius, setBlur
 * or applyPreset sets state to 5. Only setState, called directly or by the preset constructor,
 * stores any other value.
 */
package brush;

import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Color;

public class BlurConfig {
    public int blurExtra;
    public Blur blurType;
    public int color;
    public float radius;
    public int state;

    /**
     * Starts from radius 2, black, no blur and extra 0, applies the preset, then stores the preset
     * number as state, overwriting any 5 the setters set. Preset 0 and numbers outside 1 to 5 keep
     * black and ignore the color argument. For example, preset 2 gives radius 15, NORMAL blur,
     * extra 18, the given color and state 2.
     */
    public BlurConfig(int preset, int color) {
        this.radius = 2.0f;
        this.color = Color.BLACK;
        this.blurType = null;
        this.blurExtra = 0;
        this.state = 5;
        switch (preset) {
            case 0:
                break;
            case 1:
                applyBlur(2.0f, color, Blur.INNER, 10);
                break;
            case 2:
                applyBlur(15.0f, color, Blur.NORMAL, 18);
                break;
            case 3:
                applyRadiusAndColor(20.0f, color);
                break;
            default:
                if (preset == 4) {
                    applyRadiusAndColor(2.0f, color);
                } else if (preset == 5) {
                    setColor(color);
                }
                break;
        }
        setState(preset);
    }

    public BlurConfig(BlurConfig blurConfig) {
        this.radius = 2.0f;
        this.color = Color.BLACK;
        this.blurType = null;
        this.blurExtra = 0;
        this.state = 5;
        this.radius = blurConfig.radius;
        this.color = blurConfig.color;
        this.blurType = blurConfig.blurType;
        this.blurExtra = blurConfig.blurExtra;
        this.state = blurConfig.state;
    }

    public void applyRadiusAndColor(float radius, int color) {
        setRadius(radius);
        setColor(color);
    }

    public void applyBlur(float radius, int color, Blur blur, int extra) {
        setRadius(radius);
        setBlur(blur, extra);
        setColor(color);
    }

    // blurCode is the blur style's ordinal plus one; anything else clears the blur
    public void applyPreset(int blurCode, int extra) {
        BlurMaskFilter.Blur blur = this.blurType;
        // Example: with OUTER (ordinal 2) and extra 7 stored, applyPreset(3, 7) leaves state
        // unchanged, while any other code or extra sets it to 5.
        if ((blur != null ? blur.ordinal() + 1 : 0) != blurCode || this.blurExtra != extra) {
            setState(5);
        }
        if (blurCode == 1) {
            this.blurType = Blur.NORMAL;
        } else if (blurCode == 2) {
            this.blurType = Blur.SOLID;
        } else if (blurCode == 3) {
            this.blurType = Blur.OUTER;
        } else if (blurCode != 4) {
            this.blurType = null;
        } else {
            this.blurType = Blur.INNER;
        }
        this.blurExtra = extra;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setRadius(float radius) {
        if (this.radius != radius) {
            setState(5);
        }
        // The check above compares the value before this clamp. A zero, negative or NaN input is
        // stored as 1.0, yet state still becomes 5, for instance when the old radius was already
        // 1.0 and 0 is passed.
        if (!(radius > 0.0f)) {
            radius = 1.0f;
        }
        this.radius = radius;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setBlur(Blur blur, int extra) {
        if (!(this.blurType == blur && this.blurExtra == extra)) {
            setState(5);
        }
        this.blurType = blur;
        this.blurExtra = extra;
    }
}
