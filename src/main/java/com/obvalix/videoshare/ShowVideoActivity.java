/*
 * Plays the video URL passed in the launching Intent inside an HTML5WebView and links the page and
 * the options menu in both directions. Menu selections run script functions in the page through
 * javascript: URLs, and the page calls back through the object registered as "Android". Those
 * callbacks post work to the main thread, where they show or hide menu items, retitle the two mark
 * items and save positions under keys built from the resource id. All marker items start hidden
 * until the page asks for them. Pausing swaps in a local pause page and hides them again, and
 * resuming reloads the video URL.
 */
package com.obvalix.videoshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import com.obvalix.videoshare.service.VideoShareService;

public class ShowVideoActivity extends Activity {

	private HTML5WebView mWebView;
	private String resourceId;
	private MenuItem menuItemMark;
	private MenuItem menuItemMark2;
	private MenuItem menuItemClearMarks;
	private MenuItem menuItemPlayFrom;
	private MenuItem menuItemPlayLoop;
	private MenuItem menuItemEnableMarker;
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		url = intent.getStringExtra(VideoShareService.KEY_VIDEO_URL);
		resourceId = intent.getStringExtra(VideoShareService.KEY_RESOURCE_ID);
		mWebView = new HTML5WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.OFF);
		mWebView.getSettings().setAllowFileAccess(true);
		// The bridge is registered before any page loads, so the page loaded in onResume can
		// already call it; it captures the resource id read from the Intent a line earlier.
		mWebView.addJavascriptInterface(new WebAppInterface(resourceId), "Android");
		
		setContentView(mWebView.getLayout());
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.show_video, menu);
		menuItemEnableMarker = menu.findItem(R.id.menuItemEnableMarker);
		menuItemMark = menu.findItem(R.id.menuItemMark);
		menuItemMark2 = menu.findItem(R.id.menuItemMark2);
		menuItemClearMarks = menu.findItem(R.id.menuItemClearMarks);
		menuItemPlayFrom = menu.findItem(R.id.menuItemPlayFrom);
		menuItemPlayLoop = menu.findItem(R.id.menuItemPlayLoop);
		// Every marker item starts hidden; only the page's calls to showEnableMarker or
		// enableMenuItems make them visible.
		resetMenuItems();
		return true;
	}

	private void resetMenuItems() {
		menuItemEnableMarker.setVisible(false);
		menuItemMark.setVisible(false);
		menuItemMark2.setVisible(false);
		menuItemClearMarks.setVisible(false);
		menuItemPlayFrom.setVisible(false);
		menuItemPlayLoop.setVisible(false);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	if(item.getItemId() == R.id.menuItemClose) {
    		// The custom view is hidden before finish() so the activity does not close while the
    		// web view still has that view up.
    		mWebView.hideCustomView();
			finish();
    	} else if(item.getItemId() == R.id.menuItemPlayFrom) {
    		// This branch and the ones below only start a same-named page function; nothing comes
    		// back here, and any result reaches the menu later through the bridge callbacks.
    		mWebView.loadUrl("javascript:seek()");
    	} else if(item.getItemId() == R.id.menuItemPlayLoop) {
    		mWebView.loadUrl("javascript:loop()");
    	} else if(item.getItemId() == R.id.menuItemMark) {
    		mWebView.loadUrl("javascript:mark()");
    	} else if(item.getItemId() == R.id.menuItemMark2) {
    		mWebView.loadUrl("javascript:mark2()");
    	} else if(item.getItemId() == R.id.menuItemClearMarks) {
    		mWebView.loadUrl("javascript:clearMarks()");
    	} else if(item.getItemId() == R.id.menuItemEnableMarker) {
    		mWebView.loadUrl("javascript:enableMarker()");
    	}
    	return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mWebView.destroyDrawingCache();
		// Loading the bundled pause page replaces the video page, and the menu is reset because
		// its state described the page that was just unloaded.
		mWebView.loadUrl("file:///android_asset/pause.html");
		resetMenuItems();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The video URL is reloaded on every resume, including the first one after onCreate,
		// because onPause replaced the page.
		mWebView.loadUrl(url);
	}
	
	/**
	 * The page calls these methods off the main thread, so every method that touches the menu
	 * posts its work to the main looper. The two read methods only query the service and return
	 * directly.
	 */
	private class WebAppInterface {
		private String theResourceId;
		WebAppInterface(String rid) {
			theResourceId = rid;
		}
		@JavascriptInterface
		public void showEnableMarker() {
			Handler mainHandler = new Handler(getMainLooper());
		    Runnable myRunnable = new Runnable() {
		        @Override
		        public void run() {
		        	ShowVideoActivity.this.showEnableMarker();
		        }
		    };
		    // The enable-marker item appears 2000 ms after the page asks for it, not at once.
		    mainHandler.postDelayed(myRunnable, 2000);
		}
		@JavascriptInterface
		public void enableMenuItems() {
			Handler mainHandler = new Handler(getMainLooper());
		    Runnable myRunnable = new Runnable() {
		        @Override
		        public void run() {
		        	ShowVideoActivity.this.enableMenuItems();
		        }
		    };
		    mainHandler.post(myRunnable);
		}
		@JavascriptInterface
		public void updatePos(final String pos) {
			Handler mainHandler = new Handler(getMainLooper());
		    Runnable myRunnable = new Runnable() {
		        @Override
		        public void run() {
		        	ShowVideoActivity.this.updatePos(pos);
		        }
		    };
		    mainHandler.post(myRunnable);
		}
		@JavascriptInterface
		public void updatePos2(final String pos) {
			Handler mainHandler = new Handler(getMainLooper());
		    Runnable myRunnable = new Runnable() {
		        @Override
		        public void run() {
		        	ShowVideoActivity.this.updatePos2(pos);
		        }
		    };
		    mainHandler.post(myRunnable);
		}
		@JavascriptInterface
		public void savePos(final String pos) {
			Handler mainHandler = new Handler(getMainLooper());
		    Runnable myRunnable = new Runnable() {
		        @Override
		        public void run() {
		        	ShowVideoActivity.this.savePos(pos);
		        }
		    };
		    mainHandler.post(myRunnable);
		}
		@JavascriptInterface
		public void savePos2(final String pos) {
			Handler mainHandler = new Handler(getMainLooper());
		    Runnable myRunnable = new Runnable() {
		        @Override
		        public void run() {
		        	ShowVideoActivity.this.savePos2(pos);
		        }
		    };
		    mainHandler.post(myRunnable);
		}
		@JavascriptInterface
		public String readPos() {
			// A missing or non-numeric stored value becomes "0", so the page always gets a string
			// that parses as a number; for example "abc" returns "0" and "12.5" is returned as is.
			String thePos = VideoShareService.singleton().readStringValue("POS_" + theResourceId);
			if(thePos == null) {
				thePos = "0";
			}
			try {
				Double.parseDouble(thePos);
			} catch (NumberFormatException e) {
				thePos = "0";
			}
			return thePos;
		}
		@JavascriptInterface
		public String readPos2() {
			// Same as readPos, but for the second mark's "POS2_" key.
			String thePos = VideoShareService.singleton().readStringValue("POS2_" + theResourceId);
			if(thePos == null) {
				thePos = "0";
			}
			try {
				Double.parseDouble(thePos);
			} catch (NumberFormatException e) {
				thePos = "0";
			}
			return thePos;
		}
	}
	public void showEnableMarker() {
		menuItemEnableMarker.setVisible(true);
	}
	public void enableMenuItems() {
		// The enable item and the marker items are swapped: once the page enables marking, its
		// trigger is hidden and the five marker and playback items are shown.
		menuItemEnableMarker.setVisible(false);
		menuItemMark.setVisible(true);
		menuItemMark2.setVisible(true);
		menuItemClearMarks.setVisible(true);
		menuItemPlayFrom.setVisible(true);
		menuItemPlayLoop.setVisible(true);
	}
	public void updatePos(String pos) {
		String title = getString(R.string.label_Mark);
		// "00:00.000" leaves only the label; any other value such as "01:23.450" is added on a
		// second line under it.
		if(!pos.equals("00:00.000")) {
			title += "\n" + pos;
		}
		menuItemMark.setTitle(title);
	}
	public void updatePos2(String pos) {
		String title = getString(R.string.label_Mark2);
		if(!pos.equals("00:00.000")) {
			title += "\n" + pos;
		}
		menuItemMark2.setTitle(title);
	}
	public void savePos(String pos) {
		// only numeric positions are stored
		try {
			Double.parseDouble(pos);
			// The "POS_" prefix matches readPos, so a saved value is what the page reads back for
			// the same resource id; non-numeric input is dropped without notice.
			VideoShareService.singleton().saveStringValue("POS_" + resourceId, pos);
		} catch (NumberFormatException e) {
		}
	}
	public void savePos2(String pos) {
		try {
			Double.parseDouble(pos);
			// Uses the "POS2_" key that readPos2 reads, with the same rule that only numeric
			// values are stored.
			VideoShareService.singleton().saveStringValue("POS2_" + resourceId, pos);
		} catch (NumberFormatException e) {
		}
	}
}
