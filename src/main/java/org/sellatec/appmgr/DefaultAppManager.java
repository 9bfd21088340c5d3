/*
 * Runs a settings screen that shows, for each file type, which app currently opens it, and lets
 * the user change or clear that choice or pin an app of their own for one extension.
 * CategoryLoadTask resolves every type and sub-type listed in the resources and swaps its results
 * into the activity fields that CategoryExpandableAdapter reads. Tapping a leaf row flips to the
 * second page and runs DetailLoadTask, which fills detailItems for DetailAdapter and the
 * pick-an-app popup. Both tasks publish their results only in onPostExecute, and only if stopTask
 * was not called. The click handler acts on currentType, currentSubtype, currentExtension and
 * currentUserDefine, which the last finished detail load leaves behind.
 */
package org.sellatec.appmgr;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import listener.ActionListener;
import org.sellatec.appmgr.db.UserDefineAppModel;
import org.sellatec.appmgr.db.UserDefineAssociateAppDao;
import org.sellatec.appmgr.db.UserDefineAssociateAppDbController;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Util;

import tools.AppLauncher;
import tools.HelpBubble;

/**
 * Default App Manager
 */
public class DefaultAppManager extends MyActivity implements OnClickListener {
    private TextView titleView;
    /**
     * Page 0 is the category list and page 1 is the detail list; onBackPressed, onResume and
     * loadDetails each branch on which page is showing.
     */
    private ViewFlipper flipper;
    private ExpandableListView categoryListView;
    private ListView detailListView;
    /**
     * Shown in place of detailListView when the last detail load produced no apps.
     */
    private View detailEmptyView;

    private CategoryExpandableAdapter categoryAdapter;
    private DetailAdapter detailAdapter;

    private Button defaultSetButton;
    private Button clearSetButton;
    private ImageButton defaultSetHelpButton;
    private ImageButton clearHelpButton;

    private HelpBubble tutorialHelper;

    /**
     * Top-level category rows, read live by CategoryExpandableAdapter;
     * CategoryLoadTask.onPostExecute clears this list and then replaces the reference with a fresh
     * one.
     */
    private ArrayList<CategoryItem> categories = new ArrayList<DefaultAppManager.CategoryItem>();
    /**
     * Sub-category rows keyed by the parent's label; only labels that match Audio or Video ever
     * get an entry, so every other group has no children.
     */
    private Hashtable<String, ArrayList<CategoryItem>> itemsByCategory = new Hashtable<String, ArrayList<CategoryItem>>();
    /**
     * Stored user assignments wrapped with a resolved label and icon, swapped in by each finished
     * category load.
     */
    private ArrayList<UserDefineAppItem> userDefineItems = new ArrayList<UserDefineAppItem>();
    /**
     * Apps that can open the type on the detail page; DetailAdapter, DetailPopupAdapter and the
     * popup's click handler all index into this same list, so a popup position maps straight to an
     * entry here.
     */
    private ArrayList<AppInfo> detailItems = new ArrayList<AppInfo>();

    /**
     * At most one load of each kind is kept; the start methods stop the old task before replacing
     * it, so a late result from the old task is dropped.
     */
    private CategoryLoadTask categoryLoadTask;
    private DetailLoadTask detailLoadTask;

    /**
     * Set only by showLoadingDialog, which runs only for category loads that asked for a progress
     * dialog.
     */
    private ProgressDialog progressDialog;

    private AppLauncher appResolver;

    private String defaultTitle;

    private String noInstalledAppText;
    private String noDefaultAppText;

    /**
     * Top-level label of the open detail page; while it is null or empty, the set and clear
     * buttons do nothing and onResume reloads nothing.
     */
    private String currentType;
    /**
     * Sub-category label of the open detail page, or an empty string when a group without children
     * was opened.
     */
    private String currentSubtype = "";

    private ViewSwitcher buttonViewSwitcher;
    private ViewGroup topButtonGroup;

    private ViewGroup defSetViewGroup;
    private ViewGroup clearSetViewGroup;

    private SwitchCompat manualAssignSwitch;
    /**
     * Keeps the manual-assign explanation to at most one check per activity instance; the stored
     * preference hides it for good.
     */
    private boolean manualAssignExplained;

    /**
     * Stored assignment found for currentExtension by the last detail load; it is kept only when a
     * sub-category page with two or more apps is open, and turning the switch off deletes it.
     */
    private UserDefineAppModel currentUserDefine;
    /**
     * Extension the resolver reported for the open type; while it is empty, turning the switch on
     * opens no popup.
     */
    private String currentExtension = "";

    private UserDefineAssociateAppDao userDefineDb;

