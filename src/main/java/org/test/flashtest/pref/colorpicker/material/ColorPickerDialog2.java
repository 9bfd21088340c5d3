/*
 * Shows a rounded-corner dialog with a grid of eight swatches and a tint checkbox. The checkbox
 * starts checked when the default color carries a non-opaque alpha. Toggling it redraws the
 * swatches half-transparent or opaque through the adapter. Tapping a swatch closes the dialog and
 * passes the swatch's RGB, with the alpha matching the checkbox, to the listener. The item click
 * listener is attached after show() because it needs the dialog instance it dismisses.
 */
package org.test.flashtest.pref.colorpicker.material;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;

import java.util.Arrays;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;

public class ColorPickerDialog2 {

	interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	public void showColorPicker(Context context, int defaultColor,
			final OnColorSelectedListener l) {
		// RGB swatches without alpha; the tint checkbox decides the alpha applied on selection
		final Integer[] swatches = { 0xF44336, 0x795548, 0x2196F3, 0xFFFFFF,
				0xFF9800, 0x673AB7, 0xE91E63, 0x4CAF50 };

		// True only for eight hex digits and an alpha other than 0xFF. Example: 0x80FFFFFF gives
		// true, 0xFFFFFFFF gives false, and 0xFFFFFF gives "ffffff" (six digits), so false.
		boolean hasAlpha = ((Integer
				.toHexString(defaultColor).length() == 8) && ((defaultColor & 0xFF000000) != 0xFF000000));
		final ColorGridAdapter adapter = new ColorGridAdapter(context,
				Arrays.asList(swatches));
		adapter.setSelectedColor(defaultColor);

		View view = LayoutInflater.from(context).inflate(
				R.layout.material_colors_panel_layout, null);
		GridView gridView = (GridView) view.findViewById(R.id.gridView);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setCacheColorHint(0);
		gridView.setAdapter(adapter);

		final CheckBox tintCheckBox = (CheckBox) view.findViewById(R.id.tintChkBx);
		tintCheckBox.setChecked(hasAlpha);
		tintCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.setAlphaEnabled(tintCheckBox.isChecked());
			}
		});

		// Applies the initial alpha to the adapter, so the swatches match the checkbox state from
		// the first draw.
		adapter.setAlphaEnabled(hasAlpha);

		RoundCornerAlertBuilder roundCornderBuilder = new RoundCornerAlertBuilder(context);
		final AlertDialog dialog = roundCornderBuilder.setView(view).show();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Any exception, including one thrown by the listener, is logged here and not
				// propagated.
				try {
					dialog.dismiss();
					Object selectedItem = adapter.getItem(position);
					if (selectedItem != null) {
						int color = ((Integer) selectedItem).intValue();
						// Uses the same alpha bytes as the adapter, so the reported value equals
						// what the swatch showed. Example: 0x4CAF50 with the checkbox checked
						// becomes 0x804CAF50.
						color = color
								| (tintCheckBox.isChecked() ? 0x80000000
										: 0xFF000000);
						Integer.toHexString(color);
						l.onColorSelected(color);
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});
	}

}
