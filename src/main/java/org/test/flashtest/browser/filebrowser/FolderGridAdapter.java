/*
 * Grid adapter for the file browser. The constructor checks the directory, adds a ".." item unless
 * it is the activity's root folder, and starts a ReadFileList task given the activity's grid view
 * and this adapter. getView recycles cells through ItemViewHolder and fills missing item info on
 * demand. It then picks the background, icon, thumbnail loader and selection overlay from each
 * FileItem's flags and types. Thumbnails are requested from the activity's image loader with the
 * cell position as tag and argument.
 */
package org.test.flashtest.browser.filebrowser;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;

import app.view.ItemViewHolder;

import model.FileItem;

public class FolderGridAdapter extends FolderAdapter
{
  private final FileBrowserActivity activity;
  
  public FolderGridAdapter(FileBrowserActivity activity, File currentDir, File top, boolean rootFolder)
  {
    super(activity);
    this.activity = activity;
    if (top != null)
    {
      // With a null top, isFileMode keeps its default of false.
      this.isFileMode = top.isFile();
    }
    stopped = false;
    // 150 is only the starting capacity; the lists grow as needed.
    items = new ArrayList(150);
    selectedNames = new ArrayList(150);
    LogUtil.v("FileBrowserActivity", "showDirectory( " + currentDir + " )");
    this.currentDir = currentDir;
    this.parentDir = top;

    // Sanity check
    if (!this.currentDir.exists())
    {
      LogUtil.w("FileBrowserActivity", "Attepted traversing to non-existing path: " + currentDir);
      // Returning here leaves items empty and starts no reading task, so the grid stays blank.
      return;
    }

    if (!this.currentDir.isDirectory())
    {
      LogUtil.w("FileBrowserActivity", "Attempted traversing to non-directory path: " + currentDir);
      return;
    }

    if (!(activity.rootFolder.equals(this.currentDir)))
    {
      // The parent link points at the parent directory. It is marked info-filled so getView skips
      // FileUtil filling, and flagged isParentLink so the new mark ignores it.
      FileItem f = new FileItem(this.currentDir.getParentFile(), 2, 0, true, "..");
      f.infoFilled = true;
      f.isParentLink = true;
      items.add(f);
    }

    readFileListTask = new ReadFileList(activity, activity.gridView, this, false, rootFolder);
    readFileListTask.startTask((Void) null);

  }

  @Override
  public int getCount()
  {
    // Consumes the refresh flag: the first call after reset or setItems clears it and notifies,
    // and later calls only return the size.
    if (needsRefresh.get())
    {
      needsRefresh.set(false);
      notifyDataSetChanged();
    }
    return items.size();
  }

