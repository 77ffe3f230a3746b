/*
 * Opens either the Baidu login page or the Baidu registration page, chosen by the intent action,
 * and catches the redirect URL that carries a Baidu access token. A background task sends that
 * token to the partner-login endpoint to get the app's own access token. It then fetches the basic
 * account, saves or reactivates the user as logged in locally, and records the Baidu binding. The
 * task returns the name of the next screen, or "error". onPostExecute then starts a background
 * sync and opens TypeSelectActivity or BleConnectActivity. The back key and the top button both
 * return to LoginMainActivity.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.utils.MyHTTPHelper;
import com.selvebex.blewatch.utils.SyncUtils;
import com.selvebex.blewatch.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
* @ClassName: BaiduLoginActivity
* @Description: It's used to practice baidu login. 
 */
public class BaiduLoginActivity extends Activity {

	/**
	 * The intent action; stays null when the intent is null or carries no action.
	 */
	private String action;
	private static final String baiduUrl =
			"https://openapi.baidu.com/oauth/2.0/authorize?response_type=token&client_id=YOUR_BAIDU_CLIENT_ID&redirect_uri=http://www.vendor.example/oauth2/callback&scope=basic&display=mobile";
	/**
	 * Registration page whose return target is the same authorize URL, so after registering the
	 * user reaches the same token redirect that is caught below.
	 */
	private static final String baiduUrlRegist =
			"http://wappass.baidu.com/passport/reg?u=http%3A%2F%2Fopenapi.baidu.com%2Foauth%2F2.0%2Fauthorize%3Fresponse_type%3Dtoken%26client_id%3DYOUR_BAIDU_CLIENT_ID%26redirect_uri%3Dhttp%3A%2F%2Fwww.vendor.example%2Foauth2%2Fcallback%26scope%3Dbasic%26display%3Dmobile&adapter=smarttv";
	private static final String codefortokenUrl = "https://openapi.baidu.com/oauth/2.0/token";

	private static final String partner_URL = "https://api.vendor.example/account/partner_login";
	private static final String userBasic_Url = "https://api.vendor.example/account/get_basic_account";

