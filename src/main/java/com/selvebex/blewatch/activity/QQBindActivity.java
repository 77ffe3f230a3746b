/*
 * Binds a QQ account to the logged-in user. A WebView loads the partner authorization page, its
 * WebViewClient pulls an access token out of a redirect URL, and MyAsyncTask posts that token with
 * the user's stored token to the bind endpoint. doInBackground turns the JSON reply into one of
 * three result strings and, on success, records the bind in the local database. onPostExecute then
 * shows a message where needed and returns to SettingAccountActivity with an extra naming the
 * outcome. The top image button returns there without binding.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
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

public class QQBindActivity extends Activity{


	private ImageButton settingqqlogin_top_ib;


	ToastUtils tu=new ToastUtils();
	String qqcode="";

	/**
	 * The page is requested with response_type=token, so the token comes back inside a redirect
	 * URL, which shouldOverrideUrlLoading scans for.
	 */
	private  static final String QQloginUrl ="https://graph.qq.com/oauth2.0/authorize?response_type=token&client_id=YOUR_QQ_APP_ID&redirect_uri=http://www.vendor.example/oauth2/callback&scope=all";

	private String adding_token;
	private String partner;
	private static final String client="bleWatch";
	private  String bingURL ="https://api.vendor.example/account/partner_bind";

	private MyAsyncTask myAsyncTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qqlogin);

		initViews();
		WebView webView=(WebView) findViewById(R.id.qqwebView);
		WebSettings webSettings=webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.loadUrl(QQloginUrl);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is loaded in this same WebView, and returning true marks the
				// URL as handled by this client. Token extraction runs alongside the load.
				view.loadUrl(url); 
				if(url.contains("access_token")){
					int tokenIndex=url.indexOf("access_token=");
					// This takes the text after the '=' of "access_token=" up to the next '&';
					// e.g. "#access_token=AB12&expires_in=60" yields "AB12". It assumes another
					// parameter follows the token.
					String access_token=url.substring(url.indexOf("=",tokenIndex)+1, url.indexOf("&",tokenIndex));
					// A task still running is cancelled. AsyncTask then calls onCancelled instead
					// of onPostExecute for it, so only the newer task navigates away.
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

				if  (url.startsWith(QQloginUrl)){
				}
			}

		});



		settingqqlogin_top_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Leaves without binding: opens SettingAccountActivity with no result extra and
				// closes this screen.
				Intent intent=new Intent(QQBindActivity.this,SettingAccountActivity.class);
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

		settingqqlogin_top_ib=(ImageButton)findViewById(R.id.settingqqlogin_top_ib);

	}






	class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String>{
		private String mToken;
		public MyAsyncTask(String token){
			mToken=token;
		}
		@Override
		protected void onPreExecute() {

			if (this.isCancelled()) {
				return;
			}

		}
		@Override
		protected void onPostExecute(String result) {

			// The result is one of "20009", "faild" or "success". An unparsable response counts as
			// "faild".
			if(result.contains("20009")){

				ToastUtils.showMytoast(getApplicationContext(), "您的QQ账号已绑定过，请使用账号直接登录");
				Intent intent=new Intent(QQBindActivity.this,SettingAccountActivity.class);
				intent.putExtra("result", "error");
				startActivity(intent);
				finish();
			}else if(result.contains("faild")){
				ToastUtils.showMytoast(getApplicationContext(), "绑定QQ账号时出错，请重试");
				Intent intent=new Intent(QQBindActivity.this,SettingAccountActivity.class);
				intent.putExtra("result", "error");
				startActivity(intent);
				finish();
			}else if(result.contains("success")){
				// Success is reported under the extra key "baiduresult", while both error paths
				// use "result".
				Intent intent=new Intent(QQBindActivity.this,SettingAccountActivity.class);
				intent.putExtra("baiduresult", "success");
				startActivity(intent);
				finish();
			}
		}
		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String resultString="";
			String access_token=mToken;

			// Runs off the main thread and reads the logged-in user from the local database; that
			// user's adding token is sent as oauth_token beside the partner token.
			DataBaseUtil db=DataBaseUtil.getInstance(getApplicationContext());
			UserInfo userinfo=db.findLoginUserInfo();
			adding_token=userinfo.getCadding_token();
			partner="qq";
			String bind = "1";
			List<NameValuePair> listNamePairs = new ArrayList<NameValuePair>();
			NameValuePair pairpartner=new BasicNameValuePair("partner", partner);
			NameValuePair pairclient=new BasicNameValuePair("client", client);
			NameValuePair pairbind=new BasicNameValuePair("bind", bind);
			NameValuePair paireirtype=new BasicNameValuePair("partner_token", access_token);
			NameValuePair pairoauth_token=new BasicNameValuePair("oauth_token", adding_token);

			listNamePairs.add(pairclient);
			listNamePairs.add(pairpartner);
			listNamePairs.add(pairbind);
			listNamePairs.add(paireirtype);
			listNamePairs.add(pairoauth_token);
			String resultBind = HttpUtils.httpPost(bingURL
					,listNamePairs,getApplicationContext());

			try {
				JSONObject resultJson = new JSONObject(resultBind);
				// Any error_code means failure, with 20009 singled out. When the code is absent
				// the bind succeeded, and only then is the local user row, matched by the user's
				// id, updated with the token and bind flag 1.
				if(resultJson.has("error_code")){
					if(resultJson.getInt("error_code")==20009){
						resultString="20009";
					}else{
						resultString="faild";
						Log.e("sss", "qqbind----error"+resultJson.getInt("error_code"));
					}
				}else{
					resultString="success";
					UserInfo qquserinfo=new UserInfo();
					qquserinfo.setCqqname("");
					qquserinfo.setCqq_token(access_token);
					qquserinfo.setIsqq_bind(1);
					db.updateQQBindInfobyid(qquserinfo,userinfo.getIadding_id());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				resultString="faild";
			}
			return resultString;
		}
	}
}
