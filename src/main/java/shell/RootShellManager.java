/*
 * Runs shell commands through one shared root shell process and turns `ls` output into file
 * listings. The single instance owns a ShellProcess started with "su" by startShell, which must
 * run before any exec; until then shell is null, execute throws, and exec catches that and reports
 * failure. exec wraps command lines in a TimedCommand and passes it to execute, which blocks until
 * the command finishes, then keeps only the text printed before the end marker that the writer
 * echoes after each timed command. listDirectory and listFiles build `ls` command lines on top of
 * exec, and each follows a symbolic link once to list its target. notifyListeners, which
 * ShellProcess calls once its reader and writer threads are started, invokes onShellError on every
 * listener that is still reachable.
 */
package shell;

import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import command.Command;
import command.TimedCommand;
import rootfile.FileEntry;
import rootfile.FileInfo;

import org.test.flashtest.util.LogUtil;

public class RootShellManager {
  private final String tag = "RootExecMgr";
  /**
   * Set once startShell has created the process; closeShell checks it so it never calls terminate
   * on a null shell.
   */
  public boolean shellStarted = false;
  private ShellProcess shell;
  /**
   * Source of the id given to each command built by listDirectory and listFiles; it is incremented
   * once per exec call.
   */
  private int commandCounter = 0;
  
  private static RootShellManager instance = new RootShellManager();
  
  /**
   * Holds WeakReference objects to ShellListener, so registering does not keep a listener alive;
   * cleared references are skipped by every loop but never removed.
   */
  private Vector listeners = new Vector();

  private RootShellManager() {
  }
  
  public static RootShellManager getInstance() {
    return instance;
  }
  
  /**
   * Compares by identity against live entries, so a listener added twice is still notified only
   * once.
   */
  public void addListener(ShellListener listener) {
    for(int i = 0; i < listeners.size(); i++) {
      WeakReference ref = (WeakReference)listeners.get(i);
      if(ref != null && ref.get() != null) {
        if(ref.get() == listener) return;
      }
    }
    listeners.add(new WeakReference(listener));
  }

  public synchronized void closeShell() {
    if(shellStarted) {
      shell.terminate();
    }
  }
  
  /**
   * Returns true when the command was accepted and execute returned after waiting for it to
   * complete. For collected text "a\nb\n" followed by the marker line, output receives "a\nb". If
   * the marker is at index 0 (the command printed nothing), nothing is appended but the result is
   * still true.
   */
  public boolean exec(int id, String[] cmds, final StringBuilder output, int timeoutMills) {
    boolean success = false;
    try {
      final StringBuilder sb = new StringBuilder();
      // Collects each output chunk into sb after the superclass has handled it; chunks that arrive
      // once the command is cancelled or finished are dropped.
      Command timedCommand = new TimedCommand(id, cmds) {
        @Override
        public void onTimeout() {
          LogUtil.d(tag, "onTimeout");
        }
        
        @Override
        public void appendOutput(byte[] buff, int offset, int length, boolean lastChunk) {
          super.appendOutput(buff, offset, length, lastChunk);
          
          if (!cancelled && !finished) {
            // Decodes with the platform default charset, chunk by chunk.
            String s = new String(buff, offset, length);
            sb.append(s);
          }
        }
      };
      
      // A timeout of zero or less leaves the TimedCommand's own setting untouched.
      if (timeoutMills > 0) {
        timedCommand.setTimeout(timeoutMills);
      }
      
      if (!RootShellManager.getInstance().execute(timedCommand)) {
        LogUtil.d(tag, "Fail (" + cmds[0] + ")");
      } else {
        success = true;
      }
      
      if (success) {
        String s = sb.toString();
        // Everything from the marker onward is the echoed marker line with the command and exit
        // status, not output of the command itself.
        int n = s.indexOf("F*D^W@#FGF");
        if (n > 0) {
          s = s.substring(0, n);
          s = s.trim();
          output.append(s);
        }
      }
    } catch(Exception e) {
      LogUtil.e(e);
    }
    return success;
  }
  
