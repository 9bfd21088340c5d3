/*
 * Thread that keeps an interactive shell process alive and runs commands through it one at a time.
 * Each pass of run calls startShell, which launches the process, checks that it answers "echo
 * Started", and then starts a ShellReader that feeds stdout into onOutput and a ShellWriter that
 * writes queued commands to stdin. run then waits on this object's monitor until terminate,
 * stopThreads or onInputClosed notifies it, and loops to start a new shell unless closing is set.
 * execute sets currentCommand, queues it on the writer and blocks in waitFor. onOutput finishes
 * the command at the end of the marker line that the writer echoes after each TimedCommand, which
 * releases execute.
 */
package shell;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import command.Command;
import command.RawCommand;

import org.test.flashtest.util.LogUtil;

public class ShellProcess extends Thread {
  private Process process;
  private InputStream stdout;
  private OutputStreamWriter stdin;
  private ShellReader inputThread;
  private ShellWriter outputThread;

  /**
   * Must equal the literal that ShellWriter echoes after each TimedCommand.
   */
  private final String markerString = "F*D^W@#FGF";
  private Command currentCommand;
  private String shellPath = "";

  private boolean running = true;
  private boolean closing = false;
  /**
   * True only while run is blocked in wait(); stopThreads and onInputClosed return early
   * otherwise, so they never notify when nobody is waiting.
   */
  private AtomicBoolean waiting = new AtomicBoolean(false);

  /**
   * Counts failed validations within one run; the fourth failure stops the thread.
   */
  private int restartCount = 0;
  
  public ShellProcess(String shellPath) {
    this.shellPath = shellPath;
  }
  
  /**
   * Discards bytes already buffered after the "Started" reply, so the reader begins on output of
   * the first command. It reads only what available() reports and so never blocks.
   */
  private void drainInput() throws IOException {
    byte[] buff = new byte[1024];
    int avail = stdout.available();
    while(avail > 0) {
      int n = Math.min(avail, 1024);
      stdout.read(buff, 0, n);
      avail = stdout.available();
    }
  }

  private synchronized void closeStreams() {
    if(stdout != null) {
      try {
        stdout.close();
      } catch(Exception e) {
        LogUtil.e(e);
      }
      stdout = null;
    }
    
    if(stdin != null) {
      try {
        stdin.close();
      } catch(Exception e) {
        LogUtil.e(e);
      }
      stdin = null;
    }
    
    destroyProcess();
  }
  

  /**
   * exitValue throws IllegalThreadStateException while the process is alive, so this polls every
   * 10 ms. After 300 polls (about 3 s) it calls destroy and stops waiting.
   */
  private void destroyProcess() {
    try {
      if(process != null) {
        int count = 0;
        boolean done = false;
        // give the process some time to exit on its own before destroying it
        while(!done) {
          if(count++ >= 300) {
            try {
              process.destroy();
            } catch(Exception e) {
              LogUtil.e(e);
            }
            done = true;
          }
          
          try {
            process.exitValue();
            done = true;
          } catch (IllegalThreadStateException e) {
            try {
              Thread.sleep(10);
            } catch (InterruptedException ie) {}
          }
        }
        
        process = null;
      }
    } catch(Exception e) {
      LogUtil.e(e);
    }
  }
  
  /**
   * Non-blocking: stops at a newline, end of stream, a full buffer or when no byte is available.
   * The newline is not stored. It returns -1 when no byte was read, which includes an empty line.
   */
  private int readLine(byte[] buff, int offset, int length) throws IOException {
    if(length <= 0) return 0;
    
    int count = 0;
    while(stdout.available() > 0) {
      int b = stdout.read();
      if(b == -1 || b == '\n') {
        break;
      }
      
      buff[offset++] = (byte)(b & 0xFF);
      count++;
      
      if(count == length) {
        break;
      }
    }
    return (count > 0)? count : -1;
  }
  
