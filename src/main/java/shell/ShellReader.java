/*
 * Thread that reads the shell's stdout in chunks of up to 2048 bytes and passes each chunk to
 * ShellProcess.onOutput. It stops at end of stream, on a read error or after close. Only when it
 * stopped on its own does it call onInputClosed, which lets ShellProcess start a new shell. close
 * closes the stream to end a pending read and can join for up to 3 s.
 */
package shell;

import java.io.IOException;
import java.io.InputStream;

import org.test.flashtest.util.LogUtil;

public class ShellReader extends Thread {
  ShellProcess shell;
  InputStream stream;
  boolean running = true;
  
  public ShellReader(String name, ShellProcess shell, InputStream stream) {
    super(name);
    this.shell = shell;
    this.stream = stream;
  }
  
  public void close(boolean join) {
    synchronized(this) {
      running = false;
      notify();
      if(stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          LogUtil.e(e);
        }
      }
    }

    if(join) {
      try {
        join(3000);
      } catch (InterruptedException e) {
        LogUtil.e(e);
      }
    }
  }

  @Override
  public void run()
  {
    try {
      int n;
      byte[] buff = new byte[2048];
      while(true) {
        synchronized(this) {
          if(!running) break;
        }
        n = stream.read(buff, 0, buff.length);
        // running is checked again after the blocking read, so a chunk read during close is not
        // delivered; onOutput runs under this lock, so close waits for a delivery in progress.
        synchronized(this) {
          if(!running || n == -1) break;
          
          shell.onOutput(buff, 0, n);
        }
      }
    } catch(Exception e) {
      LogUtil.e(e);
    }
    
    try {
      if (stream != null) {
        stream.close();
        stream = null;
      }
      
      // Still true only when the loop ended by itself rather than through close.
      if(running) {
        running = false;
        shell.onInputClosed();
      }
    } catch (Exception e) {
      LogUtil.e(e);
    }
  }
}
