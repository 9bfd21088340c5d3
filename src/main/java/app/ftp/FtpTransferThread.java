/*
 * Runs one FTP session on its own worker thread. startSession stores the settings and starts the
 * thread, which logs in and reports a "login" result. It then sleeps on its own monitor until
 * enqueue adds a command, and processCommand handles each one in order. Transfers and deletions
 * first show a progress dialog on the UI thread and share an AtomicBoolean with the dialog's
 * callback, so a user cancel stops the loops. A dropped connection reconnects with the stored
 * settings into the last working directory, and disconnect ends the loop and closes the client.
 */
package app.ftp;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import ftp.command.BaseCommand;
import ftp.command.ChangeDirCommand;
import ftp.command.ChangeParentDirCommand;
import ftp.command.CreateFolderCommand;
import ftp.command.CurrentDirListCommand;
import ftp.command.DeleteFileArrayCommand;
import ftp.command.DownloadAndViewCommand;
import ftp.command.DownloadFileArrayCommand;
import ftp.command.FtpSettings;
import ftp.command.LoginCommand;
import ftp.command.ReconnectFtpCommand;
import ftp.command.RemoteFile;
import ftp.command.RenameCommand;
import ftp.command.UploadFileArrayCommand;

import mirenix.FolderUploader;
import mirenix.FtpDeleter;
import mirenix.FtpUploader;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.nornevio.com.enterprisedt.net.ftp.FTPException;
import org.nornevio.dialog.FtpCmdProgressDialog;
import org.nornevio.dialog.FtpDeleteProgressDialog;
import org.nornevio.exception.UserCancelException;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

import ftp.FileType;
import ftp.FtpClient;
import ftp.FtpFile;
import ftp.TransferListener;

import org.nornevio.ui.ClientCallback;
import org.nornevio.ui.CommandListener;

/**
 * Commands reach the worker only through enqueue, and enqueue drops them until the login has set
 * connected, so callers must start the session first.
 */
public class FtpTransferThread extends Thread {
    private Activity activity;
    /**
     * Package-visible so the dialog callbacks can cancel transfers. It is replaced on every
     * connect and set to null when a connect fails or closeClient runs.
     */
    FtpClient client;
    private FtpSettings config;
    /**
     * Last remote directory recorded after a command finished without a dropped connection; the
     * reconnect path changes back into it.
     */
    private String workingDir;
    /**
     * Assigned by UI-thread runnables and read or cleared on the worker thread; null whenever no
     * download or upload dialog is shown.
     */
    private FtpCmdProgressDialog progressDialog;
    private FtpDeleteProgressDialog deleteDialog;
    /**
     * ClientCallback listeners receive log text and messages; commandListeners receive command
     * results. addListener and addCommandListener skip duplicates.
     */
    private Vector listeners = new Vector();
    private Vector commandListeners = new Vector();
    /**
     * Gates enqueue. It is set after login and after each command from the client's state, and
     * cleared while a reconnect runs.
     */
    private boolean connected;
    /**
     * True from startSession until disconnect or the end of run; the loop, the reconnect path and
     * the final notifyFinished all check it.
     */
    protected boolean running = false;
    /**
     * FIFO of pending BaseCommand objects, guarded by this thread object's monitor, which is also
     * what run waits on.
     */
    protected ArrayList queue = new ArrayList();
    /**
     * True only while waitForCallback is blocked, so notifyWaiter sends a notify only when the
     * worker is waiting for a dialog.
     */
    private AtomicBoolean waiting = new AtomicBoolean(false);