  private void startShell() {
    if(closing) {
      running = false;
      return;
    }
    
    boolean shellValid = false;
    try {
      // stderr is merged into stdout, so error text also reaches the reader and appears in command
      // output.
      process = new ProcessBuilder(shellPath).redirectErrorStream(true).start();
      stdout = process.getInputStream();
      stdin = new OutputStreamWriter(process.getOutputStream(), "UTF-8");

      // validate shell
      stdin.write("echo Started\n");
      stdin.flush();
      
      // sleep a little bit
      try {
        // Gives the shell, including any su prompt, time to start before polling for the reply.
        Thread.sleep(1000);
      } catch(Exception e) {
        LogUtil.e(e);
      }
      
      byte[] buff = new byte[1024];
      int length;
      // After the first empty read, up to 29 more polls 100 ms apart (about 2.9 s). Non-empty
      // lines other than "Started" are skipped without using up the count.
      int waitCount = 30;
      while(!closing) {
        length = readLine(buff, 0, buff.length);
        String output = (length > 0)? new String(buff, 0, length) : "";
        if(!"".equals(output)) {
          if("Started".equals(output)) {
            shellValid = true;
            break;
          }
          continue;
        } else if(--waitCount > 0) {
          try {
            Thread.sleep(100);
          } catch(Exception e) {
            LogUtil.e(e);
          }
          continue;
        }
        break;
      }
      
      if(closing) {
        running = false;
        closeStreams();
        return;
      }
      
      drainInput();
      
    } catch(Exception e) {
      LogUtil.e(e);
      
      running = false;
      closeStreams();
      return;
    }
    
    if(shellValid) {
      inputThread = new ShellReader("Shell Input", this, stdout);
      inputThread.start();
      
      outputThread = new ShellWriter("Shell Output", this, stdin);
      outputThread.start();
      
      // wait until threads are running
      int waitCount = 0;
      // Checks up to 300 times for both threads being alive and then proceeds either way; a
      // terminate during this wait closes the streams instead.
      waiting: while(true) {
        try {
          if (closing) {
            running = false;
            closeStreams();
            return;
          }
          
          if (waitCount++ >= 300) {
            break;
          }

          if (!inputThread.isAlive() || !outputThread.isAlive()) {
            continue;
          }
          break waiting;
          
        } catch(IllegalThreadStateException e) {
          try {
            Thread.sleep(10);
          } catch (InterruptedException ie) {}
          continue;
        }
      }

      RootShellManager.getInstance().notifyListeners();
    } else {
      if(!running) {
        running = false;
        closeStreams();
        return;
      }

      // try to restart the shell a few times
      if(++restartCount >= 4) {
        running = false;
        closeStreams();
        return;
      }
      
      closeStreams();
      // Restarts recursively, with the streams of the failed process already closed.
      startShell();
    }
  }
  
  /**
   * closing makes startShell and run stop instead of restarting; notify wakes run from wait(),
   * which needs this lock.
   */
  public synchronized void terminate() {
    running = false;
    closing = true;
    notify();
    closeStreams();
  }
  
  /**
   * Acts only while run is waiting and running is still true, so a shutdown started by terminate
   * is not answered with a restart.
   */
  public void onInputClosed() {
    // the reader reached the end of the shell output: stop the writer,
    // destroy the process and wake up run()
    synchronized(this) {
      if(!waiting.get()) return;

      if(running) {
        if(outputThread != null) {
          outputThread.shutdown(true);
          outputThread = null;
        }
        destroyProcess();
        // Need this to get out of the lock on wait() in
        // ShellProcess.run
        synchronized(this) {
          notify();
        }
      }
    }
  }
  
