package org.test.flashtest.util;

/**
 * Every method has an empty body, so all logging calls, including those in catch blocks, produce
 * no output.
 */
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
}
