package command;

import java.io.IOException;
import java.io.Writer;

/**
 * One command for the root shell (shell.ShellProcess). ShellWriter writes its lines to the
 * shell's input; ShellProcess hands the output back through appendOutput and ends it with
 * finish. The thread that queued it blocks in waitFor until it is finished, terminated or its
 * timeout runs out.
 */
public abstract class Command {
    protected final int id;
    protected final String[] commands;
    protected int timeout;

    public volatile boolean finished = false;
    public volatile boolean completed = false;
    public volatile boolean cancelled = false;
    public volatile boolean terminated = false;

    public Command(int id, String[] commands) {
        this.id = id;
        this.commands = commands;
    }

    /** Milliseconds waitFor waits before onTimeout; zero waits until the command ends. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void onTimeout() {
    }

    /** Receives the shell's output; lastChunk is set on the chunk that ends the command. */
    public void appendOutput(byte[] buff, int offset, int length, boolean lastChunk) {
    }

    public synchronized void finish(boolean completed) {
        this.completed = completed;
        this.finished = true;
        notifyAll();
    }

    public synchronized void terminate(int reason) {
        this.terminated = true;
        this.cancelled = true;
        this.finished = true;
        notifyAll();
    }

    public void write(Writer out) throws IOException {
        for (String line : commands) {
            out.write(line);
            out.write("\n");
        }
    }

    public synchronized void waitFor() throws InterruptedException {
        long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
        while (!finished) {
            if (end == 0) {
                wait();
            } else {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    onTimeout();
                    terminate(1);
                    break;
                }
                wait(left);
            }
        }
    }

    /** Quotes a path for the shell: 'a b' and 'it'\''s'. */
    public static String escape(String path) {
        return "'" + path.replace("'", "'\\''") + "'";
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
