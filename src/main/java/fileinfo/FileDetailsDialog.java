/*
 * Builds and shows an alert dialog that lists DetailItem rows, with an optional thumbnail above
 * the list. After showing it, the dialog can start a FileHashTask and a MetadataTask. The hash
 * task's result replaces the value of the updateIndex row through setValueAt. The metadata task's
 * rows are added at the end through appendItems. The change button on the changeIndex row opens
 * FilePermissionDialog and writes the chosen path back through updateChangeValue. Closing the
 * dialog by any route sets the dialog field to null, which makes these three update methods ignore
 * late results. It also cancels both tasks and clears the shared row list.
 */
package fileinfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.FilePermissionDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;

import clipboard.ClipboardHelper;
import dialog.ResultCallback2;
import model.FileItem;

public class FileDetailsDialog {
    public AlertDialog dialog;
    /**
     * The context is held weakly, so every listener checks that it still exists before using it.
     */
    private WeakReference contextRef;
    private FileHashTask hashTask;
    private MetadataTask metaTask;
    private DetailAdapter adapter;
    private ListView detailList;
    private ViewGroup thumbnailLayout;
    private ImageView thumbnail;
    private LayoutInflater inflater;
    /**
     * This is the same list object the caller passed in, not a copy. The adapter reads it,
     * appendItems adds to it, and resetState clears it, which empties the caller's list too.
     */
    private ArrayList items;
    /**
     * True only when a non-empty path was given. The change button is shown only when this is
     * true.
     */
    private boolean canChange;
    /**
     * Index of the row whose value setValueAt replaces, which is where the hash result goes. A
     * value outside the list, such as -1, makes setValueAt do nothing.
     */
    private int updateIndex;
    /**
     * Index of the row that shows the change button and receives the path chosen in the permission
     * dialog.
     */
    private int changeIndex;
    private String path;
    private File file;
    private FileItem request;
    private boolean lightTheme;

    /**
     * Delegates with archive set to false and no request, so only the hash task can start.
     */
    public void showDialog(Context context, String title, ArrayList list, File f, Drawable dr, Bitmap bm,
                           String filePath, int fchange, int urefresh, boolean hash) {
        showFileDetails(context, title, list, f, dr, bm, filePath, fchange, urefresh, hash, false, null);
    }

