/*
 * Runs one FTP connection on its own thread. run connects with the stored settings, reports the
 * login, then takes commands from a queue filled by enqueueRequest and executes each one in
 * processRequest. Results go to request listeners and log or status text goes to status listeners,
 * all called on this thread. Transfers first post a progress dialog to the UI thread and wait
 * briefly for it, sharing with it an AtomicBoolean that the dialog's cancel callback sets. A lost
 * control connection triggers a reconnect that drops queued commands and reloads the last known
 * directory; shutdown stops the loop and closes the client.
 */
package app.ftp;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import ftplistener.RequestListener;
import ftplistener.StatusListener;

import ftpclient.FtpEventListener;
import ftpclient.FtpFileEntry;
import ftpclient.FtpClient;
import ftpclient.TransferType;

import org.nornevio.com.enterprisedt.net.ftp.ControlChannelIOException;
import org.nornevio.com.enterprisedt.net.ftp.FTPException;
import org.nornevio.dialog.FtpCmdProgressDialog;
import org.nornevio.dialog.FtpDeleteProgressDialog;
import org.nornevio.exception.UserCancelException;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtil;
import org.test.flashtest.util.FileNameUtil;

import app.ftp.core.ChangeDirCommand;
import app.ftp.core.ChangeParentDirCommand;
import app.ftp.core.CreateFolderCommand;
import app.ftp.core.CurrentDirListCommand;
import app.ftp.core.DeleteFileArrayCommand;
import app.ftp.core.DownloadAndViewCommand;
import app.ftp.core.DownloadFileArrayCommand;
import app.ftp.core.FileEntry;
import app.ftp.core.FtpCommand;
import app.ftp.core.LoginCommand;
import app.ftp.core.ReconnectFtpCommand;
import app.ftp.core.RenameCommand;
import app.ftp.core.SessionSettings;
import app.ftp.core.UploadFileArrayCommand;

import ftptask.DeleteTask;
import ftptask.DownloadTask;
import ftptask.UploadTask;

// Session thread, maintains one ftp client connection
// Performs an ftp command requested and notifies listeners on the result
public class FtpSessionThread extends Thread {
    /**
     * Used for strings, dialogs and UI posting; when ActivityUtils reports it inactive, UI work is
     * skipped.
     */
    private Activity activity;

    /**
     * Set from the login result and after each command; while false, enqueueRequest drops new
     * commands instead of queuing them.
     */
    private boolean connected;
    private SessionSettings connectionSettings;
    /**
     * Remote directory recorded after each command that finishes without an exception; the
     * reconnect path changes back into it.
     */
    private String currentPath;

    /**
     * Duplicates are refused on add, and shutdown empties both lists.
     */
    private Vector statusListeners = new Vector();
    private Vector requestListeners = new Vector();

    /**
     * True from startSession until shutdown or the end of run; the queue loop checks it before and
     * after each wait, and processRequest skips reporting once it is false.
     */
    protected boolean running = false;

    /**
     * Guarded by this object's monitor and taken from the front, so commands run in the order they
     * were enqueued.
     */
    protected ArrayList pendingRequests = new ArrayList();

    /**
     * True only while awaitNotify is waiting, so notifyWaiter notifies only when that wait is in
     * progress.
     */
    private AtomicBoolean waiting = new AtomicBoolean(false);
    /**
     * Built on the UI thread by the show methods and read by the session thread; each dismiss
     * method sets its field back to null.
     */
    private FtpCmdProgressDialog cmdDialog;
    private FtpDeleteProgressDialog deleteDialog;
    /**
     * Replaced by each connect and set to null when a connection attempt fails or disconnect runs;
     * package-private so the cancel callbacks can call cancelTransfer on it.
     */
    FtpClient ftpClient;

    public FtpSessionThread(Activity activity) {
        this.activity = activity;
    }

    /**
     * Listeners are called on the calling thread, for the command flow this session thread, in the
     * order they were added.
     */
    public void broadcastLog(String msg) {
        for(int i = 0; i<statusListeners.size(); i++) {
            StatusListener listener = (StatusListener)statusListeners.get(i);
            listener.onLogMessage(msg);
        }
    }

