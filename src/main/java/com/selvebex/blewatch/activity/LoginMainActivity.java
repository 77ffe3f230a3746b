/*
 * Shows the login choices and, in the background, checks the database for a logged-in user so that
 * such a user skips this screen. Each button opens its login or sign-up screen and leaves this one
 * on the back stack. LoginCheckTask, started in onCreate, finishes this screen when it forwards a
 * logged-in user.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * The login hub: phone login, registration, QQ and Baidu sign-in. A user who is still logged in
 * goes on as after a login: to TypeSelectActivity when a watch serial is stored, else to
 * BleConnectActivity.
 */
public class LoginMainActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loginmain_activity);
		findViewById(R.id.loginmain_bottom_rl_iv1).setOnClickListener(this);
		findViewById(R.id.loginmain_bottom_rl_iv2).setOnClickListener(this);
		findViewById(R.id.loginmainqq).setOnClickListener(this);
		findViewById(R.id.loginmainbaidu).setOnClickListener(this);
		new LoginCheckTask().execute();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.loginmain_bottom_rl_iv1:
			intent.setClass(this, LoginActivity.class);
			break;
		case R.id.loginmain_bottom_rl_iv2:
			intent.setClass(this, RegistActivity.class);
			break;
		case R.id.loginmainqq:
			intent.setClass(this, QQLoginActivity.class);
			break;
		case R.id.loginmainbaidu:
			intent.setClass(this, BaiduLoginActivity.class);
			intent.setAction("com.selvebex.blewatch.activity.ACTION_BAIDU_LOGING");
			break;
		default:
			return;
		}
		startActivity(intent);
	}

	/**
	 * Looks for a logged-in user off the main thread and, if there is one, opens the next screen.
	 */
	class LoginCheckTask extends AsyncTask<Void, Void, Boolean[]> {

		@Override
		protected Boolean[] doInBackground(Void... params) {
			DataBaseUtil db = DataBaseUtil.getInstance(getApplicationContext());
			boolean isLogin = db.IsHasLogin();
			// The && skips the watch query when no one is logged in, and onPostExecute then
			// returns at its first check.
			return new Boolean[] { isLogin, isLogin && db.isHasWatch_snByLogin() };
		}

		@Override
		protected void onPostExecute(Boolean[] result) {
			if (!result[0]) {
				return;
			}
			Intent intent = new Intent();
			// Class.toString gives "class " followed by the full class name, and that whole string
			// is what the next screen receives.
			intent.putExtra("former_activity", LoginMainActivity.class.toString());
			if (result[1]) {
				// NEW_TASK with CLEAR_TOP drops any activities above an existing
				// TypeSelectActivity, and the screen is told it starts disconnected.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(LoginMainActivity.this, TypeSelectActivity.class);
				intent.putExtra("connectstate", TypeSelectActivity.CONNECETSTATE_DISCONNECT);
			} else {
				intent.setClass(LoginMainActivity.this, BleConnectActivity.class);
			}
			startActivity(intent);
			// Finishing keeps the Back key from returning a logged-in user to the login choices.
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