  /**
   * Called from the reader thread with each chunk. RawCommand output is passed through unchanged.
   * Otherwise bytes are matched against the marker one at a time; markerMatchCount carries a
   * partial match across chunks. If one chunk ends with the first four marker bytes, the next
   * chunk resumes at the fifth. After a full match, the rest of that line ends the command.
   */
  public void onOutput(byte[] buffer, int offset, int length) {
    if(!running || currentCommand == null) return;
    
    try {
      if(currentCommand.isCancelled()
          || currentCommand.isFinished()) {
        // Clears the match state so a partial match left by an ended command cannot carry over
        // into the next one.
        markerFound = false;
        markerMatchCount = 0;
        return;
      }
      
      if(currentCommand instanceof RawCommand) {
        currentCommand.appendOutput(buffer, offset, length, false);
        return;
      }
      
      // The marker was completed in an earlier chunk, so this chunk up to its first newline is the
      // last piece of the command.
      if(markerFound) {
        boolean lineEnded = false;
        for(int i = offset, n = 0; n < length; n++, i++) {
          if(buffer[i] == '\n') {
            // Passes everything through the newline (n + 1 bytes from offset); any bytes after it
            // in this chunk are not delivered.
            currentCommand.appendOutput(buffer, offset, (n + 1), true);
            currentCommand.finish(true);
            markerFound = false;
            lineEnded = true;
            break;
          }
        }
        if(!lineEnded) {
          currentCommand.appendOutput(buffer, offset, length, false);
        }
        markerMatchCount = 0;
        return;
      }
      
      for(int i = offset, n = 0; n < length; n++, i++) {
        if(markerFound) {
          if(buffer[i] == '\n') {
            currentCommand.appendOutput(buffer, offset, (n + 1), true);
            currentCommand.finish(true);
            markerFound = false;
            return;
          }
        } else if(markerString.charAt(markerMatchCount) == (char)buffer[i]) {
          markerMatchCount++;
          if(markerMatchCount == markerString.length()) {
            markerFound = true;
            markerMatchCount = 0;
          }
        } else {
          // On a mismatch, matching restarts, and this byte counts as 1 when it equals the
          // marker's first character.
          markerMatchCount = (markerString.charAt(0) == (char)buffer[i]) ? 1 : 0;
        }
      }
      // Reached when the marker line did not end in this chunk, so the whole chunk is appended.
      currentCommand.appendOutput(buffer, offset, length, false);
    } catch(Exception e) {
      LogUtil.e(e);
    }
  }
  
  int markerMatchCount = 0;
  boolean markerFound = false;
  
  /**
   * Stops the reader and the writer, waiting up to 3 s for each, then wakes run so it starts a new
   * shell.
   */
  public void stopThreads() {
    if(!waiting.get()) return;

    if(inputThread != null) {
      inputThread.close(true);
      inputThread = null;
    }
    if(outputThread != null) {
      outputThread.shutdown(true);
      outputThread = null;
    }
    
    // Need this to get out of the lock on wait() in ShellProcess.run
    synchronized(this) {
      notify();
    }
  }
  
  /**
   * The lock on this is held during waitFor, so synchronized members such as terminate and
   * closeStreams wait until the command ends. onOutput is not synchronized, so the reader can
   * still finish the command.
   */
  public boolean execute(Command command) {
    boolean success = false;

    synchronized(this) {
      if(running) {
        currentCommand = command;
        if(outputThread != null) {
          success = outputThread.enqueue(command);
          if(success) {
            try {
              command.waitFor();
            } catch(InterruptedException e) {
              LogUtil.e(e);
              currentCommand = null;
              success = false;
            }
          }
        } else {
          // With no writer the command cannot be sent; stopThreads wakes run to start a new shell,
          // and the call returns false.
          stopThreads();
        }
      }
    }
    
    return success;
  }
	
  /**
   * Each loop pass is one shell session; restartCount is reset only when the thread starts.
   */
  @Override
  public void run() {
    restartCount = 0;
    while(running) {
      startShell();
      if(!running) break;

      synchronized(this) {
        waiting.set(true);
        try {
          wait();
        } catch(Exception e) {
          LogUtil.e(e);
        }
        waiting.set(false);
      }
      
      if(closing) {
        running = false;
      }
    }
  }
}
