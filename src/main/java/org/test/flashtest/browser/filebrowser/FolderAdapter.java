/*
 * Holds the item list, selection state and refresh flag shared by file-browser adapters, along
 * with the selection helpers that act on that list. A subclass creates items and selectedNames and
 * starts a reading task, and reset stops those tasks, queues the release and clearing of items,
 * and raises needsRefresh. Selection methods change only each FileItem's selected flag and then
 * call the activity's refreshCountText so its counter follows. Every bulk selection here skips the
 * parent entry, a type 2 item named "..". updateNewMarkVisibility compares file times with the
 * moment the adapter was built.
 */
package org.test.flashtest.browser.filebrowser;

import config.AppConstants;

import android.view.View;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.LogUtil;

import model.FileItem;

public abstract class FolderAdapter extends BaseAdapter
{
  public boolean isFileMode;
  public File currentDir;
  public File parentDir;
  public ArrayList<FileItem> items;
  public ArrayList selectedNames;

  protected boolean stopped;
  protected int backgroundColor = AppConstants.defaultBackgroundColor;
  /**
   * Raised by reset and setItems; FolderGridAdapter.getCount reads and clears it.
   */
  protected AtomicBoolean needsRefresh = new AtomicBoolean(false);
  /**
   * Once a file-time read fails, updateNewMarkVisibility leaves new marks untouched for the rest
   * of this adapter's life.
   */
  protected boolean thumbnailsDisabled = false;
  /**
   * Reference time for the new mark, taken once in the constructor, so files changed after the
   * adapter is built never count as new.
   */
  protected long createdTime = 0;
  protected final long cacheDurationMillis= 60 * 60 * 1000; //one hour

  protected ReadFileList readFileListTask;
  protected ReadFileDepthList readFileDepthListTask;
  private final FileBrowserActivity activity;
  public FolderAdapter(FileBrowserActivity activity)
  {
    this.activity = activity;    
    this.createdTime = System.currentTimeMillis();    
  }

