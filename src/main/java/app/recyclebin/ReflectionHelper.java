/*
 * Looks up a class and one of its declared methods by name and invokes it; this is used to read
 * the legacy external storage directory from Environment. Lookup failures return null instead of
 * throwing. An exception thrown by the invoked method itself is logged with its stack trace and
 * rethrown wrapped in a RuntimeException.
 */
package app.recyclebin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.test.flashtest.util.LogUtil;

public abstract class ReflectionHelper {

	public static File getLegacyStorageDir() {
		final String methodName = "getLegacyExternalStorageDirectory";
		Class<?> cls = findClass("android.os.Environment");
		Method m = findDeclaredMethod(cls, methodName);
		// The receiver is null because the method is static. If the lookup failed, the resulting
		// invoke error is caught and null is returned.
		File value = (File) invokeMethod(m, null);
		return value;
	}
	
	public static String stackTraceToString(Throwable t) {
		StringBuilder b = new StringBuilder();
		StackTraceElement[] a = t.getStackTrace();
		for(StackTraceElement o : a) {
			b.append(o.toString());
			b.append("\n");
		}
		return b.toString();
	}

	public static Class findClass(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Only methods declared directly on cls are found; any failure gives null.
	 */
	public static Method findDeclaredMethod(Class cls, String name, Class... parameterTypes) {
		try {
			return cls.getDeclaredMethod(name, parameterTypes);
		} catch(Exception e) {
			return null;
		}
	}

	private static Object invokeMethod(Method m, Object ob, Object... args) {
		try {
			return m.invoke(ob, args);
		} catch(InvocationTargetException e) {
			LogUtil.d("reflection", stackTraceToString(e.getCause()));
			throw new RuntimeException(e);
		} catch(Exception e) {
			return null;
		}
	}

}