  @Override
  public Object getItem(int position)
  {
    // Out-of-range positions yield null, and getView then returns the cell unchanged.
    if (items == null || items.size() <= position || position < 0)
    {
      return null;
    }
    return items.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View v = convertView;
    ItemViewHolder holder = null;
    // New cell: the layout is chosen by theme and its child views are looked up once and cached in
    // the holder.
    if (convertView == null)
    {
      if (activity.lightTheme)     
        v = (RelativeLayout) activity.layoutInflater.inflate(R.layout.file_browser_grid_item_light, parent, false);
      else    
      v = (RelativeLayout) activity.layoutInflater.inflate(R.layout.file_browser_grid_item, parent, false);

      holder = new ItemViewHolder();
      holder.root = v;
      holder.icon = (ImageView) v.findViewById(R.id.folderIcon);
      holder.nameView = (TextView) v.findViewById(R.id.folderName);
      holder.badge = (ImageView) v.findViewById(R.id.file_selchk);
      holder.thumbnail = (ImageView) v.findViewById(R.id.newMarkIv);
      v.setTag(holder);
    }
    else
    {
      v = (RelativeLayout) convertView;
      holder = (ItemViewHolder) v.getTag();
    }

    FileItem item = (FileItem) getItem(position);
    if (item == null)
      return v;

    // Records the cell position on the item so the item knows where it is shown.
    item.position = position;
    if (!item.infoFilled)
    {
      // Items are filled lazily on first display, using the activity's sort order.
      FileUtil.fillItemfoForViewing(activity, item, false, activity.sortOrder);
    }

    if (item.selected)
    {
      v.setBackgroundColor(backgroundColor);
    }
    else if (item.dimmed)
    {
      if (activity.lightTheme)     
        v.setBackgroundColor(Color.LTGRAY);
   else
      v.setBackgroundColor(Color.GRAY);
    }
    else
    {
      // Clears the background only when one exists, so a recycled cell loses an earlier highlight.
      if (v.getBackground() != null)
      {
        v.setBackgroundDrawable(null);
      }
    }

    // Set the single text element, the label
    holder.nameView.setText(item.displayName);

    // Set required tags for the ImageLoader.
    holder.icon.setTag(Integer.valueOf(position));
    holder.icon.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

    // Set the icon according to file type.
    if (item.type == 1)
    {
      activity.thumbNailer.setImageDrawable(holder.icon, item.mediaType);
      // The high nibble groups media types: for example 21 & 0xf0 = 16, so 21 falls in the same
      // branch as 16 and is then excluded from loading.
      int type = item.mediaType & 0xf0;
      if (type == 16)
      {
        if (item.thumbnail != null)
        {
          holder.icon.setImageBitmap(item.thumbnail);
        }
        // Icon 21 and plain images larger than 1 MB get no thumbnail.
        else if (item.mediaType != 21 && (item.mediaType != 16 || item.file.length() <= (1024 * 1024)))
        {
          Uri uri = Uri.fromFile(item.file);
          activity.imageLoader.displayImage(uri.toString(), holder.icon, activity.displayImageOptions, position, null);
        }
      }
      else if (type == 48)
      {
        if (item.thumbnail != null)
        {
          holder.icon.setImageBitmap(item.thumbnail);
        }
        else
        {
          Uri uri = Uri.fromFile(item.file);
          activity.imageLoader.displayAudio(uri.toString(), holder.icon, activity.iconImageOptions, position, null);
        }
      }
      else if (type == 64)
      {
        // Videos get a thumbnail only when thumbImageOptions is set. Otherwise only the drawable
        // set above remains.
        if (activity.thumbImageOptions != null)
        {
          Uri uri = Uri.fromFile(item.file);
          activity.imageLoader.displayVideoFrame(uri.toString(), holder.icon, activity.thumbImageOptions, position, null);
        }
      }
      else if (item.mediaType == 35)
      {
        // A cached APK icon is reused; otherwise the loader reads it through the package manager
        // from the item's path.
        if (item.apkIcon != null)
        {
          holder.icon.setImageDrawable(item.apkIcon);
        }
        else
        {
          activity.imageLoader.displayApkIcon(null, activity.getPackageManager(), item.path, holder.icon, activity.displayImageOptions, position, null);
        }
      }
    }
    else if (item.type == 2)
    {
      holder.icon.setImageDrawable(activity.thumbNailer.mFolderDrawable);
      // Replaces the label set earlier with one whose whole length is tinted in the activity's
      // backgroundColor.
      if (item.highlighted)
      {
        SpannableString name = new SpannableString(item.displayName);
        ForegroundColorSpan fcs = new ForegroundColorSpan(activity.backgroundColor);
        name.setSpan(fcs, 0, item.displayName.length(), 0);
        holder.nameView.setText(name);
      }
    }
    else
    {
      holder.icon.setImageDrawable(activity.thumbNailer.mUnknownDrawable);
    }

    // The new mark is updated only when FileBrowserActivity.sdkQ is set; otherwise the mark view
    // is left as it was.
    if (FileBrowserActivity.sdkQ)
    {
      updateNewMarkVisibility(holder.thumbnail, item);
    }

    if (activity.selectMode && item.selected)
    {
      holder.badge.setVisibility(ImageView.VISIBLE);
      int colorTo = ContextCompat.getColor(activity, R.color.file_selected_overlay);

      // View.setForeground exists from API 23 (M), so older devices show only the badge.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
        holder.root.setForeground(new ColorDrawable(colorTo));
      }
    }
    else
    {
      // Hides the badge and drops the overlay so a recycled cell does not keep another item's
      // selection look.
      holder.badge.setVisibility(ImageView.INVISIBLE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
        holder.root.setForeground(null);
      }
    }
    return v;
  }

  
  /**
   * Selects everything except the ".." entry.
   */
  public void selectAll()
  {
    for (FileItem f : items)
    {
      if ((f.type == 2 && f.name.equals("..")))
      {
        continue;
      }
      f.selected = true;
    }
    activity.refreshCountText();
  }

  public void deselectAll()
  {
    // Unlike selectAll, this also clears the ".." entry.
    for (FileItem f : items)
    {
      f.selected = false;
    }
    activity.refreshCountText();
  }
}
