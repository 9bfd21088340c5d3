/*
 * Shows folder scan results as a RecyclerView timeline, one row per FolderScanResult group, with
 * an optional header row and placeholder shimmer rows while loading. setItems or showLoading
 * switch between the two modes. getItemCount and getItemViewType shift every adapter position by
 * one when a header exists. onBindViewHolder fills either a thumbnail strip or up to four text
 * rows per group, tagging each view with its model.FileItem. The click handlers read those tags
 * back to toggle selection or report clicks to the two listeners. Selection state lives only in
 * each FileItem's selected flag, so the counting, select-all and clear methods all walk the groups
 * list.
 */
package app.filelist3;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.date.RelativeTimeFormatter;
import app.image.DisplayOptions;
import app.image.ImageLoader;
import org.dalvero.astrotheme.control.TimeLineBarView;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.UIControlUtil;
import scan.result.FolderScanResult;

public class TimelineAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    private Context context;
    /**
     * Backing data for the non-loading rows. Group index i maps to adapter position i, or i + 1
     * when a header is present.
     */
    private ArrayList<FolderScanResult> groups = new ArrayList<>();
    /**
     * Both listeners are held weakly, so the adapter does not keep them alive; every use checks
     * get() for null before calling.
     */
    private WeakReference selectionListener;
    private WeakReference timelineListener;

    private ImageLoader imageLoader;
    private DisplayOptions imageOptions;
    private DisplayOptions fileOptions;
    private DisplayOptions apkOptions;

    private FileThumbNail thumbnail;

    private LayoutInflater inflater;

    private View headerView;
    private boolean lightTheme;

    /**
     * A group with more entries than this shows thumbsPerRow + 1 slots, which equals the four
     * thumbnail views in the holder.
     */
    private final int thumbsPerRow = 3;

    /**
     * While true, getItemCount and getItemViewType ignore groups and report fixed skeleton rows
     * instead.
     */
    private boolean loading = false;

    /**
     * The inflater, thumbnail helper and theme flag are read once here. A later theme change is
     * not picked up by an existing adapter.
     */
    public TimelineAdapter(Context context, SelectionListener l, ImageLoader imageLoader,
                           DisplayOptions imageOptions, DisplayOptions fileOptions, DisplayOptions apkOptions,
                           TimelineListener timelineListener) {
        this.context = context;
        this.selectionListener = new WeakReference(l);
        this.timelineListener = new WeakReference(timelineListener);
        this.imageLoader = imageLoader;
        this.imageOptions = imageOptions;
        this.fileOptions = fileOptions;
        this.apkOptions = apkOptions;

        inflater = LayoutInflater.from(context);
        this.thumbnail = FileThumbNail.create(context);
        lightTheme = ThemeUtil.isUsingLightTheme(context);
    }

    /**
     * Wraps the single shared headerView; onCreateViewHolder passes that same instance for every
     * header holder.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds both the four thumbnail slots and the four text rows, but only one set is filled,
     * chosen by viewType. The other set stays null, and onBindViewHolder checks for that null
     * before binding.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView dateView, titleView;
        TimeLineBarView timeBar;

        ViewGroup thumbLayout1, thumbLayout2, thumbLayout3, thumbLayout4;
        ImageView thumbView1, thumbView2, thumbView3, thumbView4;
        CheckBox selectBox1, selectBox2, selectBox3, selectBox4;

        TextRowHolder textRow1, textRow2, textRow3, textRow4;
        LinearLayout subLayout;

        public ItemViewHolder(View itemView, int viewType) {
            super(itemView);

            dateView = itemView.findViewById(R.id.text_timeline_date_info);
            titleView = itemView.findViewById(R.id.text_timeline_title);
            timeBar = itemView.findViewById(R.id.time_marker);
            subLayout = itemView.findViewById(R.id.subLayout);

            // View type 1 (all entries pass the 16 check in getItemViewType) gets the thumbnail
            // strip; any other type gets text rows.
            if (viewType == 1) {
                ViewGroup list = null;
                if (lightTheme) {
                    // Inflated with a null parent, so the layout's own root params are not
                    // applied; the explicit MATCH_PARENT by WRAP_CONTENT params below supply them
                    // when the strip is added to subLayout.
                    list = (ViewGroup)inflater.inflate(R.layout.item_timeline_imagelist_light, null);
                } else {
                    list = (ViewGroup)inflater.inflate(R.layout.item_timeline_imagelist, null);
                }

                thumbLayout1 = list.findViewById(R.id.thumbLayout1);
                thumbLayout2 = list.findViewById(R.id.thumbLayout2);
                thumbLayout3 = list.findViewById(R.id.thumbLayout3);
                thumbLayout4 = list.findViewById(R.id.thumbLayout4);
                thumbView1 = list.findViewById(R.id.thumbIv1);
                thumbView2 = list.findViewById(R.id.thumbIv2);
                thumbView3 = list.findViewById(R.id.thumbIv3);
                thumbView4 = list.findViewById(R.id.thumbIv4);
                selectBox1 = list.findViewById(R.id.selChk1);
                selectBox2 = list.findViewById(R.id.selChk2);
                selectBox3 = list.findViewById(R.id.selChk3);
                selectBox4 = list.findViewById(R.id.selChk4);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                subLayout.addView(list, lp);
            } else {
                // Four separate text rows are inflated up front, one per entry slot. Bind hides
                // the unused ones with GONE, so a group never shows more than four entries here.
                textRow1 = new TextRowHolder((ViewGroup)inflater.inflate(R.layout.item_timeline_textlist, null));
                textRow2 = new TextRowHolder((ViewGroup)inflater.inflate(R.layout.item_timeline_textlist, null));
                textRow3 = new TextRowHolder((ViewGroup)inflater.inflate(R.layout.item_timeline_textlist, null));
                textRow4 = new TextRowHolder((ViewGroup)inflater.inflate(R.layout.item_timeline_textlist, null));

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                subLayout.addView(textRow1.rootView, lp);
                subLayout.addView(textRow2.rootView, lp);
                subLayout.addView(textRow3.rootView, lp);
                subLayout.addView(textRow4.rootView, lp);
            }
        }
    }

    /**
     * Plain lookup cache for one text row; it is not a RecyclerView holder and is created only
     * inside ItemViewHolder.
     */
    class TextRowHolder {
        ViewGroup rootView;
        ImageView iconView;
        TextView titleView;
        CheckBox selectBox;

        public TextRowHolder(ViewGroup root) {
            this.rootView = root;
            iconView = root.findViewById(R.id.iconIv);
            titleView = root.findViewById(R.id.titleTv);
            selectBox = root.findViewById(R.id.selChk);
        }
    }

    /**
     * Placeholder row used only while loading is true.
     */
    class SkeletonViewHolder extends RecyclerView.ViewHolder {
        ShimmerFrameLayout shimmerLayout;

        public SkeletonViewHolder(@NonNull View itemView) {
            super(itemView);
            shimmerLayout = itemView.findViewById(R.id.shimmer_container);
        }

        /**
         * The null check covers a skeleton layout that has no shimmer_container view.
         */
        public void stopShimmer() {
            if (shimmerLayout != null) {
                shimmerLayout.stopShimmer();
            }
        }
    }

    /**
     * A header row exists exactly when headerView is non-null; every position calculation in this
     * adapter depends on this answer.
     */
    public boolean hasHeader() {
        return headerView != null;
    }

    /**
     * Leaves loading mode and copies the given entries into the adapter's own list. A null or
     * empty argument leaves an empty timeline and shows no skeleton rows.
     */
    public void setItems(List<FolderScanResult> list) {
        loading = false;
        groups.clear();
        if (null != list && list.size() > 0) {
            groups.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the data so the fixed skeleton rows from getItemCount are all that is displayed
     * until setItems is called.
     */
    public void showLoading() {
        loading = true;
        groups.clear();
        notifyDataSetChanged();
    }

    /**
     * Collects every entry whose selected flag is set, in group order and then entry order. Groups
     * with null or empty entries are skipped.
     */
    public ArrayList getSelectedItems() {
        ArrayList items = new ArrayList<model.FileItem>();

        for (FolderScanResult group : groups) {
            if (null != group.entries && group.entries.size() > 0) {
                for (model.FileItem item : (List<model.FileItem>) group.entries) {
                    if (item.selected) {
                        items.add(item);
                    }
                }
            }
        }

        return items;
    }

    /**
     * Same walk as getSelectedItems but only counts. For example, two groups with selected flags
     * (true, false) and (true) give 2.
     */
    public int getSelectedCount() {
        int count = 0;

        for (FolderScanResult group : groups) {
            if (null != group.entries && group.entries.size() > 0) {
                for (model.FileItem item : (List<model.FileItem>) group.entries) {
                    if (item.selected) {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Resets the flag on every entry and redraws all rows so the checkboxes follow.
     */
    public void clearSelection() {
        for (FolderScanResult group : groups) {
            if (null != group.entries && group.entries.size() > 0) {
                for (model.FileItem item : (List<model.FileItem>) group.entries) {
                    item.selected = false;
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Marks every entry in every group as selected and redraws all rows.
     */
    public void selectAll() {
        for (FolderScanResult group : groups) {
            if (null != group.entries && group.entries.size() > 0) {
                for (model.FileItem item : (List<model.FileItem>) group.entries) {
                    item.selected = true;
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Counts every entry across all groups, whatever its mediaType, not only those passing the 16
     * check.
     */
    public int getImageCount() {
        int count = 0;

        for (FolderScanResult group : groups) {
            if (null != group.entries && group.entries.size() > 0) {
                count += group.entries.size();
            }
        }

        return count;
    }

    @Override
    public int getItemCount() {
        // Loading shows three skeleton rows, plus one header row when present.
        if (loading) {
            if (hasHeader()) {
                return 4;
            } else {
                return 3;
            }
        } else {
            // One row per group, plus the header. For example, 5 groups with a header gives 6.
            return hasHeader() ? groups.size() + 1 : groups.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (loading) {
            // Type 0 is the header, type 3 a skeleton row; onCreateViewHolder and onBindViewHolder
            // branch on these same numbers.
            if (hasHeader() && position == 0) {
                return 0;
            } else {
                return 3;
            }
        } else {
            if (hasHeader()) {
                if (position == 0) {
                    return 0;
                }

                // 헤더가 있으니까 인덱스 하나 빼자.
                --position;
            }

            // A group is type 1 only if it has at least one entry and every entry's mediaType has
            // 16 in its high four bits. For example, types 16 and 21 both give 16 after the 0xf0
            // mask, so a group of those is type 1, while one type 48 entry makes it type 2. Null
            // or empty entries, or an out-of-range index, also fall to type 2.
            boolean fullImageSet = false;
            if (position >= 0 && position < groups.size()) {
                FolderScanResult group = groups.get(position);
                if (null != group.entries) {
                    fullImageSet = group.entries.size() > 0;
                    for (int i=0; i<group.entries.size(); i++) {
                        if ((((model.FileItem) group.entries.get(i)).mediaType & 0xf0) != 16) {
                            fullImageSet = false;
                            break;
                        }
                    }
                }
            }
            if (fullImageSet) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the one headerView, forcing full width and content height on it each time a
        // header holder is created.
        if (viewType == 0) {
            headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new HeaderViewHolder(headerView);
        } else if (viewType == 3) {
            // Inflated with the parent but not attached, as RecyclerView requires for item views.
            View v = inflater.inflate(R.layout.item_timeline_skeleton, parent, false);
            return new SkeletonViewHolder(v);
        } else {
            // Types 1 and 2 share the same outer row layout; ItemViewHolder adds the type-specific
            // content into its subLayout.
            View v;
            if (lightTheme) {
                v = inflater.inflate(R.layout.item_timeline_light, parent, false);
            } else {
                v = inflater.inflate(R.layout.item_timeline, parent, false);
            }
            return new ItemViewHolder(v, viewType);
        }
    }

    private void loadThumbnail(ImageView view, model.FileItem fi, int pos) {
        // The position is stored on the view before any load starts, and the same value is passed
        // to the loader.
        view.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(pos));

        // 기본 썸네일과 로딩중에 보여줄 이미지를 설정하자.
        thumbnail.setImageDrawable(view, fi.mediaType);

        // Only one of the branches below runs, keyed on the high four bits of mediaType. For
        // example, a 2,000,000-byte type 16 file fails the size test and keeps the default
        // drawable set above.
        if ((fi.mediaType & 0xf0) == 16) {
            // 타입 21과 1MB를 넘는 타입 16 파일은 로더에 넘기지 않는다.
            if (fi.mediaType != 21 && (fi.mediaType != 16 || fi.file.length() <= 1024 * 1024)) {
                Uri uri = Uri.fromFile(fi.file);
                imageLoader.displayImage(uri.toString(), view, imageOptions, pos, null);
            }
        } else if ((fi.mediaType & 0xf0) == 48) {
            // Uses fileOptions, while the 16 branch uses imageOptions.
            Uri uri = Uri.fromFile(fi.file);
            imageLoader.displayAudio(uri.toString(), view, fileOptions, pos, null);
        } else if ((fi.mediaType & 0xf0) == 64) {
            // Entries with high bits 64 are passed to the loader only when apkOptions was given to
            // the constructor; otherwise they keep the default drawable.
            if (null != apkOptions) {
                Uri uri = Uri.fromFile(fi.file);
                imageLoader.displayVideoFrame(uri.toString(), view, apkOptions, pos, null);
            }
        } else if (fi.mediaType == 35) {
            // 35 masks to 32 under 0xf0, so it is not caught by the branches above and is matched
            // by its exact value here. Any other type keeps only the default drawable.
            imageLoader.displayApkIcon(null, context.getPackageManager(), fi.path, view, imageOptions, pos, null);
        }
    }

    /**
     * Visible slots get this adapter as click and long-click listener on the image, and click
     * listener on the checkbox. Listeners are set again on every bind, since holders are reused.
     */
    private void setItemSelectable(Context context, ViewGroup thumbLayout, ImageView imageV, CheckBox selChk, boolean visible) {
        if (visible) {
            thumbLayout.setVisibility(View.VISIBLE);

            imageV.setOnClickListener(this);
            selChk.setOnClickListener(this);

            imageV.setOnLongClickListener(this);

            UIControlUtil.viewForeGroundSelector(imageV, context);
        } else {
            // INVISIBLE rather than GONE keeps the empty slot's space, so the filled thumbnails
            // keep their positions in the strip.
            thumbLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is computed from the raw adapter position, before the header shift below,
        // because getItemViewType applies that shift itself.
        int itemType = getItemViewType(position);
        if (itemType == 3 || itemType == 0) {
            // 헤더이거나 스켈레톤 이미지면 뭐 할 필요가...
            return;
        }

        // 헤더가 있으니까 인덱스 하나 빼자.
        if (hasHeader()) {
            // From here on, position is the group index and no longer the adapter position.
            --position;
        }

        // Guards against a position beyond the data, which would otherwise throw from groups.get.
        if (position >= 0 && position < groups.size()) {
            ItemViewHolder holder1 = (ItemViewHolder)holder;

            FolderScanResult group = groups.get(position);

            String dateInfo = "";
            // group.size is the value handed to RelativeTimeFormatter as the time. A size of 0 or
            // less leaves the date empty, so the row shows no date and no bar.
            if (group.size > 0) {
                Calendar cal = Calendar.getInstance();
                String dateStr = RelativeTimeFormatter.formatRelativeTime(context, group.size, cal);
                // When the previous group formats to the same text, the label is dropped so a run
                // of groups with one date shows it only on the first. The same Calendar instance
                // is used for both calls so they compare against the same current time.
                if (position > 0) {
                    FolderScanResult groupTemp = groups.get(position-1);
                    String dateStrTemp = RelativeTimeFormatter.formatRelativeTime(context, groupTemp.size, cal);
                    if (dateStr.equals(dateStrTemp)) {
                        dateStr = "";
                    }
                }
                dateInfo = dateStr;
            }
            if (StringUtils.isNotNull(dateInfo)) {
                holder1.dateView.setVisibility(View.VISIBLE);
                holder1.dateView.setText(dateInfo);
                holder1.timeBar.showBar();
            } else {
                // Both branches must set visibility, text and bar, because a recycled holder may
                // still show another group's date.
                holder1.dateView.setVisibility(View.GONE);
                holder1.dateView.setText("");
                holder1.timeBar.hideBar();
            }

            if (itemType == 1) {
                if (null != holder1.thumbLayout1) {
                    boolean chk1 = false, chk2 = false, chk3 = false, chk4 = false;
                    // For example, 2 entries give imageCount 2 and 7 entries give 4; only the
                    // first four entries of a larger group are shown.
                    int imageCount = 1;

                    if (group.entries.size() > thumbsPerRow) {
                        imageCount = thumbsPerRow + 1;
                    } else {
                        imageCount = group.entries.size();
                    }

                    // The cases fall through on purpose: case 4 fills slot 4, then runs cases 3, 2
                    // and 1, so imageCount n fills slots n down to 1. Case 0 sets no flags, so all
                    // four slots become INVISIBLE.
                    switch (imageCount) {
                        case 0:
                            break;

                        case 4:
                        {
                            chk4 = true;

                            model.FileItem fi = (model.FileItem) group.entries.get(3);
                            // fi.position records the group index so onClick can refresh just this
                            // row later.
                            fi.position = position;
                            // The load position joins the text of position + 1 with the slot
                            // index. For example, group 4, slot index 3 gives "5" + "3", parsed as
                            // 53.
                            loadThumbnail(holder1.thumbView4, fi, Integer.parseInt(String.valueOf(position+1) + 3));

                            // Tagging both the image and the checkbox with the same FileItem lets
                            // onClick and onLongClick find the entry from either view.
                            holder1.thumbView4.setTag(fi);
                            holder1.selectBox4.setTag(fi);
                            holder1.selectBox4.setChecked(fi.selected);
                        }

                        case 3:
                        {
                            chk3 = true;

                            model.FileItem fi = (model.FileItem) group.entries.get(2);
                            fi.position = position;
                            loadThumbnail(holder1.thumbView3, fi, Integer.parseInt(String.valueOf(position+1) + 2));

                            holder1.thumbView3.setTag(fi);
                            holder1.selectBox3.setTag(fi);
                            holder1.selectBox3.setChecked(fi.selected);
                        }

                        case 2:
                        {
                            chk2 = true;

                            model.FileItem fi = (model.FileItem) group.entries.get(1);
                            fi.position = position;
                            loadThumbnail(holder1.thumbView2, fi, Integer.parseInt(String.valueOf(position+1) + 1));

                            holder1.thumbView2.setTag(fi);
                            holder1.selectBox2.setTag(fi);
                            holder1.selectBox2.setChecked(fi.selected);
                        }

                        case 1:
                        {
                            chk1 = true;

                            model.FileItem fi = (model.FileItem) group.entries.get(0);
                            fi.position= position;
                            loadThumbnail(holder1.thumbView1, fi, Integer.parseInt(String.valueOf(position+1) + 0));

                            holder1.thumbView1.setTag(fi);
                            holder1.selectBox1.setTag(fi);
                            holder1.selectBox1.setChecked(fi.selected);
                        }
                    }

                    // Called for all four slots so slots filled by an earlier bind of this holder
                    // are hidden when the new group has fewer entries.
                    setItemSelectable(context, holder1.thumbLayout1, holder1.thumbView1, holder1.selectBox1, chk1);
                    setItemSelectable(context, holder1.thumbLayout2, holder1.thumbView2, holder1.selectBox2, chk2);
                    setItemSelectable(context, holder1.thumbLayout3, holder1.thumbView3, holder1.selectBox3, chk3);
                    setItemSelectable(context, holder1.thumbLayout4, holder1.thumbView4, holder1.selectBox4, chk4);
                }
            } else if (itemType == 2) {
                // 이미지가 아닌 파일이 포함된 그룹이면?

                if (null != holder1.textRow1) {
                    // Each flag records whether its row received an entry in this bind, so the
                    // rows left from a previous bind can be hidden below.
                    boolean rowUsage1 = false, rowUsage2 = false, rowUsage3 = false, rowUsage4 = false;

                    // The loop still visits entries past the fourth and sets their position, but
                    // the switch gives them no target row, so they are not drawn.
                    for (int i=0; null != group.entries && i<group.entries.size(); i++) {
                        model.FileItem fi = (model.FileItem) group.entries.get(i);
                        fi.position = position;

                        TextRowHolder target = null;
                        switch (i) {
                            case 0: target = holder1.textRow1; rowUsage1 = true; break;
                            case 1: target = holder1.textRow2; rowUsage2 = true; break;
                            case 2: target = holder1.textRow3; rowUsage3 = true; break;
                            case 3: target = holder1.textRow4; rowUsage4 = true; break;
                        }

                        // The whole row is clickable, and its checkbox is a second click target
                        // tagged with the same FileItem.
                        if (null != target) {
                            target.titleView.setText(fi.name);
                            loadThumbnail(target.iconView, fi, Integer.parseInt(String.valueOf(position+1) + String.valueOf(i)));

                            UIControlUtil.viewBackGroundSelector(target.rootView, context);
                            target.rootView.setOnClickListener(this);
                            target.rootView.setOnLongClickListener(this);

                            target.rootView.setTag(fi);

                            target.selectBox.setChecked(fi.selected);
                            target.selectBox.setTag(fi);
                            target.selectBox.setOnClickListener(this);
                        }
                    }

                    // GONE collapses unused rows, so a group with one entry shows a single row.
                    holder1.textRow1.rootView.setVisibility(rowUsage1 ? View.VISIBLE : View.GONE);
                    holder1.textRow2.rootView.setVisibility(rowUsage2 ? View.VISIBLE : View.GONE);
                    holder1.textRow3.rootView.setVisibility(rowUsage3 ? View.VISIBLE : View.GONE);
                    holder1.textRow4.rootView.setVisibility(rowUsage4 ? View.VISIBLE : View.GONE);
                }
            }

            // The title's plain tag holds the folder path, and its keyed tag holds the first
            // entry's name; onClick reads them back in that role.
            holder1.titleView.setText(group.file.getName());
            holder1.titleView.setTag(group.file.getAbsolutePath());
            // Without entries the keyed tag is not set in this bind and may still hold a value
            // from an earlier bind of this holder.
            if (null != group.entries && group.entries.size() > 0) {
                model.FileItem fi = (model.FileItem) group.entries.get(0);
                holder1.titleView.setTag(R.id.text_timeline_title, fi.name);
            }
            holder1.titleView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Title clicks are told apart by view id; every other click is expected to carry a
        // FileItem tag.
        if (view.getId() == R.id.text_timeline_title) {
            // 제목을 감싸고 있는 영역을 클릭하면...
            Object pathTag = view.getTag();
            if (null != pathTag && pathTag instanceof String) {
                String path = (String)pathTag;

                if (StringUtils.isNotNull(path)) {
                    if (null != timelineListener && null != timelineListener.get()) {
                        // The label falls back to an empty string when the keyed tag is missing or
                        // not a String.
                        Object labelTag = view.getTag(R.id.text_timeline_title);
                        String label = "";
                        if (null != labelTag && labelTag instanceof String) {
                            label = (String)labelTag;
                        }
                        ((TimelineListener)timelineListener.get()).onTitleClick(path, label);
                    }
                }
            }
        } else {
            Object obj = view.getTag();
            if (null != obj) {
                if (obj instanceof model.FileItem) {
                    model.FileItem fi = (model.FileItem)obj;

                    // A checkbox has already toggled itself, so its new checked state is copied
                    // into the entry rather than flipped. Checking any box also enters selection
                    // mode.
                    if (view instanceof CheckBox) {
                        CheckBox cb = (CheckBox) view;
                        fi.selected = cb.isChecked();

                        if (null != selectionListener && null != selectionListener.get()) {
                            SelectionListener l = (SelectionListener) selectionListener.get();
                            if (!l.isSelectionMode()) {
                                l.enterSelectionMode();
                            }

                            l.onSelectionChanged();
                        }
                    } else {
                        if (null != selectionListener && null != selectionListener.get()) {
                            SelectionListener l = (SelectionListener) selectionListener.get();
                            // In selection mode a tap on an image or row toggles the entry instead
                            // of opening it; return skips the file-open path below.
                            if (null != l && l.isSelectionMode()) {
                                fi.selected = !fi.selected;
                                if (fi.position >= 0) {
                                    // fi.position is the group index set during bind, so the
                                    // header offset is added back to get the adapter position. For
                                    // example, group 2 with a header refreshes row 3.
                                    notifyItemChanged(hasHeader() ? fi.position + 1 : fi.position);
                                } else {
                                    notifyDataSetChanged();
                                }

                                l.onSelectionChanged();

                                return;
                            }
                        }

                        // Outside selection mode, the file is reported only if it is non-null and
                        // still exists on disk.
                        if (null != timelineListener && null != timelineListener.get() && null != fi.file && fi.file.exists()) {
                            ((TimelineListener)timelineListener.get()).onFileClick(fi.file);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Only views tagged with a FileItem respond; the title view holds a String tag and returns
        // false, leaving the long press unhandled.
        Object obj = view.getTag();
        if (null != obj && obj instanceof model.FileItem) {
            model.FileItem fi = (model.FileItem)obj;
            // The flag is flipped even when the listener has been collected, in which case no
            // redraw or callback follows.
            fi.selected = !fi.selected;

            SelectionListener l = (SelectionListener)selectionListener.get();
            if (null != l) {
                if (!l.isSelectionMode()) {
                    l.enterSelectionMode();
                }
                // Redraws every row, since which row holds this entry is not looked up here.
                notifyDataSetChanged();
                l.onSelectionChanged();
            }

            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }
        return false;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // Stops the animation on skeleton rows as they leave the screen; other holders need no
        // cleanup.
        if (holder instanceof SkeletonViewHolder) {
            ((SkeletonViewHolder)holder).stopShimmer();
        }
    }

    /**
     * Owner of selection mode. The adapter asks whether the mode is on, switches it on when a
     * checkbox or long press selects something, and calls onSelectionChanged after each change.
     */
    public interface SelectionListener {
        boolean isSelectionMode();
        void enterSelectionMode();

        void onSelectionChanged();
    }

    /**
     * Receives file opens outside selection mode, and title taps with the folder path and the
     * first entry's name.
     */
    public interface TimelineListener {
        void onFileClick(File file);
        void onTitleClick(String containerPath, String title);
    }
}