    /**
     * Each request listener receives the command object itself, so it can read the listing stored
     * in its responses.
     */
    public void broadcastResult(String command, boolean success, FtpCommand obj) {
        for(int i=0; i<requestListeners.size(); i++) {
            RequestListener listener = (RequestListener)requestListeners.get(i);
            listener.onRequestCompleted(command, success, obj);
        }
    }

    public void broadcastStatus(String msg) {
        for(int i=0; i<statusListeners.size(); i++) {
            StatusListener listener = (StatusListener)statusListeners.get(i);
            listener.onStatusMessage(msg);
        }
    }

    /**
     * Commands arriving while not connected, including during a reconnect, are discarded without
     * notice; notify wakes run if it is waiting on an empty queue.
     */
    public void enqueueRequest(FtpCommand command) {
        synchronized(this) {
            if(connected) {
                pendingRequests.add(command);
                notify();
            }
        }
    }

    /**
     * When the activity is no longer active the runnable is dropped, so a show-dialog call never
     * happens and awaitNotify ends only on its 2000 ms timeout.
     */
    public final void runOnUiThread(Runnable runnable) {
        if(ActivityUtils.isActive(activity))
            activity.runOnUiThread(runnable);
    }

    /**
     * Called by connect right after the new client is built and before it connects, so every
     * session is set to binary; errors are logged and ignored.
     */
    public void setTransferMode() {
        if(ftpClient==null)return;
        try {
            ftpClient.getTransferSettings().setTransferType(TransferType.BINARY);
        } catch(Exception e) {
            LogUtil.logError(e);
        }
    }

    @Override
    public void run() {
        // connect also replaces ftpClient and fills in a default encoding; a failed login
        // broadcasts false and skips the loop, leaving run to clear its state and end.
        boolean success = connect(connectionSettings.getHost(), connectionSettings.getPort(), connectionSettings.getUser(), connectionSettings.getPassword());
        connected = success;
        // notify listeners of login success or fail
        broadcastResult("login", success, new LoginCommand());

        FtpCommand command;
        while (success) {
            command = null;
            synchronized (this) {
                // running is tested again after the wait because shutdown sets it false and calls
                // notify to end the loop even with an empty queue.
                if(running == false) break;
                try {
                    if(pendingRequests.isEmpty())
                        wait();
                } catch (InterruptedException e) {
                }
                if(running==false) break;
                command = (FtpCommand)pendingRequests.remove(0);
            }
            // processRequest runs outside the lock, so enqueueRequest can keep adding commands
            // while one executes.
            if(command!=null)
                processRequest(command);
        }
        // Reached after shutdown or a failed login; the thread then ends.
        connected = false;
        running = false;
        pendingRequests.clear();
    }

    public void startSession(SessionSettings settings) {
        // Thread.start may be called only once per thread object; the running guard stops a second
        // start while the session is live, and a session that has ended needs a new
        // FtpSessionThread.
        if(running) return;

        connectionSettings = settings;
        running = true;
        start();
    }
    public void stopSession() {
        shutdown();
    }

    /**
     * Blocks the session thread up to 2000 ms while a show method builds its dialog on the UI
     * thread, and notifyWaiter ends it early. If the UI thread runs notifyWaiter before waiting is
     * set, no notify happens and the full timeout passes, after which the dialog field may still
     * be null.
     */
    public synchronized void awaitNotify() {
        waiting.set(true);
        try {
            wait(2000);
        } catch (Exception e) {
            LogUtil.logError(e);
        }
        waiting.set(false);
    }

    /**
     * Cancels the dialog only if it is showing and the activity is active, and clears the field in
     * finally so later calls see no dialog.
     */
    void dismissCmdDialog() {
        try {
            if(cmdDialog!=null) {
                if(cmdDialog.isShowing()) {
                    if(ActivityUtils.isActive(activity)) {
                        cmdDialog.cancel();
                    }
                }
            }
        } catch(Exception e) {
            LogUtil.logError(e);
        } finally {
            cmdDialog = null;
        }
    }

