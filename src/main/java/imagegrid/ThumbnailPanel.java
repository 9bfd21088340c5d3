package imagegrid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.dialog.DialogHelper2;
import app.media.ThumbnailLoader;
import cache.ThumbnailCache;
import dialog.ResultCallback2;
import model.FileItem;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.Util;

/**
 * The image viewer's thumbnail page: a grid of the folder's images, the second child of the
 * viewer's switcher. A tap marks or unmarks an image; the marked ones can be sent or deleted.
 */
public class ThumbnailPanel {

    private final Activity activity;
    private final GridView grid;
    private final GridAdapter adapter = new GridAdapter();
    private final ThumbnailLoader loader;
    private ArrayList items = new ArrayList();
    private int selectedIndex = -1;

    public ThumbnailPanel(Activity activity) {
        this.activity = activity;
        grid = new GridView(activity);
        grid.setNumColumns(GridView.AUTO_FIT);
        int cell = (int) (96 * activity.getResources().getDisplayMetrics().density);
        grid.setColumnWidth(cell);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem item = (FileItem) items.get(position);
                item.selected = !item.selected;
                adapter.notifyDataSetChanged();
            }
        });
        ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.switcher);
        if (switcher != null)
            switcher.addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loader = new ThumbnailLoader(activity);
        loader.start();
    }

    public void setItems(ArrayList items) {
        this.items = items;
        adapter.notifyDataSetChanged();
    }

    /** The image shown in the viewer, scrolled into view. */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        adapter.notifyDataSetChanged();
        if (index >= 0 && index < items.size())
            grid.setSelection(index);
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    private ArrayList<File> selectedFiles() {
        ArrayList<File> files = new ArrayList<File>();
        for (Object o : items) {
            FileItem item = (FileItem) o;
            if (item.selected && item.file != null)
                files.add(item.file);
        }
        return files;
    }

    public void shareSelected() {
        ArrayList<File> files = selectedFiles();
        if (!files.isEmpty())
            Util.sendFileToOtherApp(activity, files, "");
    }

    /** After a yes, the marked files are deleted and leave the list. */
    public void deleteSelected() {
        ArrayList<File> files = selectedFiles();
        if (files.isEmpty())
            return;
        final ArrayList<String> paths = new ArrayList<String>();
        StringBuilder sb = new StringBuilder(activity.getString(R.string.explorer_confirm_delete_msg));
        for (File f : files) {
            paths.add(f.getAbsolutePath());
            sb.append("\n").append(f.getName());
        }
        DialogHelper2.showYesNoDialog(activity, activity.getString(R.string.explorer_confirm_delete), sb.toString(), new ResultCallback2<Boolean>() {
            @Override
            public void run(Boolean confirmed) {
                if (confirmed == null || !confirmed)
                    return;
                CmdProgressDialog2.showProgress(activity, 3, activity.getString(R.string.delete_job), "", paths, new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        if (activity.isFinishing())
                            return;
                        for (int i = items.size() - 1; i >= 0; i--) {
                            FileItem item = (FileItem) items.get(i);
                            if (item.file != null && !item.file.exists())
                                items.remove(i);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    public void release() {
        try {
            loader.stop(false);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    private class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView iv;
            if (convertView == null) {
                iv = new ImageView(activity);
                int cell = grid.getColumnWidth() > 0 ? grid.getColumnWidth() : (int) (96 * activity.getResources().getDisplayMetrics().density);
                iv.setLayoutParams(new AbsListView.LayoutParams(cell, cell));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                iv = (ImageView) convertView;
            }
            iv.setTag(position);
            FileItem item = (FileItem) items.get(position);
            Bitmap b = item.file != null ? ThumbnailCache.getInstance().get(item.file.getAbsolutePath()) : null;
            iv.setImageBitmap(b);
            if (b == null && item.file != null) {
                FileItem request = new FileItem(item.file);
                request.viewRef = new WeakReference<ImageView>(iv);
                request.position = position;
                loader.enqueue(request);
            }
            // marked images are dimmed; the viewer's current image is framed
            iv.setAlpha(item.selected ? 0.5f : 1f);
            iv.setBackgroundColor(position == selectedIndex ? Color.WHITE : Color.TRANSPARENT);
            iv.setPadding(position == selectedIndex ? 4 : 0, position == selectedIndex ? 4 : 0, position == selectedIndex ? 4 : 0, position == selectedIndex ? 4 : 0);
            return iv;
        }
    }
}