	private WebView baiduwebView;
	ToastUtils tu = new ToastUtils();
	private MyAsyncTask myAsyncTask;
	private ImageButton settingbaidulogin_top_ib;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baidulogin);

		Intent intent = getIntent();
		
		initViews();
		
		if (intent != null) {
			action = intent.getAction();
		}

		baiduwebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		baiduwebView.getSettings().setJavaScriptEnabled(true);

		// With no action, or an action matching neither constant, the WebView loads nothing.
		if (!TextUtils.isEmpty(action)
				&& action.equals("com.selvebex.blewatch.activity.ACTION_BAIDU_LOGING")) {
			Log.e("sss", "ACTION_BAIDU_LOGING");
			baiduwebView.loadUrl(baiduUrl);
		} else if (!TextUtils.isEmpty(action)
				&& action.equals("com.selvebex.blewatch.activity.ACTION_BAIDU_REGIST")) {
			Log.e("sss", "ACTION_BAIDU_REGIST");
			baiduwebView.loadUrl(baiduUrlRegist);
		}

		baiduwebView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// The regex replaces everything from "access_token=" up to the next '&' with
				// "***", so the token value is not written to the log.
				Log.e("sss", url.replaceAll("access_token=[^&]*", "access_token=***"));

				if (url.contains("access_token")) {

					// For "...#access_token=abc&expires_in=..." the substring runs from after the
					// '=' to the next '&', giving "abc".
					int index = url.indexOf("access_token=");
					int end_index = url.indexOf("=", index);
					int and_index = url.indexOf("&", index);

					String access_token = url.substring(end_index + 1,
							and_index);

					// A running task is cancelled, and a new task is always started with the
					// newest token.
					if (myAsyncTask != null
							&& myAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
						myAsyncTask.cancel(true);
					}
					myAsyncTask = new MyAsyncTask(access_token);
					myAsyncTask.execute();
				}
				return true;
			}
		});

		settingbaidulogin_top_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(BaiduLoginActivity.this,
						LoginMainActivity.class);
				// These flags clear the existing task, so LoginMainActivity becomes the root of a
				// new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		});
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

	private void initViews() {
		baiduwebView = (WebView) findViewById(R.id.baiduwebView);
		settingbaidulogin_top_ib = (ImageButton) findViewById(R.id.settingbaidulogin_top_ib);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(BaiduLoginActivity.this,
					LoginMainActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
		// Returns false for every key, so the event is reported as not consumed after the back
		// handling above.
		return false;
	}
	
	/**
	 * 执行异步任务。
	 */
	class MyAsyncTask extends AsyncTask<Void, Void, String> {

		private String mToken;

		MyHTTPHelper httpHelper = new MyHTTPHelper();

		public MyAsyncTask(String token) {
			mToken = token;
		}

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
				return;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// One intent serves both success branches and carries the former_activity extra to
			// either screen.
			Intent intent = new Intent();

			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			intent.putExtra("former_activity", LoginMainActivity.class.toString());
			// Both success branches start the sync and clear the first-splash flag before leaving;
			// TypeSelectActivity also gets the disconnected connect state.
			if (result.contains("TypeSelectActivity")) {
				startSyncDateBase();
				// 将引导界面的标志位去掉
				UiConfig.setFirstShowSplash(false);
				intent.setClass(BaiduLoginActivity.this, TypeSelectActivity.class);
				intent.putExtra("connectstate", TypeSelectActivity.CONNECETSTATE_DISCONNECT);
				startActivity(intent);
				finish();
			} else if (result.contains("BleConnectActivity")) {
				startSyncDateBase();
				// 将引导界面的标志位去掉
				UiConfig.setFirstShowSplash(false);
				intent.setClass(getApplicationContext(), BleConnectActivity.class);
				startActivity(intent);
				finish();
			} else if (result.contains("error")) {
				// An error shows a toast and keeps the login page open; an empty result does
				// nothing.
				ToastUtils.showMytoast(getApplicationContext(), "登录时出错了");
			}

		}

		@Override
		protected String doInBackground(Void... params) {

			// Ends as "TypeSelectActivity", "BleConnectActivity" or "error", which onPostExecute
			// matches with contains.
			String resultString = "";
			MyHTTPHelper myHTTPHelper = new MyHTTPHelper();
			try {
				List<NameValuePair> BaiduListValuePairs = new ArrayList<NameValuePair>();
				NameValuePair partner_token_pair = new BasicNameValuePair(
						"partner_token", mToken);
				String partner = "baidu";
				NameValuePair partner_pair = new BasicNameValuePair("partner",
						partner);

				NameValuePair client_pair = new BasicNameValuePair("client",
						"bleWatch");
				BaiduListValuePairs.add(client_pair);
				BaiduListValuePairs.add(partner_pair);
				BaiduListValuePairs.add(partner_token_pair);

				// The first request trades the Baidu token for the app's access_token; a reply
				// without that key throws JSONException and ends as "error".
				String resultUser = myHTTPHelper.createHttp(partner_URL,
						BaiduListValuePairs);
				Log.e("sss", "resultUser+---->" + String.valueOf(resultUser)
						.replaceAll("\"access_token\"\\s*:\\s*\"[^\"]*\"", "\"access_token\":\"***\""));
				JSONObject resultUserJson = new JSONObject(resultUser);

				List<NameValuePair> getUserPairs = new ArrayList<NameValuePair>();
				String access_token = resultUserJson.getString("access_token");
				NameValuePair oauth_token_pair = new BasicNameValuePair(
						"oauth_token", access_token);
				// The app token is saved as the last token before the basic account is checked, so
				// it is kept even when that check fails.
				UiConfig.setLastToken(access_token);
				getUserPairs.add(oauth_token_pair);

				String userInfoResult = httpHelper.createHttp(userBasic_Url,
						getUserPairs);
				JSONObject mUserInfoBasic = new JSONObject(userInfoResult);
				
				// An error_code in the account reply ends as "error" without any database write.
				if (mUserInfoBasic.has("error_code")) {
					resultString = "error";
				} else {
					// The uid string is parsed to an int and used as the local user id for every
					// database call below.
					String uid = (String) mUserInfoBasic.get("uid");
					String nickname = (String) mUserInfoBasic.get("nickname");
					DataBaseUtil dbu = DataBaseUtil
							.getInstance(getApplicationContext());

					UserInfo userinfo = new UserInfo();
					userinfo.setIadding_id(Integer.parseInt(uid));
					userinfo.setCnickname(nickname);
					userinfo.setCadding_token(resultUserJson
							.getString("access_token"));
					userinfo.setIslogin(1);

					// Runs before this user is set as logged in, either by updating an existing
					// row for the uid or by adding a new one.
					dbu.updateAllUserStatus();
					if (dbu.isLoginedByid(Integer.parseInt(uid))) {
						dbu.updateUserInfoisLogin(Integer.parseInt(uid));
					} else {
						dbu.addUserInfochr(userinfo);
					}

					// 把百度的登录的绑定信息插入百度表
					UserInfo info = new UserInfo();
					info.setCbaiduname(nickname);
					info.setCbaidu_token(mToken);
					info.setIsbaidu_bind(1);
					dbu.updateBDBindInfobyid(info, Integer.parseInt(uid));
					// 判断有没有已绑定的设备，跳转到不同的界面
					if (dbu.isHasWatch_snByLogin()) {
						resultString = "TypeSelectActivity";
					} else {
						resultString = "BleConnectActivity";
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				resultString = "error";
			}
			return resultString;
		}
	}

	/**
	 * Runs only when a network is available; the pregnancy sync and then the shaping sync run one
	 * after another on a new thread that nothing waits for.
	 */
	private void startSyncDateBase() {
		if (CommonUtil.isNetworkAvailable(getApplicationContext())) {
			new Thread(new Runnable() {
				public void run() {
					SyncUtils syncUtils = new SyncUtils(getApplicationContext());
					syncUtils.syncPregnancy();
					syncUtils.syncShaping();
				}
			}).start();
		}
	}

}
