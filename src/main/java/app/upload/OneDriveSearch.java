package app.upload;

import android.database.DatabaseUtils;

import java.util.ArrayList;

import org.test.flashtest.util.LogUtil;

import app.browser.BrowserCallback;

public abstract class OneDriveSearch {
	public static ArrayList searchFolders(final BrowserCallback browserCallback, int scope, final String folderId, final String keyword) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("me/skydrive/search");
			// sqlEscapeString wraps the keyword in single quotes and doubles any quote inside it,
			// so it goes out as one quoted term.
			sb.append("?q=").append(DatabaseUtils.sqlEscapeString(keyword));
			sb.append("&type=").append("folder");
			// No request is sent: this always fails, the error is logged and null is returned
			throw null;
		} catch (Exception e) {
			LogUtil.printStackTrace(e);
		}
		return null;
	}
}
