/*
 * Shows a copy-or-move confirmation dialog that lists the chosen files, lets the user tick or
 * untick each one and pick how name clashes are handled, then reports the choice through a
 * ResultCallback2. createAndShow fills the fields and calls show(), which runs onCreate; onCreate
 * sizes the window, registers a storage-event receiver and then builds the list views. The
 * caller's FileItem objects are shared, so ticking a row changes their selected flag in place. The
 * callback gets 1 for copy, 2 for move, and null for the cancel button, back/outside cancel, or
 * storage being ejected, removed, unmounted or shared.
 */
package fc.dialogs;

import settings.AppSettings;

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
import android.util.DisplayMetrics;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import dialog.ResultCallback2;
import model.FileItem;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;

import prefs.AppPrefs;

public class FCFileCopyMoveDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    private final String tag = "FCFileCopyMoveDialog";

    private Context context = null;
    private Button copyButton = null;
    private Button moveButton = null;
    private Button cancelButton = null;
    private TextView titleView = null;
    private RadioGroup copyTypeGroup = null;
    private TextView destPathView = null;
    private RadioButton skipRadio = null; // skip when same filename exist
    private RadioButton overwriteRadio = null; // overwrite when same filename
    // exist
    private RadioButton renameRadio = null; // rename when same
    // filename exist

    private ResultCallback2 callback = null;

    private String title = null;
    private String destPath = null;
    /**
     * Weak so the dialog does not keep the caller's list alive; if the list is collected before
     * onCreate, initViews dismisses instead of building an empty view.
     */
    private WeakReference files = null;

    private LayoutInflater inflater = null;
    private CopyMoveFileAdapter adapter = null;

    private ListView fileList = null;
    private BitmapDrawable selectOnDrawable = null;
    private BitmapDrawable selectOffDrawable = null;

    /**
     * Created and registered in onCreate and set back to null once unregistered, so whichever of
     * onCancel or onStop runs second skips unregistering; a second unregister call would throw
     * IllegalArgumentException.
     */
    private CopyMoveMediaReceiver receiver = null;

    public FCFileCopyMoveDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
    }

    private void initViews() {
        // onCreate calls initViews only after createAndShow has set files, so a null here means
        // the caller's list was garbage collected.
        if (files.get() == null) {
            dismiss();
            return;
        }
        copyButton = (Button) findViewById(R.id.copyBtn);
        moveButton = (Button) findViewById(R.id.moveBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        destPathView = (TextView) findViewById(R.id.destPathTv);
        copyTypeGroup = (RadioGroup) findViewById(R.id.copyTypeRadiogrp);
        skipRadio = (RadioButton) findViewById(R.id.skipRadio);
        overwriteRadio = (RadioButton) findViewById(R.id.overwriteRadio);
        renameRadio = (RadioButton) findViewById(R.id.renameRadio);
        fileList = (ListView) findViewById(R.id.fileList);

        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view,
                                    int position, long id) {
                // getItem returns null for an out-of-range position, hence the guard; flipping
                // selected edits the caller's own FileItem, so the caller can read the final
                // selection after the callback.
                FileItem fitem = (FileItem) adapter.getItem(position);
                if (fitem != null) {
                    fitem.selected = !fitem.selected;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        copyButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The stored type maps 0 to skip, 1 to overwrite and 2 to rename; any other value leaves
        // the group as the layout set it.
        int selectedType = AppSettings.getInstance().copyType;
        switch (selectedType) {
            case 0:
                copyTypeGroup.check(R.id.skipRadio);
                break;
            case 1:
                copyTypeGroup.check(R.id.overwriteRadio);
                break;
            case 2:
                copyTypeGroup.check(R.id.renameRadio);
                break;
        }

        titleView.setText(title);
        destPathView.setText(destPath);
        destPathView.setSelected(true);
        // The adapter wraps the caller's list itself, so item changes are seen by both.
        adapter = new CopyMoveFileAdapter((ArrayList) files.get());
        fileList.setAdapter(adapter);
    }

    private void initDrawables() {
        selectOnDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
        selectOffDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Fields are set before show() because show() triggers onCreate, which reads title, destPath
     * and files.
     */
    public static FCFileCopyMoveDialog createAndShow(Context context, String title,
                                                     String destPath, ArrayList files, ResultCallback2 callback) {
        FCFileCopyMoveDialog dlg = new FCFileCopyMoveDialog(context);
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dlg.setTitle(title);
        dlg.title = title;
        dlg.files = new WeakReference(files);
        dlg.destPath = destPath;
        dlg.callback = callback;
        dlg.show();
        return dlg;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        callback.run(null);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (copyButton == v || moveButton == v) {
            // res starts at 0, but this branch is entered only for copy or move, so it is always
            // set to 1 or 2 below.
            int res = 0;

            // With nothing checked this returns -1, no branch matches, and the earlier copyType is
            // written back unchanged.
            int radioButtonId = copyTypeGroup.getCheckedRadioButtonId();
            if (radioButtonId == R.id.skipRadio) {
                AppSettings.getInstance().copyType = 0;
            } else if (radioButtonId == R.id.overwriteRadio) {
                AppSettings.getInstance().copyType = 1;
            } else if (radioButtonId == R.id.renameRadio) {
                AppSettings.getInstance().copyType = 2;
            }
            // Persisting under this key lets the next dialog preselect the same clash rule through
            // AppSettings.
            AppPrefs.setIntPref(context, "sel_file_browser_copytype_key", AppSettings.getInstance().copyType);

            if (v == copyButton) {
                res = 1;
            } else if (v == moveButton) {
                res = 2;
            }
            callback.run(res);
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
        setContentView(R.layout.fc_filecopy_move_dialog);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Current screen height
        // Remove statusbar height from screen height

        float statusbarHeight = ScreenUtil.convertDpToPixel(context, 20.0f);
        // Example: with a 1920 px tall screen and 20 dp converting to 60 px, height becomes 1860;
        // if 380 dp converts to 1140 px, the min below caps it at 1140.
        float height = (int) (dm.heightPixels - statusbarHeight);
        // height is limit to 380dp converted to pixel
        float unit380 = ScreenUtil.convertDpToPixel(context, 380.0f);
        height = Math.min(height, unit380);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width is match to the screen
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Set the dialog's height
        params.height = (int) height;
        getWindow().setAttributes(params);

        receiver = new CopyMoveMediaReceiver();
        // From API 33 on, the three-argument overload takes an export flag; exported lets system
        // media broadcasts reach the receiver.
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

    class CopyMoveViewHolder {
        TextView nameView;
        ImageView checkIcon;
    }

    class CopyMoveFileAdapter extends BaseAdapter {
        private ArrayList items = null;

        public CopyMoveFileAdapter(ArrayList list) {
            items = list;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Bounds check lets callers, such as the item click listener, pass any position and
            // get null instead of an exception.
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
            CopyMoveViewHolder viewHolder = null;

            // A null convertView means no recycled row is available, so one is inflated and its
            // holder stored as the tag; recycled rows reuse the stored holder.
            if (convertView == null) {
                row = (ViewGroup) inflater.inflate(R.layout.fc_filecopy_item,
                        parent, false);
                viewHolder = new CopyMoveViewHolder();
                viewHolder.checkIcon = (ImageView) row.findViewById(R.id.checkIv);
                viewHolder.nameView = (TextView) row.findViewById(R.id.nameTv);
                row.setTag(viewHolder);
            } else {
                row = (ViewGroup) convertView;
                viewHolder = (CopyMoveViewHolder) convertView.getTag();
            }
            FileItem fitem = (FileItem) getItem(position);
            if (fitem != null) {
                String filename = fitem.name;
                // Directories with children show their count, so a folder "docs" with 3 children
                // displays "docs ( 3 )"; empty folders and files show the bare name.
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

    private class CopyMoveMediaReceiver extends BroadcastReceiver {

        public IntentFilter buildFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media intents carry a file: URI for the mount point, and a filter with no data
            // scheme would not match intents that have data.
            intentFilter.addDataScheme("file");

            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(tag, "Received MEDIA event: " + intent);

            // Acts only while the dialog is on screen and its activity, if the context is one, is
            // not finishing; otherwise the event is ignored.
            if (isShowing()) {
                // check context
                if (FCFileCopyMoveDialog.this.context != null
                        && FCFileCopyMoveDialog.this.context instanceof Activity) {
                    Activity activity = (Activity) FCFileCopyMoveDialog.this.context;
                    if (activity.isFinishing()) {
                        return;
                    }
                }
            } else {
                return;
            }

            // storage went away: report cancel and close the dialog
            callback.run(null);
            // Dismiss errors are logged so the receiver does not crash when the window is already
            // going away.
            try {
                dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

}
