/*
 * Runs an FTP session on its own worker thread for an Android activity. connectWith stores the
 * settings and starts the thread; run connects, reports the login result, then takes queued
 * commands one at a time and dispatches each by type in processCommand. Callers add work through
 * enqueueCommand, which accepts commands only while connected, and learn the outcome through the
 * registered transfer and message listeners. For transfers, the worker asks the UI thread to
 * create an FtpCmdProgressDialog and waits briefly on the client's monitor until it exists;
 * FtpEventListener then forwards session events to that dialog. A lost control connection, or an
 * AbortCommand, makes the client reconnect and return to the last known directory.
 */
package org.nornevio.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nornevio.com.enterprisedt.net.ftp.ControlChannelIOException;
import org.nornevio.com.enterprisedt.net.ftp.FTPException;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;

import dialog.ResultCallback2;
import commands.AbortCommand;
import commands.ChangeDirCommand;
import commands.ConnectionSettings;
import commands.DeleteCommand;
import commands.DownloadCommand;
import commands.DownloadFileCommand;
import commands.FileItem;
import commands.FtpCommand;
import commands.ListCommand;
import commands.LoginCommand;
import commands.MakeDirCommand;
import commands.ParentDirCommand;
import commands.RenameCommand;
import commands.UploadCommand;
import ftp.FtpSession;
import ftp.RemoteFile;
import ftp.TransferEventListener;
import ftp.TransferMode;
import icons.IconResolver;
import listeners.MessageListener;
import listeners.TransferListener;
import transfer.DirectoryDownloader;
import transfer.RemoteDeleter;
import transfer.Uploader;

/**
 * FTP client wrapper
 *
 */
public class Client extends Thread {
  /**
   * Settings supplied by connectWith and read by connect, both at login and on reconnect; an empty
   * encoding in them is replaced with UTF-8.
   */
  private ConnectionSettings connectionSettings;

  /**
   * Dialog for the running transfer, shared by the UI thread, the worker thread and
   * FtpEventListener; null when no transfer dialog is open.
   */
  private FtpCmdProgressDialog progressDialog;

  private Activity activity;

  /** FTP client */
  private FtpSession ftpClient;

  /** Callback for errors */
  private Vector messageListeners = new Vector();

  /** Callback for all transfers */
  private Vector transferListeners = new Vector();

  /** Flag to indicate if the client is running. */
  protected boolean running = false;

  /** Storage for pending commands */
  protected ArrayList pendingCommands = new ArrayList();

  /** Set while the worker thread waits for the progress dialog to be shown */
  private AtomicBoolean waiting = new AtomicBoolean(false);

  /**
   * Last remote directory reported by the session after a command; the reconnect path changes back
   * into it.
   */
  private String currentDir;

  /** Indicate if connected to the server */
  private boolean connected;

  /**
   * Create a client
   *
   * @param activity
   */
  public Client(Activity activity) {
    // Nothing connects here; connectWith must be called afterwards to supply settings and start
    // the worker thread.
    this.activity = activity;
  }

