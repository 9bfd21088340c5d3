/*
 * Lets the user reorder accessory entries by dragging and toggle each one's visibility, then
 * stores the list as JSON in preferences. onCreate wires the views and starts LoadTask, which
 * fills the ordered list off the UI thread and, in onPostExecute, builds the OrderAdapter and
 * enables drag sorting. Drops and check box clicks change the adapter's items in place, and Save
 * writes them in their current order under pref_accessory_orders before finishing with RESULT_OK;
 * Cancel finishes without writing.
 */
package tools;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.drag.DragSortTouchHandler;

import org.dalvero.zipperplus7v2.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;

import app.accessory.AccessoryListLoader;
import tools.dragndrop.DragSortListView;
import prefs.AppPrefs;

public class AccessoryEditActivity extends MyActivity implements View.OnClickListener {
  private OrderAdapter adapter;
  private Button cancelButton;
  private DragSortListView listView;
  private LoadTask loadTask;
  private ProgressBar progressBar;
  private Button saveButton;

  /**
   * Drags start only from each row's dragHandleIv view; swiping is off and sorting is on.
   */
  private DragSortTouchHandler createDragSortTouchHandler(DragSortListView dragListView) {

    DragSortTouchHandler dragController = new DragSortTouchHandler(dragListView);

    dragController.setStartHandleId(R.id.dragHandleIv);

    dragController.setSwipeEnabled(false);

    dragController.setSortEnabled(true);

    dragController.setDragStartMode(2);

    dragController.setDragMode(1);

    dragController.setBackgroundColor(Color.parseColor("#C0C0C0"));

    return dragController;

  }



