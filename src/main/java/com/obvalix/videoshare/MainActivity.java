package com.obvalix.videoshare;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.obvalix.videoshare.service.VideoShareService;

/**
 * The main screen: four tabs (login, search, results, history), each a MainSectionFragment in a
 * ViewPager, kept in step with the action bar's tabs.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {
	/**
	 * Sets both the tab order and the page positions; getItem hands positions 0 to 3 to the
	 * service in this same order.
	 */
	private static final int[] TAB_TITLES = { R.string.tab_section1, R.string.tab_section2, R.string.tab_section3, R.string.tab_section4 };

	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The sections read the activity from the service while their views are built.
		VideoShareService.singleton().setMainActivity(this);
		setContentView(R.layout.activity_main);

		// Asks the push service for a registration; PushReceiver keeps the id it sends back.
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
		// The pending intent only identifies this app to the push service; it carries no action of
		// its own.
		registration.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		registration.putExtra("sender", VideoShareService.PUSH_SENDER_ID);
		startService(registration);

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// The service calls into every section, so all four pages stay alive.
		mViewPager.setOffscreenPageLimit(TAB_TITLES.length - 1);
		mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the tab bar in step when the page is swiped; the tab then calls
				// onTabSelected for the page already shown.
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// Tabs come after the adapter: adding the first tab selects it, and onTabSelected then
		// moves the pager.
		for (int titleId : TAB_TITLES) {
			actionBar.addTab(actionBar.newTab().setText(titleId).setTabListener(this));
		}
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// The position of the tab being left is the section number given to that fragment in
		// getItem.
		VideoShareService.singleton().hideKeyboard(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	/**
	 * Makes the section for each tab and hands it to the service.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter {
		SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Called only when the fragment manager holds no fragment for this position; this is
			// the only place the service learns of a section.
			MainSectionFragment fragment = new MainSectionFragment();
			Bundle args = new Bundle();
			args.putInt(MainSectionFragment.ARG_SECTION_NUMBER, position);
			fragment.setArguments(args);

			VideoShareService service = VideoShareService.singleton();
			switch (position) {
			case 0:
				service.setMainFragment(fragment);
				break;
			case 1:
				service.setSearchFragment(fragment);
				break;
			case 2:
				service.setResultFragment(fragment);
				break;
			// Position 3, the history section; getCount keeps positions below the table length.
			default:
				service.setHistoryFragment(fragment);
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return TAB_TITLES.length;
		}
	}
}