  /**
   * The caller passes a one-element array; alreadyRoot[0] receives whether the root `ls`
   * succeeded. The result is never null: any failure or exception yields an empty array.
   */
  public FileInfo[] listDirectory(File parentDir, boolean[] alreadyRoot) {
    FileInfo[] fileInfoArray = null;
    try {
      StringBuilder sb = new StringBuilder();
      alreadyRoot[0] = exec(commandCounter++, new String[] { "ls -a -l " + Command.escape(parentDir.getPath()) }, sb, 0);
      if(alreadyRoot[0]) {
        String output = sb.toString();
        String[] lines = output.split("\n");
        
        // a symbolic link: list its target instead
        if(lines.length == 1 && lines[0].startsWith("l")) {
          // The text after "-> " is the link target; for "... sdcard -> /mnt/sdcard" the second
          // listing runs on "/mnt/sdcard". Without an arrow the same path is listed again.
          int n = lines[0].indexOf("-> ");
          String path = parentDir.getPath();
          if(n > -1) {
            path = lines[0].substring(n + 3);
          }
          // sb is reused, so it is cleared first; otherwise the earlier listing would be prepended
          // to the new one.
          sb.delete(0, sb.length());
          alreadyRoot[0] = exec(commandCounter++, new String[] { "ls -a -l " + Command.escape(path) }, sb, 0);
          if(alreadyRoot[0]) {
            output = sb.toString();
            lines = output.split("\n");
          }
        }
        
        int count = lines.length;
        FileEntry fileEntry;
        List fileInfoList = new ArrayList();
        Hashtable tempTable = new Hashtable();
        Vector tempList = new Vector();
        for (int index = 0; index < count; index++) {
          fileEntry = new FileEntry(lines[index]);
          // Skips unparsable lines, blank names and the "." and ".." entries that `-a` adds.
          if (fileEntry.isValid() == false || ".".equals(fileEntry.getName()) || "..".equals(fileEntry.getName()) || TextUtils.isEmpty(fileEntry.getName())) continue;
          
          // Directories are gathered so one batched `ls -d` call can fetch their own link target
          // and modification time.
          if(fileEntry.isDirectory()) {
            tempList.add(fileEntry);
          }
          fileInfoList.add(new FileInfo(parentDir, fileEntry));
        }
        
        if(tempList.size() > 0) {
          StringBuilder sb2 = new StringBuilder();
          sb2.append("ls -l -a -d");
          for(int i = 0, n = tempList.size(); i < n; i++) {
            sb2.append(" " + Command.escape(((FileEntry)tempList.get(i)).getPath()));
          }
          sb.delete(0, sb.length());
          boolean ok = exec(commandCounter++, new String[] { sb2.toString() }, sb, 0);
          if(ok) {
            output = sb.toString();
            lines = output.split("\n");
            // Lines are paired with directories purely by index, so the results are applied only
            // when the counts match; otherwise the entries keep the values from the first listing.
            if(lines != null && lines.length > 0 && lines.length == tempList.size()) {
              FileEntry tempEntry;
              for(int i = 0; i < lines.length; i++) {
                tempEntry = new FileEntry(lines[i]);
                if(tempEntry.isValid()) {
                  ((FileEntry)tempList.get(i)).setLinkTarget(tempEntry.getLinkTarget());
                  ((FileEntry)tempList.get(i)).setModified(tempEntry.getModified());
                }
              }
            }
          }
          tempList.clear();
        }
        
        fileInfoArray = (FileInfo[])fileInfoList.toArray(new FileInfo[fileInfoList.size()]);
      }
    } catch(Exception e) {
      LogUtil.e(e);
    }
    if (fileInfoArray == null) fileInfoArray = new FileInfo[0];
    return fileInfoArray;
  }
  