  public void onClick(View view) {

    if (this.saveButton == view) {

      // An empty or not-yet-loaded list skips the write, but the activity still returns RESULT_OK.
      if ((this.adapter != null) && (this.adapter.getCount() > 0)) {

        try {

          JSONObject jsonObject = new JSONObject();

          JSONArray jsonArray = new JSONArray();

          for (int i = 0; i < this.adapter.getCount(); i++) {

            jsonArray.put(((AccessoryItem) this.adapter.getItem(i)).toJson());

          }

          // Stored shape is {"list":[...]} with each item's toJson in display order; a JSON
          // failure is logged and the result is still OK.
          jsonObject.put("list", jsonArray);

          AppPrefs.setStringPref(this, "pref_accessory_orders", jsonObject.toString());

        } catch (Exception e) {

          LogUtil.e(e);

        }

      }

      setResult(RESULT_OK, getIntent());

      finish();

    } else if (this.cancelButton == view) {

      finish();

    }

  }



  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.tools_edit_activity);

    this.listView = ((DragSortListView) findViewById(R.id.toolLV));

    this.saveButton = ((Button) findViewById(R.id.saveBtn));

    this.cancelButton = ((Button) findViewById(R.id.cancelBtn));

    this.progressBar = ((ProgressBar) findViewById(R.id.loadingPB));

    View inflate = getLayoutInflater().inflate(R.layout.tools_edit_list_header, null);

    // Added before the adapter is attached in onPostExecute; ListView on older Android requires
    // headers before setAdapter.
    this.listView.addHeaderView(inflate);

    this.saveButton.setOnClickListener(this);

    this.cancelButton.setOnClickListener(this);

    this.loadTask = new LoadTask();

    this.loadTask.startTask(new Void[] {

        (Void) null

    });

  }



  protected void onDestroy() {

    super.onDestroy();

    if (this.loadTask != null) {

      this.loadTask.stopTask();

    }

  }



  private class OrderAdapter extends BaseAdapter implements DragSortListView.DropListener, View.OnClickListener {

    private LayoutInflater inflater = (LayoutInflater) AccessoryEditActivity.this.getSystemService("layout_inflater");

    private ArrayList<AccessoryItem> items = new ArrayList();

    /**
     * Copies the loaded list, so reordering changes only the adapter's own order while the items
     * themselves are shared.
     */
    public OrderAdapter(ArrayList<AccessoryItem> list) {

      this.items.addAll(list);

    }



    public void drop(int from, int to) {

      // Moves by removal then insert; with [A, B, C], drop(0, 2) removes A to get [B, C] and
      // inserts at 2 for [B, C, A]. A single item or the same position is a no-op.
      if ((getCount() > 1)

          && (from != to)) {

        AccessoryItem item = (AccessoryItem) getItem(from);

        this.items.remove(from);

        this.items.add(to, item);

        notifyDataSetChanged();

      }

    }





    public int getCount() {

      return this.items.size();

    }



    public Object getItem(int position) {

      // Out-of-range positions give null, which getView and onClick check.
      if ((position >= 0) && (position < this.items.size())) {

        return this.items.get(position);

      }

      return null;

    }



    public long getItemId(int position) {

      return position;

    }



    public View getView(int position, View convertView, ViewGroup parent) {

      RowHolder holder;

      // Row views are recycled; subviews are looked up once and kept in a RowHolder tag.
      if (convertView == null) {

        convertView = this.inflater.inflate(R.layout.tools_edit_list_item, parent, false);

        holder = new RowHolder();

        holder.dragHandle = ((ImageView) convertView.findViewById(R.id.dragHandleIv));

        holder.label = ((TextView) convertView.findViewById(R.id.textTv));

        holder.icon = ((ImageView) convertView.findViewById(R.id.iconIv));

        holder.checkBox = ((CheckBox) convertView.findViewById(R.id.selChk));

        convertView.setTag(holder);

      } else {

        holder = (RowHolder) convertView.getTag();

      }



      AccessoryItem item = (AccessoryItem) getItem(position);

      if (item != null) {

        holder.label.setText(item.title);

        holder.icon.setImageResource(item.iconResId);

        holder.checkBox.setChecked(item.visible);

        // Listener and position tag are set on every bind because a recycled row may now show a
        // different position.
        holder.checkBox.setOnClickListener(this);

        holder.checkBox.setTag(Integer.valueOf(position));

      }

      return convertView;

    }



    // The check box tag holds the row position.
    public void onClick(View view) {

      if (view.getId() == R.id.selChk) {

        Object tag = view.getTag();

        if ((tag != null) && ((tag instanceof Integer))) {

          AccessoryItem item = (AccessoryItem) getItem(((Integer) tag).intValue());

          if (item != null) {

            // Writes straight into the shared item, which Save later serializes.
            item.visible = ((CheckBox) view).isChecked();

          }

        }

      }

    }

  }



  private class RowHolder {

    CheckBox checkBox;

    ImageView dragHandle;

    ImageView icon;

    TextView label;

  }



  class LoadTask extends CommonTask<Void, Void, Void> {

    /**
     * Filled in doInBackground and read in onPostExecute.
     */
    private ArrayList<AccessoryItem> orders = new ArrayList();

    private boolean stopped = false;



    private boolean isStopRequested() {

      // Either the local flag or the task's own cancellation counts as a stop.
      return (this.stopped) || (isCancelled());

    }





    protected void onPreExecute() {

      super.onPreExecute();

      if (isStopRequested()) {

        return;

      }

      AccessoryEditActivity.this.progressBar.setVisibility(View.VISIBLE);

    }



    public void stopTask() {

      // Repeated calls do nothing after the first.
      if (!this.stopped) {

        this.stopped = true;

        cancel(false);

      }

    }



    protected Void doInBackground(Void... params) {

      if (isStopRequested()) {

        return null;

      }

      new AccessoryListLoader(AccessoryEditActivity.this).loadOrderedAccessories(this.orders);

      return null;

    }



    protected void onPostExecute(Void result) {

      super.onPostExecute(result);

      // A stop requested during loading drops the result, leaving the views untouched.
      if (isStopRequested()) {

        this.stopped = true;

        return;

      }

      AccessoryEditActivity.this.progressBar.setVisibility(View.GONE);

      // Marking stopped after success makes the stopTask from onDestroy a no-op.
      this.stopped = true;

      AccessoryEditActivity.this.adapter = new AccessoryEditActivity.OrderAdapter(this.orders);

      AccessoryEditActivity.this.listView.setAdapter(AccessoryEditActivity.this.adapter);

      // The same handler serves as float view manager and touch listener, and dragging is enabled
      // only once the adapter exists to receive drops.
      DragSortTouchHandler dragController = AccessoryEditActivity.this.createDragSortTouchHandler(AccessoryEditActivity.this.listView);

      AccessoryEditActivity.this.listView.setFloatViewManager(dragController);

      AccessoryEditActivity.this.listView.setOnTouchListener(dragController);

      AccessoryEditActivity.this.listView.setDragEnabled(true);

      AccessoryEditActivity.this.listView.setDropListener(AccessoryEditActivity.this.adapter);

    }

  }

}
