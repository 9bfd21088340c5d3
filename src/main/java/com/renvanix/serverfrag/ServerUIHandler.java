/*
 * Runs UI work for the server activity, choosing the action from the message code and ignoring
 * every message once the activity is finishing.
 */
package com.renvanix.serverfrag;

import android.os.Handler;
import android.os.Message;

import com.renvanix.ServerActivity3;
import com.renvanix.ServerService;

import org.test.flashtest.util.LogUtil;

public class ServerUIHandler extends Handler {
	ServerActivity3 activity;
	public ServerUIHandler(ServerActivity3 activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (activity.isFinishing())
			return;
		
		try {
			switch (msg.what) {
			case 0:
				// Drops any other queued code-0 message, so a burst of them yields one updateUi
				// call.
				removeMessages(0);
				activity.updateUi();
				break;
			case 2:
				if (ServerService.getInstance() != null) {
					ServerService.getInstance().setListener(activity);							
					activity.setProgressBarIndeterminateVisibility(false);
				}
				break;
			case 4:
				if (ServerService.getInstance() != null) {
					ServerService.getInstance().setListener(null);
				}
				break;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}
