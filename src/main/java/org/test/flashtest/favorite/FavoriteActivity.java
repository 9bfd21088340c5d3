/*
 * Shows the user's favorite folders in a drag-sortable list and lets them add, edit and delete
 * entries, or switch the entries with ids -1 and -2 on and off. A background load task reads the
 * favorites database, sets the checked state of those two entries from preferences, and applies
 * the saved display order. It then copies the result into the activity's items vector, which the
 * adapter displays. Dragging reorders that same vector in place. Pressing back runs a save task
 * that writes the current adapter order as comma-separated ids, and the activity finishes when
 * that task completes.
 */
package org.test.flashtest.favorite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;
import java.util.Vector;

import settings.AppSettings;

import app.dialog.DialogHelper2;
import app.notes.DelimitedSplitter;

import dialog.ResultCallback2;

import com.mobeta.android.dslv.DragSortController;

import favorite.FavoriteDao;
import favorite.FavoriteItem;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.Util;

import prefs.AppPrefs;

import com.mobeta.android.dslv.DragSortListView;

public class FavoriteActivity extends MyActivity implements View.OnClickListener {
  private DragSortListView listView;
  private FavoriteListAdapter adapter;
  private Vector<FavoriteItem> items = new Vector<FavoriteItem>();
  private LoadFavoritesTask loadTask;
  private SaveOrderTask saveTask;
  private String deleteLabel, modifyLabel;
  private Button addButton;
  private ImageView dragHandleView;
  private boolean lightTheme = false;

  /**
   * Builds the controller that lets rows be dragged by the view with the drag-handle id; sorting
   * is on, removal is off, and the floating row is drawn on a gray background.
   */
  private DragSortController createDragController(DragSortListView dslv) {
    DragSortController controller = new DragSortController(dslv);
    controller.setDragHandleId(R.id.dragHandleIv);
    controller.setRemoveEnabled(false);
    controller.setSortEnabled(true);
    controller.setDragInitMode(2);
    controller.setRemoveMode(1);
    controller.setBackgroundColor(Color.parseColor("#C0C0C0"));
    return controller;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stopping the load task makes its onPostExecute skip refilling the list of a destroyed
    // activity; a running save task is not stopped here.
    if (loadTask != null) loadTask.stopTask();
  }

  /**
   * Re-applies the app language after a configuration change.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Util.changeLanguage(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate and setContentView so the layout inflates with
    // it; values 2 and 3 share one style, 1 picks another, and any other value keeps the default
    // theme.
    int theme = AppSettings.getInstance().appTheme;
    switch (theme) {
      case 2:
      case 3:
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar_Dark);
        break;
      case 1:
        setTheme(R.style.AppCompat_NoActionBar_Black900);
        break;
    }
    super.onCreate(savedInstanceState);

    // Read after setTheme so it reflects the chosen theme; setupList and getView use it to pick
    // the gray drag-handle image.
    lightTheme = ThemeUtil.isUsingLightTheme(this);
    setContentView(R.layout.favorite_list);

    deleteLabel = getString(com.dalvero.myedit.R.string.delete);
    modifyLabel = getString(R.string.modify);
    addButton = (Button) findViewById(R.id.addBtn);
    setupList();
    reloadFavorites();

    addButton.setOnClickListener(this);
  }

  private void setupList() {
    listView = (DragSortListView) findViewById(R.id.list);
    dragHandleView = (ImageView) findViewById(R.id.dragHandleIv);

    // The adapter wraps the activity's own items vector, so both the load task and drops change
    // what is shown by changing that vector.
    adapter = new FavoriteListAdapter(this, R.layout.bookmark_list_row, items);
    listView.setAdapter(adapter);

    DragSortController controller = createDragController(listView);
    // The same controller serves as float-view manager and touch listener, and the adapter is the
    // drop listener that applies reorders.
    listView.setFloatViewManager(controller);
    listView.setOnTouchListener(controller);
    listView.setDragEnabled(true);
    listView.setDropListener(adapter);

    if (lightTheme) {
      dragHandleView.setImageResource(R.drawable.favorite_list_drag_gray_handler);
    }
  }

  private void reloadFavorites() {
    // Any earlier load is stopped first, so only the newest task refills the list, since a stopped
    // task returns early in onPostExecute.
    cancelLoadTask();
    loadTask = new LoadFavoritesTask();
    loadTask.startTask((Void) null);
  }

  private void cancelLoadTask() {
    if (loadTask != null) {
      loadTask.stopTask();
    }
  }

  /**
   * Moves items whose ids appear in the saved order string to the front, in that order. Example
   * with saved "5,2,9" and ids [2,7,5]: 5 moves to index 0 giving [5,2,7], 2 stays at index 1, and
   * 9 matches nothing so the insert index stays put. Unlisted items keep their relative order
   * after the listed ones.
   */
  public static void sortByPreferenceOrder(Vector<FavoriteItem> items) {
    if (items == null || items.size() == 0) return;
    // Reads through the application instance, so this static helper does not need an activity.
    String order = AppPrefs.getStringOr(ImageViewerApp.instance, "pref_fav_list_order", "");
    if (StringUtils.isNotNull(order)) {
      DelimitedSplitter spliter = new DelimitedSplitter(order, ",");
      int i = 0;
      while (spliter.hasNext()) {
        String stid = spliter.nextElement();
        if (StringUtils.isNotNull(stid)) {
          try {
            // A token that is not an integer is logged and skipped, and the remaining tokens are
            // still applied.
            int id = Integer.parseInt(stid);
            for (int j = 0; j < items.size(); j++) {
              FavoriteItem item = items.get(j);
              if (item.id == id) {
                items.remove(j);
                // The insert index advances only on a match, so ids that no longer exist leave no
                // gaps.
                items.add(i++, item);
                break;
              }
            }
          } catch (NumberFormatException e) {
            LogUtil.e(e);
          }
        }
      }
    }
  }