    /**
     * Must run after setContentView, because every lookup here reads the inflated layout. The two
     * action buttons, the two help buttons and the switch all share this activity as their
     * listener, so onClick(View) tells them apart by reference.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.titleTv);
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        categoryListView = (ExpandableListView) findViewById(R.id.categoryListView);
        detailListView = (ListView) findViewById(R.id.detListView);
        detailEmptyView = findViewById(R.id.detEmptyView);
        defaultSetButton = (Button) findViewById(R.id.defSetButton);
        defaultSetButton.setOnClickListener(this);
        clearSetButton = (Button) findViewById(R.id.clearSetButton);
        clearSetButton.setOnClickListener(this);
        defaultSetHelpButton = (ImageButton) findViewById(R.id.defSetHelpBtn);
        defaultSetHelpButton.setOnClickListener(this);
        clearHelpButton = (ImageButton) findViewById(R.id.clearHelpBtn);
        clearHelpButton.setOnClickListener(this);

        topButtonGroup = (ViewGroup) findViewById(R.id.topButtonGroup);

        defSetViewGroup = (ViewGroup) findViewById(R.id.defSetViewGrp);
        clearSetViewGroup = (ViewGroup) findViewById(R.id.clearSetViewGrp);

        buttonViewSwitcher = (ViewSwitcher) findViewById(R.id.buttonViewSwitch);
        manualAssignSwitch = (SwitchCompat) findViewById(R.id.manualAssignSwitch);
        manualAssignSwitch.setOnClickListener(this);
    }

    /**
     * Dismisses whatever dialog showLoadingDialog made last; the field is not reset, so a later
     * call reaches the same dialog again.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Wires both lists to their adapters; the adapters read the activity's fields directly, so
     * filling a list means swapping those fields and calling notifyDataSetChanged.
     */
    private void setupLists() {
        //category list
        categoryAdapter = new CategoryExpandableAdapter(this);
        categoryListView.setDrawSelectorOnTop(true);
        categoryListView.setAdapter(categoryAdapter);
        categoryListView.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A group with no children returns true, which consumes the click so it cannot
                // expand, and opens its detail page. A group with children returns false and
                // leaves expanding and collapsing to the list.
                if (categoryAdapter.getChildrenCount(groupPosition) == 0) {
                    final CategoryItem catItem = (CategoryItem) categoryAdapter.getGroup(groupPosition);
                    if (catItem != null) {
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                // The Runnable runs 400 ms later, by which time the activity may
                                // be finishing, so it checks again before touching views.
                                if (!isFinishing()) {
                                    // Controls stay hidden until DetailLoadTask.onPostExecute
                                    // decides, from the number of apps found, which of them to
                                    // show.
                                    topButtonGroup.setVisibility(View.GONE);
                                    buttonViewSwitcher.setVisibility(View.GONE);
                                    manualAssignSwitch.setVisibility(View.GONE);
                                    flipper.setDisplayedChild(1);
                                    startDetailLoad(catItem.label, "");
                                }
                            }
                        };
                        // Posting through the list view delays the page switch and the load by 400
                        // ms; the Runnable holds on to catItem, so it does not depend on the
                        // adapter's state at that later time.
                        categoryListView.postDelayed(r, 400);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        categoryListView.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // A child row passes its group's label as the type and its own label as the
                // sub-type, so "Audio" plus one of the audio sub-category labels ends up in
                // startDetailLoad(type, subtype).
                final CategoryItem catItem = (CategoryItem) categoryAdapter.getGroup(groupPosition);
                final CategoryItem subCatItem = (CategoryItem) categoryAdapter.getChild(groupPosition, childPosition);
                if (catItem != null && subCatItem != null) {
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                topButtonGroup.setVisibility(View.GONE);
                                buttonViewSwitcher.setVisibility(View.GONE);
                                manualAssignSwitch.setVisibility(View.GONE);
                                flipper.setDisplayedChild(1);
                                startDetailLoad(catItem.label, subCatItem.label);
                            }
                        }
                    };
                    categoryListView.postDelayed(r, 400);
                    return true;
                }
                return false;
            }
        });

        //detail list
        detailAdapter = new DetailAdapter(this);
        detailListView.setAdapter(detailAdapter);
        detailListView.setDrawSelectorOnTop(true);
        // Row taps do nothing here; an app is picked for an extension only through the popup that
        // the manual-assign switch opens.
        detailListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            }
        });

    }

    /**
     * Stops any running category load first, so only one can publish results. autoRefresh becomes
     * the task's showProgress flag: true from onResume, which shows a dialog, and false from
     * onBackPressed, which does not.
     */
    private synchronized void startCategoryLoad(boolean autoRefresh) {
        if (categoryLoadTask != null) {
            categoryLoadTask.stopTask();
        }

        categoryLoadTask = new CategoryLoadTask(autoRefresh);
        categoryLoadTask.startTask(new Void[] { null });
    }

    /**
     * Records the new type and sub-type before loading. It also clears currentUserDefine and
     * currentExtension, so the switch cannot delete a stored row or save under an extension from
     * the previous page before the new load's onPostExecute fills them in.
     */
    private synchronized void startDetailLoad(String type, String subtype) {
        currentType = type;
        currentSubtype = subtype;
        currentUserDefine = null;
        currentExtension = "";

        if (detailLoadTask != null) {
            detailLoadTask.stopTask();
        }

        detailLoadTask = new DetailLoadTask();
        detailLoadTask.startTask(new String[] { type, subtype });
    }

    private void setTitleText(String str) {
        titleView.setText(str);
    }

    /**
     * Two gates: the per-instance flag, which is set before the preference is even read, and the
     * stored "did_show_manual_assign" flag, which only the checkbox in this dialog ever sets.
     */
    private void showManualAssignDialog() {
        if (manualAssignExplained) {
            return;
        }

        manualAssignExplained = true;
        SharedPreferences pref = getSharedPreferences("defaultapp_pref", Context.MODE_PRIVATE);
        boolean showed = pref.getBoolean("did_show_manual_assign", false);
        if (showed)
            return;

        String title = getString(R.string.notice_caption);
        String body = getString(R.string.defapp_manual_assign_explain);

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.defaultapp_category_switch_explain, null, false);
        TextView tv = (TextView) layout.findViewById(R.id.manualAssignExplainTv);
        final CheckBox noMoreSee = (CheckBox) layout.findViewById(R.id.noMoreSeeCB);
        tv.setText(body);

        new RoundCornerAlertBuilder(this).setTitle(title).setView(layout).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is stored only when "no more see" is ticked; pressing OK without it
                // lets the dialog come back on a later activity instance. apply() writes
                // asynchronously.
                if (noMoreSee.isChecked()) {
                    SharedPreferences pref = getSharedPreferences("defaultapp_pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("did_show_manual_assign", true);
                    edit.apply();
                }
            }
        }).show();

    }

    /**
     * Back can cancel the dialog but an outside touch cannot; cancelling stops both kinds of load,
     * so no half-finished result is published after the user gives up waiting.
     */
    private void showLoadingDialog() {
        progressDialog = ProgressDialogX.show(this, "", getString(R.string.msg_wait_a_moment));
        progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!isFinishing()) {
                    if (categoryLoadTask != null) {
                        categoryLoadTask.stopTask();
                    }
                    if (detailLoadTask != null) {
                        detailLoadTask.stopTask();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // On the detail page, Back returns to the category list and reloads it without a dialog,
        // so a default changed meanwhile shows in the subtitles; on the category page it leaves
        // the activity.
        if (flipper.getDisplayedChild() != 0) {
            setTitleText(defaultTitle);
            flipper.setDisplayedChild(0);
            startCategoryLoad(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch acts only on the view that was clicked; the set and clear branches also need
        // a detail page to be open, which a non-empty currentType shows.
        if (defaultSetButton == v) {
            if (currentType != null && currentType.length() > 0) {
                // Opens the chooser that AppLauncher builds for the open type and sub-type, where
                // the user can pick a new default.
                Intent intent = appResolver.createChooserIntent(this, currentType, currentSubtype);
                startActivity(intent);
            }
        } else if (clearSetButton == v) {
            if (currentType != null && currentType.length() > 0) {
                // Clear works by opening the system app-details screen of the package that
                // currently holds the default; nothing happens when no default ResolveInfo is
                // found.
                ResolveInfo resolveInfo = appResolver.findDefaultResolveInfo(this, currentType, currentSubtype);
                if (resolveInfo != null) {
                    String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
                    try {
                        if (packageName != null && packageName.length() > 0) {
                            startActivity(appResolver.createAppDetailsIntent(packageName));
                        }
                    } catch (Exception e) {
                        // Failures such as no activity handling the details intent are only
                        // logged, so a tap on clear never crashes the screen.
                        LogUtil.e(e);
                    }
                }
            }
        } else if (defaultSetHelpButton == v) {
            // Dismisses any bubble already showing, so only one help image is on screen at a time.
            if (tutorialHelper != null) {
                tutorialHelper.dismiss();
            }
            tutorialHelper = new HelpBubble(this);
            tutorialHelper.setImageResource(R.drawable.defapp_help_setdefault);
            tutorialHelper.setActionListener(new ActionListener() {
                @Override
                public void onAction() {

                }
            });
            tutorialHelper.showAt(defaultSetHelpButton);
        } else if (clearHelpButton == v) {
            if (tutorialHelper != null) {
                tutorialHelper.dismiss();
            }
            tutorialHelper = new HelpBubble(this);
            tutorialHelper.setImageResource(R.drawable.defapp_help_clear);
            tutorialHelper.setActionListener(new ActionListener() {
                @Override
                public void onAction() {

                }
            });
            tutorialHelper.showAt(clearHelpButton);
        } else if (manualAssignSwitch == v) {
            // The switch has already flipped when this runs, so isChecked() is the new state.
            // Turning it on opens the popup only when an extension is known and at least one app
            // is listed; otherwise nothing is saved.
            if (manualAssignSwitch.isChecked()) {
                if (StringUtils.isNotNull(currentExtension)) {
                    if (detailItems != null && detailItems.size() > 0) {
                        String title = currentType;
                        if (StringUtils.isNotNull(currentSubtype))
                            title = currentSubtype;

                        DetailPopupAdapter adapter = new DetailPopupAdapter(this);
                        new RoundCornerAlertBuilder(this).setTitle(title).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ignore
                            }
                        }).setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The index is bounds-checked against the live list. The stored
                                // row is enabled and records the chosen app's package and class,
                                // the current extension and the time; reloading the page then
                                // marks that app as the default.
                                if (which >= 0 && which < detailItems.size()) {
                                    AppInfo item = detailItems.get(which);
                                    UserDefineAppModel model = new UserDefineAppModel(true, item.packageName, item.className, currentExtension, "", System.currentTimeMillis());
                                    userDefineDb.Insert(model);
                                    startDetailLoad(currentType, currentSubtype);
                                }
                            }
                        }).show();
                    }
                }
            } else {
                // Turning the switch off deletes the stored row found by the last load and
                // reloads, so the default mark falls back to the system default.
                if (currentUserDefine != null) {
                    userDefineDb.Delete(currentUserDefine);
                    currentUserDefine = null;

                    if (currentType != null && currentType.length() > 0) {
                        startDetailLoad(currentType, currentSubtype);
                    }
                }
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after the platform has handled the change; the app's language utility is reapplied
        // on each configuration change.
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.defaultapp_category_list);

        appResolver = new AppLauncher(this);
        noInstalledAppText = getString(R.string.no_installed_app);
        noDefaultAppText = getString(R.string.no_default_app);

        initViews();
        setupLists();

        defaultTitle = getString(R.string.defapp_category_list);
        setTitleText(defaultTitle);
        // Starts on the category page; the first load comes from onResume, not from here.
        flipper.setDisplayedChild(0);

        // The assignment database is a static field on the application class, opened once on first
        // need and then shared by every instance of this activity.
        if (ImageViewerApp.appDatabase == null) {
            ImageViewerApp.appDatabase = new UserDefineAssociateAppDbController(ImageViewerApp.getInstance());
            ImageViewerApp.appDatabase.OpenDB();
        }
        userDefineDb = new UserDefineAssociateAppDao(ImageViewerApp.appDatabase);
    }

    @Override
    protected void onDestroy() {
        // Stops both loads so neither publishes into a destroyed activity, then drops bitmap
        // references and clears the shared lists; a failure in any step is logged and
        // super.onDestroy still runs.
        try {
            if (categoryLoadTask != null) {
                categoryLoadTask.stopTask();
            }
            if (detailLoadTask != null) {
                detailLoadTask.stopTask();
            }

            for (int i = 0; i < categories.size(); i++) {
                CategoryItem categoryItem = categories.get(i);
                if (categoryItem.icon != null) {
                    categoryItem.icon = null;
                }
                if (categoryItem.iconBitmap != null) {
                    categoryItem.iconBitmap = null;
                }
            }
            categories.clear();
            itemsByCategory.clear();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming reloads the page in view, which picks up default changes made in the chooser or
        // the system settings screen opened from here; the category page gets a progress dialog.
        if (flipper.getDisplayedChild() == 0) {
            startCategoryLoad(true);
        } else {
            if (currentType != null && currentType.length() > 0) {
                startDetailLoad(currentType, currentSubtype);
            }
        }
    }

    /**
     * Builds the list of apps for one type and sub-type and works out which of them counts as the
     * default. The loading itself is done by loadDetails; onPostExecute copies the result into the
     * activity and sets which controls are shown.
     */
    class DetailLoadTask extends CommonTask {
        private boolean cancelled = false;
        private ArrayList<AppInfo> resultItems;
        private String fileType;
        /**
         * True once the system default package turns up among the listed apps; it selects which
         * child buttonViewSwitcher shows.
         */
        private boolean hasDefault = false;
        private String selectedName;
        /**
         * Extension the resolver reported for this type; onPostExecute copies it into
         * currentExtension.
         */
        private String builderExtension;
        /**
         * Stored assignment for builderExtension, kept even when it is disabled; onPostExecute
         * uses it to set the switch and currentUserDefine.
         */
        private UserDefineAppModel userModel;

        /**
         * Returns null in every case; the result travels through resultItems and the other fields.
         * A stop before or after the work cancels the task, so onPostExecute drops whatever was
         * gathered.
         */
        protected Void loadDetails(String... params) {
            if (cancelled) {
                cancel(true);
                return null;
            }

            // A missing or empty type cancels the load, because every resolver query below needs
            // one.
            if (params == null || params[0] == null || params[0].length() == 0) {
                cancel(true);
                return null;
            }

            fileType = params[0];
            selectedName = params[1];

            resultItems = new ArrayList<AppInfo>();

            // Apps are resolved only while the detail page is showing; otherwise resultItems stays
            // empty and the empty view is shown.
            if (flipper.getDisplayedChild() == 1 && StringUtils.isNotNull(fileType)) {
                String defaultPackageName;
                String userPackageName = "";
                List<ResolveInfo> intentResolvers = appResolver.queryResolveList(DefaultAppManager.this, fileType, selectedName);

                {
                    StringBuilder sbExtension = new StringBuilder();
                    try {
                        // findResolveInfo writes the extension into sbExtension. If it returns
                        // null, reading its package throws, which is caught here and leaves no
                        // system default (an empty package name).
                        ResolveInfo defaultResolver = appResolver.findResolveInfo(DefaultAppManager.this, fileType, selectedName, sbExtension);
                        defaultPackageName = defaultResolver.activityInfo.applicationInfo.packageName;
                    } catch (Exception e) {
                        LogUtil.e(e);
                        defaultPackageName = "";
                    }

                    builderExtension = sbExtension.toString();
                    // Only an enabled stored row supplies userPackageName; a disabled row is still
                    // kept in userModel for the switch.
                    if (StringUtils.isNotNull(builderExtension)) {
                        UserDefineAppModel model = userDefineDb.Get(builderExtension);
                        userModel = model;

                        if (model != null && model.enable) {
                            userPackageName = model.packageName;
                        }
                    }
                }

                // true when the user-assigned app is among the resolvers
                boolean sameResolver = false;
                // A saved app that is no longer among the resolvers is ignored, and the system
                // default is marked instead.
                try {
                    if (StringUtils.isNotNull(userPackageName)) {
                        for (ResolveInfo info : intentResolvers) {
                            String savedPackage = info.activityInfo.applicationInfo.packageName;
                            if (StringUtils.isNotNull(userPackageName) && userPackageName.equals(savedPackage)) {
                                sameResolver = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }

                // Lowercased once, so the "text file" test below does not depend on the case of
                // the category label.
                String ft = fileType.toLowerCase();
                for (int i = 0; i < intentResolvers.size(); i++) {
                    ResolveInfo info = intentResolvers.get(i);
                    if (info != null) {
                        AppInfo item = new AppInfo();
                        String packageName = info.activityInfo.applicationInfo.packageName;
                        String className = info.activityInfo.name;
                        String label = appResolver.loadLabel(info);

                        // For the text-file category this app's own packages stay in the list. For
                        // every other category, packages starting with "org.dalvero.zipperplus" are
                        // skipped. The match is on the lowercased type, so "Text File" and "text
                        // file" behave the same.
                        if (ft.contains("text file")) {
                            //nothing
                        } else if (packageName.startsWith("org.dalvero.zipperplus")) {
                            //except zipper
                            continue;
                        }

                        // When the saved app is listed, it alone gets the mark, but hasDefault
                        // still records whether the system default appears. Example: resolvers A,
                        // B and C, system default B, saved app C: A and B are not marked, C is
                        // marked, and hasDefault becomes true when B is reached.
                        if (sameResolver) {
                            if (userPackageName.equals(packageName)) {
                                item.isDefault = true;
                            } else {
                                item.isDefault = false;
                            }
                            if (!hasDefault && StringUtils.isNotNull(defaultPackageName) && defaultPackageName.equals(packageName)) {
                                hasDefault = true;
                            }
                        } else {
                            // Without a listed saved app, the first resolver whose package equals
                            // the system default is marked. Example: resolvers A, B and C with
                            // default B: A is not marked, B is marked, and C is skipped by the
                            // !hasDefault test, keeping the field's false.
                            if (!hasDefault && StringUtils.isNotNull(defaultPackageName)) {
                                if (defaultPackageName.equals(packageName)) {
                                    item.isDefault = true;
                                    hasDefault = true;
                                } else {
                                    item.isDefault = false;
                                }
                            }
                        }

                        item.packageName = packageName;
                        item.label = label;
                        item.className = className;
                        // Icons are scaled with BitmapUtil.getResizeBitmap at size 70. An
                        // Exception or OutOfMemoryError there is logged and the unscaled bitmap is
                        // kept, so one oversized icon does not abort the whole list.
                        BitmapDrawable iconDrawable = (BitmapDrawable) appResolver.loadIcon(info);
                        if (iconDrawable != null) {
                            item.icon = iconDrawable.getBitmap();
                            try {
                                item.icon = BitmapUtil.getResizeBitmap(item.icon, 70);
                            } catch (Exception e) {
                                LogUtil.e(e);
                            } catch (OutOfMemoryError e) {
                                LogUtil.e(e);
                            }
                        } else {
                            item.icon = null;
                        }
                        resultItems.add(item);
                    }
                }
            }

            // A stop that arrives during the loop is honoured here, so onPostExecute sees a
            // cancelled task and leaves the current page untouched.
            if (cancelled) {
                cancel(true);
                return null;
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The task is started with a String[] of type and sub-type, which is cast back and
            // handed to loadDetails.
            return loadDetails((String[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Turns the title-bar spinner off, since onPostExecute, which normally does this, is
            // not reached after a cancel.
            setProgressBarIndeterminateVisibility(false);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Forwards to the typed overload below, which holds the real work.
            onPostExecute((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setProgressBarIndeterminateVisibility(true);
        }

        /**
         * Sets the flag that loadDetails and onPostExecute check, as well as cancelling, so
         * results are dropped even when the load gets past a cancel.
         */
        public void stopTask() {
            cancelled = true;
            cancel(true);
        }

        /**
         * Applies results only while the activity is alive and the task was not stopped; the
         * spinner is turned off first in either case.
         */
        protected void onPostExecute(Void result) {
            if (!isFinishing()) {
                setProgressBarIndeterminateVisibility(false);

                if (cancelled || isCancelled()) {
                    return;
                }

                // The title shows the sub-category when there is one, otherwise the top-level
                // type.
                if (StringUtils.isNotNull(selectedName)) {
                    setTitleText(selectedName);
                } else {
                    setTitleText(fileType);
                }

                // Swapping the reference rather than copying keeps DetailAdapter and the popup
                // reading the same new list.
                detailItems = resultItems;
                detailAdapter.notifyDataSetChanged();

                currentExtension = builderExtension;

                // With one app or none there is nothing to choose between, so all controls stay
                // hidden; for example, a type that only one installed app handles shows that app
                // with no buttons and no switch.
                if (detailItems.size() <= 1) {
                    topButtonGroup.setVisibility(View.GONE);
                    buttonViewSwitcher.setVisibility(View.GONE);
                    manualAssignSwitch.setVisibility(View.GONE);
                } else {
                    topButtonGroup.setVisibility(View.VISIBLE);
                    buttonViewSwitcher.setVisibility(View.VISIBLE);

                    // Child 1 of the switcher is shown when the system default was found among the
                    // listed apps, child 0 when none was.
                    if (hasDefault) {
                        buttonViewSwitcher.setDisplayedChild(1);
                    } else {
                        buttonViewSwitcher.setDisplayedChild(0);
                    }

                    // The manual-assign switch appears only on sub-category pages, and its checked
                    // state mirrors whether the stored row is enabled.
                    if (StringUtils.isNotNull(selectedName)) {
                        manualAssignSwitch.setVisibility(View.VISIBLE);
                        if (userModel != null && userModel.enable) {
                            manualAssignSwitch.setChecked(true);
                        } else {
                            manualAssignSwitch.setChecked(false);
                        }
                        // Handed to the activity so that turning the switch off deletes exactly
                        // this row.
                        currentUserDefine = userModel;

                        showManualAssignDialog();
                    } else {
                        manualAssignSwitch.setVisibility(View.GONE);
                        currentUserDefine = null;
                    }
                }

                // The list and the empty view are toggled on every finished load, whatever the
                // controls above decided.
                if (detailItems.size() > 0) {
                    detailListView.setVisibility(View.VISIBLE);
                    detailEmptyView.setVisibility(View.GONE);
                } else {
                    detailListView.setVisibility(View.GONE);
                    detailEmptyView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Resolves the current default app for every category and for each Audio and Video
     * sub-category, building fresh lists and publishing them together in onPostExecute so the
     * adapter never sees a half-built set.
     */
    class CategoryLoadTask extends CommonTask {
        private boolean cancelled = false;
        private ArrayList<CategoryItem> categoryList;
        /**
         * Replaced by a fresh map at the start of each load, so only the copy built in
         * doInBackground is ever published.
         */
        private Hashtable<String, ArrayList<CategoryItem>> itemsMap = new Hashtable<String, ArrayList<CategoryItem>>();
        private ArrayList<UserDefineAppItem> userItems = new ArrayList<UserDefineAppItem>();
        private boolean showProgress;
        private ProgressDialog dialog;

        public CategoryLoadTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        /**
         * Sets the row's subtitle and app icon from three sources in order: no resolver means "no
         * installed app", a stored assignment whose extension matches wins, and otherwise the
         * resolved app is used.
         */
        private void fillCategoryItem(CategoryItem categoryItem, String type, String subType, ArrayList<UserDefineAppItem> userItems) {
            StringBuilder sbExtension = new StringBuilder();
            ResolveInfo resolveInfo = appResolver.findResolveInfo(DefaultAppManager.this, type, subType, sbExtension);

            String extension = sbExtension.toString();
            // No ResolveInfo at all means no installed app handles the type; the app icon is left
            // unset.
            if (resolveInfo == null) {
                categoryItem.subtitle = noInstalledAppText;
            } else {
                UserDefineAppItem uitem = null;
                // The first stored row whose file extension equals the resolver's extension is
                // used; an empty extension never matches any row.
                if (extension.length() > 0) {
                    for (UserDefineAppItem item : userItems) {
                        UserDefineAppModel m = item.model;
                        if (m != null) {
                            if (extension.equals(m.fileExtension)) {
                                uitem = item;
                                break;
                            }
                        }
                    }
                }

                String label = appResolver.loadLabel(resolveInfo);
                String packageName = resolveInfo.activityInfo.packageName;
                // A result from the "android" package counts as no default chosen, unless a stored
                // assignment covers the extension.
                if ("android".equals(packageName) && uitem == null) {
                    categoryItem.subtitle = noDefaultAppText;
                } else if (uitem != null) {
                    categoryItem.subtitle = uitem.label;
                    categoryItem.iconBitmap = uitem.icon;
                } else {
                    // The resolved app's icon is scaled at size 70; on failure the unscaled bitmap
                    // is kept and the error is logged.
                    categoryItem.subtitle = label;
                    BitmapDrawable db = (BitmapDrawable) appResolver.loadIcon(resolveInfo);

                    if (db != null) {
                        categoryItem.iconBitmap = db.getBitmap();
                        try {
                            categoryItem.iconBitmap = BitmapUtil.getResizeBitmap(categoryItem.iconBitmap, 70);
                        } catch (Exception e) {
                            LogUtil.e(e);
                        } catch (OutOfMemoryError e) {
                            LogUtil.e(e);
                        }
                    } else {
                        categoryItem.iconBitmap = null;
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Casts the parameters and calls the typed Void... overload below.
            return doInBackground((Void[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            setProgressBarIndeterminateVisibility(false);
            // Dismisses this task's own dialog only while the activity is alive.
            if (dialog != null && !isFinishing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setProgressBarIndeterminateVisibility(true);
            // The dialog is made only for refreshes that asked for it, and this task keeps its own
            // reference for onCancelled.
            if (showProgress) {
                showLoadingDialog();
                dialog = progressDialog;
            }
        }

        /**
         * Same stop as in DetailLoadTask: the flag is checked at the start and end of the work and
         * again before results are applied.
         */
        public void stopTask() {
            cancelled = true;
            cancel(true);
        }

        /**
         * Loads stored assignments first, because fillCategoryItem needs them for every row. Each
         * category label is resolved with an empty sub-type, and the Audio and Video groups also
         * resolve their sub-categories under the parent label.
         */
        protected Void doInBackground(Void... arg0) {
            if (cancelled) {
                cancel(true);
                return null;
            }

            {
                // Each UserDefineAppItem resolves its own label and icon through the package
                // manager as it is built.
                List<UserDefineAppModel> models = userDefineDb.GetList();
                if (models != null) {
                    for (UserDefineAppModel m : models) {
                        UserDefineAppItem item = new UserDefineAppItem(m);
                        userItems.add(item);
                    }
                }
            }

            categoryList = new ArrayList<DefaultAppManager.CategoryItem>();
            itemsMap = new Hashtable<String, ArrayList<CategoryItem>>();

            // This local array of labels shadows the activity's categories field inside this
            // method.
            String[] categories = getResources().getStringArray(R.array.categories);
            for (int i = 0; i < categories.length; i++) {
                CategoryItem item = new CategoryItem();
                item.label = categories[i];

                fillCategoryItem(item, item.label, "", userItems);

                String[] subCategories = null;

                // Sub-category lists hang off the labels "Audio" and "Video", matched ignoring
                // case; no other label gets children.
                if (item.label.equalsIgnoreCase("Audio")) {
                    subCategories = getResources().getStringArray(R.array.audio_categories);
                } else if (item.label.equalsIgnoreCase("Video")) {
                    subCategories = getResources().getStringArray(R.array.video_categories);
                }

                if (subCategories != null && subCategories.length > 0) {
                    ArrayList<CategoryItem> subList = new ArrayList<DefaultAppManager.CategoryItem>();
                    for (int j = 0; j < subCategories.length; j++) {
                        CategoryItem subItem = new CategoryItem();
                        subItem.label = subCategories[j];
                        fillCategoryItem(subItem, item.label, subItem.label, userItems);
                        subList.add(subItem);
                    }
                    // Keyed by the parent's label, which is how the adapter looks up children.
                    itemsMap.put(item.label, subList);
                }

                categoryList.add(item);
            }

            // A stop during the loop cancels the task, so the lists just built are never
            // published.
            if (cancelled) {
                cancel(true);
                return null;
            }
            return null;
        }

        /**
         * The dialog is dismissed before the cancel check, so a stopped load still takes down its
         * own dialog.
         */
        protected void onPostExecute(Void result) {
            if (!isFinishing()) {
                setProgressBarIndeterminateVisibility(false);
                if (showProgress) {
                    dismissProgressDialog();
                }

                if (cancelled || isCancelled()) {
                    return;
                }

                // The old lists are cleared before the references are swapped for the new ones;
                // the adapter reads these fields, so it is told to refresh only after all three
                // are in place.
                if (categories != null) {
                    categories.clear();
                }
                categories = categoryList;

                if (itemsByCategory != null) {
                    itemsByCategory.clear();
                }
                itemsByCategory = itemsMap;

                if (userDefineItems != null) {
                    userDefineItems.clear();
                }
                userDefineItems = userItems;

                categoryAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Rows of the detail page, read from detailItems; a position outside the list yields null and
     * leaves the row unbound.
     */
    class DetailAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public DetailAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return detailItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < detailItems.size()) {
                return detailItems.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row through its holder; a fresh row is inflated and given a holder in
         * its tag.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view = null;
            DetailViewHolder vh;

            if (v == null) {
                vh = new DetailViewHolder();
                view = inflater.inflate(R.layout.defaultapp_category_detail, null);
                vh.icon = (ImageView) view.findViewById(R.id.appIconIv);
                vh.nameView = (TextView) view.findViewById(R.id.appNameTv);
                vh.checkIcon = (ImageView) view.findViewById(R.id.checkIconIv);
                vh.defaultText = (TextView) view.findViewById(R.id.defaultTv);
                view.setTag(vh);
            } else {
                vh = (DetailViewHolder) v.getTag();
                view = v;
            }

            AppInfo item = (AppInfo) getItem(position);
            if (item != null) {
                vh.icon.setImageBitmap(item.icon);
                vh.nameView.setText(item.label);
                // The check icon goes INVISIBLE rather than GONE, so it still takes its space and
                // names line up; the "default" text is removed entirely.
                if (item.isDefault) {
                    vh.checkIcon.setVisibility(View.VISIBLE);
                    vh.defaultText.setVisibility(View.VISIBLE);
                } else {
                    vh.checkIcon.setVisibility(View.INVISIBLE);
                    vh.defaultText.setVisibility(View.GONE);
                }
            }

            return view;
        }

    }

    /**
     * Rows of the manual-assign popup: the same detailItems as the detail page, shown with icon
     * and name only, so a chosen index matches detailItems.get(which).
     */
    class DetailPopupAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public DetailPopupAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return detailItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < detailItems.size()) {
                return detailItems.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view = null;
            PopupViewHolder vh;

            if (v == null) {
                vh = new PopupViewHolder();
                view = inflater.inflate(R.layout.defaultapp_category_detail_popup, null);
                vh.icon = (ImageView) view.findViewById(R.id.appIconIv);
                vh.nameView = (TextView) view.findViewById(R.id.appNameTv);
                view.setTag(vh);
            } else {
                vh = (PopupViewHolder) v.getTag();
                view = v;
            }

            AppInfo item = (AppInfo) getItem(position);
            if (item != null) {
                vh.icon.setImageBitmap(item.icon);
                vh.nameView.setText(item.label);
            }

            return view;
        }

    }

    /**
     * Presents categories as groups and itemsByCategory entries as children, reading the activity
     * fields on every call so a swap and notifyDataSetChanged are enough to refresh.
     */
    class CategoryExpandableAdapter extends CustomBaseExpandableListAdapter implements OnClickListener {
        private LayoutInflater inflater;
        private Context context;

        private final int smallPadding;
        private final int mediumPadding;
        private final int largePadding;

        public CategoryExpandableAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Left paddings of 10, 40 and 50 dp, converted to pixels once for this adapter.
            smallPadding = (int) ScreenUtil.convertDpToPixel(DefaultAppManager.this, 10.0f);
            mediumPadding = (int) ScreenUtil.convertDpToPixel(DefaultAppManager.this, 40.0f);
            largePadding = (int) ScreenUtil.convertDpToPixel(DefaultAppManager.this, 50.0f);
        }

        /**
         * Finds the group's label in itemsByCategory; an out-of-range group, a label with no list
         * or a child position past the end yields null.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (groupPosition >= 0 && groupPosition < categories.size()) {
                CategoryItem catItem = categories.get(groupPosition);
                ArrayList<CategoryItem> list = itemsByCategory.get(catItem.label);
                if (list != null && childPosition < list.size()) {
                    return list.get(childPosition);
                }
            }
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Child rows reuse the group layout with the arrow hidden and a wider left padding, so
         * they sit indented under their group.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
            View view = null;
            CategoryViewHolder vh;

            if (v == null) {
                vh = new CategoryViewHolder();
                view = inflater.inflate(R.layout.defaultapp_category_item, null);
                vh.fileTypeIcon = (ImageView) view.findViewById(R.id.fileTypeIconIv);
                vh.fileTypeText = (TextView) view.findViewById(R.id.fileTypeTv);
                vh.appIcon = (ImageView) view.findViewById(R.id.appIconIv);
                vh.appNameView = (TextView) view.findViewById(R.id.appName);
                vh.groupIndicator = (ImageView) view.findViewById(R.id.groupIndicatorIv);
                vh.groupIndicator.setVisibility(View.GONE);
                view.setPadding(largePadding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                view.setTag(vh);
            } else {
                vh = (CategoryViewHolder) v.getTag();
                view = v;
            }

            CategoryItem subItem = (CategoryItem) getChild(groupPosition, childPosition);
            if (subItem != null) {
                vh.fileTypeIcon.setImageBitmap(subItem.icon);
                vh.fileTypeText.setText(subItem.label);

                vh.appIcon.setImageBitmap(subItem.iconBitmap);
                vh.appNameView.setText(subItem.subtitle);
            }

            return view;
        }

        /**
         * Zero for any group without a sub-list, which makes the group-click handler open that
         * group's detail page directly.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition >= 0 && groupPosition < categories.size()) {
                CategoryItem catItem = categories.get(groupPosition);
                ArrayList<CategoryItem> list = itemsByCategory.get(catItem.label);
                if (list != null) {
                    return list.size();
                }
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (groupPosition >= 0 && groupPosition < categories.size()) {
                return categories.get(groupPosition);
            } else {
                return null;
            }
        }

        @Override
        public int getGroupCount() {
            return categories.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Groups with children show a down or right arrow for their expanded state; groups without
         * one keep the arrow's space with INVISIBLE, so all rows line up at the same padding.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
            View view = null;
            CategoryViewHolder vh;

            if (v == null) {
                vh = new CategoryViewHolder();
                view = inflater.inflate(R.layout.defaultapp_category_item, null);
                vh.fileTypeIcon = (ImageView) view.findViewById(R.id.fileTypeIconIv);
                vh.fileTypeText = (TextView) view.findViewById(R.id.fileTypeTv);
                vh.appIcon = (ImageView) view.findViewById(R.id.appIconIv);
                vh.appNameView = (TextView) view.findViewById(R.id.appName);
                vh.groupIndicator = (ImageView) view.findViewById(R.id.groupIndicatorIv);
                view.setTag(vh);
            } else {
                vh = (CategoryViewHolder) v.getTag();
                view = v;
            }

            CategoryItem item = (CategoryItem) getGroup(groupPosition);
            if (item != null) {
                vh.fileTypeIcon.setImageBitmap(item.icon);
                vh.fileTypeText.setText(item.label);

                vh.appIcon.setImageBitmap(item.iconBitmap);
                vh.appNameView.setText(item.subtitle);

                if (getChildrenCount(groupPosition) > 0) {
                    if (isExpanded) {
                        vh.groupIndicator.setImageResource(R.drawable.group_arrow_down);
                    } else {
                        vh.groupIndicator.setImageResource(R.drawable.group_arrow_right);
                    }
                    vh.groupIndicator.setVisibility(View.VISIBLE);
                    view.setPadding(smallPadding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                } else {
                    vh.groupIndicator.setVisibility(View.INVISIBLE);
                    view.setPadding(smallPadding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                }

            }

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void onClick(View v) {
        }

    }

    /**
     * Views of one category row, shared by group and child rows since both inflate the same
     * layout.
     */
    class CategoryViewHolder {
        public ImageView fileTypeIcon;
        public TextView fileTypeText;

        public ImageView appIcon;
        public TextView appNameView;

        public ImageView groupIndicator;
    }

    /**
     * Views of one detail row, kept in the row's tag to avoid repeated lookups.
     */
    class DetailViewHolder {
        public ImageView icon;
        public TextView nameView;
        public ImageView checkIcon;
        public TextView defaultText;
    }

    /**
     * Views of one popup row.
     */
    class PopupViewHolder {
        public ImageView icon;
        public TextView nameView;
    }

    /**
     * One category or sub-category row: icon and label fill the file-type slot, subtitle and
     * iconBitmap describe the app that currently opens the type.
     */
    class CategoryItem {
        public Bitmap icon;
        public String label;

        //item
        public String subtitle;
        public Bitmap iconBitmap;

        public boolean selected;

        CategoryItem() {
            icon = null;
            label = "";

            subtitle = "";
            iconBitmap = null;

            selected = false;
        }
    }

    /**
     * One app able to open the open type; packageName and className are what a manual assignment
     * stores, and isDefault drives the check mark.
     */
    class AppInfo {
        public String packageName;
        public Bitmap icon;
        public String label;
        public boolean isDefault;
        public String className;
    }

    /**
     * Wraps a stored assignment with the label and icon of the activity it names, resolved once
     * when the category list loads.
     */
    class UserDefineAppItem {
        UserDefineAppModel model;
        Bitmap icon;
        String label;

        public UserDefineAppItem(UserDefineAppModel m) {
            this.model = m;

            // getActivityInfo throws when the stored package or class is no longer installed; the
            // catch below logs it and leaves label and icon null.
            ComponentName cn = new ComponentName(m.packageName, m.className);
            try {
                ActivityInfo ai = getPackageManager().getActivityInfo(cn, 0);

                label = ai.applicationInfo.loadLabel(getPackageManager()).toString();

                Drawable dr = ai.loadIcon(getPackageManager());
                BitmapDrawable db = null;
                // Only BitmapDrawable icons carry a bitmap directly; any other kind is drawn below
                // into an ARGB_8888 bitmap of its intrinsic size.
                if (dr instanceof BitmapDrawable) {
                    db = (BitmapDrawable) dr;
                }

                if (db == null) {
                    int width = dr.getIntrinsicWidth();
                    int height = dr.getIntrinsicHeight();
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    dr.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    dr.draw(canvas);
                    db = new BitmapDrawable(bitmap);
                }

                // The icon is scaled at size 70 like the other icons on this screen; any Exception
                // or OutOfMemoryError is logged and leaves the fields as far as they were set.
                icon = db.getBitmap();
                if (icon != null) {
                    icon = BitmapUtil.getResizeBitmap(icon, 70);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
            }
        }

    }

}
