/*
 * Exercises the play history through the screens. Each test logs in, searches for "colours", taps
 * results and then reads rows through the history list's adapter. The checks cover newest-first
 * order with replays merged, history kept per account across a new main screen, a history tap
 * opening the player, and clearing only after a confirmation.
 */
package com.obvalix.videoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppHarness {
	/**
	 * Each tap on a result counts as a play; the positions index the result list of the "colours"
	 * search.
	 */
	private void loginAndPlay(String email, String password, int... positions) {
		login(email, password);
		type(R.id.editTextKeyword, "colours");
		click(R.id.buttonSearchKeyword);
		for (int position : positions) {
			tapItem(R.id.listViewResult, position);
		}
	}

	/**
	 * Logs out in the shared service and builds a new main screen, so later checks read history
	 * that outlived the earlier activity's views.
	 */
	private void restart() {
		service.logout();
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	private ListView history() {
		return view(R.id.listViewHistory);
	}

	/**
	 * Builds the row through the adapter so the check does not depend on which rows the list has
	 * laid out.
	 */
	private String historyText(int position, int textId) {
		View row = history().getAdapter().getView(position, null, history());
		return ((TextView) row.findViewById(textId)).getText().toString();
	}

	@Test
	public void playedVideosAreListedNewestFirstAndKeptPerUser() {
		// Plays red, blue, red: the replay moves red back to the top instead of adding a third
		// row, which leaves two rows with red first.
		loginAndPlay("two@example.com", "secret", 0, 1, 0);

		assertEquals(2, history().getAdapter().getCount());
		assertEquals("Colours: red", historyText(0, R.id.textViewName));
		assertEquals("Things that are red", historyText(0, R.id.textViewDescription));
		// Only the shape is checked, because the value is the real time of the play.
		assertTrue(historyText(0, R.id.textViewLastPlayTime).matches("Played: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Colours: blue", historyText(1, R.id.textViewName));

		restart();
		// A different account sees none of the first account's plays.
		login("test@test.com", "test");
		assertEquals(0, history().getAdapter().getCount());

		restart();
		login("two@example.com", "secret");
		assertEquals(2, history().getAdapter().getCount());
		assertEquals("Colours: red", historyText(0, R.id.textViewName));

		// Row 1 is blue, whose id is R03, the same video that result 1 opens in PlayTest.
		tapItem(R.id.listViewHistory, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowVideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("R03", intent.getStringExtra("resourceId"));
	}

	@Test
	public void clearHistoryAsksFirstAndDoesNothingWhenEmpty() {
		login("two@example.com", "secret");
		// With an empty history, the button opens no dialog at all.
		click(R.id.buttonClearHistory);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		type(R.id.editTextKeyword, "colours");
		click(R.id.buttonSearchKeyword);
		tapItem(R.id.listViewResult, 0);
		click(R.id.buttonClearHistory);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear the whole play history?", shadowOf(dialog).getMessage().toString());
		// The history is cleared only once the positive button is pressed and the looper has run.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, history().getAdapter().getCount());

		// The list is still empty after a restart, so clearing also removes the stored history.
		restart();
		login("two@example.com", "secret");
		assertEquals(0, history().getAdapter().getCount());
	}
}