  /**
   * Collects results in its own items field, so the background thread never changes the vector the
   * adapter is showing; the copy into it happens on the UI thread.
   */
  class LoadFavoritesTask extends CommonTask<Void, Void, Void> {
    private ProgressDialog progressDialog;
    private boolean stopped = false;
    private Vector<FavoriteItem> items = null;

    private boolean __isStop() {
      return stopped || isCancelled();
    }

    /**
     * Calling this more than once has no further effect; cancel(false) does not interrupt the
     * background work, so each stage checks the flag itself.
     */
    public void stopTask() {
      if (!stopped) {
        stopped = true;
        cancel(false);
      }
    }

    protected void onPreExecute() {
      super.onPreExecute();
      // When the activity is finishing no dialog is shown and progressDialog stays null, which
      // onPostExecute allows for.
      if (isFinishing()) return;

      progressDialog = ProgressDialogX.show(FavoriteActivity.this, "",
          getString(R.string.msg_wait_a_moment));
      progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
      progressDialog.setIndeterminate(true);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setCancelable(false);
    }

    protected Void doInBackground(Void... params) {
      if (__isStop()) return null;

      if (isFinishing()) return null;
      try {
        FavoriteDao dao = new FavoriteDao(ImageViewerApp.favoriteDb);
        items = dao.loadFavorites(0, 0, true);
        for (FavoriteItem item : items) {
          // Only ids -1 and -2 take their checked state from preferences, both defaulting to true
          // when unset.
          if (item.id == -1) {
            item.checked = AppPrefs
                .getBooleanOr(ImageViewerApp.instance, "pref_fav_use_dcim", true);
          }
          else if (item.id == -2) {
            item.checked = AppPrefs.getBooleanOr(
                ImageViewerApp.instance, "pref_fav_use_muisic", true);
          }
        }
        // 즐겨찾기 표시 순서를 저장된 순서로 재정렬
        sortByPreferenceOrder(items);
      } catch (Exception e) {
        // On failure the task still reaches onPostExecute; if nothing was loaded, items stays null
        // and the list ends up empty.
        LogUtil.e(e);
      }
      return null;
    }

    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      if (isFinishing()) return;

      // The dialog is dismissed before the stop check, so a task stopped by a newer reload still
      // removes its own dialog.
      if (progressDialog != null) progressDialog.dismiss();
      if (__isStop()) return;

      // Cleared and refilled in place rather than replaced, because the adapter holds a reference
      // to this exact vector.
      FavoriteActivity.this.items.clear();
      if (this.items != null) {
        FavoriteActivity.this.items.addAll(items);
      }
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onBackPressed() {
    // The null check makes repeated back presses start only one save; the default back behavior is
    // not called, and the save task's onPostExecute closes the screen instead.
    if (saveTask == null) {
      saveTask = new SaveOrderTask();
      saveTask.startTask((Void) null);
    }
  }

  class SaveOrderTask extends CommonTask<Void, Void, Void> {
    private ProgressDialog progressDialog;
    private boolean stopped = false;
    private Vector<FavoriteItem> items = null;

