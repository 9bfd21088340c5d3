/*
 * Keeps a shell process alive on its own thread and runs commands through it. run() calls
 * startShell, which launches the process and confirms it answers an echo handshake. It then starts
 * a StreamPump to read output and an InputPump to write commands, and run() waits on this object's
 * monitor. shutdown, onInputClosed and stopReaders notify that monitor, and unless a stop was
 * requested the loop starts a fresh shell. Output goes through dispatchOutput to the listener set
 * by attachListener, which scans it for END_MARKER to tell when a command has finished.
 */
package app.shell;

import app.command.OutputSink;
import app.command.StreamingCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.LogUtil;

public class ShellSession extends Thread {

    private static final int BUF_SIZE = 1024;
    /**
     * Byte sequence whose full match in a non-streaming command's output, followed by the next
     * newline, makes dispatchOutput mark the listener done.
     */
    private static final String END_MARKER = "F*D^W@#FGF";

    private InputStream input;
	private OutputStreamWriter writer;
	private InputPump inputPump;
	private StreamPump outputPump;

	private String command = "";

	private OutputSink listener;

	private boolean running = true;
	/**
	 * running is cleared whenever the session gives up or stops; stopRequested is set only by
	 * shutdown, and it ends every later startShell or restart at once.
	 */
	private boolean stopRequested = false;
	/**
	 * True only while run() is blocked in wait(); onInputClosed and stopReaders return at once
	 * unless it is set.
	 */
	private AtomicBoolean waiting = new AtomicBoolean(false);
	/**
	 * Counts failed handshakes; it is reset only when run() begins, so the three retries are
	 * shared by every restart over the thread's life.
	 */
	private int restartCount = 0;

	private Process process;

	/**
	 * Number of END_MARKER characters matched so far, kept across dispatchOutput calls so a marker
	 * split between two reads is still found.
	 */
	int markerPos = 0;
	boolean markerFound = false;

	public ShellSession(String cmd) {
        this.command = cmd;
	}

	/**
	 * Discards the bytes already available without blocking, looping because more may arrive while
	 * it reads.
	 */
	private void drain() throws IOException {
        byte[] buff = new byte[BUF_SIZE];
		int c = input.available();
		while (c > 0) {
			int n = Math.min(c, BUF_SIZE);
			input.read(buff, 0, n);
			c = input.available();
		}
	}
	
