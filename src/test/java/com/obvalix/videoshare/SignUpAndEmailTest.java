/*
 * Robolectric tests of the sign-up and e-mail buttons, checking the intents they start before and
 * after a login. Once the user is logged in, the sign-up URL gains the user's e-mail and a request
 * type, and the support mail's subject names the account.
 */
package com.obvalix.videoshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpAndEmailTest extends AppHarness {
	@Test
	public void signUpOpensTheSignUpPageWithTheUsersEmailWhenLoggedIn() {
		// with no Chrome installed, sign up falls back to any browser
		shadowOf(activity.getApplication()).checkActivities(true);
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.clipportal.example/vs/online1.php"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		// With activity checks on, starting an intent that nothing resolves would fail, so a
		// browser is registered for the sign-up URL.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse, browser);
		click(R.id.buttonSignUp);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://www.clipportal.example/vs/online1.php", intent.getDataString());

		// With checks off, the intent aimed at Chrome can be started and inspected even though no
		// Chrome activity is registered.
		shadowOf(activity.getApplication()).checkActivities(false);
		login("two@example.com", "secret");
		click(R.id.buttonSignUp);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.chrome/com.android.chrome.Main", intent.getComponent().flattenToString());
		assertEquals("https://www.clipportal.example/vs/online1.php?email=two@example.com&requestType=A", intent.getDataString());
	}

	@Test
	public void emailWritesToSupportWithTheAccountInTheSubjectWhenLoggedIn() {
		click(R.id.buttonEmail);
		// The started intent carries the mail intent in EXTRA_INTENT, as a chooser intent does, so
		// the mail is read out of it.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@clipportal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Before login the subject is present but empty, not null.
		assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		login("two@example.com", "secret");
		click(R.id.buttonEmail);
		mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Account Ref: two@example.com", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
