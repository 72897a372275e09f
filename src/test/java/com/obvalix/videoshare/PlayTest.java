/*
 * Tests the video player activity. The cases are opening the player from a search result, the URL
 * it loads and swaps on pause and resume, full-screen custom views, and the JavaScript bridge
 * named "Android" that the page calls. Through that bridge the page shows menu items and stores
 * play positions. Bridge methods are called by reflection, by name with string arguments, as a
 * page would call them.
 */
package com.obvalix.videoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class PlayTest extends AppHarness {
	/**
	 * Opens the player without logging in or searching; these tests only look at what the web view
	 * is told to load.
	 */
	private Intent playIntent(String resourceId) {
		return new Intent(activity, ShowVideoActivity.class).putExtra("videoUrl", "https://www.media-portal.example/vshare/video.php")
				.putExtra("resourceId", resourceId);
	}

	/**
	 * The web view is child 0 of the main content frame because HTML5WebView adds itself there.
	 */
	private static WebView webView(ShowVideoActivity player) {
		return (WebView) ((FrameLayout) player.findViewById(R.id.main_content)).getChildAt(0);
	}

	@Test
	public void tappingAResultPlaysItsVideoPageUntilPauseAndClose() throws Exception {
		login("two@example.com", "secret");
		type(R.id.editTextKeyword, "colours");
		click(R.id.buttonSearchKeyword);

		tapItem(R.id.listViewResult, 1);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowVideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("R03", intent.getStringExtra("resourceId"));
		String url = intent.getStringExtra("videoUrl");
		// The player URL is a show page carrying a request id; fetching it proves the server's
		// page names the video file of R03.
		assertTrue(url.startsWith("https://www.media-portal.example/vshare/show_video_o2.php?requestId="));
		// openStream goes through the https.proxyHost and https.proxyPort that the harness set, so
		// this test's server answers.
		try (InputStream page = new URL(url).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("/vshare/video/R03.mp4"));
		}

		ActivityController<ShowVideoActivity> player = Robolectric.buildActivity(ShowVideoActivity.class, intent).setup();
		WebView webView = webView(player.get());
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		// Pause swaps in the bundled pause page, and resume loads the saved video URL again.
		player.pause();
		assertEquals("file:///android_asset/pause.html", shadowOf(webView).getLastLoadedUrl());
		player.resume();
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());

		shadowOf(player.get()).clickMenuItem(R.id.menuItemClose);
		assertTrue(player.get().isFinishing());
	}

	@Test
	public void fullScreenVideoCoversThePageUntilClose() {
		ShowVideoActivity player = Robolectric.buildActivity(ShowVideoActivity.class, playIntent("R01")).setup().get();
		WebView webView = webView(player);
		FrameLayout fullScreen = player.findViewById(R.id.fullscreen_custom_content);
		View video = new View(player);
		AtomicBoolean hidden = new AtomicBoolean();

		// Calls the chrome client as a page entering full screen would; the lambda is the callback
		// and records whether hide called it.
		shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden.set(true));
		assertEquals(video, fullScreen.getChildAt(0));
		assertTrue(fullScreen.isShown());
		assertFalse(webView.isShown());

		// Close in full screen first leaves full screen: the view is removed, the callback runs
		// and the page shows again.
		shadowOf(player).clickMenuItem(R.id.menuItemClose);
		assertEquals(0, fullScreen.getChildCount());
		assertTrue(hidden.get());
		assertTrue(webView.isShown());
	}

	@Test
	public void pageCallbacksShowTheMarkerAndKeepNumericMarksPerVideo() throws Exception {
		ShowVideoActivity player = Robolectric.buildActivity(ShowVideoActivity.class, playIntent("R01")).setup().get();
		// onCreateOptionsMenu is called by hand with a RoboMenu so that later bridge calls can be
		// checked against the same items.
		Menu menu = new RoboMenu(player);
		player.onCreateOptionsMenu(menu);
		Object android = shadowOf(webView(player)).getJavascriptInterface("Android");
		assertFalse(menu.findItem(R.id.menuItemMark).isVisible());

		// the marker shows two seconds later without holding up the main thread meanwhile
		call(android, "showEnableMarker");
		assertFalse(menu.findItem(R.id.menuItemEnableMarker).isVisible());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(menu.findItem(R.id.menuItemEnableMarker).isVisible());

		call(android, "enableMenuItems");
		// updatePos puts its time in Mark A's title; updatePos2 with a zero time leaves Mark B
		// with no time.
		call(android, "updatePos", "00:01.500");
		call(android, "updatePos2", "00:00.000");
		assertTrue(menu.findItem(R.id.menuItemMark).isVisible());
		assertTrue(menu.findItem(R.id.menuItemPlayLoop).isVisible());
		assertFalse(menu.findItem(R.id.menuItemEnableMarker).isVisible());
		assertEquals("Mark A\n00:01.500", menu.findItem(R.id.menuItemMark).getTitle().toString());
		assertEquals("Mark B", menu.findItem(R.id.menuItemMark2).getTitle().toString());

		// A video with nothing saved reads "0"; the numeric "1.5" is kept, while "later" is not
		// and reads back as "0".
		assertEquals("0", call(android, "readPos"));
		call(android, "savePos", "1.5");
		call(android, "savePos2", "later");
		assertEquals("1.5", call(android, "readPos"));
		assertEquals("0", call(android, "readPos2"));

		// Positions are kept per resource id: a player for R02 still reads "0" after R01 saved
		// 1.5.
		ShowVideoActivity other = Robolectric.buildActivity(ShowVideoActivity.class, playIntent("R02")).setup().get();
		assertEquals("0", call(shadowOf(webView(other)).getJavascriptInterface("Android"), "readPos"));
	}

	/**
	 * Finds a public method that takes one String per argument, then idles the main looper so
	 * posted menu updates land before the asserts.
	 */
	private static Object call(Object target, String name, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method method = target.getClass().getMethod(name, types);
		method.setAccessible(true);
		Object result = method.invoke(target, (Object[]) args);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}
}
