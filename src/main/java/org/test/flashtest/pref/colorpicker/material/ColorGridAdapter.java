/*
 * Shows a list of RGB integers as a grid of color swatches. Each swatch gets one of two alpha
 * bytes: a half-transparent one when alpha is enabled, a fully opaque one otherwise. The swatch
 * equal to the selected color gets a check icon. setSelectedColor removes the alpha byte, so the
 * selected value can be compared with the alpha-free list entries. setAlphaEnabled redraws the
 * grid. The theme is read once, in the constructor, and decides the second argument passed to each
 * swatch drawable.
 */
package org.test.flashtest.pref.colorpicker.material;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ThemeUtil;

import drawable.ColorSwatchDrawable;

class ColorGridAdapter extends BaseAdapter {

    static class ViewHolder {
        ImageView colorImage;
        ImageView checkImage;
    }

    private Context context;
    private boolean alphaEnabled = true;
    private List colors;
    private int selectedColor;
    private boolean lightTheme = false;

    public ColorGridAdapter(Context context, List colors) {
        this.context = context;
        this.colors = colors;

        final boolean mLightTheme = ThemeUtil.isUsingLightTheme(context);
        lightTheme = mLightTheme;
    }

    public void setSelectedColor(int color) {
        // An alpha byte whose top hex digit is nonzero makes the hex string eight digits long.
        // Only then is the alpha byte masked away. Example: 0x80F44336 gives "80f44336", so
        // 0xF44336 is stored and matches the list entry.
        if (Integer.toHexString(color).length() == 8) {
            color = color & 0x00FFFFFF;
        }

        selectedColor = color;
    }

    public void setAlphaEnabled(boolean enabled) {
        alphaEnabled = enabled;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return colors.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null outside the list range. Callers check for null before unboxing.
        if (position >= 0 && position < colors.size()) {
            return colors.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Recycled views keep their ImageViews in a ViewHolder tag, so findViewById runs only when
        // a row is first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.material_colors_image_layout, null);
            holder = new ViewHolder();
            holder.colorImage = (ImageView) convertView.findViewById(R.id.img_1);
            holder.checkImage = (ImageView) convertView.findViewById(R.id.img_2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // List entries are unboxed as Integer and have no alpha, so the OR sets exactly the alpha
        // byte. Example: 0xF44336 becomes 0x80F44336 with alpha enabled, or 0xFFF44336 without it.
        int color = ((Integer) colors.get(position)).intValue();
        if (alphaEnabled) {
            color = color | 0x80000000;
        } else {
            color = color | 0xFF000000;
        }

        if (lightTheme) {
            holder.colorImage.setBackgroundDrawable(new ColorSwatchDrawable(color, Color.BLACK));
        } else {
            holder.colorImage.setBackgroundDrawable(new ColorSwatchDrawable(color, 0));
        }

        // Compares the raw list entry, not the alpha-adjusted color. This is why selectedColor
        // must be stored without alpha.
        if (selectedColor == ((Integer) colors.get(position)).intValue()) {
            holder.checkImage.setImageResource(R.drawable.material_color_dialog_done_white);
        } else {
            holder.checkImage.setImageDrawable(null);
        }

        return convertView;
    }

}
