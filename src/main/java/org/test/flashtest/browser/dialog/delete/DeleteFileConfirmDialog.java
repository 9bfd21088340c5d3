/*
 * Shows a full-screen confirmation dialog for deleting a set of paths, and reports the user's
 * choice through a ResultCallback2: true for OK, false for Cancel. classifyPaths splits the paths
 * into files and folders before the dialog is created. onCreate then builds the views and starts a
 * DeleteFileTask that holds this dialog. Background code reports back through updateItemProgress,
 * onFolderScanned and onDeleteResult, which post messages 1, 2 and 3 to a UiHandler.
 * updateTotalSize and the visibility methods touch views directly, so callers must be on the UI
 * thread.
 */
package org.test.flashtest.browser.dialog.delete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

import org.dalvero.zipperplus7v2.R;
import dialog.ResultCallback2;

public class DeleteFileConfirmDialog extends Dialog implements View.OnClickListener{

    TextView totalSizeView;
    ProgressBar totalSizeProgress;
    TextView warnMessageView;
    TextView includeMediaFileView;
    ViewSwitcher viewSwitcher;
    ProgressBar loadingBar;
    ListView deleteList;
    private Button okButton, cancelButton;
    
    FileListAdapter fileAdapter;
    /**
     * Entries whose size fields updateTotalSize sums to show the total.
     */
    ArrayList<FileItem> items;
    /**
     * The context is held weakly, and every use calls get() at that moment.
     */
    WeakReference<Context> contextRef;
    
    private String title;
    private ResultCallback2<Boolean> resultCallback;
    private boolean cancelled;
    
    LayoutInflater layoutInflater;
    
    Hashtable<String, FileItem> itemsByPath; //소속 경로에 읽어들인 실제 파일을 매핑시킨다.
    ArrayList<File> files; //삭제할 일반 파일 목록
    ArrayList<File> folders; //삭제할 폴더 목록
    
    private DeleteFileTask loadTask;
    private AlertDialog alertDialog;
    private UiHandler handler;
    long sizeTotal = 0;
    /**
     * Counts onFolderScanned calls so they can be compared against folders.size().
     */
    private long readFolderCount = 0;
    
    DeleteOperation deleteOperation;
    /**
     * Three worker slots; release stops each non-null slot and then drops the array.
     */
    DeleteWorker[] workers;
    
