/*
 * Registers a phone account. The button checks that both fields are filled and that the password
 * has 6 to 15 characters, then runs MyAsyncTask. The task posts the phone with a +86 prefix and
 * the password to the register-verify endpoint, and on approval asks the send-code endpoint to
 * text a verification code. Its result string, a success marker or a numeric error code, is turned
 * into a toast, or into a move to PhoneVerificationActivity carrying the phone, codeid and
 * password. name, password and codeid are fields written by the click handler or the background
 * step and read later in onPostExecute.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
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

//注册界面
public class RegistActivity extends Activity {
	ToastUtils tu = new ToastUtils();
	private String password;
	private String name;
	private EditText registpassword;
	private EditText registusername;
	private ImageView registbutton;
	private RelativeLayout settingregist_center_l2_rl;
	private static final String isRegistUrl = "https://api.vendor.example/account/register_verify";
	private static final String phonesendcodeUrl = "https://api.vendor.example/account/phone_send_code";
	/**
	 * The latest registration task; a new click cancels one still running before starting another.
	 */
	private MyAsyncTask myAsyncTask;
	private static final String type = "register";
	/**
	 * Set in doInBackground from the send-code reply and read in onPostExecute, which runs after
	 * it, to forward to the verification screen.
	 */
	private String codeid;
	private ImageButton back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingregist);
		initViews();

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();

			}
		});

		registbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// If either field is empty the click does nothing and shows no message.
				if (registpassword.getText().length() != 0
						&& registusername.getText().length() != 0) {

					password = registpassword.getText().toString();
					name = registusername.getText().toString();
					// Range is inclusive: 6 or 15 characters pass, while 5 or 16 show the length
					// toast.
					if (password.length() >= 6 && password.length() <= 15) {
						BasicNameValuePair phonePair = new BasicNameValuePair(
								"phone", "+86" + name);
						BasicNameValuePair passwordPair = new BasicNameValuePair(
								"password", password);
						List<NameValuePair> listValues = new ArrayList<NameValuePair>();
						listValues.add(phonePair);
						listValues.add(passwordPair);
						
						// Both branches start a fresh task with the same list; the first also
						// cancels the running one.
						if(myAsyncTask!=null&&myAsyncTask.getStatus()==AsyncTask.Status.RUNNING){
							myAsyncTask.cancel(true);
							myAsyncTask = new MyAsyncTask();
							myAsyncTask.execute(listValues);
						}else{
							myAsyncTask = new MyAsyncTask();
							myAsyncTask.execute(listValues);
						}
						

					} else {
						
						ToastUtils.showMytoast(getApplicationContext(), "输入密码的长度应为6-15位，请重新输入");
					}

				}
			}
		});

		settingregist_center_l2_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the password row makes the field focusable, focuses it and asks the
				// input method to show the keyboard.
				registpassword.setFocusable(true);
				registpassword.setFocusableInTouchMode(true);
				registpassword.requestFocus();
				registpassword.requestFocusFromTouch();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(registpassword, InputMethodManager.SHOW_IMPLICIT);

			}
		});

	}

	class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {
		@Override
		protected void onPreExecute() {
			if (isCancelled())
				return;
		}

		@Override
		protected void onPostExecute(String result) {
			// The result is "success", "20003", "20004", "20010" or ""; an empty result matches no
			// branch, so nothing is shown.
			if (result.contains("20004")) {
				ToastUtils.showMytoast(getApplicationContext(), "该手机已经注册过，请直接登录");
			} else if(result.contains("20003")){
				ToastUtils.showMytoast(getApplicationContext(), "手机号输入错误");
			}else if(result.contains("20010")){
				ToastUtils.showMytoast(getApplicationContext(), "验证码已发至您手机，请一分钟内无法重复发送");
			}else if (result.contains("success")) { // 成功的

				// The new screen is opened without finishing this one, so Back returns to the
				// filled-in form.
				Intent intent = new Intent(RegistActivity.this,
						PhoneVerificationActivity.class);
				intent.putExtra("phone", "+86" + name);
				intent.putExtra("codeid", codeid);
				intent.putExtra("password", password);
				startActivity(intent);

			}
		}

		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String resultString = "";
			String result = HttpUtils.httpPost(isRegistUrl, params[0],
					getApplicationContext());

			// A body of exactly 12 characters is read as the success form, for example
			// {"result":1}, which is 12 characters long. Any other length is read as an error
			// body.
			if (result.length() == 12) {
				try {
					JSONObject resultObject = new JSONObject(result);

					Integer resultend = (Integer) resultObject.get("result");
					// Only result 1 triggers the send-code request; other values leave
					// resultString empty.
					if (resultend == 1) {
						List<NameValuePair> phoneCodeValues = new ArrayList<NameValuePair>();
						BasicNameValuePair phonePair = new BasicNameValuePair(
								"phone", "+86" + name);
						BasicNameValuePair typePair = new BasicNameValuePair(
								"type", type);
						phoneCodeValues.add(phonePair);
						phoneCodeValues.add(typePair);
						String phonecoderesult = HttpUtils.httpPost(
								phonesendcodeUrl, phoneCodeValues,
								getApplicationContext());
						JSONObject phonecoderesultObject = new JSONObject(phonecoderesult);
						// A reply with codeId means the code was sent; without it only error 20010
						// is passed on, and other errors leave "".
						if (phonecoderesultObject.has("codeId")) {
							
							codeid = (String) phonecoderesultObject
									.get("codeId");
							resultString = "success";
						}else{
							Integer errcode = (Integer) phonecoderesultObject
									.getInt("error_code");
							if(errcode == 20010){
								resultString = errcode.toString(); 
							}
						}
							
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {//20004 该手机已经被注册  20003,手机号输入错误
				try {
					JSONObject resultObject = new JSONObject(result);
					Integer error_code = (Integer) resultObject.get("error_code");
					if(error_code == 20003){
						resultString = error_code.toString();
					}else if(error_code == 20004){
						resultString = error_code.toString(); 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			return resultString;
		}

	}

	private void initViews() {
		registbutton = (ImageView) this
				.findViewById(R.id.settingregist_center_l3_rl_iv);
		registpassword = (EditText) this
				.findViewById(R.id.settingregist_center_l2_et);
		registusername = (EditText) this
				.findViewById(R.id.settingregist_center_l1_et);
		settingregist_center_l2_rl = (RelativeLayout) this
				.findViewById(R.id.settingregist_center_l2_rl);
		back = (ImageButton) this.findViewById(R.id.settingregisttop_ib);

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
