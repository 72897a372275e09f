/*
 * Covers the login form's checks, the server's rejections, the state after a good login, the
 * remembered user id and test-user hint, the forced password change, the change-password dialog
 * and logout. Accounts come from the server that AppHarness starts. takeMessage closes and resets
 * each alert, so the next check reads only its own alert.
 */
package com.obvalix.videoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHarness {
	@Test
	public void loginRejectsMissingFieldsWrongPasswordAndAnEmptySiteList() {
		// All three attempts reuse the same form fields; each message is taken and closed before
		// the next login.
		login("two@example.com", "");
		assertEquals("User ID and password are required.", takeMessage());

		login("two@example.com", "wrong");
		assertEquals("Wrong user ID or password.", takeMessage());
		assertNull(service.getCurrentUser());

		// Per the test name this account has an empty site list; that answer counts as unexpected,
		// no user is kept and the login button is usable again.
		login("none@example.com", "none");
		assertEquals("The video server gave an unexpected answer.", takeMessage());
		assertNull(service.getCurrentUser());
		assertTrue(view(R.id.buttonLogin).isEnabled());
	}

	@Test
	public void loginOpensSearchWithTheUsersChannelsAndIsRememberedAtNextStart() {
		login("two@example.com", "secret");

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// After a good login the form is locked, and the pager and the action bar both move to the
		// search tab at index 1.
		assertFalse(view(R.id.editTextUserId).isEnabled());
		assertFalse(view(R.id.editTextPassword).isEnabled());
		assertFalse(view(R.id.buttonLogin).isEnabled());
		assertEquals(1, activity.getViewPager().getCurrentItem());
		assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
		ListView channels = view(R.id.listViewChannel);
		// This account has two channels on the test server.
		assertEquals(2, channels.getAdapter().getCount());

		// A new main screen after logout fills in the last user id, and a non-test account leaves
		// the test-user hint hidden.
		service.logout();
		activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("two@example.com", ((EditText) view(R.id.editTextUserId)).getText().toString());
		assertEquals(View.INVISIBLE, view(R.id.TextTestUser).getVisibility());
	}

	@Test
	public void testAccountKeepsTheTestUserHint() {
		// Logging in with the test account makes the hint show on the next start.
		login("test@test.com", "test");
		assertNotNull(service.getCurrentUser());

		service.logout();
		activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(View.VISIBLE, view(R.id.TextTestUser).getVisibility());
	}

	@Test
	public void userWhoMustChangePasswordGetsTheDialogAtOnce() {
		// This account must change its password: the change dialog, recognised by its re-enter
		// field, opens right after login, and the pager stays on the login tab.
		login("new@example.com", "first");

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.editTextReenterPassword));
		assertEquals(0, activity.getViewPager().getCurrentItem());
	}

	@Test
	public void changePasswordChecksItsFieldsAndTheOldPassword() {
		login("two@example.com", "secret");
		click(R.id.buttonChangePassword);
		Dialog dialog = ShadowDialog.getLatestDialog();

		// The order of checks is old password missing, new missing, re-entry missing, mismatch,
		// new password equal to the old one, then the server rejecting the old password; none of
		// them closes the dialog.
		assertEquals("The old password is required.", change(dialog, "", "new1", "new1"));
		assertEquals("The new password is required.", change(dialog, "secret", "", "new1"));
		assertEquals("Please re-enter the new password.", change(dialog, "secret", "new1", ""));
		assertEquals("The re-entered password does not match.", change(dialog, "secret", "new1", "new2"));
		assertEquals("The new password must differ from the old one.", change(dialog, "secret", "secret", "secret"));
		assertEquals("The old password is wrong.", change(dialog, "wrong", "new1", "new1"));
		assertTrue(dialog.isShowing());

		// The dialog closes only after the OK button of the confirmation is pressed.
		assertEquals("Your password has been changed.", change(dialog, "secret", "new1", "new1"));
		AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
		confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		// The old password now fails and the new one works, so the change reached the server.
		service.logout();
		login("two@example.com", "secret");
		assertEquals("Wrong user ID or password.", takeMessage());
		login("two@example.com", "new1");
		assertNotNull(service.getCurrentUser());
	}

	private String change(Dialog dialog, String oldPassword, String newPassword, String reenteredPassword) {
		// Clears the last alert first, so the message returned always belongs to this click.
		ShadowAlertDialog.reset();
		((TextView) dialog.findViewById(R.id.editTextOldPassword)).setText(oldPassword);
		((TextView) dialog.findViewById(R.id.editTextNewPassword)).setText(newPassword);
		((TextView) dialog.findViewById(R.id.editTextReenterPassword)).setText(reenteredPassword);
		// Presses the dialog's own change button, then runs queued main-thread work so the
		// server's answer and its alert arrive.
		dialog.findViewById(R.id.buttonChangePassword).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void logoutClearsTheUserAndClosesTheMainScreen() {
		login("two@example.com", "secret");

		// Logout has to clear the service's user, empty the channel list and the password field,
		// and finish the activity.
		click(R.id.buttonLogout);

		assertNull(service.getCurrentUser());
		assertFalse(service.isLogin());
		assertEquals(0, ((ListView) view(R.id.listViewChannel)).getAdapter().getCount());
		assertEquals("", ((EditText) view(R.id.editTextPassword)).getText().toString());
		assertTrue(activity.isFinishing());
	}
}
