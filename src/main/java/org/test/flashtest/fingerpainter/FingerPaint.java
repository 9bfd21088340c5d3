/*
 * Runs a finger-painting screen in which strokes, shapes, text and stamps are drawn on paintView
 * above a separate background view. It reads three file names from the launching intent. It builds
 * the toolbar, the color palette and the brush history, and then a SaveLoadTask in READ mode
 * restores the saved settings and the previous work image. Toolbar buttons, option menu items and
 * dialog results all go through handleAction with numeric codes: 1–8 pick a brush style, 9 opens
 * the color picker, 10 selects the eraser, 11–15 open dialogs or run undo, redo and clear, and
 * 16–25 pick shapes. The shared stampSpec holds the current color, sizes, opacity and tool kind,
 * and each change posts message 0 so RefreshHandler redraws the status row. Leaving with changes
 * asks whether to save the image with its settings, or the settings only, before finishing.
 */
package org.test.flashtest.fingerpainter;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import brush.BlurConfig;
import brush.BrushItem;
import brush.ItemIndex;
import brush.PaintPair;
import brush.StampSpec;

import colorpicker.ColorPickerDialog2;

import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

import app.font.FontFileMapper;

import popupmenu.ActionListener;
import app.quickaction.TutorialOverlay;

import resolver.UriPathResolver;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.fingerpainter.control.SlideHolder;
import org.test.flashtest.fingerpainter.dialog.SelectBrushView;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.Intentx;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;

import io.reactivex.rxjava3.core.Observable;

import app.paint2.BackgroundPickerDialog;
import app.paint2.BrushPickerDialog;
import app.paint2.PaintTextDialog;
import app.paint2.PreviewDialog;

import app.paint.PaintFactory;

import prefs.StoragePaths;

import settings.AppSettings;

import app.shape.TextGuideShape;

import app.shape.ShapeHistory;

public class FingerPaint extends GalaxyMenuAppCompatActivity implements View.OnClickListener
{
	/**
	 * Selects what SaveLoadTask does. READ restores the settings and the work image, SAVE_ALL
	 * writes the settings plus the canvas bitmap, and SAVE_ONLY_SETTING writes the preference
	 * values alone.
	 */
	enum TaskMode
	{
		READ, SAVE_ALL, SAVE_ONLY_SETTING
	};

	private MyView paintView;
	BackView backView;
	private HistoryAdapter historyAdapter;
	/**
	 * Background fill color. It is stored as BK_COLOR, used as the eraser paint color, and reset
	 * to transparent when a saved background image is loaded.
	 */
	public int bgColor = Color.TRANSPARENT;

	final int brushTab = 1;
	final int shapeTab = 2;

	/**
	 * Upper bounds for the single shared seek bar: stroke and eraser sizes run 0–70 pixels and
	 * opacity runs 0–100 percent.
	 */
	final int maxSize = 70;
	final int maxAlpha = 100;

	private final String tag = "FingerPaint";

	/**
	 * Fixed file names inside the back directory. The camera writes to the photo name and the crop
	 * activity to the crop name. hiddenSuffix is used as a whole file name, the trash path handed
	 * to PreviewDialog.
	 */
	private final String tempPhotoName = "temp_12345.jpg";
	private final String tempCropName = "temp_crop_123456789.jpg";
	private final String objFileName = "fingerPaintObj.dat";
	private final String hiddenSuffix = ".231231231";

	/**
	 * Keys inside the per-drawing SharedPreferences file that SaveLoadTask writes and reads back.
	 */
	private final String keyWokFile = "WOK_FILE";
	private final String keyFontFilePath = "FONT_FILEPATH";
	private final String keyFontPreviewText = "FONT_PREVIEWTEXT";
	private final String keyFontFreeStyle = "FONT_FREE_STYLE";
	private final String keyFontColor = "FONT_COLOR";
	private final String keyFontSize = "FONT_SIZE";
	private final String keyEraseSize = "ERASE_SIZE";

	/**
	 * True while the eraser is active; size edits on the seek bar then go to the eraser size
	 * instead of the stroke size.
	 */
	boolean eraserMode = false;
	boolean hasShape = false;
	/**
	 * While true, the painter holds an editable shape after it is drawn: a touch on it drags it,
	 * a touch elsewhere commits it (MyView).
	 */
	boolean selectMode = false;
	/** Set by MyView while a held shape is dragged, so the whole shape is redrawn. */
	boolean redrawAll = false;
	/**
	 * When true, the first back press commits a pending shape instead of leaving the screen.
	 */
	boolean backPressCancelsShape = true;

	// toolbar tool groups shown by updateToolIcons
	final int toolPen = 1;
	final int toolShape = 2;
	final int toolText = 3;

	/**
	 * The last tool group passed to updateToolIcons: toolPen, toolShape or toolText.
	 */
	int brushMode = 1;
	/**
	 * Shared drawing state. In this code rotation holds the pen color, row the stroke size, column
	 * the eraser size, size the opacity percent, scale the brush kind (1–8), alpha the shape kind
	 * (16–25, where 16 means freehand brush), mirrored the fill toggle, text the font path and
	 * checked the free-style text flag.
	 */
	private StampSpec stampSpec;

	private Toolbar toolbar;
	private SlideHolder slideHolder;
	private ImageView slideMenuButton;
	private ListView historyList;
	private View penColorView;
	private TextView shapeTypeText;
	private TextView penSizeText;
	private TextView alphaText;
	private SeekBar sizeSeekBar;
	private ViewGroup sizeSeekLayout;
	private TextView sizeSeekText;
	private CircleButton fab;
	private Runnable hideSeekRunnable;
	private ImageView brushButton;
	private ImageView openBrushButton;
	private ImageView shapeButton;
	private ImageView textButton;
	private ImageView eraserButton;
	private ImageView sizeButton;
	private ImageView alphaButton;
	private ImageView undoButton;
	private ImageView redoButton;
	private ImageView addBgButton;
	private ImageView sendButton;
	private ImageView trashButton;
	private ImageView saveButton;
	private ImageView saveAsButton;
	private ImageView helpButton;
	/**
	 * Palette colors as ItemIndex entries. The swatch view tagged k+1 maps to entry k, and tag 0
	 * is the color-picker swatch.
	 */
	private ArrayList swatches = new ArrayList();
	private HorizontalScrollView colorScrollView;
	private LinearLayout colorContainer;
	private FontLoadTask fontLoadTask;
	private ExportTask exportTask;
	private SaveLoadTask saveLoadTask;
	private TutorialOverlay guideOverlay;
	ShapeHistory history;

	/**
	 * All three come from the launching intent. prefFilename names the SharedPreferences file; the
	 * other two are file names inside the work and back directories.
	 */
	private String prefFilename;
	private String workFilename;
	private String backImageFilename;
	private RefreshHandler refreshHandler;

	// set once the user changed something on the canvas or the tools
	boolean modified = false;

	/**
	 * Moves the selection ring from the previously tapped swatch to this one. It then either opens
	 * the color picker (tag 0, action 9) or applies palette entry tag-1; for example, tag 3
	 * applies swatches.get(2).
	 */
	class SwatchClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (selectedSwatchTag != null)
			{
				View prevSelected = colorContainer.findViewWithTag(selectedSwatchTag);
				if (prevSelected != null)
				{
					View selCircleIv = prevSelected.findViewById(R.id.selectCell);
					if (selCircleIv != null)
					{
						selCircleIv.setVisibility(View.INVISIBLE);
					}
				}
			}

