/*
 * Handles the last step of a password reset. It reads phone, codeId and the verification code from
 * the launching intent, and the user enters a new password. If that has 6 to 15 characters,
 * MyAsyncTask posts code, password, codeId and phone to the update endpoint. On success it opens
 * LoginActivity; on failure, and from the back button, it returns to LoginSettingNewPassword with
 * phone and codeId so the user can try again.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.utils.HttpUtils;
import com.selvebex.blewatch.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SetNewPasswordActivity extends Activity {

	ToastUtils tu = new ToastUtils();
	private Bundle bundle;
	private String code;
	private String phone;
	private String codeid;
	private EditText setpassword;
	private RelativeLayout OK;
	private ImageView back;
	private static final String updatepasswordUrl = "https://api.vendor.example/account/update_password";
	private MyAsyncTask myAsyncTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏（应用程序的名字）
		setContentView(R.layout.setnewpassword);
		initViews();
		// initBundle must run before any click, because both listeners send phone, codeid and
		// code.
		initBundle();
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the phone and codeId back so the previous screen can be rebuilt.
				Intent intent = new Intent(SetNewPasswordActivity.this,
						LoginSettingNewPassword.class);
				intent.putExtra("phone", phone);
				intent.putExtra("codeId", codeid);
				startActivity(intent);
				finish();

			}
		});

		OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String newpassword = setpassword.getText().toString();
				// setpassword.length() is the length of the typed text, the same as newpassword's;
				// 6 to 15 characters inclusive are accepted.
				if(setpassword.length()>=6&&setpassword.length()<=15){
					List<NameValuePair> listNameValuePairs = new ArrayList<NameValuePair>();
					BasicNameValuePair phonePair = new BasicNameValuePair("phone", phone);
					BasicNameValuePair codeIdPair = new BasicNameValuePair(
							"codeId", codeid);
					BasicNameValuePair passwordPair = new BasicNameValuePair(
							"password", newpassword);
					listNameValuePairs.add(new BasicNameValuePair("code", code));
					listNameValuePairs.add(passwordPair);
					listNameValuePairs.add(codeIdPair);
					listNameValuePairs.add(phonePair);
					// Any running update is cancelled before a new one starts with the freshly
					// built list.
					if(myAsyncTask!=null&&myAsyncTask.getStatus()==AsyncTask.Status.RUNNING){
						myAsyncTask.cancel(true);
						myAsyncTask = new MyAsyncTask();
						myAsyncTask.execute(listNameValuePairs);
					}else{
						myAsyncTask = new MyAsyncTask();
						myAsyncTask.execute(listNameValuePairs);
					}
					
				}else {
					ToastUtils.showMytoast(getApplicationContext(), "新密码的长度应为6-15位，请重新输入");
				}
			}
		});
	}

	private void initViews() {
		back = (ImageView) this.findViewById(R.id.settingsetwordtop_ib);
		setpassword = (EditText) this.findViewById(R.id.setnewpassword_tv);
		OK = (RelativeLayout) this.findViewById(R.id.setnewpassword_bottom_rl);

	}

	private void initBundle() {
		// The intent must carry extras holding "phone", "codeId" and "code"; code is read with
		// getString, while the other two are cast from get.
		bundle = this.getIntent().getExtras(); // 获得意图传递的bundle 包
		phone = (String) bundle.get("phone"); // 获得电话

		codeid = (String) bundle.get("codeId");
		code = bundle.getString("code"); // 获取验证码
	}

	class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {
		@Override
		protected void onPreExecute() {
			if (isCancelled())
				return;
		}
		@Override
		protected void onPostExecute(String result) {
			// doInBackground returns only "fail" or "success" on the JSON path, so one of these
			// branches runs after every parsed or unparsable reply.
			if (result.contains("fail")) {
				ToastUtils.showMytoast(getApplicationContext(), "重置密码失败，请重试");
				Intent intent = new Intent(SetNewPasswordActivity.this, LoginSettingNewPassword.class);
				intent.putExtra("phone", phone);
				intent.putExtra("codeId", codeid);
				startActivity(intent);
				finish();
			} else if (result.contains("success")) { 
				ToastUtils.showMytoast(getApplicationContext(), "恭喜您重新设置密码成功");
				Intent intent = new Intent(SetNewPasswordActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}

		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String stringResult = "";
			String result = HttpUtils.httpPost(updatepasswordUrl, params[0],getApplicationContext());
			try {
				JSONObject resultobj = new JSONObject(result);
				// Any reply containing error_code is failure, whatever its value; any other parsed
				// object counts as success.
				if (resultobj.has("error_code")) {
					stringResult = "fail";

				} else {
					stringResult = "success";
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// An unparsable reply is also reported as failure, which sends the user back to
				// re-enter the code.
				stringResult = "fail";
			}
			
			return stringResult;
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
