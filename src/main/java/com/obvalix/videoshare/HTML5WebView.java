/*
 * Wraps a web view in an inflated frame layout so that a page's full-screen custom view, such as a
 * video, can take the place of the page. The constructor inflates the layout, finds the
 * full-screen frame, adds the web view to the main content frame and installs the chrome client.
 * The chrome client and the outer class share mCustomView and mCustomViewCallback. Show stores
 * them and hides the page. Hide removes the view, clears the field and calls back. hideCustomView
 * lets an activity leave full screen on demand.
 */
package com.obvalix.videoshare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A WebView that plays HTML5 video full screen: the page's custom view is shown in the layout's
 * full-screen frame over the web view until it is hidden again.
 */
public class HTML5WebView extends WebView {
	private FrameLayout mLayout;
	private FrameLayout mCustomViewContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private WebChromeClient mWebChromeClient = new FullScreenChromeClient();

	public HTML5WebView(Context context) {
		super(context);
		// Inflated with no parent, so the layout is attached nowhere until the code that calls
		// getLayout places it.
		mLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.custom_screen, null);
		mCustomViewContainer = (FrameLayout) mLayout.findViewById(R.id.fullscreen_custom_content);
		((FrameLayout) mLayout.findViewById(R.id.main_content)).addView(this);
		setWebChromeClient(mWebChromeClient);
	}

	public FrameLayout getLayout() {
		return mLayout;
	}

	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	private class FullScreenChromeClient extends WebChromeClient {
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second show while a custom view is already up is refused at once through its own
			// callback, so the first view stays in place.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.addView(view);
			mCustomViewContainer.setVisibility(View.VISIBLE);
			setVisibility(View.GONE);
		}

		@Override
		public void onHideCustomView() {
			// With nothing shown, the early return keeps a repeated hide, or a close outside full
			// screen, from reaching the callback.
			if (mCustomView == null) {
				return;
			}
			mCustomViewContainer.removeView(mCustomView);
			mCustomViewContainer.setVisibility(View.GONE);
			mCustomView = null;
			mCustomViewCallback.onCustomViewHidden();
			setVisibility(View.VISIBLE);
		}
	}
}