	private synchronized void closeStreams() {
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
				LogUtil.logException(e);
			}
			input = null;
		}
		if (writer != null) {
			try {
				writer.close();
			} catch (Exception e) {
				LogUtil.logException(e);
			}
			writer = null;
		}
		
		destroyProcess();
	}

	/**
	 * wait for the shell process to exit, destroying it after a timeout
	 */
	private void destroyProcess() {
		try {
			if (process != null) {
				int count = 0;
				boolean done = false;
				// Polls exitValue every 10 ms, which throws IllegalThreadStateException while the
				// process runs; after 300 polls, about 3 seconds, the process is destroyed and the
				// loop ends.
				while (!done) {
					if (count++ >= 300) {
						try {
							process.destroy();
						} catch (Exception e) {
							LogUtil.logException(e);
						}
						done = true;
					}
					try {
						process.exitValue();
						done = true;
					} catch (IllegalThreadStateException e) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException ex) {
						}
					}
				}
			}
			process = null;
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	}

	/**
	 * Reads one line without blocking, stopping at a newline, at end of stream or as soon as no
	 * byte is available, and drops the newline; an empty line and no data both return -1.
	 */
	private int readLine(byte[] buff, int start, int len) throws IOException {
		if (len <= 0) return 0;
		int nread = 0;
		int offset = start;
		while (nread < len) {
			int c = input.available();

			if (c > 0) {
				c = input.read();
				if (c != -1 && c != '\n') {
					buff[offset++] = (byte) c;
					nread++;
				} else {
					break;
				}
			} else {
				break;
			}
		}
		if (nread > 0)
			return nread;
		else
			return -1;
	}

	private void startShell() {
        if (stopRequested) {
            running = false;
            return;
        }
		boolean status = false;
        try {
            // ProcessBuilder takes the whole command string as one program name, with no argument
            // splitting; stderr is merged into the stream read here.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            input = process.getInputStream();
            writer = new OutputStreamWriter(process.getOutputStream(), "UTF-8");

			writer.write("echo Started\n");
			writer.flush();
			
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				LogUtil.logException(e);
			}
			// Only empty reads use up tries, each followed by a 100 ms sleep, so the handshake
			// gives up after about 3 more seconds; non-empty lines other than Started are skipped.
			int tries = 30;

            byte[] buff = new byte[BUF_SIZE];
			String res = "";
			while (!stopRequested) {
				int c = readLine(buff, 0, buff.length);
				
				if (c > 0)
					res = new String(buff, 0, c);
				else
					res = "";
				if ("".equals(res)) {
					tries--;
					if (tries > 0) {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							LogUtil.logException(e);
						}
					} else {
						break;
					}
				} else if ("Started".equals(res)) {
					status = true;
					break;
				}
			}
            if (stopRequested) {
                running = false;

                closeStreams();

                return;
            }
			// Drops leftover handshake output so it never reaches a listener.
			drain();
		} catch (Exception e) {
			LogUtil.logException(e);
            running = false;

            closeStreams();

            return;
		}
		
		if (status) {
			outputPump = new StreamPump("Shell Input", this, input);
			outputPump.start();
			inputPump = new InputPump("Shell Output", this, writer);
			inputPump.start();

			int count = 0;
			while (true) {
				try {
					if (stopRequested) {
						running = false;

						closeStreams();

						return;
					}

					// Spins without sleeping for up to 300 passes until both pumps report alive,
					// then tells RootShell the shell is up and returns to run().
					if (count++ < 300 && (!outputPump.isAlive() || !inputPump.isAlive())) {
						continue;
					}
				} catch (IllegalThreadStateException e) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException ex) {
					}
					continue;
				}
				RootShell.getInstance().onShellStarted();
				return;
			}
		}

		if (!status) {
			if (!running) {
				running = false;

				closeStreams();
			} else {
				// A failed handshake is retried recursively while restartCount stays under 4,
				// which allows three retries; after that running is cleared and run() exits.
				restartCount++;
				if (restartCount < 4) {
					closeStreams();
					startShell();
				} else {
					running = false;

					closeStreams();
				}
			}
		}
	}

	/**
	 * Synchronized so notify is legal; run() wakes, sees stopRequested and exits, and closeStreams
	 * waits up to about 3 seconds for the process.
	 */
	public synchronized void shutdown() {
		running  = false;
		stopRequested = true;
		notify();

		closeStreams();
	}

	public void onInputClosed() {
		synchronized (this) {
			// Called by StreamPump when output ends on its own; with running still true, the
			// notified run() starts a new shell.
			if (!waiting.get()) return;
			// stop the writer, kill the process and wake run() so the shell is started again
			if (running) {
				if (inputPump != null) {
					inputPump.stopWriting(true);
					inputPump = null;
				}
				destroyProcess();

				synchronized (this) {
					notify();
				}
			}
		}
	}

	/**
	 * Runs on the StreamPump thread and is not synchronized, so it can deliver output while
	 * attachListener holds the monitor waiting for completion.
	 */
	public void dispatchOutput(final byte[] buf, int offset, int len) {
        if (!running) return;
        if (listener == null) {
			return;
		}
		try {
			// A finished or cancelled listener clears the marker state, so matching for the next
			// command starts from scratch.
			if (listener.isCancelled() || listener.isDone()) {
				markerFound = false;
				markerPos = 0;
				return;
			}

			// Streaming commands get every chunk raw and are never marked done here.
			if (listener instanceof StreamingCommand) {
				listener.onOutput(buf, offset, len, false);
			} else {
				if (markerFound) {
					// the end marker was seen before: the command ends with the current line
					int pos = offset;
					int i = 0;
					while (true) {
						if (i >= len) {
							listener.onOutput(buf, offset, len, false);
							break;
						}
						if (buf[pos] == '\n') {
							// Passes the bytes up to and including the newline with true as the
							// last argument; for a chunk "ok\nmore" that is 3 bytes, and the rest
							// is not passed on.
							listener.onOutput(buf, offset, i + 1, true);
							listener.setDone(true);
							markerFound = false;
							break;
						}
						pos++;
						i++;
					}
					markerPos = 0;
					return;
				}
				int pos = offset;
				for (int i = 0; i < len; i++, pos++) {
					if (markerFound) {
						if (buf[pos] == '\n') {
							listener.onOutput(buf, offset, i + 1, true);
							listener.setDone(true);
							markerFound = false;
							return;
						}
					} else {
						// Each byte either advances the match or resets it to 0; once every marker
						// character matches, the scan goes on looking for the newline in the same
						// chunk.
						if (END_MARKER.charAt(markerPos) == (char) buf[pos]) {
							markerPos++;
							if (markerPos == END_MARKER.length()) {
								markerPos = 0;
								markerFound = true;
							}
						} else {
							markerPos = 0;
						}
					}
				}
				// The whole chunk is passed on as unfinished; a marker matched without a following
				// newline leaves markerFound set for the next call.
				listener.onOutput(buf, offset, len, false);
			}
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	}
	
	/**
	 * Stops both pumps, waiting up to 3 seconds for each, and wakes run() so it starts a new
	 * shell; it does nothing unless run() is waiting.
	 */
	public void stopReaders() {
		if (!waiting.get()) return;
		if (outputPump != null) {
			outputPump.stopReading(true);
			outputPump = null;
		}
		if (inputPump != null) {
			inputPump.stopWriting(true);
			inputPump = null;
		}
		
		synchronized (this) {
			notify();
		}
	}
	
	/**
	 * Holds the monitor from sending the command until waitForCompletion returns, so shutdown
	 * blocks meanwhile. Returns false when not running, when the pump refuses the command or when
	 * the wait is interrupted; without an input pump it stops the readers instead.
	 */
	public boolean attachListener(OutputSink listener) {
		boolean res = false;
		synchronized (this) {
			if (running) {
				this.listener = listener;
				if (inputPump != null) {
					res = inputPump.sendCommand(listener);
					if (res) {
						try {
							listener.waitForCompletion();
						} catch (InterruptedException e) {
							LogUtil.logException(e);
							this.listener = null;
							res = false;
						}
					}
				} else {	
					stopReaders();
				}
			}
		}
		return res;
	}

	@Override
	public void run() {
        this.restartCount = 0;

        while (running) {
            startShell();
            if (!running) {
                return;
            }
            synchronized (this) {
                waiting.set(true);
                try {
                    // Woken by shutdown, onInputClosed or stopReaders; any wake-up leads to a new
                    // startShell unless a stop was requested.
                    this.wait();
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
                waiting.set(false);
            }
            if (stopRequested) {
                running = false;
            }
        }
	}
}
