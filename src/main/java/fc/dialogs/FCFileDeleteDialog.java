/*
 * Shows a delete confirmation dialog that lists the given files, lets the user tick or untick each
 * one, and reports the decision through a ResultCallback2. The constructor stores the title, a
 * weak reference to the list and the callback; onCreate, run on first show, registers a
 * storage-event receiver and then builds the views. Ticking a row flips the selected flag on the
 * caller's own FileItem objects. The callback gets Boolean.TRUE for delete and null for the cancel
 * button, back/outside cancel, or storage being ejected, removed, unmounted or shared.
 */
package fc.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import dialog.ResultCallback2;
import model.FileItem;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;

@Deprecated
public class FCFileDeleteDialog extends Dialog implements View.OnClickListener,
        DialogInterface.OnCancelListener {

    private Context context = null;
    private Button deleteButton = null;
    private Button cancelButton = null;
    private TextView titleView = null;
    private ListView fileList = null;

    private ResultCallback2 callback = null;

    private String title = null;
    /**
     * Weak so the dialog does not keep the caller's list alive; if it is collected before
     * onCreate, initViews dismisses.
     */
    private WeakReference files = null;

    private LayoutInflater inflater = null;
    private DeleteFileAdapter adapter = null;
    private BitmapDrawable selectOnDrawable = null;
    private BitmapDrawable selectOffDrawable = null;

    /**
     * Set to null once unregistered so onCancel and onStop never unregister it twice, which would
     * throw IllegalArgumentException.
     */
    private DeleteMediaReceiver receiver = null;

    /**
     * Protected and with no factory method here, so only this package or a subclass creates the
     * dialog; all fields are set before show() runs onCreate.
     */
    protected FCFileDeleteDialog(Context context, String title, ArrayList files, ResultCallback2 callback) {
        super(context);
        this.context = context;
        this.title = title;
        this.files = new WeakReference(files);
        this.callback = callback;
    }

    private void initViews() {
        // A null here means the caller's list was garbage collected before the views were built.
        if (files.get() == null) {
            dismiss();
            return;
        }
        deleteButton = (Button) findViewById(R.id.deleteBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        fileList = (ListView) findViewById(R.id.fileList);

        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view,
                                    int position, long id) {
                // getItem returns null for an out-of-range position; flipping selected changes the
                // caller's FileItem, which the caller reads after the callback.
                FileItem fitem = (FileItem) adapter.getItem(position);
                if (fitem != null) {
                    fitem.selected = !fitem.selected;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        titleView.setText(title);
        adapter = new DeleteFileAdapter((ArrayList) files.get());
        fileList.setAdapter(adapter);
    }

    private void initDrawables() {
        selectOnDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
        selectOffDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The cancel path also unregisters the receiver, since onStop may follow and must see it
        // already cleared.
        callback.run(null);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (deleteButton == v) {
            // Boxed true means confirm; null on every other path means no delete.
            callback.run(Boolean.valueOf(true));
            dismiss();
        } else if (cancelButton == v) {
            callback.run(null);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_filedelete_dialog);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        receiver = new DeleteMediaReceiver();
        // From API 33 on, registration takes an export flag; exported lets system media broadcasts
        // reach the receiver.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, receiver.buildFilter());
        } else {
            context.registerReceiver(receiver, receiver.buildFilter(), Context.RECEIVER_EXPORTED);
        }
        setOnCancelListener(this);
        // Drawables and the inflater must exist before initViews attaches the adapter, because
        // getView uses both.
        initDrawables();
        initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    class DeleteViewHolder {
        TextView nameView;
        ImageView checkIcon;
    }

    class DeleteFileAdapter extends BaseAdapter {
        private ArrayList items = null;

        public DeleteFileAdapter(ArrayList list) {
            items = list;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup row = null;
            DeleteViewHolder viewHolder = null;

            // A null convertView means no recycled row, so one is inflated from the copy-item
            // layout and its holder stored as the tag.
            if (convertView == null) {
                row = (ViewGroup) inflater.inflate(R.layout.fc_filecopy_item,
                        parent, false);
                viewHolder = new DeleteViewHolder();
                viewHolder.checkIcon = (ImageView) row.findViewById(R.id.checkIv);
                viewHolder.nameView = (TextView) row.findViewById(R.id.nameTv);
                row.setTag(viewHolder);
            } else {
                row = (ViewGroup) convertView;
                viewHolder = (DeleteViewHolder) convertView.getTag();
            }
            FileItem fitem = (FileItem) getItem(position);
            if (fitem != null) {
                String filename = fitem.name;
                // Directories with children show a count, so a folder "pics" with 5 children reads
                // "pics ( 5 )".
                if (fitem.file.isDirectory() && fitem.childCount > 0) {
                    filename = filename + " ( "
                            + String.valueOf(fitem.childCount) + " )";
                }
                viewHolder.nameView.setText(filename);

                viewHolder.checkIcon.setVisibility(View.VISIBLE);
                if (fitem.selected) {
                    viewHolder.checkIcon.setImageDrawable(selectOnDrawable);
                } else {
                    viewHolder.checkIcon.setImageDrawable(selectOffDrawable);
                }
            }
            return row;
        }
    }

    private class DeleteMediaReceiver extends BroadcastReceiver {

        public IntentFilter buildFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media intents carry a file: URI, and a filter with no data scheme would not match
            // them.
            intentFilter.addDataScheme("file");

            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d("FCFileDeleteDialog", "Received MEDIA event: " + intent);

            // Acts only while showing and while the host activity, if the context is one, is not
            // finishing.
            if (isShowing()) {
                // check context
                if (FCFileDeleteDialog.this.context != null
                        && FCFileDeleteDialog.this.context instanceof Activity) {
                    Activity activity = (Activity) FCFileDeleteDialog.this.context;
                    if (activity.isFinishing()) {
                        return;
                    }
                }
            } else {
                return;
            }

            // storage went away: report cancel and close the dialog
            callback.run(null);
            // Dismiss errors are logged rather than thrown, so a window already going away does
            // not crash the receiver.
            try {
                dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }
}
