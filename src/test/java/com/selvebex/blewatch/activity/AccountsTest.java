/*
 * Walks registration, login, password reset, partner sign-in and binding through the real screens
 * against a CloudServer started for each test. Robolectric records started activities without
 * launching them, so each next intent is awaited with Fresh.next and opened with Fresh.open.
 * Results arrive asynchronously, so toasts and messages are polled rather than read once.
 * Verification codes are read from the server with lastCode, while ageCodes and unavailable steer
 * expiry and failures.
 */
package com.selvebex.blewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.selvebex.blewatch.Fresh;
import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

/**
 * Accounts against the cloud service stand-in, from the screens a user goes through.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * Typed without a prefix; the screens send it as +86 followed by these digits.
	 */
	private static final String PHONE = "13800000001";
	/**
	 * The four one-digit boxes of the verification screen, in code order.
	 */
	private static final int[] VERIFY_BOXES = { R.id.settingphoneverification_center2_rl1_tv,
			R.id.settingphoneverification_center2_rl2_tv, R.id.settingphoneverification_center2_rl3_tv,
			R.id.settingphoneverification_center2_rl4_tv };
	/**
	 * The same boxes on the reset-code screen.
	 */
	private static final int[] RESET_BOXES = { R.id.settingnewpassword_center2_rl1_tv,
			R.id.settingnewpassword_center2_rl2_tv, R.id.settingnewpassword_center2_rl3_tv,
			R.id.settingnewpassword_center2_rl4_tv };

	private CloudServer cloud;

	@Before
	public void setUp() throws Exception {
		Fresh.app();
		// Fresh.cloud also sets the blewatch.server property, which tearDown clears.
		cloud = Fresh.cloud();
	}

	@After
	public void tearDown() {
		// Draining first means no queued AsyncTask still calls the server after it stops.
		Fresh.drain();
		cloud.stop();
		System.clearProperty("blewatch.server");
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void typeCode(Activity activity, int[] boxes, String code) {
		// Puts one character in each box, so the code must have at least four characters or
		// substring throws.
		for (int i = 0; i < 4; i++) {
			type(activity, boxes[i], code.substring(i, i + 1));
		}
	}

	private static void toastShows(String text) {
		// Toasts follow replies from the network, so this polls for up to ten seconds.
		Fresh.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static UserInfo loggedIn() {
		// Reads the user row that the app marked as logged in.
		return DataBaseUtil.getInstance(RuntimeEnvironment.getApplication()).findLoginUserInfo();
	}

	private PhoneVerificationActivity askToRegister(String phone, String password) {
		RegistActivity regist = Robolectric.setupActivity(RegistActivity.class);
		type(regist, R.id.settingregist_center_l1_et, phone);
		type(regist, R.id.settingregist_center_l2_et, password);
		// Submitting the form leads to the verification screen; its intent is awaited, then opened
		// as the system would open it.
		regist.findViewById(R.id.settingregist_center_l3_rl_iv).performClick();
		Intent verify = Fresh.next(regist);
		assertEquals("+86" + phone, verify.getStringExtra("phone"));
		return Fresh.open(verify);
	}

	private Intent register(String phone, String password) {
		PhoneVerificationActivity verify = askToRegister(phone, password);
		typeCode(verify, VERIFY_BOXES, cloud.lastCode("+86" + phone));
		verify.findViewById(R.id.settingforgetpassword_center_l3_rl).performClick();
		// Returns the intent for the screen that follows a successful check, which callers then
		// assert.
		return Fresh.next(verify);
	}

	private LoginActivity logIn(String phone, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.settinglogin_center_l1_et, phone);
		type(login, R.id.settinglogin_center_l2_et, password);
		login.findViewById(R.id.settinglogin_center_l3_rl_iv).performClick();
		// Returns without waiting, so each caller waits for its own outcome.
		return login;
	}

	@Test
	public void registrationLogsTheNewUserIn() {
		Intent next = register(PHONE, "secret1");
		assertEquals(TypeSelectActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, loggedIn().getIslogin());
		// The nickname is the prefixed phone, as the registration stored it.
		assertEquals("+86" + PHONE, loggedIn().getCnickname());
	}

	@Test
	public void registrationRefusesShortPasswordsTakenPhonesAndWrongOrOldCodes() {
		RegistActivity regist = Robolectric.setupActivity(RegistActivity.class);
		for (int id : new int[] { R.id.settingregist_center_l1_et, R.id.settingregist_center_l2_et }) {
			EditText field = (EditText) regist.findViewById(id);
			// An ACTION_UP at (5, 5) must leave the right-hand drawable as cancel_btn. Each field
			// is checked, so each must have its own icon.
			field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
			assertEquals("each field turns its own icon", R.drawable.cancel_btn,
					shadowOf(field.getCompoundDrawables()[2]).getCreatedFromResId());
		}
		type(regist, R.id.settingregist_center_l1_et, PHONE);
		// A five-character password must be refused with the length toast.
		type(regist, R.id.settingregist_center_l2_et, "12345");
		regist.findViewById(R.id.settingregist_center_l3_rl_iv).performClick();
		toastShows("输入密码的长度应为6-15位，请重新输入");

		PhoneVerificationActivity verify = askToRegister(PHONE, "secret1");
		String code = cloud.lastCode("+86" + PHONE);
		// Picks a code sure to differ from the real one: 1111 if the real code is 0000, otherwise
		// 0000.
		typeCode(verify, VERIFY_BOXES, code.equals("0000") ? "1111" : "0000");
		verify.findViewById(R.id.settingforgetpassword_center_l3_rl).performClick();
		toastShows("验证码输入错误，请重新输入");

		// Ages the stored codes by 660000 ms, which is eleven minutes, so the right code now comes
		// back as expired.
		cloud.ageCodes(11 * 60 * 1000);
		typeCode(verify, VERIFY_BOXES, code);
		verify.findViewById(R.id.settingforgetpassword_center_l3_rl).performClick();
		toastShows("验证码已过期，请重新获取");
		// Neither refused attempt may leave a user logged in.
		assertFalse(DataBaseUtil.getInstance(RuntimeEnvironment.getApplication()).IsHasLogin());

		// A completed registration for another number makes the second attempt on that number a
		// duplicate.
		register("13800000002", "secret2");
		RegistActivity again = Robolectric.setupActivity(RegistActivity.class);
		type(again, R.id.settingregist_center_l1_et, "13800000002");
		type(again, R.id.settingregist_center_l2_et, "secret2");
		again.findViewById(R.id.settingregist_center_l3_rl_iv).performClick();
		toastShows("该手机已经注册过，请直接登录");
	}

	@Test
	public void phoneLoginStoresTheAccountAndOpensPairing() {
		register(PHONE, "secret1");
		int uid = loggedIn().getIadding_id();
		// After the status update, logging in must reach pairing and store the uid the
		// registration got.
		DataBaseUtil.getInstance(RuntimeEnvironment.getApplication()).updateAllUserStatus();
		LoginActivity login = logIn(PHONE, "secret1");
		assertEquals(BleConnectActivity.class.getName(), Fresh.next(login).getComponent().getClassName());
		assertEquals(uid, loggedIn().getIadding_id());
	}

	@Test
	public void loginShowsItsMessageForAnEmptyFieldOrWrongPassword() {
		register(PHONE, "secret1");
		// The empty-password message is checked at once, without polling, unlike the
		// wrong-password message below, which needs the server's reply.
		TextView message = (TextView) logIn(PHONE, "").findViewById(R.id.settingaccountceter_ly4_tx);
		assertEquals(View.VISIBLE, message.getVisibility());
		LoginActivity wrong = logIn(PHONE, "wrong1");
		TextView wrongMessage = (TextView) wrong.findViewById(R.id.settingaccountceter_ly4_tx);
		Fresh.until(() -> wrongMessage.getVisibility() == View.VISIBLE);
		// A refused login opens no screen.
		assertEquals(null, shadowOf(wrong).getNextStartedActivity());
	}

	private LoginSettingNewPassword askForReset(String phone) {
		LoginForgetPasswordActivity forget = Robolectric.setupActivity(LoginForgetPasswordActivity.class);
		type(forget, R.id.settingforgetpassword_center_l1_et, phone);
		forget.findViewById(R.id.settingforgetpassword_center_l3_rl_iv).performClick();
		// Submitting the phone leads to the reset-code screen, which is opened here.
		return Fresh.open(Fresh.next(forget));
	}

	@Test
	public void forgottenPasswordIsResetAndTheNewOneLogsIn() {
		register(PHONE, "secret1");
		LoginSettingNewPassword reset = askForReset(PHONE);
		// The code issued for the reset flow is the latest one for this phone.
		typeCode(reset, RESET_BOXES, cloud.lastCode("+86" + PHONE));
		reset.findViewById(R.id.settingforgetpassword_center_l3_rl).performClick();
		SetNewPasswordActivity newPassword = Fresh.open(Fresh.next(reset));
		type(newPassword, R.id.setnewpassword_tv, "newpass1");
		newPassword.findViewById(R.id.setnewpassword_bottom_rl).performClick();
		assertEquals(LoginActivity.class.getName(), Fresh.next(newPassword).getComponent().getClassName());

		// The old password must now be refused.
		View oldRefused = logIn(PHONE, "secret1").findViewById(R.id.settingaccountceter_ly4_tx);
		Fresh.until(() -> oldRefused.getVisibility() == View.VISIBLE);
		LoginActivity login = logIn(PHONE, "newpass1");
		assertEquals(BleConnectActivity.class.getName(), Fresh.next(login).getComponent().getClassName());
	}

	@Test
	public void resetRefusesAWrongCodeAndItsBackKeepsThePhone() {
		register(PHONE, "secret1");
		LoginSettingNewPassword reset = askForReset(PHONE);
		String code = cloud.lastCode("+86" + PHONE);
		typeCode(reset, RESET_BOXES, code.equals("0000") ? "1111" : "0000");
		reset.findViewById(R.id.settingforgetpassword_center_l3_rl).performClick();
		toastShows("验证码填写错误，请重新填写");

		// Retyping the right code on the same screen still succeeds after a miss.
		typeCode(reset, RESET_BOXES, code);
		reset.findViewById(R.id.settingforgetpassword_center_l3_rl).performClick();
		SetNewPasswordActivity newPassword = Fresh.open(Fresh.next(reset));
		// The top back button returns to the code screen and carries the prefixed phone.
		newPassword.findViewById(R.id.settingsetwordtop_ib).performClick();
		Intent back = Fresh.next(newPassword);
		assertEquals("+86" + PHONE, back.getStringExtra("phone"));
		assertTrue(Fresh.open(back) instanceof LoginSettingNewPassword);
	}

	@Test
	public void resetAndLoginSayWhenTheServiceFails() {
		register(PHONE, "secret1");
		DataBaseUtil.getInstance(RuntimeEnvironment.getApplication()).updateAllUserStatus();
		LoginSettingNewPassword reset = askForReset(PHONE);
		typeCode(reset, RESET_BOXES, cloud.lastCode("+86" + PHONE));
		reset.findViewById(R.id.settingforgetpassword_center_l3_rl).performClick();
		SetNewPasswordActivity newPassword = Fresh.open(Fresh.next(reset));
		// unavailable picks which service call fails. Here it is the password update, and the
		// screen must show its failure toast.
		cloud.unavailable = "update_password";
		type(newPassword, R.id.setnewpassword_tv, "newpass1");
		newPassword.findViewById(R.id.setnewpassword_bottom_rl).performClick();
		toastShows("重置密码失败，请重试");
		// After the failure, the app sends the user back to the reset-code screen.
		assertEquals(LoginSettingNewPassword.class.getName(), Fresh.next(newPassword).getComponent().getClassName());

		// The token request fails first, then the account fetch fails after a successful token;
		// both must show the same error toast.
		cloud.unavailable = "/oauth2/token";
		logIn(PHONE, "secret1");
		toastShows("登录出错");
		// Both failures share one text, so without this reset the second wait would pass on the
		// first toast.
		ShadowToast.reset();
		cloud.unavailable = "get_full_account";
		LoginActivity noAccount = logIn(PHONE, "secret1");
		toastShows("登录出错");
		// A failed account fetch must not open the next screen.
		assertEquals(null, shadowOf(noAccount).getNextStartedActivity());
	}

	private static void signIn(Activity activity, int webViewId, String partnerToken) {
		WebView page = (WebView) activity.findViewById(webViewId);
		// Feeds the page's WebViewClient the callback URL a partner would redirect to, with the
		// token in the fragment; 7776000 seconds is 90 days.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"http://www.vendor.example/oauth2/callback#access_token=" + partnerToken + "&expires_in=7776000");
	}

	@Test
	public void qqSignInCreatesTheLocalUserWithQqBound() {
		QQLoginActivity qq = Robolectric.setupActivity(QQLoginActivity.class);
		signIn(qq, R.id.qqwebView, "qq-user-1");
		assertEquals(BleConnectActivity.class.getName(), Fresh.next(qq).getComponent().getClassName());
		// The new local user is marked as bound and keeps the partner token.
		assertEquals(1, loggedIn().getIsqq_bind());
		assertEquals("qq-user-1", loggedIn().getCqq_token());
	}

	@Test
	public void baiduSignInCreatesTheLocalUserWithBaiduBound() {
		// Built with the same action the login hub uses to open this screen.
		Intent intent = new Intent("com.selvebex.blewatch.activity.ACTION_BAIDU_LOGING");
		BaiduLoginActivity baidu = Robolectric.buildActivity(BaiduLoginActivity.class, intent).setup().get();
		signIn(baidu, R.id.baiduwebView, "baidu-user-1");
		assertEquals(BleConnectActivity.class.getName(), Fresh.next(baidu).getComponent().getClassName());
		assertEquals(1, loggedIn().getIsbaidu_bind());
		// Sign-in must leave a non-empty last token in UiConfig.
		assertFalse(com.selvebex.blewatch.settings.UiConfig.getLastToken().isEmpty());
	}

	@Test
	public void accountScreenBindsPartnersAndLeaves() {
		register(PHONE, "secret1");
		SettingAccountActivity account = Robolectric.setupActivity(SettingAccountActivity.class);
		TextView qqState = (TextView) account.findViewById(R.id.accountqq_tx2);
		// Waits for the account screen to finish loading, shown by its centre text, before reading
		// the binding state.
		Fresh.until(() -> ((TextView) account.findViewById(R.id.accountcenterthree_tv)).getText().length() > 0);
		assertEquals(account.getString(R.string.accountnotbinding), qqState.getText().toString());

		account.findViewById(R.id.accountqq_img).performClick();
		Intent bind = Fresh.next(account);
		assertEquals(QQBindActivity.class.getName(), bind.getComponent().getClassName());
		// The addingID extra tells the bind screen which user to bind.
		assertEquals(loggedIn().getIadding_id(), bind.getIntExtra("addingID", 0));
		QQBindActivity qqBind = Fresh.open(bind);
		signIn(qqBind, R.id.qqwebView, "qq-user-2");
		SettingAccountActivity bound = Fresh.open(Fresh.next(qqBind));
		// Back on the account screen, the binding state is polled until it reads bound.
		Fresh.until(() -> bound.getString(R.string.accountbinding)
				.equals(((TextView) bound.findViewById(R.id.accountqq_tx2)).getText().toString()));

		// A second registered user tries the token already bound to the first user.
		register("13800000003", "secret3");
		QQBindActivity other = Robolectric.setupActivity(QQBindActivity.class);
		signIn(other, R.id.qqwebView, "qq-user-2");
		toastShows("您的QQ账号已绑定过，请使用账号直接登录");

		SettingAccountActivity leaving = Robolectric.setupActivity(SettingAccountActivity.class);
		// The bottom button logs out: it opens the hub and leaves no user logged in.
		leaving.findViewById(R.id.accountbottom_ly).performClick();
		assertEquals(LoginMainActivity.class.getName(), shadowOf(leaving).getNextStartedActivity().getComponent().getClassName());
		assertFalse(DataBaseUtil.getInstance(RuntimeEnvironment.getApplication()).IsHasLogin());
	}
}
