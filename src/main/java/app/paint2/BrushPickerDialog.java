/*
 * Shows a picker dialog for choosing a brush, shape, custom brush or stamp, and reports the choice
 * through a ResultCallback2. show() builds one row per PaintPair in the given lists, adds a fill
 * checkbox under the shapes, and opens the dialog on the tab given by reqType. Tapping a tab
 * switches the ViewFlipper page. Tapping a row either returns a BrushItem at once or, for two tag
 * values, loads SVG files and opens an SvgPickerDialog first. Every path that ends the dialog
 * calls reset(), which dismisses it and nulls the dialog field so late callbacks can tell it is
 * gone.
 */
package app.paint2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.fingerpainter.dialog.SelectBrushView;
import org.test.flashtest.shortcutmake.SVGLoadTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import brush.BlurConfig;
import brush.BrushItem;
import brush.PaintPair;
import dialog.ResultCallback;
import dialog.ResultCallback2;
import app.dialog.DialogHelper2;

public class BrushPickerDialog implements View.OnClickListener {
	/**
	 * Non-null only between show() and reset(); the asynchronous SVG callbacks check it to skip
	 * work once the picker has closed.
	 */
	private AlertDialog dialog;
	private ViewFlipper typeFlipper;

	/** brush menu */
	private ImageView brushMenu;

	/** shape menu */
	private ImageView shapeMenu;

	/** custom menu */
	private ImageView customMenu;

	/** stamp menu */
	private ImageView stampMenu;

	private LinearLayout brushContainer;
	private LinearLayout shapeContainer;
	private LinearLayout stampContainer;
	private CheckBox fillCheckBox;
	/**
	 * Built over the dialog view in show(); the OK button reads its brush when the custom page
	 * (child 2) is displayed.
	 */
	private BrushPanel brushHolder;

	private Context context;

	/**
	 * Static, so the value survives across picker instances and is fed into the next
	 * SvgPickerDialog.
	 */
	private static int lastForeColor = Color.WHITE;

	private SVGLoadTask svgLoadTask;
	private ResultCallback2 resultCallback;

