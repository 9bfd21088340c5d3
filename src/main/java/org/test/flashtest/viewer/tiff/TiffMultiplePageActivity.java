/*
 * Shows a multi-page TIFF in a swipeable pager and can export all of its pages into one PDF.
 * onCreate reads the "imagepath" extra, then a background task decodes only the TIFF header to
 * learn the page count, and a fragment adapter then builds one TiffPageFragment per directory.
 * Zoom callbacks post a message to a handler that shows a scale label on that page's fragment and
 * hides it three seconds later. Export goes through a yes/no dialog, a save-location dialog and a
 * second background task that decodes each page downsampled, draws it as a PDF page and then
 * offers to send the file.
 */
package org.test.flashtest.viewer.tiff;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.dalvero.zipperplus.photocalendar.fastloader.GalleryViewPager;
import org.dalvero.zipperplus.photocalendar.fastloader.GalleryListener;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageLoaderThread;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.editor.hex.ui.HexFileSaveDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.Util;

import browser.FileBrowserListener;
import dialog.ResultCallback2;
import pager.FragmentPagerBase;
import tiffpage.TiffPageFragment;
import app.dialog.DialogHelper2;

public class TiffMultiplePageActivity extends MyAppCompatActivity implements GalleryListener, View.OnClickListener {
	private final String tag = TiffMultiplePageActivity.class.getSimpleName();

	/**
	 * Message codes used by UiHandler; PAGE_CHANGED carries the label text in obj and the page
	 * position in arg1, and BUSY_OFF carries only the position in arg1.
	 */
	private static interface Message_What {
		public static final int PAGE_CHANGED = 1;
		public static final int BUSY_OFF = 2;
	}

	/**
	 * The weak reference lets the activity be collected while delayed messages are still queued;
	 * messages are dropped once the activity is gone or finishing.
	 */
	static class UiHandler extends Handler {
		WeakReference activityRef;

		UiHandler(TiffMultiplePageActivity activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TiffMultiplePageActivity activity = (TiffMultiplePageActivity) activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				try {
					switch (msg.what) {
						case Message_What.PAGE_CHANGED:
							// An empty or non-String label is ignored. setPageBusy(true) first
							// removes any queued BUSY_OFF, so only the BUSY_OFF scheduled next
							// stays pending. For example, a zoom to 1.5 shows "x1.5" on that page
							// and hides it 3000 ms later.
							if (msg.obj instanceof String && !TextUtils.isEmpty((String) msg.obj)) {
								activity.showPageMessage((String) msg.obj, msg.arg1);
								activity.setPageBusy(true, msg.arg1);
								sendMessageDelayed(obtainMessage(Message_What.BUSY_OFF, msg.arg1, 0), 3000);
							}
							break;
						case Message_What.BUSY_OFF:
							activity.setPageBusy(false, msg.arg1);
							break;
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}

	private File imageFile;
	private GalleryViewPager viewPager;
	private TextView infoText;
	private TextView pageText;
	private int currentPage = 0;
	/**
	 * Longest-side limit passed to every page fragment; raised to 1600 in onCreate when DeviceUtil
	 * reports more than 50 of available RAM.
	 */
	private int maxDimension = 1024;

	private PageAdapter pageAdapter;

	private File tempDir;

	private DecodeBoundsTask decodeTask;
	private PdfExportTask pdfTask;

	private FloatingActionButton pdfFab;

	private UiHandler handler;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tiff_multiple_page_activity);

		String imagePath = "";
		try {
			if (getIntent() != null && getIntent().hasExtra("imagepath")) {
				imagePath = getIntent().getStringExtra("imagepath");
			}
			// With no path there is nothing to show, so the activity closes before any view or
			// task is set up.
			if (TextUtils.isEmpty(imagePath)) {
				finish();
				return;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}

		imageFile = new File(imagePath);
		if (!imageFile.exists()) {
			finish();
			return;
		}

		viewPager = (GalleryViewPager) findViewById(R.id.gallery);
		this.infoText = (TextView) findViewById(R.id.infoTv);
		this.pageText = (TextView) findViewById(R.id.pageTv);
		this.pdfFab = (FloatingActionButton) findViewById(R.id.pdfFab);

		this.pdfFab.setOnClickListener(this);

		this.viewPager.setContainer(this);
		this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Shows a one-based label, e.g. position 0 of 5 pages gives "( 1/5 )".
				pageText.setText("( " + (position + 1) + "/" + pageAdapter.getCount() + " )");
			}
		});

