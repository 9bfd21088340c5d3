/*
 * Runs the two-panel folder comparison screen: a left and a right FileListView share one
 * SelectionState, and toolbar buttons copy, move or delete the items flagged selected in them.
 * Compare either opens a text diff of two selected files or starts a CompareTask2 whose progress
 * and results arrive as messages on FolderCompareHandler, which updates the progress panel and
 * switches to the result view. The comparing and showingResult flags, set and cleared around that
 * task and view, steer the compare button, back key, menu and home button. onCreate builds the
 * views, panels and controller that all of these use.
 */
package fc.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import task.CompleteCallback;

import fc.dialogs.FCConfirmDialog;
import fc.dialogs.FCFileCopyDialog;
import fc.dialogs.FCFileCopyMoveDialog;
import fc.dialogs.FCOkDialog;
import fc.filecomparator.CompareTask2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import settings.AppSettings;

import model.FileItem;
import app.compare.ui.CompareListController;
import app.compare.ui.FileListView;
import app.compare.ui.SelectionState;

import media.DeleteConfirmDialog;

import app.util.PathUtil;

import dialog.ResultCallback2;

import popupmenu.ActionListener;
import app.quickaction.TutorialOverlay;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import prefs.StoragePaths;

import filter.ProgressListener;
import filter.SizeTimeFilter;
import filter.ViewFilter;

public class FolderCompare extends GalaxyMenuAppCompatActivity implements View.OnClickListener {
	private final String logTag = FolderCompare.class.getSimpleName();
	/**
	 * Name of the compare data file kept under the temp delete folder; onCreate removes any
	 * leftover copy, and every compare task receives its full path.
	 */
	private final String compareDataFileName = "compareData.txt";

	/**
	 * Time of the back press that armed the exit; a second unhandled press within 2000 ms of it
	 * closes the screen.
	 */
	private long lastBackPressTime;

	/**
	 * Set at the start of runCompare and cleared by hideProgress; while set, compare requests are
	 * ignored and back asks to cancel instead of navigating.
	 */
	public AtomicBoolean comparing = new AtomicBoolean(false);
	/**
	 * True between showResultView and showPanels; back and home then return to the panels, and the
	 * refresh menu item is left out.
	 */
	public AtomicBoolean showingResult = new AtomicBoolean(false);

	/**
	 * Handed to the compare controller, task and progress listener; it turns their messages into
	 * UI updates on the thread that created it in onCreate.
	 */
	private FolderCompareHandler uiHandler;
	private LinearLayout panelsLayout;
	public FileListView leftPanel;
	public FileListView rightPanel;
	private ViewGroup comparePanels;
	private TextView progressText;
	private View toolbarLine;
	private ViewGroup toolbarLayout;
	private ImageView selectButton;
	private ViewGroup compareButtonLayout;
	private ViewGroup selectButtonLayout;
	private ViewGroup deleteButtonLayout;
	private ViewGroup leftMoveButtonLayout;
	private ViewGroup leftCopyButtonLayout;
	private ViewGroup rightMoveButtonLayout;
	private ViewGroup rightCopyButtonLayout;
	private ImageView closeButton;
	private ViewGroup selectMarkLayout;
	private ImageView selectAllButton;
	private ImageView unselectAllButton;
	private ImageView helpButton;
	private Toolbar toolbar;
	private boolean exiting;

	private ViewFilter viewFilter;
	private SizeTimeFilter sizeTimeFilter;
	private CompareListController compareManager;
	/**
	 * The running compare task, if any; runCompare stops an earlier one before replacing it, and
	 * stopCompare nulls it so a second stop does nothing.
	 */
	private CompareTask2 compareTask;
	/**
	 * Tracks which panel is current for delete, select-all and back navigation, and carries the
	 * active flag that arms the double-press exit.
	 */
	private SelectionState panelManager;
	/**
	 * Absolute path of the compare data file, fixed once in onCreate.
	 */
	private String compareDataPath;

	private AlphaAnimation fadeInAnimation;
	private AlphaAnimation fadeOutAnimation;
	private TutorialOverlay helpOverlay;


