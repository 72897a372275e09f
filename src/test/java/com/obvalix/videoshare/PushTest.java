/*
 * Checks both ends of the push flow. First comes the registration request that MainActivity starts
 * when it is created, with its action, target package, sender id and a pending intent under "app".
 * Then the test sends two broadcasts itself. A registration broadcast must leave its id in the
 * app's settings under KEY_REG_ID, read back through the service. A message broadcast must start
 * NotificationActivity in a new task, showing the pushed text in its dialog.
 */
package com.obvalix.videoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obvalix.videoshare.service.VideoShareService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The test plays the push service: it takes the app's request and sends the service's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHarness {
	@Test
	public void startRegistersTheTokenIsKeptForLoginAndAPushedMessageIsShown() {
		Intent request = shadowOf(activity).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals(VideoShareService.PUSH_SENDER_ID, request.getStringExtra("sender"));
		assertNotNull(request.getParcelableExtra("app"));

		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.obvalix.videoshare")
				.putExtra("registration_id", "token-7"));
		// Broadcasts are delivered on the main looper, so it is idled before the stored token is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("token-7", service.readStringValue(VideoShareService.KEY_REG_ID));

		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.obvalix.videoshare")
				.putExtra("message", "New videos are in."));
		shadowOf(Looper.getMainLooper()).idle();
		Intent notice = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), notice.getComponent().getClassName());
		// The receiver starts the notice from a context that is not an activity, and Android
		// requires this flag for that.
		assertTrue((notice.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Building the started intent into a real activity shows that the message extra reaches
		// the dialog.
		Robolectric.buildActivity(NotificationActivity.class, notice).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("New videos are in.", ((TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString());
	}
}
