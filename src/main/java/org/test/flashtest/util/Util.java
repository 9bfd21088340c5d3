package org.test.flashtest.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUriExposedException;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import belviren.ChooserActivityEx;

import androidx.core.app.ActivityOptionsCompat;

import io.reactivex.rxjava3.core.Single;

import binxml.BinaryXmlPrinter;

import codeoptions.ConverterOptions;

import codeparser.CodeDocument;
import codeparser.CodeParser;

import codewriter.DefaultDocumentWriter;
import codewriter.DocumentWriter;

import app.filedata.FileTypes;
import settings.AppSettings;

import app.dialog.DialogHelper2;

import panel.FolderSaveState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.sellatec.appmgr.db.UserDefineAppModel;
import org.sellatec.appmgr.db.UserDefineAssociateAppDao;
import org.sellatec.appmgr.db.UserDefineAssociateAppDbController;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.HistoryActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.viewer.AniImageViewerFastActivity;
import org.test.flashtest.viewer.LocalWebViewActivity;
import org.test.flashtest.viewer.SwfWebViewActivity;
import org.test.flashtest.viewer.text.LongText.ActText;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import prefs.AppPrefs;
import prefs.StoragePaths;

import io.reactivex.rxjava3.schedulers.Schedulers;

public class Util {


	/**
	 * Lowercase extensions that isSupportedCodeFile treats as source code. The array must stay
	 * sorted in ascending String order, because lookups use binarySearch; an entry added out of
	 * order can make lookups for other entries miss.
	 */
	private static String[] gsortedTxtExtArr = {"asp","c","cpp","cs","css","h","java","js","jsp",
		"kt",	"php","swift"};

	/**
	 * Null until the first isX86Cpu call, which fills it once and reuses it afterwards.
	 */
	private static AtomicBoolean gIsX86Cpu = null;

	/**
	 * Builds an Intent for the system app-details settings screen, addressed by a "package:" URI
	 * built from pkgName. The Intent is returned without being started.
	 */
	public static Intent getSettingIntentFoPackage(String pkgName) {
		Intent i = new Intent();
		i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.setData(Uri.fromParts("package", pkgName, null));
		return i;
	}

	/** 설정된 언어 번호에 맞는 Locale로 리소스 설정을 변경함. 0이면 시스템 기본값 사용. */
	public static void changeLanguage(ContextWrapper wrapper) {
		// Value 0 leaves the current resources untouched, and so does any value outside 1 to 16,
		// because the default case leaves locale null.
		if(AppSettings.getInstance().languageType == 0) {
			return;
		}
		Locale locale;
		switch(AppSettings.getInstance().languageType) {
			case 1:
				locale = Locale.CHINESE;
				break;
			case 2:
				locale = Locale.FRENCH;
				break;
			case 3:
				locale = Locale.GERMAN;
				break;
			case 4:
				locale = new Locale("el");
				break;
			case 5:
				locale = new Locale("in");
				break;
			case 6:
				locale = new Locale("it");
				break;
			case 7:
				locale = Locale.JAPANESE;
				break;
			case 8:
				locale = Locale.KOREAN;
				break;
			case 9:
				locale = new Locale("ms");
				break;
			case 10:
				locale = new Locale("es", "ES");
				break;
			case 11:
				locale = new Locale("pt");
				break;
			case 12:
				locale = new Locale("ru");
				break;
			case 13:
				locale = new Locale("pl");
				break;
			case 14:
				locale = new Locale("th");
				break;
			case 15:
				locale = Locale.US;
				break;
			case 16:
				locale = new Locale("vi");
				break;
			default:
				locale = null;
				break;
		}
		if(locale != null) {
			try {
				Configuration config = new Configuration();
				config.locale = locale;
				// Sets the JVM default as well, so Locale-dependent formatting elsewhere in the
				// process follows the chosen language, not only resource lookup.
				Locale.setDefault(locale);
				wrapper.getBaseContext().getResources()
					.updateConfiguration(config, wrapper.getResources().getDisplayMetrics());
			} catch(Exception e) {
				LogUtil.e(e);
			}
		}
	}