    /**
     * Follows the dismissCmdDialog pattern but calls dismiss; the field is cleared even if dismiss
     * throws.
     */
    void dismissDeleteDialog() {
        try {
            if(deleteDialog!=null) {
                if(deleteDialog.isShowing()) {
                    if(ActivityUtils.isActive(activity)) {
                        deleteDialog.dismiss();
                    }
                }
            }
        } catch(Exception e) {
            LogUtil.logError(e);
        } finally {
            deleteDialog = null;
        }
    }

    /**
     * Used by the runnable posted in hideDeleteDialog, because the field may have been cleared
     * between posting and running.
     */
    private void dismissDeleteDialogIfPresent() {
        if(deleteDialog != null) {
            dismissDeleteDialog();
        }
    }

    /**
     * Receives FtpClient events on the thread doing the transfer and forwards them as log text,
     * and to the command dialog if one exists; nothing here touches the delete dialog.
     */
    class SessionListener implements FtpEventListener {

        @Override
        public void onUploadCompleted(String name, String fname) {
            broadcastLog("Completed upload: " + fname);
            if(cmdDialog!=null) {
                cmdDialog.uploadCompleted(fname);
            }
        }

        @Override
        public void onDownloadCompleted(String path, String fileName) {
            broadcastLog("Completed download: " + fileName);
            if(cmdDialog!=null) {
                cmdDialog.downloadCompleted(fileName);
            }
        }

        @Override
        public void onUploadStarted(String name, String fname, long size) {
            broadcastLog("Started upload: " + fname);
            if(cmdDialog!=null) {
                cmdDialog.uploadStarted(fname, size);
            }
        }

        @Override
        public void onCommandSent(String path, String cmd) {
            LogUtil.logDebug("Client", "Command sent: " + cmd);
            broadcastLog("Command sent: " + cmd);
        }

        @Override
        public void onReplyReceived(String path, String response) {
            broadcastLog("Reply received: " + response);
        }

        @Override
        public void onDownloadStarted(String name, String fname, long size) {
            broadcastLog("Started download: " + fname);
            if(cmdDialog!=null) {
                cmdDialog.downloadStarted(fname, size);
            }
        }

        @Override
        public void onBytesTransferred(String name, String fname, long count) {
            LogUtil.logDebug("Client", "Bytes transferred=" + count);
            if(cmdDialog!=null) {
                // Passes the dialog's own totalSize as the total together with the running count,
                // and zero for the last two arguments.
                cmdDialog.updateProgress(fname, cmdDialog.totalSize, count, 0L, 0L);
            }
        }
    }

