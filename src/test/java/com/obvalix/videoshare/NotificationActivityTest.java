/*
 * Starts the notice activity directly with a message extra, the way PushReceiver does, and checks
 * its dialog: the title, the message text, and that OK closes the dialog, opens the main screen
 * and finishes the activity. It needs no server, so it does not extend AppHarness.
 */
package com.obvalix.videoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
	@Test
	public void noticeShowsItsMessageAndOkOpensTheMainScreen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class).putExtra("message", "New videos are in.");
		NotificationActivity notice = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Notice", shadowOf(dialog).getTitle().toString());
		assertEquals("New videos are in.", ((TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString());

		// The click alone is enough: the dismissal, the start of the main screen and the finish
		// are all visible without idling the looper.
		dialog.findViewById(R.id.buttonNotificationOK).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(MainActivity.class.getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
		assertTrue(notice.isFinishing());
	}
}
