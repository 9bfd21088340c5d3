/*
 * Opens the Dropbox browser screen by starting DropboxFileActGroup from the given context.
 */
package app.dropbox.browser;

import android.content.Context;
import android.content.Intent;

import org.test.flashtest.browser.dropbox.DropboxFileActGroup;

public abstract class DropboxLauncher {

	public static void launch(Context context) {
		context.startActivity(new Intent(context, DropboxFileActGroup.class));
	}

}
