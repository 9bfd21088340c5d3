/*
 * Shows a grid of SVG files in a dialog and returns the chosen thumbnail, colours and position to
 * a ResultCallback. SvgGridAdapter wraps each File in an SvgItem and loads thumbnails through
 * ImageLoader; the checked cell's loaded bitmap is kept weakly in previewBitmap. Tapping a cell
 * checks it and refreshes the grid, and OK passes the bitmap, {foreColor, backColor,
 * selectedPosition} and the file path to the callback. Two swatches open a colour picker, and a
 * licence button shows a message with clickable links. The dialog is only built by the
 * constructor, and show() must be called to display it.
 */
package app.paint2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.UIControlUtil;

import colorpicker.ColorPickerDialog2;
import dialog.ResultCallback;
import app.image.DisplayOptions;
import app.image.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class SvgPickerDialog {
	final AlertDialog dialog;
	final GridView gridView;
	final SvgGridAdapter gridAdapter;
	final ImageLoader imageLoader = ImageLoader.getInstance();
	final ResultCallback resultCallback;
	final DisplayOptions imageOptions;
	final ViewGroup backColorLayout;
	final ViewGroup foreColorLayout;
	final ImageView backColorIv;
	final ImageView foreColorIv;
	final TextView foreColorOffTv;
	final TextView backColorOffTv;
	final Button licenseBtn;
	/**
	 * A colour of 0 means "none": the swatch shows its off label instead of a tint.
	 */
	int foreColor = 0;
	int backColor = 0;
	int selectedPosition;
	/**
	 * Held weakly, so the bitmap can be reclaimed by the image cache; OK delivers nothing if it
	 * has been collected.
	 */
	WeakReference previewBitmap = null;

	/**
	 * Builds and wires every view but does not show the dialog.
	 */
	public SvgPickerDialog(final Context context, File[] files, int foreColor, int backColor, int selectedPosition, final ResultCallback resultCallback) {
		this.selectedPosition = selectedPosition;
		this.resultCallback = resultCallback;
		imageOptions = new DisplayOptions.ImageOptionsBuilder().cacheInMemory().cacheOnDisk().build();

		// inflate view
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.svg_dialog, null);
		this.gridView = (GridView) v.findViewById(R.id.svgGridView);
		this.backColorLayout = (ViewGroup) v.findViewById(R.id.backColorPickLayout);
		this.foreColorLayout = (ViewGroup) v.findViewById(R.id.foreColorPickLayout);
		this.backColorIv = (ImageView) v.findViewById(R.id.backColorPickIv);
		this.foreColorIv = (ImageView) v.findViewById(R.id.foreColorPickIv);
		this.foreColorOffTv = (TextView) v.findViewById(R.id.foreColorOffTv);
		this.backColorOffTv = (TextView) v.findViewById(R.id.backColorOffTv);
		this.licenseBtn = (Button) v.findViewById(R.id.licenseBtn);

		setForeColor(foreColor);
		setBackColor(backColor);

		gridView.setDrawSelectorOnTop(true);
		UIControlUtil.listViewSetSelector(gridView, context);
		// Single-choice mode lets getCheckedItemPosition() act as the one source of the current
		// selection for both getView and OK.
		gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		// adapter
		this.gridAdapter = new SvgGridAdapter(context, files);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				SvgItem svgItem = (SvgItem) parent.getAdapter().getItem(position);
				if (svgItem != null && resultCallback != null) {
					if (view != null && view.getTag() != null) {
						if (view.getTag() instanceof GridViewHolder) {
							// Rebinding after checking moves the highlighted background to the
							// tapped cell.
							gridView.setItemChecked(position, true);
							gridAdapter.notifyDataSetChanged();
							GridViewHolder viewHolder = (GridViewHolder) view.getTag();
							SvgPickerDialog.this.selectedPosition = position;
							if (previewBitmap != null) {
								previewBitmap.clear();
							}
							try {
								// The cell's current drawable is used as the preview; a missing or
								// non-bitmap drawable is only logged, which leaves previewBitmap
								// cleared.
								BitmapDrawable d = (BitmapDrawable) viewHolder.cellIv.getDrawable();
								Bitmap src = d.getBitmap();
								if (src != null) {
									previewBitmap = new WeakReference(src);
								}
							} catch (Exception e) {
								LogUtil.e(e);
							}
						}
					}
				}

			}
		});
		// Position 0 is not preselected here, since the condition requires a value above zero.
		if (selectedPosition > 0) {
			gridView.setItemChecked(selectedPosition, true);
			// Scrolling is delayed by 500 ms so the grid has been laid out before setSelection
			// runs.
			gridView.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						gridView.setSelection(SvgPickerDialog.this.selectedPosition);
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}, 500);
		}

		foreColorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickColor(context, true, SvgPickerDialog.this.foreColor);
			}
		});
		backColorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickColor(context, false, SvgPickerDialog.this.backColor);
			}
		});

		licenseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Linkify turns addresses in the licence text into spans; the movement method is
				// set after show(), when the message TextView exists, so the links respond to
				// taps.
				SpannableString str = new SpannableString(context.getString(R.string.cc_license_message));
				Linkify.addLinks(str, Linkify.ALL);
				AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
				Dialog dialog = builder.setTitle(R.string.cc_license).setMessage(str).create();
				dialog.show();
				TextView myMsgTextView = (TextView) dialog.findViewById(android.R.id.message);
				myMsgTextView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		});

		// build the dialog
		dialog = new RoundCornerAlertBuilder(context).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing is returned unless a cell is checked and its bitmap is still reachable.
				int pos = gridView.getCheckedItemPosition();
				if (pos != GridView.INVALID_POSITION) {
					if (previewBitmap != null && previewBitmap.get() != null) {
						SvgItem svgItem = (SvgItem) gridAdapter.getItem(pos);
						// An empty path is passed when the checked position has no item.
						String filePath = "";
						if (svgItem != null) {
							filePath = svgItem.file.getPath();
						}

						resultCallback.onResult((Bitmap) previewBitmap.get(), new Integer[]{SvgPickerDialog.this.foreColor, SvgPickerDialog.this.backColor, SvgPickerDialog.this.selectedPosition},
								filePath);
					}
				}
				// Both buttons dismiss and then release the grid and loader through cleanup().
				dialog.dismiss();
				cleanup();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cleanup();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				SvgPickerDialog.this.dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cleanup();
			}
		}).create();
		// The content view is attached after create(); it is in place before show() is called.
		dialog.setView(v);
	}

	/**
	 * Weights 77, 150 and 29 sum to 256, so the shift by 8 gives a 0–255 brightness. For white,
	 * 255×256>>8 = 255; for pure red, 255×77>>8 = 76.
	 */
	private static int luminance(int c) {
		int r = (c >> 16) & 0xff;
		int g = (c >> 8) & 0xff;
		int b = c & 0xff;

		return (r * 77 + g * 150 + b * 29) >> 8;
	}

	/**
	 * Stops pending image loads and detaches the adapter so the grid no longer holds the item
	 * list.
	 */
	private void cleanup() {

		try {
			imageLoader.stop();
		} catch (Exception e) {
			LogUtil.e(e);
		}

		gridView.setAdapter(null);
		if (gridAdapter != null) {
			gridAdapter.clear();
		}

	}

	/**
	 * The new colour replaces either the foreground or the background swatch, chosen by fore;
	 * cancelling the picker changes nothing.
	 */
	private void pickColor(final Context context, final boolean fore, int color) {
		new ColorPickerDialog2(context, color, true, new ColorPickerDialog2.ColorPickerListener() {
			@Override
			public void onCancel(ColorPickerDialog2 dialog) {
			}

			@Override
			public void onColorSelected(ColorPickerDialog2 dialog, int color) {
				if (fore) {
					setForeColor(color);
				} else {
					setBackColor(color);
				}
			}
		}).show();
	}

	/**
	 * Tints the swatch with SRC_IN; for very bright colours (luminance above 200) that filter is
	 * replaced by black SRC_OUT. For example, white (255) gets the black filter and red (76) keeps
	 * its tint.
	 */
	private void setBackColor(int color) {
		this.backColor = color;
		backColorIv.setColorFilter(null);

		if (this.backColor != 0) {
			backColorIv.setColorFilter(this.backColor, PorterDuff.Mode.SRC_IN);
			if (luminance(color) > 200) {
				backColorIv.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_OUT);
			}
			backColorOffTv.setVisibility(View.INVISIBLE);
		} else {
			backColorOffTv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same rules as setBackColor, applied to the foreground swatch and its off label.
	 */
	private void setForeColor(int color) {
		this.foreColor = color;
		foreColorIv.setColorFilter(null);

		if (this.foreColor != 0) {
			foreColorIv.setColorFilter(this.foreColor, PorterDuff.Mode.SRC_IN);
			if (luminance(color) > 200) {
				foreColorIv.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_OUT);
			}
			foreColorOffTv.setVisibility(View.INVISIBLE);
		} else {
			foreColorOffTv.setVisibility(View.VISIBLE);
		}
	}

	public void show() {
		dialog.show();
	}

	/**
	 * Passes 0 for both colours and color as the initial selectedPosition, then hides both colour
	 * swatches.
	 */
	public SvgPickerDialog(Context context, File[] files, int color, final ResultCallback resultCallback) {
		this(context, files, 0, 0, color, resultCallback);

		foreColorLayout.setVisibility(View.GONE);
		backColorLayout.setVisibility(View.GONE);
	}

	/**
	 * Cached per recycled cell so getView avoids repeated view lookups.
	 */
	class GridViewHolder {
		ImageView cellIv;
		View backView;
	}

	class SvgItem {
		File file;

		public SvgItem(File file) {
			this.file = file;
		}
	}

	class SvgGridAdapter extends BaseAdapter {
		ArrayList<SvgItem> items = new ArrayList<SvgItem>();
		final Context context;

		final int emptyColor = 0xffeaeaea;
		final int selectedColor = Color.WHITE;

		/**
		 * files must be non-null; each file becomes one grid item in array order.
		 */
		public SvgGridAdapter(Context context, File[] files) {
			this.context = context;
			for (File file : files) {
				items.add(new SvgItem(file));
			}
		}

		public void clear() {
			items.clear();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions, including after clear(), return null; callers check for
			// null.
			if (position < 0 || position >= items.size()) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			GridViewHolder viewHolder;
			// Inflates a new cell only when no recycled view is offered, and otherwise reuses the
			// holder stored in its tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.svg_dialog_grid_item, parent, false);
				viewHolder = new GridViewHolder();
				viewHolder.cellIv = (ImageView) layout.findViewById(R.id.cellIv);
				viewHolder.backView = layout.findViewById(R.id.backView);
				layout.setTag(viewHolder);
				v = layout;
			} else {
				v = (ViewGroup) convertView;
				viewHolder = (GridViewHolder) v.getTag();
			}

			boolean isSelected = false;
			// The checked cell gets the grey backdrop and every other cell gets white, so each
			// rebind repaints the selection.
			int checkedPos = gridView.getCheckedItemPosition();
			if (checkedPos == position) {
				isSelected = true;
				viewHolder.backView.setBackgroundColor(emptyColor);
			} else {
				viewHolder.backView.setBackgroundColor(selectedColor);
			}

			SvgItem svgItem = (SvgItem) getItem(position);
			if (svgItem != null) {
				if (svgItem.file != null && svgItem.file.exists()) {
					// Only the checked cell loads with a listener that records its bitmap in
					// previewBitmap; other cells just display the thumbnail.
					if (isSelected) {
						imageLoader.displaySvg(svgItem.file.getAbsolutePath(), viewHolder.cellIv, imageOptions, null, position, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								if (previewBitmap != null) {
									previewBitmap.clear();
								}
								previewBitmap = new WeakReference(loadedImage);
							}
						}, null);
					} else {
						imageLoader.displaySvg(svgItem.file.getAbsolutePath(), viewHolder.cellIv, imageOptions, null, position, null, null);
					}
				}
			}
			return v;
		}

	}
}