    /**
     * Dispatches on the command's runtime type. Each branch that changes remote state reloads the
     * listing into the command's responses, and the result is broadcast at the end unless the
     * session was stopped. A ControlChannelIOException that reaches the outer catch starts the
     * reconnect path.
     */
    public void processRequest(FtpCommand command) {
        boolean success = false;

        try {
            if (command instanceof CurrentDirListCommand) {
                success = loadListing(command);
            } else if (command instanceof ChangeDirCommand) {
                ChangeDirCommand req = (ChangeDirCommand) command;
                // changeDirectory throws on failure, so the listing is loaded only after the move
                // succeeded.
                ftpClient.changeDirectory(req.path);
                success = loadListing(command);
            } else if (command instanceof ChangeParentDirCommand) {
                ChangeParentDirCommand req = (ChangeParentDirCommand) command;
                try {
                    ftpClient.changeToParentDirectory();
                } catch(FTPException e) {
                    LogUtil.logError(e);
                    String dir = ftpClient.getCurrentDirectory();
                    if(!StringUtil.isEmpty(dir) && FileNameUtil.isUnderDirectory(new File(dir), Environment.getExternalStorageDirectory())) {
                        ftpClient.changeDirectory("/");
                    } else {
                        throw e;
                    }
                }
                success = loadListing(command);
            } else if (command instanceof DownloadAndViewCommand) {
                // Clears any dialog left from an earlier command before the new one is posted.
                hideCmdDialog();
                try {
                    AtomicBoolean cancelled = new AtomicBoolean(false);
                    DownloadAndViewCommand req = (DownloadAndViewCommand) command;
                    long size = req.size;
                    // The dialog's cancel callback and downloadFile share cancelled; awaitNotify
                    // gives the UI thread up to 2000 ms to create the dialog before the transfer
                    // starts.
                    runOnUiThread(()->showDownloadDialog(cancelled));
                    awaitNotify();

                    ftpClient.downloadFile(req.fileName, req.url, size, cancelled);
                    // A cancel returns from processRequest at once, so neither the dialog hide nor
                    // the result broadcast at the end runs for it.
                    if(cancelled.get()) {
                        return;
                    }
                    // Success is judged by a regular file existing at fileName, a separator, then
                    // url; for example fileName dl and url a.txt check dl/a.txt.
                    File f = new File(req.fileName + File.separator + req.url);
                    if(f.exists() && f.isFile()) {
                        success = true;
                    }
                } catch(UserCancelException e) {
                    LogUtil.logError(e);
                } catch(Exception e) {
                    LogUtil.logError(e);
                    broadcastStatus(activity.getString(R.string.error_file_downloading));
                }
            } else if (command instanceof DownloadFileArrayCommand) {
                hideCmdDialog();
                try {
                    AtomicBoolean cancelled = new AtomicBoolean(false);
                    DownloadFileArrayCommand req = (DownloadFileArrayCommand) command;
                    runOnUiThread(()->showFileDownloadDialog(req.destDir, cancelled));
                    awaitNotify();

                    // The flag is checked before each entry, so a cancel stops the remaining
                    // entries once the current transfer returns.
                    for(int i=0; i<req.files.size() && !cancelled.get(); i++) {
                        FileEntry entry = (FileEntry) req.files.get(i);
                        // Entries reporting isReadOnly are fetched through
                        // DownloadTask.downloadFolder, entries reporting isHidden through
                        // downloadFile with their listed size, and any other entry is skipped.
                        if(entry.isReadOnly()) {
                            new DownloadTask(ftpClient, ftpClient.getProgressMonitor()).downloadFolder(req.destDir, entry.getName(), cancelled);
                        } else if(entry.isHidden()) {
                            ftpClient.downloadFile(req.destDir, entry.getName(), entry.getSize(), cancelled);
                        }
                    }
                    if(cancelled.get()) {
                        return;
                    }
                    // Reached only when the loop ran to its end with no exception and no cancel.
                    success = true;
                    broadcastStatus(activity.getString(R.string.msg_succeed_download_file));
                } catch(UserCancelException e) {
                    LogUtil.logError(e);
                } catch(Exception e) {
                    LogUtil.logError(e);
                    broadcastStatus(activity.getString(R.string.error_file_downloading));
                }
            } else if(command instanceof UploadFileArrayCommand) {
                hideCmdDialog();
                try {
                    AtomicBoolean cancelled = new AtomicBoolean(false);
                    UploadFileArrayCommand req = (UploadFileArrayCommand)command;
                    String remoteDir = req.remoteDir;
                    runOnUiThread(()->showUploadDialog(remoteDir, cancelled));
                    awaitNotify();

                    for(int i=0; i<req.files.size() && !cancelled.get(); i++) {
                        FileEntry entry = (FileEntry) req.files.get(i);
                        // Uses the same isReadOnly and isHidden split as download, taking each
                        // entry name as the local path and the size from that local file.
                        if(entry.isReadOnly()) {
                            new UploadTask(ftpClient.getProgressMonitor()).uploadFolder(entry.getName(), cancelled);
                        } else if(entry.isHidden()) {
                            new UploadTask(ftpClient.getProgressMonitor()).uploadFile(entry.getName(), new File(entry.getName()).length(), cancelled);
                        }
                    }
                    if(cancelled.get()) {
                        return;
                    }
                    broadcastStatus(activity.getString(R.string.msg_succeed_upload_file));
                } catch(UserCancelException e) {
                    LogUtil.logError(e);
                } catch(Exception e) {
                    LogUtil.logError(e);
                    broadcastStatus(activity.getString(R.string.error_file_uploading));
                } finally {
                    // The finally block reloads the listing after success, failure or cancel, so
                    // success reports whether the listing loaded, not whether every file was
                    // uploaded; on cancel the return still runs this reload but skips the end
                    // broadcast.
                    success = loadListing(command);
                }
            } else if (command instanceof RenameCommand) {
                try {
                    RenameCommand req = (RenameCommand) command;
                    ftpClient.renameFile(req.oldName, req.newName);
                    success = loadListing(command);
                } catch(ControlChannelIOException e) {
                    throw e;
                } catch(Exception e) {
                    LogUtil.logError(e);
                }
            } else if (command instanceof CreateFolderCommand) {
                try {
                    CreateFolderCommand req = (CreateFolderCommand) command;
                    ftpClient.createDirectory(req.folderName);
                    success = loadListing(command);
                } catch(ControlChannelIOException e) {
                    throw e;
                } catch(Exception e) {
                    LogUtil.logError(e);
                }
            } else if (command instanceof DeleteFileArrayCommand) {
                try {
                    // The old delete dialog is hidden before the new one is posted. DeleteTask
                    // receives the deleteDialog field as it stands after awaitNotify, which is
                    // null if the UI thread has not created the dialog yet.
                    hideDeleteDialog();
                    AtomicBoolean cancelled = new AtomicBoolean(false);
                    DeleteFileArrayCommand req = (DeleteFileArrayCommand)command;
                    runOnUiThread(()->showDeleteDialog(cancelled));
                    awaitNotify();

                    for(int i=0; i<req.files.size() && !cancelled.get(); i++) {
                        FileEntry entry = (FileEntry) req.files.get(i);
                        if(entry.isReadOnly()) {
                            new DeleteTask(ftpClient, ftpClient.getProgressMonitor()).deleteFolder(entry.getName(), deleteDialog, cancelled);
                        } else if(entry.isHidden()) {
                            new DeleteTask(ftpClient, ftpClient.getProgressMonitor()).deleteFile(entry.getName(), deleteDialog, cancelled);
                        }
                    }
                    if(cancelled.get()) {
                        return;
                    }
                    broadcastStatus(activity.getString(R.string.msg_succeed_delete_file));
                } catch(UserCancelException e) {
                    LogUtil.logError(e);
                } catch(Exception e) {
                    LogUtil.logError(e);
                    broadcastStatus(activity.getString(R.string.error_file_deleting));
                } finally {
                    // As with upload, success reflects the listing reload run in finally.
                    success = loadListing(command);
                }
            } else if(command instanceof ReconnectFtpCommand) {
                // A reconnect request is served by throwing the same exception a lost control
                // connection raises, which sends it down the reconnect path below.
                throw new ControlChannelIOException("");
            }
            // Refreshed only when no exception escaped the branch; the reconnect path returns to
            // the recorded currentPath.
            connected = ftpClient.isConnected();
            currentPath = ftpClient.getCurrentDirectory();
        } catch (ControlChannelIOException e) {
            LogUtil.logError(e);
            broadcastLog(command.toString());
            // After shutdown no reconnect is tried and nothing is broadcast.
            if(!running) return;
            // control connection lost: reconnect and reload the current directory
            broadcastStatus(activity.getString(R.string.ftp_reconnect_server));

            // Clearing connected and the queue under the lock makes enqueueRequest drop commands
            // during the reconnect; commands queued before the loss are discarded.
            synchronized(this) {
                connected = false;
                pendingRequests.clear();
            }

            // This local variable shadows the field. The field is set true as soon as the new
            // session is up, before the directory reload.
            boolean connected = connect(connectionSettings.getHost(), connectionSettings.getPort(), connectionSettings.getUser(), connectionSettings.getPassword());
            if(connected && running) {
                this.connected = true;
                try {
                    // The restored listing is broadcast as a ChangeDirCommand under that command's
                    // name, not as the command that failed.
                    ChangeDirCommand req = new ChangeDirCommand(currentPath);
                    ftpClient.changeDirectory(req.path);
                    FtpFileEntry[] fileEntries = listCurrentDirectory();
                    if(fileEntries!=null) {
                        for (int i = 0; i < fileEntries.length; i++) {
                            req.getResponses().add(fileEntries[i]);
                        }
                        success = true;
                    }
                    broadcastResult(req.getName(), success, req);
                } catch(Exception e1) {
                    LogUtil.logError(e1);
                }
                // On successful reconnect, the final broadcast is skipped. If reconnect fails,
                // execution falls through: dialogs are hidden, the command is reported as failed,
                // and connected stays false.
                hideCmdDialog();
                hideDeleteDialog();
                return;
            }
        } catch(Exception e) {
            // Any other failure is logged with the command text, and the command is reported with
            // whatever success held when the exception was thrown.
            LogUtil.logError(e);
            broadcastLog(command.toString());
        }
        hideCmdDialog();
        hideDeleteDialog();
        // Listeners get no result once shutdown has set running false.
        if(running) {
            broadcastResult(command.getName(), success, command);
        }
    }

