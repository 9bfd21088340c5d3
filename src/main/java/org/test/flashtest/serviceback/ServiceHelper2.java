package org.test.flashtest.serviceback;

import org.test.flashtest.serviceback.interfaces.IUnZipService;
import org.test.flashtest.util.LogUtil;

/**
 * Tells whether the archive service is busy: a work runs or waits in its queue. Screens that start
 * foreground archive work, and the app's exit, ask first.
 */
public class ServiceHelper2 {

	public static boolean isServiceAvailable() {
		UnZipServiceManager manager = UnZipServiceManager.getInstance();
		if (manager == null) {
			return false;
		}
		IUnZipService service = manager.getService();
		if (service == null) {
			return false;
		}
		try {
			return service.isRunning() || service.isWaiting();
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}
}