    public FtpTransferThread(Activity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the command's results with the current listing. Clearing first keeps a reused
     * command from collecting old entries, and false with empty results means there was no client.
     */
    private boolean fillListing(BaseCommand command) throws IOException, ParseException, FTPException {
        command.getResults().clear();
        FtpFile[] files = listDirectory();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                command.getResults().add(files[i]);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a fresh client for every attempt, disconnecting any previous one first. On success
     * the result is the client's own connected state. On any exception the half-built client is
     * disconnected, the field is nulled and false is returned.
     */
    private boolean connect(String host, int port, String username, String password) {
        if (client != null) {
            try {
                client.disconnect();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        client = new FtpClient();
        // Runs after the new client exists, so the binary content type is applied to it instead of
        // being skipped by the null check.
        setTransferType();
        try {
            client.setRemoteHost(host);
            client.setRemotePort(port);
            client.setUserName(username);
            client.setPassword(password);
            client.setTransferListener(new FtpListener());
            client.getAdvancedSettings().setNotifyInterval(500);
            client.getAdvancedSettings().setBufferSize(1000);

            // An empty encoding becomes UTF-8 and is written back into config, so a later
            // reconnect reuses the same value.
            if (TextUtils.isEmpty(config.getEncoding())) {
                config.setEncoding("UTF-8");
            }
            client.setControlEncoding(config.getEncoding());
            client.connect();
            return client.isConnected();
        } catch (Exception e) {
            LogUtil.e(e);
            if (client != null) {
                try {
                    client.disconnect();
                } catch (Exception e2) {
                    LogUtil.e(e2);
                } finally {
                    client = null;
                }
            }
        }
        return false;
    }

    /**
     * Lists the current remote directory ("."); a null client gives null, which fillListing and
     * the reconnect path treat as a failed listing.
     */
    private FtpFile[] listDirectory() throws IOException, ParseException, FTPException {
        if (client == null) {
            return null;
        }
        FtpFile[] results = client.listFiles(".");
        for (int i = 0; i < results.length; i++) {
            System.out.println(results[i].getName());
        }
        return results;
    }

    /**
     * Sends text to every ClientCallback through onFailed, for success messages such as a finished
     * upload as well as for errors.
     */
    public void showMessage(String message) {
        for (int i = 0; i < listeners.size(); i++) {
            ClientCallback listener = (ClientCallback) listeners.get(i);
            listener.onFailed(message);
        }
    }

    /**
     * While not connected the command is dropped with no notice. Otherwise it is queued, and
     * notify wakes the worker if it is blocked in run's wait.
     */
    public void enqueue(BaseCommand command) {
        synchronized (this) {
            if (connected) {
                queue.add(command);
                notify();
            }
        }
    }

    /**
     * Skips the runnable when the activity is no longer alive. A skipped dialog runnable never
     * calls notifyWaiter, so waitForCallback then runs to its full timeout.
     */
    public final void runOnUi(Runnable r) {
        if (ActivityUtil.isAlive(activity)) {
            activity.runOnUiThread(r);
        }
    }

    public void setTransferType() {
        if (client != null) {
            try {
                client.getTransferSettings().setContentType(FileType.BINARY);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * The running guard makes a repeat call a no-op while the session lives. config must be set
     * before start because run reads it at once.
     */
    public void startSession(FtpSettings config) {
        if (running) {
            return;
        }
        this.config = config;
        running = true;
        start();
    }

    /**
     * Ends the session through disconnect, which also drops every registered listener.
     */
    public void stopSession() {
        disconnect();
    }

    /**
     * Blocks the worker on its own monitor for at most 2000 ms until notifyWaiter reports the
     * dialog is shown. If the UI runnable fires before waiting is set, no notify arrives and only
     * the timeout ends the wait. An interrupt from disconnect is caught and logged.
     */
    public synchronized void waitForCallback() {
        waiting.set(true);
        try {
            wait(2000L);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        waiting.set(false);
    }

    /**
     * Dispatches one command by its type. A FTPConnectionClosedException from any branch triggers a
     * reconnect into the last working directory; any other exception is logged and sent as a
     * status. Cancelled transfers return without notifyFinished.
     */
    @SuppressWarnings("unchecked")
    public void processCommand(BaseCommand command) {
        // Stays false unless a branch confirms success; it is the value notifyFinished reports at
        // the end.
        boolean result = false;
        try {
            if (command instanceof CurrentDirListCommand) {
                result = fillListing(command);
            } else if (command instanceof ChangeDirCommand) {
                //change directory
                ChangeDirCommand ccommand = (ChangeDirCommand) command;
                client.changeDirectory(ccommand.path);
                result = fillListing(command);
            } else if (command instanceof ChangeParentDirCommand) {
                // change to parent directory
                try {
                    client.changeToParentDirectory();
                } catch (FTPException fe) {
                    LogUtil.e(fe);
                    // When going up fails, the code checks whether the remote directory is the
                    // same path as the device's external storage directory. Only then does it
                    // change to the root; every other failure is rethrown to the outer handlers.
                    String currentDir = client.getRemoteDirectory();
                    if (StringUtils.isNotNull(currentDir)) {
                        File file = new File(currentDir);
                        if (FileUtil.isEqualsFile(file, Environment.getExternalStorageDirectory())) {
                            client.changeDirectory("/");
                        } else {
                            throw fe;
                        }
                    } else {
                        throw fe;
                    }
                }
                result = fillListing(command);
            } else if (command instanceof DownloadAndViewCommand) {
                // Closes any download or upload dialog left from an earlier command before a new
                // one is shown.
                hideProgress();
                try {
                    AtomicBoolean canceler = new AtomicBoolean(false);
                    DownloadAndViewCommand ccommand = (DownloadAndViewCommand) command;
                    long total = ccommand.size;
                    // The dialog is created on the UI thread and notifyWaiter then wakes the
                    // worker, which is blocked in waitForCallback. This makes the download start
                    // only after the dialog exists, so FtpListener can update it.
                    runOnUi(() -> {
                        progressDialog = FtpCmdProgressDialog.createAndShow(activity, 1, activity.getString(R.string.ftp_downloading),
                                "", new DownloadCallback(FtpTransferThread.this, canceler));
                        notifyWaiter();
                    });
                    waitForCallback();
                    client.downloadFile(ccommand.localPath, ccommand.remotePath, total, canceler);
                    // A cancel from the dialog returns at once, skipping the dialog hiding and
                    // notifyFinished at the end of the method.
                    if (canceler.get()) {
                        return;
                    }
                    // Success means a regular file exists at localPath plus separator plus
                    // remotePath, e.g. "/sdcard/tmp" and "a.txt" give "/sdcard/tmp/a.txt".
                    File destFile = new File(ccommand.localPath + File.separator + ccommand.remotePath);
                    if (destFile != null && destFile.exists() && destFile.isFile()) {
                        result = true;
                    } else {
                        result = false;
                    }
                } catch (UserCancelException e) {
                    LogUtil.e(e);
                } catch (Exception e) {
                    // A dropped connection is rethrown so the outer handler can reconnect; every
                    // other error is logged and shown as a download error.
                    if (e instanceof FTPConnectionClosedException) throw (FTPConnectionClosedException) e;
                    LogUtil.e(e);
                    showMessage(activity.getString(R.string.error_file_downloading));
                }
            } else if (command instanceof DownloadFileArrayCommand) {
                hideProgress();
                try {
                    AtomicBoolean canceler = new AtomicBoolean(false);
                    DownloadFileArrayCommand ccommand = (DownloadFileArrayCommand) command;
                    String destDir = ccommand.destDir;
                    // Same dialog handshake as the single download, with the destination directory
                    // shown and a MultiDownloadCallback sharing the canceler.
                    runOnUi(() -> {
                        progressDialog = FtpCmdProgressDialog.createAndShow(activity, 1, activity.getString(R.string.ftp_downloading),
                                destDir, new MultiDownloadCallback(FtpTransferThread.this, canceler));
                        notifyWaiter();
                    });
                    waitForCallback();
                    // The canceler is checked before each entry and also passed into each call, so
                    // a cancel stops the batch between entries. Entries that are neither
                    // directories nor links are skipped.
                    for (int i = 0; i < ccommand.files.size() && !canceler.get(); i++) {
                        RemoteFile file = (RemoteFile) ccommand.files.get(i);
                        if (file.isDirectory()) {
                            new FtpUploader(client, client.getConnection()).uploadDirectory(ccommand.destDir, file.getName(), canceler);
                        } else if (file.isLink()) {
                            client.downloadFile(ccommand.destDir, file.getName(), file.getSize(), canceler);
                        }
                    }
                    if (canceler.get()) {
                        return;
                    }
                    // Reached only when every entry ran with no cancel and no exception.
                    result = true;
                    showMessage(activity.getString(R.string.msg_succeed_download_file));
                } catch (UserCancelException e) {
                    LogUtil.e(e);
                } catch (Exception e) {
                    if (e instanceof FTPConnectionClosedException) throw (FTPConnectionClosedException) e;
                    LogUtil.e(e);
                    showMessage(activity.getString(R.string.error_file_downloading));
                }
            } else if (command instanceof UploadFileArrayCommand) {
                hideProgress();
                // Carries a cancel out of the inner try, so the listing refresh in finally still
                // runs before the early return.
                boolean isCanceled = false;
                try {
                    try {
                        AtomicBoolean canceler = new AtomicBoolean(false);
                        UploadFileArrayCommand ccommand = (UploadFileArrayCommand) command;
                        String destDir = ccommand.destDir;
                        // Same handshake as the downloads, with an UploadCallback sharing the
                        // canceler.
                        runOnUi(() -> {
                            progressDialog = FtpCmdProgressDialog.createAndShow(activity, 2, activity.getString(R.string.ftp_uploading),
                                    destDir, new UploadCallback(FtpTransferThread.this, canceler));
                            notifyWaiter();
                        });
                        waitForCallback();
                        for (int i = 0; i < ccommand.files.size() && !canceler.get(); i++) {
                            RemoteFile file = (RemoteFile) ccommand.files.get(i);
                            if (file.isDirectory()) {
                                new FolderUploader(client.getConnection()).uploadFolder(file.getName(), canceler);
                            } else if (file.isLink()) {
                                // The entry name is used as a local path; File.length() gives 0
                                // when that path does not exist.
                                File localFile = new File(file.getName());
                                long totalSize = localFile.length();
                                new FolderUploader(client.getConnection()).uploadFile(file.getName(), totalSize, canceler);
                            }
                        }
                        if (canceler.get()) {
                            isCanceled = true;
                        } else {
                            showMessage(activity.getString(R.string.msg_succeed_upload_file));
                        }
                    } catch (UserCancelException e) {
                        LogUtil.e(e);
                    } catch (Exception e) {
                        if (e instanceof FTPConnectionClosedException) throw (FTPConnectionClosedException) e;
                        LogUtil.e(e);
                        showMessage(activity.getString(R.string.error_file_uploading));
                    }
                } finally {
                    // The listing is refreshed even after a cancel or failure. An exception thrown
                    // by this refresh replaces whatever the inner block threw.
                    result = fillListing(command);
                }
                // a cancelled upload only refreshes the listing
                if (isCanceled) {
                    return;
                }
            } else if (command instanceof RenameCommand) {
                try {
                    RenameCommand rcommand = (RenameCommand) command;
                    // Rename and folder creation only log errors other than a dropped connection,
                    // so a failure is reported as finished with result false and no message.
                    client.rename(rcommand.oldName, rcommand.newName);
                    result = fillListing(command);
                } catch (Exception e) {
                    if (e instanceof FTPConnectionClosedException) throw (FTPConnectionClosedException) e;
                    LogUtil.e(e);
                }
            } else if (command instanceof CreateFolderCommand) {
                try {
                    CreateFolderCommand ccommand = (CreateFolderCommand) command;
                    client.createDirectory(ccommand.folderName);
                    result = fillListing(command);
                } catch (Exception e) {
                    if (e instanceof FTPConnectionClosedException) throw (FTPConnectionClosedException) e;
                    LogUtil.e(e);
                }
            } else if (command instanceof DeleteFileArrayCommand) {
                boolean isCanceled = false;
                try {
                    try {
                        // The delete dialog has its own field, so only a leftover delete dialog is
                        // closed here.
                        hideDeleteProgress();
                        AtomicBoolean canceler = new AtomicBoolean(false);
                        DeleteFileArrayCommand ccommand = (DeleteFileArrayCommand) command;
                        runOnUi(() -> {
                            deleteDialog = FtpDeleteProgressDialog.createAndShow(activity, activity.getString(R.string.menu_item_delete),
                                    new DeleteCallback(FtpTransferThread.this, canceler));
                            notifyWaiter();
                        });
                        waitForCallback();
                        for (int i = 0; i < ccommand.files.size() && !canceler.get(); i++) {
                            RemoteFile file = (RemoteFile) ccommand.files.get(i);
                            if (file.isDirectory()) {
                                // deleteDialog is read at each call, so it is still null here if
                                // the UI runnable had not run when waitForCallback timed out.
                                new FtpDeleter(client, client.getConnection()).deleteDirectory(file.getName(), deleteDialog, canceler);
                            } else if (file.isLink()) {
                                new FtpDeleter(client, client.getConnection()).deleteFile(file.getName(), deleteDialog, canceler);
                            }
                        }
                        if (canceler.get()) {
                            isCanceled = true;
                        } else {
                            showMessage(activity.getString(R.string.msg_succeed_delete_file));
                        }
                    } catch (UserCancelException e) {
                        LogUtil.e(e);
                    } catch (Exception e) {
                        if (e instanceof FTPConnectionClosedException) throw (FTPConnectionClosedException) e;
                        LogUtil.e(e);
                        showMessage(activity.getString(R.string.error_file_deleting));
                    }
                } finally {
                    result = fillListing(command);
                }
                // a cancelled deletion only refreshes the listing
                if (isCanceled) {
                    return;
                }
            } else if (command instanceof ReconnectFtpCommand) {
                // A reconnect request reuses the dropped-connection handler below by throwing its
                // exception type.
                throw new FTPConnectionClosedException("");
            }
            // Reached only when no exception escaped. It refreshes connected, which gates enqueue,
            // and records the directory a later reconnect returns to.
            connected = client.isConnected();
            workingDir = client.getRemoteDirectory();
        } catch (FTPConnectionClosedException cioe) {
            // Handles a dropped connection from any branch. If the session is already stopping it
            // returns at once. Otherwise pending commands are discarded under the lock and
            // connected is cleared, so enqueue drops new commands until the reconnect ends.
            LogUtil.e(cioe);
            notifyStatus(command.toString());
            if (!running)
                return;
            showMessage(activity.getString(R.string.ftp_reconnect_server));
            synchronized (this) {
                connected = false;
                queue.clear();
            }

            // If the reconnect fails or the session stopped meanwhile, control falls to the common
            // tail, which reports the original command with whatever result was set before the
            // exception.
            boolean ret = connect(config.getHost(), config.getPort(), config.getUsername(), config.getPassword());
            if (ret && running) {
                connected = true;
                try {
                    // The listing is reported under the new ChangeDirCommand's name instead of the
                    // original command's, and result becomes true only if the listing is non-null.
                    ChangeDirCommand ccommand = new ChangeDirCommand(workingDir);
                    client.changeDirectory(ccommand.path);
                    FtpFile[] files = listDirectory();
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            ccommand.getResults().add(files[i]);
                        }
                        result = true;
                    }
                    notifyFinished(ccommand.getName(), result, ccommand);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                // Closes the dialogs and returns here, so the original command is not reported a
                // second time.
                hideProgress();
                hideDeleteProgress();
                return;
            }
        } catch (Exception e) {
            // Any other exception is logged and the command's text sent as a status; the tail
            // below still closes the dialogs and reports the command.
            LogUtil.e(e);
            notifyStatus(command.toString());
        }
        hideProgress();
        hideDeleteProgress();
        // After disconnect no finish is reported.
        if (running) {
            notifyFinished(command.getName(), result, command);
        }
    }

    /**
     * On the main thread it dismisses directly. From the worker it posts the dismissal, which
     * runOnUi drops if the activity is no longer alive.
     */
    void hideProgress() {
        if (progressDialog != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                dismissProgress();
            } else {
                runOnUi(this::dismissProgress);
            }
        }
    }

    /**
     * Same as hideProgress, but for the delete dialog; the posted runnable reads the field again
     * when it runs.
     */
    void hideDeleteProgress() {
        if (deleteDialog != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                dismissDeleteProgress();
            } else {
                runOnUi(() -> {
                    if (deleteDialog != null) {
                        dismissDeleteProgress();
                    }
                });
            }
        }
    }

    /**
     * Duplicates are ignored, so a listener registered twice still gets each event once.
     */
    public void addListener(ClientCallback listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void addCommandListener(CommandListener listener) {
        if (!commandListeners.contains(listener))
            commandListeners.add(listener);
    }

    /**
     * Sends notify only while waitForCallback has set waiting; a call at any other time does
     * nothing.
     */
    public synchronized void notifyWaiter() {
        if (waiting.get()) {
            notify();
        }
    }

    /**
     * Closes any dialogs, then disconnects. client is nulled even if disconnect throws, so
     * isConnected and getClient report no session afterwards.
     */
    public void closeClient() {
        hideProgress();
        hideDeleteProgress();
        try {
            if (client != null) {
                client.disconnect();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            client = null;
        }
    }

    /**
     * Cancels the dialog only while it is showing and its activity is alive. The field is cleared
     * in every case, even when cancel throws.
     */
    void dismissProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing() && ActivityUtil.isAlive(activity)) {
                    progressDialog.cancel();
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            progressDialog = null;
        }
    }

    @Override
    public void run() {
        // Login runs on the worker thread, and its result is reported under the name "login"
        // before any queued command. A failed login skips the loop entirely.
        boolean loggedIn = connect(config.getHost(), config.getPort(), config.getUsername(), config.getPassword());
        connected = loggedIn;
        notifyFinished("login", loggedIn, new LoginCommand());
        // Each pass takes one command under the lock and processes it outside the lock, so enqueue
        // and disconnect never block behind a running transfer.
        while (loggedIn) {
            BaseCommand command = null;
            synchronized (this) {
                if (!running) {
                    break;
                }
                try {
                    // Waits only when the queue is empty. Enqueue's notify, disconnect's notify or
                    // an interrupt ends the wait, and an empty queue after waking just starts the
                    // next pass.
                    if (queue.isEmpty()) {
                        this.wait();
                    }
                } catch (InterruptedException e) {
                }
                if (running) {
                    if (queue.isEmpty())
                        continue;
                    command = (BaseCommand) queue.remove(0);
                } else {
                    break;
                }
            }
            if (command != null) {
                processCommand(command);
            }
        }
        // Resets state when the loop ends, so enqueue drops further commands and a later
        // startSession call is not blocked by the running guard.
        connected = false;
        running = false;
        queue.clear();
    }

    /**
     * Closes the delete dialog with dismiss only while it is showing and its activity is alive.
     * The field is cleared in every case.
     */
    void dismissDeleteProgress() {
        try {
            if (deleteDialog != null) {
                if (deleteDialog.isShowing() && ActivityUtil.isAlive(activity)) {
                    deleteDialog.dismiss();
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            deleteDialog = null;
        }
    }

    /**
     * Stops the session from any thread. running is cleared and the worker is both notified and
     * interrupted, so it leaves either kind of wait. Then transfers are cancelled, the listeners
     * are dropped so later notifications reach no one, and the client is closed.
     */
    public void disconnect() {
        try {
            synchronized (this) {
                running = false;
                queue.clear();
                this.notify();
                this.interrupt();
            }
            // A local copy keeps the null check and the cancel call on the same object, even if
            // another thread changes the field in between.
            FtpClient c = client;
            if (c != null) {
                c.cancelAllTransfers();
            }
            listeners.clear();
            commandListeners.clear();
            closeClient();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public FtpClient getClient() {
        return client;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    /**
     * Asks the client instead of the connected field, so the answer follows the client's own
     * state, including while a reconnect runs.
     */
    public boolean isConnected() {
        if (client != null) {
            return client.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Sends log text to every ClientCallback's onLogMessage; FtpListener and the error paths in
     * processCommand use it.
     */
    public void notifyStatus(String message) {
        for (int i = 0; i < listeners.size(); i++) {
            ClientCallback listener = (ClientCallback) listeners.get(i);
            listener.onLogMessage(message);
        }
    }

    /**
     * Called by run and processCommand on the worker thread, so command listeners get results off
     * the UI thread.
     */
    public void notifyFinished(String commandName, boolean result, BaseCommand command) {
        for (int i = 0; i < commandListeners.size(); i++) {
            CommandListener listener = (CommandListener) commandListeners.get(i);
            listener.onCommandFinished(commandName, result, command);
        }
    }

    /**
     * Installed on each new client in connect. It relays client events as status text and updates
     * the progress dialog when one exists; with no dialog only the text is sent.
     */
    class FtpListener implements TransferListener {
        @Override
        public void onUploadCompleted(String message, String data) {
            notifyStatus("Completed upload: " + data);
            if (progressDialog != null) {
                progressDialog.setStatusMessage(data);
            }
        }

        @Override
        public void onUploadStarted(String message, String data, long size) {
            notifyStatus("Started upload: " + data);
            if (progressDialog != null) {
                progressDialog.beginTransfer(data, size);
            }
        }

        @Override
        public void onReplyReceived(String message, String data) {
            notifyStatus("Reply received: " + data);
        }

        @Override
        public void onBytesTransferred(String message, String filename, long taken) {
            LogUtil.d("Client", "Bytes transferred=" + taken);
            if (progressDialog != null) {
                // Passes the dialog's own total back with the bytes taken so far; the last two
                // arguments are zero.
                progressDialog.updateProgress(filename, progressDialog.getTotalBytes(), taken, 0L, 0L);
            }
        }

        @Override
        public void onDownloadCompleted(String message, String data) {
            notifyStatus("Completed download: " + data);
            if (progressDialog != null) {
                progressDialog.setMessage(data);
            }
        }

        @Override
        public void onCommandSent(String message, String data) {
            LogUtil.d("Client", "Command sent: " + data);
            notifyStatus("Command sent: " + data);
        }

        @Override
        public void onDownloadStarted(String message, String data, long size) {
            notifyStatus("Started download: " + data);
            if (progressDialog != null) {
                progressDialog.beginFile(data, size);
            }
        }
    }
}
