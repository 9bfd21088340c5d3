/*
 * Wraps two Dropbox API calls used by the browser: picking one shared link for a path, and listing
 * a folder with retries when the service rate-limits. Both methods are static and keep no state.
 * Each takes the caller's client and lets any other Dropbox error propagate.
 */
package app.dropbox.browser;

import settings.AppSettings;

import com.dropbox.core.DbxException;
import com.dropbox.core.RateLimitException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.sharing.ListSharedLinksResult;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;

import java.util.Date;

import org.test.flashtest.util.LogUtil;

public abstract class DropboxHelper {

	/**
	 * Writes its results into the caller's builders, which are emptied first, so an empty result
	 * means no shared link was found for accessPath.
	 */
	public static void fetchSharedLink(DbxClientV2 client, String accessPath, StringBuilder sharedUrl,
			StringBuilder expires) throws DbxException {
		// Get a shared link for the file at accessPath.
		sharedUrl.delete(0, sharedUrl.length());
		expires.delete(0, expires.length());
		String expireTime = "";
		String tmpUrl = "";
		long time = 0l;
		ListSharedLinksResult sharedlinks = client.sharing().listSharedLinksBuilder().withPath(accessPath).start();
		SharedLinkMetadata metadata;
		// Keeps the link with the latest expiry, and a link with no expiry outranks every dated
		// one because time jumps to Long.MAX_VALUE. For example, links expiring at 100 and then
		// 200 keep the second, and a dated link that comes after an undated one is skipped.
		for (int i = 0; i < sharedlinks.getLinks().size(); i++) {
			metadata = sharedlinks.getLinks().get(i);
			String url = metadata.getUrl();
			Date date = metadata.getExpires();
			if (date != null) {
				if (date.getTime() > time) {
					time = date.getTime();
					expireTime = AppSettings.dateFormat.format(time);
				} else {
					continue;
				}
			} else {
				time = Long.MAX_VALUE;
			}
			tmpUrl = url;
		}

		sharedUrl.append(tmpUrl);
		expires.append(expireTime);

	}

	public static ListFolderResult listFolder(DbxClientV2 client, String path) throws DbxException {
		return listFolderWithRetry(client, path, 1);
	}

	/**
	 * retryCount starts at 1 and the call repeats only while it is below 3, so a rate-limited
	 * listing is tried at most three times before the exception reaches the caller.
	 */
	private static ListFolderResult listFolderWithRetry(DbxClientV2 client, String path, int retryCount)
			throws DbxException {
		/*
		 * To list files from the root directory, the empty string must be
		 * provided, not the root(/) value.
		 */
		if (path.equals("/")) {
			path = "";
		}
		try {
			return client.files().listFolderBuilder(path).withIncludeDeleted(false).start();
		} catch (final RateLimitException e) {
			LogUtil.e(e);
			if (retryCount < 3) {
				// Waits for the server's backoff but never less than 500 ms; a backoff of 200 ms
				// still sleeps 500 ms.
				long sleepInMillis = Math.max(e.getBackoffMillis(), 500L);
				try {
					Thread.sleep(sleepInMillis);
				} catch (InterruptedException e1) {
					LogUtil.e(e1);
					// Restores the interrupt flag and gives up with the original rate-limit
					// exception instead of retrying.
					Thread.currentThread().interrupt();
					throw e;
				}
				return listFolderWithRetry(client, path, retryCount + 1);
			} else {
				throw e;
			}
		}
	}

}
