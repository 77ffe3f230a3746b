/*
 * Signs the user in with QQ. A WebView opens the QQ authorization page. When a redirect URL
 * carrying access_token is caught, the token is cut out and handed to MyAsyncTask. The task trades
 * that token for the service's own token, fetches the uid and nickname with it, and records the
 * user and the QQ binding through DataBaseUtil. It then returns the name of the next screen, which
 * onPostExecute opens, or it shows an error and closes. The top button and the Back key both
 * return to LoginMainActivity as a fresh task.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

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
import org.json.JSONException;
import org.json.JSONObject;

public class QQLoginActivity extends Activity {
	// QQ授权登录页面的URL
	private static final String QQloginUrl = "https://graph.qq.com/oauth2.0/authorize?response_type=token&client_id=YOUR_QQ_APP_ID&redirect_uri=http://www.vendor.example/oauth2/callback&scope=all";

	// 用来登陆的URL
	private static final String partner_URL = "https://api.vendor.example/account/partner_login";

	// 用来获取用户基本信息的URL
	private static final String userBasic_Url = "https://api.vendor.example/account/get_basic_account";

	// 客户端标识
	private static final String client = "bleWatch";

	ToastUtils tu = new ToastUtils();
	String qqcode = "";
	private ImageButton settingqqlogin_top_ib;
	/**
	 * Last login task started; a newer redirect cancels it first if it is still running, so only
	 * one exchange runs at a time.
	 */
	private MyAsyncTask myAsyncTask;
	private String partner;
	
	private String ShareName="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qqlogin);
		initViews();

		WebView webView = (WebView) findViewById(R.id.qqwebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(QQloginUrl);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every intercepted URL is loaded in this same WebView and true is returned, so
				// redirects never leave the app for an external browser.
				view.loadUrl(url);

				// 如果url地址里面有 access_token ，那么，就正常登陆了，下面代码是为了获取 access_token ，以便后面登陆或者是获取用户信息
				if (url.contains("access_token")) {
					// Example: for "...#access_token=ABC&x=1", index points at "access_token=",
					// the next "=" after it starts the value, and the next "&" ends it, giving
					// "ABC".
					int index = url.indexOf("access_token=");// 先获取 access_token=
																// 在url中的位置
					String access_token = url.substring(
							url.indexOf("=", index) + 1, url.indexOf("&",
									index));// 在 access_token 后面有个&,根据这个来获取token

					if (myAsyncTask != null
							&& myAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
						myAsyncTask.cancel(true);

					}
					myAsyncTask = new MyAsyncTask(access_token);
					myAsyncTask.execute();

				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url
						.startsWith(QQloginUrl)) {
				} else {
				}
			}

		});
		settingqqlogin_top_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QQLoginActivity.this,
						LoginMainActivity.class);
				// NEW_TASK combined with CLEAR_TASK discards the current task, so
				// LoginMainActivity becomes the only activity and Back cannot return here.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();

			}
		});
	}

	private void initViews() {
		settingqqlogin_top_ib = (ImageButton) this
				.findViewById(R.id.settingqqlogin_top_ib);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(QQLoginActivity.this,
					LoginMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
		// Returns false for every key, so the event is never reported as consumed, even after Back
		// has already finished this screen.
		return false;
	}

	/**
	 * The QQ token arrives through the constructor and execute() is called with no arguments, so
	 * doInBackground ignores its params.
	 */
	class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {
		private ProgressDialog progressDialog;
		private String mToken;

		public MyAsyncTask(String token) {
			mToken = token;
		}

		@Override
		protected void onPreExecute() {
			// A task cancelled before it starts skips creating the dialog.
			if (isCancelled())
				return;
			progressDialog = new ProgressDialog(QQLoginActivity.this);
			progressDialog.show();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			Intent intent = new Intent();

			// Both success targets receive the same former_activity extra naming
			// LoginMainActivity.
			intent.putExtra("former_activity",
					LoginMainActivity.class.toString());
			
			// result is "TypeSelectActivity", "BleConnectActivity" or "" from doInBackground;
			// contains() picks the screen, and "" falls through to the error toast.
			if (result.contains("TypeSelectActivity")) {

				// 正常登录
				intent.setClass(QQLoginActivity.this, TypeSelectActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// Unlike the BleConnectActivity branch, this one clears the task, so the login
				// screens are removed from the back stack.
				intent.putExtra("connectstate", TypeSelectActivity.CONNECETSTATE_DISCONNECT);
				startActivity(intent);
				finish();
			} else if (result.contains("BleConnectActivity")){
				
				// 正常登录
				intent.setClass(getApplicationContext(), BleConnectActivity.class);
				
				startActivity(intent);
				
				finish();
			}else {
				ToastUtils.showMytoast(getApplicationContext(), "登录时出错了");
				finish();
			}
			
			
		}

		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			// Stays "" unless the whole exchange and the database update succeed; onPostExecute
			// reads "" as failure.
			String StringResult = "";
			String access_token = mToken;
			try {

				// 传递进来的是access_token,我们根据access_token来获取用户信息快速登陆
				List<NameValuePair> QQListValuePairs = new ArrayList<NameValuePair>();
				BasicNameValuePair partnerTokenPair = new BasicNameValuePair(
						"partner_token", access_token);// token
				partner = "qq";
				BasicNameValuePair partnerPair = new BasicNameValuePair(
						"partner", partner);// partner
				QQListValuePairs
						.add(new BasicNameValuePair("client", client));
				QQListValuePairs.add(partnerPair);

				QQListValuePairs.add(partnerTokenPair);

				// The form sends client, partner ("qq") and the QQ token as partner_token.
				String resultQQ = HttpUtils.httpPost(partner_URL,
						QQListValuePairs, getApplicationContext());
				JSONObject resultQQJson = new JSONObject(resultQQ);

				// Any response containing error_code counts as failure, whatever its value, and
				// leaves StringResult empty.
				if (resultQQJson.has("error_code")) {

					ToastUtils.showMytoast(getApplicationContext(), "使用QQ登录失败");

				} else {
					// 登陆成功
					String oauth_token = (String) resultQQJson
							.get("access_token");

					// 获得基本的用户信息
					List<NameValuePair> getUserPairs = new ArrayList<NameValuePair>();
					getUserPairs.add(new BasicNameValuePair("oauth_token",
							oauth_token));
					String resultUser = HttpUtils.httpPost(userBasic_Url,
							getUserPairs, getApplicationContext());
					JSONObject resultUserJson = new JSONObject(resultUser);
					if (resultUserJson.has("error_code")) {


						ToastUtils.showMytoast(getApplicationContext(), "通过ACCESS_TOKEN获取用户信息出错");

					} else {
						String uid = (String) resultUserJson.get("uid");
						String nickname = (String) resultUserJson
								.get("nickname");
						
						DataBaseUtil dbutil = DataBaseUtil
								.getInstance(QQLoginActivity.this
										.getApplicationContext());
						UserInfo userinfo = new UserInfo();
						userinfo.setIadding_id(Integer.parseInt(uid));
						userinfo.setCnickname(nickname);
						userinfo.setCadding_token(oauth_token);
						userinfo.setIslogin(1);
						
						// updateAllUserStatus runs first. Then the uid row is either updated
						// through updateUserInfoisLogin or inserted as the freshly built userinfo,
						// which has islogin set to 1.
						dbutil.updateAllUserStatus();
						if (dbutil.isLoginedByid(Integer.parseInt(uid))) {
							
							dbutil.updateUserInfoisLogin(Integer.parseInt(uid));
						} else {
							dbutil.addUserInfochr(userinfo);
						}

						
						// A second UserInfo carries only the QQ nickname, the QQ token and the
						// bind flag, and these are applied to the row for uid.
						UserInfo info = new UserInfo();
						info.setCqqname(nickname);
						info.setCqq_token(access_token);
						info.setIsqq_bind(1);
						dbutil.updateQQBindInfobyid(info,
								Integer.parseInt(uid));



						// The next screen depends on whether the logged-in user already has a
						// watch serial recorded.
						if(dbutil.isHasWatch_snByLogin()){
							StringResult = "TypeSelectActivity";
						}else{
							StringResult = "BleConnectActivity";
						}
						
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return StringResult;
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The MobclickAgent onResume and onPause calls are paired so analytics counts time spent
		// on this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
