/*
 * Shows a single-choice list with a progress bar that counts down. If the user picks nothing
 * before it runs out, the preselected index is reported. create fills the public fields and calls
 * show. show builds the list, optionally prefixing icons, then starts a Timer whose ticks run on
 * the main handler. Picking an item reports its index and cancelling reports null. release clears
 * state once; the dismissed flag it sets is shared by the listeners and the timer task.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;

import app.norlario.LazyImageSpan;
import dialog.ResultCallback2;

public class AutoSelectDialog {
	private AlertDialog dialog;
	private Activity activity;
	/**
	 * With a 1000 ms period, ticks go 1, 2, then 3 > maxTicks at about three seconds, which
	 * triggers the automatic pick.
	 */
	private final int maxTicks = 2;
	private ResultCallback2 callback;
	public String title;
	public String[] items;
	public int[] iconIds;
	public int selectedIndex = -1;
	private ProgressBar progressBar;
	private Timer timer;
	private boolean dismissed = false;
	private int ticks = 0;
	
	public AutoSelectDialog(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Runs once; it nulls the dialog and the callback, so a later timer tick neither dismisses nor
	 * reports again.
	 */
	private void release() {
		if (!dismissed) {
			if (timer != null) {
				timer.cancel();
			}
			progressBar = null;
			dismissed = true;
			this.title = null;
			this.items = null;
			this.iconIds = null;
			this.callback = null;
			dialog = null;
		}
	}
	
	/**
	 * Returns null only if show throws. If the activity is finishing, show returns without a
	 * dialog and the instance is still returned.
	 */
	public static AutoSelectDialog create(Activity activity, String title, String[] items, int[] iconIds, int selectedIndex, ResultCallback2 callback) {
		AutoSelectDialog asd = new AutoSelectDialog(activity);
		asd.callback = callback;
		asd.title = title;
		asd.items = items;
		asd.iconIds = iconIds;
		asd.selectedIndex = selectedIndex;
		try {
			asd.show();	
		} catch (Exception e) {
			LogUtil.e(e);
			asd = null;
		}
		return asd;
	}
	
	public void show() {
		if (activity == null || activity.isFinishing()) return;
		
		AlertDialog.Builder builder = new RoundCornerAlertBuilder(activity);
		
		if (StringUtils.isNotNull(title))
			builder.setTitle(title);
		
		CharSequence[] items2 = items;
		try {
			// Icons are used only when both arrays have the same length; otherwise the plain
			// strings are shown.
			if (iconIds != null && iconIds.length == items.length) {
				items2 = new CharSequence[iconIds.length];
				for(int i = 0; i < iconIds.length; i++) {
					// The first of the two leading spaces is covered by the icon span (range 0 to
					// 1), and the second separates the icon from the text.
					SpannableString ss = new SpannableString("  " + items[i]);
					ss.setSpan(new AbsoluteSizeSpan((int)ScreenUtil.convertDpToPixel(15.0f)), 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE); //add size
					
					int iconId = iconIds[i];
					// An id of 0 or less means no icon, and the text just keeps its leading
					// spaces.
					if (iconId > 0)
						ss.setSpan(new LazyImageSpan(activity, iconId), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); //add icon
	
					items2[i] = ss;
				}
			}
		} catch (OutOfMemoryError e) {
			LogUtil.e(e);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		builder.setSingleChoiceItems(items2, selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// which is the position of the tapped item in items.
					callback.run(which);
					dialog.dismiss();
				} catch (Exception e) {
					LogUtil.e(e);
				}
				release();
			}
		});
		 
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					callback.run(null);
					dialog.dismiss();
				} catch (Exception e) {
					LogUtil.e(e);
				}
				release();
			}
		});
		
		// Resetting ticks makes a repeated show start a full countdown.
		ticks = 0;
		progressBar = (ProgressBar)LayoutInflater.from(activity).inflate(R.layout.select_auto_alertdialog, null);
		progressBar.setMax(maxTicks);
		progressBar.setProgress(ticks);
		builder.setView(progressBar);
		
		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss( DialogInterface dialog) {
				release();
			}
		});
		dialog.show();
		
		// Advance the progress every second and pick the preselected item once it runs out
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, so the progress and dialog work is
				// posted to the main handler.
				ImageViewerApp.instance.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						ticks++;
						if (progressBar != null)
							progressBar.setProgress(ticks);
						// The timer stops once the dialog is released, or once the countdown
						// passes maxTicks.
						if (dismissed || progressBar == null || ticks > maxTicks) {
							timer.cancel();
							try {
								if (ticks > maxTicks) {
									// dialog is still set only if release has not run, so the
									// automatic pick happens only when the user has not chosen or
									// cancelled.
									if (dialog != null) {
										dialog.dismiss();
										if (callback != null)
											callback.run(selectedIndex);
									}
								}
							} catch (Exception e) {
								LogUtil.e(e);
							}
						}
					}
				});
			}
		}, 1000, 1000);
	}

}
