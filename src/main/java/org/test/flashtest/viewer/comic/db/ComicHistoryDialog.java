/*
 * Shows a dialog listing recent comic history entries from ComicDao and reports the chosen path to
 * a ResultCallback2. show() builds the dialog and stores the callback. onCreate inflates the list
 * and starts a background load into the shared items Vector that backs the adapter. Each row's
 * delete button starts a background delete followed by a full reload. Picking a row passes its
 * path to the callback and dismisses, cancelling passes null, and dismissal clears items.
 */
package org.test.flashtest.viewer.comic.db;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.async.RxAsyncTask;

import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

import app.comichistory.ComicDao;
import app.comichistory.ComicEntry;

public class ComicHistoryDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener, View.OnClickListener {
    private Activity activity;
    public ListView historyList;
    public HistoryAdapter adapter;
    /**
     * Backing list handed to HistoryAdapter; ArrayAdapter reads this same list, so the async
     * loaders change it in place and call notifyDataSetChanged instead of building a new adapter.
     */
    private Vector<ComicEntry> items = new Vector<ComicEntry>();
    public TextView emptyView;
    private ComicDao database;
    /**
     * Assigned only in show(); item clicks and cancel both call it, so it must be set before the
     * dialog is used.
     */
    private ResultCallback2 callback;
    private boolean lightTheme = false;
    /**
     * Width in pixels of the right-edge strip where list touches are swallowed; starts at 0 and is
     * filled in once by HistoryAdapter.getView.
     */
    private int deleteZoneWidth;

    public ComicHistoryDialog(Activity activity) {
        super(activity);
        setup(activity);
    }

    private void setup(Activity activity) {
        this.activity = activity;
        setOnCancelListener(this);
        setOnDismissListener(this);
        deleteZoneWidth = 0;
        lightTheme = ThemeUtil.isUsingLightTheme(activity);
    }