    private boolean __isStop() {
      return stopped || isCancelled();
    }

    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = ProgressDialogX.show(FavoriteActivity.this, "",
          getString(R.string.msg_wait_a_moment));
      progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
      progressDialog.setIndeterminate(true);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setCancelable(false);
    }

    protected Void doInBackground(Void... params) {
      if (__isStop()) return null;

      if (isFinishing()) return null;
      try {
        // Saves the order the user sees. For example, adapter ids [5,2,7] give "5,2,7". An empty
        // list writes nothing, so the previously saved order stays.
        if (adapter != null && adapter.getCount() > 0) {
          StringBuilder order = new StringBuilder();
          int cnt = adapter.getCount();
          for (int i = 0; i < cnt; i++) {
            FavoriteItem item = adapter.getItem(i);
            if (i > 0) order.append(",");
            order.append(String.valueOf(item.id));
          }
          AppPrefs.setStringPref(ImageViewerApp.instance, "pref_fav_list_order",
              order.toString());
        }
      } catch (Exception e) {
        LogUtil.e(e);
      }
      return null;
    }

    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      try {
        if (isFinishing()) return;
        if (progressDialog != null) progressDialog.dismiss();
      } finally {
        // finish runs in finally so the screen closes even when the activity is already finishing
        // or dismiss throws.
        finish();
      }
    }
  }

  @Override
  public void onClick(View v) {
    // One listener serves the add button and every row's buttons, telling them apart by identity,
    // then by type, then by button text.
    if (this.addButton == v) {
      String title = getString(R.string.fav_add);
      String label1 = getString(R.string.name);
      String label2 = getString(R.string.folder);
      try {
        DialogHelper2.showFolderInputDialog(this, title, label1, "", label2, "",
            new ResultCallback2<String[]>() {
              @Override
              public void run(String[] strings) {
                // The dialog must return exactly a name and a folder, both non-empty after
                // trimming; the list reloads only when the database insert succeeds.
                if (strings != null && strings.length == 2) {
                  String name = strings[0];
                  String folder = strings[1];
                  name = name.trim();
                  folder = folder.trim();
                  if (name.length() > 0 && folder.length() > 0) {
                    FavoriteDao dao = new FavoriteDao(ImageViewerApp.favoriteDb);
                    if (dao.addFavorite(name, folder)) {
                      reloadFavorites();
                    }
                  }
                }
              }
            });
      } catch (Exception e) {
        LogUtil.e(e);
      }
    }
    else if (v instanceof ToggleButton) {
      // ToggleButton is itself a Button subclass, so it has to be tested before the general Button
      // branch to reach this path.
      ToggleButton checkbox = (ToggleButton) v;
      // The tag holds the row position that getView set on this toggle.
      int pos = (Integer) checkbox.getTag();
      FavoriteItem item = adapter.getItem(pos);
      boolean checked = checkbox.isChecked();
      item.checked = checked;
      // Only ids -1 and -2 persist their state; for other negative ids the change stays on the
      // in-memory item.
      if (item.id == -1) {
        AppPrefs.setBooleanPref(ImageViewerApp.instance, "pref_fav_use_dcim", checked);
      }
      else if (item.id == -2) {
        AppPrefs.setBooleanPref(ImageViewerApp.instance, "pref_fav_use_muisic", checked);
      }
    }
    else if (v instanceof Button) {
      try {
        Button btn = (Button) v;
        // Delete and modify buttons are told apart by comparing their text with the labels getView
        // assigned.
        String label = btn.getText().toString();
        if (deleteLabel.equals(label)) {
          //삭제 버튼
          int pos = (Integer) btn.getTag();
          FavoriteItem item = adapter.getItem(pos);
          if (item != null) {
            FavoriteDao dao = new FavoriteDao(ImageViewerApp.favoriteDb);
            // A successful delete reloads from the database; the saved order is untouched, and a
            // removed id simply matches nothing on the next sort.
            if (dao.deleteFavorite(item.id)) {
              reloadFavorites();
            }
          }
        }
        else if (modifyLabel.equals(label)) {
          //수정 버튼
          int pos = (Integer) btn.getTag();
          // Final so the dialog callback can update this entry's id after the dialog closes.
          final FavoriteItem item = adapter.getItem(pos);
          if (item != null) {
            String title = getString(R.string.fav_edit);
            String label1 = getString(R.string.name);
            String val1 = item.name;
            String label2 = getString(R.string.folder);
            String val2 = item.folder;
            try {
              DialogHelper2.showFolderInputDialog(this, title, label1, val1, label2, val2,
                  new ResultCallback2<String[]>() {
                    @Override
                    public void run(String[] strings) {
                      if (strings != null && strings.length == 2) {
                        String name = strings[0];
                        String folder = strings[1];
                        name = name.trim();
                        folder = folder.trim();
                        if (name.length() > 0 && folder.length() > 0) {
                          FavoriteDao dao = new FavoriteDao(ImageViewerApp.favoriteDb);
                          if (dao.updateFavorite(item.id, name, folder)) {
                            reloadFavorites();
                          }
                        }
                      }
                    }
                  });
            } catch (Exception e) {
              LogUtil.e(e);
            }
          }
        }
      } catch (Exception e) {
        LogUtil.e(e);
      }
    }
  }

  /**
   * Its backing list is the activity's items vector, so remove and insert in drop reorder that
   * vector directly, and the save task later reads the result through getItem.
   */
  private class FavoriteListAdapter extends ArrayAdapter<FavoriteItem>
      implements DragSortListView.DropListener {
    private LayoutInflater inflater;

    public FavoriteListAdapter(Context context, int textViewResourceId,
        List<FavoriteItem> objects) {
      super(context, textViewResourceId, objects);
      inflater = (LayoutInflater) getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LinearLayout rowView;
      final RowViewHolder holder;
      // New rows are inflated once and their child views cached in a holder kept in the row's tag;
      // recycled rows reuse that holder.
      if (convertView == null) {
        rowView = (LinearLayout) inflater
            .inflate(R.layout.favorite_list_row, parent, false);
        holder = new RowViewHolder();
        holder.nameView = (TextView) rowView.findViewById(R.id.nameTv);
        holder.dragHandleView = (ImageView) rowView
            .findViewById(R.id.dragHandleIv);
        holder.pathView = (TextView) rowView.findViewById(R.id.pathTv);
        holder.changeButton = (Button) rowView.findViewById(R.id.changeBtn);
        holder.deleteButton = (Button) rowView.findViewById(R.id.deleteBtn);
        holder.useToggle = (ToggleButton) rowView.findViewById(R.id.useToggleBtn);

        // The gray handle is set only when a row is inflated; recycled rows already carry it.
        if (lightTheme) {
          holder.dragHandleView
              .setImageResource(R.drawable.favorite_list_drag_gray_handler);
        }
        rowView.setTag(holder);
      }
      else {
        rowView = (LinearLayout) convertView;
        holder = (RowViewHolder) rowView.getTag();
      }

      FavoriteItem item = getItem(position);
      if (item != null) {
        holder.nameView.setText(item.name);
        holder.nameView.setSelected(true);
        holder.pathView.setText(item.folder);
        holder.changeButton.setText(modifyLabel);
        // Positions are re-tagged on every bind because recycled rows may have shown a different
        // position before.
        holder.changeButton.setTag(position);
        holder.deleteButton.setText(deleteLabel);
        holder.deleteButton.setTag(position);

        holder.changeButton.setOnClickListener(FavoriteActivity.this);
        holder.deleteButton.setOnClickListener(FavoriteActivity.this);
        holder.useToggle.setOnClickListener(FavoriteActivity.this);

        // Rows with a negative id get a toggle instead of edit and delete buttons. Both branches
        // set all three visibilities, so a recycled row never keeps the previous row's buttons.
        if (item.id < 0) {
          holder.deleteButton.setVisibility(View.GONE);
          holder.changeButton.setVisibility(View.GONE);
          holder.useToggle.setVisibility(View.VISIBLE);
          holder.useToggle.setTag(position);
          if (item.checked) {
            holder.useToggle.setChecked(true);
          }
          else {
            holder.useToggle.setChecked(false);
          }
        }
        else {
          holder.deleteButton.setVisibility(View.VISIBLE);
          holder.changeButton.setVisibility(View.VISIBLE);
          holder.useToggle.setVisibility(View.GONE);
        }
      }

      return rowView;
    }

    @Override
    public void drop(int from, int to) {
      if (getCount() <= 1) {
        return;
      }

      if (from != to) {
        final FavoriteItem item = getItem(from);
        remove(item);
        insert(item, to);
        notifyDataSetChanged();
      }
    }
  }

  /**
   * Caches the row's child views so getView avoids repeated findViewById calls on recycled rows.
   */
  class RowViewHolder {
    TextView nameView;
    ImageView dragHandleView;
    TextView pathView;
    Button changeButton;
    Button deleteButton;
    ToggleButton useToggle;
  }
}