    private void showDownloadDialog(AtomicBoolean cancelled) {
        // Runs on the UI thread: it creates the command dialog with a cancel callback bound to
        // this command's flag, then notifyWaiter releases the session thread blocked in
        // awaitNotify.
        cmdDialog = FtpCmdProgressDialog.create(activity, 1, activity.getString(R.string.ftp_downloading), "", new DownloadCancelCallback(this, cancelled));
        notifyWaiter();
    }

    private void showDeleteDialog(AtomicBoolean cancelled) {
        // The delete dialog lives in its own field, so hideCmdDialog leaves it alone and only
        // hideDeleteDialog closes it.
        deleteDialog = FtpDeleteProgressDialog.create(activity, activity.getString(R.string.menu_item_delete), new DeleteCancelCallback(this, cancelled));
        notifyWaiter();
    }

    private void showFileDownloadDialog(String destpath, AtomicBoolean cancelled) {
        cmdDialog = FtpCmdProgressDialog.create(activity, 1, activity.getString(R.string.ftp_downloading), destpath, new FileDownloadCancelCallback(this, cancelled));
        notifyWaiter();
    }

    private void showUploadDialog(String destPath, AtomicBoolean cancelled) {
        // Passes 2 where the download dialogs pass 1, plus the remote directory as the path.
        cmdDialog = FtpCmdProgressDialog.create(activity, 2, activity.getString(R.string.ftp_uploading), destPath, new UploadCancelCallback(this, cancelled));
        notifyWaiter();
    }

