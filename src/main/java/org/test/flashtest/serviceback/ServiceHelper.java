package org.test.flashtest.serviceback;

import android.app.Service;
import android.content.Context;

/** What the archive service keeps of itself and the app's context while it lives. */
public class ServiceHelper {

	final Service service;
	final Context context;

	public ServiceHelper(Service service, Context context) {
		this.service = service;
		this.context = context;
	}
}
