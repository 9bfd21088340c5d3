/*
 * Presents a scrollable list of MenuItem2 rows and hands the chosen row's id to a ResultCallback2.
 * onCreate builds an ItemAdapter from the pending list, then sets that field to null and marks the
 * dialog created. From then on the adapter holds the only live list. The inner adapter both
 * renders the rows and handles clicks, and it dismisses the dialog before the callback runs. A
 * down arrow fades in while the last row is off screen, and a file given to setFile supplies the
 * logo thumbnail.
 */
package org.test.flashtest.browser.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;

import dialog.ResultCallback2;
import app.image.DisplayOptions;
import app.image.ImageLoader;
import app.imageloader.ImageLoaderHelper;
import app.dialog.MenuItem2;

/**
 * Shows a list of MenuItem2 entries in a dialog, with an optional title bar and logo. The callback
 * gets the clicked item's id, or null when the dialog is cancelled. Setters called before onCreate
 * only store their values, and onCreate applies them. Setters called afterwards update the views
 * directly.
 */
public class ContextMenuDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener {

    /**
     * Caller-defined value returned by getType; reset puts it back to 0.
     */
    private int type;
    /**
     * Caller-supplied object kept with the dialog; reset clears it.
     */
    private Object tag;
    /**
     * Set at the very end of onCreate. Until then every view field is null, which is why each
     * setter checks this flag before touching views.
     */
    private boolean created = false;
    private Context context;
    private Drawable logoDrawable;
    private RelativeLayout titleBar;
    private ImageView logoView;
    private TextView titleView;
    private ImageView arrowView;
    private ListView listView;
    private ItemAdapter adapter;
    /**
     * Pending list that onCreate passes to the adapter and then sets to null, so after creation
     * this field is not read again.
     */
    private List items;
    private boolean titleBarVisible = true;
    private String title = "";
    private LayoutInflater inflater;
    private ResultCallback2 callback;
    /**
     * Time of the last accepted row click in milliseconds; starting at 0 means the first click
     * always passes the one-second check.
     */
    private long lastClickTime = 0;
    private DisplayOptions displayOptions;
    /**
     * Held weakly and read only in onCreate; if the file has been collected by then, the logo is
     * left as it was.
     */
    private WeakReference fileRef;

    public ContextMenuDialog(Context context, List items, final ResultCallback2 callback) {
        super(context);
        this.context = context;
        this.items = items;
        this.callback = callback;
        // Cancelling, for example with the back key, reaches onCancel and reports null to the
        // callback.
        this.setOnCancelListener(this);
    }