	/**
	 * Reached through handler message 1 to swap the folder panels for the comparison panels in
	 * full screen; the up arrow it enables comes back as android.R.id.home, which leads to
	 * showPanels. It shares the activity lock with showPanels, runCompare, stopCompare and
	 * hideProgress.
	 */
	private synchronized void showResultView() {
		panelsLayout.setVisibility(View.GONE);
		comparePanels.setVisibility(View.VISIBLE);
		toolbarLine.setVisibility(View.GONE);
		toolbarLayout.setVisibility(View.GONE);
		showingResult.set(true);
		setFullScreen(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}


	/**
	 * Sets one window flag and clears the opposing one, so fullscreen and force-not-fullscreen are
	 * never left set together; requestLayout makes the decor view lay out again under the new
	 * flags.
	 */
	private void setFullScreen(boolean fullscreen) {
		if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().getDecorView().requestLayout();
	}

	@SuppressWarnings({ "unchecked" })
	private void copyToLeft() {

		//입력 디렉토리와 출력 디렉토리가 같으면 리턴
		if (isSameFolder()) {
			// Copying when both panels show the same folder would copy items onto themselves, so a
			// notice dialog with no follow-up action is shown and nothing runs.
			showOkDialog(getString(R.string.notice), getString(R.string.msg_equals_left_right), null);
			return;
		}

		// Collects the FileItem objects, not paths, flagged selected in the right panel, which is
		// the copy source; a null item list leaves this empty and ends in the no-selection toast.
		final ArrayList selected = new ArrayList();
		FileListView panel = rightPanel;
		ArrayList items = panel.getSelf().getFileItems();
		if (items != null) {
			for (FileItem item : (ArrayList<FileItem>) items) {
				if (item.selected)
					selected.add(item);
			}
		}

		if (selected.size() > 0) {
			// 선택된 항목을 목적지가 포함하는 지 검사한다.
			String destPath = leftPanel.getDisplayPath();
			// Rejects any selected directory that contains the destination. Example: source /s/A
			// and destination /s/A/B give selPath /s/A/, and the destination starts with it, so a
			// toast shows and nothing is copied; the trailing separator keeps a sibling such as
			// /s/AB from matching.
			for (int i=0; i<selected.size(); i++) {
				FileItem fitem = (FileItem)selected.get(i);
				if (!fitem.file.isDirectory())
					continue;
				String selPath = PathUtil.getCanonicalPath(fitem.file) + File.separator;
				if (destPath.startsWith(selPath)) {
					ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
					return;
				}
			}
			File destFolder = new File(destPath);
			// A second containment check on the destination folder and the whole selection runs
			// through PathUtil.isDestInside; a true result stops with the same toast.
			if (PathUtil.isDestInside(destFolder, selected)) {
				ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
				return;
			}

			// Opens the copy dialog with mode 1 and the left-pointing title; it gets the selected
			// FileItem list, and its answer arrives through run as a Boolean.
			FCFileCopyDialog.createAndShow(FolderCompare.this, getString(com.dalvero.myedit.R.string.copy) + " ( <-- )", 1, destPath, selected, new ResultCallback2() {

				public void onCopyConfirmed(Boolean ok) {
					if (ok != null && ok) {
						try {
							// Rebuilds the path list from the items whose selected flag is still
							// set when the dialog answers, so items cleared in the meantime are
							// not copied.
							final ArrayList paths = new ArrayList();
							for (int i=0; i<selected.size(); i++) {
								if (((FileItem)selected.get(i)).selected)
									paths.add(((FileItem)selected.get(i)).path);
							}
							// If no item remains selected, the source panel is refreshed and no
							// job starts.
							if (paths.size() == 0) {
								rightPanel.refreshList();
								return;
							}
							// Starts the copy job into the left panel's folder; its end callback
							// clears the path list and refreshes both panels whatever the job's
							// result.
							CmdProgressDialog2.showProgress(FolderCompare.this, 1, getString(org.dalvero.zipperplus7v2.R.string.copy_job), destPath, paths, new ResultCallback2() {

								public void onCopyFinished(Boolean succeed) {
									paths.clear();
									refreshPanels();
								}

								@Override
								public void run(Object o) {
									onCopyFinished((Boolean) o);
								}
							});
						} catch (Exception e) {
							// A failure while starting the job is logged and, when it carries a
							// message, shown as a long toast; the panels are not refreshed on this
							// path.
							LogUtil.e(e);
							if (e.getMessage() != null) {
								ToastUtil.show(FolderCompare.this, e.getMessage(), Toast.LENGTH_LONG);
							}
						}
					} else {
						// A refusal or null answer only refreshes the right panel, the source of
						// this copy.
						rightPanel.refreshList();
					}
				}

				@Override
				public void run(Object o) {
					onCopyConfirmed((Boolean) o);
				}
			});
		} else {
			// Reached when no item in the right panel is flagged selected.
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Same steps as copyToLeft with the roles swapped: the left panel is the source, the right
	 * panel's display path is the destination, and the title arrow points right.
	 */
	@SuppressWarnings({ "unchecked" })
	private void copyToRight() {

		//입력 디렉토리와 출력 디렉토리가 같으면 리턴
		if (isSameFolder()) {
			showOkDialog(getString(R.string.notice), getString(R.string.msg_equals_left_right), null);
			return;
		}

		final ArrayList selected = new ArrayList();
		FileListView panel = leftPanel;
		ArrayList items = panel.getSelf().getFileItems();
		if (items != null) {
			for (FileItem item : (ArrayList<FileItem>) items) {
				if (item.selected)
					selected.add(item);
			}
		}

		if (selected.size() > 0) {
			// 선택된 항목을 목적지가 포함하는 지 검사한다.
			String destPath = rightPanel.getDisplayPath();
			for (int i=0; i<selected.size(); i++) {
				FileItem fitem = (FileItem)selected.get(i);
				if (!fitem.file.isDirectory())
					continue;
				String selPath = PathUtil.getCanonicalPath(fitem.file) + File.separator;
				if (destPath.startsWith(selPath)) {
					ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
					return;
				}
			}
			File destFolder = new File(destPath);
			if (PathUtil.isDestInside(destFolder, selected)) {
				ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
				return;
			}

			FCFileCopyDialog.createAndShow(FolderCompare.this, getString(com.dalvero.myedit.R.string.copy) + " ( --> )", 1, destPath, selected, new ResultCallback2() {

				public void onCopyConfirmed(Boolean ok) {
					if (ok != null && ok) {
						try {
							final ArrayList paths = new ArrayList();
							for (int i=0; i<selected.size(); i++) {
								if (((FileItem)selected.get(i)).selected)
									paths.add(((FileItem)selected.get(i)).path);
							}
							// With nothing still selected, the left panel, the source here, is
							// refreshed instead of running the job.
							if (paths.size() == 0) {
								leftPanel.refreshList();
								return;
							}
							CmdProgressDialog2.showProgress(FolderCompare.this, 1, getString(org.dalvero.zipperplus7v2.R.string.copy_job), destPath, paths, new ResultCallback2() {

								public void onCopyFinished(Boolean succeed) {
									paths.clear();
									refreshPanels();
								}

								@Override
								public void run(Object o) {
									onCopyFinished((Boolean) o);
								}
							});
						} catch (Exception e) {
							LogUtil.e(e);
							if (e.getMessage() != null) {
								ToastUtil.show(FolderCompare.this, e.getMessage(), Toast.LENGTH_LONG);
							}
						}
					} else {
						// Cancelling refreshes the left panel, the source of this copy.
						leftPanel.refreshList();
					}
				}

				@Override
				public void run(Object o) {
					onCopyConfirmed((Boolean) o);
				}
			});
		} else {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Deletes from whichever panel is current rather than from a fixed side.
	 */
	@SuppressWarnings("unchecked")
	private void deleteSelected() {

		// Gathers plain paths from the current panel; with no current panel or no item list the
		// list stays empty and only the no-selection toast shows.
		ArrayList paths = new ArrayList();
		FileListView panel = panelManager.getCurrentHolder();
		if (panel != null) {
			ArrayList items = panel.getFileItems();
			if (items != null) {
				for (FileItem item : (ArrayList<FileItem>) items) {
					if (item.selected)
						paths.add(item.path);
				}
			}
		}

		if (paths.size() > 0) {
			// The panel is non-null here, since paths can only be filled when a current panel
			// exists; its side travels with DeleteCallback so the matching panel is refreshed
			// after the job.
			int action = panel.getSide();
			DeleteConfirmDialog dlg = new DeleteConfirmDialog(FolderCompare.this, new DeleteCallback(this, paths, action, panel));
			// The dialog classifies the paths before it is shown; the user's answer and trash
			// choice reach DeleteCallback.onResult.
			dlg.classifyPaths(paths);
			dlg.showDialog();
		} else {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Move counterpart of copyToLeft: items selected in the right panel go to the left panel's
	 * folder, with the same same-folder and containment checks.
	 */
	@SuppressWarnings({ "unchecked" })
	private void moveToLeft() {

		//입력 디렉토리와 출력 디렉토리가 같으면 리턴
		if (isSameFolder()) {
			showOkDialog(getString(R.string.notice), getString(R.string.msg_equals_left_right), null);
			return;
		}

		final ArrayList selected = new ArrayList();
		FileListView panel = rightPanel;
		ArrayList items = panel.getSelf().getFileItems();
		if (items != null) {
			for (FileItem item : (ArrayList<FileItem>) items) {
				if (item.selected)
					selected.add(item);
			}
		}

		if (selected.size() > 0) {
			// 선택된 항목을 목적지가 포함하는 지 검사한다.
			String destPath = leftPanel.getDisplayPath();
			for (int i=0; i<selected.size(); i++) {
				FileItem fitem = (FileItem)selected.get(i);
				if (!fitem.file.isDirectory())
					continue;
				String selPath = PathUtil.getCanonicalPath(fitem.file) + File.separator;
				if (destPath.startsWith(selPath)) {
					ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
					return;
				}
			}
			File destFolder = new File(destPath);
			if (PathUtil.isDestInside(destFolder, selected)) {
				ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
				return;
			}

			// Passes mode 2 and the move title where copyToLeft passes 1 and the copy title; the
			// Boolean answer reaches onMoveConfirmed.
			FCFileCopyDialog.createAndShow(FolderCompare.this, getString(org.dalvero.zipperplus7v2.R.string.move) + " ( <-- )", 2, destPath, selected, new ResultCallback2() {

				public void onMoveConfirmed(Boolean ok) {
					if (ok != null && ok) {
						try {
							final ArrayList paths = new ArrayList();
							for (int i=0; i<selected.size(); i++) {
								if (((FileItem)selected.get(i)).selected)
									paths.add(((FileItem)selected.get(i)).path);
							}
							if (paths.size() == 0) {
								rightPanel.refreshList();
								return;
							}
							// The move job takes mode 2 and the move job title; after it ends both
							// panels are refreshed, as moved items leave the right folder and
							// appear in the left.
							CmdProgressDialog2.showProgress(FolderCompare.this, 2, getString(org.dalvero.zipperplus7v2.R.string.move_job), destPath, paths, new ResultCallback2() {

								public void onMoveFinished(Boolean succeed) {
									paths.clear();
									refreshPanels();
								}

								@Override
								public void run(Object o) {
									onMoveFinished((Boolean) o);
								}
							});
						} catch (Exception e) {
							LogUtil.e(e);
							if (e.getMessage() != null) {
								ToastUtil.show(FolderCompare.this, e.getMessage(), Toast.LENGTH_LONG);
							}
						}
					} else {
						rightPanel.refreshList();
					}
				}

				@Override
				public void run(Object o) {
					onMoveConfirmed((Boolean) o);
				}
			});
		} else {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Move counterpart of copyToRight: items selected in the left panel move into the right
	 * panel's folder.
	 */
	@SuppressWarnings({ "unchecked" })
	private void moveToRight() {

		//입력 디렉토리와 출력 디렉토리가 같으면 리턴
		if (isSameFolder()) {
			showOkDialog(getString(R.string.notice), getString(R.string.msg_equals_left_right), null);
			return;
		}

		final ArrayList selected = new ArrayList();
		FileListView panel = leftPanel;
		ArrayList items = panel.getSelf().getFileItems();
		if (items != null) {
			for (FileItem item : (ArrayList<FileItem>) items) {
				if (item.selected)
					selected.add(item);
			}
		}

		if (selected.size() > 0) {
			// 선택된 항목을 목적지가 포함하는 지 검사한다.
			String destPath = rightPanel.getDisplayPath();
			for (int i=0; i<selected.size(); i++) {
				FileItem fitem = (FileItem)selected.get(i);
				if (!fitem.file.isDirectory())
					continue;
				String selPath = PathUtil.getCanonicalPath(fitem.file) + File.separator;
				if (destPath.startsWith(selPath)) {
					ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
					return;
				}
			}
			File destFolder = new File(destPath);
			if (PathUtil.isDestInside(destFolder, selected)) {
				ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
				return;
			}

			FCFileCopyDialog.createAndShow(FolderCompare.this, getString(org.dalvero.zipperplus7v2.R.string.move) + " ( --> )", 2, destPath, selected, new ResultCallback2() {

				public void onMoveConfirmed(Boolean ok) {
					if (ok != null && ok) {
						try {
							final ArrayList paths = new ArrayList();
							for (int i=0; i<selected.size(); i++) {
								if (((FileItem)selected.get(i)).selected)
									paths.add(((FileItem)selected.get(i)).path);
							}
							// With no item still selected, only the left panel is refreshed.
							if (paths.size() == 0) {
								leftPanel.refreshList();
								return;
							}
							CmdProgressDialog2.showProgress(FolderCompare.this, 2, getString(org.dalvero.zipperplus7v2.R.string.move_job), destPath, paths, new ResultCallback2() {

								public void onMoveFinished(Boolean succeed) {
									// Clearing the path list and refreshing both panels happens
									// for a failed move as well as a successful one.
									paths.clear();
									refreshPanels();
								}

								@Override
								public void run(Object o) {
									onMoveFinished((Boolean) o);
								}
							});
						} catch (Exception e) {
							LogUtil.e(e);
							if (e.getMessage() != null) {
								ToastUtil.show(FolderCompare.this, e.getMessage(), Toast.LENGTH_LONG);
							}
						}
					} else {
						leftPanel.refreshList();
					}
				}

				@Override
				public void run(Object o) {
					onMoveConfirmed((Boolean) o);
				}
			});
		} else {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 버튼 초기화
	 */
	private void initViews() {
		//툴바
		toolbar = (Toolbar) findViewById(R.id.toolBar);
		// The toolbar gets its menu resource before it becomes the support action bar;
		// initGalaxyMenu runs after the bar is set.
		toolbar.inflateMenu(R.menu.image_resize_menu);
		setSupportActionBar(toolbar);
		initGalaxyMenu();

		panelsLayout = (LinearLayout) findViewById(R.id.panels);

		comparePanels = (ViewGroup) findViewById(R.id.cmp_panels);
		progressText = (TextView) findViewById(R.id.progress_text);
		toolbarLine = findViewById(R.id.toolbarLineView);
		toolbarLayout = (ViewGroup) findViewById(R.id.toolbarLayout);
		selectButton = (ImageView) findViewById(R.id.selectBtn);

		compareButtonLayout = (ViewGroup) findViewById(R.id.compareBtnLayout);
		selectButtonLayout = (ViewGroup) findViewById(R.id.selectBtnLayout);
		deleteButtonLayout = (ViewGroup) findViewById(R.id.deleteBtnLayout);
		leftMoveButtonLayout = (ViewGroup) findViewById(R.id.leftMoveBtnLayout);
		leftCopyButtonLayout = (ViewGroup) findViewById(R.id.leftCopyBtnLayout);
		rightMoveButtonLayout = (ViewGroup) findViewById(R.id.rightMoveBtnLayout);
		rightCopyButtonLayout = (ViewGroup) findViewById(R.id.rightCopyBtnLayout);
		closeButton = (ImageView) findViewById(R.id.closeBtn);
		selectMarkLayout = (ViewGroup) findViewById(R.id.selectMarkLayout);
		selectAllButton = (ImageView) findViewById(R.id.selectAllBtn);
		unselectAllButton = (ImageView) findViewById(R.id.unSelectAllBtn);
		helpButton = (ImageView) findViewById(R.id.helpBtn);

		// Every toolbar button and the three selection buttons report to this activity's onClick,
		// which tells them apart by identity.
		compareButtonLayout.setOnClickListener(this);
		selectButtonLayout.setOnClickListener(this);
		deleteButtonLayout.setOnClickListener(this);
		leftMoveButtonLayout.setOnClickListener(this);
		leftCopyButtonLayout.setOnClickListener(this);
		rightMoveButtonLayout.setOnClickListener(this);
		rightCopyButtonLayout.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		selectAllButton.setOnClickListener(this);
		unselectAllButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);

		// The selection buttons stay hidden until select mode is turned on; the help button shows
		// in their place.
		selectMarkLayout.setVisibility(View.GONE);
		helpButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Picks a screen orientation constant from the current display size, with equal sides giving
	 * SCREEN_ORIENTATION_PORTRAIT. Example: 1080 wide by 1920 high gives SCREEN_ORIENTATION_PORTRAIT. runCompare
	 * passes the result to setRequestedOrientation.
	 */
	private int getScreenOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		int orientation;
		if (display.getWidth() == display.getHeight()) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (display.getWidth() < display.getHeight()) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		return orientation;
	}


	/**
	 * The stop button on the progress panel cancels the running compare through stopCompare,
	 * without asking for confirmation.
	 */
	private void setupStopButton() {
		((ImageButton) findViewById(R.id.progress_stop)).setOnClickListener(new StopClickListener());
	}

	/**
	 * Menu item 5: from the result view it returns to the panels; otherwise it marks the exit so
	 * onPause skips saving panel paths, then finishes.
	 */
	private void handleExit() {
		if (showingResult.get()) {
			showPanels();
		} else {
			exiting = true;
			finish();
		}
	}

	/**
	 * Reloads the current folder in both panels; copy and move completions call it for both sides.
	 */
	final void refreshPanels() {
		leftPanel.refreshCurrent();
		rightPanel.refreshCurrent();
	}

	/**
	 * Each panel writes its own path into the activity's private preferences (mode 0), and apply
	 * stores them without blocking; onPause calls this unless handleExit has set exiting.
	 */
	private void savePreferences() {
		SharedPreferences pref = getPreferences(0);
		SharedPreferences.Editor editor = pref.edit();
		leftPanel.savePath(editor);
		rightPanel.savePath(editor);
		editor.apply();
	}

	/**
	 * Looks up the progress bar and label on each call; for example, p of 42 sets the bar to 42
	 * and the label to 42%.
	 */
	private void showProgressPercent(int p) {
		ProgressBar pbar = (ProgressBar) findViewById(R.id.progress_bar);
		pbar.setProgress(p);
		TextView tv = (TextView) findViewById(R.id.progress_percent);
		tv.setText(p + "%");
	}


	/**
	 * The message adds both paths on a second line, such as ( /a <--> /b ); the runnable runs only
	 * when the user confirms.
	 */
	private void confirmCompare(final String leftPath, final String rightPath, final Runnable a) {
		String title = getString(R.string.notice);
		String message = getString(R.string.msg_do_you_want_compare_folders) + "\n";
		message += "( " + leftPath + " <--> " + rightPath + " )";

		showConfirmDialog(title, message, a);
	}

	// Ask confirm
	public void confirmCancelCompare() {
		String title = getString(R.string.notice);
		String message = getString(R.string.msg_cancel_for_comparing);

		// Confirming stops the compare through stopCompare; declining leaves it running.
		showConfirmDialog(title, message, new Runnable() {

			@Override
			public void run() {
				stopCompare();
			}
		});
	}

	/**
	 * The runnable runs only on an explicit true answer; a null or false answer, or a null
	 * runnable, does nothing.
	 */
	private void showConfirmDialog(String title, String message, final Runnable a) {
		FCConfirmDialog.createAndShow(FolderCompare.this, title, message, new ResultCallback2() {

			public void onConfirmed(Boolean confirmed) {
				if (confirmed != null && confirmed) {
					if (a != null)
						a.run();
				}
			}

			@Override
			public void run(Object o) {
				onConfirmed((Boolean) o);
			}
		});
	}

	/**
	 * Same contract as showConfirmDialog for a one-button dialog; the same-folder notices pass no
	 * runnable.
	 */
	private void showOkDialog(String title, String message, final Runnable a) {
		FCOkDialog.createAndShow(FolderCompare.this, title, message, new ResultCallback2() {

			public void onOkClosed(Boolean ok) {
				if (ok != null && ok) {
					if (a != null)
						a.run();
				}
			}

			@Override
			public void run(Object o) {
				onOkClosed((Boolean) o);
			}
		});
	}

	/**
	 * Success reloads the panel's current folder with refreshCurrent, while failure or a null
	 * result calls refreshList instead; side 1 is left and anything else right.
	 */
	final void onJobFinished(int action, Boolean succeed) {
		if (succeed != null && succeed) {
			if (action == 1)
				leftPanel.refreshCurrent();
			else
				rightPanel.refreshCurrent();
		} else {
			if (action == 1)
				leftPanel.refreshList();
			else
				rightPanel.refreshList();
		}
	}



	/**
	 * True only when both display path strings are equal.
	 */
	private boolean isSameFolder() {
		if (leftPanel.getDisplayPath().equals(rightPanel.getDisplayPath()))
			return true;
		else
			return false;
	}

	/**
	 * Cancels the comparison first, then restores the panel layout, leaves full screen and removes
	 * the up arrow; back, home and menu item 5 reach it while results show.
	 */
	public synchronized void showPanels() {
		// 비교 관련 자원들 클리어.
		compareManager.cancelComparison();

		panelsLayout.setVisibility(View.VISIBLE);
		comparePanels.setVisibility(View.GONE);
		toolbarLine.setVisibility(View.VISIBLE);
		toolbarLayout.setVisibility(View.VISIBLE);
		showingResult.set(false);
		setFullScreen(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * Walks up the parent activity chain and returns the first FolderCompareWrapperAct, or null
	 * when the activity is not nested in one.
	 */
	public FolderCompareWrapperAct getWrapperActivity() {
		Activity p = getParent();
		while (p != null) {
			if (p instanceof FolderCompareWrapperAct) {
				return (FolderCompareWrapperAct) p;
			}
			p = p.getParent();
		}
		return null;
	}

	/**
	 * Holds the activity weakly so queued compare messages do not keep a closed screen alive;
	 * messages arriving after it is gone or finishing are dropped.
	 */
	static class FolderCompareHandler extends Handler {
		WeakReference activityRef;

		FolderCompareHandler(FolderCompare inst) {
			activityRef = new WeakReference(inst);
		}

		@Override
		public void handleMessage(Message msg) {
			FolderCompare act = (FolderCompare) activityRef.get();
			if (act == null || act.isFinishing())
				return;
			// Codes: 3 hides the progress panel and is sent by the task's complete callback, 4
			// shows arg1 as the percent, 5 uses obj as the progress title, and 1 switches to the
			// result view; other codes are ignored.
			switch (msg.what) {
			case 3: // complete
				act.hideProgress();
				break;
			case 4: // progress update
				act.showProgressPercent(msg.arg1);
				break;
			case 5: // progress title
				String t = (String) msg.obj;
				act.progressText.setText(t);
				break;
			case 1:
				act.showResultView();
				break;
			}
		}
	}

	private class StopClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			stopCompare();
		}
	}

	/**
	 * Clears the comparing flag and hides the progress panel under the activity lock; reached from
	 * the completion message and from stopCompare.
	 */
	public void hideProgress() {
		synchronized (this) {
			comparing.set(false);
			((RelativeLayout) findViewById(R.id.progress_panel)).setVisibility(View.GONE);
			comparing.set(false);
		}
	}

	/**
	 * Entry point for drag and drop: it checks the drop, then asks copy or move through
	 * FCFileCopyMoveDialog, whose choice reaches CopyMoveChoiceListener with this side value.
	 * Nothing happens for an empty list or a destination that is not an existing directory.
	 */
	public void dropFiles(ArrayList items, final File destDir, final int action) {
		if (items.size() > 0 && destDir.exists() && destDir.isDirectory()) {
			// 선택된 항목을 목적지가 포함하는 지 검사한다.
			String dest = PathUtil.getCanonicalPath(destDir);
			for (int i=0; i<items.size(); i++) {
				FileItem fitem = (FileItem)items.get(i);
				// Only the first item's parent is compared with the destination: dropping into the
				// folder it came from, such as /x/a.txt onto /x, shows a toast and stops.
				if (i == 0 && PathUtil.getCanonicalPath(fitem.file.getParentFile()).equals(dest)) {
					ToastUtil.show(FolderCompare.this, FolderCompare.this.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
					return;
				}
				if (!fitem.file.isDirectory())
					continue;
				// A dropped directory containing the destination is refused; the trailing
				// separator keeps /s/AB from matching /s/A/.
				String src = PathUtil.getCanonicalPath(fitem.file) + File.separator;
				if (dest.startsWith(src)) {
					ToastUtil.show(FolderCompare.this, FolderCompare.this.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
					return;
				}
			}
			// The whole item list goes to the choice listener, which later keeps only entries
			// still flagged selected.
			FCFileCopyMoveDialog.createAndShow(this, getString(org.dalvero.zipperplus7v2.R.string.drag_drop_job), dest, items, new CopyMoveChoiceListener(this, items, action, dest));
		}
	}




	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The filter screens hand their values back with a cancelled result code; missing extras
		// default to false or -1.
		if (resultCode == RESULT_CANCELED) {
			if (requestCode == 10) { // show filter
				viewFilter.setOnlyEqual(data.getBooleanExtra("only_eq", false));
				viewFilter.setUnique(data.getBooleanExtra("unique", false));
				viewFilter.setCompared(data.getBooleanExtra("compared", false));
				viewFilter.setHidden(data.getBooleanExtra("hidden", false));
			} else if (requestCode == 11) { // filter
				sizeTimeFilter.setSizeRange(data.getLongExtra("size_from", -1), data.getLongExtra("size_to", -1));
				sizeTimeFilter.setTimeRange(data.getLongExtra("time_from", -1), data.getLongExtra("time_to", -1));
				sizeTimeFilter.setUserTypes(data.getStringArrayListExtra("names"));
				sizeTimeFilter.setUseFilter(data.getBooleanExtra("use_filter", false));
			}
		}

	}

	/**
	 * Back is handled in order: while comparing with a current panel it asks to cancel, in the
	 * panel view the current panel navigates up, and in the result view it returns to the panels.
	 * Only when none of these handle it does the double-press exit apply.
	 */
	@Override
	public void onBackPressed() {
		boolean procFlag = false;
		if (comparing.get()) {
			FileListView lt = panelManager.getCurrentHolder();
			if (lt != null) {
				procFlag = true;
				confirmCancelCompare();
			}
		} else {
			if (!showingResult.get()) {
				FileListView lt = panelManager.getCurrentHolder();
				if (lt != null) {
					// navigateUp reports whether it moved; false, for instance at a top folder,
					// lets the exit logic run.
					procFlag = lt.navigateUp();
				}
			} else {
				// 결과화면이면 결과 화면을 종료
				showPanels();
				procFlag = true;
			}
		}

		if (!procFlag) {
			// Exit needs the armed flag and a press within 2000 ms of the arming one. Example:
			// arming at t=0 and pressing at t=1500 exits, while pressing at t=2500 instead disarms
			// here and re-arms below with a fresh toast.
			if (panelManager.getActive() && lastBackPressTime + 2000 > System.currentTimeMillis()) {
				try {
					super.onBackPressed();
				} catch (Exception e) {
					// If the default back handling throws, the error is logged and the activity is
					// finished directly.
					LogUtil.e(e);
					finish();
				}
			} else {
				panelManager.setActive(false);
			}

			// Re-arms whenever the flag is off, recording the time the 2000 ms window counts from.
			if (!panelManager.getActive()) {
				panelManager.setActive(true);
				ToastUtil.show(this, org.dalvero.zipperplus7v2.R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
				lastBackPressTime = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Select mode follows the left panel: its state is flipped and applied to both panels, and
		// the selection buttons replace the help button while it is on.
		if (selectButtonLayout == v) {
			boolean selMode = leftPanel.isSelectMode();
			selMode = !selMode;
			leftPanel.setSelectMode(selMode);
			rightPanel.setSelectMode(selMode);
			if (selMode) {
				selectMarkLayout.setVisibility(View.VISIBLE);
				helpButton.setVisibility(View.GONE);
				helpButton.clearAnimation();
				selectButton.setBackgroundResource(R.drawable.fc_toolbar_org2_sel2);
			} else {
				selectMarkLayout.setVisibility(View.GONE);
				helpButton.setVisibility(View.VISIBLE);
				selectButton.setBackgroundResource(R.drawable.fc_toolbar_org2);
			}
		} else if (compareButtonLayout == v) {
			// Ignored while a compare runs.
			if (!comparing.get()) {
				onCompareButton();
			}
		} else if (closeButton == v) {
			finish();
		} else if (selectAllButton == v) {
			// Select all and deselect all act on the current panel only.
			panelManager.getCurrentHolder().selectAll(this);
		} else if (unselectAllButton == v) {
			panelManager.getCurrentHolder().deselectAll(this);
		} else if (helpButton == v) {
			// Opening the tutorial stops the help button's fade and restores full opacity.
			helpButton.clearAnimation();
			helpButton.setAlpha(1f);
			Intent intent = new Intent(this, FolderCompareTutorialAct.class);
			startActivity(intent);
		} else if (deleteButtonLayout == v) {
			deleteSelected();
		} else if (leftMoveButtonLayout == v) {
			// The buttons act on their own panel's selection: the left ones send items to the
			// right panel, the right ones to the left.
			moveToRight();
		} else if (leftCopyButtonLayout == v) {
			copyToRight();
		} else if (rightMoveButtonLayout == v) {
			moveToLeft();
		} else if (rightCopyButtonLayout == v) {
			copyToLeft();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reapplies the app language after each configuration change.
		Util.changeLanguage(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		//테마설정
		AppSettings settings = AppSettings.getInstance();
		// The theme is set before super.onCreate and setContentView so the inflated views take it;
		// appTheme 1 selects the Black900 style, any other value the Lunars one.
		if (settings.appTheme == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		} else {
			setTheme(R.style.Theme_AppCompat_NoActionBar_Lunars);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fc_main_layout);
		// Views are bound first; the filters, handler, panels and controller below are all built
		// before onCreate returns.
		initViews();

		viewFilter = new ViewFilter();
		// The view filter starts with its hidden option set; a result for request 10 replaces it.
		viewFilter.setHidden(true);

		sizeTimeFilter = new SizeTimeFilter();

		uiHandler = new FolderCompareHandler(this);

		panelManager = new SelectionState();
		// Both panels share panelManager, sides 1 and 2 are the left and right values the side
		// checks use, and selectSide(1) makes the left panel current.
		leftPanel = new FileListView(this, panelManager, 1);
		rightPanel = new FileListView(this, panelManager, 2);
		panelManager.setHolders(leftPanel, rightPanel);
		panelManager.selectSide(1);

		// The controller receives the UI handler so compare work can post messages back.
		compareManager = new CompareListController(this, panelManager, uiHandler);

		setupStopButton();
		// The compare data file lives in a FolderCompare folder under the temp delete directory; a
		// file left from an earlier run is deleted so a new compare starts without it.
		File root = new File(StoragePaths.tempDeleteDir, "FolderCompare");
		if (!root.exists())
			root.mkdirs();

		File compareData = new File(root, compareDataFileName);
		compareDataPath = compareData.getAbsolutePath();
		if (compareData.exists())
			compareData.delete();

		//애니메이션 추가
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		// Each fade lasts 1000 ms and repeats five more times, six plays in all, and fillAfter
		// keeps the final alpha; only the fade-in is started, on the help button.
		fadeInAnimation.setFillAfter(true);
		fadeInAnimation.setDuration(1000);
		fadeInAnimation.setRepeatCount(5);

		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setDuration(1000);
		fadeOutAnimation.setRepeatCount(5);

		helpButton.startAnimation(fadeInAnimation);
	}

	@Override
	protected void onDestroy() {
		// After the base teardown both panels stop loading, the comparison is paused and the help
		// button animation is cleared.
		super.onDestroy();
		leftPanel.stopLoading();
		rightPanel.stopLoading();
		compareManager.pauseComparison();
		helpButton.clearAnimation();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 1 toggles the compare, 5 and 6 match the close and refresh items built in
		// onPrepareOptionsMenu, and home, enabled only in the result view, stops any compare and
		// returns to the panels.
		switch (item.getItemId()) {
		case 1:
			if (comparing.get()) {
				stopCompare();
			} else {
				onCompareButton();
			}
			return true;
		case 5:
			handleExit();
			return true;
		case 6:
			refreshPanels();
			return true;
		case android.R.id.home:
			stopCompare();
			showPanels();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Skipped only when handleExit is closing the screen; other ways out, such as the close
		// button, still save the panel paths.
		if (!exiting)
			savePreferences();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each preparation, so refresh appears only outside the result view
		// while close is always present.
		menu.clear();
		if (!showingResult.get()) {
			menu.add(0, 6, 0, getString(R.string.menu_item_refresh)).setIcon(R.drawable.fc_start);
		}
		menu.add(0, 5, 0, R.string.menu_item_close).setIcon(R.drawable.fc_exit);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Tutorial 3 shows while shouldShowTutorial allows it; the overlay is created once,
		// dismissed and released on its action, and anchored to the panel layout only when not
		// already showing.
		if (hasFocus) {
			//안내 오버레이
			if (TutorialOverlay.shouldShowTutorial(this, 3)) {
				if (helpOverlay == null) {
					helpOverlay = new TutorialOverlay(this, 3);
					helpOverlay.setActionListener(new ActionListener() {

						@Override
						public void onAction() {
							helpOverlay.dismiss();
							helpOverlay = null;
						}
					});
				}
				if (!helpOverlay.isShowing())
					helpOverlay.showAtAnchor(panelsLayout);
			}
		}
	}

	/**
	 * Starts a folder compare under the activity lock. A negative leftNamePosition marks a fresh
	 * compare of the two roots, so the controller's roots are set first; onCompareButton passes -1
	 * and 1.
	 */
	public void runCompare(final String leftPath, final String rightPath, int leftNamePosition, int rightNamePosition) {
		synchronized (this) {
			comparing.set(true);

			if (compareTask != null) {
				// Any earlier task is stopped before being replaced.
				compareTask.stopTask();
			}

			if (leftNamePosition < 0)
				compareManager.setRoots(leftPath, rightPath);
			compareTask = new CompareTask2(compareManager, uiHandler, viewFilter, sizeTimeFilter, compareDataPath, leftPath, rightPath, leftNamePosition, rightNamePosition);
			// On completion the controller's compare state is reset and message 3 is posted, which
			// hides the progress panel through the handler.
			compareTask.setCompleteCallback(new CompleteCallback() {

				@Override
				public void onComplete() {
					if (compareManager != null)
						compareManager.resetCompareState();
					if (uiHandler != null) {
						Message msg = uiHandler.obtainMessage(3, 1, 0);
						uiHandler.sendMessage(msg);
					}
				}
			});

			compareTask.setProgressListener(new ProgressListener(uiHandler));
			// The task is registered with the controller, and the progress panel reset to 0% and
			// shown, before startTask runs.
			compareManager.startComparing(compareTask);

			// Update UI
			progressText.setText(getString(org.dalvero.zipperplus7v2.R.string.cmp_start));
			showProgressPercent(0);
			((RelativeLayout) findViewById(R.id.progress_panel)).setVisibility(View.VISIBLE);
			// The orientation is locked to the current one for the compare; on API 26 the override
			// below ignores the request.
			setRequestedOrientation(getScreenOrientation());
			setFullScreen(true);

			// Start compare task
			compareTask.startTask(new Integer[]{0});
		}
	}

	/**
	 * Two selected plain files open a text diff; otherwise the folders the panels show are
	 * compared.
	 */
	public void onCompareButton() {
		if (comparing.get())
			return;

		ArrayList leftItems = leftPanel.getSelf().getFileItems();
		ArrayList rightItems = rightPanel.getSelf().getFileItems();
		FileItem leftItem = null;
		FileItem rightItem = null;

		// Only the first selected item in each panel counts. Example: a.txt selected on the left
		// and b.txt on the right open TextFileDiffAct with both absolute paths, while a directory
		// as either first item leads to the folder compare instead.
		if (leftItems != null && rightItems != null) {
			// Find checked file item
			for (Object t : leftItems) {
				FileItem item = (FileItem) t;
				if (item.selected) {
					leftItem = item;
					break;
				}
			}
			for (Object t : rightItems) {
				FileItem item = (FileItem) t;
				if (item.selected) {
					rightItem = item;
					break;
				}
			}
		}
		if (leftItem != null && rightItem != null && leftItem.file.isFile() && rightItem.file.isFile()) {
			// compare two text files
			final String l_path = leftItem.file.getAbsolutePath();
			final String r_path = rightItem.file.getAbsolutePath();
			confirmCompare(l_path, r_path, new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent(FolderCompare.this, TextFileDiffAct.class);
					intent.putExtra("left_path", l_path);
					intent.putExtra("right_path", r_path);
					startActivity(intent);
				}
			});
			return;
		}


		final String leftPath = leftPanel.getAbsolutePath();
		final String rightPath = rightPanel.getAbsolutePath();

		// After confirmation the folder compare starts with name positions -1 and 1.
		confirmCompare(leftPath, rightPath, new Runnable() {

			@Override
			public void run() {
				runCompare(leftPath, rightPath, -1, 1);
			}
		});
	}

	/**
	 * Does nothing without a task; otherwise it shows the stop text, stops and drops the task,
	 * hides the progress panel and clears the controller's compare state. Callers include the stop
	 * button, the cancel confirmation, menu item 1 and home.
	 */
	public void stopCompare() {
		synchronized (this) {
			// stop compare task
			if (compareTask != null) {
				progressText.setText(getString(R.string.cmp_stop));
				compareTask.stopTask();
				compareTask = null;

				hideProgress();
				compareManager.clearCompareState();
			}
		}
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		int vsdk = Build.VERSION.SDK_INT;
		// orientation requests are skipped on API 26
		if (vsdk == Build.VERSION_CODES.O) {
			return;
		}

		// A failing orientation request is logged and swallowed, so runCompare goes on to start
		// the task.
		try {
			super.setRequestedOrientation(requestedOrientation);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}