  /**
   * Returns only entries whose `ls -F` line starts with "d " or "ld ", as File objects under
   * parentDir. When request is null or has been cancelled, nothing is parsed and an empty array is
   * returned.
   */
  public File[] listFiles(File parentDir, boolean[] alreadyRoot, loader.LoadRequest request) {
    File[] fileArray = null;
    try {
      StringBuilder sb = new StringBuilder();
      alreadyRoot[0] = exec(commandCounter++, new String[] { "ls -F " + Command.escape(parentDir.getPath()) }, sb, 0);
      if(alreadyRoot[0] && request != null && request.cancelled == false) {
        String output = sb.toString();
        String[] lines = output.split("\n");
        
        // A single "ld" line means parentDir itself is a link to a directory. A long listing is
        // used to read the target after "-> ", and `ls -F` is then run on that target.
        if(lines != null && lines.length == 1 && lines[0].startsWith("ld")) {
          sb.delete(0, sb.length());
          alreadyRoot[0] = exec(commandCounter++, new String[] { "ls -a -l " + Command.escape(parentDir.getPath()) }, sb, 0);
          if(alreadyRoot[0] && request != null && request.cancelled == false) {
            output = sb.toString();
            lines = output.split("\n");
            if(lines != null && lines.length == 1) {
              int n = lines[0].indexOf("-> ");
              String path = parentDir.getPath();
              if(n > -1) {
                path = lines[0].substring(n + 3);
              }
              sb.delete(0, sb.length());
              alreadyRoot[0] = exec(commandCounter++, new String[] { "ls -F " + Command.escape(path) }, sb, 0);
              if(alreadyRoot[0]) {
                output = sb.toString();
                lines = output.split("\n");
              } else {
                // Setting lines to null at each failed step makes the parsing below return an
                // empty array.
                lines = null;
              }
            } else {
              lines = null;
            }
          } else {
            lines = null;
          }
        }
        
        if(lines != null) {
          int count = lines.length;
          String line;
          List fileList = new ArrayList();
          for (int index = 0; index < count; index++) {
            line = lines[index];
            String filename = null;
            // "ld docs" gives "docs" and "d docs" gives "docs"; the File is made under parentDir
            // even when the listing came from a link target.
            if(line.startsWith("ld ")) {
              filename = line.substring(3).trim();
            } else if(line.startsWith("d ")) {
              filename = line.substring(2).trim();
            } else {
              continue;
            }
            
            fileList.add(new File(parentDir, filename));
          }
          
          fileArray = (File[])fileList.toArray(new File[fileList.size()]);
        }
      }
    } catch(Exception e) {
      LogUtil.e(e);
    }
    
    if(fileArray == null) fileArray = new File[0];
    return fileArray;
  }
  
  public void notifyListeners() {
    for(int i = 0; i < listeners.size(); i++) {
      WeakReference ref = (WeakReference)listeners.get(i);
      if(ref != null && ref.get() != null) {
        ((ShellListener)ref.get()).onShellError();
      }
    }
  }
  
  /**
   * Removes only the first entry whose referent is this listener by identity.
   */
  public void removeListener(ShellListener listener) {
    for(int i = 0; i < listeners.size(); i++) {
      WeakReference ref = (WeakReference)listeners.get(i);
      if(ref != null && ref.get() != null) {
        if(ref.get() == listener) {
          listeners.remove(i);
          return;
        }
      }
    }
  }

  /**
   * Synchronized, so commands from different callers go through the shell one at a time; the call
   * blocks for as long as ShellProcess.execute waits on the command.
   */
  synchronized public boolean execute(Command command) {
    return shell.execute(command);
  }

  /**
   * Creates and starts the process thread only once. Because shell stays non-null after
   * closeShell, later calls do nothing.
   */
  synchronized public void startShell() {
    if(shell == null) {
      shell = new ShellProcess("su");
      shell.start();
      shellStarted = true;
    }
  }
}
