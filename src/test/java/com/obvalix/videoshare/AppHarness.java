package com.obvalix.videoshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.videoshare.service.VideoShareService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import videoserver.VideoServer;

/**
 * Starts the video server stand-in, points the app's HTTPS proxy at it and opens the main screen.
 */
abstract class AppHarness {
	VideoServer server;
	MainActivity activity;
	final VideoShareService service = VideoShareService.singleton();

	@Before
	public void startServerAndApp() throws Exception {
		server = new VideoServer();
		// thumbnails load while the server of this test runs
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The app's HTTPS connections go to the test server's port; set before the activity starts
		// so its first requests use it.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
		// the service is one per process: leave no user of an earlier test logged in
		service.logout();
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@SuppressWarnings("unchecked")
	<T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	void click(int id) {
		view(id).performClick();
		// Runs the work the click queued on the main thread, and with the direct executor any
		// tasks it starts, before the test checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void login(String email, String password) {
		type(R.id.editTextUserId, email);
		type(R.id.editTextPassword, password);
		click(R.id.buttonLogin);
	}

	void tapItem(int listId, int position) {
		ListView list = view(listId);
		// No row view is passed, so the listener can rely only on position and id.
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the newest alert, which the test then closes. */
	String takeMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.dismiss();
		// Reset so the next takeMessage or null check sees only alerts shown after this one.
		ShadowAlertDialog.reset();
		return message;
	}
}
