package filter;

import android.os.Handler;
import android.os.Message;

/**
 * Carries a folder compare's progress to the compare screen's handler: message 4 with the percent
 * in arg1, message 5 with the title (the item being compared) in obj.
 */
public class ProgressListener {
	private final Handler handler;
	private int lastPercent = -1;

	public ProgressListener(Handler handler) {
		this.handler = handler;
	}

	public void onProgress(int percent) {
		// Only a changed percent is posted, so a long run does not flood the queue.
		if (handler == null || percent == lastPercent)
			return;
		lastPercent = percent;
		handler.sendMessage(Message.obtain(handler, 4, percent, 0));
	}

	public void onTitle(String title) {
		if (handler == null)
			return;
		handler.sendMessage(Message.obtain(handler, 5, title));
	}
}
