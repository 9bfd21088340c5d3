package org.test.flashtest.serviceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import net.lingala.zip4j.ZipFile;
import org.test.flashtest.serviceback.data.UnZipWork;

import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import shadows.ShadowHostInstrumentation;

/**
 * The app starts the archive service (UnZipServiceManager.start, as the start page does), a
 * zip is queued to it, extracted in the background, its result notified, and the notification
 * opens the job manager screen, which lists the work.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundExtractTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void leave() {
		ShadowHostInstrumentation.leaveScreens();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	@Test
	public void queuedZipIsExtractedNotifiedAndListedInTheManager() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File note = tmp.newFile("note.txt");
		Files.write(note.toPath(), "hello".getBytes("UTF-8"));
		File zip = new File(tmp.getRoot(), "in.zip");
		try (ZipFile z = new ZipFile(zip)) {
			z.addFile(note);
		}
		File dest = tmp.newFolder("out");

		UnZipServiceManager.start(app);
		waitFor(() -> UnZipServiceManager.getInstance().isConnected());
		UnZipServiceManager.getInstance().queueUnZip(zip, dest, 80, "UTF-8");
		File out = new File(dest, "note.txt");
		waitFor(() -> out.length() == 5);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0
				&& shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent() != null);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(UnZipWorkingMgrZ7V2Activity.class.getName(), open.getComponent().getClassName());

		UnZipWorkingMgrZ7V2Activity mgr = Robolectric.buildActivity(UnZipWorkingMgrZ7V2Activity.class, open).setup().get();
		ListView list = mgr.findViewById(R.id.workingList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertTrue(((UnZipWork) list.getAdapter().getItem(0)).finished);

		// The screen the browser opens after queueing lists only works still running: with this
		// one done it closes once bound.
		UnZipWorkingMgrDialog dlg = Robolectric.buildActivity(UnZipWorkingMgrDialog.class).setup().get();
		waitFor(dlg::isFinishing);
	}

	/** The password prompt: a password zip queued without one asks for it; the typed one extracts it. */
	@Test
	public void passwordZipAsksForThePasswordInThePrompt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File note = tmp.newFile("secret.txt");
		Files.write(note.toPath(), "hidden".getBytes("UTF-8"));
		File zip = new File(tmp.getRoot(), "locked.zip");
		net.lingala.zip4j.model.ZipParameters p = new net.lingala.zip4j.model.ZipParameters();
		p.setEncryptFiles(true);
		p.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.ZIP_STANDARD);
		try (ZipFile z = new ZipFile(zip, "pw".toCharArray())) {
			z.addFile(note, p);
		}
		File dest = tmp.newFolder("out");
		UnZipServiceManager.start(app);
		waitFor(() -> UnZipServiceManager.getInstance().isConnected());
		UnZipServiceManager.getInstance().queueUnZip(zip, dest, 80, "UTF-8");

		Intent[] asked = new Intent[1];
		waitFor(() -> (asked[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(InputPasswordZ7V2Activity.class.getName(), asked[0].getComponent().getClassName());
		InputPasswordZ7V2Activity prompt = Robolectric.buildActivity(InputPasswordZ7V2Activity.class, asked[0]).setup().get();
		waitFor(() -> prompt.findViewById(R.id.loadingBar).getVisibility() != android.view.View.VISIBLE);
		((android.widget.EditText) prompt.findViewById(R.id.popup_edit)).setText("pw");
		prompt.findViewById(R.id.popup_leftBtn).performClick();
		File out = new File(dest, "secret.txt");
		waitFor(() -> out.length() == 6);
	}
}