    /**
     * The dialog field is assigned before either task starts. This matters because setValueAt and
     * appendItems drop results while the dialog is null, so results that arrive afterwards are
     * accepted.
     */
    public void showFileDetails(Context context, String title, ArrayList list, File f, Drawable dr, Bitmap bm,
                                String filePath, int fchange, int urefresh, boolean hash, boolean archive, FileItem request) {
        this.lightTheme = ThemeUtil.isUsingLightTheme(context);
        this.contextRef = new WeakReference(context);
        this.items = list;
        this.file = f;
        this.path = filePath;
        this.changeIndex = fchange;
        this.updateIndex = urefresh;
        this.request = request;

        if (!TextUtils.isEmpty(this.path)) {
            this.canChange = true;
        } else {
            this.canChange = false;
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated without a parent because the builder below attaches it as the
        // dialog's view.
        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);
        detailList = (ListView) content.findViewById(R.id.detailList);

        thumbnailLayout = (ViewGroup) content.findViewById(R.id.thumbnailLayout);
        thumbnail = (ImageView) content.findViewById(R.id.thumbnailView);

        // Without a bitmap the whole thumbnail area is removed from the layout, not just left
        // empty.
        if (bm == null) {
            thumbnailLayout.setVisibility(View.GONE);
        } else {
            thumbnailLayout.setVisibility(View.VISIBLE);
            thumbnail.setImageBitmap(bm);
        }

        adapter = new DetailAdapter();
        detailList.setAdapter(adapter);
        // A long press copies the row's value to the clipboard. Label and button rows keep the
        // default empty value, so pressing them copies an empty string. Returning true consumes
        // the press, so no click follows it.
        detailList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < items.size()) {
                    DetailItem item = (DetailItem) items.get(position);
                    String value = item.value;
                    if (contextRef != null && contextRef.get() != null) {
                        ClipboardHelper.copyText(value, (Context) contextRef.get());
                    }
                }
                return true;
            }
        });
        // Only a row whose key equals the localized location string is looked at here.
        detailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < items.size()) {
                    DetailItem item = (DetailItem) items.get(position);
                    String key = item.key;
                    if (contextRef != null && contextRef.get() != null) {
                        if (((Context) contextRef.get()).getString(R.string.location).equals(key)) {
                            if (position >= 0 && position < items.size()) {
                                String dir = ((DetailItem) items.get(position)).value;
                                StringUtils.isNotNull(dir);
                            }
                        }
                    }
                }
            }
        });

        AlertDialog.Builder adb = new RoundCornerAlertBuilder(context);
        adb.setTitle(title);
        adb.setView(content);
        // OK, cancel and dismiss all do the same reset, and one close can reach more than one of
        // them. Repeats do no harm: cancelling a task twice sets the same flag again, and clearing
        // an empty list changes nothing.
        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FileDetailsDialog.this.dialog = null;
                resetState();
            }
        });
        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                FileDetailsDialog.this.dialog = null;
                resetState();
            }
        });
        adb.setIcon(dr);
        dialog = adb.create();
        // The dismiss listener is set on the created dialog rather than on the builder, so it also
        // covers dismissals that do not come from a button or a cancel.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                FileDetailsDialog.this.dialog = null;
                resetState();
            }
        });
        dialog.show();

        // Metadata is loaded only for archive entries that have a request. That thread runs at the
        // highest thread priority.
        if (archive && this.request != null) {
            metaTask = new MetadataTask(context, this, this.request);
            metaTask.setPriority(Thread.MAX_PRIORITY);
            metaTask.start();
        }

        if (hash) {
            hashTask = new FileHashTask(context, this, f);
            hashTask.start();
        }
    }

    /**
     * Hides the list before clearing the rows. The tasks stop only when they next check their
     * cancel flag, so a result already posted to the UI is then dropped by the null dialog check.
     */
    private void resetState() {
        detailList.setVisibility(View.INVISIBLE);
        if (hashTask != null) {
            hashTask.cancel();
        }
        if (metaTask != null) {
            metaTask.cancel();
        }

        if (this.items != null) {
            items.clear();
        }
    }

    class ButtonHolder {
        Button button;

        ButtonHolder(View parent) {
            button = (Button) parent.findViewById(R.id.button);
            // Converts 5 dp into pixels for the button's margin on all four sides. The cast
            // assumes the button sits in a LinearLayout.
            int margin = (int) ScreenUtil.convertDpToPixel(5);
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) button.getLayoutParams();
            layoutParam.setMargins(margin, margin, margin, margin);
            button.setLayoutParams(layoutParam);
            // The background drawable is chosen from lightTheme, which was read once when the
            // dialog was shown.
            if (lightTheme)
                button.setBackgroundResource(R.drawable.round_button_material_back_for_black_theme);
            else button.setBackgroundResource(R.drawable.round_button_material_back_for_white_theme);
        }
    }

    class LabelHolder {
        TextView label;

        LabelHolder(View parent) {
            label = (TextView) parent.findViewById(R.id.labelTv);
        }
    }

    class ContentHolder {
        TextView keyView;
        TextView valueView;
        Button changeButton;

        ContentHolder(View parent) {
            keyView = (TextView) parent.findViewById(R.id.keyTv);
            valueView = (TextView) parent.findViewById(R.id.valueTv);
            changeButton = (Button) parent.findViewById(R.id.changeBtn);
        }
    }

    /**
     * Turns rows into one of three layouts according to each row's type code. Because
     * getViewTypeCount matches the three codes 0 to 2, ListView only hands back a recycled view of
     * the same type. That is what lets each builder cast the view's tag to its own holder class.
     */
    private class DetailAdapter extends BaseAdapter implements View.OnClickListener {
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

        /**
         * A position outside the list falls back to the Content code, 0, so a row is never left
         * without a type.
         */
        @Override
        public int getItemViewType(int position) {
            if (position >= 0 && position < items.size()) {
                DetailItem item = (DetailItem) items.get(position);
                return item.type.getCode();
            }
            return DetailItem.ItemType.Content.getCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Converts the code back into the enum. An unknown code gives null here, and getView
            // then returns null.
            DetailItem.ItemType type = DetailItem.ItemType.fromCode(getItemViewType(position));
            if (null != type) {
                switch (type) {
                    case Button:
                        return buildButtonView(position, convertView, parent);
                    case Label:
                        return buildLabelView(position, convertView, parent);
                    case Content:
                        return buildContentView(position, convertView, parent);
                }
            }
            return null;
        }

        private View buildLabelView(int position, View convertView, ViewGroup parent) {
            ViewGroup layout;
            LabelHolder holder;
            // A new layout is inflated only when nothing is recycled. Its holder is stored in the
            // tag so that later reuse skips the findViewById lookups.
            if (convertView == null) {
                layout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_label_item, parent, false);
                holder = new LabelHolder(layout);
                layout.setTag(holder);
            } else {
                layout = (ViewGroup) convertView;
                holder = (LabelHolder) layout.getTag();
            }
            String label = "";
            if (position >= 0 && position < items.size()) {
                DetailItem item = (DetailItem) items.get(position);
                label = item.label;
            }
            holder.label.setText(label);
            return layout;
        }

        private View buildButtonView(int position, View convertView, ViewGroup parent) {
            ViewGroup layout;
            ButtonHolder holder;
            if (convertView == null) {
                layout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_button_item, parent, false);
                holder = new ButtonHolder(layout);
                layout.setTag(holder);
            } else {
                layout = (ViewGroup) convertView;
                holder = (ButtonHolder) layout.getTag();
            }
            if (position >= 0 && position < items.size()) {
                final DetailItem item = (DetailItem) items.get(position);
                holder.button.setText(item.label);
                if (item.action != null) {
                    holder.button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            item.action.run();
                        }
                    });
                }
            }
            return layout;
        }

        private View buildContentView(int position, View convertView, ViewGroup parent) {
            ViewGroup layout;
            ContentHolder holder;
            if (convertView == null) {
                layout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
                holder = new ContentHolder(layout);
                layout.setTag(holder);
            } else {
                layout = (ViewGroup) convertView;
                holder = (ContentHolder) layout.getTag();
            }
            // A position outside the list shows an empty key and value instead of throwing.
            String key = "";
            String value = "";
            if (position >= 0 && position < items.size()) {
                DetailItem item = (DetailItem) items.get(position);
                key = item.key;
                value = item.value;
            }
            holder.keyView.setText(key);
            holder.valueView.setText(value);

            // Because views are recycled, the button's visibility is set on every call. Otherwise
            // a reused view could keep the change button from another row. One adapter-wide
            // listener is attached, and onClick filters by view id.
            if (canChange && position == changeIndex) {
                holder.changeButton.setVisibility(View.VISIBLE);
            } else {
                holder.changeButton.setVisibility(View.GONE);
            }
            holder.changeButton.setOnClickListener(this);
            return layout;
        }

        @Override
        public int getViewTypeCount() {
            return DetailItem.ItemType.count();
        }

        /**
         * Opens the permission dialog with the file's name, the file and the current path. Its
         * result is cast to a String. A null or empty result is ignored; any other value becomes
         * the new path and is written into the changeIndex row.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.changeBtn) {
                if (contextRef != null && contextRef.get() != null) {
                    FilePermissionDialog.show((Context) contextRef.get(), file.getName(), file, path, new ResultCallback2() {
                        @Override
                        public void run(Object result) {
                            applyPath((String) result);
                        }

                        public void applyPath(String p) {
                            if (p != null && p.length() > 0) {
                                path = p;
                                updateChangeValue(path);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Called with the hash task's result. Nothing happens once the dialog has been closed, or when
     * updateIndex is outside the list. Otherwise the row is updated in place and the list redrawn.
     */
    public void setValueAt(String newValue) {
        if (dialog != null && updateIndex >= 0 && updateIndex < items.size()) {
            ((DetailItem) items.get(updateIndex)).value = newValue;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds the rows after the existing ones, so metadata appears below the initial details. Any
     * exception during the add or the redraw is logged rather than thrown.
     */
    public void appendItems(ArrayList extItems) {
        if (dialog != null && extItems != null) {
            try {
                items.addAll(extItems);
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                LogUtil.e(ex);
            }
        }
    }

    /**
     * Stores the new path in the changeIndex row. The same closed-dialog and range checks apply as
     * in setValueAt.
     */
    public void updateChangeValue(String value) {
        if (dialog != null && changeIndex >= 0 && changeIndex < items.size()) {
            ((DetailItem) items.get(changeIndex)).value = value;
            adapter.notifyDataSetChanged();
        }
    }
}
