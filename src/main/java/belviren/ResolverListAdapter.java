/*
 * Builds the list of activities that can handle an intent and shows it as a RecyclerView adapter
 * for ResolverActivityEx. The constructor copies the intent without its component and starts
 * loadTargets. loadTargets runs in an RxAsyncTask: it takes the supplied ResolveInfo list or
 * queries the package manager, trims and sorts it, and turns it into DisplayResolveInfo entries
 * that the result listener stores in displayItems. Entries for the initial intents, and a local
 * web viewer entry for HTML content, come before the resolved activities, and host.showExtended is
 * shared with the host to decide whether rows show subtitles. setFilterText highlights typed text
 * in row titles and starts a PositionSearchTask that scrolls the grid to the first match. Clicks
 * record selectedPosition and reach the registered listeners, and getIntentForPosition builds the
 * launch intent for an entry.
 */
package belviren;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.async.RxAsyncTask;
import org.test.flashtest.viewer.LocalWebViewActivity;

/**
 * displayItems stays null until the first load delivers its result, so getItemCount reports 0
 * until then.
 */
public class ResolverListAdapter extends RecyclerView.Adapter {
    /**
     * The caller's intent with its component cleared; it is both the package manager query and the
     * template for launched intents.
     */
    private final Intent baseIntent;
    final int callingUid;
    /**
     * Explicit intents whose activities are listed ahead of the queried ones; null entries and
     * intents that resolve to no activity are skipped.
     */
    private final Intent[] initialIntents;
    /**
     * Resolve list left after the permission, priority and sort steps, stored at the end of a
     * load.
     */
    private List filteredList;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    /**
     * The running load; starting another load cancels this one, and the load body checks
     * isCancelled between its steps.
     */
    private RxAsyncTask loadTask;
    private final LayoutInflater inflater;
    /**
     * Caller-supplied resolve list; when null, loadTargets queries the package manager instead.
     */
    private final List targets;
    /**
     * Called once with the entry count after the next load completes, then cleared so later loads
     * do not repeat it.
     */
    private OnLoadedListener loadedListener;
    List displayItems;
    String filterText;
    private PositionSearchTask searchTask;
    ResolverActivityEx host;

    /**
     * Position of the last clicked or long-clicked entry; NO_POSITION until the user picks one.
     */
    int selectedPosition = RecyclerView.NO_POSITION;

    public ResolverListAdapter(ResolverActivityEx ctx, Intent intent, Intent[] initialIntents,
            List rList, int launchedFromUid, OnLoadedListener l) {
        this.host = ctx;
        this.baseIntent = new Intent(intent);
        // With no component set, queryIntentActivities returns every matching activity rather than
        // only one explicit target.
        this.baseIntent.setComponent(null);
        this.initialIntents = initialIntents;
        this.targets = rList;
        this.callingUid = launchedFromUid;
        this.inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list fills asynchronously, so callers must not expect items right after
        // construction.
        loadTargets(l);
    }

    /**
     * Create a group for a sequence of resolve infos with the same display name.
     *
     * @param rList - original resolve info list
     * @param start - starting index of items with the same name
     * @param end - end index (inclusive) of items with the same name
     * @param ri - first resolve info in the sequence
     * @param roLabel - label for the first resolve info
     * @param result - list receiving the display entries of the group
     */
    private void addGroup(
            List rList, int start, int end, ResolveInfo ri, CharSequence roLabel, List result) {
        final int num = end - start + 1;
        // A one-entry run gets no subtitle; for example start 3 and end 3 give num 1 and a single
        // entry with null extended info.
        if (num == 1) {
            // nothing to group.
            result.add(new ResolverActivityEx.DisplayResolveInfo(ri, roLabel, null, null));
            return;
        }

        // Any run of two or more entries with one label turns on subtitles for the whole list, not
        // just this group.
        this.host.showExtended = true;
        final CharSequence appLabel = ri.activityInfo.applicationInfo.loadLabel(
                this.host.pm);
        // Application labels become the subtitles only if every one is non-null and distinct; two
        // activities from apps with the same label make every entry in the group fall back to its
        // package name.
        boolean useLabel = appLabel == null;
        // determine if we should show the items without duplication.
        if (!useLabel) {
            final HashSet dedupCache = new HashSet();
            dedupCache.add(appLabel);
            for (int i = start + 1; i <= end; i++) {
                ResolveInfo rii = (ResolveInfo) rList.get(i);
                final CharSequence dLabel = rii.activityInfo.applicationInfo.loadLabel(
                        this.host.pm);
                if (dLabel == null || dedupCache.contains(dLabel)) {
                    useLabel = true;
                    break;
                }
                dedupCache.add(dLabel);
            }
            dedupCache.clear();
        }

        for (int i = start; i <= end; i++) {
            ResolveInfo rii = (ResolveInfo) rList.get(i);
            if (useLabel) {
                result.add(new ResolverActivityEx.DisplayResolveInfo(rii, roLabel,
                        rii.activityInfo.packageName, null));
            } else {
                result.add(new ResolverActivityEx.DisplayResolveInfo(rii, roLabel,
                        rii.activityInfo.applicationInfo.loadLabel(this.host.pm), null));
            }
        }
    }

