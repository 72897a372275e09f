/*
 * Robolectric tests of the search screen, run through helpers inherited from AppHarness after a
 * fresh login before each test. Each test first checks what a search mode says when its input is
 * missing or wrong. It then runs a valid search and checks the state it leaves: the view pager on
 * index 2, the result list's row count, and the texts of chosen rows.
 */
package com.obvalix.videoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppHarness {
	@Before
	public void loginWithTwoChannels() {
		// Every test below relies on what this account's lists hold: two books in listViewBook and
		// at least two channels in listViewChannel.
		login("two@example.com", "secret");
	}

	private ListView results() {
		return view(R.id.listViewResult);
	}

	private String resultName(int position) {
		// A null convertView makes the adapter build a new row, so no earlier row is reused and
		// the text read belongs to this position alone.
		View row = results().getAdapter().getView(position, null, results());
		return ((TextView) row.findViewById(R.id.textViewName)).getText().toString();
	}

	@Test
	public void keywordSearchListsMatchesOrSaysNoneWereFound() {
		// An empty keyword is turned away with a message before any search runs.
		click(R.id.buttonSearchKeyword);
		assertEquals("Please enter a keyword.", takeMessage());

		// The upper-case keyword is expected to find rows named "Colours: …", so matching is
		// expected to ignore case.
		type(R.id.editTextKeyword, "COLOURS");
		click(R.id.buttonSearchKeyword);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, activity.getViewPager().getCurrentItem());
		assertEquals(2, results().getAdapter().getCount());
		View row = results().getAdapter().getView(0, null, results());
		assertEquals("Colours: red", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
		assertEquals("Things that are red", ((TextView) row.findViewById(R.id.textViewDescription)).getText().toString());

		type(R.id.editTextKeyword, "no such video");
		click(R.id.buttonSearchKeyword);
		assertEquals("Information", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("No videos found.", takeMessage());
		// A search with no hits also empties the list rather than leaving the two earlier rows in
		// it.
		assertEquals(0, results().getAdapter().getCount());
	}

	@Test
	public void bookSearchListsThePageOfTheTappedBook() {
		assertEquals(2, ((ListView) view(R.id.listViewBook)).getAdapter().getCount());
		// A page number is given but no book is tapped, so the missing book is what gets reported.
		type(R.id.editTextPageNumber, "2");
		click(R.id.buttonSearchBook);
		assertEquals("Please tap a book first.", takeMessage());

		tapItem(R.id.listViewBook, 0);
		// A blank page number and a non-numeric one both get the same message.
		type(R.id.editTextPageNumber, " ");
		click(R.id.buttonSearchBook);
		assertEquals("Please enter a page number.", takeMessage());
		type(R.id.editTextPageNumber, "two");
		click(R.id.buttonSearchBook);
		assertEquals("Please enter a page number.", takeMessage());

		// A leading zero is accepted: "02" gives ten rows for page 2 of the first book, starting
		// with Counting lesson 11.
		type(R.id.editTextPageNumber, "02");
		click(R.id.buttonSearchBook);
		assertEquals(2, activity.getViewPager().getCurrentItem());
		assertEquals(10, results().getAdapter().getCount());
		assertEquals("Counting lesson 11", resultName(0));
	}

	@Test
	public void tappingAChannelSearchesItAtOnce() {
		// Before any channel is tapped, the button only asks for one.
		click(R.id.buttonSearchChannel);
		assertEquals("Please tap a channel first.", takeMessage());

		// No button press is needed here, because tapping the second channel (index 1) runs its
		// search straight away.
		tapItem(R.id.listViewChannel, 1);
		assertEquals(2, activity.getViewPager().getCurrentItem());
		assertEquals(2, results().getAdapter().getCount());
		assertEquals("Piano scales", resultName(0));
	}

	@Test
	public void pagingStepsThroughMoreThanFiftyResults() {
		// The first channel holds 55 videos, shown as a page of 50 and then a page of 5. Each
		// paging button is enabled only while there is a page in its direction.
		tapItem(R.id.listViewChannel, 0);
		assertEquals(50, results().getAdapter().getCount());
		assertFalse(view(R.id.buttonPageUp).isEnabled());
		assertTrue(view(R.id.buttonPageDown).isEnabled());

		click(R.id.buttonPageDown);
		assertEquals(5, results().getAdapter().getCount());
		assertEquals("Counting lesson 47", resultName(0));
		assertTrue(view(R.id.buttonPageUp).isEnabled());
		assertFalse(view(R.id.buttonPageDown).isEnabled());

		// Going back loads the first page again, which starts with Welcome.
		click(R.id.buttonPageUp);
		assertEquals(50, results().getAdapter().getCount());
		assertEquals("Welcome", resultName(0));
		assertFalse(view(R.id.buttonPageUp).isEnabled());
	}

	@Test
	public void thumbnailsComeFromTheServerOrShowNoThumbnail() {
		type(R.id.editTextKeyword, "colours");
		click(R.id.buttonSearchKeyword);

		// the first row is recycled for the second one before its picture arrives
		View recycled = results().getAdapter().getView(0, null, results());
		// Row 0's view is passed back in as the convertView for row 1, which has no thumbnail. Row
		// 0's picture, when it arrives late, must not be drawn into it.
		ImageView none = (ImageView) results().getAdapter().getView(1, recycled, results()).findViewById(R.id.imageViewThumbnail);
		ImageView loaded = (ImageView) results().getAdapter().getView(0, null, results()).findViewById(R.id.imageViewThumbnail);
		// Running the main looper's queued tasks delivers the pending image loads before the
		// drawables are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(80, ((BitmapDrawable) loaded.getDrawable()).getBitmap().getWidth());
		assertEquals(R.drawable.no_thumbnail, shadowOf(none.getDrawable()).getCreatedFromResId());

		// a row whose empty thumbnail is the last field is still listed
		type(R.id.editTextKeyword, "shapes");
		click(R.id.buttonSearchKeyword);
		assertEquals("Shapes", resultName(0));
	}
}