  /**
   * The close is posted to the UI thread, which owns the dialog; with no dialog open the null
   * check makes it do nothing.
   */
  private void dismissProgressDialog() {
    this.activity.runOnUiThread(new Runnable() {
      public void run() {
        synchronized (this) {
          if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
          }
        }
      }
    });
  }

  /**
   * Utlity function to fill the file listing.
   *
   * @param command
   * @throws IOException
   * @throws ParseException
   * @throws FTPException
   */
  private boolean fillListing(FtpCommand command) throws IOException, ParseException, FTPException {
    // The command's file list is cleared first, so a failed or thrown listing leaves it empty
    // instead of holding the old directory. The result is false only when no session exists;
    // listing errors propagate to processCommand.
    boolean succeed = true;

    // cache the file listing in the command
    command.getFiles().clear();
    RemoteFile[] files = listCurrentDirectory();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        command.getFiles().add(files[i]);
      }
    } else {
      succeed = false;
    }
    return succeed;
  }

  /**
   * Try to connect to the FTP server.
   *
   * @return <code>true</code> means connected to the server, <code>false</code> failed to connect to
   *         the server.
   */
  private boolean connect(String ip, int port, String id, String password) {
    // Any previous session is disconnected and a fresh FtpSession is built, so a reconnect never
    // reuses the old one; errors in that teardown are only logged.
    boolean succeed = true;
    if (ftpClient != null) {
      try {
        ftpClient.disconnect();
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
    }
    this.ftpClient = new FtpSession();
    // Called only after the new session is assigned, because setTransferType returns early while
    // ftpClient is null; it puts the session in binary mode.
    setTransferType();
    try {
      ftpClient.setHost(ip);
      ftpClient.setPort(port);
      ftpClient.setUserName(id);
      ftpClient.setPassword(password);
      ftpClient.setEventListener(new FtpEventListener());
      ftpClient.getTransferSettings().setBufferSize(500);
      ftpClient.getTransferSettings().setNotifyInterval(1000);

      // An empty encoding is set to UTF-8 and written back into the settings object, so the
      // reconnect path reuses the same value.
      if (TextUtils.isEmpty(connectionSettings.getEncoding())) {
        connectionSettings.setEncoding("UTF-8");
      }
      ftpClient.setEncoding(connectionSettings.getEncoding());

      ftpClient.connect();

      // check the connection state
      succeed = ftpClient.isConnected();

    } catch (Exception e) {
      // On any failure the session is disconnected and dropped, leaving ftpClient null;
      // listCurrentDirectory, disconnect and isConnected then treat the client as offline.
      ErrorLogger.log(e);
      succeed = false;
      if (ftpClient != null) {
        try {
          ftpClient.disconnect();
        } catch (Exception e1) {
          ErrorLogger.log(e1);
        } finally {
          ftpClient = null;
        }
      }
    }
    return succeed;
  }

  /**
   * Lists all the files in the current directory
   *
   * @throws IOException
   * @throws ParseException
   * @throws FTPException
   */
  private RemoteFile[] listCurrentDirectory() throws IOException, ParseException, FTPException {
    // Returns null when there is no session, which fillListing turns into a false result;
    // otherwise it lists "." (the server's current directory) and echoes each name to standard
    // output.
    if (ftpClient == null) {
      return null;
    }
    RemoteFile[] files = ftpClient.listFiles(".");
    for (int i = 0; i < files.length; i++) {
      System.out.println(files[i].getName());
    }

    return files;
  }

  /**
   * Called on the worker thread after it posts dialog creation. The waiting flag tells notifyUi
   * that a thread is blocked, and the 2000 ms timeout lets the transfer start even if no signal
   * ever comes.
   */
  public synchronized void waitForUi() {
    waiting.set(true);
    try {
      this.wait(2000);
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
    waiting.set(false);
  }

  /**
   * Process command
   *
   * @param command Command
   */
  public void processCommand(FtpCommand command) {
    // succeed starts false, so a command type matched by no branch below is reported as failed.
    boolean succeed = false;
    try {
      if (command instanceof ListCommand) {
        // initial listing after connection
        succeed = fillListing(command);
      } else if (command instanceof ChangeDirCommand) {
        // The directory change is followed by a fresh listing stored in the same command, which is
        // handed back to listeners through notifyFinished.
        ChangeDirCommand cd = (ChangeDirCommand) command;

        ftpClient.changeDirectory(cd.path);

        // get new listing and return command to the caller
        succeed = fillListing(command);
      } else if (command instanceof ParentDirCommand) {
        ParentDirCommand cd = (ParentDirCommand) command;
        try {
          // If moving up fails while the session sits in a directory matching this device's
          // external storage path, the session jumps to "/" instead; any other failure, or an
          // empty current directory, is rethrown to the outer handlers.
          ftpClient.changeToParentDirectory();
        } catch (FTPException e) {
          ErrorLogger.log(e);
          String dir = ftpClient.getCurrentDirectory();
          if (StringUtils.isNotEmpty(dir)) {
            if (FileUtils
                .isSamePath(new File(dir), Environment.getExternalStorageDirectory())) {
              ftpClient.changeDirectory("/");
            } else {
              throw e;
            }
          } else {
            throw e;
          }
        }
        // get new listing and return command to the caller
        succeed = fillListing(command);
      } else if (command instanceof DownloadFileCommand) {
        // Any leftover dialog is closed before a new one opens. succeed is preset to true but
        // replaced by the local file check once the download returns.
        dismissProgressDialog();
        succeed = true;
        try {
          DownloadFileCommand download = (DownloadFileCommand) command;

          final long fileSize = download.fileSize;

          // The dialog must be built on the UI thread. Its callback cancels the transfer whenever
          // it runs, and the dialog runs it on cancel and on either button click.
          activity.runOnUiThread(new Runnable() {
            public void run() {
              synchronized (this) {
                progressDialog = FtpCmdProgressDialog.create(activity, FtpCmdProgressDialog.downloadMode,
                    activity.getString(R.string.ftp_downloading), "", new ResultCallback2() {
                      public void onResult(Boolean result) {
                        try {
                          ftpClient.cancelTransfer();
                        } catch (Exception e) {
                          ErrorLogger.log(e);
                        }
                      }

                      @Override
                      public void run(Object result) {
                        onResult((Boolean) result);
                      }
                    });
                // Wakes the worker blocked in waitForUi once the dialog exists.
                notifyUi();
              }
            }
          });
          waitForUi();
          
          ftpClient.downloadFile(download.localDir, download.fileName, fileSize);

          // Success is judged on the device: the download counts only if a regular file now exists
          // at localDir plus separator plus fileName, e.g. "/sdcard/Download" and "a.txt" give
          // "/sdcard/Download/a.txt".
          File downloaded = new File(download.localDir + File.separator + download.fileName);
          succeed = downloaded.exists() && downloaded.isFile();
        } catch (Exception e) {
          ErrorLogger.log(e);
          succeed = false;
          showMessage(activity.getString(R.string.error_file_downloading));
        }
      } else if (command instanceof DownloadCommand) {
        dismissProgressDialog();
        try {
          final DownloadCommand download = (DownloadCommand) command;
          final String targetPath = download.targetDir;

          activity.runOnUiThread(new Runnable() {
            public void run() {
              synchronized (this) {
                progressDialog =
                    FtpCmdProgressDialog.create(activity, FtpCmdProgressDialog.downloadMode,
                        activity.getString(R.string.ftp_downloading), targetPath,
                        new ResultCallback2() {
                          public void onResult(Boolean result) {
                            try {
                              ftpClient.cancelTransfer();
                            } catch (Exception e) {
                              ErrorLogger.log(e);
                            }
                          }

                          @Override
                          public void run(Object result) {
                            onResult((Boolean) result);
                          }
                        });
                notifyUi();
              }
            }
          });
          waitForUi();
          // Items run in list order: directories go to DirectoryDownloader, plain files to
          // downloadFile with their listed size, and items that are neither are skipped. An
          // exception on any item stops the remaining ones and reports failure.
          for (int i = 0; i < download.items.size(); i++) {
            FileItem fci = (FileItem) download.items.get(i);
            if (fci.isDirectory()) {
              new DirectoryDownloader(this.ftpClient, this.ftpClient.getProtocolClient())
                  .download(download.targetDir, fci.getPath());
            } else if (fci.isFile()) {
              this.ftpClient.downloadFile(download.targetDir, fci.getPath(), fci.getSize());
            }
          }
          succeed = true;
          // The success message is sent only after every item has been handled.
          showMessage(activity.getString(R.string.msg_succeed_download_file));
        } catch (Exception e) {
          ErrorLogger.log(e);
          succeed = false;
          showMessage(activity.getString(R.string.error_file_downloading));
        }
      } else if (command instanceof UploadCommand) {
        dismissProgressDialog();
        try {
          final UploadCommand upload = (UploadCommand) command;
          final String targetPath = upload.targetDir;
          activity.runOnUiThread(new Runnable() {
            public void run() {
              synchronized (this) {
                progressDialog =
                    FtpCmdProgressDialog.create(activity, FtpCmdProgressDialog.uploadMode,
                        activity.getString(R.string.ftp_uploading), targetPath,
                        new ResultCallback2() {
                          public void onResult(Boolean result) {
                            try {
                              ftpClient.cancelTransfer();
                            } catch (Exception e) {
                              ErrorLogger.log(e);
                            }
                          }

                          @Override
                          public void run(Object result) {
                            onResult((Boolean) result);
                          }
                        });
                notifyUi();
              }
            }
          });
          waitForUi();
          // Each item gets its own Uploader over the session's protocol client, and a file's size
          // is read from the local file system. Failures show up only as exceptions, which end the
          // loop.
          for (int i = 0; i < upload.items.size(); i++) {
            FileItem fci = (FileItem) upload.items.get(i);
            if (fci.isDirectory()) {
              new Uploader(this.ftpClient.getProtocolClient()).uploadDirectory(fci.getPath());
            } else if (fci.isFile()) {
              new Uploader(this.ftpClient.getProtocolClient()).uploadFile(fci.getPath(),
                  new File(fci.getPath()).length());
            }
          }
          // The listing refresh decides succeed, so the caller's command comes back holding the
          // directory with the new entries.
          succeed = fillListing(command);
          showMessage(activity.getString(R.string.msg_succeed_upload_file));
        } catch (Exception e) {
          ErrorLogger.log(e);
          succeed = false;
          showMessage(activity.getString(R.string.error_file_uploading));
        }
      } else if (command instanceof DeleteCommand) {
        try {
          DeleteCommand delete = (DeleteCommand) command;
          // Same pattern as uploads: directories through deleteDirectory, files through
          // deleteFile, then a fresh listing that decides succeed.
          for (int i = 0; i < delete.items.size(); i++) {
            FileItem fci = (FileItem) delete.items.get(i);
            if (fci.isDirectory()) {
              new RemoteDeleter(this.ftpClient, this.ftpClient.getProtocolClient())
                  .deleteDirectory(fci.getPath());
            } else if (fci.isFile()) {
              new RemoteDeleter(this.ftpClient, this.ftpClient.getProtocolClient())
                  .deleteFile(fci.getPath());
            }
          }
          succeed = fillListing(command);
          showMessage(activity.getString(R.string.msg_succeed_delete_file));
        } catch (Exception e) {
          ErrorLogger.log(e);
          succeed = false;
          showMessage(activity.getString(R.string.error_file_deleting));
        }
      } else if (command instanceof AbortCommand) {
        // handled like a lost control connection
        throw new ControlChannelIOException("");
      } else if (command instanceof MakeDirCommand) {
        try {
          MakeDirCommand cd = (MakeDirCommand) command;
          // Failures here are only logged; unlike transfers, no message is shown to listeners.
          ftpClient.createDirectory(cd.dirName);
          // get new listing and return command to the caller
          succeed = fillListing(command);
        } catch (Exception e) {
          ErrorLogger.log(e);
          succeed = false;
        }
      } else if (command instanceof RenameCommand) {
        try {
          RenameCommand op = (RenameCommand) command;
          // Same as make-directory: a rename failure is logged and reported as a false result with
          // no message.
          ftpClient.rename(op.oldName, op.newName);
          // get new listing and return command to the caller
          succeed = fillListing(command);
        } catch (Exception e) {
          ErrorLogger.log(e);
          succeed = false;
        }
      }
      // Reached only when no exception escaped to the outer handlers; the refreshed currentDir is
      // the directory a later reconnect returns to.
      connected = ftpClient.isConnected();
      currentDir = ftpClient.getCurrentDirectory();
    } catch (ControlChannelIOException e) {
      // Lost control connection path, also entered on purpose by AbortCommand.
      ErrorLogger.log(e);

      // show the message
      notifyError(command.toString());

      // During closeSession running is false, so no reconnect is tried and no finish notification
      // is sent.
      if (!running) {// shutting down
        return;
      }

      // Listeners are told that a reconnect is under way before it starts.
      showMessage(activity.getString(R.string.ftp_reconnect_server));

      // blank any pending commands for the next time
      synchronized (this) {
        // Clearing connected makes enqueueCommand drop new commands until the reconnect succeeds;
        // commands already queued are discarded, not replayed on the new connection.
        connected = false;
        pendingCommands.clear();
      }

      // try to re-connect
      if (connect(connectionSettings.getHost(), connectionSettings.getPort(),
          connectionSettings.getUserName(), connectionSettings.getPassword()) && running) {
        // On success, listeners receive a new ChangeDirCommand for the saved directory in place of
        // the failed command; its result is false if the listing came back null. If the reconnect
        // fails, control falls through and the original command is reported as failed, with
        // connected left false.
        connected = true;
        try {
          // cd to current directory
          ChangeDirCommand cd = new ChangeDirCommand(currentDir);
          ftpClient.changeDirectory(cd.path);

          // get new listing and return command to the caller
          boolean result = false;
          // The listing is copied into the new command by hand, the same way fillListing does it.
          RemoteFile[] files = listCurrentDirectory();
          if (files != null) {
            for (int i = 0; i < files.length; i++) {
              cd.getFiles().add(files[i]);
            }
            result = true;
          }
          notifyFinished(cd.getName(), result, cd);
        } catch (Exception ex) {
          ErrorLogger.log(ex);
        }
        dismissProgressDialog();
        // Returning here skips the notification for the original command below.
        return;
      }

    } catch (Exception e) {
      // Any other failure is logged and reported through notifyError using the command's toString,
      // then falls through to report the command with succeed false.
      ErrorLogger.log(e);

      // show the message
      notifyError(command.toString());
    }
    dismissProgressDialog();
    if (running) {
      // Listeners hear about the command only while the client is running, so nothing is delivered
      // after closeSession.
      notifyFinished(command.getName(), succeed, command);
    }
  }

  /**
   * Add a listener which will be notified of message transfers
   *
   * @param listener The listener
   */
  public void addMessageListener(MessageListener listener) {
    // A listener registered twice is stored once, so it is called once per event.
    if (!messageListeners.contains(listener)) {
      messageListeners.add(listener);
    }

  }

  /**
   * Add a listener which will be notified of file transfers
   *
   * @param listener The listener
   */
  public void addTransferListener(TransferListener listener) {
    // Same duplicate check as for message listeners.
    if (!transferListeners.contains(listener)) {
      transferListeners.add(listener);
    }

  }

  /**
   * Signals only while waitForUi has set the flag. Both methods hold the client's monitor, so a
   * notify that arrives before the worker starts waiting is dropped and the worker waits out the 2
   * s timeout.
   */
  public synchronized void notifyUi() {
    if (waiting.get()) {
      notify();
    }
  }

  /**
   * Disconnect the FTP client
   */
  public void disconnect() {
    // Does nothing when there is no session. The finally block nulls ftpClient even when
    // disconnect throws, and any open dialog is cancelled first.
    if (ftpClient == null) {
      return;
    }
    if (progressDialog != null) {
      progressDialog.cancel();
      progressDialog = null;
    }
    try {
      ftpClient.disconnect();
    } catch (Exception e) {
      ErrorLogger.log(e);
    } finally {
      ftpClient = null;
    }
  }

  /**
   * Destroy this object.
   */
  public void closeSession() {

    try {

      // close the ftp connection on exit
      synchronized (this) {
        // running is cleared and the queue emptied under the monitor; notify and interrupt then
        // wake the worker so run's loop sees running false and exits.
        running = false;
        pendingCommands.clear();
        notify();
        this.interrupt();
      }

      // Any in-flight transfer is cancelled after the loop has been told to stop, and listeners
      // are removed before the session is closed.
      ftpClient.cancelTransfer();

      this.messageListeners.clear();
      this.transferListeners.clear();

      // disconnect the client
      disconnect();

    } catch (Exception e) {
      ErrorLogger.log(e);
    }

  }

  /**
   * Get the FTP client.
   */
  public FtpSession getFtpClientInstance() {
    // Null before a connection, after a failed connect and after disconnect.
    return this.ftpClient;
  }

  /**
   * get current directory.
   *
   * @return
   */
  public String getCurrentDir() {
    return currentDir;
  }

  /**
   * Main loop. This should run in a thread.
   */
  @Override
  public void run() {
    // The login result is always reported, success or not, with a new LoginCommand; on failure the
    // loop is skipped and the thread ends.
    boolean loggedIn =
        connect(connectionSettings.getHost(), connectionSettings.getPort(),
            connectionSettings.getUserName(), connectionSettings.getPassword());
    connected = loggedIn;
    notifyFinished("login", loggedIn, new LoginCommand());

    // then run the main client loop
    while (loggedIn) {

      // wait for data on the queue
      FtpCommand command = null;
      synchronized (this) {
        // stop running if required
        if (!running) {
          break;
        }
        try {
          // Waits only when the queue is empty; both enqueueCommand and closeSession notify.
          // running is checked again after waking because closeSession also wakes the thread.
          if (pendingCommands.isEmpty()) {// waiting for command
            this.wait();
          }
        } catch (InterruptedException e) {
          // the running flag is checked below
        }
        if (!running) {
          break;
        }
        // Commands are taken first in, first out.
        command = (FtpCommand) pendingCommands.remove(0);
      }
      if (command != null) {
        // processCommand runs outside the monitor, so enqueueCommand and closeSession can get the
        // lock during a long transfer.
        processCommand(command);
      }
    }
    // Final state after the loop ends: offline, stopped and with an empty queue, so enqueueCommand
    // accepts nothing more.
    connected = false;
    running = false;
    pendingCommands.clear();
  }

  /**
   * Get the current connection state
   *
   * @return <code>true</code> if connected, <code>false</code> otherwise.
   */
  public boolean isConnected() {
    // Asks the live session rather than the connected field, and returns false when there is no
    // session.
    if (ftpClient != null) {
      return ftpClient.isConnected();
    }
    return false;
  }

  /**
   * Notify the listeners of an error
   *
   * @param msg error message
   */
  public void notifyError(String msg) {
    // In this class it also carries the protocol trace lines from FtpEventListener, not only
    // errors.
    for (int i = 0; i < messageListeners.size(); i++) {
      MessageListener listener = (MessageListener) messageListeners.get(i);
      listener.onError(msg);
    }
  }

  /**
   * Notify the listeners of transfer completion
   *
   * @param message
   * @param result Success/fail
   */
  public void notifyFinished(String message, boolean result, FtpCommand command) {
    // Listeners run on whatever thread calls this, which is the worker thread for every call in
    // this class.
    for (int i = 0; i < transferListeners.size(); i++) {
      TransferListener listener = (TransferListener) transferListeners.get(i);
      listener.onFinished(message, result, command);
    }

  }

  /**
   * Show a message
   *
   * @param message
   */
  public void showMessage(String message) {
    for (int i = 0; i < messageListeners.size(); i++) {
      MessageListener listener = (MessageListener) messageListeners.get(i);
      listener.onMessage(message);
    }

  }

  /**
   * Commands offered while not connected (before login completes, during a lost connection, or
   * after the loop ends) are dropped without notice.
   */
  public void enqueueCommand(FtpCommand command) {
    synchronized (this) {
      if (connected) {
        pendingCommands.add(command);
        notify();
      }
    }
  }

  /**
   * Set the tranfer type for the ftp
   */
  public void setTransferType() {
    // Does nothing without a session; connect calls it on each new session.
    if (ftpClient == null) {
      return;
    }
    try {
      ftpClient.getTransferOptions().setTransferMode(TransferMode.BINARY);
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Connect to the ftp server
   */
  public void connectWith(ConnectionSettings connectionSettings) {
    // A second call while running returns at once. Because a Thread can be started only once, each
    // Client instance supports one session.
    if (running) {
      return;
    }
    this.connectionSettings = connectionSettings;
    this.start();
    running = true;
  }

  /**
   * Shortcut for {@link #closeSession()}
   */
  public void shutdown() {
    closeSession();
  }

  /**
   * FTP Progress listener
   */
  class FtpEventListener implements TransferEventListener {
    /**
     * Every session event is echoed to message listeners through notifyError, and the dialog is
     * updated only if one is open at that moment.
     */
    @Override
    public void uploadCompleted(String server, String filename) {
      notifyError("Completed upload: " + filename);
      if (progressDialog != null) {
        progressDialog.completeUpload(filename);
      }
    }

    @Override
    public void downloadCompleted(String server, String filename) {
      notifyError("Completed download: " + filename);
      if (progressDialog != null) {
        progressDialog.completeDownload(filename);
      }

    }

    @Override
    public void uploadStarted(String server, String filename, long len) {
      notifyError("Started upload: " + filename);
      if (progressDialog != null) {
        progressDialog.startUpload(filename, len);
      }
    }

    @Override
    public void commandSent(String server, String command) {
      // Commands sent are also printed to standard output.
      System.out.println("Command sent: " + command);
      notifyError("Command sent: " + command);
    }

    @Override
    public void replyReceived(String server, String reply) {
      notifyError("Reply received: " + reply);
    }

    @Override
    public void downloadStarted(String server, String filename, long len) {
      notifyError("Started download: " + filename);
      if (progressDialog != null) {
        progressDialog.startDownload(filename, len);
      }
    }

    @Override
    public void bytesTransferred(String server, String filename, long bytes) {
      // The running byte count goes to the dialog together with the currentFileSize recorded at
      // start; total and elapsed time are passed as zero.
      System.out.println("Bytes transferred=" + bytes);
      notifyError("Bytes transferred=" + bytes);
      if (progressDialog != null) {
        progressDialog.updateProgress(filename, progressDialog.currentFileSize, bytes, 0L, 0L);
      }
    }
  }// end of FtpEventListener class

  /**
   * Progress dialog for one transfer. Its progress methods can be called from any thread and post
   * their UI work to the activity. The callback given to create runs on cancel and on either
   * button.
   */
  public static class FtpCmdProgressDialog extends RoundCornerDialog implements
      View.OnClickListener, DialogInterface.OnCancelListener {

    /** mode for downloading */
    public static int downloadMode = 1;

    /** mode for uploading */
    public static int uploadMode = 2;

    private String targetPath;

    private int mode;

    private ResultCallback2 callback;

    private TextView infoText1 = null;

    private ProgressBar progressBar = null;

    private TextView infoText2 = null;

    private Button openButton = null;

    private Button cancelButton = null;

    /**
     * Built in onCreate from mode and targetPath; empty when there is no target path, which also
     * hides the file count in refreshProgress.
     */
    public String infoTitle;

    private boolean cancelRequested = false;

    private boolean completed = false;

    private String statusText = "";

    /**
     * Incremented by each startDownload or startUpload and never reset, so it counts every file
     * started during the dialog's life.
     */
    public long fileCount;

    public long totalTransferred;

    public long fileTransferred;

    /**
     * Size reported when the current file started; refreshProgress divides by it.
     */
    public long currentFileSize;

    public String currentFile;

    private boolean openResult = false;

    private boolean nightMode = false;

    private Activity activity;

    /**
     * mode, callback and targetPath are set before show() because the first show runs onCreate,
     * which reads mode and targetPath to build infoTitle.
     */
    public static FtpCmdProgressDialog create(Activity activity, int mode, String message,
        String targetPath, ResultCallback2 callback) {
      FtpCmdProgressDialog dialog = new FtpCmdProgressDialog(activity);
      dialog.setCanceledOnTouchOutside(false);
      dialog.mode = mode;
      dialog.callback = callback;
      dialog.targetPath = targetPath;
      dialog.setTitle(message);
      dialog.show();
      return dialog;
    }

    /**
     * Constructor
     *
     * @param activity
     */
    public FtpCmdProgressDialog(Activity activity) {
      super(activity);
      // The dialog listens to its own cancel events, so onCancel can pass them on to the callback.
      this.setOnCancelListener(this);
      this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      // A window feature must be requested before content is added, which is why this precedes
      // super.onCreate and setContentView.
      getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
      super.onCreate(savedInstanceState);
      setContentView(R.layout.ftp_cmd_progressbar_dialog);
      nightMode = ThemeUtils.isNightMode(getContext());
      // The icon is resolved with 0 normally and 2 in night mode.
      int resId = IconResolver.getIconRes(0);
      if (nightMode) {
        resId = IconResolver.getIconRes(2);
      }
      getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resId);

      infoText1 = (TextView) findViewById(R.id.infotext1);
      progressBar = (ProgressBar) findViewById(R.id.progress1);
      infoText2 = (TextView) findViewById(R.id.infotext2);
      openButton = (Button) findViewById(R.id.openBtn);
      openButton.setOnClickListener(this);
      // The open button starts hidden and disabled, and no code in this class shows it.
      openButton.setEnabled(false);
      openButton.setVisibility(View.GONE);
      cancelButton = (Button) findViewById(R.id.cancelBtn);
      cancelButton.setOnClickListener(this);

      // refreshProgress maps whole percent values onto this range by multiplying by ten, e.g. 37
      // percent becomes 370.
      progressBar.setMax(1000);

      // A non-empty target path gives a prefix that depends on the mode; modes other than download
      // or upload get a generic one.
      if (StringUtils.isNotEmpty(targetPath)) {
        if (this.mode == downloadMode) {
          infoTitle =
              activity.getString(R.string.ftp_download_to) + " "
                  + targetPath;
        } else if (this.mode == uploadMode) {
          infoTitle =
              activity.getString(R.string.ftp_upload_to) + " "
                  + targetPath;
        } else {
          infoTitle = activity.getString(R.string.ftp_target) + " " + targetPath;
        }
      } else {
        infoTitle = "";
      }
    }

    @Override
    protected void onStop() {
      super.onStop();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      // The callback receives null; Client's callbacks cast it to Boolean and cancel the transfer
      // whatever the value.
      if (cancelRequested) {
        cancelRequested = false;
      }
      this.callback.run(null);
    }

    @Override
    public void onClick(View v) {
      // Both buttons pass openResult to the callback, record which button was pressed in the
      // OPEN_BUTTON extra, and then dismiss the dialog.
      if (openButton == v) {
        this.callback.putExtra("OPEN_BUTTON", Boolean.valueOf(true));
        this.callback.run(this.openResult);
        dismiss();
      }
      if (cancelButton == v) {
        if (cancelRequested) {
          cancelRequested = false;
        }
        this.callback.putExtra("OPEN_BUTTON", Boolean.valueOf(false));
        this.callback.run(this.openResult);
        dismiss();
      }
    }

    /**
     * complete download
     *
     * @param filename
     */
    public void completeDownload(final String filename) {
      // Passing 10 and 10 as size and transferred fills the bar to 100 percent, since only their
      // ratio counts.
      this.currentFile = filename;
      activity.runOnUiThread(new Runnable() {
        public void run() {
          if (activity.isFinishing()) {
            return;
          }
          synchronized (this) {
            refreshProgress(10L, 10L, totalTransferred, fileCount);
          }
        }
      });

    }

    /**
     * @param filename
     * @param len
     */
    public void startDownload(final String filename, final long len) {
      // Resets the per-file counters and counts one more file before posting the refresh to the UI
      // thread; the isFinishing check stops updates once the activity is closing.
      this.currentFile = filename;
      this.currentFileSize = len;
      this.fileTransferred = 0;
      this.totalTransferred = 0;
      fileCount++;
      activity.runOnUiThread(new Runnable() {
        public void run() {
          if (activity.isFinishing()) {
            return;
          }
          synchronized (this) {
            refreshProgress(currentFileSize, fileTransferred, totalTransferred, fileCount);
          }
        }
      });
    }

    /**
     * update the current progress.
     *
     * @param filename
     * @param fileSize
     * @param transferred
     * @param total
     */
    public void updateProgress(final String filename, final long fileSize, final long transferred,
        final long total, final long elapsedTimeMills) {
      // The bar uses the currentFileSize field from the last start call, not the fileSize
      // argument.
      this.currentFile = filename;
      this.fileTransferred = transferred;
      this.totalTransferred = total;
      activity.runOnUiThread(new Runnable() {
        public void run() {
          if (activity.isFinishing()) {
            return;
          }
          synchronized (this) {
            refreshProgress(currentFileSize, fileTransferred, totalTransferred, fileCount);
          }
        }
      });
    }

    /**
     * progress[0] is the file size and progress[1] the bytes transferred; the last two values are
     * not read here.
     */
    protected void refreshProgress(Long... progress) {
      int percent = 0;
      long fileTransferred = progress[1];
      long fileSize = progress[0];

      // With a known size the percent is the ratio, e.g. 250 of 1000 bytes gives 25, shown as 250
      // out of the bar's 1000.
      if (fileSize > 0) {
        double pd = progress[1] / (double) progress[0] * 100;
        percent = (int) pd;
      } else {
        // With no size, the bytes are measured against the bar maximum of 1000 and capped at 90
        // percent, e.g. 500 bytes gives 50, while 2000 bytes gives 200, capped to 90.
        int maxProgress = progressBar.getMax();
        double pd = fileTransferred / (double) maxProgress * 100;
        percent = (int) pd;
        if (percent > 90) {
          percent = 90;
        }
      }
      progressBar.setProgress(percent * 10);

      // The text shows the fileTransferred field rather than the argument, formatted with
      // Android's file size formatter.
      String transferStr = Formatter.formatFileSize(activity, this.fileTransferred);

      String infoStr = String.format("%s (%s byte)", currentFile, transferStr);
      infoText1.setText(infoStr);

      String infoTitleText = "";
      if (StringUtils.isNotEmpty(infoTitle)) {
        // More than one file uses the plural label, otherwise the singular one, e.g. ", 3" plus
        // the plural label.
        if (fileCount > 1) {
          infoTitleText = String.format("%s, %d %s", infoTitle, fileCount,
              getContext().getString(R.string.ftp_files));
        } else {
          infoTitleText =
              String.format("%s, %d %s", infoTitle, fileCount,
                  getContext().getString(R.string.ftp_file));
        }
      }
      infoText2.setText(infoTitleText);
    }

    /**
     * @param filename
     */
    public void completeUpload(final String filename) {
      // Same as completeDownload: a 10 of 10 ratio fills the bar.
      this.currentFile = filename;
      activity.runOnUiThread(new Runnable() {
        public void run() {
          if (activity.isFinishing()) {
            return;
          }
          synchronized (this) {
            refreshProgress(10L, 10L, totalTransferred, fileCount);
          }
        }
      });
    }

    /**
     * @param filename
     * @param len
     */
    public void startUpload(String filename, long len) {
      // Mirrors startDownload: counters reset, one more file counted, refresh posted to the UI
      // thread.
      this.currentFile = filename;
      this.currentFileSize = len;
      this.fileTransferred = 0;
      this.totalTransferred = 0;
      fileCount++;

      activity.runOnUiThread(new Runnable() {
        public void run() {
          if (activity.isFinishing()) {
            return;
          }
          synchronized (this) {
            refreshProgress(currentFileSize, fileTransferred, totalTransferred, fileCount);
          }
        }
      });
    }

  }// end of FtpCmdProgressDialog class

}
