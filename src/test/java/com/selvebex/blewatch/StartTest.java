/*
 * Drives the splash screen. The first run shows a four-page guide whose last button opens the
 * login hub and stores that the guide was seen. A later run goes straight to login, and two Back
 * presses leave through ExitActivity.
 */
package com.selvebex.blewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.selvebex.blewatch.activity.ExitActivity;
import com.selvebex.blewatch.activity.LoginMainActivity;
import com.selvebex.blewatch.activity.SplashActivity;
import com.selvebex.blewatch.service.BackGroundService;
import com.selvebex.blewatch.settings.Settings;
import com.selvebex.blewatch.settings.UiConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, the first-run guide and leaving with Back twice.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		// Each test starts with singletons bound to its own application, so the first-run flag is
		// read from empty preferences.
		Fresh.app();
	}

	@Test
	public void firstStartShowsGuideThenLastButtonOpensLoginAndStoresFlag() {
		// The background service must already be started before any screen is built.
		assertEquals(BackGroundService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		ViewPager pager = (ViewPager) splash.findViewById(R.id.splash_viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		assertTrue(UiConfig.isFirstShowSplash());

		pager.setCurrentItem(3);
		// Idling lets the pager create the last page's fragment view before it is read.
		ShadowLooper.idleMainLooper();
		FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
		// getItem must hand back the fragment already shown, or getView would be null.
		View lastButton = adapter.getItem(3).getView().findViewById(R.id.splash_ib);
		assertEquals(View.VISIBLE, lastButton.getVisibility());
		assertEquals(View.GONE, adapter.getItem(2).getView().findViewById(R.id.splash_ib).getVisibility());
		lastButton.performClick();

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginMainActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(UiConfig.isFirstShowSplash());
		// Reading with a default of true proves the false was actually written to preferences.
		assertFalse(Settings.getInstance(splash).getBoolean(Settings.KEY_FIRST_SHOW_SPALSH, true));
	}

	@Test
	public void laterStartGoesStraightToLogin() {
		UiConfig.setFirstShowSplash(false);
		// Rebuilding the singletons makes UiConfig read the flag back from preferences, as a
		// restarted process would.
		Fresh.app();
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		assertEquals(LoginMainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeavesThroughExitActivity() {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity splash = controller.get();
		splash.onBackPressed();
		assertEquals(splash.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
		// The first Back only warns, and the activity stays.
		assertFalse(splash.isFinishing());
		splash.onBackPressed();
		Intent exit = shadowOf(splash).getNextStartedActivity();
		assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
		// The exit intent clears the task, and ExitActivity then finishes itself on creation.
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(splash.isFinishing());
		assertTrue(Robolectric.setupActivity(ExitActivity.class).isFinishing());
	}
}