    /**
     * l is stored and called with the entry count when the result arrives, or with 0 on error.
     */
    private void loadTargets(OnLoadedListener l) {
        loadedListener = l;
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        loadTask = new RxAsyncTask<>(() -> {
            List temps = new ArrayList<>();
            List rList = targets;
            // Each cancellation check returns the entries gathered so far instead of finishing the
            // load.
            if (loadTask != null && loadTask.isCancelled()) {
                return temps;
            }
            if (rList == null) {
                // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT;
                // GET_RESOLVED_FILTER is added when the host wants each ResolveInfo to carry its
                // matched filter.
                int flags = PackageManager.MATCH_DEFAULT_ONLY;
                if (this.host.needResolvedFilter) {
                    flags = flags | PackageManager.GET_RESOLVED_FILTER;
                }
                rList = this.host.pm.queryIntentActivities(baseIntent, flags);
                if (rList != null) {
                    // remove the components the caller may not start, and this app's own ones.
                    for (int i = rList.size() - 1; i >= 0; i--) {
                        if (loadTask != null && loadTask.isCancelled()) {
                            return temps;
                        }
                        ActivityInfo ai = ((ResolveInfo) rList.get(i)).activityInfo;
                        // Entries are checked against the permission each component declares, as
                        // seen from the launching uid, so the list only offers components that
                        // caller may start.
                        int granted = this.host.checkComponentPermission(ai.permission,
                                callingUid, ai.applicationInfo.uid,
                                ai.exported);
                        // Walking from the end lets remove(i) drop entries without shifting ones
                        // that are still to be checked.
                        if (granted != PackageManager.PERMISSION_GRANTED) {
                            rList.remove(i);
                        } else if (this.host.getPackageName()
                                .equals(ai.packageName)) {
                            rList.remove(i);
                        }
                    }
                }
            }
            if (rList != null) {
                int N;
                if ((N = rList.size()) > 0) {
                    if (loadTask != null && loadTask.isCancelled()) {
                        return temps;
                    }
                    // Only display the first matches that are either of equal
                    // priority or have asked to be default options.
                    ResolveInfo r0 = (ResolveInfo) rList.get(0);
                    // When an entry differs from the first in priority or isDefault, the inner
                    // loop removes it and every later entry, lowering N to i, which also ends the
                    // outer loop; priorities 5, 5, 0, 5 leave N at 2.
                    for (int i = 1; i < N; i++) {
                        ResolveInfo ri = (ResolveInfo) rList.get(i);
                        if (r0.priority != ri.priority || r0.isDefault != ri.isDefault) {
                            while (i < N) {
                                rList.remove(i);
                                N--;
                            }
                        }
                    }

                    if (N > 1) {
                        ResolveInfo.DisplayNameComparator rComparator =
                                new ResolveInfo.DisplayNameComparator(this.host.pm);
                        Collections.sort(rList, rComparator);
                    }
                    if (this.initialIntents != null) {
                        for (Intent ii : initialIntents) {
                            if (loadTask != null && loadTask.isCancelled()) {
                                return temps;
                            }
                            if (ii == null) {
                                continue;
                            }
                            ActivityInfo ai = ii.resolveActivityInfo(
                                    this.host.getPackageManager(), 0);
                            if (ai == null) {
                                LogUtil.w("ResolverActivity", "No activity found for " + ii);
                                continue;
                            }
                            ResolveInfo ri = new ResolveInfo();
                            ri.activityInfo = ai;
                            // A LabeledIntent supplies its own source package, label and icon,
                            // overriding those of the activity it resolves to.
                            if (ii instanceof LabeledIntent) {
                                LabeledIntent li = (LabeledIntent) ii;
                                ri.resolvePackageName = li.getSourcePackage();
                                ri.labelRes = li.getLabelResource();
                                ri.nonLocalizedLabel = li.getNonLocalizedLabel();
                                ri.icon = li.getIconResource();
                            }
                            // The intent itself is kept as origIntent so getIntentForPosition
                            // launches it with its own extras rather than baseIntent.
                            temps.add(new ResolverActivityEx.DisplayResolveInfo(ri,
                                    ri.loadLabel(this.host.getPackageManager()), null, ii));
                        }
                    }

                    final String lpSegment;
                    // Without data or a last path segment, only the MIME type can mark the intent
                    // as HTML.
                    if (baseIntent != null && baseIntent.getData() != null
                            && baseIntent.getData().getLastPathSegment() != null) {
                        lpSegment = baseIntent.getData().getLastPathSegment().toLowerCase();
                    } else {
                        lpSegment = "";
                    }
                    // Check if the intent points to HTML content
                    boolean isIntentViewHtml = false;
                    // Lowercasing makes the check case-insensitive; a path ending in INDEX.HTM
                    // becomes index.htm and matches.
                    if (lpSegment.endsWith(".html") || lpSegment.endsWith(".htm")) {
                        isIntentViewHtml = true;
                    } else if (baseIntent != null
                            && "text/html".equals(baseIntent.getType())) {
                        isIntentViewHtml = true;
                    }
                    if (isIntentViewHtml) {
                        // offer LocalWebViewActivity ahead of the resolved activities
                        ResolveInfo newInfo = new ResolveInfo();
                        ComponentName componentName = new ComponentName(host, LocalWebViewActivity.class);
                        // Any failure, such as the activity info not being found, is logged and
                        // the web viewer entry is left out.
                        try {
                            // The viewer intent carries the original data and type so it opens the
                            // same content the caller asked for.
                            Intent ii = new Intent(host, LocalWebViewActivity.class);
                            ii.setAction(Intent.ACTION_VIEW);
                            ii.setDataAndType(baseIntent.getData(), baseIntent.getType());
                            ActivityInfo ai = host
                                    .getPackageManager()
                                    .getActivityInfo(componentName, 0);
                            newInfo.activityInfo = ai;
                            newInfo.resolvePackageName = ai.packageName;
                            newInfo.labelRes = ai.labelRes;
                            newInfo.nonLocalizedLabel = ai.nonLocalizedLabel;
                            newInfo.icon = ai.getIconResource();
                            temps.add(new ResolverActivityEx.DisplayResolveInfo(newInfo,
                                    newInfo.loadLabel(this.host.getPackageManager()),
                                    null, ii));
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                    // Walks the sorted list and merges adjacent entries with equal labels; each
                    // time the label changes, the run from r0StartIndex to i - 1 goes to addGroup.
                    // Labels A, A, B give addGroup(0, 1) inside the loop and addGroup(2, 2) after
                    // it.
                    ResolveInfo ro = (ResolveInfo) rList.get(0);
                    int r0StartIndex = 0;
                    CharSequence roLabel = ro.loadLabel(this.host.pm);
                    // Reset before grouping so only this load's groups can turn subtitles on.
                    this.host.showExtended = false;
                    for (int i = 1; i < N; i++) {
                        if (loadTask != null && loadTask.isCancelled()) {
                            return temps;
                        }
                        CharSequence groupLabel;
                        // An empty label is replaced by the package name for comparing, while the
                        // application label becomes the label shown for the group.
                        if (TextUtils.isEmpty(roLabel)) {
                            roLabel = ro.activityInfo.packageName;
                            groupLabel = ro.activityInfo.applicationInfo.loadLabel(this.host.pm);
                        } else {
                            groupLabel = roLabel;
                        }
                        ResolveInfo rIndexI = (ResolveInfo) rList.get(i);
                        CharSequence rILabel = rIndexI.loadLabel(this.host.pm);
                        // A null label is replaced by the package name so the equals check below
                        // never runs on null.
                        if (rILabel == null) {
                            rILabel = rIndexI.activityInfo.packageName;
                        }
                        if (!rILabel.equals(roLabel)) {
                            addGroup(rList, r0StartIndex, i - 1, ro, groupLabel, temps);
                            r0StartIndex = i;
                            ro = rIndexI;
                            roLabel = rILabel;
                        }
                    }
                    // The last run is never closed inside the loop, so it is added here, with the
                    // application label if the activity label is empty.
                    if (TextUtils.isEmpty(ro.loadLabel(this.host.pm))) {
                        roLabel = ro.activityInfo.applicationInfo.loadLabel(this.host.pm);
                    }
                    addGroup(rList, r0StartIndex, N - 1, ro, roLabel, temps);
                }// end if (N > 0)
            }
            this.filteredList = rList;
            return temps;
        }, new RxAsyncTask.OnResultListener<List>() {
            @Override
            public void onResult(List result) {
                // Replacing the list and notifying runs in the result listener, so the view only
                // sees complete lists.
                displayItems = result;
                notifyDataSetChanged();
                if (loadedListener != null) {
                    loadedListener.onLoaded(displayItems.size());
                    loadedListener = null;
                }
            }

            @Override
            public void onError(Throwable t) {
                LogUtil.e(t);
                // On error the list is emptied and the listener gets 0, so a waiting caller still
                // hears back.
                displayItems = new ArrayList<>();
                notifyDataSetChanged();
                if (loadedListener != null) {
                    loadedListener.onLoaded(0);
                    loadedListener = null;
                }
            }
        });
        loadTask.execute();
    }

    /**
     * Rebinds every row so bind applies the new highlight, stops any running search, and starts a
     * new PositionSearchTask when StringUtils.isNotNull accepts the text.
     */
    public void setFilterText(String filterText) {
        this.filterText = filterText;
        notifyDataSetChanged();

        if (this.searchTask != null) {
            searchTask.stopTask();
        }
        if (StringUtils.isNotNull(filterText)) {
            this.searchTask = new PositionSearchTask();
            this.searchTask.startTask(filterText);
        }
    }

    @Override
    public int getItemCount() {
        if (displayItems != null) {
            return displayItems.size();
        } else {
            return 0;
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Out-of-range positions give null, which the click handlers use to ignore rows whose adapter
     * position is NO_POSITION.
     */
    public ResolverActivityEx.DisplayResolveInfo getItem(int pos) {
        if (pos >= 0 && pos < displayItems.size()) {
            return (ResolverActivityEx.DisplayResolveInfo) displayItems.get(pos);
        }
        return null;
    }

    /**
     * Reloads the list and finishes the host if the new load yields no entries.
     */
    public void finishIfEmpty() {
        final int count = getItemCount();
        loadTargets(count1 -> {
            if (displayItems != null) {
                if (displayItems.size() == 0) {
                    host.finish();
                }
            }
        });
    }

    /**
     * Starts from the entry's own intent if it has one, otherwise from baseIntent, and points it
     * at the entry's activity; FLAG_ACTIVITY_FORWARD_RESULT sends that activity's result to
     * whoever started the chooser.
     */
    public Intent getIntentForPosition(int position) {
        if (displayItems == null) {
            return null;
        }
        ResolverActivityEx.DisplayResolveInfo dri =
                (ResolverActivityEx.DisplayResolveInfo) displayItems.get(position);
        Intent intent = new Intent(dri.origIntent != null ? dri.origIntent : baseIntent);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
                | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        ActivityInfo ai = dri.ri.activityInfo;
        intent.setComponent(new ComponentName(
                ai.applicationInfo.packageName, ai.name));

        return intent;
    }

    public void bindItem(ResolveViewHolder holder, int position) {
        // Positions outside displayItems leave the holder unchanged.
        if (position >= 0 && position < displayItems.size()) {
            ResolverActivityEx.DisplayResolveInfo item =
                    (ResolverActivityEx.DisplayResolveInfo) displayItems.get(position);
            holder.bind(position, item);
        }
    }

    @Override
    public ResolveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = this.inflater.inflate(
                R.layout.resolve_activity_resolver_list_item, parent, false);
        ResolveViewHolder holder = new ResolveViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
        ResolveViewHolder holder = (ResolveViewHolder) _holder;
        bindItem(holder, position);
    }

    public ResolveInfo getResolveInfo(int idx) {
        if (displayItems == null) {
            return null;
        }
        return ((ResolverActivityEx.DisplayResolveInfo) displayItems.get(idx)).ri;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    public interface OnLoadedListener {
        public void onLoaded(int count);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * Binds one row and forwards its clicks and long clicks using the holder's current adapter
     * position.
     */
    class ResolveViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView iconView;

        public ResolveViewHolder(View convertView) {
            super(convertView);
            this.titleView = (TextView) convertView
                    .findViewById(android.R.id.text1);
            this.subtitleView = (TextView) convertView
                    .findViewById(android.R.id.text2);
            this.iconView = (ImageView) convertView.findViewById(androidx.loader.R.id.icon);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void bind(int position, ResolverActivityEx.DisplayResolveInfo info) {
            if (StringUtils.isNotNull(filterText)) {
                String targetText = info.displayLabel
                        .toString();
                if (StringUtils.isNotNull(targetText)) {
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
                            targetText);
                    // lastIndexOf highlights the last match, ignoring case: filter "ap" in "Map
                    // App" matches at 4, so characters 4 to 5 get both spans.
                    int index = targetText.toLowerCase().lastIndexOf(
                            filterText.toLowerCase());

                    if (filterText.length() >= 0 && index >= 0) {
                        spannableStringBuilder.setSpan(
                                new BackgroundColorSpan(0xFFEAE646), index,
                                index + filterText.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        spannableStringBuilder.setSpan(
                                new ForegroundColorSpan(0xFF606060), index,
                                index + filterText.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        titleView.setText(spannableStringBuilder);
                    } else {
                        titleView.setText(info.displayLabel);
                    }
                } else {
                    titleView.setText(info.displayLabel);
                }
            } else {
                titleView.setText(info.displayLabel);
            }
            // Subtitles show only when some group turned showExtended on and this entry has
            // non-empty extended info.
            if (host.showExtended) {
                if (info.extendedInfo != null && StringUtils.isNotNull(info.extendedInfo.toString())) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(info.extendedInfo);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            } else {
                subtitleView.setVisibility(View.GONE);
            }

            // The icon is loaded once and cached on the entry, so rebinding reuses it.
            if (info.displayIcon == null) {
                info.displayIcon = host.loadIconForResolveInfo(info.ri);
            }
            iconView.setImageDrawable(info.displayIcon);
        }

        @Override
        public void onClick(View view) {
            // During layout changes getAdapterPosition can be NO_POSITION; getItem then returns
            // null and the click is ignored.
            int index = getAdapterPosition();
            if (getItem(index) != null) {
                selectedPosition = index;
                if (clickListener != null) {
                    clickListener.onItemClick(view, getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns true only when a long-click listener received the event, so otherwise the
            // view can handle it.
            int index = getAdapterPosition();
            if (getItem(index) != null) {
                selectedPosition = index;
                if (longClickListener != null) {
                    longClickListener.onItemLongClick(view,
                            getAdapterPosition());
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Finds the first entry whose label contains the filter text, ignoring case, and scrolls the
     * grid so that entry is at the top.
     */
    class PositionSearchTask extends CommonTask3<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            try {
                if (params != null && params.length > 0
                        && StringUtils.isNotNull(params[0])) {
                    String filterKeyword = params[0].toLowerCase();
                    // Checks __isStop on each entry so a newer search can end this one early.
                    for (int i = 0; i < displayItems.size(); i++) {
                        if (this.__isStop()) {
                            return null;
                        }
                        String name = ((ResolverActivityEx.DisplayResolveInfo) displayItems.get(i)).displayLabel
                                .toString();
                        if (StringUtils.isNotNull(name)) {
                            name = name.toLowerCase();
                            if (name.contains(filterKeyword)) {
                                return i;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer pos) {
            super.onPostExecute(pos);
            try {
                // A stopped task or a search with no match leaves the scroll position as it is.
                if (this.__isStop() || pos == null) {
                    return;
                }
                // The host may have been closed while the search ran, so its views are not touched
                // then.
                if (!ActivityUtil.isAlive(host)) {
                    return;
                }
                RecyclerView.LayoutManager lm = host.recyclerView.getLayoutManager();
                // Only a GridLayoutManager is scrolled; offset 0 puts the found row at the top
                // edge.
                if (lm instanceof GridLayoutManager) {
                    GridLayoutManager glm = (GridLayoutManager) lm;
                    glm.scrollToPositionWithOffset(pos, 0);
                }
            } finally {
                // mUserCancelled is set after every post-execute, whether or not a scroll
                // happened.
                this.mUserCancelled.set(true);
            }
        }
    }
}