			// Only the Integer tags set by addSwatchView are handled. The ring and the stored
			// selection change only if the tapped view is still found in the container.
			Object tag = v.getTag();
			if (tag != null && tag instanceof Integer)
			{
				View newSelected = colorContainer.findViewWithTag(tag);
				if (newSelected != null)
				{
					View selCircleIv = newSelected.findViewById(R.id.selectCell);
					if (selCircleIv != null)
					{
						selCircleIv.setVisibility(View.VISIBLE);
						selectedSwatchTag = tag;
						int tagId = 0;
						tagId = (Integer) tag;
						if (tagId == 0)
						{
							applyMenuAction(9);
						}
						else
						{
							// Steps past the picker swatch at tag 0. The bounds check ignores tags
							// beyond the palette.
							tagId--;
							if (tagId < swatches.size())
							{
								setPenColor(((ItemIndex) swatches.get(tagId)).index);
							}
						}
					}
				}
			}
		}
	}

	private SwatchClickListener swatchClickListener;
	private Object selectedSwatchTag;

	/**
	 * A palette swatch with no background resource, so addSwatchView gives it a plain black frame.
	 */
	private void addSwatch(LinearLayout membersLayout, int i, int position, int totalSize, int swatchWidth, int swatchHeight)
	{
		addSwatchView(membersLayout, i, 0, position, totalSize, swatchWidth, swatchHeight);
	}

	/**
	 * Inflates one swatch cell, fills its inner image with color i, hides its ring and tags it
	 * with position so SwatchClickListener can find it again with findViewWithTag. The last swatch
	 * (position == totalSize) gets a 5dp right margin.
	 */
	private void addSwatchView(LinearLayout membersLayout, int i, int backgroundResId, int position, int totalSize, int swatchWidth, int swatchHeight)
	{
		RelativeLayout swatch = (RelativeLayout) getLayoutInflater().inflate(R.layout.paint_main_layout_color_scroll_item, null);
		ImageView imageView = (ImageView) swatch.findViewById(R.id.colorCellIv);
		View selCircleView = swatch.findViewById(R.id.selectCell);
		imageView.setBackgroundColor(i);
		selCircleView.setVisibility(View.INVISIBLE);
		swatch.setClickable(true);
		swatch.setOnClickListener(swatchClickListener);
		swatch.setTag(Integer.valueOf(position));
		if (position == 0)
		{
			swatch.setPadding(2, 2, 2, 2);
		}
		else if (position == totalSize)
		{
			swatch.setPadding(0, 2, 2, 2);
		}
		else
		{
			swatch.setPadding(0, 2, 2, 2);
		}

		if (backgroundResId > 0)
		{
			swatch.setBackgroundResource(backgroundResId);
		}
		else
		{
			swatch.setBackgroundColor(Color.BLACK);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		membersLayout.addView(swatch, params);
		if (position == totalSize)
		{
			params.setMargins(0, 0, (int) ScreenUtil.convertDpToPixel(this, 5), 0);
		}
	}

	/**
	 * Compresses bmp at quality 100 as JPEG or PNG into file, then recycles bmp once compress
	 * returns, so the caller must not draw with that bitmap afterwards. Returns false on any
	 * exception or out-of-memory error and shows its message as a toast when there is one. The
	 * stream is closed in every case.
	 */
	private boolean saveBitmap(Context ctx, File file, Bitmap bmp, boolean isJpg)
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			if (isJpg)
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			else
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			bmp.recycle();
			bmp = null;
			return true;
		}
		catch (Exception e)
		{
			LogUtil.e(e);
			if (e.getMessage() != null)
				ToastUtil.show(ctx, e.getMessage(), Toast.LENGTH_SHORT);
		}
		catch (OutOfMemoryError e)
		{
			LogUtil.e(e);
			if (e.getMessage() != null)
				ToastUtil.show(ctx, e.getMessage(), Toast.LENGTH_SHORT);
		}
		finally
		{
			try
			{
				if (fos != null)
					fos.close();
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}

	private void openImage(File file)
	{
		startActivity(Util.getImageIntent(this, file));
	}

	public boolean saveToGallery = true;
	private String previewText = "";

	/**
	 * Adds a MediaStore row for a file already written, so the image becomes visible to the
	 * gallery, and returns the resolver's new Uri. DATE_MODIFIED is in seconds, so for example
	 * mediaMdate 5,000 ms is stored as 5.
	 */
	private Uri insertImageRecord(ContentResolver resolver, String title, File file, long mediaMdate, boolean isJpeg, int orientation)
	{
		Uri baseImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, title);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, mediaMdate);
		values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, mediaMdate / 1000);
		if (!isJpeg)
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
		else
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
		values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
		values.put("orientation", Integer.valueOf(orientation));
		Uri url = resolver.insert(baseImageUri, values);
		return url;
	}

	/**
	 * Commits a drawn but not yet committed shape onto the canvas rather than discarding it.
	 * Returns true only when such a shape existed, so onBackPressed can consume the press.
	 */
	private boolean cancelPendingShape()
	{
		if (paintView.drawingShape != null && paintView.drawingShape.hasPoints() && !paintView.drawingShape.committed)
		{
			paintView.commitDrawingShape();
			hasShape = false;
			paintView.invalidate();
			return true;
		}
		return false;
	}

	private File pendingCropFile;

	/**
	 * Launches the crop activity (request code 3) with the crop temp file as its output. srcFile
	 * is remembered in pendingCropFile so onActivityResult can fall back to the uncropped image.
	 * Returns false only when the launch throws; a missing srcFile returns true without launching
	 * anything.
	 */
	private boolean startCrop(final File srcFile)
	{
		pendingCropFile = null;
		if (srcFile.exists())
		{
			File cropFolder = FingerPaintListActivity.getBackDir();
			if (!cropFolder.exists())
				cropFolder.mkdirs();
			File tempCropFile = new File(cropFolder, tempCropName);

			try
			{
				startActivityForResult(Intentx.cropFromFile(srcFile, tempCropFile), 3);
				pendingCropFile = srcFile;
			}
			catch (Exception e)
			{
				LogUtil.e(e);
				return false;
			}

		}
		return true;
	}

	/**
	 * Exports the drawing as a new PNG in the finger-paint directory, named by the current
	 * millisecond time (for example 1234.png). Any export still running is stopped first, and
	 * ExportTask then offers to send or open the result.
	 */
	private void startSaveTask()
	{
		if (exportTask != null)
			exportTask.stopTask();
		File baseDir = new File(StoragePaths.fingerPaintDir);
		if (!baseDir.exists())
		{
			baseDir.mkdirs();
		}
		String fname = System.currentTimeMillis() + ".png";
		File file = new File(baseDir, fname);
		exportTask = new ExportTask(this, file, false);
		exportTask.startTask((Void) null);
	}

	/**
	 * Stores the color both in stampSpec.rotation and in the custom-brush config, then queues a
	 * toolbar refresh. The current paint is recolored through setPaintColor without rebuilding the
	 * brush.
	 */
	public void setPenColor(int color)
	{
		paintView.setPaintColor(color);
		stampSpec.rotation = color;
		blurConfig.color = color;
		// Removing pending 0 messages first merges a burst of changes into a single refreshToolbar
		// call.
		refreshHandler.removeMessages(0);
		refreshHandler.sendEmptyMessage(0);
	}

	/**
	 * The last brush kind (1–8) and shape kind (16–25). initDefaults passes them into the new
	 * StampSpec.
	 */
	int lastBrushKind = 1;
	private int lastShapeKind = 16;

	/**
	 * Highlights the icon for activeTab, or the eraser icon when eraserMode is set, and shows the
	 * other icons unselected. The tab is remembered in brushMode.
	 */
	private void updateToolIcons(int activeTab)
	{
		if (eraserMode)
		{
			eraserButton.setImageResource(R.drawable.paint_toolbar_eraser_sel);
			brushButton.setImageResource(R.drawable.paint_toolbar_pencile);
			shapeButton.setImageResource(R.drawable.paint_toolbar_shape);
			textButton.setImageResource(R.drawable.paint_toolbar_text);
		}
		else
		{
			eraserButton.setImageResource(R.drawable.paint_toolbar_eraser);
			if (activeTab == toolPen)
			{
				brushButton.setImageResource(R.drawable.paint_toolbar_pencile_sel);
				shapeButton.setImageResource(R.drawable.paint_toolbar_shape);
				textButton.setImageResource(R.drawable.paint_toolbar_text);
			}
			else if (activeTab == toolShape)
			{
				shapeButton.setImageResource(R.drawable.paint_toolbar_shape_sel);
				brushButton.setImageResource(R.drawable.paint_toolbar_pencile);
				textButton.setImageResource(R.drawable.paint_toolbar_text);
			}
			else if (activeTab == toolText)
			{
				textButton.setImageResource(R.drawable.paint_toolbar_text_sel);
				brushButton.setImageResource(R.drawable.paint_toolbar_pencile);
				shapeButton.setImageResource(R.drawable.paint_toolbar_shape);
			}
		}
		brushMode = activeTab;
	}

	/**
	 * Tries three picker intents in turn, each with request code 2, and moves to the next one when
	 * no activity handles the previous one. Only if all three fail is the last error shown as a
	 * toast.
	 */
	private void pickImage()
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
			startActivityForResult(intent, 2);
		}
		catch (ActivityNotFoundException e)
		{
			LogUtil.e(e);
			try
			{
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 2);
			}
			catch (ActivityNotFoundException ex)
			{
				LogUtil.e(ex);
				try
				{
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, 2);
				}
				catch (ActivityNotFoundException ex2)
				{
					LogUtil.e(ex2);
					if (ex2.getMessage() != null)
						ToastUtil.show(this, ex2.getMessage(), Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * Asks a camera activity (request code 1) to write its photo to the fixed temp name in the
	 * back directory; onActivityResult reads that file afterwards.
	 */
	private void takePhoto()
	{
		File backTempFolder = FingerPaintListActivity.getBackDir();
		if (!backTempFolder.exists())
			backTempFolder.mkdirs();
		File tempFile = new File(backTempFolder, tempPhotoName);
		try
		{
			startActivityForResult(Intentx.takePhotoFromFile(tempFile), 1);
		}
		catch (ActivityNotFoundException e)
		{
			ToastUtil.showSafeToast(getString(R.string.msg_no_found_launcher), Toast.LENGTH_SHORT);
			LogUtil.e(e);
			return;
		}
	}

	/**
	 * Settings of the custom brush (kind 8): its color, the radius used as stroke width, and an
	 * optional blur style and extent.
	 */
	private BlurConfig blurConfig;

	/**
	 * Builds sample paints for the brush page at a fixed 12px width in the current color, plus id
	 * and label lists for shapes and stamps, and opens BrushPickerDialog on page type (callers
	 * here pass 0 for brushes and 1 for shapes). In the result, size tells which page the choice
	 * came from (0 brush, 1 shape, 2 custom blur settings, 3 stamp), and color carries the chosen
	 * action id.
	 */
	private void showBrushDialog(int type)
	{
		int color = stampSpec.rotation;
		int thinSize = 12;
		Paint penPaint = new Paint();
		penPaint.setAntiAlias(true);
		penPaint.setDither(true);
		penPaint.setColor(color);
		penPaint.setStyle(Paint.Style.STROKE);
		penPaint.setStrokeJoin(Paint.Join.ROUND);
		penPaint.setStrokeCap(Paint.Cap.ROUND);
		penPaint.setStrokeWidth(thinSize);
		Paint[] neonPaints = new Paint[2];
		PaintFactory.createShadowPaints(color, thinSize, neonPaints);
		Paint[] outlinePaints = new Paint[2];
		PaintFactory.createOutlinePaints(color, thinSize, outlinePaints);

		Paint customPaint =

			new Paint(penPaint);
		if (blurConfig.blurType != null && blurConfig.blurExtra > 0)
			customPaint.setMaskFilter(new BlurMaskFilter((blurConfig.blurExtra), blurConfig.blurType));
		else
			customPaint.setMaskFilter(null);

		Paint starPaint = new Paint(penPaint);
		Paint heartPaint = new Paint(penPaint);

		ArrayList mainList = new ArrayList();
		mainList.add(new PaintPair(1, getString(R.string.paint_pen), penPaint, null));
		mainList.add(new PaintPair(2, getString(R.string.paint_blur), PaintFactory.createGlowPaint(color), null));
		mainList.add(new PaintPair(3, getString(R.string.paint_neon), neonPaints[0], neonPaints[1]));
		mainList.add(new PaintPair(4, getString(R.string.paint_outline), outlinePaints[0], outlinePaints[1]));
		mainList.add(new PaintPair(5, getString(R.string.paint_highlighter), PaintFactory.createSquarePaint(color, 20), null));
		mainList.add(new PaintPair(8, getString(R.string.paint_custom), customPaint, null));

		ArrayList shapeList = new ArrayList();
		shapeList.add(new PaintPair(16, getString(R.string.paint_pen), null, null));
		shapeList.add(new PaintPair(17, getString(R.string.paint_line), null, null));
		shapeList.add(new PaintPair(18, getString(R.string.paint_rect), null, null));
		shapeList.add(new PaintPair(19, getString(R.string.paint_oval), null, null));
		shapeList.add(new PaintPair(21, getString(R.string.paint_arrow), null, null));
		shapeList.add(new PaintPair(22, getString(R.string.paint_star), null, null));
		shapeList.add(new PaintPair(23, getString(R.string.paint_heart), null, null));
		shapeList.add(new PaintPair(25, getString(R.string.cc_icon), null, null));

		ArrayList stampList = new ArrayList();
		stampList.add(new PaintPair(26, getString(R.string.paint_heart) + " 1", null, null));
		stampList.add(new PaintPair(27, getString(R.string.paint_heart) + " 2", null, null));
		stampList.add(new PaintPair(28, getString(R.string.paint_star), null, null));
		stampList.add(new PaintPair(29, getString(R.string.cc_icon), null, null));

		BrushPickerDialog dlg = new BrushPickerDialog();
		dlg.show(this, blurConfig, type, mainList, shapeList, stampList, stampSpec.mirrored, new ResultCallback2<BrushItem>()
		{
			@Override
			public void run(BrushItem item)
			{
				onResult(item);
			}

			public void onResult(BrushItem arg)
			{
				if (arg == null)
					return;
				// The dialog's enabled flag becomes the fill toggle that rect and oval use.
				stampSpec.mirrored = arg.enabled;
				if (arg.size == 0)
				{
					applyMenuAction(arg.color);
				}
				else if (arg.size == 1)
				{
					// A positive id means a shape was chosen. For 25 the entered name is kept in
					// stampSpec.title before the action is applied.
					if (arg.color > 0)
					{
						if (arg.color == 25)
						{
							stampSpec.title = arg.name;
						}
						applyMenuAction(arg.color);
						return;
					}

					if (!eraserMode) // 지우개모드가 아닌경우임.
					{
						// With no new shape picked, only the fill toggle changed, and it is
						// applied to a copy of the current paint for rect (18) and oval (19)
						// (setPaint copies it), so the shapes drawn before keep their style.
						if (stampSpec.alpha == 18 || stampSpec.alpha == 19)
						{
							paintView.setPaint(paintView.getPaint());
							if (stampSpec.mirrored)
								paintView.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
							else
								paintView.getPaint().setStyle(Paint.Style.STROKE);
						}
					}
				}
				else if (arg.size == 2)
				{
					if (arg.blur != null)
					{
						// Copies the dialog's blur settings, then reapplies the custom brush (8)
						// so the new settings take effect.
						blurConfig = new BlurConfig(arg.blur);
						applyMenuAction(8);
					}
				}
				else if (arg.size == 3)
				{
					// Maps the stamp id to its drawable. Id 29 has no drawable (-1) and uses the
					// entered name instead. Action 24 then installs the stamp shape.
					switch (arg.color)
					{
						case 26:
							stampSpec.iconRes = R.drawable.paint_stamp_heart1;
							break;
						case 27:
							stampSpec.iconRes = R.drawable.paint_stamp_heart2;
							break;
						case 28:
							stampSpec.iconRes = R.drawable.paint_stamp_star1;
							break;
						case 29:
							stampSpec.iconRes = -1;
							stampSpec.title = arg.name;
							break;
					}
					applyMenuAction(24);
				}
			}
		});

	}

	/**
	 * Looks up every view, wires the seek bar and button listeners to this activity, and fills the
	 * history list. It must run before initSwatches and initDefaults, which use colorContainer,
	 * paintView and historyAdapter.
	 */
	private void buildViews()
	{
		toolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);

		initActionBar();
		paintView = (MyView) findViewById(R.id.paintView);
		backView = (BackView) findViewById(R.id.paintBackView);

		colorScrollView = (HorizontalScrollView) findViewById(R.id.colorScrollView);
		colorContainer = (LinearLayout) findViewById(R.id.colorScrollViewContent);

		slideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		slideMenuButton = (ImageView) findViewById(R.id.slidemenuBtn);
		historyList = (ListView) findViewById(R.id.historyList);
		penColorView = (View) findViewById(R.id.selPenColor);
		shapeTypeText = (TextView) findViewById(R.id.selShapeTypeTv);
		penSizeText = (TextView) findViewById(R.id.selPenSizeTv);
		alphaText = (TextView) findViewById(R.id.selAlphaTv);

		brushButton = (ImageView) findViewById(R.id.brushBtn);
		openBrushButton = (ImageView) findViewById(R.id.openBrushBtn);
		shapeButton = (ImageView) findViewById(R.id.shapeBtn);
		textButton = (ImageView) findViewById(R.id.textBtn);
		eraserButton = (ImageView) findViewById(R.id.eraserBtn);
		sizeButton = (ImageView) findViewById(R.id.sizeBtn);
		alphaButton = (ImageView) findViewById(R.id.alphaBtn);
		undoButton = (ImageView) findViewById(R.id.undoBtn);
		redoButton = (ImageView) findViewById(R.id.redoBtn);
		addBgButton = (ImageView) findViewById(R.id.addBgBtn);
		sendButton = (ImageView) findViewById(R.id.sendBtn);
		trashButton = (ImageView) findViewById(R.id.trashBtn);
		saveButton = (ImageView) findViewById(R.id.saveBtn);
		saveAsButton = (ImageView) findViewById(R.id.saveAsBtn);
		helpButton = (ImageView) findViewById(R.id.helpBtn);
		sizeSeekBar = (SeekBar) findViewById(R.id.sizeSeekBar);
		// One seek bar edits three values, chosen by its tag. Tag 1 edits the stroke size, or the
		// eraser size in eraser mode; any other tag edits opacity. Values change live while
		// dragging, but the paint is rebuilt only when the drag ends.
		sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Reapplies the current tool so new paint objects pick up the value: the eraser
				// (10), the brush kind when the shape kind is 16, otherwise the shape kind. In
				// opacity mode nothing is rebuilt while the eraser is active.
				if (isSizeMode())
				{
					if (eraserMode)
						applyMenuAction(10);
					else
					{
						if (stampSpec.alpha == 16)
						{
							applyMenuAction(stampSpec.scale);
						}
						else
						{
							applyMenuAction(stampSpec.alpha);
						}
					}
				}
				else
				{
					if (!eraserMode)
					{
						if (stampSpec.alpha == 16)
						{
							applyMenuAction(stampSpec.scale);
						}
						else
						{
							applyMenuAction(stampSpec.alpha);
						}
					}
				}
				// Shows the value toast 200 ms after release, replacing any toast still pending.
				sizeSeekBar.removeCallbacks(hideSeekRunnable);
				sizeSeekBar.postDelayed(hideSeekRunnable, 200L);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags are stored. The setProgress calls made by the size and alpha
				// buttons arrive with fromUser false and leave stampSpec untouched.
				if (fromUser == true)
				{
					if (isSizeMode())
					{
						if (eraserMode)
						{
							stampSpec.column = progress;
						}
						else
						{
							stampSpec.row = progress;
						}
					}
					else
					{
						stampSpec.size = progress;
					}
					refreshHandler.removeMessages(0);
					refreshHandler.sendEmptyMessage(0);
				}
			}
		});
		sizeSeekBar.setMax(maxSize);
		sizeSeekLayout = (ViewGroup) findViewById(R.id.sizeSeekLayout);
		sizeSeekText = (TextView) findViewById(R.id.sizeSeekTv);
		sizeSeekLayout.setVisibility(View.GONE);
		fab = (CircleButton) findViewById(R.id.fab);
		fab.setOnClickListener(this);

		brushButton.setOnClickListener(this);
		openBrushButton.setOnClickListener(this);
		shapeButton.setOnClickListener(this);
		textButton.setOnClickListener(this);
		eraserButton.setOnClickListener(this);
		sizeButton.setOnClickListener(this);
		alphaButton.setOnClickListener(this);
		undoButton.setOnClickListener(this);
		redoButton.setOnClickListener(this);
		addBgButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		trashButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		saveAsButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		slideMenuButton.setOnClickListener(this);

		historyAdapter = new HistoryAdapter();
		historyList.setAdapter(historyAdapter);
		// Tapping a history entry reapplies the brush kind kept in the pair's width, without
		// adding it to the history again.
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemClick(AdapterView adapterView, View view, int position, long id)
			{
				PaintPair pair = (PaintPair) historyAdapter.getItem(position);
				applyBrushKind(pair.width, false);
				slideHolder.close();
			}
		});
	}

	/**
	 * Also resyncs the seek bar to the eraser size or the stroke size when the bar is in size
	 * mode, because the two values share one bar.
	 */
	private void setEraserMode(boolean value)
	{
		eraserMode = value;
		if (isSizeMode())
		{
			if (eraserMode)
				sizeSeekBar.setProgress(stampSpec.column);
			else
				sizeSeekBar.setProgress(stampSpec.row);
		}
	}

	/**
	 * Builds 16 fixed palette colors, then adds the picker swatch at position 0 followed by
	 * swatches 1–16, each 40dp.
	 */
	private void initSwatches()
	{
		swatchClickListener = new SwatchClickListener();
		swatches.clear();

		String[] colorItems = new String[] { "#000000", "#FFFFFF", "#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#00FFFF", "#FF00FF", "#C0C0C0", "#808080", "#800000", "#808000", "#008000",
				"#800080", "#008080", "#000080" };

		for (int i = 0; i < 16; i++)
		{
			swatches.add(new ItemIndex(Color.parseColor(colorItems[i])));
		}
		int s = (int) ScreenUtil.convertDpToPixel(this, 40);
		addSwatchView(colorContainer, 0, R.drawable.paint_picker_sel_icon, 0, swatches.size(), s, s);
		for (int k = 0; k < swatches.size(); k++)
		{
			addSwatch(colorContainer, ((ItemIndex) swatches.get(k)).index, k + 1, swatches.size(), s, s);
		}
	}

	private boolean selectBrushKind(int kind)
	{
		return applyBrushKind(kind, true);
	}

	/**
	 * Builds the paint for brush kind 1–5 or 8 from the current color, stroke size and opacity,
	 * installs it on paintView as freehand shape 0, and puts it first in the history when
	 * addHistory is set. Opacity maps percent to 0–255; for example 50% gives (int)(50*255/100f) =
	 * 127. Setting stampSpec.alpha to 16 routes later reapply calls back here. Returns false for
	 * other kinds, after lastBrushKind and stampSpec.scale have already been updated.
	 */
	private boolean applyBrushKind(int kind, boolean addHistory)
	{
		lastBrushKind = kind;
		int color = stampSpec.rotation;
		int strokeSize = stampSpec.row;
		int alpha = (int) (stampSpec.size * 255 / 100.0F);
		stampSpec.scale = kind;
		stampSpec.alpha = 16;
		refreshHandler.removeMessages(0);
		refreshHandler.sendEmptyMessage(0);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(strokeSize);
		paint.setAlpha(alpha);
		switch (kind)
		{
			case 1:
				paintView.setShape(0);
				paintView.setPaint(paint);
				if (addHistory)
					historyAdapter.addItem(new PaintPair(kind, getString(R.string.paint_pen), paint, null));
				return true;
			case 2:
			{
				Paint blurPaint = PaintFactory.createBlurStrokePaint(color, strokeSize);
				blurPaint.setAlpha(alpha);
				paintView.setShape(0);
				paintView.setPaint(blurPaint);
				if (addHistory)
					historyAdapter.addItem(new PaintPair(kind, getString(R.string.paint_blur), blurPaint, null));
				return true;
			}
			case 3:
			{
				Paint[] neonPaints = new Paint[2];
				PaintFactory.createShadowPaints(color, strokeSize, neonPaints);
				neonPaints[0].setAlpha(alpha);
				neonPaints[1].setAlpha(alpha);
				paintView.setShape(0);
				paintView.setPaint(neonPaints[0], neonPaints[1]);
				if (addHistory)
					historyAdapter.addItem(new PaintPair(kind, getString(R.string.paint_neon), neonPaints[0], neonPaints[1]));
				return true;
			}
			case 4:
			{
				Paint[] outlinePaints = new Paint[2];
				PaintFactory.createOutlinePaints(color, strokeSize, outlinePaints);
				outlinePaints[0].setAlpha(alpha);
				outlinePaints[1].setAlpha(alpha);
				paintView.setShape(0);
				paintView.setPaint(outlinePaints[0], outlinePaints[1]);
				if (addHistory)
					historyAdapter.addItem(new PaintPair(kind, getString(R.string.paint_outline), outlinePaints[0], outlinePaints[1]));
				return true;
			}
			// Unlike the other styles, the highlighter keeps the alpha that PaintFactory gives it;
			// the opacity setting is not applied.
			case 5:
			{
				Paint markerPaint = PaintFactory.createSquarePaint(color, strokeSize);
				paintView.setShape(0);
				paintView.setPaint(markerPaint);
				if (addHistory)
					historyAdapter.addItem(new PaintPair(kind, getString(R.string.paint_highlighter), markerPaint, null));
				return true;
			}
			// The custom brush takes its color and width from blurConfig rather than from the pen
			// settings. A blur is added only when there is both a style and a positive extent.
			case 8:
				paint.setColor(blurConfig.color);
				paint.setStrokeWidth(blurConfig.radius);
				if (blurConfig.blurType != null && blurConfig.blurExtra > 0)
					paint.setMaskFilter(new BlurMaskFilter(blurConfig.blurExtra, blurConfig.blurType));
				else
					paint.setMaskFilter(null);
				paintView.setShape(0);
				paintView.setPaint(paint);
				if (addHistory)
					historyAdapter.addItem(new PaintPair(kind, getString(R.string.paint_custom), paint, null));
				return true;
			default:
				return false;
		}
	}

	/**
	 * Entry point for user actions; it marks the drawing as modified.
	 */
	private boolean applyMenuAction(int action)
	{
		return handleAction(action, true);
	}

	/**
	 * Dispatches a numeric action after first committing any pending shape. byUser is false when
	 * restoring state, so loading does not count as a change. Returns false for unknown ids, which
	 * lets onOptionsItemSelected pass them on.
	 */
	private boolean handleAction(int action, boolean byUser)
	{
		if (byUser)
			modified = true;
		cancelPendingShape();
		switch (action)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 8:
				if (eraserMode)
					setEraserMode(false);
				return selectBrushKind(action);
			case 9:
				new ColorPickerDialog2(this, stampSpec.rotation, new ColorPickerDialog2.OnColorListener()
				{
					@Override
					public void onCancel(ColorPickerDialog2 dialog)
					{}

					@Override
					public void onColorSelected(ColorPickerDialog2 dialog, int color)
					{
						setPenColor(color);
					}
				}).show();
				return true;
			case 10:
			{
				// The eraser is a stroke with the CLEAR transfer mode, so it turns the drawing's
				// pixels transparent along its path. Its width is the separate eraser size.
				int eraserSize = stampSpec.column;
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setColor(bgColor);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setStrokeWidth(eraserSize);
				paint.setMaskFilter(null);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				paintView.setShape(20);
				paintView.setPaint(paint);
				setEraserMode(true);
				refreshHandler.removeMessages(0);
				refreshHandler.sendEmptyMessage(0);
				return true;
			}
			case 11:
				showBrushDialog(0);
				return true;
			case 12:
				paintView.undo();
				return true;
			case 13:
				paintView.redo();
				return true;
			// Clear goes through the trash button so the same confirmation dialog is shown.
			case 14:
				trashButton.performClick();
				return true;
			case 15:
				showBrushDialog(1);
				return true;
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				// Choosing a shape or a stamp leaves eraser mode.
				if (eraserMode)
					setEraserMode(false);
				return applyShapeKind(action);
			default:
				return false;
		}
	}

	/**
	 * Builds the paint for shape kind 16–25 and selects the painter shape id: 16→0 freehand, 17→1,
	 * 18→2, 19→3, 20→4 text, 21→5, 22→6, 23→7, 24→8 stamp, 25→11. Kind 16 always strokes; the
	 * other kinds fill when stampSpec.mirrored is set. Kinds 20–23 replace this paint with fills
	 * from PaintFactory.
	 */
	private boolean applyShapeKind(int kind)
	{
		lastShapeKind = kind;
		int color = stampSpec.rotation;
		int strokeSize = stampSpec.row;
		int alpha = (int) (stampSpec.size * 255 / 100.0F);
		boolean fill = stampSpec.mirrored;
		stampSpec.alpha = kind;
		refreshHandler.removeMessages(0);
		refreshHandler.sendEmptyMessage(0);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(color);
		if (16 == kind)
			paint.setStyle(Paint.Style.STROKE);
		else if (fill)
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
		else
			paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(strokeSize);
		paint.setAlpha(alpha);
		switch (kind)
		{
			case 16:
				paintView.setPaint(paint);
				paintView.setShape(0);
				return true;
			case 17:
				paintView.setPaint(paint);
				paintView.setShape(1);
				return true;
			case 18:
				paintView.setPaint(paint);
				paintView.setShape(2);
				return true;
			case 19:
				paintView.setPaint(paint);
				paintView.setShape(3);
				return true;
			case 20:
			{
				Paint textPaint = PaintFactory.createSolidPaint(color);
				textPaint.setAlpha(alpha);
				paintView.setShape(4);
				paintView.setPaint(textPaint);
				paintView.setTextPaintColor(color);
				return true;
			}
			case 21:
			{
				Paint arrowPaint = PaintFactory.createFillPaint(color);
				arrowPaint.setAlpha(alpha);
				paintView.setShape(5);
				paintView.setPaint(arrowPaint);
				return true;
			}
			case 22:
			{
				Paint starPaint = PaintFactory.createFillPaint(color);
				starPaint.setAlpha(alpha);
				paintView.setShape(6);
				paintView.setPaint(starPaint);
				return true;
			}
			case 23:
			{
				Paint heartPaint = PaintFactory.createRoundFillPaint(color);
				heartPaint.setAlpha(alpha);
				paintView.setShape(7);
				paintView.setPaint(heartPaint);
				return true;
			}
			case 24:
				// Stamps use three times the stroke size; for example, size 12 gives width 36.
				paint.setStrokeWidth(strokeSize * 3);
				paint.setAlpha(alpha);
				paintView.setShape(8, stampSpec.iconRes, stampSpec.title);
				paintView.setPaint(paint);
				return true;
			case 25:
				paintView.setPaint(paint);
				paintView.setShape(11, stampSpec.title);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Creates a StampSpec from fixed defaults (12, 50, black) plus the last brush and shape kinds,
	 * and gives the custom brush a radius of 4 in the same color. The pen paint takes its width
	 * from stampSpec.row, and the text paint starts at 20sp converted to pixels. The default pen
	 * becomes the first history entry.
	 */
	private void initDefaults()
	{
		brushMode = 1;
		stampSpec = new StampSpec(12, 50, Color.BLACK, lastBrushKind, lastShapeKind, false);
		blurConfig = new BlurConfig(4, stampSpec.rotation);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(stampSpec.rotation);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(stampSpec.row);
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setColor(stampSpec.rotation);
		textPaint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20.0F, getResources().getDisplayMetrics()));
		paintView.setPaint(paint);
		paintView.setTextPaint(textPaint);
		historyAdapter.addItem(new PaintPair(1, getString(R.string.paint_pen), paint, null));
	}

	/**
	 * Rebuilds the status row from stampSpec: the color chip, a label for the shape kind, the size
	 * as for example "12(sz)" and the opacity as "50%(op)". When the kind is 16 or not listed, the
	 * label is the pen label with the brush style in parentheses. Shape kinds choose toolShape, 20
	 * keeps toolText, and 16, 24 and all other kinds choose toolPen.
	 */
	private void refreshToolbar()
	{
		int tab = toolText;
		String label;
		switch (stampSpec.alpha)
		{
			case 17:
				label = getString(R.string.paint_line);
				break;
			case 18:
				label = getString(R.string.paint_rect);
				break;
			case 19:
				label = getString(R.string.paint_oval);
				break;
			case 20:
				label = "Text";
				break;
			case 21:
				label = getString(R.string.paint_arrow);
				break;
			case 22:
				label = getString(R.string.paint_star);
				break;
			case 23:
				label = getString(R.string.paint_heart);
				break;
			case 24:
				label = getString(R.string.paint_stamp);
				break;
			case 25:
				label = getString(R.string.cc_icon);
				break;
			default:
				label = getString(R.string.paint_pen);
				switch (stampSpec.scale)
				{
					case 2:
						label = label + "(" + getString(R.string.paint_blur) + ")";
						break;
					case 3:
						label = label + "(" + getString(R.string.paint_neon) + ")";
						break;
					case 4:
						label = label + "(" + getString(R.string.paint_outline) + ")";
						break;
					case 5:
						label = label + "(" + getString(R.string.paint_highlighter) + ")";
						break;
					case 8:
						label = label + "(" + getString(R.string.paint_custom) + ")";
						break;
				}
				break;
		}
		switch (stampSpec.alpha)
		{
			case 17:
			case 18:
			case 19:
			case 21:
			case 22:
			case 23:
			case 25:
				tab = toolShape;
				break;
			case 20:
				break;
			default:
				tab = toolPen;
				break;
		}
		penColorView.setBackgroundColor(stampSpec.rotation);
		shapeTypeText.setText(label);
		penSizeText.setText(stampSpec.row + "(sz)");
		alphaText.setText(stampSpec.size + "%(op)");
		updateToolIcons(tab);
	}

	/**
	 * The seek bar's tag records what it edits: 2 means opacity, 1 means size, and no tag means
	 * neither.
	 */
	private boolean isAlphaMode()
	{
		Object seekTag = sizeSeekBar.getTag();
		return seekTag != null && seekTag instanceof Integer && ((Integer) seekTag).intValue() == 2;
	}

	private boolean isSizeMode()
	{
		Object seekTag = sizeSeekBar.getTag();
		return seekTag != null && seekTag instanceof Integer && ((Integer) seekTag).intValue() == 1;
	}

	/**
	 * Handles the three requests started here: 1 camera photo, 2 gallery pick and 3 crop. Photo
	 * and pick results go to cropping first, and the preview dialog is shown only when startCrop
	 * returns false. The crop result then decides between the cropped file and the original.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			if (requestCode == 1)
			{
				try
				{
					File backDir = FingerPaintListActivity.getBackDir();
					File photoFile = new File(backDir, tempPhotoName);
					if (photoFile.exists() && photoFile.isFile())
					{
						// startCrop returns true when it launched the crop, so only a failed
						// launch falls through to the preview here.
						if (startCrop(photoFile))
							return;
						if (!backDir.exists())
							backDir.mkdirs();
						File backFile = new File(backDir, backImageFilename);
						File backTrashFile = new File(backDir, hiddenSuffix);
						new PreviewDialog().showPreview(this, photoFile.getAbsolutePath(), backTrashFile.getAbsolutePath(), backFile.getAbsolutePath(), new ResultCallback2<String>()
						{
							@Override
							public void run(String arg)
							{
								onResult(arg);
							}

							public void onResult(String path)
							{
								if (StringUtils.isNotNull(path))
								{
									File file = new File(path);
									if (file.exists())
										backView.loadBackground(2, file.getAbsolutePath());
								}
							}
						});
					}
					else
					{
						ToastUtil.show(this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
					}
				}
				catch (OutOfMemoryError e)
				{
					ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
					LogUtil.e(e);
					DeviceUtil.SystemGc();
				}
				catch (Exception e)
				{
					ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
					LogUtil.e(e);
				}
			}
			else if (requestCode == 2)
			{
				try
				{
					// Resolving the content Uri to a file path runs on an I/O thread; the file
					// check and the dialogs run back on the main thread.
					Observable.fromCallable(() ->
					{
						String path = UriPathResolver.getPath(ImageViewerApp.getAppContext(), data.getData());
						if (StringUtils.isNotNull(path))
						{
							File file = new File(path);
							if (file.exists())
								return file;
						}
						return null;
					}).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(file ->
					{
						if (file != null && file.isFile())
						{
							if (startCrop(file))
								return;
							File backDir = FingerPaintListActivity.getBackDir();
							if (!backDir.exists())
								backDir.mkdirs();
							File backFile = new File(backDir, backImageFilename);
							File backTrashFile = new File(backDir, hiddenSuffix);
							new PreviewDialog().showPreview(this, file.getAbsolutePath(), backTrashFile.getAbsolutePath(), backFile.getAbsolutePath(), new ImagePathCallback(this));
							return;
						}
						ToastUtil.show(this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
					}, error ->
					{
						LogUtil.e(error);
						ToastUtil.show(this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
					});
				}
				catch (OutOfMemoryError e)
				{
					ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
					LogUtil.e(e);
					DeviceUtil.SystemGc();
				}
				catch (Exception e)
				{
					ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
					LogUtil.e(e);
				}
			}
			else if (requestCode == 3)
			{
				// A crop activity may return the image as a "data" bitmap extra instead of writing
				// the file. In that case the bitmap is written to the crop file here, off the main
				// thread.
				Observable.fromCallable(() ->
				{
					File backDir = FingerPaintListActivity.getBackDir();
					File cropFile = new File(backDir, tempCropName);
					Bundle extras = data != null ? data.getExtras() : null;
					if (extras != null)
					{
						Bitmap bitmap = (Bitmap) extras.getParcelable("data");
						if (bitmap != null)
						{
							try (FileOutputStream fos = new FileOutputStream(cropFile))
							{
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							}
							catch (Exception e)
							{
								LogUtil.e(e);
							}
						}
					}
					return cropFile;
				}).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(cropFile ->
				{
					// a crop result younger than two minutes is used, otherwise the uncropped source
					if (cropFile.exists() && System.currentTimeMillis() - cropFile.lastModified() < 120000L)
					{
						setBackImage(cropFile);
						return;
					}
					// Otherwise the uncropped source remembered by startCrop is used once and then
					// forgotten.
					if (pendingCropFile != null)
					{
						setBackImage(pendingCropFile);
						pendingCropFile = null;
					}
				}, error -> LogUtil.e(error));
			}
		}
		else if (resultCode == RESULT_CANCELED && requestCode == 3)
		{
			// A cancelled crop still uses the uncropped image.
			if (pendingCropFile != null)
			{
				setBackImage(pendingCropFile);
				pendingCropFile = null;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Order matters. It closes the slide menu first, then commits a pending shape, then finishes
	 * directly when neither the modified flag nor the shape history reports changes. Otherwise it
	 * asks Yes (save image and settings), No (save settings only) or cancel; both save modes
	 * finish in SaveLoadTask.onPostExecute.
	 */
	@Override
	public void onBackPressed()
	{
		if (slideHolder.isOpened())
		{
			slideHolder.close();
			return;
		}
		if (backPressCancelsShape && cancelPendingShape())
			return;
		if (!modified && (history == null || !history.hasChanges()))
		{
			finish();
			return;
		}
		DialogHelper2.showYesNoCancelDialog(this, getString(R.string.confirm), getString(R.string.msg_do_you_save_file), getString(R.string.Yes), new Runnable()
		{
			@Override
			public void run()
			{
				if (saveLoadTask != null)
					saveLoadTask.stopTask();
				saveLoadTask = new SaveLoadTask(FingerPaint.this, TaskMode.SAVE_ALL);
				saveLoadTask.startTask((Void) null);
			}
		}, getString(R.string.No), new Runnable()
		{
			@Override
			public void run()
			{
				if (saveLoadTask != null)
					saveLoadTask.stopTask();
				saveLoadTask = new SaveLoadTask(FingerPaint.this, TaskMode.SAVE_ONLY_SETTING);
				saveLoadTask.startTask((Void) null);
			}
		}, getString(android.R.string.cancel), new Runnable()
		{
			@Override
			public void run()
			{}
		}, null);
	}

	/**
	 * Every button click marks the drawing modified and commits a pending shape before dispatching
	 * on the clicked view.
	 */
	@Override
	public void onClick(View v)
	{
		Integer sizeTag = 1;
		modified = true;
		cancelPendingShape();
		if (brushButton == v)
		{
			if (eraserMode)
				setEraserMode(false);
			applyMenuAction(stampSpec.scale);
			return;
		}
		if (openBrushButton == v)
		{
			showBrushDialog(0);
			return;
		}
		if (shapeButton == v)
		{
			showBrushDialog(1);
			return;
		}
		if (textButton == v)
		{
			applyMenuAction(20);
			return;
		}
		// The eraser button toggles: a second tap returns to the current brush by clicking the
		// brush button.
		if (eraserButton == v)
		{
			if (!eraserMode)
			{
				applyMenuAction(10);
				return;
			}
			brushButton.performClick();
			return;
		}
		// Size and opacity share the seek bar. Tapping the active one while the bar is visible
		// hides it. Tapping the other one switches the bar's max, value and tag and swaps the
		// highlighted icon.
		if (sizeButton == v)
		{
			sizeSeekText.setText(R.string.paint_size);
			sizeSeekBar.setMax(maxSize);
			if (isSizeMode())
			{
				if (sizeSeekLayout.getVisibility() == View.VISIBLE)
				{
					sizeSeekLayout.setVisibility(View.GONE);
					sizeButton.setImageResource(R.drawable.paint_toolbar_resize);
					return;
				}
				sizeSeekLayout.setVisibility(View.VISIBLE);
				if (eraserMode)
					sizeSeekBar.setProgress(stampSpec.column);
				else
					sizeSeekBar.setProgress(stampSpec.row);
				sizeSeekBar.setTag(sizeTag);
				sizeButton.setImageResource(R.drawable.paint_toolbar_resize_sel);
				sizeSeekBar.removeCallbacks(hideSeekRunnable);
				sizeSeekBar.postDelayed(hideSeekRunnable, 200L);
				return;
			}
			alphaButton.setImageResource(R.drawable.paint_toolbar_alpha);
			sizeSeekLayout.setVisibility(View.VISIBLE);
			if (eraserMode)
				sizeSeekBar.setProgress(stampSpec.column);
			else
				sizeSeekBar.setProgress(stampSpec.row);
			sizeSeekBar.setTag(sizeTag);
			sizeButton.setImageResource(R.drawable.paint_toolbar_resize_sel);
			sizeSeekBar.removeCallbacks(hideSeekRunnable);
			sizeSeekBar.postDelayed(hideSeekRunnable, 200L);
			return;
		}
		if (alphaButton == v)
		{
			sizeSeekText.setText(R.string.paint_opaque);
			sizeSeekBar.setMax(maxAlpha);
			if (isAlphaMode())
			{
				if (sizeSeekLayout.getVisibility() == View.VISIBLE)
				{
					sizeSeekLayout.setVisibility(View.GONE);
					alphaButton.setImageResource(R.drawable.paint_toolbar_alpha);
					return;
				}
				sizeSeekLayout.setVisibility(View.VISIBLE);
				sizeSeekBar.setProgress(stampSpec.size);
				sizeSeekBar.setTag(Integer.valueOf(2));
				alphaButton.setImageResource(R.drawable.paint_toolbar_alpha_sel);
				ToastUtil.show(this, "Opaque: " + sizeSeekBar.getProgress(), Toast.LENGTH_SHORT);
				return;
			}
			sizeButton.setImageResource(R.drawable.paint_toolbar_resize);
			sizeSeekLayout.setVisibility(View.VISIBLE);
			sizeSeekBar.setProgress(stampSpec.size);
			sizeSeekBar.setTag(Integer.valueOf(2));
			alphaButton.setImageResource(R.drawable.paint_toolbar_alpha_sel);
			ToastUtil.show(this, "Opaque: " + sizeSeekBar.getProgress(), Toast.LENGTH_SHORT);
			return;
		}
		if (undoButton == v)
		{
			applyMenuAction(12);
			return;
		}
		if (redoButton == v)
		{
			applyMenuAction(13);
			return;
		}
		if (addBgButton == v)
		{
			// Background choice 1 picks a color, 2 takes a photo and 3 picks from the gallery; the
			// last two continue in onActivityResult.
			new BackgroundPickerDialog().showDialog(this, new ResultCallback2<Integer>()
			{
				@Override
				public void run(Integer arg)
				{
					onResult(arg);
				}

				public void onResult(Integer choice)
				{
					if (choice == null)
						return;
					int value = choice;
					if (value == 1)
					{
						new ColorPickerDialog2(FingerPaint.this, bgColor, new ColorPickerDialog2.OnColorListener()
						{
							@Override
							public void onCancel(ColorPickerDialog2 dialog)
							{}

							@Override
							public void onColorSelected(ColorPickerDialog2 dialog, int color)
							{
								bgColor = color;
								backView.loadBackground(1, "");
								// Keeps the seek label readable: a darker gray on light
								// backgrounds (luminance above 0.5), a lighter gray otherwise.
								if (ColorUtil.calculateLuminance(bgColor) > 0.5)
								{
									sizeSeekText.setTextColor(0xFF808080);
									return;
								}
								sizeSeekText.setTextColor(0xFFAAAAAA);
							}
						}).show();
					}
					else if (value == 2)
					{
						takePhoto();
					}
					else if (value == 3)
					{
						pickImage();
					}
				}
			});
			return;
		}
		if (sendButton == v)
		{
			startSaveTask();
			return;
		}
		if (trashButton == v)
		{
			DialogHelper2.showConfirmDialog(this, getString(R.string.confirm), getString(R.string.msg_want_to_clear), new ResultCallback2<Boolean>()
			{
				@Override
				public void run(Boolean arg)
				{
					onResult(arg);
				}

				public void onResult(Boolean yes)
				{
					if (yes)
						paintView.clearAll();
				}
			});
			return;
		}
		if (slideMenuButton == v)
		{
			slideHolder.open(true);
			return;
		}
		if (helpButton == v)
		{
			startActivity(new Intent(this, FingerPaintTutorialAct.class));
			return;
		}
		// The floating button opens the options menu built in onCreateOptionsMenu.
		if (fab == v)
		{
			UIControlUtil.openOptionMenuOnAppCompatAct(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Util.changeLanguage(this);
	}

	/**
	 * Holds the activity through a weak reference, so queued refreshes do not keep a finished
	 * activity alive; message 0 redraws the status row. Built with no Looper argument, it runs on
	 * the thread that creates it, which is onCreate's main thread.
	 */
	static class RefreshHandler extends Handler
	{
		WeakReference paintRef;

		RefreshHandler(FingerPaint paint)
		{
			paintRef = new WeakReference(paint);
		}

		@Override
		public void handleMessage(Message msg)
		{
			FingerPaint paint = (FingerPaint) paintRef.get();
			if (paint == null || paint.isFinishing())
				return;
			try
			{
				if (msg.what == 0)
				{
					paint.refreshToolbar();
				}
			}
			catch (Exception e)
			{
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Scans font files in the background behind a progress dialog and hands the resulting map to
	 * callback in onPostExecute, unless stopTask was called first. After delivering the map it
	 * drops its references.
	 */
	class FontLoadTask extends CommonTask<Void, Void, Void>
	{
		ProgressDialog progress;
		boolean stopped = false;
		WeakReference activityRef;
		ResultCallback2<HashMap> callback;
		HashMap fonts;

		public FontLoadTask(FingerPaint act, ResultCallback2<HashMap> callback)
		{
			activityRef = new WeakReference(act);
			this.callback = callback;
		}

		/**
		 * Repeated calls do nothing. Once stopped, onPostExecute only dismisses the dialog.
		 */
		public void stopTask()
		{
			if (!stopped)
			{
				stopped = true;
				cancel(false);
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (stopped || isCancelled() || activityRef.get() == null || ((FingerPaint) activityRef.get()).isFinishing())
				return;
			String message = getString(R.string.msg_wait_a_moment);
			progress = ProgressDialogX.show((Context) activityRef.get(), "", message, true, true);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			if (stopped || isCancelled())
				return null;

			fonts = FontFileMapper.scanFontFiles();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (progress != null)
				progress.dismiss();
			if (stopped || isCancelled())
				return;
			callback.run(fonts);
			callback = null;
			fonts = null;
			activityRef.clear();
		}
	}

	/**
	 * Stops all three background tasks, so their completion steps see the stopped flag and return
	 * early.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (fontLoadTask != null)
			fontLoadTask.stopTask();
		if (exportTask != null)
			exportTask.stopTask();
		if (saveLoadTask != null)
			saveLoadTask.stopTask();
	}

	/**
	 * Menu item ids are the same numeric codes that handleAction uses, so unknown ids fall through
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (applyMenuAction(item.getItemId()))
			return true;
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows tutorial 4 anchored on the canvas whenever focus arrives and TutorialOverlay reports
	 * it is due. The overlay instance is kept across focus changes until its action dismisses it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			if (TutorialOverlay.shouldShowTutorial(this, 4))
			{
				if (guideOverlay == null)
				{
					guideOverlay = new TutorialOverlay(this, 4);
					guideOverlay.setActionListener(new ActionListener()
					{
						@Override
						public void onAction()
						{
							guideOverlay.dismiss();
							guideOverlay = null;
						}
					});
				}
				if (!guideOverlay.isShowing())
					guideOverlay.showAtAnchor(paintView);
			}
		}
	}

	public HistoryAdapter getHistoryAdapter()
	{
		return historyAdapter;
	}

	/**
	 * Loads the font list first, then opens PaintTextDialog with the last font path, the
	 * free-style flag and the preview text. The dialog returns four strings: the text, "1" for
	 * free style, a font path and the preview text. With non-empty text, a text shape is created
	 * at 2.5 times the stroke size scaled by density; for example size 12 at scaled density 2
	 * gives (int)(30*2) = 60 px. An unusable font path means no font file, and any other outcome
	 * resets the painter's shapes.
	 */
	public void showFontDialog(final TextGuideShape textShapeStyle)
	{

		if (fontLoadTask != null)
			fontLoadTask.stopTask();
		fontLoadTask = new FontLoadTask(this, new ResultCallback2<HashMap>()
		{
			@Override
			public void run(HashMap arg)
			{
				onResult(arg);
			}

			public void onResult(HashMap files)
			{

				PaintTextDialog dlg = new PaintTextDialog();
				dlg.show(FingerPaint.this, stampSpec.text, stampSpec.checked, previewText, files, new ResultCallback2<String[]>()
				{
					@Override
					public void run(String[] ret)
					{
						if (ret != null && ret.length == 4)
						{
							try
							{
								String text = ret[0];
								if (StringUtils.isNotNull(text))
								{
									final boolean isFree = ret[1].equals("1");
									int textSize = (int) (stampSpec.row * 2.5);
									DisplayMetrics outMetrics = new DisplayMetrics();
									getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
									textSize = (int) (textSize * outMetrics.scaledDensity);
									File fontFile = null;
									if (StringUtils.isNotNull(ret[2]))
									{
										fontFile = new File(ret[2]);
										if (fontFile.exists() && fontFile.canRead() && fontFile.isFile())
										{
											stampSpec.text = fontFile.getAbsolutePath();
										}
										else
										{
											fontFile = null;
										}
									}
									stampSpec.checked = isFree;
									previewText = ret[3];
									paintView.createTextShape(textShapeStyle, text, textSize, isFree, fontFile);
									return;
								}
							}
							catch (Exception e)
							{
								LogUtil.e(e);
							}
						}
						paintView.resetShapes();
					}
				});
			}
		});
		fontLoadTask.startTask((Void) null);
	}

	/**
	 * Applies the dark theme and the title-less window before super.onCreate and setContentView,
	 * because window features must be requested before content is set. It finishes at once unless
	 * the intent carries all three non-empty file names. It then builds the views, palette and
	 * default tools, hides the save buttons and starts the READ task, whose results may overwrite
	 * the defaults.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		boolean isBlack = AppSettings.getInstance().appTheme == 1;
		if (isBlack)
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paint_main_layout_wrapper);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		if (getIntent() == null || !getIntent().hasExtra("pref_filename") || !getIntent().hasExtra("work_filename") || !getIntent().hasExtra("back_img_filename"))
		{
			finish();
			return;
		}
		prefFilename = getIntent().getStringExtra("pref_filename");
		workFilename = getIntent().getStringExtra("work_filename");
		backImageFilename = getIntent().getStringExtra("back_img_filename");
		if (TextUtils.isEmpty(prefFilename) || TextUtils.isEmpty(workFilename) || TextUtils.isEmpty(backImageFilename))
		{
			finish();
			return;
		}
		history = new ShapeHistory();
		refreshHandler = new RefreshHandler(this);
		buildViews();
		initSwatches();
		initDefaults();
		refreshToolbar();
		saveButton.setVisibility(View.GONE);
		saveAsButton.setVisibility(View.GONE);
		saveLoadTask = new SaveLoadTask(this, TaskMode.READ);
		saveLoadTask.startTask((Void) null);
		// Posted 200 ms after size changes; despite its name it only shows the current value as a
		// toast.
		hideSeekRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (isFinishing())
					return;
				ToastUtil.show(FingerPaint.this, "Size: " + sizeSeekBar.getProgress(), Toast.LENGTH_SHORT);
			}
		};
	}

	/**
	 * Item ids are handleAction codes: 11 brush dialog, 10 eraser, 9 color, 12 undo, 13 redo, 14
	 * clear and 15 shape dialog.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, 11, Menu.NONE, getString(R.string.paint_brush));
		menu.add(Menu.NONE, 10, Menu.NONE, getString(R.string.paint_eraser));
		menu.add(Menu.NONE, 9, Menu.NONE, getString(R.string.paint_color));
		menu.add(Menu.NONE, 12, Menu.NONE, getString(R.string.paint_undo));
		menu.add(Menu.NONE, 13, Menu.NONE, getString(R.string.paint_redo));
		menu.add(Menu.NONE, 14, Menu.NONE, getString(R.string.paint_clear));
		menu.add(Menu.NONE, 15, Menu.NONE, getString(R.string.paint_shape));

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	/**
	 * Shows PreviewDialog for originFile with the back directory's trash and target paths. A
	 * non-empty path returned by the dialog is loaded as the background image (mode 2) if that
	 * file exists.
	 */
	private void setBackImage(File originFile)
	{
		try
		{
			File backImageTempFolder = FingerPaintListActivity.getBackDir();
			File backFile = null;
			File backTrashFile = null;
			if (!originFile.exists() || !originFile.isFile())
			{
				ToastUtil.show(this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
			}
			else
			{
				if (!backImageTempFolder.exists())
					backImageTempFolder.mkdirs();
				backFile = new File(backImageTempFolder, backImageFilename);
				backTrashFile = new File(backImageTempFolder, hiddenSuffix);
				PreviewDialog dlg = new PreviewDialog();
				dlg.showPreview(this, originFile.getAbsolutePath(), backTrashFile.getAbsolutePath(), backFile.getAbsolutePath(), new ResultCallback2<String>()
				{
					@Override
					public void run(String arg)
					{
						onResult(arg);
					}

					public void onResult(String path)
					{
						if (TextUtils.isEmpty(path))
							return;
						File file = new File(path);
						if (file.exists())
							backView.loadBackground(2, file.getAbsolutePath());
					}
				});
			}
		}
		catch (OutOfMemoryError e)
		{
			ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
			LogUtil.e(e);
			DeviceUtil.SystemGc();
		}
		catch (Exception e)
		{
			ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
			LogUtil.e(e);
		}
	}

	/**
	 * Most-recent-first list of up to 10 used brushes for the slide menu. addItem inserts at the
	 * front and drops the oldest entry. It may be called off the main thread, in which case the
	 * list refresh is posted to the UI thread.
	 */
	public class HistoryAdapter extends BaseAdapter
	{
		final int maxCount = 10;
		private Vector items = new Vector();
		private AtomicBoolean changed = new AtomicBoolean(false);
		private LayoutInflater inflater;

		public HistoryAdapter()
		{
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(PaintPair pair)
		{
			synchronized (this)
			{
				items.add(0, pair);
				if (items.size() > maxCount)
					items.remove(items.size() - 1);
				setChanged(true);
				if (Looper.getMainLooper() == Looper.myLooper())
				{
					notifyDataSetChanged();
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (!isFinishing())
								HistoryAdapter.this.notifyDataSetChanged();
						}
					});
				}
			}
		}

		public void setChanged(boolean value)
		{
			changed.set(value);
		}

		@Override
		public int getCount()
		{
			// A pending change flag makes getCount itself request one more notifyDataSetChanged,
			// then clears the flag so the request does not repeat.
			if (changed.get())
			{
				changed.set(false);
				notifyDataSetChanged();
			}
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			if (position >= 0 && position < items.size())
				return items.get(position);
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewGroup itemView;
			if (convertView == null)
				itemView = (ViewGroup) inflater.inflate(R.layout.paint_select_brush_dialog_item, null, false);
			else
				itemView = (ViewGroup) convertView;
			PaintPair pair = (PaintPair) getItem(position);
			if (pair != null)
			{
				TextView titleView = (TextView) itemView.findViewById(R.id.paintTitle);
				SelectBrushView brushView = (SelectBrushView) itemView.findViewById(R.id.paintView);
				View bottomLine = itemView.findViewById(R.id.paintBottomLine);
				titleView.setText(pair.label);
				brushView.setPaintPair(pair);
				bottomLine.setVisibility(View.INVISIBLE);
			}
			return itemView;
		}
	}

	/**
	 * Writes the drawing to file in the background, with the background view when withBackground
	 * is set, and registers it in MediaStore when saveToGallery is set. On success onPostExecute
	 * offers send, cancel or open. saved stays false on any failure, which suppresses that dialog.
	 */
	class ExportTask extends CommonTask<Void, Void, Void>
	{
		ProgressDialog progress;
		boolean stopped = false;
		WeakReference activityRef;
		File file;
		boolean saved = false;
		boolean withBackground = false;

		public ExportTask(FingerPaint act, File file, boolean withBackground)
		{
			activityRef = new WeakReference(act);
			this.file = file;
			this.withBackground = withBackground;
		}

		public void stopTask()
		{
			if (!stopped)
			{
				stopped = true;
				cancel(false);
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (stopped || isCancelled() || activityRef.get() == null || ((FingerPaint) activityRef.get()).isFinishing())
				return;
			String message = getString(R.string.msg_wait_a_moment);
			progress = ProgressDialogX.show((Context) activityRef.get(), "", message, true, true);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			if (stopped || isCancelled())
				return null;

			try
			{
				boolean ret = paintView.exportImage(file, withBackground, backView);
				if (ret)
				{
					if (saveToGallery)
					{
						insertImageRecord(getContentResolver(), file.getName(), file, System.currentTimeMillis(), false, 0);
					}
					saved = true;
				}
			}
			catch (Exception e)
			{
				LogUtil.e(e);
			}
			catch (OutOfMemoryError e)
			{
				LogUtil.e(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (progress != null)
				progress.dismiss();
			if (stopped || isCancelled() || !saved)
				return;

			String title = getString(R.string.menu_item_send);
			final String message = String.format(getString(R.string.msg_do_want_to_send_file), file.getAbsolutePath());
			String yesTitle = getString(R.string.menu_item_send);
			String noTitle = getString(com.dalvero.myedit.R.string.open);

			DialogHelper2.showNeutralDialog(FingerPaint.this, title, message, yesTitle, new Runnable()
			{
				@Override
				public void run()
				{
					if (stopped || isCancelled())
						return;
					ArrayList<File> files = new ArrayList<File>();
					files.add(file);
					Util.sendFileToOtherApp(FingerPaint.this, files, "");
				}
			}, getString(R.string.cancel), new Runnable()
			{
				@Override
				public void run()
				{}
			}, noTitle, new Runnable()
			{
				@Override
				public void run()
				{
					if (!stopped && !isCancelled())
					{
						openImage(file);
					}
				}
			});
		}
	}

	/**
	 * In the save modes it writes the background mode and color, the font settings, pen color,
	 * stroke size and eraser size into the prefFilename preferences. SAVE_ALL also stores the
	 * background image path and saves the canvas as PNG in the work directory. Both save modes
	 * finish the activity afterwards. READ restores the same values and falls back to the default
	 * work and back files when no path was stored.
	 */
	class SaveLoadTask extends CommonTask<Void, Void, Void>
	{
		ProgressDialog progress;
		boolean stopped = false;
		WeakReference activityRef;
		TaskMode mode;
		private int colorMode;
		private String bgImagePath = "";
		private String workPath = "";

		public SaveLoadTask(FingerPaint act, TaskMode mode)
		{
			activityRef = new WeakReference(act);
			this.mode = mode;
		}

		public void stopTask()
		{
			if (!stopped)
			{
				stopped = true;
				cancel(false);
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (stopped || isCancelled() || activityRef.get() == null || ((FingerPaint) activityRef.get()).isFinishing())
				return;
			String message = getString(R.string.msg_wait_a_moment);
			progress = ProgressDialogX.show((Context) activityRef.get(), "", message, true, true);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			if (stopped || isCancelled())
				return null;

			if (mode == TaskMode.SAVE_ALL || mode == TaskMode.SAVE_ONLY_SETTING)
			{
				try
				{
					SharedPreferences customSp = getSharedPreferences(prefFilename, MODE_PRIVATE);
					SharedPreferences.Editor editor = customSp.edit();

					editor.putInt("BK_COLOR_MODE", backView.mode);
					editor.putInt("BK_COLOR", FingerPaint.this.bgColor);
					editor.putString(keyFontFilePath, stampSpec.text);
					editor.putString(keyFontPreviewText, previewText);
					editor.putBoolean(keyFontFreeStyle, stampSpec.checked);
					editor.putInt(keyFontColor, stampSpec.rotation);
					editor.putInt(keyFontSize, stampSpec.row);
					editor.putInt(keyEraseSize, stampSpec.column);

					if (mode == TaskMode.SAVE_ALL)
					{
						editor.putString("BK_IMG_PATH", backView.path);
						File workFolder = FingerPaintListActivity.getWorkDir();
						if (!workFolder.exists())
							workFolder.mkdirs();
						File workFile = new File(workFolder, workFilename);
						// Only a successful write records the work path and sets RESULT_OK; the
						// other settings are applied either way.
						if (saveBitmap(FingerPaint.this, workFile, paintView.baseBitmap, false))
						{
							editor.putString(keyWokFile, workFile.getAbsolutePath());
							setResult(RESULT_OK);
						}
					}
					editor.apply();
				}
				catch (Exception e)
				{
					LogUtil.e(e);
				}
				catch (OutOfMemoryError e)
				{
					LogUtil.e(e);
				}
				return null;
			}

			// READ mode: missing keys keep the current in-memory values as their defaults.
			SharedPreferences customSp = getSharedPreferences(prefFilename, MODE_PRIVATE);
			colorMode = customSp.getInt("BK_COLOR_MODE", 0);
			bgImagePath = customSp.getString("BK_IMG_PATH", "");
			bgColor = customSp.getInt("BK_COLOR", bgColor);
			stampSpec.text = customSp.getString(keyFontFilePath, stampSpec.text);
			previewText = customSp.getString(keyFontPreviewText, previewText);
			stampSpec.checked = customSp.getBoolean(keyFontFreeStyle, stampSpec.checked);
			stampSpec.rotation = customSp.getInt(keyFontColor, stampSpec.rotation);
			stampSpec.row = customSp.getInt(keyFontSize, stampSpec.row);
			stampSpec.column = customSp.getInt(keyEraseSize, stampSpec.column);

			workPath = customSp.getString(keyWokFile, "");
			if (TextUtils.isEmpty(workPath))
			{
				if (StringUtils.isNotNull(workFilename))
				{
					File workFile = new File(FingerPaintListActivity.getWorkDir(), workFilename);
					if (workFile.exists())
						workPath = workFile.getAbsolutePath();
				}
			}
			if (TextUtils.isEmpty(bgImagePath))
			{
				if (StringUtils.isNotNull(backImageFilename))
				{
					File backImgFile = new File(FingerPaintListActivity.getBackDir(), backImageFilename);
					if (backImgFile.exists())
						bgImagePath = backImgFile.getAbsolutePath();
				}
			}

			if (StringUtils.isNotNull(workPath))
			{
				if (paintView != null)
				{
					paintView.setBeforeWorkImg(workPath);
				}
			}

			// Background mode 2 is an image. It is loaded here and again in onPostExecute, and
			// bgColor becomes transparent.
			if (colorMode == 2)
			{
				if (StringUtils.isNotNull(bgImagePath))
				{
					if (backView != null)
					{
						backView.loadBackground(colorMode, bgImagePath);
						bgColor = Color.TRANSPARENT;
					}
				}
			}
			// Reapplying the restored color and tool touches views, so it is posted to the UI
			// thread. Using handleAction with byUser false keeps the drawing unmodified.
			if (!FingerPaint.this.isFinishing())
			{
				runOnUiThread(() ->
				{
					setPenColor(stampSpec.rotation);
					if (stampSpec.alpha == 16)
					{
						applyBrushKind(stampSpec.scale, false);
					}
					else
					{
						handleAction(stampSpec.alpha, false);
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (progress != null)
				progress.dismiss();
			if (stopped || isCancelled())
				return;
			// Saving ends the screen; reading only reloads the background image on the main
			// thread.
			if (mode == TaskMode.SAVE_ALL || mode == TaskMode.SAVE_ONLY_SETTING)
			{
				if (activityRef.get() == null || ((FingerPaint) activityRef.get()).isFinishing())
					return;
				((FingerPaint) activityRef.get()).finish();
			}
			else
			{
				if (backView != null)
				{
					if (colorMode == 2)
					{
						if (StringUtils.isNotNull(bgImagePath))
						{
							if (backView != null)
							{
								backView.loadBackground(colorMode, bgImagePath);
							}
						}
					}
				}
			}
		}
	}

}
