package org.test.flashtest.serviceback;

/**
 * Hears UnZipServiceManager's connection to the archive service come and go.
 */
public interface ServiceListener {
	void onConnected();

	void onDisconnected();
}