  public void reset(boolean clearItems)
  {
    // Raised before the tasks are stopped, so code that checks stopped sees the adapter as halted.
    stopped = true;
    if (readFileDepthListTask != null)
    {
      readFileDepthListTask.stopTask();
    }
    if (readFileListTask != null)
    {
      readFileListTask.stopTask();
    }
    if (clearItems)
    {
      // Release and clearing run on the shared task queue, so they may still be pending after
      // reset has returned and the refresh flag is already set.
      ImageViewerApp.getTaskQueue().submit(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            for (int i = 0; i < items.size(); i++)
            {
              items.get(i).release();
            }
            items.clear();
            selectedNames.clear();
          }
          catch (Exception e)
          {
            LogUtil.e(e);
          }
        }
      });
    }
    setRefreshFlag(true);
  }

  public int countSelected()
  {
    int cnt = 0;
    for (FileItem f : items)
    {
      if (f.selected)
      {
        cnt++;
      }
    }
    return cnt;
  }

  public ArrayList getSelectedItems()
  {
    ArrayList<FileItem> files = new ArrayList<FileItem>();
    for (FileItem f : items)
    {
      if (f.selected)
      {
        files.add(f);
      }
    }
    return files;
  }

  public ArrayList getSelectedFiles()
  {
    ArrayList<String> files = new ArrayList<String>();
    for (FileItem f : items)
    {
      if (f.selected)
      {
        files.add(f.path);
      }
    }
    return files;
  }

  /**
   * Selects every item that is not type 2 and clears every type 2 item except "..", whatever the
   * earlier flags were.
   */
  public void invertSelection()
  {
    for (FileItem f : items)
    {
      if ((f.type == 2 && f.name.equals("..")))
      {
        continue;
      }
      else if (f.type != 2)
      {
        f.selected = true;
      }
      else
      {
        f.selected = false;
      }
    }
    activity.refreshCountText();
  }

  /**
   * targ picks the set: "all", "file" (not type 2) or "folder" (type 2); any other value changes
   * nothing but still refreshes the count. In the file and folder branches, items outside the set
   * are cleared. Each candidate is cleared, then selected if any non-empty filter matches the
   * lowercased name: suffixes at its start, prefixes at its end, contain anywhere. For example,
   * with targ "file" and suffixes "img", "IMG_1.jpg" becomes "img_1.jpg" and is selected. The
   * filter strings themselves are not lowercased.
   */
  public void selectByFilter(String targ, String suffixes, String prefixes, String contain)
  {
    if ("all".equals(targ))
    {
      for (FileItem fh : items)
      {
        if ((fh.type == 2 && fh.name.equals("..")))
        {
          continue;
        }
        fh.selected = false;
        if (suffixes.length() > 0)
        {
          if (fh.name.toLowerCase().startsWith(suffixes))
          {
            fh.selected = true;
          }
        }
        if (prefixes.length() > 0)
        {
          if (fh.name.toLowerCase().endsWith(prefixes))
          {
            fh.selected = true;
          }
        }
        if (contain.length() > 0)
        {
          if (fh.name.toLowerCase().contains(contain))
          {
            fh.selected = true;
          }
        }
      }
    }
    else if ("file".equals(targ))
    {
      for (FileItem fh : items)
      {
        if ((fh.type == 2 && fh.name.equals("..")))
        {
          continue;
        }
        fh.selected = false;
        if (fh.type == 2)
        {
          continue;
        }
        if (suffixes.length() > 0)
        {
          if (fh.name.toLowerCase().startsWith(suffixes))
          {
            fh.selected = true;
          }
        }
        if (prefixes.length() > 0)
        {
          if (fh.name.toLowerCase().endsWith(prefixes))
          {
            fh.selected = true;
          }
        }
        if (contain.length() > 0)
        {
          if (fh.name.toLowerCase().contains(contain))
          {
            fh.selected = true;
          }
        }
      }
    }
    else if ("folder".equals(targ))
    {
      for (FileItem fh : items)
      {
        if ((fh.type == 2 && fh.name.equals("..")))
        {
          continue;
        }
        fh.selected = false;
        if (fh.type != 2)
        {
          continue;
        }
        if (suffixes.length() > 0)
        {
          if (fh.name.toLowerCase().startsWith(suffixes))
          {
            fh.selected = true;
          }
        }
        if (prefixes.length() > 0)
        {
          if (fh.name.toLowerCase().endsWith(prefixes))
          {
            fh.selected = true;
          }
        }
        if (contain.length() > 0)
        {
          if (fh.name.toLowerCase().contains(contain))
          {
            fh.selected = true;
          }
        }
      }
    }
    activity.refreshCountText();
  }

  public void selectAllFolders()
  {
    for (FileItem fh : items)
    {
      if ((fh.type == 2 && fh.name.equals("..")))
      {
        continue;
      }
      if (fh.type == 2)
      {
        fh.selected = true;
      }
      else
      {
        fh.selected = false;
      }
    }
    activity.refreshCountText();
  }

  public void setRefreshFlag(boolean refresh)
  {
    this.needsRefresh.set(refresh);
  }

  /**
   * Copies into the existing list object rather than replacing it. It notifies at once and also
   * raises needsRefresh, so the next getCount notifies again.
   */
  public void setItems(ArrayList items)
  {
    this.items.clear();
    this.items.addAll(items);
    notifyDataSetChanged();
    setRefreshFlag(true);
  }

  // Shows the new mark for files and folders modified within the last hour, hides it otherwise.
  protected void updateNewMarkVisibility(View newMark, FileItem sf)
  {
    boolean visible = false;
    if (!thumbnailsDisabled && newMark != null)
    {
      // Files and real folders qualify; the ".." parent link never shows the mark.
      if (sf.type == 1 || (sf.type == 2 && !sf.isParentLink))
      {
        try
        {
          if (sf.file != null)
          {
            // A file modified 10 minutes before creation gives age 600000, which is inside
            // 0..3600000, so it is marked. A file modified after creation gives age <= 0 and is
            // not marked.
            long age = createdTime - sf.file.lastModified();
            visible = (age > 0 && age < cacheDurationMillis);
          }
        }
        catch (Exception e)
        {
          thumbnailsDisabled = true;
          LogUtil.e(e);
        }
      }
      if (visible)
      {
        if (newMark.getVisibility() != View.VISIBLE)
        {
          newMark.setVisibility(View.VISIBLE);
        }
      }
      else if (newMark.getVisibility() == View.VISIBLE)
      {
        newMark.setVisibility(View.INVISIBLE);
      }
    }
  }

}
