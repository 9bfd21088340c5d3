/*
 * Reads the shell's output on its own thread in 2048-byte chunks and hands each chunk to
 * ShellSession.dispatchOutput until stopReading is called or the stream ends. If the thread ends
 * without being asked to stop, it calls onInputClosed so the session can start a new shell.
 */
package app.shell;

import java.io.IOException;
import java.io.InputStream;

import org.test.flashtest.util.LogUtil;

public class StreamPump extends Thread {

    ShellSession shell;
	InputStream input;
	boolean running = true;
	
	public StreamPump(String name, ShellSession shell, InputStream input) {
		super(name);
        this.shell = shell;
        this.input = input;
	}

	/**
	 * Closing the stream unblocks a pending read; with synch true, the caller waits up to 3
	 * seconds for the thread.
	 */
	public void stopReading(boolean synch) {
		synchronized (this) {
			running = false;
			notify();
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					LogUtil.logException(e);
				}
			}
		}
		if (synch) {
			try {
				join(3000);
			} catch (InterruptedException e) {
				LogUtil.logException(e);
			}
		}
	}
	
	@Override
	public void run() {
		try {
			byte[] buf = new byte[2048];
			int len = 0;
			while (true) {
				synchronized (this) {
					if (!running)
						break;
				}
				len = this.input.read(buf, 0, buf.length);
				// Rechecked under the lock after the read, so a chunk read after stopReading is
				// dropped and not dispatched.
				synchronized (this) {
					if (!running || len == -1)
						break;
	                shell.dispatchOutput(buf, 0, len);
				}
			}
		} catch (Exception e) {
			LogUtil.logException(e);
		}
		try {
			if (input != null) {
				input.close();
				input = null;
			}
			if (running) {
				running = false;
				shell.onInputClosed();
			}
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	}
}
