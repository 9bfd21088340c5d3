/*
 * Shows the activities that can handle an intent as a RecyclerView list and turns the user's pick
 * back into an explicit intent. The constructor starts a background load. That load asks the
 * package manager for matches, or uses a list it was given, and keeps only the top priority tier.
 * It sorts by name, then adds extra intents and an optional built-in HTML viewer, and groups
 * entries that share a label. The result replaces items on the callback, and the count listener is
 * told once. A search task scrolls the grid to the first label containing the filter text, while
 * binding highlights that text in each title.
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

import ik.BackgroundTask;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtil;
import org.test.flashtest.viewer.LocalWebViewActivity;

public class ResolverAdapter extends RecyclerView.Adapter {
    /**
     * Owning activity; supplies the package manager, the permission check, icon loading and the
     * showExtended flag that the build step sets and bind reads.
     */
    ResolverActivityEx resolver;
    /**
     * 검색을 위한 쓰레드
     */
    private FilterTask filterTask;
    /**
     * 목록을 로딩하기 위한 Background 쓰레드
     */
    private BackgroundTask loadTask;

    /**
     * ResolverActivityEx.DisplayResolveInfo list
     */
    List items;
    // ResolveInfo list
    private List resolvedList;
    private final LayoutInflater inflater;
    /**
     * Position of the last clicked or long-clicked row; stays -1 until a click lands on a valid
     * row.
     */
    int selectedPosition = -1;

    /**
     * Current search text; bind uses it to highlight matches, so changing it requires a rebind.
     */
    String filterText;

    // raw intent list
    private final Intent[] initialIntents;
    // raw ResolveInfo list;
    private final List rawResolveList;
    private final Intent baseIntent;
    /**
     * Uid of the caller; each queried activity's permission is checked against it, not against
     * this app.
     */
    final int launchedFromUid;

    /**
     * One-shot listener; the load callbacks clear it after the first report, so a later load
     * reports only if startLoading is given a new one.
     */
    private ResultCountListener resultCountListener;

    public interface ResultCountListener {
        public void onResultCount(int count);
    }

    public ResolverAdapter(ResolverActivityEx resolver, Intent originalIntent,
            Intent[] initialIntents, List rList, int launchedFromUid,
            ResultCountListener callback) {
        super();

        this.resolver = resolver;

        // Copied with the component cleared so the query matches every handler instead of
        // resolving to one explicit target.
        baseIntent = new Intent(originalIntent);
        baseIntent.setComponent(null);
        this.initialIntents = initialIntents;
        rawResolveList = rList;
        this.launchedFromUid = launchedFromUid;
        inflater = (LayoutInflater) resolver.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Loading begins at once, so items is null and getItemCount returns 0 until the background
        // result arrives.
        startLoading(callback);
    }

    /**
     * 목록이 비어 있으면 화면을 닫도록한다.
     */
    private void finishIfEmpty(int count) {
        // Looks at the loaded list rather than the count it receives; a null list (load not
        // finished) does not close the screen.
        if (items != null && items.size() == 0) {
            resolver.finish();
        }
    }

    /**
     * 선택 가능한 대상 목록을 구성한다.
     */
    private List buildResolveList() {
        // Each early return below hands back whatever has been collected so far when the load task
        // was stopped, and skips setting resolvedList.
        List targetList = new ArrayList();

        if (loadTask != null && loadTask.isStopped()) {
            return targetList;
        }

        // A supplied list skips the permission and self-package filtering and is used as is; the
        // priority filter below removes entries from that same list.
        List rList = rawResolveList;
        if (rList == null) {
            PackageManager pm = resolver.packageManager;
            int flag = 0;
            flag |= PackageManager.MATCH_DEFAULT_ONLY;
            if (resolver.useResolvedFilter) {
                flag |= PackageManager.GET_RESOLVED_FILTER;
            }

            rList = pm.queryIntentActivities(baseIntent, flag);

            if (rList != null) {
                // Walks backwards so removing index i does not shift the entries not yet visited.
                for (int i = rList.size() - 1; i >= 0; i--) {
                    if (loadTask != null && loadTask.isStopped()) {
                        return targetList;
                    }
                    ResolveInfo ri = (ResolveInfo) rList.get(i);
                    ActivityInfo ai = ri.activityInfo;
                    int granted = resolver.checkComponentPermission(ai.permission, launchedFromUid,
                            ai.applicationInfo.uid, ai.exported);
                    if (granted != PackageManager.PERMISSION_GRANTED) {
                        rList.remove(i);
                    } else if (resolver.getPackageName().equals(ai.packageName)) {
                        // 자기 자신의 Activity는 목록에서 제외
                        rList.remove(i);
                    }
                }
            }
        }

        // Filter out all but the highest priority
        if (rList != null) {
            int N = rList.size();
            if (N > 0) {
                if (loadTask != null && loadTask.isStopped()) {
                    return targetList;
                }
                // The first entry sets the priority tier. At the first entry whose priority or
                // isDefault differs, everything from there to the end is dropped. Example:
                // priorities 5,5,0,5 give a mismatch at index 2, the inner loop removes indices 2
                // and 3, N becomes 2, and the outer loop ends.
                ResolveInfo first = (ResolveInfo) rList.get(0);
                for (int i = 1; i < N; i++) {
                    ResolveInfo ri = (ResolveInfo) rList.get(i);
                    if (first.priority != ri.priority || first.isDefault != ri.isDefault) {
                        while (i < N) {
                            rList.remove(i);
                            N--;
                        }
                    }
                }
                // Sorting by display name puts entries with equal labels next to each other, which
                // the grouping pass below relies on.
                if (N > 1) {
                    Collections.sort(rList, new ResolveInfo.DisplayNameComparator(resolver.packageManager));
                }

                // Prepare the items that will be available to choose from
                // 기본 intent list에 개별 intent가 있으면 이를 추가시킨다.
                Intent[] pri = initialIntents;
                // Extra intents are added before any queried entry, so they appear at the top of
                // the list; null ones and ones that resolve to no activity are skipped.
                if (pri != null) {
                    for (Intent intent : pri) {
                        if (loadTask != null && loadTask.isStopped()) {
                            return targetList;
                        }
                        if (intent == null) {
                            continue;
                        }
                        // resolveActivityInfo 메소드는 MATCH_DEFAULT_ONLY 인 ActivityInfo를 가져오므로
                        // DEFAULT category 가 없는 intent에 대해서는 null로 가져온다.
                        ActivityInfo ai = intent.resolveActivityInfo(resolver.getPackageManager(), 0);
                        if (ai == null) {
                            LogUtil.log("ResolverActivity", "No activity found for " + intent);
                            continue;
                        }
                        // A fresh ResolveInfo wraps the resolved activity; for a LabeledIntent the
                        // intent's own label and icon replace the activity's.
                        ResolveInfo ri = new ResolveInfo();
                        ri.activityInfo = ai;
                        if (intent instanceof LabeledIntent) {
                            LabeledIntent li = (LabeledIntent) intent;
                            ri.resolvePackageName = li.getSourcePackage();
                            ri.labelRes = li.getLabelResource();
                            ri.nonLocalizedLabel = li.getNonLocalizedLabel();
                            ri.icon = li.getIconResource();
                        }
                        // The source intent is stored with the entry so makeIntentAt launches this
                        // intent rather than the base intent.
                        targetList.add(new ResolverActivityEx.DisplayResolveInfo(ri,
                                ri.loadLabel(resolver.getPackageManager()), null, intent));
                    }
                }

                // html파일 관련 처리
                String ext = "";
                // Takes the lowercase last path segment of the data URI as the file name; it stays
                // empty when there is no data or path.
                if (baseIntent != null && baseIntent.getData() != null
                        && baseIntent.getData().getLastPathSegment() != null) {
                    ext = baseIntent.getData().getLastPathSegment().toLowerCase();
                }
                // Matches on the file name suffix or an explicit text/html type, so a .htm file
                // with another MIME type still gets the built-in viewer.
                if (ext.endsWith(".html") || ext.endsWith(".htm")
                        || "text/html".equals(baseIntent.getType())) {
                    ResolveInfo ri = new ResolveInfo();
                    ComponentName cn = new ComponentName(resolver,
                            LocalWebViewActivity.class);
                    // Failure to look up the in-app viewer only logs, and the list is built
                    // without it.
                    try {
                        Intent intent = new Intent(resolver, LocalWebViewActivity.class);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(baseIntent.getData(), baseIntent.getType());
                        ActivityInfo ai = resolver.getPackageManager().getActivityInfo(cn, 0);
                        ri.activityInfo = ai;

                        ri.resolvePackageName = ai.packageName;
                        ri.labelRes = ai.labelRes;
                        ri.nonLocalizedLabel = ai.nonLocalizedLabel;
                        ri.icon = ai.getIconResource();
                        targetList.add(new ResolverActivityEx.DisplayResolveInfo(ri,
                                ri.loadLabel(resolver.getPackageManager()), null, intent));
                    } catch (Exception e) {
                        LogUtil.error(e);
                    }
                }

                // 목록 정렬후
                // 동일응용프로그램에 대한 목록을 뭉쳐준다.
                ResolveInfo r0 = (ResolveInfo) rList.get(0);
                CharSequence r0Label = r0.loadLabel(resolver.packageManager);
                // Reset before grouping; any group with two or more members switches it back on.
                resolver.showExtended = false;
                int start = 0;
                for (int i = 1; i < N; i++) {
                    if (loadTask != null && loadTask.isStopped()) {
                        return targetList;
                    }
                    CharSequence groupLabel;
                    // An empty label is replaced by the package name for comparisons, and the
                    // group is shown under the application label instead.
                    if (TextUtils.isEmpty(r0Label)) {
                        r0Label = r0.activityInfo.packageName;
                        groupLabel = r0.activityInfo.applicationInfo.loadLabel(resolver.packageManager);
                    } else {
                        groupLabel = r0Label;
                    }
                    ResolveInfo ri = (ResolveInfo) rList.get(i);
                    CharSequence riLabel = ri.loadLabel(resolver.packageManager);
                    // A null activity label falls back to the package name so the equals
                    // comparison below cannot fail on null.
                    if (riLabel == null) {
                        riLabel = ri.activityInfo.packageName;
                    }
                    if (riLabel.equals(r0Label)) {
                        continue;
                    }
                    addGroupedTargets(rList, start, i - 1, r0, groupLabel, targetList);
                    r0 = ri;
                    r0Label = riLabel;
                    start = i;
                }
                // Process last package
                CharSequence lastLabel = r0.loadLabel(resolver.packageManager);
                if (TextUtils.isEmpty(lastLabel)) {
                    lastLabel = r0.activityInfo.applicationInfo.loadLabel(resolver.packageManager);
                }
                addGroupedTargets(rList, start, N - 1, r0, lastLabel, targetList);
            }
        }

        resolvedList = rList;
        return targetList;
    }

    /**
     * Adds entries start to end inclusive, all showing r0Label, and chooses what subLabel tells
     * them apart.
     */
    private void addGroupedTargets(List rList, int start, int end, ResolveInfo r0,
            CharSequence r0Label, List targetList) {
        // Process label-equal items for the same package together or not
        int num = end - start + 1;
        // A lone entry needs no subtitle, so subLabel is null.
        if (num == 1) {
            // Only one target, add the package plus target-specific label (if
            // any)
            targetList.add(new ResolverActivityEx.DisplayResolveInfo(r0, r0Label, null, null));
            return;
        }

        resolver.showExtended = true;

        // Run through them all to populate the drilldown state (if any) and
        // determine
        // whether or not we can merge
        CharSequence start_package_name = r0.activityInfo.applicationInfo.loadLabel(resolver.packageManager);
        // If application labels are null or repeat, they cannot tell entries apart, so package
        // names are used instead. Example: two entries from apps both labelled Mail hit the seen
        // set on the second, and both get their package names as subtitles.
        boolean same_package_label = (start_package_name == null);
        if (!same_package_label) {
            HashSet seen = new HashSet();
            seen.add(start_package_name);
            for (int i = start + 1; i <= end; i++) {
                ResolveInfo ri = (ResolveInfo) rList.get(i);
                CharSequence pn = ri.activityInfo.applicationInfo.loadLabel(resolver.packageManager);
                if ((pn != null) && !seen.contains(pn)) {
                    seen.add(pn);
                } else {
                    same_package_label = true;
                    break;
                }
            }
            seen.clear();
        }

        for (int i = start; i <= end; i++) {
            ResolveInfo ri = (ResolveInfo) rList.get(i);
            if (same_package_label) {
                targetList.add(new ResolverActivityEx.DisplayResolveInfo(ri, r0Label,
                        ri.activityInfo.packageName, null));
            } else {
                targetList.add(new ResolverActivityEx.DisplayResolveInfo(ri, r0Label,
                        ri.activityInfo.applicationInfo.loadLabel(resolver.packageManager), null));
            }
        }
    }

    /**
     * 목록을 로드하기 위한 Background thread를 실행
     */
    private void startLoading(ResultCountListener callback) {
        // Stored before the old task stops, so a new callback replaces the previous one even if
        // that load never reported.
        resultCountListener = callback;
        // Stopping the previous task makes its buildResolveList return early at the next stop
        // check.
        if (loadTask != null) {
            loadTask.stop();
            loadTask = null;
        }

        // buildResolveList runs in the background; onResult and onError are the steps that touch
        // items and notify the adapter.
        loadTask = new BackgroundTask(() -> {
            return buildResolveList();
        }, new BackgroundTask.TaskCallback() {
            @Override
            public void onResult(Object result) {
                applyResult((List) result);
            }

            public void applyResult(List result) {
                items = result;
                notifyDataSetChanged();
                if (resultCountListener != null) {
                    resultCountListener.onResultCount(items.size());
                    resultCountListener = null;
                }
            }

            @Override
            public void onError(Throwable error) {
                LogUtil.error(error);
                // On failure the list becomes empty rather than null, and the listener hears zero.
                items = new ArrayList();
                notifyDataSetChanged();
                if (resultCountListener != null) {
                    resultCountListener.onResultCount(0);
                    resultCountListener = null;
                }
            }
        });
        loadTask.start();
    }

    /**
     * filtering text에 따라 해당 첫번째 위치로 이동시킨다.
     */
    public void setFilterText(String filterText) {
        // Rebinding at once updates the highlights; the scroll happens later when the search task
        // finishes.
        this.filterText = filterText;
        notifyDataSetChanged();
        // Any search still running is stopped so an older, slower search cannot scroll after a
        // newer one.
        if (filterTask != null) {
            filterTask.stopTask();
        }
        // An empty filter starts no search, which leaves the scroll position unchanged.
        if (StringUtil.isNotEmpty(filterText)) {
            filterTask = new FilterTask();
            filterTask.startTask(new String[]{filterText});
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public ResolverActivityEx.DisplayResolveInfo getTarget(int position) {
        // Positions outside the list, such as the -1 that getAdapterPosition returns for a
        // detached row, give null.
        if (position >= 0 && position < items.size()) {
            return (ResolverActivityEx.DisplayResolveInfo) items.get(position);
        } else {
            return null;
        }
    }

    public void reload() {
        // Its return value is unused; the reload itself happens through startLoading.
        getItemCount();
        // After a reload the screen closes if no target remains.
        startLoading((cnt) -> finishIfEmpty(cnt));
    }

    public Intent makeIntentAt(int position) {
        if (items == null) {
            return null;
        }
        ResolverActivityEx.DisplayResolveInfo target = (ResolverActivityEx.DisplayResolveInfo) items.get(position);
        // Entries from extra intents launch their own intent; all other entries launch the copy of
        // the original intent.
        Intent intent = new Intent(target.sourceIntent != null ? target.sourceIntent : baseIntent);
        // FORWARD_RESULT passes any result through to the activity that started this chooser, and
        // PREVIOUS_IS_TOP has the chooser treated as not on top while the target launches.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT |
                Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        ActivityInfo ai = target.resolveInfo.activityInfo;
        // Sets an explicit component from the application package and activity class name, so
        // exactly the chosen activity is launched.
        intent.setComponent(new ComponentName(
                ai.applicationInfo.packageName, ai.name));
        return intent;
    }

    public void bindItem(ResultViewHolder viewHolder, int position) {
        // Rows outside the current list are left unbound.
        if (position >= 0 && position < items.size()) {
            ResolverActivityEx.DisplayResolveInfo target = (ResolverActivityEx.DisplayResolveInfo) items.get(position);
            viewHolder.bind(position, target);
        }
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View vg = inflater.inflate(R.layout.resolve_activity_resolver_list_item, parent, false);
        return new ResultViewHolder(vg);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ResultViewHolder viewHolder = (ResultViewHolder) holder;
        bindItem(viewHolder, position);
    }

    public ResolveInfo getResolveInfo(int position) {
        if (items == null) {
            return null;
        }
        ResolverActivityEx.DisplayResolveInfo target = (ResolverActivityEx.DisplayResolveInfo) items.get(position);
        return target.resolveInfo;
    }

    @SuppressWarnings("rawtypes")
    class FilterTask extends CommonTask3 {

        /**
         * Case-insensitive substring search over the labels; returns the first matching index, or
         * null when nothing matches, the query is empty or the task is stopped.
         */
        protected Integer findMatchPosition(String... params) {
            try {
                if (params != null && params.length > 0 && StringUtil.isNotEmpty(params[0])) {
                    String txt = params[0].toLowerCase();
                    for (int i = 0; i < items.size(); i++) {
                        if (isStopped()) {
                            return null;
                        }
                        ResolverActivityEx.DisplayResolveInfo target = (ResolverActivityEx.DisplayResolveInfo) items.get(i);
                        String title = target.label.toString();
                        if (StringUtil.isNotEmpty(title)) {
                            if (title.toLowerCase().contains(txt)) {
                                return i;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.error(e);
            }
            return null;
        }

        /**
         * Scrolls the grid so the match is the first visible row with zero offset; this happens
         * only with a GridLayoutManager and while the activity is alive.
         */
        protected void scrollToMatch(Integer match) {
            super.onPostExecute(match);
            try {
                if (isStopped()) {
                    return;
                }

                if (match != null) {
                    if (ActivityUtils.isAlive(resolver)) {
                        RecyclerView.LayoutManager layoutManager = resolver.recyclerView.getLayoutManager();
                        if (layoutManager instanceof GridLayoutManager) {
                            GridLayoutManager lm = (GridLayoutManager) layoutManager;
                            lm.scrollToPositionWithOffset(match, 0);
                        }
                    }
                }
            } finally {
                // Marked finished in finally so that early returns and exceptions still end the
                // task.
                finished.set(true);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return findMatchPosition((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            scrollToMatch((Integer) result);
        }
    }

    /**
     * Binds one list row and passes clicks and long clicks to the adapter's listeners after
     * recording the position.
     */
    class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;

        public ResultViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(android.R.id.text1);
            subtitleView = (TextView) v.findViewById(android.R.id.text2);
            iconView = (ImageView) v.findViewById(androidx.loader.R.id.icon);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void bind(int position, ResolverActivityEx.DisplayResolveInfo target) {
            if (StringUtil.isNotEmpty(filterText)) {
                String text = target.label.toString();
                if (StringUtil.isNotEmpty(text)) {
                    SpannableStringBuilder sb = new SpannableStringBuilder(text);
                    if (filterText.length() >= 0) {
                        String txt = text.toLowerCase();
                        // Highlights the last occurrence, not the first. Example: label Gallery
                        // Pro with filter l lowercases to gallery pro; lastIndexOf gives 3, so
                        // characters 3 to 4 get the highlight spans.
                        int startPos = txt.lastIndexOf(filterText.toLowerCase());
                        if (startPos >= 0) {
                            sb.setSpan(new BackgroundColorSpan(0xFFEAE646),
                                    startPos,
                                    startPos + filterText.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new ForegroundColorSpan(0xFF606060),
                                    startPos,
                                    startPos + filterText.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            titleView.setText(sb);
                        } else {
                            titleView.setText(target.label);
                        }
                    } else {
                        titleView.setText(target.label);
                    }
                } else {
                    titleView.setText(target.label);
                }
            } else {
                titleView.setText(target.label);
            }

            // Subtitles appear only when some group had several entries and this entry has a
            // non-empty subLabel.
            if (resolver.showExtended) {
                if (target.subLabel != null && StringUtil.isNotEmpty(target.subLabel.toString())) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(target.subLabel);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            } else {
                subtitleView.setVisibility(View.GONE);
            }

            // The icon is loaded on first bind and cached on the target, so later binds reuse it.
            if (target.icon == null) {
                target.icon = resolver.loadIcon(target.resolveInfo);
            }
            iconView.setImageDrawable(target.icon);
        }

        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();
            ResolverActivityEx.DisplayResolveInfo target = getTarget(position);
            if (target == null)
                return;
            // Recorded before the listener runs, so the listener can read it through
            // getSelectedPosition.
            selectedPosition = position;
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            final int position = getAdapterPosition();
            ResolverActivityEx.DisplayResolveInfo target = getTarget(position);
            if (target == null)
                return false;
            selectedPosition = position;
            // The long click counts as consumed only when a listener exists to handle it.
            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(v, getAdapterPosition());
                return true;
            } else {
                return false;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    // ---------------------------------------------------------------------------------------
    private OnItemLongClickListener itemLongClickListener;

    public interface OnItemLongClickListener {
        void onItemLongClick(View v, int position);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }
    // ---------------------------------------------------------------------------------------

}
