/*
 * Shows a sort-options dialog for one folder path and reports the user's choice through a
 * BiCallback, optionally storing it as a per-folder record in a FileListLoader. The constructor
 * reads the global sort preferences into fields and starts a background LoadTask for the folder's
 * saved record. show() inflates the layout, binds the widgets and builds the confirm listener.
 * applyState pushes one set of settings onto the widgets, using performClick on the radios so the
 * onClick rules enable or hide the dependent options. Confirming collects the widgets into 0/1
 * flags, and SaveTask writes or removes the folder record before the callback fires.
 */
package sortdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;

import app.dialog.DialogHelper2;
import dialog.BiCallback;
import dialog.ResultCallback2;
import prefs.AppPrefs;

/**
 * Acts as the click listener for the sort radios, the separate and folder-sort checkboxes and the
 * apply-to-folder switch, so onClick dispatches on the view that was clicked.
 */
public class SortDialog implements View.OnClickListener {
	private RadioGroup sortRG;
	private RadioButton byDefaultRadio;
	private RadioButton byNameRadio;
	private RadioButton byDateRadio;
	private RadioButton bySizeRadio;
	private RadioButton byTypeRadio;
	private CheckBox separateChk;
	private CheckBox folderUpChk;
	private CheckBox naturalSortChk;
	private ViewGroup applyFolderLayout;

	/**
	 * Global preference values read by readPreferences; they seed the widgets on show and are
	 * re-applied when the per-folder switch is turned off.
	 */
	private int sortType;
	private boolean ascending;
	private boolean separateEnabled;
	private boolean folderUpEnabled;
	private boolean naturalSortEnabled;
	private boolean folderSortOptEnabled = false;
	private boolean folderAscending = false;
	private boolean folderNaturalSort = false;

	/**
	 * Set when the user turns the per-folder switch off, which deletes the stored record; a later
	 * cancel then runs cancelAction so the caller can react to that removal.
	 */
	private boolean resetPending = false;

	private Context context;

	private LayoutInflater inflater;
	private View folderSortTopLine;
	private AlertDialog dialog;
	private RadioGroup sortFolderRG;
	private RadioButton byNameFolderAscRadio;
	private RadioButton byNameFolderDescRadio;
	private CheckBox folderSortEnableChk;
	private ViewGroup folderOnlySortOptLayout;
	private SwitchCompat applyFolderSwitch;
	private CheckBox naturalFolderSortChk;

	/**
	 * Stays null if the loader could not be created; load and save are then skipped and confirm
	 * always reports plain flags.
	 */
	private FileListLoader settingsStore;
	private String path;
	private LoadTask loadTask;
	private BiCallback sortCallback;
	private DialogInterface.OnClickListener sortConfirmListener;
	private Runnable cancelAction;
	private SaveTask saveTask;
	/**
	 * Kept from initSortOptions so applyState can reset the radio texts before appending the order
	 * suffix to the selected one.
	 */
	private String[] sortLabels;

	public SortDialog(Context context, String path, BiCallback callback, Runnable cancelAction) {
		this.context = context;
		this.path = path;
		this.sortCallback = callback;

		this.cancelAction = cancelAction;
		try {
			// Any failure is only logged, leaving settingsStore null rather than failing the
			// dialog.
			settingsStore = new FileListLoader(ImageViewerApp.folderSortDb);
		} catch (Exception e) {
			LogUtil.e(e);
		}

		// Preferences are read before the load starts, so the global values exist for show() even
		// if the folder record never arrives.
		readPreferences(context);

		loadSavedSettings();
	}

	/**
	 * Initialize the sort options view.
	 */
	private void initSortOptions(Context context, ViewGroup layout) {

		String[] labels = new String[]{
				context.getString(R.string.popup_menitem_sort_default),
				context.getString(R.string.popup_menitem_sort_name),
				context.getString(R.string.popup_menitem_sort_date),
				context.getString(R.string.popup_menitem_sort_size),
				context.getString(R.string.popup_menitem_sort_type)
		};

		sortLabels = labels;

		// Every option is shown; a false entry would hide the matching radio in bindViews.
		boolean[] enabled = {true, true, true, true, true};

		bindViews(context, layout, sortType, labels, enabled, separateEnabled, folderUpEnabled, ascending, naturalSortEnabled, folderSortOptEnabled, folderAscending, folderNaturalSort, sortCallback);
	}

