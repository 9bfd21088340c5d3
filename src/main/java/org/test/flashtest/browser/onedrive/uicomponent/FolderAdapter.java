/*
 * Holds the state that the OneDrive adapters share: the shown items, a full item list, the current
 * path, the sort order, the folder loader and a refresh flag. Its methods change only each
 * FileItem's selected flag, either by kind (type 2 is a folder, any other type a file) or by name
 * patterns. Every selection method skips the '..' entry, so the parent link is never selected.
 * None of them notifies the view, so callers must refresh it afterwards.
 */
package org.test.flashtest.browser.onedrive.uicomponent;

import config.AppConstants;

import android.os.Build;
import android.widget.BaseAdapter;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import model.FileItem;

@RequiresApi(api = Build.VERSION_CODES.N)
public abstract class FolderAdapter extends BaseAdapter {

    /**
     * False at construction in FolderGridAdapter and set to true by its stopLoading.
     */
    protected boolean stopped;
    public ArrayList<FileItem> items;
    public ArrayList<FileItem> allItems;
    public ArrayList<FileItem> pendingItems = new ArrayList<>();
    public String pendingScrollTarget;
    public String currentPath;
    public String sortOrder;
    protected int selectedColor = AppConstants.HIGHLIGHT_COLOR;
    protected ReadFileList loadTask;
    /**
     * A pending refresh request; FolderGridAdapter.getCount consumes it and calls
     * notifyDataSetChanged once.
     */
    protected AtomicBoolean needsRefresh = new AtomicBoolean(false);

    public void selectFiles() {
        for (Iterator itr = items.iterator(); itr.hasNext(); ) {
            FileItem fi = (FileItem) itr.next();
            // A folder named '..' is the parent link and keeps its current flag.
            if (fi.type == 2 && fi.name.equals("..")) {
                continue;
            }
            if (fi.type != 2) {  // file
                fi.selected = true;
            } else {
                fi.selected = false;
            }
        }
    }

    /**
     * Selects items whose lowercased name starts with extPrefix, ends with extPostfix or contains
     * extStr, and skips empty patterns. Patterns are not lowercased here, so they must already be
     * lowercase, and none may be null. Example: extPostfix ".zip" selects "Backup.ZIP" because
     * "backup.zip" ends with it. A filter other than all, file or folder changes nothing.
     */
    public void applyFilter(String filter, String extPrefix, String extPostfix, String extStr) {
        if ("all".equals(filter)) {
            for (Iterator itr = items.iterator(); itr.hasNext(); ) {
                FileItem fi = (FileItem) itr.next();
                if (fi.type == 2 && fi.name.equals("..")) {
                    continue;
                }
                // Each item is deselected first, so the outcome is exactly the set of matches, and
                // leaving all three patterns empty deselects every candidate.
                fi.selected = false;
                if (extPrefix.length() > 0) {
                    if (fi.name.toLowerCase().startsWith(extPrefix)) {
                        fi.selected = true;
                    }
                }
                if (extPostfix.length() > 0) {
                    if (fi.name.toLowerCase().endsWith(extPostfix)) {
                        fi.selected = true;
                    }
                }
                if (extStr.length() > 0) {
                    if (fi.name.toLowerCase().contains(extStr)) {
                        fi.selected = true;
                    }
                }
            }
        } else if ("file".equals(filter)) {
            for (Iterator itr = items.iterator(); itr.hasNext(); ) {
                FileItem fi = (FileItem) itr.next();
                if (fi.type == 2 && fi.name.equals("..")) {
                    continue;
                }
                fi.selected = false;
                // In this mode folders are deselected and never tested.
                if (fi.type != 2) { // file
                    if (extPrefix.length() > 0) {
                        if (fi.name.toLowerCase().startsWith(extPrefix)) {
                            fi.selected = true;
                        }
                    }
                    if (extPostfix.length() > 0) {
                        if (fi.name.toLowerCase().endsWith(extPostfix)) {
                            fi.selected = true;
                        }
                    }
                    if (extStr.length() > 0) {
                        if (fi.name.toLowerCase().contains(extStr)) {
                            fi.selected = true;
                        }
                    }
                }
            }

        } else if ("folder".equals(filter)) {
            for (Iterator itr = items.iterator(); itr.hasNext(); ) {
                FileItem fi = (FileItem) itr.next();
                if (fi.type == 2 && fi.name.equals("..")) {
                    continue;
                }
                fi.selected = false;
                // In this mode files are deselected and never tested.
                if (fi.type == 2) {  // folder
                    if (extPrefix.length() > 0) {
                        if (fi.name.toLowerCase().startsWith(extPrefix)) {
                            fi.selected = true;
                        }
                    }
                    if (extPostfix.length() > 0) {
                        if (fi.name.toLowerCase().endsWith(extPostfix)) {
                            fi.selected = true;
                        }
                    }
                    if (extStr.length() > 0) {
                        if (fi.name.toLowerCase().contains(extStr)) {
                            fi.selected = true;
                        }
                    }
                }
            }
        }
    }

    public void selectFolders() {
        for (Iterator itr = items.iterator(); itr.hasNext(); ) {
            FileItem fi = (FileItem) itr.next();
            if (fi.type == 2 && fi.name.equals("..")) {
                continue;
            }
            if (fi.type == 2) {  // folder
                fi.selected = true;
            } else {
                fi.selected = false;
            }
        }
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh.set(needsRefresh);
    }

}
