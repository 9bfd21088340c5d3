/*
 * Offers a logging facade of static methods in Android's v/d/i/w/e style, plus longer-named
 * aliases. Every method here either has an empty body or forwards to one that does, so any call
 * produces no output and has no side effect. The aliases map to the short forms: debug, logDebug
 * and log go to d; info goes to i; warn and logWarning go to w; and the error, logError,
 * logException, printException and printStackTrace families go to e.
 */
package org.test.flashtest.util;

public class LogUtil {
	private static final String TAG_PREFIX = "Zipper7v2_";

	public static void v(String tag, String msg) {
	}

	public static void d(String tag, String msg) {
	}

	public static void d(String tag, String msg, Throwable tr) {
	}

	public static void d(String msg) {
	}

	public static void e(String tag, String msg) {
	}

	public static void e(String tag, String msg, Throwable tr) {
	}

	public static void e(String msg, Exception tr) {
	}

	/**
	 * Catch blocks in these utilities call this overload with exceptions and with errors such as
	 * OutOfMemoryError; it returns at once.
	 */
	public static void e(Throwable tr) {
	}

	public static void e(String msg) {
	}

	public static void w(String tag, String msg) {
	}

	public static void w(String tag, String msg, Throwable tr) {
	}

	public static void w(String msg, Throwable tr) {
	}

	public static void i(String tag, String msg) {
	}

	public static void println(int priority, String tag, String msg) {
	}

	public static void debug(String msg) {
		d(msg);
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void logDebug(String tag, String msg) {
		d(tag, msg);
	}

	public static void log(String tag, String msg) {
		d(tag, msg);
	}

	public static void info(String tag, String msg) {
		i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		w(tag, msg);
	}

	public static void logWarning(String tag, String msg, Throwable tr) {
		w(tag, msg, tr);
	}

	public static void error(String tag, String msg) {
		e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable tr) {
		e(tag, msg, tr);
	}

	public static void error(Throwable tr) {
		e(tr);
	}

	public static void errorWithThrowable(String tag, String msg, Throwable tr) {
		e(tag, msg, tr);
	}

	public static void errorWithException(String tag, String msg, Throwable tr) {
		e(tag, msg, tr);
	}

	public static void logError(Throwable tr) {
		e(tr);
	}

	public static void logError(String tag, String msg, Throwable tr) {
		e(tag, msg, tr);
	}

	public static void logException(Throwable tr) {
		e(tr);
	}

	public static void printException(Throwable tr) {
		e(tr);
	}

	public static void printStackTrace(Throwable tr) {
		e(tr);
	}
}
