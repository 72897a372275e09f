/*
 * Checks the screen right after start with nobody logged in: four tabs from Login to History, the
 * pager on the first page, and the login form enabled.
 */
package com.obvalix.videoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {
	@Test
	public void startShowsFourTabsAndTheLoginSection() {
		ActionBar actionBar = activity.getActionBar();
		assertEquals(4, actionBar.getTabCount());
		assertEquals("Login", actionBar.getTabAt(0).getText());
		assertEquals("History", actionBar.getTabAt(3).getText());
		assertEquals(0, activity.getViewPager().getCurrentItem());
		assertTrue(view(R.id.buttonLogin).isEnabled());
		// isShown also needs every ancestor to be visible, so this proves the login page is the
		// one displayed.
		assertTrue(view(R.id.editTextUserId).isShown());
	}
}