	private void bindViews(Context context, ViewGroup layout, int sortType, String[] labels, boolean[] enabled, boolean separateEnabled, boolean folderUpEnabled, boolean ascending, boolean naturalSortEnabled, boolean folderSortOptEnabled, boolean folderAscending, boolean folderNaturalSort, final BiCallback callback) {
		separateChk = layout.findViewById(R.id.separateChck);
		folderUpChk = layout.findViewById(R.id.folderUpChk);
		naturalSortChk = layout.findViewById(R.id.naturalSortChk);

		folderSortEnableChk = layout.findViewById(R.id.folderSortEnableChk);
		folderOnlySortOptLayout = layout.findViewById(R.id.folderOnlySortOptLayout);
		sortFolderRG = layout.findViewById(R.id.sortFolderRG);
		byNameFolderAscRadio = layout.findViewById(R.id.byNameFolderAscRadio);
		byNameFolderDescRadio = layout.findViewById(R.id.byNameFolderDescRadio);
		naturalFolderSortChk = layout.findViewById(R.id.naturalFolderSortChk);
		folderSortTopLine = layout.findViewById(R.id.folderSortLayoutTopLine);
		applyFolderLayout = layout.findViewById(R.id.applyFolderLayout);
		// The switch stays disabled until the LoadTask callback enables it, so the user cannot
		// toggle it before the folder record is known.
		applyFolderLayout.setVisibility(View.VISIBLE);

		applyFolderSwitch = layout.findViewById(R.id.applyFolderSwitch);
		applyFolderSwitch.setEnabled(false);
		applyFolderSwitch.setOnClickListener(this);

		byNameFolderAscRadio.setText(context.getString(R.string.popup_menitem_sort_name) + "(" + context.getString(R.string.ascending) + ")");
		byNameFolderDescRadio.setText(context.getString(R.string.popup_menitem_sort_name) + "(" + context.getString(R.string.descending) + ")");
		sortFolderRG.check(byNameFolderAscRadio.getId());
		byNameFolderAscRadio.setText(context.getString(R.string.popup_menitem_sort_name) + "(" + context.getString(R.string.ascending) + ")");
		byNameFolderDescRadio.setText(context.getString(R.string.popup_menitem_sort_name) + "(" + context.getString(R.string.descending) + ")");
		sortFolderRG.check(byNameFolderAscRadio.getId());

		separateChk.setOnClickListener(this);

		// At bind time folder-up is only usable when separate is already checked; applyState later
		// corrects this for the loaded values.
		if (separateChk.isChecked()) {
			folderUpChk.setEnabled(true);
		} else {
			folderUpChk.setEnabled(false);
		}

		folderSortEnableChk.setOnClickListener(this);


		sortRG = layout.findViewById(R.id.sortRG);

		byDefaultRadio = layout.findViewById(R.id.byDefaultRadio);
		byDefaultRadio.setText(labels[0]);
		byDefaultRadio.setOnClickListener(this);
		if (!enabled[0]) {
			byDefaultRadio.setVisibility(View.GONE);
		}

		byNameRadio = layout.findViewById(R.id.byNameRadio);
		byNameRadio.setText(labels[1]);
		byNameRadio.setOnClickListener(this);
		if (!enabled[1]) {
			byNameRadio.setVisibility(View.GONE);
		}

		byDateRadio = layout.findViewById(R.id.byDateRadio);
		byDateRadio.setText(labels[2]);
		byDateRadio.setOnClickListener(this);
		if (!enabled[2]) {
			byDateRadio.setVisibility(View.GONE);
		}

		bySizeRadio = layout.findViewById(R.id.bySizeRadio);
		bySizeRadio.setText(labels[3]);
		bySizeRadio.setOnClickListener(this);
		if (!enabled[3]) {
			bySizeRadio.setVisibility(View.GONE);
		}

		byTypeRadio = layout.findViewById(R.id.byTypeRadio);
		byTypeRadio.setText(labels[4]);
		byTypeRadio.setOnClickListener(this);
		if (!enabled[4]) {
			byTypeRadio.setVisibility(View.GONE);
		}

		// Shared by both dialog buttons; the button pressed decides the ascending flag, and the
		// widgets supply the rest.
		sortConfirmListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int switchState = 0;
				if (applyFolderSwitch.isChecked()) {
					switchState = 1;
				}
				int separate = 0;
				if (separateChk.isChecked()) {
					separate = 1;
				}
				int folderUp = 0;
				if (folderUpChk.isChecked()) {
					folderUp = 1;
				}
				int natrual = 0;
				if (naturalSortChk.isChecked()) {
					natrual = 1;
				}

				int folderSortOn = 0;
				// The folder-sort option counts only while its checkbox is visible, since hiding
				// it (default sort or separate off) does not always clear a stale check.
				if (folderSortEnableChk.getVisibility() == View.VISIBLE && folderSortEnableChk.isChecked()) {
					folderSortOn = 1;
				}

				int folderNameAsc = 0;
				if (sortFolderRG.getCheckedRadioButtonId() == byNameFolderAscRadio.getId()) {
					folderNameAsc = 1;
				}

				int folderNaturalSort = 0;
				if (naturalFolderSortChk.isChecked()) {
					folderNaturalSort = 1;
				}

				// Sort type codes: 32 name, 33 date, 34 size, 35 type, 36 default.
				int type;
				switch (sortRG.getCheckedRadioButtonId()) {
					case R.id.byDefaultRadio:
						type = 36;
						break;
					case R.id.byNameRadio:
						type = 32;
						break;
					case R.id.byDateRadio:
						type = 33;
						break;
					case R.id.bySizeRadio:
						type = 34;
						break;
					case R.id.byTypeRadio:
						type = 35;
						break;
					default:
						type = 0;
						break;
				}
				// The positive button is labelled ascending and the negative descending, so ok is
				// really the ascending flag, stored as si.ascending below.
				int ok = 0;
				if (which == DialogInterface.BUTTON_POSITIVE) {
					ok = 1;
				}

				// Without a store the caller gets the flags directly; for example date sort,
				// descending button, separate and folder-up on gives {33, 0, 1, 1, 0, 0, 1, 0},
				// assuming the other boxes are unchecked and the folder radio is left on
				// ascending.
				if (settingsStore == null) {
					callback.onResult(Boolean.FALSE, new Integer[]{type, ok, separate, folderUp, natrual, folderSortOn, folderNameAsc, folderNaturalSort});
				} else {
					// With the switch on, the choice becomes this folder's record, and the
					// callback receives TRUE with no array once the save finishes.
					if (switchState == 1) {
						FolderInfo si = new FolderInfo();
						si.path = path;
						si.ascending = toFlag(ok);
						si.sortType = type;
						si.separate = toFlag(separate);
						si.folderUp = toFlag(folderUp);
						si.naturalSort = toFlag(natrual);
						si.folderSortOpt = toFlag(folderSortOn);
						si.folderNameAscending = toFlag(folderNameAsc);
						si.folderNaturalSort = toFlag(folderNaturalSort);
						startSave(path, si, new Runnable() {
							@Override
							public void run() {
								callback.onResult(Boolean.TRUE, null);
							}
						});
					} else {
						// Copies into finals so the anonymous Runnable can capture them; the
						// values are fixed at click time.
						final int finalType = type;
						final int finalOk = ok;
						final int finalSeparate = separate;
						final int finalFolderUp = folderUp;
						final int finalNatrual = natrual;
						final int finalFolderSortOn = folderSortOn;
						final int finalFolderNameAsc = folderNameAsc;
						final int finalFolderNaturalSort = folderNaturalSort;
						// With the switch off, any stored record for this folder is removed first,
						// and then the flags are delivered with FALSE, in the same order as the
						// no-store branch.
						startSave(path, null, new Runnable() {
							@Override
							public void run() {
								callback.onResult(Boolean.FALSE, new Integer[]{finalType, finalOk, finalSeparate, finalFolderUp, finalNatrual, finalFolderSortOn, finalFolderNameAsc, finalFolderNaturalSort});
							}
						});
					}
				}
			}
		};

		// Seeds the widgets from the global preferences; a loaded folder record may later
		// overwrite them through applyState again.
		applyState(context, sortType, labels, separateEnabled, folderUpEnabled, ascending, naturalSortEnabled, folderSortOptEnabled, folderAscending, folderNaturalSort);

	}

	public void show() {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.file_browser_sort_dialog, null, false);

		// Initialize the sort options.
		initSortOptions(context, viewGroup);
		final AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
		builder.setTitle(R.string.sort_type);
		builder.setView(viewGroup);

		// Both buttons delegate to sortConfirmListener, which exists only after initSortOptions
		// above has run.
		builder.setPositiveButton(R.string.ascending, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sortConfirmListener.onClick(dialog, which);
			}
		});
		builder.setNegativeButton(R.string.descending, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sortConfirmListener.onClick(dialog, which);
			}
		});

		// Cancelling stops a pending load so its callback cannot touch the dialog, and reports a
		// removed folder record through cancelAction.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				if (loadTask != null) {
					loadTask.stopTask();
				}

				if (resetPending) {
					resetPending = false;
					cancelAction.run();
				}
			}
		});

		int resid = DialogHelper2.getInfoIcon(0);
		// Light themes use a different info icon variant than the default one.
		int resIcon = ThemeUtil.isUsingLightTheme(context) ? DialogHelper2.getInfoIcon(2) : resid;
		builder.setIcon(resIcon);

		dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onClick(final View v) {
		// Turning the switch off deletes the folder record in the background and restores the
		// global preferences on screen; turning it on only takes effect at confirm time.
		if (applyFolderSwitch == v) {
			if (!applyFolderSwitch.isChecked()) {
				resetPending = true;
				startSave(path, null, null);
				applyState(context, sortType, sortLabels, separateEnabled, folderUpEnabled, ascending, naturalSortEnabled, folderSortOptEnabled, folderAscending, folderNaturalSort);
			}
		} else if (v instanceof RadioButton) {
			RadioButton radioButton = (RadioButton) v;
			if (v.getId() == R.id.byDefaultRadio) {
				boolean doClick = true;
				// applyState tags the default radio with NoClose before its programmatic click;
				// the tag is consumed once here so that setup does not close the dialog.
				Object tag = v.getTag(v.getId());
				if ("NoClose".equals(tag)) {
					doClick = false;
					v.setTag(v.getId(), null);
				}
				// Default sort ignores the separate, folder-up and natural options, so they are
				// disabled and the folder-only options are hidden and unchecked.
				if (radioButton.isChecked()) {
					separateChk.setEnabled(false);
					folderUpChk.setEnabled(false);
					naturalSortChk.setEnabled(false);

					folderSortEnableChk.setChecked(false);
					folderSortEnableChk.setVisibility(View.GONE);
					folderOnlySortOptLayout.setVisibility(View.GONE);
					folderSortTopLine.setVisibility(View.VISIBLE);

					// A user pick of default sort confirms the dialog on its own by clicking the
					// ascending button after 300 ms; failures from that click are only logged.
					if (dialog != null && doClick) {
						final Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
						if (positive != null) {
							positive.postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										positive.performClick();
									} catch (Exception e) {
										LogUtil.e(e);
									}
								}
							}, 300);
						}
					}
				}
			} else if (v.getId() == R.id.byTypeRadio) {
				// Type sort allows only folder-up; the folder-sort checkbox reappears only when
				// separate is already checked.
				if (radioButton.isChecked()) {
					separateChk.setEnabled(false);
					folderUpChk.setEnabled(true);
					naturalSortChk.setEnabled(false);

					if (separateChk.isChecked()) {
						folderSortEnableChk.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// Name, date and size sorts re-enable separate; natural sort applies only to name
				// sort.
				if (radioButton.isChecked()) {
					separateChk.setEnabled(true);
					if (separateChk.isChecked()) {
						folderUpChk.setEnabled(true);

						if (separateChk.isChecked()) {
							folderSortEnableChk.setVisibility(View.VISIBLE);
						}
					}

					if (v.getId() == R.id.byNameRadio) {
						naturalSortChk.setEnabled(true);
					} else {
						naturalSortChk.setEnabled(false);
					}
				}
			}
		} else if (v instanceof CheckBox) {
			CheckBox checkBox = (CheckBox) v;
			// Unchecking separate also clears and disables folder-up and clears and hides the
			// folder-only sort options, since they depend on folders being separated.
			if (checkBox.getId() == R.id.separateChck) {
				if (checkBox.isChecked()) {
					folderUpChk.setEnabled(true);
					folderSortEnableChk.setVisibility(View.VISIBLE);
				} else {
					folderUpChk.setChecked(false);
					folderUpChk.setEnabled(false);
					folderSortEnableChk.setChecked(false);
					folderSortEnableChk.setVisibility(View.GONE);
					folderOnlySortOptLayout.setVisibility(View.GONE);
					folderSortTopLine.setVisibility(View.VISIBLE);
				}
			} else if (checkBox.getId() == R.id.folderSortEnableChk) {
				// The top divider line is hidden while the folder-only options panel is visible
				// and shown again when it is hidden.
				if (checkBox.isChecked()) {
					folderOnlySortOptLayout.setVisibility(View.VISIBLE);
					folderSortTopLine.setVisibility(View.GONE);
				} else {
					folderOnlySortOptLayout.setVisibility(View.GONE);
					folderSortTopLine.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Runs from the constructor, so the record may arrive before or after show(); the callback
	 * touches the views only while the dialog is showing.
	 */
	private void loadSavedSettings() {
		if (settingsStore != null) {
			loadTask = new LoadTask(new ResultCallback2() {
				public void onLoaded(FolderInfo si) {
					if (dialog.isShowing()) {
						applyFolderSwitch.setEnabled(true);
						// A stored record turns the switch on and replaces the global values on
						// screen; no record leaves the global values and the switch off.
						if (si != null) {
							applyFolderSwitch.setChecked(true);
							applyState(context, si.sortType, sortLabels, si.separate, si.folderUp, si.ascending, si.naturalSort, si.folderSortOpt, si.folderNameAscending, si.folderNaturalSort);
						} else {
							applyFolderSwitch.setChecked(false);
						}
					}
				}

				@Override
				public void run(Object result) {
					onLoaded((FolderInfo) result);
				}
			});
			loadTask.startTask(new String[]{path});
		}
	}

	/**
	 * Background read of the folder record for the path given to startTask; the result is
	 * delivered on onPostExecute unless the task was cancelled.
	 */
	private class LoadTask extends CommonTask3 {
		private ResultCallback2 callback;

		public LoadTask(ResultCallback2 cb) {
			this.callback = cb;
		}

		@Override
		protected FolderInfo doInBackground(Object[] params) {
			return loadRecord((String[]) params);
		}

		protected FolderInfo loadRecord(String... params) {
			return settingsStore.getSettings(params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliver((FolderInfo) result);
		}

		protected void deliver(FolderInfo fb) {
			// mUserCancelled is set in a finally block, so it is set after delivery even if the
			// callback throws.
			super.onPostExecute(fb);
			try {
				if (!isCancelled()) {
					callback.run(fb);
				}
			} finally {
				mUserCancelled.set(true);
			}
		}
	}

	/**
	 * Defaults when a key is missing: default sort (36), ascending, separate and folder-up on, and
	 * the natural and folder-only options off.
	 */
	private void readPreferences(Context context) {

		sortType = AppPrefs.getInstance().getSortType(context, 36);

		ascending = AppPrefs.getInstance().getSortAsc(context, true);

		separateEnabled = AppPrefs.getBooleanOr(context, "SORT_BASE_SEPARATE_KEY", true);

		folderUpEnabled = AppPrefs.getBooleanOr(context, "SORT_BASE_FOLDERUP_KEY", true);

		naturalSortEnabled = AppPrefs.getBooleanOr(context, "SORT_NATURAL_SORT_KEY", false);

		folderSortOptEnabled = AppPrefs.getBooleanOr(context, "SORT_USE_FOLDER_SORT_OPT", false);

		folderAscending = AppPrefs.getBooleanOr(context, "SORT_FOLDER_NAME_ASCEND", false);

		folderNaturalSort = AppPrefs.getBooleanOr(context, "SORT_FOLDER_NAME_NATUARAL_SORT", false);

	}

	/**
	 * Stops any earlier save so only the latest write or removal reports completion; a null
	 * FolderInfo means remove the record for path.
	 */
	private void startSave(String path, FolderInfo fb, Runnable runnable) {
		if (saveTask != null) {
			saveTask.stopTask();
		}
		saveTask = new SaveTask(path, fb, runnable);
		saveTask.startTask(new Void[]{null});
	}

	/**
	 * Writes or deletes one folder record off the UI thread, then runs the completion Runnable
	 * unless the task was cancelled.
	 */
	private class SaveTask extends CommonTask3 {

		public SaveTask(String path, FolderInfo fb, Runnable runnable) {
			this.path = path;
			this.info = fb;
			this.onDone = runnable;
		}

		/**
		 * The untyped overrides from CommonTask3 forward to the typed overloads below.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		protected Void doInBackground(Void... params) {
			// The store is touched only when path passes StringUtils.isNotNull and a store exists;
			// storage errors are logged, and onDone still runs afterwards.
			if (StringUtils.isNotNull(path) && settingsStore != null) {
				try {
					if (info != null) {
						settingsStore.saveSettings(info);
					} else {
						settingsStore.removeSettings(path);
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isCancelled()) {
					if (onDone != null) {
						onDone.run();
					}
				}
			} finally {
				mUserCancelled.set(true);
			}
		}

		private String path;
		private FolderInfo info;
		private Runnable onDone;
	}

	/**
	 * Converts the 0/1 flags gathered on confirm back into booleans for FolderInfo; any value
	 * other than 1 is false.
	 */
	private boolean toFlag(int v) {
		return v == 1;
	}

	/**
	 * Widget state is set in two steps: the radio click first runs onClick's enable rules, then
	 * the checkbox values are written, so the final checks reflect the given settings rather than
	 * those rules.
	 */
	private void applyState(Context context, int sortType, String[] labels, boolean separate, boolean folderUp, boolean ascending, boolean naturalSort, boolean opt, boolean ordering, boolean folderNaturalOrdering) {
		String ord = ascending ? context.getString(R.string.ascending) : context.getString(R.string.descending);

		// Only default sort (36) hides the folder-only sort options; every other code, including
		// unknown ones, shows the checkbox.
		boolean isFolderSortEnable = sortType != 36;

		byNameRadio.setText(labels[1]);
		byDateRadio.setText(labels[2]);
		bySizeRadio.setText(labels[3]);
		byTypeRadio.setText(labels[4]);

		// Sort type codes: 32 name, 33 date, 34 size, 35 type, 36 default.
		switch (sortType) {
			case 32:
				byNameRadio.setText(labels[1] + "(" + ord + ")");
				byNameRadio.performClick();
				break;
			case 33:
				byDateRadio.setText(labels[2] + "(" + ord + ")");
				byDateRadio.performClick();
				break;
			case 34:
				bySizeRadio.setText(labels[3] + "(" + ord + ")");
				bySizeRadio.performClick();
				break;
			case 35:
				byTypeRadio.setText(labels[4] + "(" + ord + ")");
				byTypeRadio.performClick();
				break;
			case 36:
				// Marks this programmatic click so onClick does not auto-confirm the dialog.
				byDefaultRadio.setTag(byDefaultRadio.getId(), "NoClose");
				byDefaultRadio.performClick();
				break;
		}

		// These are set after the radio click, so folder-up's enabled state is brought in line
		// with the separate checkbox here.
		separateChk.setChecked(separate);
		// Type and default sorts keep the folder-up state that their radio click set.
		if (sortType != 35 && sortType != 36) {
			folderUpChk.setEnabled(separate);
		}

		folderUpChk.setChecked(folderUp);

		naturalSortChk.setChecked(naturalSort);

		if (isFolderSortEnable) {
			folderSortEnableChk.setVisibility(View.VISIBLE);
			if (opt) {
				folderSortEnableChk.setChecked(true);
				folderOnlySortOptLayout.setVisibility(View.VISIBLE);
				folderSortTopLine.setVisibility(View.GONE);
			} else {
				folderSortEnableChk.setChecked(false);
				folderOnlySortOptLayout.setVisibility(View.GONE);
				folderSortTopLine.setVisibility(View.VISIBLE);
			}
		} else {
			folderSortEnableChk.setVisibility(View.GONE);
			folderSortEnableChk.setChecked(false);
			folderOnlySortOptLayout.setVisibility(View.GONE);
			folderSortTopLine.setVisibility(View.VISIBLE);
		}

		naturalFolderSortChk.setChecked(folderNaturalOrdering);

		// ordering chooses the ascending or descending folder-name radio; folderNaturalOrdering is
		// applied to the natural folder sort checkbox just above.
		if (ordering) {
			sortFolderRG.check(byNameFolderAscRadio.getId());
		} else {
			sortFolderRG.check(byNameFolderDescRadio.getId());
		}
	}

}
