/*
 * Thread that takes commands from a FIFO queue and writes them to the shell's stdin. enqueue adds
 * a command and wakes the thread. After each TimedCommand the writer echoes the marker, the
 * command's string form and "$?", which the shell expands to the exit status of that command;
 * ShellProcess.onOutput finishes the command when this line ends. shutdown clears the queue and
 * stops the loop, and stdin is closed when run ends.
 */
package shell;

import java.io.OutputStreamWriter;
import java.util.LinkedList;

import command.Command;
import command.TimedCommand;

import org.test.flashtest.util.LogUtil;

public class ShellWriter extends Thread {
  boolean running = true;
  LinkedList queue = new LinkedList();
  ShellProcess shell;
  OutputStreamWriter stdin;

  public ShellWriter(String name, ShellProcess shell, OutputStreamWriter stdin) {
    super(name);
    this.shell = shell;
    this.stdin = stdin;
  }
  
  public void shutdown(boolean join) {
    synchronized(this) {
      running = false;
      queue.clear();
      notify();
    }
    
    if(join) {
      try {
        join(3000);
      } catch (InterruptedException e) {
        LogUtil.e(e);
      }
    }
  }

  /**
   * Returns false after shutdown, so execute does not wait for a command that will never be
   * written.
   */
  public boolean enqueue(Command command) {
    synchronized (this) {
      if (running) {
        queue.add(command);
        notify();
        return true;
      }
    }
    return false;
  }

  @Override
  public void run() {
    try {
      Command command;
      while (true) {
        synchronized (this) {
          if (!running) break;
          try {
            if (queue.isEmpty()) {
              // If the queue is still empty after waking, the branch below exits the loop and the
              // writer stops.
              wait();
            }
          } catch (InterruptedException e) {
          }
          
          if (!running) break;

          if(!queue.isEmpty()) {
            command = (Command)queue.removeFirst();
          } else {
            break;
          }
        }

        // Written outside the lock, so enqueue is not held up by slow output.
        command.write(stdin);

        // print the marker and the exit status after the command
        if(command instanceof TimedCommand) {
          // The leading newline ends the command line if the command text did not, so the echo
          // runs as its own command.
          String temp = "\n" + "echo " + "F*D^W@#FGF" + " "
              + command + " " + "$?" + "\n";
          stdin.write(temp);
        }
        stdin.flush();
      }
    } catch(Exception e) {
      LogUtil.e(e);
    }

    try {
      queue.clear();
      running = false;
      stdin.close();
      stdin = null;
    } catch (Exception e) {
      LogUtil.e(e);
    }
  }
  
}
