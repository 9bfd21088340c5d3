/*
 * Shows the stored folder bookmarks in a list and returns the one the user taps. show() sets the
 * callback and shows the dialog, and onCreate() loads the bookmarks from the app database into the
 * vector that backs BookMarkAdapter. Tapping a row passes its folder to the callback as a
 * one-element array and dismisses; a cancel passes null. Each row's delete icon removes its
 * bookmark on a background task queue and reloads the list on the UI thread, while a touch
 * listener keeps taps in the delete column from counting as row clicks.
 */
package org.test.flashtest.browser.dialog;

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

import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

public class BookMarkDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener, View.OnClickListener {
    public BookMarkAdapter adapter;
    public ListView listView;
    public TextView emptyView;
    private Activity activity;
    /**
     * Backing list of the adapter, holding FavoriteItem objects; it is changed only on the UI
     * thread and emptied on dismiss.
     */
    private Vector bookmarks = new Vector();
    /**
     * Pixel width of the delete icon plus 10dp padding, measured after the first row is laid out;
     * it stays 0 until then.
     */
    private int deleteColumnWidth;
    private ResultCallback2 resultCallback;
    private boolean lightTheme;

    public BookMarkDialog(Activity context) {
        super(context);
        setup(context);
    }

    /**
     * The dialog listens to itself, so cancel and dismiss reach onCancel and onDismiss.
     */
    private void setup(Activity context) {
        this.activity = context;
        this.lightTheme = ThemeUtil.isUsingLightTheme(context);
        setOnCancelListener(this);
        setOnDismissListener(this);
        deleteColumnWidth = 0;
    }

    private class ViewHolder {
        ImageView deleteButton;
        TextView folderView;
    }

    /**
     * Array adapter to show bookmarked folders.
     */
    private class BookMarkAdapter extends ArrayAdapter {
        private LayoutInflater inflater;

        public BookMarkAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses a recycled row and its ViewHolder when convertView is given; otherwise it
         * inflates a new row, and with a light theme swaps in the gray delete icon at that point.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout itemView;
            ViewHolder vh;

            if (convertView == null) {
                itemView = (RelativeLayout) inflater.inflate(R.layout.bookmark_list_row, parent, false);
                vh = new ViewHolder();

                ImageView deleteIv = (ImageView) itemView.findViewById(R.id.bookmarkDel);
                vh.deleteButton = deleteIv;
                vh.folderView = (TextView) itemView.findViewById(R.id.bookmarkFolder);

                if (lightTheme)
                    vh.deleteButton.setImageResource(R.drawable.delete_x_mark_gray);

                itemView.setTag(vh);
            } else {
                itemView = (RelativeLayout) convertView;
                vh = (ViewHolder) itemView.getTag();
            }

            favorite.FavoriteItem item = (favorite.FavoriteItem) getItem(position);
            if (item != null) {
                vh.folderView.setText(item.folder);
                vh.folderView.setSelected(true);//ellipsize
                // The icon has no width before layout, so the measurement is posted to the list
                // and retried on later binds while the width is still 0. Example: if 10dp converts
                // to 30px and the icon is 48px wide, the column becomes 78px.
                if (deleteColumnWidth == 0) {
                    int padding = (int) (ScreenUtil.convertDpToPixel(activity, 10) + 0.5f);
                    padding *= 10;
                    padding /= 10;
                    final int pad = padding;
                    final ImageView deleteIcon = vh.deleteButton;
                    listView.post(new Runnable() {
                        public void run() {
                            if (deleteColumnWidth == 0 && deleteIcon.getWidth() > 0)
                                deleteColumnWidth = deleteIcon.getWidth() + pad;
                        }
                    });
                }

                // The position tag is set on every bind because recycled rows move between
                // positions; onClick reads it to find which bookmark to delete.
                vh.deleteButton.setTag(Integer.valueOf(position));
                vh.deleteButton.setOnClickListener(BookMarkDialog.this);
            }
            return itemView;
        }

    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(emptyView);

        adapter = new BookMarkAdapter(activity, R.layout.bookmark_list_row, bookmarks);
        listView.setAdapter(adapter);

        // The folder is handed to the callback before dismiss; dismiss does not fire onCancel, so
        // the callback runs once, and onDismiss then clears the list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if (position > -1) {
                    final favorite.FavoriteItem item = (favorite.FavoriteItem) adapter.getItem(position);
                    resultCallback.run(new String[]{item.folder});
                    dismiss();
                }
            }
        });
        // For down and up events in the rightmost deleteColumnWidth pixels, the listener consumes
        // the event so the row click does not fire there. While the width is 0, no point inside
        // the list passes the test. Example: a 720px list with a 78px column blocks x above 642.
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    final int action = event.getAction();
                    final int x = (int) event.getX();
                    event.getY();

                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            Rect listRect = new Rect();
                            v.getDrawingRect(listRect);
                            if (x > listRect.width() - deleteColumnWidth)
                                return true;// prevent performClick() for special position
                            break;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                return false;
            }
        });
    }

    /**
     * Show dialog
     * @param context
     */
    public static BookMarkDialog show(final Activity context, final String title,
                                      final ResultCallback2 resultCallback) {
        // The feature is requested before show(), which runs onCreate and sets the content view.
        BookMarkDialog dialog = new BookMarkDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON); // set title icon
        dialog.resultCallback = resultCallback;
        dialog.setTitle(title);
        dialog.show();

        return dialog;
    }

    /**
     * A cancel reports null, so the caller knows no folder was chosen.
     */
    public void onCancel(DialogInterface dialog) {
        resultCallback.run(null);
    }

    @Override
    public void onClick(View v) {
        try {
            // Only the delete icons use this listener and carry an Integer position tag; the item
            // is read on the UI thread before the database work is posted.
            final Integer pos = (Integer) v.getTag();
            if (pos != null) {
                final favorite.FavoriteItem item = (favorite.FavoriteItem) bookmarks.get(pos);
                ImageViewerApp.getTaskQueue().post(new Runnable() {
                    public void run() {
                        // Deletion and reload run on the app task queue. Only when the delete
                        // succeeds is the whole list replaced on the UI thread, so a failed delete
                        // leaves the rows unchanged.
                        if (ImageViewerApp.getMainDb().getBookmarks().deleteBookmark(item.folder)) {
                            final Vector vector = ImageViewerApp.getMainDb().getBookmarks().getBookmarks(0, 0);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    bookmarks.clear();
                                    bookmarks.addAll(vector);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });

            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark_list);

        int iconId = DialogHelper2.getInfoIcon(0);
        if (ThemeUtil.isUsingLightTheme(activity))
            iconId = DialogHelper2.getInfoIcon(2);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId);

        emptyView = (TextView) findViewById(R.id.empty);
        initListView();

        // initListView must run first so the adapter exists before notifyDataSetChanged; an empty
        // result leaves the empty view showing.
        final Vector bookmarks = ImageViewerApp.getMainDb().getBookmarks().getBookmarks(0, 0);
        if (bookmarks.size() > 0) {
            this.bookmarks.addAll(bookmarks);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties the backing list when the dialog closes, after any row-click callback has already
     * run.
     */
    public void onDismiss(DialogInterface dialog) {
        bookmarks.clear();
    }

}