    void hideCmdDialog() {
        // Dismisses directly when already on the main looper and posts the dismiss otherwise; the
        // null check skips posting when there is no dialog.
        if(cmdDialog == null) return;
        if(Looper.myLooper() == Looper.getMainLooper()) {
            dismissCmdDialog();
        } else {
            runOnUiThread(this::dismissCmdDialog);
        }
    }

    void hideDeleteDialog() {
        // The posted runnable checks for null again, since an earlier dismiss may have cleared the
        // field before it runs.
        if(deleteDialog == null) return;
        if(Looper.myLooper() == Looper.getMainLooper()) {
            dismissDeleteDialog();
        } else {
            runOnUiThread(()->this.dismissDeleteDialogIfPresent());
        }
    }

    public void addStatusListener(StatusListener statusListener) {
        // Duplicate registrations are ignored, so a listener receives each broadcast once.
        if(!statusListeners.contains(statusListener))
            statusListeners.add(statusListener);
    }

    public void addRequestListener(RequestListener requestListener) {
        if(!requestListeners.contains(requestListener))
            requestListeners.add(requestListener);
    }

    /**
     * Replaces the command's responses with the current directory listing. It returns false when
     * listCurrentDirectory returns null, as it does with no client, and listing errors propagate
     * to processRequest.
     */
    private boolean loadListing(FtpCommand command) throws IOException, ParseException, FTPException {
        command.getResponses().clear();
        FtpFileEntry[] fileEntries =  listCurrentDirectory();
        boolean success = false;
        if(fileEntries!=null) {
            for(int i=0; i<fileEntries.length; i++) {
                command.getResponses().add(fileEntries[i]);
            }
            success = true;
        }
        return success;
    }

