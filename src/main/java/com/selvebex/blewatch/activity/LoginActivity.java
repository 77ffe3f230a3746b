/*
 * Logs a user in by phone number and password through an OAuth2 password grant, then fetches the
 * account and records it in the local database. The login image starts MyAsyncTask, whose
 * onPostExecute stores access_token in token and starts UserUrlTask. That task reads uid, nickname
 * and phone, marks this user logged in and asks isHasWatch_snByLogin for a result. True opens
 * TypeSelectActivity and false opens BleConnectActivity. Back, from the key or the top button,
 * returns to LoginMainActivity.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.utils.HttpUtils;
import com.selvebex.blewatch.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private ImageButton backlogin;
	private ImageButton forgetpassword;
	private ImageView login;
	private EditText username, password;
	private MyAsyncTask myAsyncTask;
	ToastUtils tu = new ToastUtils();
	private TextView msg;
	private static final String getUserUrl = "https://api.service.example/account/get_full_account";
	private static final String client_id = "YOUR_CLIENT_ID";
	private static final String client_secret = "YOUR_CLIENT_SECRET";
	/**
	 * With the password grant, the username and password are exchanged directly for a token.
	 */
	private static final String grant_type = "password";
	/**
	 * Set by MyAsyncTask.onPostExecute before UserUrlTask starts, and read by UserUrlTask when it
	 * stores a new user, so that order must hold.
	 */
	private String token;
	private RelativeLayout settinglogin_center_l2_rl;
	private UserUrlTask mUserUrlTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settinglogin);
		initViews();
		backlogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						LoginMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If either field is empty, msg is shown and nothing is sent.
				if (username.getText().length() == 0
						|| password.getText().length() == 0) {
					msg.setVisibility(TextView.VISIBLE);
				} else {
					String loginuser = username.getText().toString();
					String loginpassword = password.getText().toString();
					List<NameValuePair> loginNamePairList = new ArrayList<NameValuePair>();
					// "+86" is added in front of the typed number. UserUrlTask drops the first
					// three characters of the returned phone, so a returned "+86123" is stored as
					// "123".
					NameValuePair username = new BasicNameValuePair("username",
							"+86" + loginuser);
					NameValuePair _client_secret = new BasicNameValuePair(
							"client_secret", client_secret);
					NameValuePair _grant_type = new BasicNameValuePair(
							"grant_type", grant_type);
					NameValuePair _client_id = new BasicNameValuePair(
							"client_id", client_id);
					loginNamePairList.add(new BasicNameValuePair("password",
							loginpassword));
					loginNamePairList.add(username);
					loginNamePairList.add(_client_secret);
					loginNamePairList.add(_client_id);
					loginNamePairList.add(_grant_type);
					// A still-running earlier request is cancelled first. Both branches build a
					// fresh task because an AsyncTask can execute only once.
					if (myAsyncTask != null
							&& myAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
						myAsyncTask.cancel(true);
						myAsyncTask = new MyAsyncTask();
						myAsyncTask.execute(loginNamePairList);
					} else {
						myAsyncTask = new MyAsyncTask();
						myAsyncTask.execute(loginNamePairList);
					}
				}

			}
		});

		forgetpassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						LoginForgetPasswordActivity.class);

				startActivity(intent);
				finish();
			}
		});

		settinglogin_center_l2_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping anywhere in the password row focuses the field and asks for the soft
				// keyboard.
				password.setFocusable(true);
				password.setFocusableInTouchMode(true);
				password.requestFocus();
				password.requestFocusFromTouch();

				// 显示软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(password, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	private void initViews() {
		login = (ImageView) findViewById(R.id.settinglogin_center_l3_rl_iv);
		forgetpassword = (ImageButton) findViewById(R.id.settinglogin_center_l2_ib);
		backlogin = (ImageButton) findViewById(R.id.settinglogintop_ib);
		username = (EditText) findViewById(R.id.settinglogin_center_l1_et);
		password = (EditText) findViewById(R.id.settinglogin_center_l2_et);
		msg = (TextView) findViewById(R.id.settingaccountceter_ly4_tx);
		settinglogin_center_l2_rl = (RelativeLayout) findViewById(R.id.settinglogin_center_l2_rl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back does what the top back button does. false is returned for every key, back included.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(this, LoginMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		return false;
	}

	class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {
		@Override
		protected void onPreExecute() {
			if (isCancelled()) {

			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Any parse failure or missing access_token lands in the catch, which says so, and the
			// screen stays as it is.
			try {
				JSONObject logingJson = new JSONObject(result);
				// An error_code shows msg. Otherwise access_token is read, kept in token, and sent
				// as oauth_token to the account request.
				if (logingJson.has("error_code")) {
					msg.setVisibility(TextView.VISIBLE);
				} else {
					String access_token = (String) logingJson
							.get("access_token");
					List<NameValuePair> access_tokenListNamePairs = new ArrayList<NameValuePair>();
					access_tokenListNamePairs.add(new BasicNameValuePair(
							"oauth_token", access_token));
					token = access_token;
					if(mUserUrlTask != null && mUserUrlTask.getStatus() == Status.RUNNING){
						mUserUrlTask.cancel(true);
						mUserUrlTask = new UserUrlTask();
						mUserUrlTask.execute(access_tokenListNamePairs);
					}else{
						mUserUrlTask = new UserUrlTask();
						mUserUrlTask.execute(access_tokenListNamePairs);
					}
				}

			} catch (Exception e) {
				ToastUtils.showMytoast(getApplicationContext(), "登录出错");
			}
		}

		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String url = "https://api.service.example/oauth2/token";
			// Returns the raw response text; parsing waits for onPostExecute on the main thread.
			String result = HttpUtils.httpPost(url, params[0],
					getApplicationContext());
			return result;
		}
	}

	class UserUrlTask extends AsyncTask<List<NameValuePair>, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			if (isCancelled()) {

			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Intent intent = new Intent();
			// Both branches pass LoginMainActivity's name as former_activity, so
			// BleConnectActivity's back key falls to its last branch and returns to
			// LoginMainActivity.
			intent.putExtra("former_activity",
					LoginMainActivity.class.toString());
			// True opens TypeSelectActivity with CONNECETSTATE_DISCONNECT. False opens
			// BleConnectActivity. Null, after any failure, keeps the screen for another try.
			if (result == null) {
				return;
			}
			if (result) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(LoginActivity.this, TypeSelectActivity.class);
				intent.putExtra("connectstate", TypeSelectActivity.CONNECETSTATE_DISCONNECT);
				startActivity(intent);
				finish();
			} else {
				intent.setClass(getApplicationContext(),
						BleConnectActivity.class);
				startActivity(intent);
				finish();
			}
		}

		@Override
		protected Boolean doInBackground(List<NameValuePair>... params) {
			// Stays null if anything below throws.
			Boolean result = null;
			// The single list holds the oauth_token field taken from the token response.
			String getUserInfo = HttpUtils.httpPost(getUserUrl, params[0],
					getApplicationContext());
			try {
				try {
					System.err.println(getUserInfo);
					JSONObject resultJson = new JSONObject(getUserInfo);
					if (resultJson.has("error_code")) {
						// An error_code ends here, with the result null.
						ToastUtils.showMytoast(getApplicationContext(),"登录出错");
						return result;
					}
					// If uid, nickname or phone is missing, getString throws, and a uid that is
					// not a number makes parseInt throw; both end in the catch with result still
					// null.
					String uid = resultJson.getString("uid");
					String nickname = resultJson.getString("nickname");
					String oldphone = resultJson.getString("phone");
					String phone = oldphone.substring(3, oldphone.length());
					// An empty nickname falls back to the trimmed phone.
					if (nickname.length() == 0) {
						nickname = phone;
					}
					DataBaseUtil db = DataBaseUtil
							.getInstance(getApplicationContext());
					int addingid = Integer.parseInt(uid);
					// isLoginedByid is asked before updateAllUserStatus runs. A known id is then
					// marked again through updateUserInfoisLogin. An unknown id is added with the
					// token, nickname, phone and islogin 1.
					boolean isLogin = db.isLoginedByid(addingid);
					db.updateAllUserStatus();
					if(isLogin){
						db.updateUserInfoisLogin(addingid);
					}else{
						UserInfo userinfo = new UserInfo();
						userinfo.setCadding_token(token);
						userinfo.setCnickname(nickname);
						userinfo.setCphone(phone);
						userinfo.setIadding_id(addingid);
						userinfo.setIslogin(1);
						db.addUserInfochr(userinfo);
					}
					// Read only after the update or insert above has run.
					result = db.isHasWatch_snByLogin();	
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.showMytoast(getApplicationContext(),"登录出错");
				}
			} catch (Throwable e1) {

			}
			return result;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume is paired with the MobclickAgent.onPause call in onPause.
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

}
