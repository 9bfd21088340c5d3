/*
 * Loads, on a background task, the activities that can handle a given intent, and shows them in a
 * searchable list dialog if at least one was found. Each activity becomes an item with a label, a
 * bitmap icon, a package name and an activity name. loadActivities is the entry point: it stores
 * the callback and runs the query, and its result listener calls showPickerDialog, which builds
 * the dialog and has setupListeners connect the list and search box to the adapter. Tapping an
 * item passes its package and activity names to the callback. Tapping or cancelling calls reset,
 * which clears the callback, so each pick needs a fresh loadActivities call.
 */
package org.test.flashtest.browser.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import dialog.ResultCallback2;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.async.RxAsyncTask;

/**
 * 액션시 선택된 화일에 대한 액션 선택 dialog
 */
public class PickActivityDialog {

    private ListView listView;
    private PickActivityForIntentAdapter adapter;
    private SearchView searchView;
    /**
     * Kept so reset can cancel a load that is still running.
     */
    private RxAsyncTask loadTask;
    /**
     * Set by loadActivities and cleared by reset; it receives a two-element String array of
     * package name and activity name.
     */
    private ResultCallback2 callback;

    /**
     * One row of the picker, filled in by the background loader; only packageName and activityName
     * are handed to the callback.
     */
    class ActivityItem {
        BitmapDrawable icon;
        String label;
        String packageName;
        String activityName;

        public ActivityItem(BitmapDrawable icon, String label, String packageName, String activityName) {
            this.icon = icon;
            this.label = label;
            this.packageName = packageName;
            this.activityName = activityName;
        }

    }

    private void setupListeners(final Context context, final AlertDialog d) {
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapter, View v, int position, long id) {
                // reset nulls the adapter field, so this guard skips the callback once the picker
                // has been reset; reset and dismiss below run whether or not an item was found, so
                // any tap closes the dialog.
                if (PickActivityDialog.this.adapter != null) {
                    ActivityItem item = (ActivityItem) PickActivityDialog.this.adapter.getItem(position);
                    if (item != null) {
                        if (callback != null) {
                            callback.run(new String[] { item.packageName, item.activityName });
                        }
                    }
                }
                reset();
                d.dismiss();
            }
        });
        this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search box clears the filter so the full list shows again.
                PickActivityDialog.this.adapter.setFilter("");
                return false;
            }
        });
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // The list is refiltered on every keystroke; returning true marks the change as
                // handled, while submit returns false and leaves default handling.
                newText = newText.toLowerCase();
                PickActivityDialog.this.adapter.setFilter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    /**
     * Cancels a pending load and drops the adapter and callback, so a late click or result cannot
     * reach the old caller.
     */
    private void reset() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }

        this.adapter = null;
        this.callback = null;
    }

    /**
     * The custom title holds the title text and the SearchView, and the body holds the list; the
     * dialog is shown first, and the adapter and listeners are attached afterwards.
     */
    private void showPickerDialog(final Context context, ArrayList activities) {
        View searchBox = LayoutInflater.from(context).inflate(R.layout.pick_activities_dialog_title, null);
        View customView = LayoutInflater.from(context).inflate(R.layout.pick_activities_dialog, null);

        TextView titleView = (TextView) searchBox.findViewById(R.id.titleTv);
        titleView.setText(R.string.select_app);

        this.searchView = (SearchView) searchBox.findViewById(R.id.searchView);
        AlertDialog.Builder alertBuilder = new RoundCornerAlertBuilder(context);
        alertBuilder.setCustomTitle(searchBox);
        alertBuilder.setView(customView);
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                reset();
            }
        });
        alertBuilder.setCancelable(true);
        alertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on an uncancelled key-up of Back: the first press collapses an open
                // search view, and the next press cancels the dialog, which runs onCancel and so
                // reset.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    if (!searchView.isIconified()) {
                        searchView.setIconified(true);
                        return true;
                    } else {
                        dialog.cancel();
                        return true;
                    }
                } else {
                    return false;
                }
            }
        });
        AlertDialog dialog = alertBuilder.create();
        dialog.show();

        this.listView = (ListView) customView.findViewById(R.id.listview);
        this.adapter = new PickActivityForIntentAdapter(context, this.listView, activities);

        setupListeners(context, dialog);
    }

    /**
     * Stores the callback at once, then resolves activities for targetIntent with
     * MATCH_DEFAULT_ONLY off the main thread.
     */
    public void loadActivities(final Context context, final Intent targetIntent, ResultCallback2 callback) {
        this.callback = callback;
        loadTask = new RxAsyncTask<>(() -> {
            ArrayList<ActivityItem> tempACtivityList = new ArrayList<>();
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> infos = pm.queryIntentActivities(targetIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (infos != null) {
                for (int i = 0; i < infos.size(); i++) {
                    // Each entry has its own try, so a failure skips only that entry and not the
                    // whole list.
                    try {
                        ResolveInfo info = infos.get(i);
                        ApplicationInfo application = info.activityInfo.applicationInfo;
                        String label = info.loadLabel(pm).toString();
                        BitmapDrawable outIcon = null;
                        try {
                            Drawable icon = info.loadIcon(pm);
                            // A non-bitmap drawable is drawn into an ARGB_8888 bitmap of its
                            // intrinsic size, so every item carries a BitmapDrawable; a
                            // non-positive intrinsic size makes createBitmap throw, and the outer
                            // catch then drops the entry.
                            if (icon instanceof BitmapDrawable) {
                                outIcon = (BitmapDrawable) icon;
                            }
                            if (outIcon == null) {
                                Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
                                        Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                icon.draw(canvas);
                                outIcon = new BitmapDrawable(bitmap);
                            }

                            // Entries whose label fails StringUtils.isNotNull are left out of the
                            // list.
                            if (StringUtils.isNotNull(label)) {
                                tempACtivityList.add(new ActivityItem(outIcon, label, info.activityInfo.packageName, info.activityInfo.name));
                            }
                        } catch (OutOfMemoryError e) {
                            LogUtil.e(e);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }
            return tempACtivityList;
        }, new RxAsyncTask.OnResultListener() {

            public void showActivities(ArrayList activities) {
                // With an empty result no dialog appears and the callback is never invoked.
                if (activities.size() > 0) {
                    showPickerDialog(context, activities);
                }
            }

            @Override
            public void onError(Throwable error) {
                LogUtil.e(error);
                // A toast appears only when the error carries a message; the error is logged
                // either way.
                if (StringUtils.isNotNull(error.getMessage())) {
                    ToastUtil.show(context, error.getMessage(), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onResult(Object result) {
                ArrayList activities = (ArrayList) result;
                showActivities(activities);
            }
        });
        loadTask.execute();
    }
}
