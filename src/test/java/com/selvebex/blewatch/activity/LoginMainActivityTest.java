/*
 * Checks the login hub. Each button starts its own sign-in screen. A user already stored as logged
 * in is sent on without any click: to TypeSelectActivity when a watch serial is stored, and to
 * pairing when it is not.
 */
package com.selvebex.blewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selvebex.blewatch.Fresh;
import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The login hub opens each way in; a logged-in user is sent on.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginMainActivityTest {

	@Before
	public void setUp() {
		Fresh.app();
	}

	private static LoginMainActivity startHub() {
		LoginMainActivity hub = Robolectric.setupActivity(LoginMainActivity.class);
		// Idling runs the work the hub posted while starting.
		ShadowLooper.idleMainLooper();
		return hub;
	}

	private static Intent click(LoginMainActivity hub, int id) {
		hub.findViewById(id).performClick();
		// Taking the intent consumes it, so each click's intent is read fresh.
		return shadowOf(hub).getNextStartedActivity();
	}

	@Test
	public void eachButtonOpensItsScreen() throws Exception {
		LoginMainActivity hub = startHub();
		assertEquals(LoginActivity.class.getName(), click(hub, R.id.loginmain_bottom_rl_iv1).getComponent().getClassName());
		assertEquals(RegistActivity.class.getName(), click(hub, R.id.loginmain_bottom_rl_iv2).getComponent().getClassName());
		assertEquals(QQLoginActivity.class.getName(), click(hub, R.id.loginmainqq).getComponent().getClassName());
		Intent baidu = click(hub, R.id.loginmainbaidu);
		assertEquals(BaiduLoginActivity.class.getName(), baidu.getComponent().getClassName());
		// The intent for this screen carries this action, which AccountsTest also uses to build
		// the screen.
		assertEquals("com.selvebex.blewatch.activity.ACTION_BAIDU_LOGING", baidu.getAction());
	}

	private static void storeLoggedInUser(String watchSn) {
		// Fresh.app rebinds the singletons to this test's application before the user row is
		// written.
		DataBaseUtil db = DataBaseUtil.getInstance(Fresh.app());
		UserInfo user = new UserInfo();
		user.setIadding_id(7);
		user.setCadding_token("token");
		user.setCnickname("nick");
		user.setCphone("13800000000");
		user.setIslogin(1);
		db.addUserInfochr(user);
		if (watchSn != null) {
			// Attaches the watch serial to the logged-in user.
			db.addWatchSnByIsLogin(watchSn);
		}
	}

	private static Intent sentOn(LoginMainActivity hub) throws Exception {
		// The hub's decision arrives later, so this polls up to 100 times at 20 ms, about two
		// seconds; it gives null if nothing was started.
		for (int i = 0; i < 100 && shadowOf(hub).peekNextStartedActivity() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return shadowOf(hub).getNextStartedActivity();
	}

	@Test
	public void loggedInUserWithWatchGoesToTypeSelect() throws Exception {
		storeLoggedInUser("L1-000001");
		LoginMainActivity hub = startHub();
		Intent next = sentOn(hub);
		assertEquals(TypeSelectActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(10100, next.getIntExtra("connectstate", 0));
		// Sending the user on also closes the hub.
		assertTrue(hub.isFinishing());
	}

	@Test
	public void loggedInUserWithoutWatchGoesToPairing() throws Exception {
		storeLoggedInUser(null);
		// Without a serial, the user goes to pairing.
		assertEquals(BleConnectActivity.class.getName(), sentOn(startHub()).getComponent().getClassName());
	}
}