    public DeleteFileConfirmDialog(Context context, ResultCallback2<Boolean> rc) {
        super(context);
        // Android requires window features to be requested before content is set, so the icon
        // feature is requested here and its drawable is only assigned in onCreate.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        this.contextRef = new WeakReference<Context>(context);
        this.resultCallback = rc;
        this.cancelled = false;

        layoutInflater = (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<FileItem>();
        itemsByPath = new Hashtable<String, FileItem>();
        
        handler = new UiHandler(this);
        workers = new DeleteWorker[3];
    }

    /**
     * Classifies each path with isDirectory, so anything that is not an existing directory,
     * including a missing path, lands in files. For example, ["/a/dir", "/a/x.txt", "/gone"] gives
     * folders [dir] and files [x.txt, gone]. This must run before folder scans report, because
     * onFolderScanned reads folders.size().
     */
    public void classifyPaths(ArrayList<String> paths) {
        files = new ArrayList<File>();
        folders = new ArrayList<File>();
        for(int i=0;i<paths.size();i++) {
            File f = new File(paths.get(i));
            if(f.isDirectory())
                folders.add(f);
            else
                files.add(f);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_file_confirm_dialog);

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        initViews();
        updateWarningMessage();

        // The task starts only after initViews, so the views and adapter exist when results come
        // back.
        this.loadTask = new DeleteFileTask(this);
        loadTask.startTask((Void)null);
    }

    private void initViews() {
        totalSizeView = (TextView)findViewById(R.id.totalSizeTv);
        totalSizeProgress = (ProgressBar)findViewById(R.id.totalSizeProgress);
        warnMessageView = (TextView)findViewById(R.id.warnMessageTv);
        includeMediaFileView = (TextView)findViewById(R.id.includeMediaFileTv);
        viewSwitcher = (ViewSwitcher)findViewById(R.id.viewSiwtcher);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
        deleteList = (ListView)findViewById(R.id.deleteList);

        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        
        this.setCancelable(true);
        this.setOnCancelListener(new CancelListener(this));
        fileAdapter = new FileListAdapter(this);
        deleteList.setAdapter(fileAdapter);
        title = contextRef.get().getString(R.string.explorer_confirm_delete);
        setTitle(title);
    }

    private void updateWarningMessage() {
        StringBuffer sb = new StringBuffer(contextRef.get().getString(R.string.explorer_confirm_delete_msg) + "\n");
        // startPos is the length of the first message plus its newline, so only the second string
        // gets the colour span. For a 7-character first message and a 17-character second one, the
        // span covers [8, 25). The check skips the span when the second string is empty.
        int startPos = sb.length();
        sb.append(contextRef.get().getString(R.string.explorer_cannot_recover_del_file));
        int endPos = sb.length();

        SpannableStringBuilder ssbRegStr = new SpannableStringBuilder(sb.toString());
        if (0 < startPos && startPos < endPos) {
            ssbRegStr.setSpan( new ForegroundColorSpan(Color.parseColor("#00BFA5")), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        warnMessageView.setText(ssbRegStr);
    }

    @Override
    public void onClick(View v) {
        // Both buttons tear the dialog down before invoking the callback. release may run again
        // through onStop; every field it touches is null-checked first.
        if (okButton==v) {
            dismiss();
            release();
            if (resultCallback!=null)
                resultCallback.run(true);
        } else if (cancelButton==v) {
            dismiss();
            release();
            if (resultCallback!=null)
                resultCallback.run(false);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        release();
    }
    
    /**
     * Setting cancelled makes updateTotalSize a no-op, and removing messages 1 to 3 discards UI
     * updates already queued. Any exception during teardown is printed rather than thrown.
     */
    final void release() {
        try {
            alertDialog = null;
            cancelled = true;
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(3);
            if(loadTask!=null) {
                loadTask.stopTask();
                loadTask = null;
            }
            if(itemsByPath!=null) {
                itemsByPath.clear();
                itemsByPath = null;
            }
            if(files!=null) {
                files.clear();
                files = null;
            }
            if(folders!=null) {
                folders.clear();
                folders = null;
            }
            if(workers!=null) {
                for(int i=0;i<workers.length;i++) {
                    if(workers[i]!=null)
                        workers[i].stop();
                }
                workers = null;
            }

            if (deleteOperation!=null) {
                deleteOperation.stop();
                deleteOperation = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void updateItemProgress(File file, int worker, int workerCnt, long partSize) {
        // Looks the item up by absolute path, so a file that was never registered in itemsByPath
        // is ignored and no message is posted.
        FileItem item = itemsByPath.get(file.getAbsolutePath());
        if(item!=null) {
            item.updateProgress(partSize, worker, workerCnt);
            handler.sendEmptyMessage(1);
        }
    }
    
    public void onFolderScanned(File f) {
        readFolderCount++;
        Log.d("jdoe", "mReadFolderCnt=" + readFolderCount);
        // Uses >= rather than ==, so every scan report after the last expected folder posts
        // message 2 again. With 3 folders, the third and any later call each send it.
        if(readFolderCount>=folders.size()) {
            handler.sendEmptyMessage(2);
        }
    }

    public void onDeleteResult(boolean b) {
        // Only a successful result posts message 3; false is dropped.
        if(b) {
            handler.sendEmptyMessage(3);
        }
    }

    public void updateTotalSize() {
        // Does nothing after release or before initViews has created the adapter. Otherwise it
        // sums every item's size; for example, items of 1000 and 2500 bytes give 3500, which
        // formatFileSize renders for the label. It then refreshes the list.
        if (!cancelled && fileAdapter!=null){
            long total = 0;
            try {
                for(int i=0;i<items.size();i++) {
                    FileItem item = items.get(i);
                    total += item.size;
                }
                totalSizeView.setText(Formatter.formatFileSize(contextRef.get(), total));
                fileAdapter.notifyDataSetChanged();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void hideTotalSizeProgress() {
        totalSizeProgress.setVisibility(View.INVISIBLE);
    }

    public void showIncludeMediaFile() {
        includeMediaFileView.setVisibility(View.VISIBLE);
    }
    
}
