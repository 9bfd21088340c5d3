/*
 * Asks OneDrive for a sharing link to one item and hands the link and a readable expiry time back
 * to the caller. The constructor shows a cancellable spinner dialog, and doInBackground calls
 * createShareLink, whose client callback fills linkUrl and expiryText. onPostExecute dismisses the
 * dialog and passes either the pair or null to the callback. errorMessage collects failure text
 * from the client callback, the catch blocks, the Cancel button or a generic message naming
 * itemName, and it is shown only when the task fails.
 */
package org.test.flashtest.browser.onedrive.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import com.microsoft.graph.models.Permission;

import onedrive.OneDriveGraphClient;
import onedrive.ResultCallback;

import dialog.ResultCallback2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

@RequiresApi(api = Build.VERSION_CODES.N)
public class CreateShareLinkTask extends CommonTask<Void, Long, Boolean> {

	private final String taskName = "CreateShareLinkTask";

	private Activity activity;
	private OneDriveGraphClient client;
	private String itemId;
	private String itemName;
	private ResultCallback2 callback;

	private final ProgressDialog progressDialog;
	private boolean cancelled;

	private long total;
	private String errorMessage;

	/**
	 * Both start as empty strings, so the array passed to the callback never holds null;
	 * expiryText stays empty when there is no usable expiry.
	 */
	private String linkUrl, expiryText;

	/**
	 * The name comes before the id here, the reverse of the field order, so callers must not swap
	 * them.
	 */
	public CreateShareLinkTask(final Activity activity, OneDriveGraphClient client, String itemName, String itemId,
                               ResultCallback2 callback) {
		this.activity = activity;
		this.client = client;
		this.itemName = itemName;
		this.itemId = itemId;
		this.callback = callback;

		// show progressDialog
		this.progressDialog = ProgressDialogX.createProgressDialog(activity);
		progressDialog.setMessage(this.activity.getString(R.string.popup_menitem_create_share_link));
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onUserCancel();
			}
		});
		progressDialog.setCancelable(false);
		progressDialog.show();

		linkUrl = "";
		expiryText = "";
	}

	/**
	 * Raises the flag, requests cancel(false) and dismisses the dialog; the remote request itself
	 * keeps running until it returns.
	 */
	private void onUserCancel() {
		errorMessage = activity.getString(R.string.canceled2);
		if (!cancelled) {
			cancelled = true;
			cancel(false);
			progressDialog.dismiss();
		}
	}

	private boolean createShareLink(String itemId) {
		final AtomicBoolean res = new AtomicBoolean(false);
		try {
			// res is read right after createShareLink returns, with no wait, so only a callback
			// that has already run counts as success.
			client.createShareLink(itemId, new ResultCallback<Permission>() {
				@Override
				public void onSuccess(Permission sp) {
					onPermission(sp);
				}

				@Override
				public void onError(Throwable error) {
					errorMessage = error.getMessage();
				}

				// Success requires a URL that passes StringUtils.isNotNull. A link without an
				// expiry, or with one that does not parse, succeeds with expiryText left empty.
				public void onPermission(Permission sp) {
					String u = sp.getLink().getWebUrl();
					OffsetDateTime d = sp.getExpirationDateTime();
					if(StringUtils.isNotNull(u)) {
						linkUrl = u;
						res.set(true);
						if (d == null) return;
						try {
							// Example: the time part "T10:20:30.123+02:00" becomes "T10:20:30" and
							// is reformatted as "yyyy/MM/dd HH:mm". ISO_OFFSET_DATE_TIME always
							// writes the seconds, which the "ss" pattern needs to parse that text.
							String dateString = trimTimeZone(d.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
							// Parsing and formatting both use the default time zone, so the offset
							// is simply dropped: 10:20:30+02:00 shows as 10:20 on any device, not
							// converted to local time.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
							Date date = sdf.parse(dateString);
							SimpleDateFormat sdfNew = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
							expiryText = sdfNew.format(date);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (Exception e) {
			LogUtil.e(e);
			errorMessage = e.getMessage();
		}
		// Generic fallback text, written even after a success but shown only when the task returns
		// false.
		if (!cancelled && TextUtils.isEmpty(errorMessage)) {
			errorMessage = String.format(this.activity.getString(R.string.error_create_share_link), itemName);
		}
		return res.get();
	}

	/**
	 * Turns an ISO offset date-time into the plain form the parse pattern expects. With no 'T',
	 * datePart is empty and the whole string is cut at its first '+', '-' or 'Z'.
	 */
	private String trimTimeZone(String input) {
		// Only the time part may carry the zone offset; the date part contains '-' itself
		int timeStart = input.indexOf('T');
		String datePart = timeStart >= 0 ? input.substring(0, timeStart) : "";
		String timePart = timeStart >= 0 ? input.substring(timeStart) : input;
		String dateOnly = datePart + timePart.split("[+\\-Z]")[0]; // Drop the zone offset
		dateOnly = dateOnly.split("\\.")[0]; // Remove milliseconds
		return dateOnly;
	}

	private void showError(String msg) {
		ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
	}

	@Override
	protected Boolean doInBackground(Void... unused) {
		try {
			// Cleared first, so a cancel that came before this line ends in a false result with no
			// toast.
			errorMessage = "";
			if (cancelled) {
				return false;
			}

			// A single item, so progress jumps from 0 to 100 percent.
			total = 1L;
			publishProgress(0L, total);

			boolean result = createShareLink(itemId);
			if(!result) return false;

			publishProgress(total, total);

			if (cancelled) {
				return false;
			}

			return true;
		} catch (Exception e) {
			errorMessage = e.getMessage();
			LogUtil.e(e);
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean res) {
		progressDialog.dismiss();
		if (res) {// success
			if(callback != null) {
				// Index 0 is the URL, and index 1 is the formatted expiry or an empty string.
				callback.run(new String[] {linkUrl, expiryText});
			}
		} else {// fail
			if (!TextUtils.isEmpty(errorMessage)) {
				showError(errorMessage);
			}
			callback.run(null);
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		if (total > 0) {
			int p = (int) (100D * values[0] / values[1] + 0.5);
			progressDialog.setProgress(p);
		}
	}

}