	public static String[] concatStrArrays(String[] first, String[] second) {
		// Either argument being null throws NullPointerException on length. Two empty arrays give
		// an empty result.
		String[] result = new String[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	public static void runHtmlViewer(Context context, File file, boolean isRecentFile) {
		Intent htmlViewActi = new Intent(context, LocalWebViewActivity.class);
		htmlViewActi.setDataAndType(Urix.fromFile(file, htmlViewActi), "text/html");
		// NEW_TASK lets this start from a non-Activity context such as the application.
		htmlViewActi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A failed start throws before __saveDb, so a file that never opened is not recorded as
		// recent.
		context.startActivity(htmlViewActi);
		if(isRecentFile)
			__saveDb(file);
	}

	public static void runSwfViewer(Context context, File file, boolean isRecentFile) {
		Intent swfViewActi = new Intent(context, SwfWebViewActivity.class);
		swfViewActi.setDataAndType(Urix.fromFile(file, swfViewActi), "application/x-shockwave-flash");
		swfViewActi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(swfViewActi);
		if(isRecentFile)
			__saveDb(file);
	}

	/**
	 * Routes HTML through the generic chooser path, not runHtmlViewer.
	 */
	public static void startHtmlViewer(Context context, File file, boolean isRecentFile) {
		startRelativeViewer(context, file, isRecentFile);
	}

	public static void startSwfViewer(Context context, File file, boolean isRecentFile) {
		// While the notice setting is on, the user first sees the notice dialog, which then either
		// opens the market or runs the viewer.
		if(AppSettings.getInstance().showFlashNotice) {
			showDlgForNoInstallFlash(context, file, isRecentFile);
		} else {
			runSwfViewer(context, file, isRecentFile);
		}
	}

	public static void showDlgForNoInstallFlash(final Context context, final File swfFile, final boolean isRecentFile) {
		final Dialog dlg = new Dialog(context);
		// The window feature must be requested before setContentView, or Android rejects the
		// request.
		dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		dlg.setContentView(R.layout.noinstall_flash_dlg);
		int infoRid = DialogHelper2.getInfoIcon(0);
		// Light themes use icon variant 2 instead of variant 0 so the icon stays visible.
		if(ThemeUtil.isUsingLightTheme(context)) {
			infoRid = DialogHelper2.getInfoIcon(2);
		}
		dlg.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, infoRid);
		dlg.setTitle(R.string.notice_caption);

		final CheckBox noMoreSeeCB = (CheckBox) dlg.findViewById(R.id.noMoreSeeCB);
		Button goMarketBtn = (Button) dlg.findViewById(R.id.goMarketBtn);
		goMarketBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//do not show again
				if(noMoreSeeCB.isChecked()) {
					// Writes both the stored preference and the in-memory setting, so the current
					// session stops showing the notice as well as later launches.
					AppPrefs.getInstance().setNoFlashDialog(context, false);
					AppSettings.getInstance().showFlashNotice = false;
				}
				// Dismissed before the market opens so the dialog is not left behind the new
				// activity.
				dlg.dismiss();

				Uri adobe_market_uri = Uri.parse("market://details?id=com.adobe.flashplayer");
				Intent market_intent = new Intent(Intent.ACTION_VIEW, adobe_market_uri);

				try {
					// NO_HISTORY keeps the market screen out of the back stack once the user
					// leaves it.
					market_intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					context.startActivity(market_intent);
				} catch (ActivityNotFoundException e) {
					ToastUtil.show(context, e);
				}
			}
		});

		Button ignoreBtn = (Button) dlg.findViewById(R.id.ignoreBtn);
		ignoreBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//do not show again
				if(noMoreSeeCB.isChecked()) {
					AppPrefs.getInstance().setNoFlashDialog(context, false);
					AppSettings.getInstance().showFlashNotice = false;
				}

				// The viewer starts before dismiss, and it runs whether or not the checkbox was
				// ticked.
				Util.runSwfViewer(context, swfFile, isRecentFile);
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	protected static String getDisplayFileSize(long len) {
		String str = null;
		// Sizes below 1024 print as a whole count with "Byte". Larger ones are divided and rounded
		// to two decimals, e.g. 1536 gives 1536/1024 = 1.5, times 100 = 150, rounded and divided
		// by 100.0 gives "1.5KB".
		if(len < 1024) {
			str = String.valueOf(len)+"Byte";
		} else if(len > 1024 && len < 1024*1024) {
			str = String.valueOf(Math.round((double)len/(1024) * 100)/100.0) + "KB";
		} else {
			str = String.valueOf(Math.round((double)len/(1024*1024) * 100)/100.0) + "MB";
		}
		return str;
	}

	public static void startTxtViewer(Context context, File file, boolean isRecentFile) {
		// When the internal text viewer is turned off, the file goes to the external chooser.
		// Otherwise it opens directly in ActText with codefile false.
		if(!AppSettings.getInstance().openWithText) {
			startRelativeViewer(context, file, isRecentFile);
		} else {
			Intent i = new Intent(context, ActText.class);
			i.setData(Urix.fromFile(file, i));

			i.putExtra("codefile", false);
			i.putExtra("orgfile", file.getAbsolutePath());
			context.startActivity(i);
			if(isRecentFile)
				__saveDb(file);
		}
	}

	public static void startCodeViewer(final Context context1, final File file1, final String encName1, final boolean isRecentFile1) {
		try {
			// The callable runs on an I/O thread and the result is delivered on the main thread,
			// so parsing and writing never block the UI while startActivity still runs where it
			// must.
			Single.fromCallable(
				new Callable<Object>()	{
					@Override
					public Object call() throws Exception {
						ConversionResult ret = null;
						boolean isConverted = false;
						File outFile = null;
						String outEnc = "UTF-8";
						boolean isCsFile = false;
						String codeFileEncName = encName1;
						String extName = file1.getName().toLowerCase();
						int idx = extName.lastIndexOf('.');
						// Only a dot that has something after it counts, so "Main." or "Makefile"
						// leave isCsFile false.
						if(idx >= 0 && idx < extName.length()-1) {
							extName = extName.substring(idx+1);
							if(extName.equals("cs")) {
								isCsFile = true;
							}
						}

						UnicodeReader reader = null;
						OutputStreamWriter writer = null;
						try {
							reader = new UnicodeReader(new FileInputStream(file1), codeFileEncName);
							// A ".cs" file selects parser mode 1; every other name uses mode 0.
							CodeDocument doc = new CodeParser(isCsFile==true ? 1 :0).parse(reader);
							DocumentWriter docWriter = new DefaultDocumentWriter();

							File fileDir = new File(StoragePaths.tempViewDir);
							// Creates the temp folder when missing and fails with a message when
							// it cannot be created or written; that exception reaches the error
							// callback below, which opens the original file instead.
							if(!fileDir.exists() && !fileDir.mkdirs()) {
								throw new Exception("cannot create directory: " + fileDir.getPath());
							} else if(!fileDir.canWrite()) {
								throw new Exception("missing permission to write to " + fileDir.getPath());
							}

							// Drops a .nomedia marker before writing, so the media scanner skips
							// the generated files.
							createFileForPreventScan(fileDir);
							// Each call creates a new uniquely named temp file, so concurrent
							// conversions never overwrite each other's output.
							outFile = File.createTempFile("datafile", "", fileDir);
							writer = new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8");

							docWriter.write(doc, ConverterOptions.defaults(), writer);
							isConverted = true;
						} catch(OutOfMemoryError oom) {
							LogUtil.e(oom);
							DeviceUtil.SystemGc();
						} finally {
							// Both streams are closed on every path, and close failures are
							// ignored so they cannot replace the real outcome.
							if(reader != null) {
								try { reader.close(); } catch(IOException e) { }
							}
							if(writer != null) {
								try { writer.close(); } catch(IOException e) { }
							}
						}
						ret = new ConversionResult(isConverted, outFile, outEnc);
						return ret;
					}							
				})
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				v -> {
					ConversionResult cret = (ConversionResult) v;

					Intent i = new Intent(context1, ActText.class);
					Uri dataUri = null;
					// The converted temp file is shown only when conversion finished. Otherwise
					// the original file is shown, with codefile false so the viewer treats it as
					// plain text.
					if(cret.convertedOk && cret.outFile != null) {
						dataUri = Urix.fromFile(cret.outFile, i); 

					} else {
						dataUri = Urix.fromFile(file1, i);
					}
					i.setData(dataUri);
					i.putExtra("encoding", cret.encoding);
					// An absent encoding is passed as an empty string, so the viewer always
					// receives a non-null codeFileEnc.
					i.putExtra("codeFileEnc", (encName1 == null ? "" : encName1));
					i.putExtra("codefile", cret.convertedOk);
					i.putExtra("orgfile", file1.getAbsolutePath());
					context1.startActivity(i);
					if(isRecentFile1)
						__saveDb(file1);
				},
				t -> {
					// Error path: any throwable that escaped the callable, such as a non-writable
					// temp folder. The original file opens with the caller's encoding, after a
					// toast when the error has a message.
					LogUtil.e(t);
					if(t instanceof OutOfMemoryError)
						DeviceUtil.SystemGc();
					if(t.getMessage() != null)
						ToastUtil.show(context1, t.getMessage(), Toast.LENGTH_SHORT);

					Intent i = new Intent(context1, ActText.class);
					i.setData(Urix.fromFile(file1, i));
					i.putExtra("encoding", encName1);
					i.putExtra("codeFileEnc", (encName1 == null ? "" : encName1));
					i.putExtra("codefile", false);
					i.putExtra("orgfile", file1.getAbsolutePath());
					context1.startActivity(i);
					if(isRecentFile1)
						__saveDb(file1);
				}
			);
		} catch (Exception e) {
			LogUtil.e(e);
			if(e.getMessage() != null)
				ToastUtil.show(context1, e.getMessage(), Toast.LENGTH_SHORT);
		}
	}

	public static void saveFolderOpen(final File folder)
	{
		Runnable task = new Runnable() {
			@Override
			public void run()
			{
				try
				{
					// The refresh flag is set before the insert, so a reader that sees the new
					// folder has also been told to reload.
					FolderSaveState.needRefresh = true;
					ImageViewerApp.getMainDb().getFolderHistory().addFolder(folder);
				}
				catch (Exception e)
				{
					LogUtil.e(e);
				}
			}
		};

		// Runs on the app's task queue, so the database write stays off the caller's thread;
		// failures are only logged.
		ImageViewerApp.getTaskQueue().post(task);
	}
	
	/**
	 * Immutable result handed from the I/O thread to the main-thread callback: whether conversion
	 * succeeded, the output file (null when the temp file was never created), and the encoding to
	 * read it with.
	 */
	private static class ConversionResult {
		final boolean convertedOk;
		final File outFile;
		final String encoding;
		ConversionResult(boolean convertedOk, File outFile, String encoding) {
			this.convertedOk = convertedOk;
			this.outFile = outFile;
			this.encoding = encoding;
		}
	}	

	public static void startExternalTxtViewer(Context context, File file, int fileType, boolean isRecentFile) {
		Intent txtVIntent = new Intent(Intent.ACTION_VIEW);
		String type = null;
		// 파일 종류별로 mime type을 구체적으로 지정함.
		switch(fileType) {
			case 96:
			case 97:
				type = "text/txt";
				break;
			case 101:
				type = "application/msword";
				break;
			case 102:
				type = "application/vnd.ms-powerpoint";
				break;
			case 103:
				type = "application/vnd.ms-excel";
				break;
			case 104:
				type = "application/haansofthwp";
				break;
			// File types not listed above return without any action or message.
			default: {
				// do nothing
				return;
			}
		}
		txtVIntent.setDataAndType(Urix.fromFile(file, txtVIntent), type);
		txtVIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		boolean start = true;

		// Type 96 skips the own-package check and is started directly. Every other listed type is
		// diverted to a market search when only this app would handle it.
		if(fileType != 96) {
			if(__isIntentOpenWithOnlyZipper(txtVIntent)) {
				ToastUtil.show(context, R.string.msg_no_found_launcher);
				start = false;
				String extName = FileUtil.getExtension(file);
				// With no extension, the toast is shown but no search is made, and nothing opens.
				if(StringUtils.isNotNull(extName)) {
					searchInPlayStore(context, extName);
				}
			}
		}

		if(start)
		{
			try {
				context.startActivity(txtVIntent);
				if(isRecentFile)
					__saveDb(file);
			} catch (ActivityNotFoundException e) {
				ToastUtil.show(context, R.string.msg_no_found_launcher);
				LogUtil.e(e);
				String extName = FileUtil.getExtension(file);
				if(StringUtils.isNotNull(extName))
				{
					searchInPlayStore(context, extName);
				}
			}
		}
	}

	/**
	 * Returns the same internal text-viewer Intent that startInternalTxtViewer starts, plus
	 * ACTION_VIEW and NEW_TASK, without starting it or recording the file.
	 */
	public static Intent getInternalTxtViewer(Context context, File file) {
		Intent i = new Intent(context, ActText.class);
		i.setData(Urix.fromFile(file, i));
		i.putExtra("codefile", false);
		i.putExtra("orgfile", file.getAbsolutePath());
		i.setAction(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return i;
	}

	public static void sleepIgnoreInterupt(long millis) {
		// The InterruptedException is swallowed, so the sleep may end early and the thread's
		// interrupted status is left cleared.
		try { Thread.sleep(millis); } catch(InterruptedException ignored) {}
	}

	public static void startAudio(Context context, File file, boolean isRecentFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Urix.fromFile(file, intent), "audio/*");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			/** 사용자가 선택한 오디오파일을 zipper+7만 실행이 가능한 경우 추천 플레이 스토어로 이동
			 * 설치해서 오디오파일 재생이 가능하게 유도함 */
			if(__isIntentOpenWithOnlyZipper(intent)) {
				ToastUtil.show(context, R.string.msg_no_found_launcher);
				String extName = FileUtil.getExtension(file);
				if(StringUtils.isNotNull(extName)) {
					searchInPlayStore(context, extName);
				}
			} else {
				// An app the user bound to this extension takes priority. The generic audio Intent
				// is started only when that lookup does not launch anything.
				if(!__startActivityWithUserDefineDB(context, file))
					context.startActivity(intent);
				if(isRecentFile)
					__saveDb(file);
			}
		} catch (ActivityNotFoundException e) {
			ToastUtil.show(context, R.string.msg_no_found_launcher);
			LogUtil.e(e);
			String extName = FileUtil.getExtension(file);
			if(StringUtils.isNotNull(extName)) {
				searchInPlayStore(context, extName);
			}
		}
	}

	public static void startVideo(Context context, File file, boolean isRecentFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Urix.fromFile(file, intent), "video/*");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			/** 사용자가 선택한 동영상파일을 zipper+7만 실행이 가능한 경우 추천 플레이 스토어로 이동
			 * 설치해서 동영상파일 재생이 가능하게 유도함 */
			if(__isIntentOpenWithOnlyZipper(intent)) {
				ToastUtil.show(context, R.string.msg_no_found_launcher);
				String extName = FileUtil.getExtension(file);
				if(StringUtils.isNotNull(extName)) {
					searchInPlayStore(context, extName);
				}
			} else {
				if(!__startActivityWithUserDefineDB(context, file))
					context.startActivity(intent);
				if(isRecentFile)
					__saveDb(file);
			}
		} catch(ActivityNotFoundException e) {
			ToastUtil.show(context, R.string.msg_no_found_launcher);
			LogUtil.e(e);
			String extName = FileUtil.getExtension(file);
			if(StringUtils.isNotNull(extName)) {
				searchInPlayStore(context, extName);
			}
		} catch(Exception e) {
			LogUtil.e(e);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && e instanceof FileUriExposedException) {
				ToastUtil.show(context, R.string.msg_file_uri_exposed);
			} else {
				throw e;
			}
		}
	}

	public static void startPdfViewer(Context context, File file, boolean isRecentFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Urix.fromFile(file, intent), "application/pdf");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			/** 사용자가 선택한 PDF파일을 zipper+7만 실행이 가능한 경우 추천 플레이 스토어로 이동
			 * 설치해서 PDF파일 열기가 가능하게 유도함 */
			if(__isIntentOpenWithOnlyZipper(intent)) {
				ToastUtil.show(context, R.string.msg_no_found_launcher);
				// The search term is always "pdf", whatever the file's actual extension.
				searchInPlayStore(context, "pdf");
			} else {
				context.startActivity(intent);
				if(isRecentFile)
					__saveDb(file);
			}
		} catch(ActivityNotFoundException e) {
			ToastUtil.show(context, R.string.msg_no_found_launcher);
			LogUtil.e(e);
			searchInPlayStore(context, "pdf");
		}
	}

	public static void sendFileToOtherApp(final Context context, final File file, String mimeType) {
		ArrayList<File> files = new ArrayList<File>();
		// Wraps the single file in a one-element list so both overloads share one path.
		files.add(file);
		sendFileToOtherApp(context, files, mimeType);
	}
	public static void sendFileToOtherApp(final Context context, final ArrayList<File> files, String mimeType) {
		Intent txtVIntent = createFileSendIntent(context, files, mimeType);
		// The list must hold at least one file; files.get(0) runs outside the try, so an empty
		// list throws to the caller.
		final File file = files.get(0);
		try {
			String title = context.getString(R.string.popup_menitem_sendto);
			Intent openIntent = txtVIntent;
			String chooserTitle = null;
			// The chooser title names the first file, with " ... " added when more follow, e.g.
			// "(a.jpg ... )" for three files.
			if(files.size() == 1) {
				chooserTitle = title +" ("+ file.getName() + ")";
			} else {
				chooserTitle = title +" ("+ file.getName() + " ... )";
			}

			context.startActivity(ChooserActivityEx.newChooserIntent(
						context, openIntent, chooserTitle));
		} catch (Exception e) {
			ToastUtil.show(context, R.string.msg_no_found_launcher);
			LogUtil.e(e);
		}
	}

	/**
	 * 내부 이미지 뷰어로 이미지 보기를 요청할때 호출함.
	 * 
	 * @param context
	 * @param file
	 * @param isRecentFile
	 */
	public static void startImgViewer(Context context, File file
			, boolean isRecentFile) {
		// Passes a null sort order, so the viewer receives no file_sort extra.
		startImgViewer(context, file, null, isRecentFile);
	}

	/**
	 * 내부 이미지 뷰어로 이미지 보기를 요청할때 호출함.
	 * 
	 * @param context
	 * @param file
	 * @param sortOrder
	 * @param isRecentFile
	 */
	public static void startImgViewer(Context context, File file
			, callback.FileSortOrder sortOrder
			, boolean isRecentFile)
	{
		// Passes a null view, so the scene transition below is never used from this overload.
		startImgViewer(context, file, sortOrder, isRecentFile, null);
	}
	
	/**
	 * 내부 이미지 뷰어로 이미지 보기를 요청할때 호출함.
	 * 
	 * @param context
	 * @param file
	 * @param sortOrder
	 * @param isRecentFile
	 * @param view
	 */
	public static void startImgViewer(Context context, File file
				, callback.FileSortOrder sortOrder
				, boolean isRecentFile, View view)
	{
		// When internal image viewing is turned off, every image goes to the external chooser.
		if(!AppSettings.getInstance().openWithImage) {
			startRelativeViewer(context, file, isRecentFile);
			return;
		}
		
		// TIFF 파일은 x86 이거나 TIFF 라이브러리 로딩 실패 시 외부 뷰어로 연다.
		if(20 == FileUtil.getMediaTypeOfFile(file)){
			if(isX86Cpu() || !TiffBitmapFactory.gLoadLibSuccess) {
				startRelativeViewer(context, file, isRecentFile);
				return;
			}
		}
		
		Intent viewerActi = new Intent(context, AniImageViewerFastActivity.class);
		viewerActi.putExtra("showImageFilePath", file.getAbsolutePath());
		viewerActi.putExtra("showImageFileDir", file.getParent());
		if(sortOrder != null)
			viewerActi.putExtra("file_sort", sortOrder);
		// The shared-element animation needs a real Activity, a source view and the setting turned
		// on. Any failed condition falls back to a plain start.
		if(view != null
			&& AppSettings.useSceneTransition()
			&& (context instanceof Activity)
			&& file.length() > 10) // 사이즈 10바이트 초과 콘텐츠만 transition ani를 한다.
		{
			viewerActi.putExtra("aniTransitionOnEnter", true);
			// The transition name comes from a string resource, which must match the name used by
			// the viewer for the animation to link the two views.
			ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context
							, view
							, context.getString(R.string.shared_element_to_ani_imageviewer));
			context.startActivity(viewerActi, options.toBundle());
		} else {
			context.startActivity(viewerActi);
		}
		if(isRecentFile)
			__saveDb(file);
	}
	
	/**
	 * 내부 이미지 뷰어로 이미지 보기를 요청할때 호출함.
	 * 
	 * @param context
	 * @param file
	 * @param imageList 이미지 파일 목록
	 */
	public static void startInternalImgViewer(Context context, File file
							, ArrayList<String> imageList)
	{
		// Unlike the other image launchers, this one passes an explicit list of image names, adds
		// no NEW_TASK flag and does not record the file as recent, so the context should be an
		// Activity.
		Intent viewerActi = new Intent(context, AniImageViewerFastActivity.class);
		viewerActi.putExtra("showImageFilePath", file.getAbsolutePath());
		viewerActi.putExtra("showImageFileDir", file.getParent());
		viewerActi.putStringArrayListExtra("imageNameList", imageList);
		context.startActivity(viewerActi);
	}

	/**
	 * 내부 이미지 뷰어로 이미지 보기를 요청할때 호출함.
	 * 
	 * @param context
	 * @param file
	 * @param sortOrder
	 * @param isRecentFile
	 */
	public static void startInternalImgViewer(Context context, File file
				, callback.FileSortOrder sortOrder, boolean isRecentFile)
	{
		// Skips the openWithImage and special media-type checks of startImgViewer and always opens
		// the internal viewer.
		Intent viewerActi = new Intent(context, AniImageViewerFastActivity.class);
		viewerActi.putExtra("showImageFilePath", file.getAbsolutePath());
		viewerActi.putExtra("showImageFileDir", file.getParent());
		if(sortOrder != null)
			viewerActi.putExtra("file_sort", sortOrder);
		context.startActivity(viewerActi);
		if(isRecentFile)
			__saveDb(file);
	}

	/** 내부 뷰어로 텍스트 파일 보기를 요청할때 호출함.
	 * @param context
	 * @param file
	 * @param isRecentFile
	 */
	public static void startInternalTxtViewer(Context context, File file, boolean isRecentFile) {
		Intent txtviewIntent = new Intent(context, ActText.class);
		txtviewIntent.setData(Urix.fromFile(file, txtviewIntent));
		txtviewIntent.putExtra("codefile", false);
		txtviewIntent.putExtra("orgfile", file.getAbsolutePath());
		context.startActivity(txtviewIntent);
		if(isRecentFile)
			__saveDb(file);
	}

	/** 마켓에서 해당 패키지명으로 검색함.
	 * @param context
	 * @param packageName
	 */
	public static void goMarketForApp(final Context context, String packageName) {
		// All three market helpers return without doing anything when the string form of the
		// ONESTORE market-type constant equals "google".
		if(FileTypes.MarketType.ONESTORE.toString().equals("google")) {
			return;
		}

		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Searches the market by exact package name. createChooser with a null title lets the
			// user pick among installed market handlers.
			i.setData(Uri.parse("market://search?q=pname:"+packageName));
			context.startActivity(Intent.createChooser(i, null));
			return;
		}
		catch (Exception e)
		{
			// Any failure, including no market handler, only shows the exception message as a
			// toast.
			ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
		}
	}

	/** google market 내 해당 프로그램으로 바로 이동함.
	 * @param context
	 * @param appId
	 */
	public static void goGoogleMarketForApp(final Context context, String appId) {
		if(FileTypes.MarketType.ONESTORE.toString().equals("google")) {
			return;
		}
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=" + appId));
			context.startActivity(Intent.createChooser(i, null));
		} catch(Exception e) {
			ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
		}
	}
	
	/** google market 내 자신의 프로그램으로 바로 이동함.
	 * @param context
	 */
	static public void goMarketForThisApp(final Context context) {
		if(FileTypes.MarketType.ONESTORE.toString().equals("google")) {
			return;
		}

		// Uses this app's package name from AppSettings.
		Uri marketUri = Uri.parse("market://details?id=" + AppSettings.packageName);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
		} catch(NullPointerException e) {
			LogUtil.e(e);
		}
	}

	/** GoogleDrive 어플이 설치되어있으면 실행, 아니면 PlayStore로 이동
	 * @param acti
	 */
	public static  void openGoogleDrive(Activity acti) {
		PackageManager pm = acti.getPackageManager();
		Intent intent = null;
		try {
			// getLaunchIntentForPackage returns null when that package is not installed or has no
			// launcher activity; in that case the user sees a toast and the store page is opened
			// instead.
			intent = pm.getLaunchIntentForPackage("com.google.android.apps.docs");
			if(intent != null) {
				acti.startActivity(intent);
			}
			else {
				Toast.makeText(acti, acti.getString(R.string.google_drive_not_installed), Toast.LENGTH_SHORT).show();
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.apps.docs"));
				acti.startActivity(intent);
			}
		}
		catch (Exception e) {
			// Any launch failure ends in an error toast; nothing is thrown to the caller.
			e.printStackTrace();
			Toast.makeText(acti, acti.getString(R.string.google_drive_open_error), Toast.LENGTH_SHORT).show();
		}
			
	}
	
	/** 공유를 위한 Intent 반환
	 * @param context the context
	 * @param files target file path list
	 */
	public static Intent createFileSendIntent(final Context context, final ArrayList<File> files, String mimeType) {

		// The MIME type is inferred only when the caller passed none. The first file whose name
		// has a non-empty extension decides it, e.g. files "a" and "b.txt" give "txt".
		if(TextUtils.isEmpty(mimeType)) {
			String extName = "";
			for(File file : files) {
				String name = file.getName();
				int lastDot = name.lastIndexOf('.');
				if(0 <= lastDot && lastDot < name.length() -1) {
					extName = name.substring(lastDot+1);
				}
				if(StringUtils.isNotNull(extName)) {
					break;
				}
			}

			mimeType = MIMETypeMap.getMimeType(extName);

			// When the map has no type, "js" gets a JavaScript MIME type and everything else gets
			// application/octet-stream. A list with no extension at all also ends at octet-stream.
			if(mimeType == null || mimeType.length() == 0) {
				if("js".equals(extName)) {
					mimeType = "application/x-javascript";
				} else {
					mimeType = "application/octet-stream";
				}
			}
		}

		// The list must be non-empty; files.get(0) throws otherwise.
		File file = files.get(0);
		Intent txtVIntent = new Intent();
		txtVIntent.setType(mimeType);

		if(files.size() == 1) {
			txtVIntent.setAction(Intent.ACTION_SEND);
			// add extra data for share
			Uri uri = Urix.fromFile(file, txtVIntent);
			txtVIntent.putExtra(Intent.EXTRA_STREAM, uri);
			txtVIntent.putExtra(Intent.EXTRA_TITLE, file.getName());

			// When Urix requires it, the URI is also attached as ClipData, so the receiving app
			// gets it through the clip as well as through EXTRA_STREAM.
			if(Urix.mustUseUrix()) {
				txtVIntent.setClipData(ClipData.newRawUri("", uri));
			}
		} else {
			// Several files switch to ACTION_SEND_MULTIPLE with an ArrayList of URIs, built in the
			// same order as the input list.
			ArrayList<Uri> uris = new ArrayList<Uri>();
			txtVIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			for(int i=0; i < files.size(); i++) {
				uris.add(Urix.fromFile(files.get(i), txtVIntent));
			}

			if(Urix.mustUseUrix()) {
				ClipData cd = null;
				for(int i=0; i < uris.size(); i++) {
					if(i==0) {
						// The first URI creates the ClipData and each later one is appended as an
						// item, so the clip lists the URIs in the same order as EXTRA_STREAM.
						cd = ClipData.newRawUri("", uris.get(i));
					} else {
						cd.addItem(new ClipData.Item(uris.get(i)));
					}
				}
				if(Urix.mustUseUrix()) {
					if(cd != null) {
						txtVIntent.setClipData(cd);
					}
				}
			}
			txtVIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		return txtVIntent;
	}

	/**
	 * Returns true only when at least one activity resolves the intent and every one of them is in
	 * a package starting with "org.dalvero.zipperplus". No handlers, any outside handler, or a failed
	 * query all give false, and the callers here then start the intent normally.
	 */
	private static boolean __isIntentOpenWithOnlyZipper(Intent i) {
		boolean ret = false;
		try {
			PackageManager pm = ImageViewerApp.getInstance().getPackageManager();
			List<ResolveInfo> infos = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resInfo : infos) {
				ActivityInfo actInfo = resInfo.activityInfo;
				if (!actInfo.packageName.startsWith("org.dalvero.zipperplus")) {
					ret = false;
					break;
				} else {
					ret = true;
				}
			}
		} catch(Exception e) {
			LogUtil.e(e);
		}
		return ret;
	}

	//gsortedTxtExtArr 배열이 binarySearch(...)를 사용하기 위해서 소팅 되어져 있어야 함.
	public static boolean isSupportedCodeFile(String extension)
	{
		// Returns false for a null extension. The match is case-sensitive, so the caller must pass
		// lowercase: "java" is found but "JAVA" is not.
		if(StringUtils.isNotNull(extension) && (gsortedTxtExtArr != null && gsortedTxtExtArr.length > 0))
		{
			int idx = binarySearch(gsortedTxtExtArr, extension);
			if(idx >= 0)
				return true;
		}
		return false;
	}
	// Binary search of the sorted array a for key.  On match, returns the
    // index of the matching element.  On miss, returns
    // -(insertion_index + 1).
	public static int binarySearch(String[] a, String key) {
        // high is exclusive. Example on gsortedTxtExtArr for "kt": low 0, high 12, mid 6 "java" is
        // smaller so low becomes 7; mid 9 is "kt", so 9 is returned.
        int low = 0;
        int high = a.length;

        while (low < high) {
            int mid = (low + high) / 2;
            if (key.compareTo(a[mid]) < 0) {
				high = mid;
			}
            else if(key.compareTo(a[mid]) > 0) {
				low = mid + 1;
			}
            else {
				return mid;
			}
        }
        // Miss example for "py": the range narrows through mid 6, 9, 11 and 10 and ends with low
        // 11, giving -12.
        return -(low + 1);
    }

	private static void __saveDb(final File file) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try
				{
					// The file is recorded only while external storage is mounted. The history
					// screen is flagged to reload before the URI is touched.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						HistoryActivity.shouldReloadHistory = true;

						ImageViewerApp.getMainDb().touchUri(Uri.fromFile(file));
					}
				}
				catch (Exception e)
				{
					LogUtil.e(e);
				}
			}
		};

		// The database write runs on the app's task queue, off the caller's thread; errors there
		// are only logged.
		ImageViewerApp.getTaskQueue().post(task);
	}

	//단말기에 설치된 어플중에 패키지명이 일치하면 true, 아니면 false리턴
	public static boolean findPackage(Context ctx, String packageName) {
		PackageManager pkgManager = ctx.getPackageManager();
		try { 
			// getPackageInfo throws NameNotFoundException for a missing package; that exception,
			// and any Error, turn into false.
			PackageInfo info = pkgManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			if(info != null)
				return true;
		}
		catch(Error e) //application not install catch Exception
		{
			return false;
		}
		catch(Exception e) //application not install catch Exception
		{
			return false;
		}
		
		return false;
	}
	
	public static boolean isEnableGoogleServiceAdmob() {
		return true;
	}
	
	/** 
	 View 에 등록된 listener, drawable 등의 참조를 null로 해제함.
   */
	public static void unbindViewReferences(View view, boolean removeListeners) {
		// Each listener is cleared in its own try, so one failing setter does not stop the rest.
		if(removeListeners) {
			try {
				view.setOnClickListener(null);
			} catch (Throwable th) {}
			try {
				view.setOnCreateContextMenuListener(null);
			} catch (Throwable th) {}
			try {
				view.setOnFocusChangeListener(null);
			} catch (Throwable th) {}
			try {
				view.setOnKeyListener(null);
			} catch (Throwable th) {}
			try {
				view.setOnLongClickListener(null);
			} catch (Throwable th) {}
			try {
				view.setOnTouchListener(null);
			} catch (Throwable th) {}
		}
		Drawable cdd = view.getBackground();
		if(cdd != null) {
			try {
				// Clearing the drawable callback stops the drawable from keeping a reference back
				// to this view.
				cdd.setCallback(null);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
		if (view instanceof ImageView) {
			ImageView imgV = (ImageView) view;
			cdd = imgV.getDrawable();
			if(cdd != null) {
				cdd.setCallback(null);
			}
			imgV.setImageDrawable(null);
		} else if(view instanceof WebView) {
			WebView webV = (WebView) view;
			webV.destroyDrawingCache();
			// A WebView is destroyed here, so the caller must not use it after this call.
			webV.destroy();
		}
		try {
			// setBackground is called through reflection. Where it cannot be found or invoked, the
			// failure is logged and the remaining clean-up still runs.
			Method method = view.getClass().getMethod("setBackground", new Class[]{Drawable.class});
			method.setAccessible(true);
			method.invoke(view, new Object[]{null});
		} catch(Exception e) {
			LogUtil.e(e);
		}
		
		try {
			view.setContentDescription(null);
		} catch (Exception e) {
		}
		try {
			view.setTag(null);
		} catch (Exception e) {
		}
	}

	/**설치된 앱인지 판별하는 코드.
	 
	 @param context
	 @param packageName
	 @return */
	public static boolean isAppInstalled(Context context, String packageName) {
		// Only packages that have a launcher activity count. An installed package with none gives
		// false here, while isPackageInstalled reports true for it.
		Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if ( mIntent != null) {
			return true;
		} else {
			return false;
		}
	}

	/** 7z 압축해제 지원 여부를 반환함.
	 
	 @param fileType ZipEntryVo Filetype 을 전달 받음.
	 @return */
	public static boolean isSupport7Zip(int fileType) {
		// Type 86 is unsupported only while support7z is off; every other type returns true.
		if(fileType == 86 && !AppSettings.support7z) {
			return false;
		}
		return true;
	}

	/**시스템에 추가된 패키지 판별하는데 사용.
	 
	 @param packageName 판별할 패키지명
	 @param pm PackageManager
	 @return : 시스템에 추가되었으면 true
	 */
	public static boolean isPackageInstalled(String packageName,  PackageManager pm) {
		PackageInfo info = null;
		try {
			// NameNotFoundException is logged and leaves info null, so false is returned.
			info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(e);
		}
		return info != null;
	}

	public static void showAppInfoMessageBox(final Context context){
		// The version name is formatted into the message resource, which must contain a matching
		// format placeholder.
		String msg = String.format(context.getString(R.string.msg_app_info), AppSettings.getInstance().versionName);
		LinearLayout prefLay =(LinearLayout)((LayoutInflater)context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.app_info_dialog, null, false);

		AlertDialog.Builder b = new RoundCornerAlertBuilder(context);

		// The title comes from a different package's R class than the rest of this file.
		b.setTitle(context.getString(com.dalvero.myedit.R.string.app_name));
		int nRid = DialogHelper2.getInfoIcon(0);
		if(ThemeUtil.isUsingLightTheme(context)) {
			nRid = DialogHelper2.getInfoIcon(2);
		}
		b.setIcon(nRid);
		
		((TextView)prefLay.findViewById(R.id.messageTv)).setText(msg);

		((Button)prefLay.findViewById(R.id.participateBtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				try{
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					// Opens the translation-participation page in a browser; a failure is only
					// logged.
					intent.setData(Uri.parse("https://translate.example/participate"));
					context.startActivity(intent);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});

		((TextView)prefLay.findViewById(R.id.participantTv)).setText(
				context.getString(R.string.msg_translate_participant)  + "\n" + context.getString(R.string.msg_translate_users));


		// The OK listener does nothing of its own; the alert dialog dismisses itself when the
		// button is pressed.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				}
		};
		b.setPositiveButton(context.getString(R.string.ok), dialogClickListener);

		b.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
			}
		});

		b.setView(prefLay);
		b.create().show();
	}

	public static void startApk(Context context1
			, File file1
			, boolean isRecentFile1)
	{
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(Urix.fromFile(file1, installIntent), "application/vnd.android.package-archive");
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// Hands the APK to the system installer; when no installer activity resolves, a toast
			// is shown and nothing is recorded.
			context1.startActivity(installIntent);
			if(isRecentFile1)
				__saveDb(file1);
		} catch(ActivityNotFoundException e) {
			ToastUtil.show(context1, R.string.msg_no_found_launcher);
			LogUtil.e(e);
			return;
		}
	}

	/**
	 * Same install Intent as startApk, returned without being started.
	 */
	public static Intent getApkIntent(Context context, File file) {
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(Urix.fromFile(file, installIntent), "application/vnd.android.package-archive");
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return installIntent;
	}

	public static Intent getImageIntent(Context context, File file) {
		return getImageIntent(context, Intent.ACTION_VIEW, file);
	}

	/**
	 * The caller picks the action, e.g. ACTION_VIEW from the one-argument overload; the type is
	 * always the image wildcard.
	 */
	public static Intent getImageIntent(Context context, String action, File file) {
		Intent intent = new Intent(action);
		intent.setDataAndType(Urix.fromFile(file, intent), "image/*");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private static boolean __startActivityWithUserDefineDB(Context context, File file) {
		try {
			String extName = FileUtil.getExtension(file.getName());
			if (StringUtils.isNotNull(extName)) {
				// The user-binding database is opened on first use and kept in the app's static
				// field, so later calls reuse the same connection.
				if (ImageViewerApp.appDatabase == null) {
					ImageViewerApp.appDatabase = new UserDefineAssociateAppDbController(ImageViewerApp.getInstance());
					ImageViewerApp.appDatabase.OpenDB();
				}
				// Looks up a user binding by the file's extension. Only a binding that is marked
				// enabled launches anything.
				UserDefineAppModel udam = (new UserDefineAssociateAppDao(ImageViewerApp.appDatabase)).Get(extName);

				if (udam != null && udam.enable) { //사용자가 지정한 앱이 있고 사용 설정된 경우
					// Starts the bound activity explicitly by package and class name, with the
					// file as data. RESET_TASK_IF_NEEDED brings that app's task back to its root
					// if it is already running.
					Intent intent = new Intent(Intent.ACTION_MAIN);
					ComponentName cn = new ComponentName(udam.packageName, udam.className);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.setComponent(cn);
					intent.setData(Urix.fromFile(file, intent));
					context.startActivity(intent);
					return true;
				}
			}
		}catch(Exception e)
		{
			LogUtil.e(e);
		}catch(Throwable e)
		{
			LogUtil.e(e);
		}
		// Any failure, even an Error, returns false, so the caller falls back to its generic
		// Intent.
		return false;
	}

	public static boolean isSupportShowCase() {
		return true;
	}

	public static InetAddress intToInet(int value) {
	    // The low byte goes first: 0x0101A8C0 gives bytes C0, A8, 01, 01, i.e. 192.168.1.1.
	    byte[] bytes = new byte[4];
	    for (int i = 0; i < 4; i++) {
	        bytes[i] = byteOfInt(value, i);
	    }
	    try {
	        return InetAddress.getByAddress(bytes);
	    } catch (UnknownHostException e) {
	        // This only happens if the byte array has a bad length
	        return null;
	    }
	}

	public static String ipToString(int addr) {
	    if (addr == 0) {
	    	return null;
	    }
	    return ipToString(addr, ".");
	}
	public static String ipToString(int addr, String separater) {
	    String ret = null;
	    if(addr != 0) {
	        // Each byte is masked with 0xff because byteOfInt returns a signed byte; without the
	        // mask, 0xC0 would print as -64.
	        ret = (byteOfInt(addr, 0) & 0xff) +separater+ (byteOfInt(addr, 1) & 0xff) +separater+ (byteOfInt(addr, 2) & 0xff) +separater+ (byteOfInt(addr, 3) & 0xff);
	    }
	    return ret;
	}

	public static byte byteOfInt(int value, int which) {
	    // which selects byte 0 to 3, counting from the lowest. The shift is arithmetic, but the
	    // cast keeps only the low 8 bits, so the sign extension does not matter.
	    int shift = which * 8;
	    return (byte) (value >> shift);
	}

    /**
     * activity 가 finish 되었거나 destroy 되었는지 확인 하기 위한 메소드.
     * @param activity
     * @return finish, destroy가 수행 안되었으면 true아니면 false
     */
    public static boolean isActivityAlive(Activity activity) {
		// True only while the activity is neither finishing nor destroyed. Callers use this before
		// touching UI owned by the activity.
		return !activity.isFinishing() && !activity.isDestroyed();
    }

	public static boolean isValidFileName(String name) {
		return isValidFileName(name, false);
	}

	/**
	 * 파일명으로 사용 가능한 문자열인지 판별하는데 사용.
	 *
	 * @param name 판별할 문자열
	 * @param includeSpaceTrim false 이면 space만 있는 경우, 빈 문자열인 경우 false를 리턴함.
	 * @return 사용가능이면, true, 아니면 false
	 */
	public static boolean isValidFileName(String name, boolean includeSpaceTrim) {
		if (name == null) {
			return false;
		}
		
		// With includeSpaceTrim false, empty and all-space names are rejected. With true, both
		// pass as long as they contain none of the forbidden characters.
		if (!includeSpaceTrim) {
			if(name.length() == 0) {
				return false;
			}
			if(name.trim().length() == 0) {
				return false;
			}
		}

		// Any one of these characters rejects the name, e.g. "a:b" or "x/y" give false.
		char[] notuseChars = {'/', ':', '*', '?', '<', '>', '|'};
		for (char c : notuseChars) {
			if (name.indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	public static Intent getInternalImgViewer(Context context, File imgFile) {
		Intent viewerActi =new Intent(context, AniImageViewerFastActivity.class);
		viewerActi.setAction(Intent.ACTION_VIEW);
		viewerActi.putExtra("showImageFilePath", imgFile.getAbsolutePath());
		viewerActi.putExtra("showImageFileDir", imgFile.getParent());
		viewerActi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Grants the receiving activity read access to URIs passed along with the Intent.
		viewerActi.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return viewerActi;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		return getRoundedCornerBitmap(bitmap, false);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, boolean needRecycleSrcBitmap) {
		if(bitmap == null) return null;
		Bitmap output = null;

		try {
			// The output is an ARGB_8888 bitmap of the same size, with transparent corners.
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			final int roundPx = 6;
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff424242);
			// An opaque rounded rectangle with a 6-pixel corner radius is drawn first as the mask.
			// SRC_IN then keeps the source pixels only where the mask is, so the paint color
			// itself never shows.
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			
			// The source is recycled only on request and only when it is a different object from
			// the output, so the returned bitmap is never recycled.
			if(needRecycleSrcBitmap && bitmap != output) {
				bitmap.recycle();
			}
		} catch(OutOfMemoryError e) {
			LogUtil.e(e);
			// When memory runs out, the original bitmap is returned unchanged and is not recycled.
			output = bitmap;
		}
		return output;
	}

	/**
	 * apk 내부의 lib/<abi>/lib*.so 항목에서 abi 목록과 라이브러리 경로 목록을 수집함.
	 */
	public static void getNdkLibTypeInApk(File apkf, HashSet<String> oLib2IfaceMap, ArrayList<String> oZipLibList){
		try {
			final ZipFile zipFile = new ZipFile(apkf);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			ZipEntry zipEnt = null;
			while (entries.hasMoreElements()) {
				zipEnt = entries.nextElement();
				if (zipEnt.isDirectory()) {
					continue;
				}
				final String entryName = zipEnt.getName();
				// Keeps only files under "lib/" ending in ".so" with names of 13 or more
				// characters; e.g. "lib/libx.so" (11 characters) is skipped.
				if (entryName.length() < 13 || !entryName.endsWith(".so") || !entryName.startsWith("lib/")) {
					continue;
				}
				int i = entryName.lastIndexOf('/');
				// Example "lib/x86/libfoo.so": i is 7 and j is 3, so "x86" goes into the set and
				// the full entry name into the list. The set removes repeated ABI names; the list
				// keeps every library entry.
				if(i >= 0 && entryName.regionMatches(i+1, "lib", 0, 3)) {
					int j = entryName.indexOf('/');
					if(i > j) {
						oLib2IfaceMap.add(entryName.substring(j+1, i));
					}
					oZipLibList.add(entryName);
				}
			}
			zipFile.close();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * apk 파일의 AndroidManifest.xml 을 읽어 패키지명, 버젼, 권한 목록을 문자열로 반환함.
	 */
	public static String getPackageInfo(Context context, File apkFile) {
		StringBuilder sb = new StringBuilder();
		// The timestamp makes the two temporary file names unique for each call.
		long now = System.currentTimeMillis();
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(apkFile));
			String rawName = "raw_" + now + ".xml";
			byte[] buf = new byte[1024];
			ZipEntry entry;
			while((entry = zis.getNextEntry()) != null) {
				if(!entry.getName().equalsIgnoreCase("AndroidManifest.xml")) {
					continue;
				}
				// Copies the binary manifest bytes into an app-private file, then stops scanning
				// the archive.
				FileOutputStream fos = context.openFileOutput(rawName, Context.MODE_PRIVATE);
				int read;
				while((read = zis.read(buf)) != -1) {
					fos.write(buf, 0, read);
				}
				fos.close();
				break;
			}
			zis.close();

			String manifestName = "AndroidManifest_" + now + ".xml";
			String rawPath = context.getFilesDir().getAbsolutePath() + "/" + rawName;
			FileOutputStream manifestOut = context.openFileOutput(manifestName, Context.MODE_PRIVATE);
			PrintStream ps = new PrintStream(manifestOut, false, "UTF-8");
			// BinaryXmlPrinter turns the binary manifest into text XML, so a standard DOM parser
			// can read it.
			new BinaryXmlPrinter().print(rawPath, ps);
			manifestOut.close();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are not expanded while the manifest is parsed.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			String manifestPath = context.getFilesDir().getAbsolutePath() + "/" + manifestName;
			Document doc = builder.parse(new File(manifestPath));
			NodeList manifestNodes = doc.getElementsByTagName("manifest");
			// Reads the package and android:versionName attributes of the first manifest element.
			// If either is absent, an exception is thrown and the text built so far is returned.
			String pkg = manifestNodes.item(0).getAttributes().getNamedItem("package").getNodeValue();
			String version = manifestNodes.item(0).getAttributes().getNamedItem("android:versionName").getNodeValue();
			sb.append("package: " + pkg + "\n");
			sb.append("version: " + version + "\n");
			sb.append("permission: \n");
			NodeList permNodes = doc.getElementsByTagName("uses-permission");
			int count = permNodes.getLength();
			for(int i = 0; i < count; i++) {
				// Takes the first attribute of each uses-permission element as the permission
				// name. The system's label is used when the permission is known, and the raw name
				// otherwise.
				String perm = permNodes.item(i).getAttributes().item(0).getNodeValue();
				if(perm != null) {
					try {
						PackageManager pm = context.getPackageManager();
						sb.append((String) pm.getPermissionInfo(perm, 0).loadLabel(pm));
					} catch(Exception e) {
						LogUtil.e(e);
						sb.append(perm);
					}
					// A newline goes between permissions but not after the last.
					if(i < count - 1) {
						sb.append("\n");
					}
				}
			}
			try {
				// The temporary files are deleted only on this success path.
				context.deleteFile(rawName);
				context.deleteFile(manifestName);
			} catch(Exception e) {
				LogUtil.e(e);
			}
		} catch(Exception e) {
			// Any failure is logged and the partial text is returned, which may be an empty
			// string.
			LogUtil.e(e);
		}
		return sb.toString();
	}

	public static void showOkCancelMsgBox(Context context, final String title,
			final String msg, final Runnable okRunnable, final Runnable cancelRunnable) {
		AlertDialog.Builder b = new RoundCornerAlertBuilder(context);
		b.setTitle(title);
		b.setMessage(msg);
		DialogInterface.OnClickListener dialogClickListener;
		dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The dialog closes before okRunnable runs. okRunnable must be non-null, while
				// cancelRunnable may be null.
				okRunnable.run();
			}
		};
		b.setPositiveButton(R.string.ok, dialogClickListener);
		dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(cancelRunnable != null)
					cancelRunnable.run();
			}
		};
		b.setNegativeButton(R.string.cancel, dialogClickListener);
		b.show();
		
	}
	
	public static void showMsgBox(Context context, final String title, final String msg) {
		// Nothing is shown for an Activity that is already finishing. A window that has gone away
		// is caught as BadTokenException below.
		if(context != null 
			&& (context instanceof Activity) 
			&& ((Activity) context).isFinishing()) {
			return;
		}
		
		try
		{
			AlertDialog.Builder b = new RoundCornerAlertBuilder(context);
			b.setTitle(title);
			b.setMessage(msg);
			DialogInterface.OnClickListener dialogClickListener;
			dialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			b.setPositiveButton(R.string.ok, dialogClickListener);
			b.create().show();
		}
		catch (WindowManager.BadTokenException e)
		{
			LogUtil.e(e);
		}
	}

	public static void createFileForPreventScan(File fileDir) {
		// A ".nomedia" file tells the media scanner to skip this folder. It is created only when
		// missing, and failures are only logged.
		File checkFile = new File(fileDir, ".nomedia");
		if(!checkFile.exists()) {
			try {
				FileMgr.createFile(ImageViewerApp.instance, fileDir, checkFile.getName());
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	public static void removeFileForPreventScan(File fileDir)
	{
		// Removes the marker so the media scanner indexes the folder again; a missing marker means
		// nothing is done.
		File checkFile = new File(fileDir, ".nomedia");
		if (checkFile.exists())
		{
			try
			{
				FileMgr.deleteFile(ImageViewerApp.instance, fileDir, checkFile.getName());
			}
			catch (Exception e)
			{
				LogUtil.e(e);
			}
		}
	}

	public static int getComplementaryColor(int color) {
		// Near-black colors (all channels below 50) map to yellow and near-white ones (all above
		// 200) to a fixed rgb value, because a computed complement would give poor contrast there.
		// Every other color uses the HSLColor complement.
		int ret = new HSLColor(color).getComplementary();

		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		if(red < 50 && green < 50 && blue < 50) {
			color = Color.YELLOW;
		} else if(red > 200 && green > 200 && blue > 200) {
			color = Color.rgb(0x98, 0xc4, 0x15);
		} else {
			color = ret;
		}
		return color;
	}

    public static int getContrastColor(int colorIntensity){
        // y is the weighted luminance from 0 to 1. Yellow (255,255,0) gives about 0.886, so 1-y is
        // below 0.5 and the result is black. Pure blue gives 0.114, so the result is white.
        double y = (0.299 * Color.red(colorIntensity) + 0.587 * Color.green(colorIntensity) + 0.114 * Color.blue(colorIntensity)) / 255d;
        colorIntensity = 1d - y < 0.5 ? 0 : 255;
        return Color.rgb(colorIntensity, colorIntensity, colorIntensity);
    }

    public static boolean isX86Cpu() {
		// Computed once and cached. Concurrent first calls may each compute it, but they store the
		// same answer.
		if(gIsX86Cpu == null) {
			gIsX86Cpu = new AtomicBoolean(false);
			try {
				// An os.arch like "x86_64" uppercases to "X86_64" and matches. A missing property
				// throws, is logged, and leaves the flag false.
				String strArch = System.getProperty("os.arch").toUpperCase();
				if(strArch.contains("X86")) {
					gIsX86Cpu.set(true);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
    	return gIsX86Cpu.get();
    }

	public static Intent getRelativeViewerIntent(Context context, File file) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		String type = null;
		String extension = file.getName().toLowerCase();
		int lastDot = extension.lastIndexOf('.');
		// Only a dot followed by at least one character counts as an extension; CATEGORY_DEFAULT
		// is added only then.
		if(lastDot >= 0 && lastDot < extension.length()-1) {
			type = MIMETypeMap.getMimeType(extension.substring(lastDot+1));
			i.addCategory(Intent.CATEGORY_DEFAULT);
		}

		if(TextUtils.isEmpty(type)) {
			boolean isVideo = FileUtil.isVideoFile(file);
			boolean isAudio = false;
			if(!isVideo)
				isAudio = FileUtil.isAudioFile(file);

			if(isVideo)
				type = "video/*";
			else {
				if(isAudio)
					type = "audio/*";
				else
					type = "*/*";
			}
		}
		i.setDataAndType(Urix.fromFile(file, i), type);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	public static void startRelativeViewer(Context context, File file
												, boolean isRecentFile) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		String type = null;
		String extension = file.getName().toLowerCase();
		String ext = "";
		int lastDot = extension.lastIndexOf('.');
		// Same type inference as getRelativeViewerIntent. ext stays empty when the name has no
		// usable extension, e.g. "notes".
		if(lastDot >= 0 && lastDot < extension.length()-1) {
			ext = extension.substring(lastDot+1);
			type = MIMETypeMap.getMimeType(ext);
			
			i.addCategory(Intent.CATEGORY_DEFAULT);
		}
		
		if(android.text.TextUtils.isEmpty(type)) {
			boolean isVideo = FileUtil.isVideoFile(file);
			boolean isAudio = false;
			if(!isVideo)
				isAudio = FileUtil.isAudioFile(file);

			if(isVideo)
				type = "video/*";
			else {
				if(isAudio)
					type = "audio/*";
				else
					type = "*/*";
			}
		}
		Uri uri = Urix.fromFile(file, i);
		i.setDataAndType(uri, type);

		// When Urix requires it, the URI is attached as ClipData as well as the data field, so the
		// chosen app receives it through the clip.
		if(Urix.mustUseUrix()) {
			i.setClipData(android.content.ClipData.newRawUri("", uri));
		}

		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			String title = context.getResources().getText(R.string.chooseActivity).toString();
			title = title +"("+ file.getName() + ")";
			boolean start = true;
			Intent openIntent= i;
			/** 사용자가 선택한 파일을 zipper+7만 실행이 가능한 경우 추천 플레이 스토어로 이동
			 * 설치해서 파일 열기가 가능하게 유도함 */
			if(__isIntentOpenWithOnlyZipper(openIntent)) {
				ToastUtil.show(context, R.string.msg_no_found_launcher);
				// Only a known extension replaces the launch with a market search. Without one,
				// the chooser still opens even though only this app would answer.
				if(StringUtils.isNotNull(ext)) {
					start = false;
					searchInPlayStore(context, ext);
				}
			}

			if(start)
			{
				context.startActivity(ChooserActivityEx.newChooserIntent(
								context,
									openIntent,
								title));
				// The file is recorded as recent only when the chooser actually started.
				if(isRecentFile)
					__saveDb(file);
			}
		} catch (ActivityNotFoundException e) {
			ToastUtil.show(context, R.string.msg_no_found_launcher);
			LogUtil.e(e);
			if(StringUtils.isNotNull(ext)) {
				searchInPlayStore(context, ext);
			}
		}
	}

	public static void searchInPlayStore(final Context context, final String keyword) {
		if(FileTypes.MarketType.ONESTORE.toString().equals("google")) {
			return;
		}

		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The keyword goes into the market search URI unchanged. Any failure only shows a
			// toast with the exception message.
			i.setData(Uri.parse("market://search?q=" + keyword));
			context.startActivity(Intent.createChooser(i, null));
		}
		catch (Exception e)
		{
			ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
		}
	}

}