		ImageViewerApp app = ImageViewerApp.getInstance();
		if (app != null) {
			long availableRam = DeviceUtil.readAailableRam(app);
			if (availableRam > 50)
				maxDimension = 1600;
		}

		// The decode task starts before the handler exists; onZoomChanged checks handler for null
		// for that reason.
		decodeTask = new DecodeBoundsTask();
		decodeTask.startTask(imageFile);

		handler = new UiHandler(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// stopTask sets the tasks' stopped flag, so a later onPostExecute returns without touching
		// the views of a destroyed activity.
		if (decodeTask != null)
			decodeTask.stopTask();

		if (pdfTask != null)
			pdfTask.stopTask();

		// The handler is not created when onCreate finished early
		if (handler != null) {
			handler.removeMessages(Message_What.PAGE_CHANGED);
			handler.removeMessages(Message_What.BUSY_OFF);
			handler = null;
		}
	}

	/**
	 * Decodes only the bounds of the file (inJustDecodeBounds) so that outDirectoryCount yields
	 * the page count without decoding pixels; a non-cancelable spinner covers the wait.
	 */
	class DecodeBoundsTask extends CommonTask<File, Void, Void> {
		protected boolean stopped = false;
		private TiffBitmapFactory.Options decodeOptions = new TiffBitmapFactory.Options();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(getString(R.string.msg_wait_a_moment), false);
		}

		@Override
		protected Void doInBackground(File... params) {
			return decodeBounds(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (shouldStop())
					return;

				dismissProgress();

				int totalPages = decodeOptions.outDirectoryCount;
				// A count of zero, e.g. when the decode threw, leaves the pager without an adapter
				// and therefore empty.
				if (totalPages > 0) {
					pageAdapter = new PageAdapter(getSupportFragmentManager(), decodeOptions, totalPages);
					viewPager.setAdapter(pageAdapter);
				}
			} finally {
				stopped = true;
				// The adapter keeps its own reference to these options, so nulling only drops the
				// task's field.
				decodeOptions = null;
			}
		}

		/**
		 * Safe to call twice; cancel(false) does not interrupt a decode already running.
		 */
		public void stopTask() {
			if (!stopped) {
				stopped = true;
				cancel(false);
			}
		}

		private boolean shouldStop() {
			return stopped || isCancelled();
		}

