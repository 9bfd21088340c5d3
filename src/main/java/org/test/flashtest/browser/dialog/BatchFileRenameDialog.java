/*
 * Shows the given files in a checklist and batch-renames the checked ones to names the user builds
 * with the extension buttons. Each row pairs a file's current name with a pending new name.
 * Extension edits only change the pending names in memory. Confirming OK runs RenameTask in the
 * background, which first checks every pending name and then renames on disk with progress.
 * Success dismisses the dialog and reports true to the callback, while Cancel or a media-removal
 * broadcast reports null. createAndShow must fill renameItems before show(), because onCreate
 * hands that list to the adapter; stopping or cancelling the dialog calls releaseResources.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import dialog.ResultCallback2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import app.dialog.DialogHelper2;

public class BatchFileRenameDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {

	private final String TAG = "BatchFileRenameDialog";

	/**
	 * Only holds the RenameItem list between createAndShow and onCreate, which passes it to the
	 * adapter and then clears this field, so afterwards the adapter's list is the only one.
	 */
	private ArrayList renameItems; // List<RenameItem>

	private Button okButton;
	private Button cancelButton;
	private Button addExtButton;
	private Button delExtButton;
	private Button changeExtButton;
	private ListView listView;
	private RenameAdapter adapter;
	private LayoutInflater inflater;

	private RenameTask renameTask;

	private MediaEventReceiver mediaReceiver;
	private boolean initialized = false;

	private long lastUpdateTime = 0;
	// set once the dialog has released its resources
	private AtomicBoolean released = new AtomicBoolean(false);

	/**
	 * Used for strings, toasts and inflaters, and to register the media receiver, so the same
	 * context must unregister it in releaseResources.
	 */
	private Context context;
	// 결과를 콜백 받을 핸들러
	private ResultCallback2 callback;

	public BatchFileRenameDialog(Context context, ResultCallback2 callback) {
		super(context);
		this.context = context;
		this.callback = callback;
		released.set(false);
	}

	/**
	 * Sets released first so that a RenameTask finishing later skips its result handling. The
	 * receiver is nulled after unregistering, so a second call (onCancel followed by onStop) does
	 * not unregister it twice.
	 */
	private void releaseResources() {
		released.set(true);
		if (renameTask != null) {
			renameTask.stopTask();
			renameTask = null;
		}
		// 미디어 이벤트 receiver 해제
		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	/**
	 * Applies the typed extension to every checked item's pending name, starting from the current
	 * name when none is pending. With isAdding true, "photo.jpg" becomes "photo.jpg.png" for input
	 * "png". With isAdding false, only the text after the last dot is replaced, so "photo.jpg"
	 * becomes "photo.png". A name with no dot, or ending in a dot, is copied unchanged into
	 * newName.
	 */
	private void showExtensionDialog(String title, String currNameStr, final boolean isAdding) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentsView = inflater.inflate(R.layout.dialog_extension_input, null);

		final TextView descriptionView = (TextView) contentsView.findViewById(R.id.tv_description);
		final AppCompatEditText editText = (AppCompatEditText) contentsView.findViewById(R.id.et_extension);
		descriptionView.setText(context.getString(R.string.input_file_extension) + "\n(" + context.getString(R.string.except_dot) + ")");
		editText.setText(currNameStr);
		// Preselects any prefilled text so typing replaces it; both callers pass "", so nothing is
		// selected.
		if (currNameStr.length() > 0)
			editText.setSelection(0, currNameStr.length());

		AlertDialog.Builder alertDlgBuilder = new RoundCornerAlertBuilder(context);
		alertDlgBuilder.setTitle(title);
		alertDlgBuilder.setView(contentsView);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE: {
						try {
							String extStr = editText.getText().toString();
							// Empty input only shows a toast, and the break leaves the pending
							// names untouched; the user has to open the input dialog again.
							if (extStr == null || extStr.length() == 0) {
								ToastUtil.show(context, context.getString(R.string.msg_input_file_extension), Toast.LENGTH_SHORT);
								break;
							} else {
								if (isAdding) {
									for (int i = 0; i < adapter.getCount(); i++) {
										RenameItem item = adapter.getItem(i);
										if (item != null && item.checked) {
											String newName = item.newName;
											if (newName == null || newName.length() == 0) {
												newName = item.name;
											}
											item.newName = newName + "." + extStr;
										}
									}
								} else {
									for (int i = 0; i < adapter.getCount(); i++) {
										RenameItem item = adapter.getItem(i);
										if (item != null && item.checked) {
											String newName = item.newName;
											if (newName == null || newName.length() == 0) {
												newName = item.name;
											}
											int dotIdx = newName.lastIndexOf('.');
											// Requires at least one character after the dot, so
											// "notes." is left as it is.
											if (dotIdx >= 0 && dotIdx < newName.length() - 1) {
												newName = newName.substring(0, dotIdx) + "." + extStr;
											}
											item.newName = newName;
										}
									}
								}
								// Redraws the rows so the changed pending names appear.
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
					break;
				}
			}	// end onClick
		};
		alertDlgBuilder.setPositiveButton(R.string.ok, listener);
		alertDlgBuilder.setNegativeButton(R.string.cancel, listener);
		alertDlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		// dialog's icon
		int resId = DialogHelper2.getInfoIcon(0);
		// The icon differs between the light theme and the default one.
		if (ThemeUtil.isUsingLightTheme(context))
			resId = DialogHelper2.getInfoIcon(2);
		alertDlgBuilder.setIcon(resId);
		alertDlgBuilder.setCancelable(true);
		alertDlgBuilder.create().show();
	}

	/**
	 * Each element of files must be a File, or the cast throws. Items are built through dlg.new
	 * because RenameItem is an inner class of the dialog. The window feature is requested before
	 * show(), which runs onCreate and sets the content view.
	 */
	public static BatchFileRenameDialog createAndShow(Context context, String title, ArrayList files, ResultCallback2 callback) {
		ArrayList renameItems = new ArrayList();
		BatchFileRenameDialog dlg = new BatchFileRenameDialog(context, callback);
		dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		for (int i = 0; i < files.size(); i++) {
			File file = (File) files.get(i);
			renameItems.add(dlg.new RenameItem(file));
		}
		dlg.renameItems = renameItems;

		dlg.setTitle(title);
		dlg.show();
		return dlg;
	}

	/**
	 * Back-key cancel path: releases the task and the receiver; onStop will call releaseResources
	 * again harmlessly.
	 */
	public void onCancel(DialogInterface dialog) {
		if (started) {
			callback.run(null);
		}
		releaseResources();
	}

	/**
	 * Dispatches on which button was pressed, by comparing the view with each stored button.
	 */
	public void onClick(View v) {
		if (okButton == v) {
			String title = context.getString(R.string.confirm);
			String message = context.getString(R.string.msg_do_you_apply);
			DialogHelper2.showYesNoDialog(
					context,
					title,
					message,
					new ResultCallback2() {
						public void confirm(Boolean yesNo) {
							if (yesNo == null)
								return;
							// A yes answer stops any task still running and starts a fresh one, so
							// only one rename pass runs at a time; a null answer is ignored.
							if (yesNo) {
								if (renameTask != null) {
									renameTask.stopTask();
								}
								renameTask = new RenameTask();
								renameTask.startTask(new Void[]{null});
							}

						}

						@Override
						public void run(Object result) {
							confirm((Boolean) result);
						}
					}
					);
		} else if (cancelButton == v) {
			// Reports null before dismissing; dismissing then leads to onStop and
			// releaseResources.
			callback.run(null);
			dismiss();
		} else if (addExtButton == v) {
			String str = context.getString(R.string.add_file_extension);
			showExtensionDialog(str, "", true);
		} else if (changeExtButton == v) {
			String str = context.getString(R.string.edit_file_extension);
			showExtensionDialog(str, "", false);
		} else if (delExtButton == v) {
			String title = context.getString(R.string.del_file_extension);
			String message = context.getString(R.string.msg_do_you_del_ext);

			DialogHelper2.showYesNoDialog(
					context,
					title,
					message,
					new ResultCallback2() {
						// Cuts each checked pending name at its last dot. For example,
						// "archive.tar.gz" becomes "archive.tar" and "a." becomes "a". ".hidden"
						// becomes "", which RenameTask treats as no change.
						public void confirm(Boolean yesNo) {
							if (yesNo == null)
								return;
							if (yesNo) {
								try {
									for (int i = 0; i < adapter.getCount(); i++) {
										RenameItem item = adapter.getItem(i);
										if (item != null && item.checked) {
											String newName = item.newName;
											if (newName == null || newName.length() == 0) {
												newName = item.name;
											}
											int dotIdx = newName.lastIndexOf('.');
											if (dotIdx >= 0 && dotIdx < newName.length()) {
												newName = newName.substring(0, dotIdx);
											}
											item.newName = newName;
										}
									}
									adapter.notifyDataSetChanged();
								} catch (Exception e) {
									LogUtil.e(e);
								}
							}
						}

	          			@Override
	          			public void run(Object result) {
	            			confirm((Boolean) result);
	          			}
	          		}
	          		);
	        	}
	      	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.batch_file_rename_dialog);
		// set the layout's size
		Window window = getWindow();
		// Stretches the dialog to full width with height following its content.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	
		// 미디어 이벤트를 처리하기 위한 receiver등록
		mediaReceiver = new MediaEventReceiver();
		// From API 33 the overload taking an export flag is used, and RECEIVER_EXPORTED lets
		// system media broadcasts arrive.
		if (Build.VERSION.SDK_INT < 33) {
			context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter());
		} else {
			context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter(), Context.RECEIVER_EXPORTED);
		}
	
		listView = (ListView)findViewById(R.id.listview);
		okButton = (Button)findViewById(R.id.okBtn);
		cancelButton = (Button)findViewById(R.id.cancelBtn);
		addExtButton = (Button)findViewById(R.id.addExtBtn);
		delExtButton = (Button)findViewById(R.id.delExtBtn);
		changeExtButton = (Button)findViewById(R.id.changeExtBtn);
	
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		addExtButton.setOnClickListener(this);
		delExtButton.setOnClickListener(this);
		changeExtButton.setOnClickListener(this);
	
		adapter = new RenameAdapter();
		adapter.setItems(renameItems);
		listView.setAdapter(adapter);
		// The adapter also handles row taps, which toggle the item's check mark.
		listView.setOnItemClickListener(adapter);

		setOnCancelListener(this);
		// Only the buttons or the back key can close the dialog.
		setCanceledOnTouchOutside(false);
		// RenameAdapter.getView inflates rows with this field, so it must be set before the list
		// draws its rows.
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initialized = true;

		renameItems = null;
	}
	
	/**
	 * Runs whenever the dialog stops, including after dismiss(), so every way of closing releases
	 * the task and the receiver.
	 */
	@Override
	protected void onStop() {
		// 소멸될 때 처리해야 할 루틴들..
		releaseResources();
		super.onStop();
	}

	/**
	 * An empty newName means "keep the current name"; items start checked, so all files are
	 * selected until the user unticks them.
	 */
	public class RenameItem {

		public File file;
		public String name;

		public String newName;
		public boolean checked;
	
		public RenameItem(File file) {
			this.file = file;
			this.name = file.getName();
			this.newName = "";
			this.checked = true;
		}
	}

	class ItemViewHolder {

		CheckBox checkBox;
		TextView currentNameView;
		TextView newNameView;
		View divider;
	}
	
	/**
	 * Keeps each item's checked flag in step with both checkbox taps and row taps.
	 */
	class RenameAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {

		List items;
		private int backgroundRes = 0;
	
		public RenameAdapter() {
			if (ThemeUtil.isUsingLightTheme(context)) {
				backgroundRes = R.drawable.shadow_black;
			} else {
				backgroundRes = R.drawable.shadow_black_light;
			}
		}
	
		/**
		 * Returns null for an out-of-range position, which is why callers null-check the result.
		 */
		public RenameItem getItem(int position) {
			if (position < 0 || position >= items.size())
				return null;
			return (RenameItem) items.get(position);
		}
	
		public void setItems(List items) {
			this.items = items;
			notifyDataSetChanged();
		}
	
		public int getCount() {
			return items == null ? 0 : items.size();
	    }
	
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			View itemView;
			if (convertView == null) {
				itemView = (LinearLayout)inflater.inflate(R.layout.batch_file_rename_item, parent, false);
				holder = new ItemViewHolder();
				holder.checkBox = (CheckBox)itemView.findViewById(R.id.checkerCk);
				holder.currentNameView = (TextView)itemView.findViewById(R.id.currentTv);
				holder.newNameView = (TextView)itemView.findViewById(R.id.newTv);
				holder.divider = (View)itemView.findViewById(R.id.dividerView);
				itemView.setTag(holder);
			} else {
				itemView = (LinearLayout)convertView;
				holder = (ItemViewHolder)itemView.getTag();
			}
	
			// Only freshly inflated rows get the divider background; recycled rows already carry
			// it.
			if (convertView == null) {
				if (backgroundRes != 0) {
					holder.divider.setBackgroundResource(backgroundRes);
				}
			}
	
			RenameItem item = getItem(position);
	
			if (item != null) {
				holder.checkBox.setChecked(item.checked);
				holder.currentNameView.setText(item.name);
				holder.newNameView.setText(item.newName);
				holder.currentNameView.setSelected(true); //scrolling
				holder.newNameView.setSelected(true); //scrolling
				// Stores the row position on the checkbox so the single shared click listener can
				// find the matching item.
				holder.checkBox.setTag(Integer.valueOf(position));
				holder.checkBox.setOnClickListener(this);
			}
	
			return itemView;
		}
	
		/**
		 * Copies the checkbox's new state into the item; the box already shows it, so no redraw is
		 * needed.
		 */
		public void onClick(View v) {
			if (v instanceof CheckBox) {
				Integer pos = (Integer) v.getTag();
	
				if (pos != null) {
					RenameItem item = getItem(pos);
					if (item != null) {
						item.checked = ((CheckBox)v).isChecked();
					}
				}
			}
		}
	
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			RenameItem item = getItem(position);
			if (item != null) {
				// Toggles the flag and redraws so the row's checkbox matches it.
				item.checked = !item.checked;
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Closes the dialog when storage is ejected, removed, unmounted or shared while it is showing.
	 */
	private class MediaEventReceiver extends BroadcastReceiver {

		public IntentFilter createIntentFilter() {
			IntentFilter myIntentFilter = new IntentFilter();
			myIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			myIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			myIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			myIntentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media broadcasts carry a file URI, so the filter must name the "file" scheme or
			// these actions would not match.
			myIntentFilter.addDataScheme("file");
			return myIntentFilter;
		}

		public void onReceive(Context context, Intent intent) {
			LogUtil.d(TAG, "Received MEDIA event: " + intent);
	
			if (isShowing()) {
				// Proceeds when the context is not an Activity, or is one that is not finishing.
				// It reports null before dismissing, and dismiss errors are only logged.
				if (BatchFileRenameDialog.this.context == null || !(BatchFileRenameDialog.this.context instanceof Activity) || !((Activity)BatchFileRenameDialog.this.context).isFinishing()) {
					callback.run(null);
					try {
						dismiss();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}
		}
	}

	/**
	 * Validates all pending names, then renames the files off the UI thread, showing a horizontal
	 * progress dialog.
	 */
	class RenameTask extends CommonTask<Void, Integer, Void> {

		private ProgressDialog progressDialog;
		/**
		 * The task's own stop flag; the background loops poll it, because cancel(false) does not
		 * interrupt work.
		 */
		private boolean cancelled = false;

		private boolean failed = false;
		private String errorMessage = "";

		/**
		 * Replaces any earlier progress dialog. The max of 100 is only a placeholder until
		 * doInBackground posts the real count.
		 */
		private void showProgress() {
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialogX.createProgressDialog(context);
				progressDialog.setMessage(context.getString(R.string.msg_wait_a_moment));
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(100);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						try {
							stopTask();
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				});
				progressDialog.show();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		private void dismissProgress() {
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dismissProgress();
			showProgress();
		}

		/**
		 * Runs only once thanks to the flag. cancel(false) lets the current rename finish, and the
		 * loops stop at their next check.
		 */
		public void stopTask() {
			if (!cancelled) {
				cancel(false);
				cancelled = true;
				dismissProgress();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (cancelled) {
					return null;
				}

				boolean failedDuplicateName = false;
				boolean existFileSameName = false;
				String existFileName = "";
				final Set fileNameSet = new TreeSet();
				ArrayList renameFiles = new ArrayList();

				for (int i = 0; i < adapter.getCount() && !cancelled; i++) {
					RenameItem item = adapter.getItem(i);
					if (!item.checked)
						continue;

					if (item.newName == null || item.newName.length() == 0 || item.name.equals(item.newName))
						continue;

					// The set compares names exactly by string, so "A.txt" and "a.txt" count as
					// different.
					if (!fileNameSet.contains(item.newName)) {
						File oldFile = item.file;
						File newFile = new File(item.file.getParent(), item.newName);
						if (newFile.exists()) {
							if (!FileUtil.isEqualsFile(oldFile, newFile)) {
								existFileName = newFile.getName();
								existFileSameName = true;
								break;
							}
						}
						fileNameSet.add(item.newName);
						renameFiles.add(item);
					} else {
						failedDuplicateName = true;
						break;
					}

				}

				if (cancelled) {
					return null;
				}

				// On a validation failure no file has been renamed yet; the message is shown in
				// onPostExecute.
				if (failedDuplicateName || existFileSameName) {

					failed = true;
					if (failedDuplicateName) {
						errorMessage = context.getString(R.string.msg_exist_duplicate_name);
					} else {
						errorMessage = String.format(context.getString(R.string.msg_exist_filename), existFileName);
					}

					fileNameSet.clear();
					renameFiles.clear();

				} else {
					final int total = renameFiles.size();
					// The progress dialog belongs to the UI thread, so its max is set through the
					// main handler. With 3 files, progress then runs 1, 2, 3 out of 3.
					ImageViewerApp.getInstance().mainHandler.post(new Runnable() {

						@Override
						public void run() {
							try {
								progressDialog.setMax(total);
							} catch (Exception e) {
								LogUtil.e(e);
							}
						}
					});

					for (int i = 0; i < renameFiles.size() && !cancelled; i++) {
						RenameItem item = (RenameItem)renameFiles.get(i);
						File oldFile = item.file;
						File newFile = new File(item.file.getParent(), item.newName);
						FileMgr.rename(context, oldFile, newFile, true);
						// Reports how many files are done so far, counting from 1.
						publishProgress(i + 1);
					}

					if (cancelled) {
						return null;
					}

					fileNameSet.clear();
					renameFiles.clear();

				}
			} catch (Exception e) {
				// Any exception marks the run failed; a null message leaves errorMessage empty,
				// and then no toast is shown.
				LogUtil.e(e);
				failed = true;
				errorMessage = e.getMessage();
			}
			return (Void) null;
		}

		//    The system calls this to perform work in the UI thread and delivers
		//    the result from doInBackground()
		@Override
		protected void onPostExecute(Void result) {
			// Does nothing once the task was stopped or the dialog released. A failure keeps the
			// dialog open so names can be edited again. Success dismisses first, which releases
			// the task through onStop, and then reports true.
			super.onPostExecute(result);
			dismissProgress();
			if (!isCancelled() && !cancelled && !released.get()) {
				if (failed) {
					if (!TextUtils.isEmpty(errorMessage)) {
						ToastUtil.show(context, errorMessage, Toast.LENGTH_LONG);
					}
				} else {
					dismiss();
					callback.run(true);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			try {
				// Only a single progress value is applied; any other count is ignored.
				if (values != null && values.length == 1) {
					progressDialog.setProgress(values[0]);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}
}