    /**
     * Animates alpha to 1 or 0 over 500 ms, and the end listener pins the exact final value. Both
     * directions use the view's one ViewPropertyAnimator, so a new fade replaces the listener and
     * starts from whatever alpha the view has at that moment.
     */
    private void fadeView(final View view, boolean fadeIn) {
        if (fadeIn) {
            view.animate().alpha(1f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setAlpha(1);
                }

                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }
            });
        } else {
            view.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setAlpha(0);
                }

                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }
            });
        }
    }

    public void setTitleBarShown(boolean shown) {
        if (created) {
            if (shown)
                titleBar.setVisibility(View.VISIBLE);
            else
                titleBar.setVisibility(View.GONE);
        }
        // Stored either way, so onCreate applies it when the dialog has not been created yet.
        this.titleBarVisible = shown;
    }

    public Object getTag() {
        return this.tag;
    }

    public int getType() {
        return type;
    }

    /**
     * Empties the adapter list, so the count becomes 0, and drops the tag, logo and type; the
     * title, file and title-bar flag are kept. Before onCreate the adapter is null, so a list
     * stored by setItems survives a reset. The constructor's callback must be non-null, since
     * removeExtras is called on it unconditionally.
     */
    public void reset() {
        if (adapter != null) {
            adapter.setItems(null);
        }
        callback.removeExtras();
        this.tag = null;
        this.logoDrawable = null;
        this.type = 0;
    }

    public void setTag(Object obj) {
        this.tag = obj;
    }

    public void setLogo(Drawable d) {
        this.logoDrawable = d;
        // A null drawable is stored but leaves the logo already on screen unchanged, because the
        // view is only touched for non-null values.
        if (created && logoDrawable != null) {
            logoView.setImageDrawable(d);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        callback.run(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; window features cannot be requested once content is
        // set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.context_menu_dialog);

        listView = (ListView) findViewById(R.id.listview);

        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        logoView = (ImageView) findViewById(R.id.logo);
        titleView = (TextView) findViewById(R.id.titleTv);
        arrowView = (ImageView) findViewById(R.id.downArrowIv);

        adapter = new ItemAdapter();
        adapter.setItems(items);
        listView.setAdapter(adapter);
        // The adapter is also the click listener, so clicks resolve rows through the same list
        // that draws them.
        listView.setOnItemClickListener(adapter);
        // the down arrow is shown while more items lie below the visible area
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Decided only when scrolling stops. With 10 items and position 6 as the last
                // visible one, 6 < 9 and the arrow fades in; with position 9 visible, it fades
                // out.
                int pos = absListView.getLastVisiblePosition();
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (adapter.getCount() > 0 && pos < (adapter.getCount() - 1)) {
                        fadeView(arrowView, true);
                    } else {
                        fadeView(arrowView, false);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Runs the same test once, 500 ms after creation, so the arrow reflects the initial list
        // before any scroll; any exception is only logged.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    int pos = listView.getLastVisiblePosition();
                    if (adapter.getCount() > 0 && pos < (adapter.getCount() - 1)) {
                        fadeView(arrowView, true);
                    } else {
                        fadeView(arrowView, false);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }, 500);

        this.setOnCancelListener(this);

        // Starts fully transparent, and only fadeView raises it, so the arrow can appear no sooner
        // than the delayed check.
        arrowView.setAlpha(0f);

        if (titleBarVisible) {
            titleBar.setVisibility(View.VISIBLE);
            // A logo stored before creation is applied only when the title bar is visible; with
            // the bar hidden it is never set on the view here.
            if (logoDrawable != null) logoView.setImageDrawable(logoDrawable);
        } else {
            titleBar.setVisibility(View.GONE);
        }

        titleView.setText(title);
        // The selected state is what a marquee-ellipsized TextView needs to scroll a title that
        // does not fit.
        titleView.setSelected(true);

        if (fileRef != null) {
            if (fileRef.get() != null) {
                File f = (File) fileRef.get();
                int mediaType = FileUtil.getMediaTypeOfFileName(f.getName());
                // A media-type icon goes in first, and then the image loader is asked to show the
                // file itself in the same view, with in-memory caching.
                FileThumbNail.create(getContext()).setImageDrawable(logoView, mediaType);
                displayOptions = new DisplayOptions.ImageOptionsBuilder().cacheInMemory(true).build();
                ImageLoaderHelper.displayImage(ImageLoader.getInstance(), f, logoView, null, displayOptions, Integer.MAX_VALUE);
            }
        }

        // Rows are built during layout, after onCreate returns, so setting the inflater here is
        // still early enough for getView.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        created = true;
        // Drops the pending list; setItems now writes straight to the adapter.
        this.items = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Passing null empties the menu, because the adapter counts a null list as 0 rows.
     */
    public void setItems(List mis) {
        if (created) {
            adapter.setItems(mis);
        } else {
            this.items = mis;
        }
    }

    public void scrollToTop() {
        if (created) {
            // Does nothing before creation.
            listView.setSelection(0);
        }
    }

    public void setFile(File file) {
        // Read only in onCreate, so a file set after creation does not change the logo.
        fileRef = new WeakReference(file);
    }

    public void setTitleText(String text) {
        this.title = text;
        if (created) {
            this.titleView.setText(text);
        }
    }

    /**
     * Draws MenuItem2 rows from its own list and turns row clicks into a dismiss followed by a
     * callback.
     */
    private class ItemAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private List items;
        /**
         * These three fields are reassigned on every getView call, so they only ever point at the
         * row bound last.
         */
        private ImageView iconView;
        private TextView labelView;
        private ImageView rightIconView;
        /**
         * Raised by setItems and cleared by the next getCount.
         */
        private AtomicBoolean dirty = new AtomicBoolean(false);

        public void setDirty(boolean v) {
            dirty.set(v);
        }

        public void setItems(List mis) {
            items = mis;
            notifyDataSetChanged();
            // Raised after the notification, so the count requested after this change sends one
            // more notification.
            setDirty(true);
        }

        @Override
        public int getCount() {
            // notify once more after the items were replaced
            if (dirty.get()) {
                dirty.set(false);
                notifyDataSetChanged();
            }
            // A null list, as after reset or setItems(null), counts as empty.
            if (items == null)
                return 0;
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public MenuItem2 getItem(int index) {
            // An out-of-range index yields null, and both getView and onItemClick skip null items.
            if (index >= 0 && index < getCount())
                return (MenuItem2) items.get(index);
            else
                return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout view;

            // Reuses a recycled row when one is given. For each non-null item the icon, right icon
            // and label are all reset below, so a recycled row shows only the new item.
            if (convertView == null) {
                view = (RelativeLayout) inflater.inflate(R.layout.context_menu_item, parent, false);
            } else {
                view = (RelativeLayout) convertView;
            }

            iconView = (ImageView) view.findViewById(R.id.icon);
            labelView = (TextView) view.findViewById(R.id.label);
            rightIconView = (ImageView) view.findViewById(com.dalvero.myedit.R.id.right_icon);

            MenuItem2 cmi = getItem(position);
            if (cmi != null) {
                if (cmi.icon != null) {
                    iconView.setImageDrawable(cmi.icon);
                } else {
                    iconView.setImageDrawable(null);
                }
                // pressedIcon, when present, is shown in the separate right-hand image view;
                // otherwise that view is removed from the layout.
                if (cmi.pressedIcon != null) {
                    rightIconView.setVisibility(View.VISIBLE);
                    rightIconView.setImageDrawable(cmi.pressedIcon);
                } else {
                    rightIconView.setVisibility(View.GONE);
                }
                labelView.setText(cmi.title);
            }
            return view;
        }

        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // ignore clicks that follow the last one within a second
            long currTime = System.currentTimeMillis();
            // For example, with lastClickTime at 5000, a click at 5800 is ignored, while one at
            // 6000 is accepted because 1000 is not below 1000.
            if ((currTime - lastClickTime) < 1000) {
                return;
            }
            // Recorded before the item check, so a click that resolves to no item still starts the
            // one-second window.
            lastClickTime = currTime;
            MenuItem2 item = getItem(position);
            if (item != null) {
                // Calling dismiss does not fire the cancel listener, so the callback receives only
                // the item id, never an extra null.
                ContextMenuDialog.this.dismiss();
                callback.run(item.id);
            }
        }
    }
}