		protected Void decodeBounds(File... params) {
			try {
				if (shouldStop())
					return null;

				decodeOptions.inJustDecodeBounds = true;
				// Decodes the imageFile field of the activity; the params passed to the task are
				// not read.
				TiffBitmapFactory.decodeFile(imageFile, decodeOptions);
			} catch (Exception e) {
				LogUtil.e(e);
			}

			return null;
		}
	}

	/**
	 * fragments tracks the live fragment of each position: filled in instantiateItem and cleared
	 * in destroyItem, so getFragment returns null for pages the pager has not instantiated or has
	 * already destroyed.
	 */
	private class PageAdapter extends FragmentPagerBase {
		public boolean dirty = false;
		public int position = 0;
		private int pageCount = 0;

		private SparseArray fragments = new SparseArray();
		private HashMap pageIndexMap = new HashMap(); // key : page, value : pageIndex
		private TiffBitmapFactory.Options options;

		public PageAdapter(FragmentManager fm, TiffBitmapFactory.Options options, int pageCount) {
			super(fm);
			this.options = options;
			this.pageCount = pageCount;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			fragments.remove(position);

			super.destroyItem(collection, position, view);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		public Fragment getFragment(int pos) {
			return (Fragment) fragments.get(pos);
		}

		@Override
		public Fragment getItem(int position) {
			// -1 is passed when onPageIndexChanged has not yet recorded a mapping for this
			// position.
			Integer pageIndexInteger = (Integer) pageIndexMap.get(position);
			int pageIndex = pageIndexInteger != null ? pageIndexInteger : -1;

			// Each fragment is given the result of clone() rather than the options object shared
			// by the adapter.
			TiffBitmapFactory.Options options2 = (TiffBitmapFactory.Options) options.clone();
			return TiffPageFragment.newInstance(TiffMultiplePageActivity.this, options2, position, pageIndex, imageFile.getAbsolutePath(), maxDimension);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Whatever fragment super returns is recorded, so showPageMessage and setPageBusy can
			// reach it by position.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}

		public void setPageMapping(int pageIndex, int page) {
			// Positions outside 0..pageCount-1 are ignored; a later call for the same position
			// overwrites the stored index.
			if (page >= 0 && page < pageCount) {
				pageIndexMap.put(page, pageIndex);
			}
		}
	}

	/**
	 * action is stored as the current page and used as the page index, while extra is used as the
	 * pager position of the mapping.
	 */
	@Override
	public void onPageIndexChanged(int action, int extra) {
		currentPage = action;

		if (pageAdapter != null) {
			pageAdapter.setPageMapping(action, extra);
		}

	}

	@Override
	public ImageLoaderThread nextLoader() {
		return null;
	}

	@Override
	public void onZoomChanged(float whichScale, int page) {
		if (handler != null) {
			// Rounds a positive scale to the nearest tenth: 1.46 gives (int)(1.51 * 10) = 15, so
			// 1.5; 1.44 gives (int)14.9 = 14, so 1.4.
			float ratio = ((int) ((whichScale + 0.05) * 10.0)) / 10.0f;
			// Clearing both codes makes quick successive zooms collapse into one label for the
			// latest scale, and keeps an older BUSY_OFF from hiding it early.
			handler.removeMessages(Message_What.PAGE_CHANGED);
			handler.removeMessages(Message_What.BUSY_OFF);
			Message msg = handler.obtainMessage(Message_What.PAGE_CHANGED, "x" + ratio);
			msg.arg1 = page;
			handler.sendMessage(msg);
		}
	}

	private void showPageMessage(String msg, int page) {
		TiffPageFragment fragment = getPageFragment(page);
		if (fragment != null) {
			fragment.showMessage(msg);
		}
	}

	private void setPageBusy(boolean busy, int page) {
		// Called with true and with false, it first cancels any scheduled BUSY_OFF.
		handler.removeMessages(Message_What.BUSY_OFF);
		TiffPageFragment fragment = getPageFragment(page);
		if (fragment != null) {
			fragment.setMessageVisible(busy);
		}
	}

	/**
	 * Returns null when the adapter is not set yet, the page is not instantiated, or the cast
	 * fails (logged).
	 */
	private TiffPageFragment getPageFragment(int page) {
		TiffPageFragment fragment = null;
		try {
			PageAdapter ad = pageAdapter;

			if (ad != null) {
				fragment = (TiffPageFragment) ad.getFragment(page);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return fragment;
	}

	/**
	 * Nulls the field so the next showProgress builds a fresh dialog.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				LogUtil.e(e);
			}
			progressDialog = null;
		}

	}

	private void saveAsPdf() {
		try {
			boolean canWork = true;

			if (!imageFile.exists()) {
				canWork = false;
			}

			if (canWork) {
				// Falls back to a "Temp" folder on external storage unless a previous save left an
				// existing folder in tempDir.
				if (tempDir == null || !tempDir.exists()) {
					tempDir = new File(Environment.getExternalStorageDirectory() + "/Temp");
					if (!tempDir.exists()) {
						tempDir.mkdirs();
					}
				}

				String tmpName = FileUtil.splitNameAndExtension(imageFile)[0];
				// ".pdf" is passed for the uniqueness check and then appended to the returned base
				// name.
				String newFileName = FileUtil.getUniqueFileName(tmpName, ".pdf", tempDir);

				newFileName += ".pdf";
				File targetFile = new File(tempDir, newFileName);

				final ResultCallback2 resultCallback = new ResultCallback2() {
					@Override
					public void run(Object r) {
						String retArray[] = (String[]) r;
						// The save dialog result is expected as a one-element String array holding
						// the chosen path; anything else cancels the export.
						if (retArray == null || retArray.length != 1)
							return;
						try {

							final File targetFile = new File(retArray[0]);
							if (targetFile.getParentFile() != null && targetFile.getParentFile().isDirectory()) {
								// Remembering the folder makes the next export default to where
								// the user last saved.
								tempDir = targetFile.getParentFile();
							}
							// An existing target triggers a yes/no question first; the export runs
							// only on a yes while the activity is not finishing.
							if (targetFile.exists()) {

								ResultCallback2 resultCallback = new ResultCallback2() {
									@Override
									public void run(Object result) {
										confirm((Boolean) result);
									}

									public void confirm(Boolean r) {
										if (r != null && r && !isFinishing()) {
											startPdfExport(imageFile, targetFile);
										}
									}
								};

								DialogHelper2.showYesNoDialog(TiffMultiplePageActivity.this, getString(R.string.confirm),
										getString(R.string.recyclebin_move_type_when_exist), resultCallback);
							} else {
								startPdfExport(imageFile, targetFile);
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				};

				HexFileSaveDialog.createAndShow(TiffMultiplePageActivity.this, getString(R.string.save_to_pdf), targetFile.getAbsolutePath(),
						14,
						getString(com.dalvero.myedit.R.string.save), true, resultCallback);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	public void onClick(View v) {
		// The button first asks for confirmation; only a yes leads on to the save dialog in
		// saveAsPdf.
		if (pdfFab == v) {
			ResultCallback2 resultCallback = new ResultCallback2() {

				@Override
				public void run(Object result) {
					confirm((Boolean) result);
				}

				public void confirm(Boolean r) {
					if (r != null && r && !isFinishing()) {
						saveAsPdf();
					}
				}
			};
			DialogHelper2.showYesNoDialog(this, getString(R.string.confirm), getString(R.string.tiff_confirm_save_to_pdf),
					resultCallback);
		}
	}

	/**
	 * Does nothing while a dialog is already held, so the earlier message stays.
	 */
	private void showProgress(String msg, boolean cancelable) {
		if (progressDialog == null) {
			progressDialog = ProgressDialogX.createProgressDialog(TiffMultiplePageActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(cancelable);
			progressDialog.show();
		}
	}

	/**
	 * Expects exactly two params, the source TIFF and the target PDF; outputFile is set only after
	 * a non-empty file was written.
	 */
	class PdfExportTask extends CommonTask<File, Void, Void> {
		private final int maxWidth = 1024;
		private final int maxHeight = 1024;

		private boolean stopped = false;
		private File outputFile;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(getString(R.string.msg_wait_a_moment), true);
		}

		@Override
		protected Void doInBackground(File... params) {
			return exportInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (shouldStop())
					return;

				dismissProgress();

				// Only a written, non-empty PDF leads to the offer to send it to another app.
				if (outputFile != null && outputFile.exists() && outputFile.length() > 0) {
					String msg = String.format(getString(R.string.msg_do_want_to_send_file), outputFile.getAbsolutePath());
					ResultCallback2 resultCallback = new ResultCallback2() {
						@Override
						public void run(Object r) {
							confirm((Boolean) r);
						}

						public void confirm(Boolean r) {
							if (r && !isFinishing()) {
								ArrayList<File> fileList = new ArrayList<File>();
								fileList.add(outputFile);
								Util.sendFileToOtherApp(TiffMultiplePageActivity.this, fileList, "");
							}
						}
					};
					DialogHelper2.showBooleanConfirmDialog(TiffMultiplePageActivity.this, getString(R.string.convert_completed), msg,
							false, resultCallback);
				}
			} finally {
				stopped = true;
			}
		}

		public void stopTask() {
			if (!stopped) {
				stopped = true;
				cancel(false);
			}
		}

		private boolean shouldStop() {
			// Unlike the decode task, export also stops once the activity is finishing.
			return stopped || isCancelled() || isFinishing();
		}

		private void exportPdf(File imageFile, File pdfFile) {
			TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A bounds-only decode gives the directory count that drives the page loop.
			TiffBitmapFactory.decodeFile(imageFile, options);

			int totalPages = options.outDirectoryCount;
			if (totalPages > 0) {
				PdfDocument pdfDocument = new PdfDocument();
				Bitmap bitmap = null;
				PdfDocument.PageInfo pageInfo = null;
				PdfDocument.Page page = null;
				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setDither(true);
				paint.setFilterBitmap(true);
				paint.setAntiAlias(true);
				for (int i = 0; i < totalPages; i++) {
					// Cancellation is checked between pages; the document is closed and nothing is
					// written.
					if (shouldStop()) {
						pdfDocument.close();
						return;
					}

					// Selects the directory for this page before reading its size.
					options.inDirectoryNumber = i;
					TiffBitmapFactory.decodeFile(imageFile, options);

					int realWidth = options.outWidth;
					int realHeight = options.outHeight;
					int sampleSize = 1;
					// The sample size doubles while both half-dimensions divided by it still
					// exceed 1024. For 4000x3000 the halves are 2000x1500: at 1 both exceed,
					// giving 2; at 2 the height 750 no longer does, so the page decodes at
					// 2000x1500. For 3000x1000 the half height 500 never exceeds, so it stays 1.
					if (realWidth > maxWidth || realHeight > maxHeight) {
						int halfHeight = realHeight / 2;
						int halfWidth = realWidth / 2;
						while ((halfHeight / sampleSize) > maxHeight && (halfWidth / sampleSize) > maxWidth) {
							sampleSize *= 2;
						}
					}
					// Decode bitmap with inSampleSize set
					options.inJustDecodeBounds = false;
					options.inSampleSize = sampleSize;
					options.inAvailableMemory = 20000000;

					bitmap = TiffBitmapFactory.decodeFile(imageFile, options);
					if (bitmap != null && !bitmap.isRecycled()) {
						// Each PDF page matches the decoded bitmap's pixel size and is numbered
						// from zero; a page whose decode returns null is skipped, so the PDF can
						// have fewer pages than the TIFF.
						pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), i).create();
						page = pdfDocument.startPage(pageInfo);
						page.getCanvas().drawBitmap(bitmap, 0, 0, paint);
						pdfDocument.finishPage(page);
					}
				}

				// A stop requested during the last page still prevents the file from being
				// written.
				if (shouldStop()) {
					pdfDocument.close();
					return;
				}

				try {
					// The stream is closed even when writeTo fails, and the document is closed in
					// the outer finally on every path.
					FileOutputStream fos = new FileOutputStream(pdfFile);
					try {
						pdfDocument.writeTo(fos);
					} finally {
						fos.close();
					}

					if (pdfFile.exists() && pdfFile.length() > 0) {
						// The listener is told about the new file, and outputFile is set, only for
						// a non-empty result.
						FileBrowserListener.onFileCreated(pdfFile.getAbsolutePath());
						outputFile = pdfFile;
					}
				} catch (FileNotFoundException e) {
					LogUtil.e(e);
				} catch (IOException e) {
					LogUtil.e(e);
				} finally {
					pdfDocument.close();
				}
			}
		}

		protected Void exportInBackground(File... params) {
			if (shouldStop())
				return null;

			// Any other argument count exports nothing.
			if (params != null && params.length == 2) {
				exportPdf(params[0], params[1]);
			}
			return null;
		}
	}

	private void startPdfExport(File originalFile, File targetFile) {
		// Stops an export already running, whose onPostExecute then returns early, before starting
		// the new one.
		if (pdfTask != null) {
			pdfTask.stopTask();
		}

		pdfTask = new PdfExportTask();
		pdfTask.startTask(originalFile, targetFile);
	}
}