    private void setupList() {
        historyList = (ListView) findViewById(R.id.list);
        // emptyView must already have been looked up in onCreate before this runs.
        historyList.setEmptyView(emptyView);

        adapter = new HistoryAdapter(activity, R.layout.comic_history_row, items);
        historyList.setAdapter(adapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView l, View v, int position, long id) {
                if (position > -1) {
                    ComicEntry item = adapter.getItem(position);
                    if(item != null){
                        // The row's full path goes to the caller; dismiss() then fires onDismiss
                        // but not onCancel, so the callback is not called a second time with null.
                        callback.run(item.path);
                    }

                    dismiss();
                }
            }
        });

        historyList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    int action = motionEvent.getAction();
                    int x = (int) motionEvent.getX();
                    int y = (int) motionEvent.getY();

                    // Masking strips the pointer index bits, so ACTION_POINTER_UP from any finger
                    // matches too.
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            // Consume touches in the delete-button zone at the right edge of the list
                            Rect drawingRect = new Rect();
                            view.getDrawingRect(drawingRect);
                            // Example: a 1080px-wide list with deleteZoneWidth 150 swallows
                            // touches at x > 930, and returning true keeps the ListView from
                            // handling them, so a press by the delete buttons never becomes an
                            // item click; while deleteZoneWidth is still 0, no touch inside the
                            // list matches.
                            if (x > (drawingRect.width() - deleteZoneWidth)) {
                                return true;
                            }
                            break;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }

                return false;
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling reports no selection by passing null.
        callback.run(null);
    }

    public static ComicHistoryDialog show(Activity activity, String title, ResultCallback2 callback) {
        ComicHistoryDialog dialog = new ComicHistoryDialog(activity);
        // requestFeature has to come before setContentView, which runs in onCreate during show(),
        // so it is done first here.
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.callback = callback;
        dialog.setTitle(title);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.bookmark_list);

        int idx = 0;
        if (lightTheme)
            idx = 2;
        // The light theme selects index 2 and any other theme selects index 0; the icon resource
        // id comes from DialogHelper2.
        int resId = DialogHelper2.getInfoIcon(idx);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resId);
        // Stretches the dialog to the full screen width while its height follows the list content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        emptyView = (TextView) findViewById(R.id.empty);
        setupList();

        database = new ComicDao(ImageViewerApp.comicHistoryDb);

        // getRecent runs through RxAsyncTask. A null or empty result leaves items empty, so the
        // list shows emptyView, and errors are only logged.
        new RxAsyncTask<>(
                () -> database.getRecent(),
                new RxAsyncTask.OnResultListener<Vector<ComicEntry> >() {
                    @Override
                    public void onError(Throwable th) {
                        LogUtil.e(th);
                    }

                    @Override
                    public void onResult(Vector<ComicEntry> result) {
                        handleResults(result);
                    }

                    public void handleResults(Vector<ComicEntry> result) {
                        if (result != null && result.size() > 0) {
                            // Appends rather than replaces, since items starts empty here.
                            items.addAll(result);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
        ).execute();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        items.clear();
    }

    /**
     * Binds each ComicEntry to a comic_history_row layout, showing the text after the last slash
     * as the name and the full path below it, and routes the delete button to the dialog's
     * onClick.
     */
    private class HistoryAdapter extends ArrayAdapter<ComicEntry> {
        private LayoutInflater inflater = null;

        public HistoryAdapter(Context context, int textViewResourceId, List<ComicEntry> objects) {
            super(context, textViewResourceId, objects);
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout rowlayout;

            // Recycled rows are reused; the cast assumes comic_history_row's root is a
            // RelativeLayout.
            if (convertView == null) {
                rowlayout = (RelativeLayout) inflater.inflate(R.layout.comic_history_row, parent, false);
            } else {
                rowlayout = (RelativeLayout) convertView;
            }

            ComicEntry item = this.getItem(position);
            if (item != null) {

                ImageView deleteButton = rowlayout.findViewById(R.id.historyDel);
                TextView fileNameView = rowlayout.findViewById(R.id.historyFileName);
                TextView filePathView = rowlayout.findViewById(R.id.historyFilePath);

                String path = item.path;

                int idx = path.lastIndexOf("/");
                String fileName;
                // Example: "/sdcard/comics/a.zip" gives "a.zip"; a path with no slash, or one
                // ending in a slash such as "/sdcard/", is shown whole.
                if (idx == -1 || idx >= path.length() - 1)
                    fileName = path;
                else
                    fileName = path.substring(idx + 1);

                fileNameView.setText(fileName);

                filePathView.setText(path);
                // A TextView must be selected for a marquee ellipsize to scroll, so a long path
                // can move if the layout sets one.
                filePathView.setSelected(true);

                // Computed once, on the first bound row: the delete button's current width plus
                // 10dp in pixels, truncated to int. The single value then serves every row through
                // the touch listener.
                if (deleteZoneWidth == 0) {
                    int density = 10;
                    float factor = (int) ScreenUtil.convertDpToPixel(activity, density);
                    deleteZoneWidth = (int) (deleteButton.getWidth() + factor);
                }

                // The tag holds the adapter position that onClick uses to index items; it is reset
                // on each bind because rows are recycled.
                deleteButton.setTag(position);
                deleteButton.setOnClickListener(ComicHistoryDialog.this);
            }
            return rowlayout;
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // A view without a tag gives null and is ignored; a tag of another type throws and is
            // caught below.
            Integer position = (Integer) view.getTag();
            if (position != null) {

                // The entry is taken before the task starts, so the background delete uses this
                // id.
                ComicEntry item = items.get(position);

                new RxAsyncTask<>(
                        () -> {
                            // Only a successful delete triggers a reload; false yields null, which
                            // leaves the shown list untouched.
                            if(database.deleteById(item.id)){
                                return database.getRecent();
                            }
                            return null;
                        },
                        new RxAsyncTask.OnResultListener<Vector<ComicEntry>>() {
                            @Override
                            public void onError(Throwable th) {
                                LogUtil.e(th);
                            }

                            @Override
                            public void onResult(Vector<ComicEntry> result) {
                                handleResults(result);
                            }

                            public void handleResults(Vector<ComicEntry> result) {
                                if (result != null) {
                                    // Replaces the whole list with the reloaded rows, so each
                                    // position matches its entry again once the rows are rebound.
                                    items.clear();
                                    items.addAll(result);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                ).execute();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