    private boolean connect(String host, int port, String user, String password) {
        // Builds a new client on each call and closes the previous one first, so a reconnect never
        // reuses the old control connection.
        if(ftpClient!=null) {
            try {
                ftpClient.close();
            } catch(Exception e1) {
                LogUtil.logError(e1);
            }
        }
        ftpClient = new FtpClient();
        setTransferMode();
        try {
            ftpClient.setHost(host);
            ftpClient.setPort(port);
            ftpClient.setUser(user);
            ftpClient.setPassword(password);
            ftpClient.setEventListener(new SessionListener());

            // Limits of 500 ms to open the connection and 1 second per read make an unreachable
            // server fail the login quickly.
            ftpClient.getTimeouts().setConnectTimeout(500);//timeout waiting to get a connection to the ftp server
            ftpClient.getTimeouts().setReadTimeout(1 * 1000);//timeout for reading data.

            // The default is written back into the shared settings, so later reconnects use the
            // same encoding.
            if(TextUtils.isEmpty(connectionSettings.getEncoding())) {
                connectionSettings.setEncoding("UTF-8");
            }
            ftpClient.setControlEncoding(connectionSettings.getEncoding());

            ftpClient.connect();
            if(!ftpClient.isConnected()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            LogUtil.logError(e);
            if(ftpClient!=null) {
                try {
                    ftpClient.close();
                } catch(Exception e1) {
                    LogUtil.logError(e1);
                } finally {
                    ftpClient = null;
                }
            }
        }
        return false;
    }

    public void disconnect() {
        // hide progress dialog first
        hideCmdDialog();
        hideDeleteDialog();
        try {
            if (ftpClient != null) {
                ftpClient.close();
            }
        } catch (Exception e) {
            LogUtil.logError(e);
        } finally {
            ftpClient = null;
        }
    }

    public FtpClient getClient() {
        return ftpClient;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Reads the live client state instead of the connected field.
     */
    public boolean isConnected() {
        if(ftpClient!=null)
            return ftpClient.isConnected();
        else
            return false;
    }

    /**
     * Notifies only while awaitNotify is waiting; otherwise the call does nothing.
     */
    public synchronized void notifyWaiter() {
        if(waiting.get()) {
            notify();
        }
    }

    private FtpFileEntry[] listCurrentDirectory() throws IOException, ParseException, FTPException {
        if(ftpClient==null) return null;
        // Lists the current directory through the path "." and also prints each name to standard
        // output.
        FtpFileEntry[] files = ftpClient.listFiles(".");
        for(int i=0;i<files.length;i++)
            System.out.println(files[i].getName());
        return files;
    }

    /**
     * Setting running false and notifying under the lock ends the queue wait in run, and the
     * interrupt also breaks an awaitNotify wait, which logs the exception. ftpClient is read once
     * into a local so the null check and cancelTransfer see the same client. Listeners are cleared
     * before disconnect, so no further messages or results go out through these lists.
     */
    public void shutdown() {
        try {
            synchronized (this) {
                running = false;
                pendingRequests.clear();
                notify();
                this.interrupt();
            }
            FtpClient client = ftpClient;
            if(client != null) {
                client.cancelTransfer();
            }
            statusListeners.clear();
            requestListeners.clear();
            disconnect();
        } catch(Exception e) {
            LogUtil.logError(e);
        }
    }

}
