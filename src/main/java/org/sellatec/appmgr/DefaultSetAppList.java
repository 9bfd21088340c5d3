/*
 * Lists the apps that hold preferred (default) activity settings, one row per package, and lets
 * the user open an app's details screen from the row's button to clear its defaults. Each onResume
 * stops any running LoadAppsTask and starts a new one. That task reads
 * PackageManager.getPreferredActivities in the background and merges the entries into AppItems
 * sorted by package name. The shown list, apps, is never changed in place: the task fills its own
 * list and onPostExecute swaps the reference and refreshes the adapter. The help button shows an
 * image bubble next to itself.
 */
package org.sellatec.appmgr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import listener.ActionListener;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;

import tools.AppLauncher;
import tools.HelpBubble;
import uf.AppItem;

public class DefaultSetAppList extends MyActivity implements View.OnClickListener {

    private AppListAdapter adapter;
    private ListView appListView;
    private LoadAppsTask loadTask;
    /**
     * Holds AppItem objects read by the adapter by position; replaced as a whole by each completed
     * load.
     */
    private ArrayList apps;
    private ImageButton clearHelpButton;
    private HelpBubble helpBubble;
    private AppLauncher appLauncher;

    private void initViews() {
        appListView = (ListView) findViewById(R.id.appListView);
        clearHelpButton = (ImageButton) findViewById(R.id.clearHelpBtn);
        clearHelpButton.setOnClickListener(this);
    }

    /**
     * Must run after initViews because it uses appListView. apps starts empty, so the list shows
     * no rows until the first load finishes.
     */
    private void initList() {
        apps = new ArrayList();
        adapter = new AppListAdapter(this);
        appListView.setAdapter(adapter);
        appListView.setDrawSelectorOnTop(true);
        UIControlUtil.listViewSetSelector(appListView, this);
    }

    @Override
    public void onClick(View v) {
        if (clearHelpButton == v) {
            // Dismisses any earlier bubble so repeated taps never stack several bubbles.
            if (helpBubble != null) {
                helpBubble.dismiss();
            }
            helpBubble = new HelpBubble(this);
            helpBubble.setImageResource(R.drawable.defapp_help_clear);
            helpBubble.setActionListener(new ActionListener() {
                @Override
                public void onAction() {
                }
            });
            helpBubble.showAt(clearHelpButton);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView; this enables the title spinner
        // that LoadAppsTask turns on and off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.defaultapp_set_list);

        appLauncher = new AppLauncher(this);

        initViews();
        initList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.stopTask();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume so it reflects changes made on the details screen,
        // and the old task is stopped so its results cannot replace the new ones.
        if (loadTask != null) {
            loadTask.stopTask();
        }
        loadTask = new LoadAppsTask();
        loadTask.startTask(new Void[]{null});
    }

    class AppListAdapter extends BaseAdapter implements View.OnClickListener {
        private Context context;
        private LayoutInflater inflater;

        public AppListAdapter(Context ctx) {
            context = ctx;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position yields null, which makes getView detach the row's button.
            if (position < 0 || position >= apps.size())
                return null;
            else
                return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses the views cached in its ViewHolder tag instead of inflating
            // and searching again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.defaultapp_set_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.appIconIv);
                holder.name = (TextView) convertView.findViewById(R.id.appNameTv);
                holder.clearButton = (Button) convertView.findViewById(R.id.clearButton);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AppItem aitem = (AppItem) getItem(position);
            if (aitem != null) {
                holder.icon.setImageBitmap(aitem.icon);
                holder.name.setText(aitem.name);
                holder.clearButton.setOnClickListener(this);
                // The row position is stored as an Integer tag on the button, and onClick reads it
                // back to find the item.
                holder.clearButton.setTag(position);
            } else {
                // The button is detached so a null item cannot open details. The icon and name
                // keep whatever the recycled row last showed.
                holder.clearButton.setOnClickListener(null);
                holder.clearButton.setTag(null);
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            ///////////////// clear defualt setting /////////////////
            Object tag = v.getTag();
            // Only buttons tagged by getView carry an Integer, so any other tag is ignored.
            if (tag != null && tag instanceof Integer) {
                Integer pos = (Integer) tag;
                AppItem aitem = (AppItem) adapter.getItem(pos.intValue());

                if (aitem != null) {
                    try {
                        Intent setAppIntent = appLauncher.createAppDetailsIntent(aitem.packageName);
                        // A null intent is skipped, and a failure to start the activity is logged
                        // rather than thrown.
                        if (setAppIntent != null)
                            startActivity(setAppIntent);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }
        }
    }

    class LoadAppsTask extends CommonTask<Void, Void, Void> {
        private boolean stopped = false;
        private ArrayList results;

        public LoadAppsTask() {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            setProgressBarIndeterminateVisibility(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressBarIndeterminateVisibility(true);
        }

        /**
         * Sets the flag checked in doInBackground and onPostExecute, and cancel(true) also asks to
         * interrupt a running load.
         */
        public void stopTask() {
            stopped = true;
            cancel(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A task stopped before it began does no package queries.
            if (stopped) {
                cancel(true);
                return null;
            }

            results = new ArrayList();

            List<IntentFilter> intents = new ArrayList<IntentFilter>();
            List<ComponentName> activities = new ArrayList<ComponentName>();
            PackageManager pm = getPackageManager();
            // Fills two parallel lists, so entry i in intents is a filter of the component at i in
            // activities; the null package name asks for entries of all packages.
            pm.getPreferredActivities(intents, activities, null);

            // Keyed by package name, so several filters from one package merge into a single
            // AppItem, and the values come out in ascending package-name order. For example, two
            // entries from com.b and one from com.a give two items: com.a first, then com.b with
            // two filters.
            final TreeMap<String, AppItem> map = new TreeMap<String, AppItem>();

            try {
                final int size = activities.size();
                for (int i = 0; i < size; i++) {
                    final ComponentName comp = activities.get(i);
                    IntentFilter filter = intents.get(i);
                    AppItem aitem;
                    String packageName = comp.getPackageName();
                    aitem = map.get(packageName);
                    if (aitem == null) {
                        aitem = new AppItem();
                        aitem.load(appLauncher, DefaultSetAppList.this, packageName);
                        aitem.addFilter(filter);
                        map.put(packageName, aitem);
                    } else {
                        aitem.addFilter(filter);
                    }
                }
            } catch (Exception e) {
                // A failure ends the loop early, but items merged before it are still returned.
                LogUtil.e(e);
            }
            final Collection<AppItem> c = map.values();
            results.addAll(c);
            // Checked again after the slow query so a stop during loading is recorded as a
            // cancellation.
            if (stopped) {
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // If the activity is finishing, the spinner is left alone and nothing is updated.
            if (isFinishing()) return;
            setProgressBarIndeterminateVisibility(false);
            // A stopped task hides its spinner but drops its results, leaving the current list
            // shown.
            if (stopped || isCancelled())
                return;
            apps = results;
            adapter.notifyDataSetChanged();
        }
    }

    class ViewHolder {
        public ImageView icon;
        public TextView name;
        public Button clearButton;
    }
}
