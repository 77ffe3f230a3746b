/*
 * Sends a password-reset code request for the typed phone number and, once the service returns a
 * code id, hands the phone and that id on to the next reset screen. The send button builds the
 * form fields and starts SendCodeTask, which posts them off the main thread. Its onPostExecute
 * then picks the next step from the JSON reply. The phone field it reads is set by the button
 * handler before the task starts.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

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

/**
 * First step of a forgotten password: sends a code to the typed phone and opens
 * LoginSettingNewPassword with the extras "phone" and "codeId".
 */
public class LoginForgetPasswordActivity extends Activity {
	private static final String phonesendcodeUrl = "https://api.vendor.example/account/phone_send_code";
	/**
	 * Sent as the form field type, so the service knows which flow the code is for.
	 */
	private static final String type = "findPassword";

	private EditText phoneEdit;
	/**
	 * Kept from the last tap so onPostExecute can pass the same number on in its intent.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgetpassword);
		phoneEdit = (EditText) findViewById(R.id.settingforgetpassword_center_l1_et);

		findViewById(R.id.settingforgetpasswordtop_ib).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginForgetPasswordActivity.this, LoginActivity.class));
				finish();
			}
		});

		findViewById(R.id.settingforgetpassword_center_l3_rl_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (phoneEdit.getText().length() == 0) {
					ToastUtils.showMytoast(getApplicationContext(), "请输入手机号");
					return;
				}
				// The field holds only the local digits; the country calling code +86 is put in
				// front of them.
				phone = "+86" + phoneEdit.getText().toString();
				List<NameValuePair> phoneCodeValues = new ArrayList<NameValuePair>();
				phoneCodeValues.add(new BasicNameValuePair("phone", phone));
				phoneCodeValues.add(new BasicNameValuePair("type", type));
				new SendCodeTask().execute(phoneCodeValues);
			}
		});
	}

	class SendCodeTask extends AsyncTask<List<NameValuePair>, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(List<NameValuePair>... params) {
			try {
				// HttpUtils returns "" on any failure, and parsing "" throws JSONException, so a
				// failed request ends as an empty object and the generic failure toast.
				return new JSONObject(HttpUtils.httpPost(phonesendcodeUrl, params[0], getApplicationContext()));
			} catch (JSONException e) {
				return new JSONObject();
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result.has("codeId")) {
				Intent intent = new Intent(LoginForgetPasswordActivity.this, LoginSettingNewPassword.class);
				intent.putExtra("phone", phone);
				intent.putExtra("codeId", result.optString("codeId"));
				startActivity(intent);
				finish();
			} else if (result.optInt("error_code") == 20010) {
				ToastUtils.showMytoast(getApplicationContext(), "验证码已发至您手机，请一分钟内无法重复发送");
			} else {
				ToastUtils.showMytoast(getApplicationContext(), "发送验证码失败，请检查手机号");
			}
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
