package foreground;

import androidx.core.app.NotificationCompat;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.serviceback.UnZipService2;

/**
 * Puts the archive service in the foreground (once; the service keeps the state) with a plain
 * notification on its channel, before a work starts, so the system lets it run.
 */
public class ForegroundHelper {

	public static void ensureForeground(UnZipService2 service) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "7zipper_channel_id")
				.setSmallIcon(R.drawable.zipper_icon)
				.setContentTitle(service.getString(R.string.app_name))
				.setOnlyAlertOnce(true);
		service.startForegroundNotification(builder.build());
	}
}
