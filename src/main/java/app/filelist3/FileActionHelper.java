/*
 * Turns a mixed list of selection objects into file actions on the activity held in activityRef:
 * sharing, deleting, copying, moving and opening a containing folder. Each action first collects
 * the paths of the items whose selected flag is set and shows a "no file selected" toast when none
 * are found. The paths are then handed to a dialog or a started activity, so the helper itself
 * moves, copies or deletes nothing. Delete results come back through the onDone runnable, which
 * runs only when the delete or trash job reports success.
 */
package app.filelist3;

import model.FileItem;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import dialog.BiCallback;
import dialog.ResultCallback2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import media.DeleteConfirmDialog;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.util.IntentUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import app.dialog.FileSendDialog;

public class FileActionHelper {

    /**
     * Held weakly so the helper does not keep a finished activity alive; the public actions return
     * early once the activity has been collected.
     */
    private WeakReference<StartPageActivity> activityRef;

    public FileActionHelper(StartPageActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void sendFiles(ArrayList<Object> selectedItems) {
        sendFilesWithMode(selectedItems, SendMode.Auto);
    }

    /**
     * Collects the selected paths and a display list of their names, then picks whether the send
     * dialog runs in send-all mode. mode can force that choice or leave it to the media types
     * found in the selection.
     */
    public void sendFilesWithMode(ArrayList<Object> selectedItems, SendMode mode) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        Context context = activityRef.get();
        final ArrayList<String> selectedImageFiles = new ArrayList<String>();
        // Heading text for the dialog body; one name per line is appended below it.
        StringBuilder fileNames = new StringBuilder(context.getString(R.string.msg_sendall_selected_files) + "\n");
        boolean hasMixedMediaType = false;
        // -1 marks "no item seen yet", so the first kept item sets the reference media type and
        // later items are compared against it.
        int mediaType = -1;
        if (selectedItems != null) {
            for (Object obj : selectedItems) {
                if (obj instanceof FileItem) {
                    FileItem fileItem = (FileItem) obj;
                    if (fileItem.selected == false) {
                        continue;
                    }

                    // Items whose mediaType equals 2 are left out of the send, so they count
                    // neither toward the empty check nor toward the mixed-type check.
                    if (fileItem.mediaType == 2) {
                        continue;
                    }

                    selectedImageFiles.add(fileItem.path);

                    // Once a second distinct mediaType is seen the flag stays true, and later
                    // items are not compared again.
                    if (!hasMixedMediaType) {
                        if (mediaType == -1) {
                            mediaType = fileItem.mediaType;
                        } else if (mediaType != fileItem.mediaType) {
                            hasMixedMediaType = true;
                        }
                    }

                    // The size is checked after the add, so names are listed for the first 199
                    // items only; with 250 selected, 199 names appear and the "...more..." marker
                    // is added below.
                    if (selectedImageFiles.size() < 200) {
                        fileNames.append(fileItem.name + "\n");
                    }
                } else if (obj instanceof model.FileItem) {
                    model.FileItem fileItem = (model.FileItem) obj;
                    if (fileItem.selected == false) {
                        continue;
                    }

                    if (fileItem.type != 1) {
                        continue;
                    }

                    selectedImageFiles.add(fileItem.path);

                    if (!hasMixedMediaType) {
                        if (mediaType == -1) {
                            mediaType = fileItem.mediaType;
                        } else if (mediaType != fileItem.mediaType) {
                            hasMixedMediaType = true;
                        }
                    }

                    if (selectedImageFiles.size() < 200) {
                        fileNames.append(fileItem.name + "\n");
                    }
                }
            }
        }

        // The empty case is reached when nothing is selected or when every selected item was
        // filtered out above.
        if (selectedImageFiles.size() == 0) {
            ToastUtil.show(context, context.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        boolean sendAll;
        switch (mode) {
            case AllType:
                sendAll = true;
                break;
            case FileExtType:
                sendAll = false;
                break;
            case Auto:
            default:
                // Auto mode sends all only when the kept items have different media types; two
                // items with mediaType 1 and 4 give true, while three items all with mediaType 1
                // give false.
                sendAll = (hasMixedMediaType && selectedImageFiles.size() > 1) ? true : false;
                break;
        }

        String title = sendAll ? context.getString(R.string.popup_menitem_sendto_all) : context.getString(R.string.popup_menitem_sendto);

        // Same 200 boundary as the name cap, so the marker appears exactly when at least one name
        // was left out.
        if (selectedImageFiles.size() >= 200) {
            fileNames.append("...more...\n");
        }

        ArrayList<File> imageFiles = new ArrayList<File>();
        for (int i = 0; i < selectedImageFiles.size(); i++) {
            imageFiles.add(new File(selectedImageFiles.get(i)));
        }
        // FileSendDialog receives File objects built from the kept paths, in selection order.
        FileSendDialog sendDialog = new FileSendDialog(context, imageFiles, sendAll);
        sendDialog.show(title, fileNames.toString());
    }

    /**
     * Asks for confirmation and then runs either a move to the trash can or a permanent delete on
     * the selected paths. onDone may be null; it runs only after a job reports success, never when
     * the user cancels.
     */
    public void deleteFiles(ArrayList<Object> selectedItems, Runnable onDone) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        // This one list is passed to the confirm dialog and the progress dialogs and is captured
        // by the callbacks, which clear it once a job finishes.
        final ArrayList<String> paths = new ArrayList<String>();
        if (selectedItems != null) {
            for (Object obj : selectedItems) {
                if (obj instanceof FileItem) {
                    FileItem fileItem = (FileItem) obj;
                    if (fileItem.selected == false) {
                        continue;
                    }

                    paths.add(fileItem.path);
                } else if (obj instanceof model.FileItem) {
                    model.FileItem fileItem = (model.FileItem) obj;
                    if (fileItem.selected == false) {
                        continue;
                    }

                    paths.add(fileItem.path);
                }
            }
        }

        if (paths.size() == 0) {
            ToastUtil.show(activityRef.get(), activityRef.get().getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        // The dialog returns two untyped values that are cast to Boolean: whether to delete at all
        // and whether to use the trash can.
        DeleteConfirmDialog delDialog = new DeleteConfirmDialog(activityRef.get(), new BiCallback() {
            @Override
            public void onResult(Object delete, Object trashcan) {
                handleResult((Boolean) delete, (Boolean) trashcan);
            }

            public void handleResult(Boolean delete, Boolean trashcan) {
                // The confirm dialog can outlive the activity, so the reference is checked again
                // before any progress dialog is opened.
                if (activityRef.get() == null) {
                    return;
                }

                // A null or false delete answer means the user cancelled, so no job starts and
                // onDone is not called.
                if (delete == null || delete.booleanValue() == false) {
                    return;
                }
                // The trash-can path needs File objects, while the permanent delete below takes
                // the path strings directly.
                if (trashcan != null && trashcan.booleanValue() == true) {
                    File[] deleteFiles = new File[paths.size()];
                    for (int i = 0; i < paths.size(); i++) {
                        deleteFiles[i] = new File(paths.get(i));
                    }
                    MoveTrashCanProgressDialog2.show(activityRef.get(), activityRef.get().getString(R.string.to_trash_job), deleteFiles, new ResultCallback2<Boolean>() {
                        @Override
                        public void run(Boolean result) {
                            if (result != null && result.booleanValue() == true) {
                                if (onDone != null) {
                                    onDone.run();
                                }
                            }
                            // The paths are cleared whether the job succeeded or not.
                            paths.clear();
                        }
                    });
                    // Returning here keeps the permanent delete below from also running after a
                    // trash-can move.
                    return;
                }


                // Permanent delete runs through CmdProgressDialog2 with command code 3 and an
                // empty message; success is reported the same way as for the trash-can job.
                CmdProgressDialog2.showProgress(activityRef.get(), 3, activityRef.get().getString(R.string.delete_job), "", paths,
                        new ResultCallback2<Boolean>() {

                            @Override
                            public void run(Boolean result) {
                                if (result != null && result.booleanValue() == true) {
                                    if (onDone != null) {
                                        onDone.run();
                                    }
                                }
                                paths.clear();
                            }
                        });

            }
        });

        // The dialog classifies the paths before it is shown, so it is built from the full
        // selection.
        delDialog.classifyPaths(paths);
        delDialog.showDialog();
    }

    /**
     * Starts FileCopyMoveActivity for the selected paths; isCopy tells it whether to copy or move.
     * destPath is passed through unchanged and may be null.
     */
    private void startCopyMove(String destPath, ArrayList<Object> selectedItems, boolean isCopy) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        Context context = activityRef.get();

        final ArrayList<String> selectedImageFiles = new ArrayList<String>();
        if (selectedItems != null) {
            for (Object obj : selectedItems) {
                if (obj instanceof FileItem) {
                    FileItem fileItem = (FileItem) obj;
                    if (fileItem.selected == false) {
                        continue;
                    }

                    selectedImageFiles.add(fileItem.path);
                } else if (obj instanceof model.FileItem) {
                    model.FileItem fileItem = (model.FileItem) obj;
                    if (fileItem.selected == false) {
                        continue;
                    }

                    selectedImageFiles.add(fileItem.path);
                }
            }
        }

        if (selectedImageFiles.size() == 0) {
            ToastUtil.show(context, context.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        final Intent copyintent = new Intent(context, FileCopyMoveActivity.class);
        copyintent.putExtra("extra_current_folder", destPath);
        // large selections go through a cache file instead of the intent extras
        if (selectedImageFiles.size() > 10) {
            String[] files = new String[selectedImageFiles.size()];
            selectedImageFiles.toArray(files);
            // With 11 or more paths the array is written to the "filecopymove_cache" file; with 10
            // or fewer it goes in the "extra_file_name_array" extra. A write failure is logged,
            // its message is toasted if present, and the activity is not started.
            try {
                IntentUtil.writeStringArrayForIntent(context, "filecopymove_cache", files);
            } catch (IOException ex) {
                LogUtil.e(ex);
                String msg = ex.getMessage();
                if (StringUtils.isNotNull(msg)) {
                    ToastUtil.show(context, msg, Toast.LENGTH_SHORT);
                }
                return;
            }
        } else {
            String[] files = new String[selectedImageFiles.size()];
            selectedImageFiles.toArray(files);
            copyintent.putExtra("extra_file_name_array", files);
        }
        // The copy/move flag is added on both branches, after the file list is in place.
        copyintent.putExtra("extra_is_copy", isCopy);
        context.startActivity(copyintent);
    }

    public void copyFiles(String destPath, ArrayList<Object> selectedItems) {
        this.startCopyMove(destPath, selectedItems, true);
    }

    public void moveFiles(String destPath, ArrayList<Object> selectedItems) {
        this.startCopyMove(destPath, selectedItems, false);
    }

    /**
     * Opens the file browser rooted at file and asks it to focus focusFileName. Nothing happens
     * when file is missing or is not a directory.
     */
    public void openFolder(File file, String focusFileName) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        if (!file.exists() || !file.isDirectory()) {
            return;
        }
        Intent filebrowser = new Intent(activityRef.get(), ScrollMain.class);

        // browserroot and startpath get the same absolute path, so the browser opens at the folder
        // it is rooted at.
        filebrowser.putExtra("browserroot", file.getAbsolutePath());
        filebrowser.putExtra("startpath", file.getAbsolutePath());
        filebrowser.putExtra("file_to_focus", focusFileName);

        activityRef.get().startActivity(filebrowser);
    }

    /**
     * AllType forces send-all, FileExtType turns it off, and Auto decides from the media types of
     * the selection.
     */
    public enum SendMode {
        Auto,
        AllType,
        FileExtType
    }

}
