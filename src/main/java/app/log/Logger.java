package app.log;

/** Logger whose output is disabled; all calls do nothing. */
public final class Logger {
    private String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Callers still build the varargs array even though nothing is written.
     */
    public final void debug(String msg, Object... payload) {
    }

    public final void warn(String msg, Object... payload) {
    }

    public final void info(String msg, Object... payload) {
    }
}