	/**
	 * Any exception from dismissing or clearing views is logged and swallowed, so the callback
	 * paths that call this never fail here.
	 */
	private void reset() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				LogUtil.e(e);
			}
			dialog = null;
		}
		try {
			if (typeFlipper != null) {
				typeFlipper.removeAllViews();
			}
			brushHolder = null;
			brushContainer.removeAllViews();
			shapeContainer.removeAllViews();
			stampContainer.removeAllViews();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Only one SVG load runs at a time: a previous task is stopped before a new one replaces it.
	 */
	private void loadSvg(int type) {
		if (svgLoadTask != null) {
			svgLoadTask.stopTask();
		}
		svgLoadTask = new SVGLoadTask(context, new ResultCallback2() {
			public void onFilesLoaded(File[] files) {
				if (dialog == null) {// dialog already dismissed
					return;
				}
				if (files != null && files.length > 0) {
					new SvgPickerDialog(context, files, lastForeColor, new ResultCallback() {
						@Override
						public void onResult(Object bitmap, Object colors, Object filePath) {
							onSvgSelected((Bitmap) bitmap, (Integer[]) colors, (String) filePath);
						}

						public void onSvgSelected(Bitmap bitmap, Integer[] colors, String filePath) {
							if (dialog == null) {
								return;
							}

							// The SvgPickerDialog result array is {foreColor, backColor,
							// selectedPosition}, so colors[2] is the selected grid position;
							// storing it here makes the next picker start on that item.
							if (colors != null && colors.length == 3) {
								lastForeColor = colors[2];
							}
							// The row's tag value becomes the BrushItem type and the chosen SVG
							// path travels in name; no bitmap or brush object is passed on.
							BrushItem brushItem = new BrushItem(typeFlipper.getDisplayedChild(), type, false, null);
							brushItem.name = filePath;
							resultCallback.run(brushItem);
							// Choosing an SVG also closes this picker, after the result has been
							// delivered.
							reset();
						}

					}).show();
				}
			}

			@Override
			public void run(Object result) {
				onFilesLoaded((File[]) result);
			}

		});
		// The task takes a single null argument; its result arrives through run(), which casts it
		// to File[].
		svgLoadTask.startTask(new Void[]{null});
	}

	/**
	 * Expects non-null lists of PaintPair; they are read to build rows and then emptied, so the
	 * caller must not rely on their contents afterwards.
	 */
	public void show(Context context, BlurConfig blurConfig, int reqType, ArrayList brushList, ArrayList shapeList, ArrayList stampList, boolean isFill, ResultCallback2 resultCallback) {
		this.context = context;
		this.resultCallback = resultCallback;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemLayout;
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.paint_select_brush_dialog, null, false);

		brushContainer = (LinearLayout) v.findViewById(R.id.brushContainerLayout);
		shapeContainer = (LinearLayout) v.findViewById(R.id.shapeContainerLayout);
		stampContainer = (LinearLayout) v.findViewById(R.id.stampContainerLayout);

		typeFlipper = (ViewFlipper) v.findViewById(R.id.typeFlipper);
		brushMenu = (ImageView) v.findViewById(R.id.brushMenu);
		shapeMenu = (ImageView) v.findViewById(R.id.shapeMenu);
		customMenu = (ImageView) v.findViewById(R.id.customMenu);
		stampMenu = (ImageView) v.findViewById(R.id.stampMenu);
		// The darker translucent background marks the active tab; the brush tab starts active to
		// match the flipper's first page.
		brushMenu.setBackgroundColor(Color.parseColor("#80000000"));
		shapeMenu.setBackgroundColor(Color.parseColor("#20000000"));
		customMenu.setBackgroundColor(Color.parseColor("#20000000"));
		stampMenu.setBackgroundColor(Color.parseColor("#20000000"));

		brushMenu.setOnClickListener(this);
		shapeMenu.setOnClickListener(this);
		customMenu.setOnClickListener(this);
		stampMenu.setOnClickListener(this);

		for (int i = 0; i < brushList.size(); i++) {
			PaintPair pp = (PaintPair) brushList.get(i);
			itemLayout = (ViewGroup) inflater.inflate(R.layout.paint_select_brush_dialog_item, null, false);
			TextView txtLabel = (TextView) itemLayout.findViewById(R.id.paintTitle);
			SelectBrushView paintView = (SelectBrushView) itemLayout.findViewById(R.id.paintView);
			txtLabel.setText(pp.label);
			paintView.setPaintPair(pp);
			// The PaintPair width is stored as the row tag; onClick reads it back as the value
			// returned to the caller.
			itemLayout.setTag(pp.width);
			itemLayout.setOnClickListener(this);
			brushContainer.addView(itemLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		for (int i = 0; i < shapeList.size(); i++) {
			PaintPair pp = (PaintPair) shapeList.get(i);
			itemLayout = (ViewGroup) inflater.inflate(R.layout.paint_select_brush_dialog_shape, null, false);
			TextView txtLabel = (TextView) itemLayout.findViewById(R.id.paintTitle);
			txtLabel.setText(pp.label);
			itemLayout.setTag(pp.width);
			itemLayout.setOnClickListener(this);
			shapeContainer.addView(itemLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// The fill checkbox is built in code and added after the shape rows, so it sits at the
		// bottom of the shape page.
		this.fillCheckBox = new CheckBox(context);
		this.fillCheckBox.setButtonDrawable(R.drawable.paint_checkbox_selector);
		this.fillCheckBox.setText(this.context.getString(R.string.paint_fill));
		this.fillCheckBox.setTextColor(Color.BLACK);
		this.fillCheckBox.setChecked(isFill);

		// Indents the checkbox 10 dp from the left, converted to pixels for the current screen
		// density.
		int margin = (int) ScreenUtil.convertDpToPixel(context, 10.0F);
		ViewGroup.MarginLayoutParams baseParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(baseParams);
		params.setMargins(margin, 0, 0, 0);
		LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(params);
		this.shapeContainer.addView(this.fillCheckBox, checkBoxParams);

		for (int i = 0; i < stampList.size(); i++) {
			PaintPair pp = (PaintPair) stampList.get(i);
			itemLayout = (ViewGroup) inflater.inflate(R.layout.paint_select_brush_dialog_stamp, null, false);
			TextView txtLabel = (TextView) itemLayout.findViewById(R.id.paintTitle);
			txtLabel.setText(pp.label);
			itemLayout.setTag(pp.width);
			itemLayout.setOnClickListener(this);
			stampContainer.addView(itemLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		brushHolder = new BrushPanel(this, v, blurConfig);

		// Clears the caller's lists once the views are built.
		brushList.clear();
		shapeList.clear();
		stampList.clear();

		RoundCornerAlertBuilder b = new RoundCornerAlertBuilder(context);
		b.setView(v);
		b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK only returns a result on the custom page (the panel's brush) or the shape
				// page (just the fill flag, type -1); on the brush or stamp pages no result is
				// delivered and the dialog simply closes.
				if (typeFlipper.getDisplayedChild() == 2) { // custom
					BrushItem pairData = new BrushItem(typeFlipper.getDisplayedChild(), -1, false, brushHolder.brush);
					resultCallback.run(pairData);
				} else if (typeFlipper.getDisplayedChild() == 1) {
					boolean isFill = fillCheckBox.isChecked();
					BrushItem pairData = new BrushItem(typeFlipper.getDisplayedChild(), -1, isFill, null);
					resultCallback.run(pairData);
				}
				reset();
			}
		});
		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel and back-press both report null so the caller can tell no choice was
				// made.
				resultCallback.run(null);
				reset();
			}
		});

		b.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				resultCallback.run(null);
				reset();
			}
		});

		int defIconId = DialogHelper2.getInfoIcon(0);
		// Light themes get a different info icon variant; other themes use the default one.
		int infoIconId = ThemeUtil.isUsingLightTheme(context) ? DialogHelper2.getInfoIcon(2) : defIconId;
		b.setIcon(infoIconId);
		dialog = b.show();

		// Selecting the start tab by simulated click reuses onClick's highlighting and toast; a
		// value outside 0–3 leaves the first page shown.
		switch (reqType) {
			case 0:
				brushMenu.performClick();
				break;
			case 1:
				shapeMenu.performClick();
				break;
			case 2:
				customMenu.performClick();
				break;
			case 3:
				stampMenu.performClick();
				break;
			default:
				break;
		}
	}

	/**
	 * Tab clicks only act when their page is not already displayed, so re-tapping the active tab
	 * shows no toast; any other view is treated as an item row.
	 */
	@Override
	public void onClick(View v) {
		if (v == brushMenu) {
			if (typeFlipper.getDisplayedChild() != 0) {
				typeFlipper.setDisplayedChild(0);
				this.brushMenu.setBackgroundColor(Color.parseColor("#80000000"));
				shapeMenu.setBackgroundColor(Color.parseColor("#20000000"));
				customMenu.setBackgroundColor(Color.parseColor("#20000000"));
				stampMenu.setBackgroundColor(Color.parseColor("#20000000"));
				ToastUtil.show(context, context.getString(R.string.brush_type_select), Toast.LENGTH_SHORT);
			}
			return;
		}

		if (v == shapeMenu) {
			if (typeFlipper.getDisplayedChild() != 1) {
				typeFlipper.setDisplayedChild(1);
				this.brushMenu.setBackgroundColor(Color.parseColor("#20000000"));
				shapeMenu.setBackgroundColor(Color.parseColor("#80000000"));
				customMenu.setBackgroundColor(Color.parseColor("#20000000"));
				stampMenu.setBackgroundColor(Color.parseColor("#20000000"));
				ToastUtil.show(context, context.getString(R.string.paint_select_shape), Toast.LENGTH_SHORT);
			}
			return;
		}

		if (v == customMenu) {
			if (typeFlipper.getDisplayedChild() != 2) {
				typeFlipper.setDisplayedChild(2);
				this.brushMenu.setBackgroundColor(Color.parseColor("#20000000"));
				shapeMenu.setBackgroundColor(Color.parseColor("#20000000"));
				customMenu.setBackgroundColor(Color.parseColor("#80000000"));
				stampMenu.setBackgroundColor(Color.parseColor("#20000000"));
				ToastUtil.show(context, context.getString(R.string.paint_custom), Toast.LENGTH_SHORT);
			}
			return;
		}

		if (v == stampMenu) {
			if (typeFlipper.getDisplayedChild() != 3) {
				typeFlipper.setDisplayedChild(3);
				this.brushMenu.setBackgroundColor(Color.parseColor("#20000000"));
				shapeMenu.setBackgroundColor(Color.parseColor("#20000000"));
				customMenu.setBackgroundColor(Color.parseColor("#20000000"));
				stampMenu.setBackgroundColor(Color.parseColor("#80000000"));
				ToastUtil.show(context, context.getString(R.string.paint_stamp), Toast.LENGTH_SHORT);
			}
			return;
		}

		// Only item rows carry an Integer tag; views without one are ignored.
		Object tag = v.getTag();
		if (tag != null && tag instanceof Integer) {
			int val = ((Integer) tag).intValue();

			// These two values take the SVG route, and the result is sent later from the SVG
			// picker.
			if (val == 29 || val == 25) {
				// load svg
				loadSvg(val);
			} else {
				boolean isFill = false;
				// The fill flag is only meaningful on the shape page; other pages always report
				// false.
				if (typeFlipper.getDisplayedChild() == 1) {
					isFill = this.fillCheckBox.isChecked();
				}
				BrushItem pairData = new BrushItem(typeFlipper.getDisplayedChild(), val, isFill, null);
				resultCallback.run(pairData);
				reset();
			}
		}
	}

}
