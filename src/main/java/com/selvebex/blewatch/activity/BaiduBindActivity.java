/*
 * Loads the Baidu authorize page in a WebView and watches each navigation for a redirect URL that
 * carries an access_token. It sends that token to the partner-bind endpoint in a background task,
 * along with the account token and id from the launching intent. On success it records the binding
 * in the local database for that id. doInBackground reduces the server reply to one of the codes
 * "20009", "faild" or "success". onPostExecute maps that code to a toast and a return to
 * SettingAccountActivity with a result extra.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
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

/**
 * 
* @ClassName: BaiduBindActivity
* @Description: It's used to bind a new Baidu person. 
 */
public class BaiduBindActivity extends Activity {

	/**
	 * Sent as the "client" form parameter of the bind request.
	 */
	private static final String client = "bleWatch";
	/**
	 * Uses response_type=token, so Baidu puts the access token straight into the redirect URL and
	 * no code-for-token exchange is needed.
	 */
	private static final String baiduUrl =
			"https://openapi.baidu.com/oauth/2.0/authorize?response_type=token&client_id=YOUR_BAIDU_CLIENT_ID&redirect_uri=http://www.vendor.example/oauth2/callback&scope=basic&display=mobile";
	private static final String codefortokenUrl = "https://openapi.baidu.com/oauth/2.0/token";

	private static final String partner_URL = "https://api.vendor.example/account/partner_login";
	private static final String userBasic_Url = "https://api.vendor.example/account/get_basic_account";
	private static final String bingURL = "https://api.vendor.example/account/partner_bind";

	private WebView baiduwebView;
	ToastUtils tu = new ToastUtils();
	private MyAsyncTask myAsyncTask;
	private ImageButton settingbaidulogin_top_ib;
	/**
	 * Filled by initIntent only when the intent has an "addingToken" extra; otherwise it stays
	 * null and addingID stays 0, and those values are still used for the bind request and the
	 * database update.
	 */
	private String addingtoken;
	private int addingID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baidulogin);
		// initViews runs first because the WebView and button it looks up are used by the lines
		// below.
		initViews();
		initIntent();

		baiduwebView.getSettings().setJavaScriptEnabled(true);
		baiduwebView.loadUrl(baiduUrl);
		baiduwebView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads the URL in the same WebView so navigation continues, and returning true
				// marks the load as handled here.
				view.loadUrl(url);

				if (url.contains("access_token")) {

					// For a URL ending in "#access_token=abc&expires_in=..." the '=' search starts
					// inside "access_token=", so the substring runs from just after that '=' to
					// the next '&' and yields "abc".
					int index = url.indexOf("access_token=");
					int end_index = url.indexOf("=", index);
					int and_index = url.indexOf("&", index);

					String access_token = url.substring(end_index + 1,
							and_index);

					// While a bind task is running, a further token redirect only cancels it; a
					// new task starts only when none is running.
					if (myAsyncTask != null
							&& myAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
						myAsyncTask.cancel(true);
					} else {
						myAsyncTask = new MyAsyncTask(access_token);
						myAsyncTask.execute();
					}
				}
				return true;
			}
		});

		settingbaidulogin_top_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The back button abandons binding and returns to the account settings screen.
				Intent intent = new Intent(BaiduBindActivity.this,
						SettingAccountActivity.class);
				startActivity(intent);
				finish();
			}
		});

	}

	private void initIntent() {
		Intent intent = getIntent();
		if (intent.getStringExtra("addingToken") != null) {
			addingtoken = intent.getStringExtra("addingToken");
			addingID = intent.getIntExtra("addingID", 0);
		}
	}

	private void initViews() {
		baiduwebView = (WebView) findViewById(R.id.baiduwebView);
		settingbaidulogin_top_ib = (ImageButton) findViewById(R.id.settingbaidulogin_top_ib);
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}


	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}
	
	/**
	 * 执行异步任务。
	 */
	class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {

		private String mToken;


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

			CookieManager cookieManager = CookieManager.getInstance();
			// Drops the WebView session cookies once the request has finished, so the Baidu
			// session is not kept for the next visit.
			cookieManager.removeSessionCookie();

			// Any other result, such as an empty string, matches no branch and leaves this screen
			// open.
			if (result.contains("20009")) {
				ToastUtils.showMytoast(getApplicationContext(), "您的百度账号已绑定过，请使用账号直接登录");
				Intent intent = new Intent(BaiduBindActivity.this,
						SettingAccountActivity.class);
				intent.putExtra("result", "error");
				startActivity(intent);
				finish();
			}else if (result.contains("faild")) {
				ToastUtils.showMytoast(getApplicationContext(), "绑定百度账号时出错，请重试");
				Intent intent = new Intent(BaiduBindActivity.this,
						SettingAccountActivity.class);
				intent.putExtra("result", "error");
				startActivity(intent);
				finish();
			} else if(result.contains("success")){
				Intent intent = new Intent(BaiduBindActivity.this,
					SettingAccountActivity.class);
				intent.putExtra("baiduresult", "success");
				startActivity(intent);
				finish();
				
			}

		}

		/**
		 * Builds five form pairs from the account token, the Baidu token, the client name, the
		 * partner "baidu" and bind flag "1", posts them, and reads only whether the JSON reply has
		 * an error_code.
		 */
		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String resultString = "";

			try {
				String access_token = mToken;
				String partner = "baidu";
				String bind = "1";
				List<NameValuePair> listNamePairs = new ArrayList<NameValuePair>();

				NameValuePair oauth_token_pair = new BasicNameValuePair(
						"oauth_token", addingtoken);

				NameValuePair partner_pair = new BasicNameValuePair("partner",
						partner);
				NameValuePair client_pair = new BasicNameValuePair("client",
						client);

				NameValuePair partner_token_pair = new BasicNameValuePair(
						"partner_token", access_token);
				NameValuePair provi_tion_pair = new BasicNameValuePair("bind",
						bind);

				listNamePairs.add(oauth_token_pair);
				listNamePairs.add(partner_token_pair);
				listNamePairs.add(client_pair);
				listNamePairs.add(partner_pair);
				listNamePairs.add(provi_tion_pair);
				String result = HttpUtils.httpPost(bingURL, listNamePairs,
						getApplicationContext());

				JSONObject resultJson = new JSONObject(result);
				if (resultJson.has("error_code")) {
					// Error 20009 gets its own code because it means the Baidu account is already
					// bound; every other error code becomes "faild" and is logged.
					if (resultJson.getInt("error_code") == 20009) {
						resultString = "20009";
					}else{
						resultString = "faild";
						Log.e("sss", "baidubind----error"  + resultJson.getInt("error_code"));
					}

				} else {
					resultString = "success";
					// Records the binding for addingID with an empty Baidu name, the Baidu token
					// and bind flag 1.
					UserInfo info = new UserInfo();
					info.setCbaiduname("");
					info.setCbaidu_token(access_token);
					info.setIsbaidu_bind(1);
					DataBaseUtil dbu = DataBaseUtil.getInstance(
							BaiduBindActivity.this);
					dbu.updateBDBindInfobyid(info,addingID);
				}

			} catch (JSONException e) {
				// A reply that is not valid JSON is reported as "faild".
				e.printStackTrace();
				resultString = "faild";
			}

			return resultString;
		}
	}

}
