/*
 * Verifies an SMS code during phone sign-up: four one-digit boxes collect the code, and the
 * confirm button posts phone, password, codeId and code to a register endpoint on a background
 * task. onCreate reads phone, codeid and password from the launching intent's extras, starts a
 * 90-second countdown that locks the resend label, and wires the listeners. A resend request
 * replaces the shared codeid field, so a later register call sends the newest code id. After
 * registering, the task logs in with the password grant, stores the token locally and restarts the
 * task at the type-selection screen.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.utils.HttpUtils;
import com.selvebex.blewatch.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneVerificationActivity extends Activity {
	
	/**
	 * Countdown that keeps resend unclickable; started in onCreate and again on each resend tap.
	 */
	private TimeCount time;
	private ImageButton back;
	private EditText num1; // 验证码第一位
	private EditText num2; // 验证码第二位
	private EditText num3; // 验证码第三位
	private EditText num4; // 验证码第四位

	/**
	 * Holds the first box's text as it was before the current edit; onTextChanged searches for it
	 * to drop the old digit.
	 */
	private String num1Text; // 验证码第一位值
	private String num2Text; // 验证码第二位值
	private String num3Text; // 验证码第三位值
	private String num4Text; // 验证码第四位值
	private TextView resend;
	private RelativeLayout OK;
	private String phone;//填写的手机
	private Bundle bundle;
	/**
	 * Written by MyAsyncTask.doInBackground on a worker thread and read on the UI thread when the
	 * register parameters are built.
	 */
	private String codeid;
	
	private MyAsyncTask myAsyncTask;
	private String password;
	private MyReAsyncTask myReAsyncTask;
	ToastUtils tu = new ToastUtils();
	
	private static final String phonesendcodeUrl = "https://api.service.example/account/phone_send_code";
	private static final String registUrl = "https://api.service.example/account/register";
	private static final String type = "register"; //类型：register 注册
	private static final String loginUrl = "https://api.service.example/oauth2/token";
	private static final String grant_type = "password";
	private static final String client_id = "YOUR_CLIENT_ID";
	private static final String client_secret = "YOUR_CLIENT_SECRET";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.phoneverification);
		// 90000 ms total with 1000 ms ticks; onTick shows whole seconds left by integer division,
		// so 45300 ms shows "45秒".
		time = new TimeCount(90000, 1000);
		time.start();
		// initViews must run before the focus request and listener setup below, which dereference
		// the view fields; initBundle fills phone, codeid and password before any click can read
		// them.
		initViews();
		initBundle();
		num1.requestFocus();
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PhoneVerificationActivity.this.finish();
			}
		});
		resend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Restarting the countdown makes resend unclickable again while the new request is
				// pending; it only becomes clickable in onFinish.
				time.start();
				//重新获取短信验证码的http接口
				List<NameValuePair> phoneCodeValues = new ArrayList<NameValuePair>();
				NameValuePair nameValuePhone = new BasicNameValuePair("phone", phone);
				NameValuePair nameValueType = new BasicNameValuePair("type", type);
				phoneCodeValues.add(nameValuePhone);
				phoneCodeValues.add(nameValueType);
				// A send task still running is cancelled before a new one starts, so its
				// onPostExecute toast is skipped and only the latest request reports.
				if (myAsyncTask != null && myAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					myAsyncTask.cancel(true);
					myAsyncTask = new MyAsyncTask();
					myAsyncTask.execute(phoneCodeValues);
				} else {
					myAsyncTask = new MyAsyncTask();
					myAsyncTask.execute(phoneCodeValues);
				}
			}
		});
		
		//完成注册
		OK.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// findCode joins the four boxes even when some are empty, so "1", "2", "", "4"
				// gives "124", which fails the length test and nothing is sent.
				String code = findCode();
				// Length 4 means every box holds exactly one character, which the text watchers
				// keep to.
				if (code.length() == 4) {
					List<NameValuePair> registCodeValues = new ArrayList<NameValuePair>();
					NameValuePair nameValuePhone = new BasicNameValuePair("phone", phone);
					NameValuePair nameValuePassword = new BasicNameValuePair("password", password);
					NameValuePair nameValueCodeId = new BasicNameValuePair("codeId", codeid);
					NameValuePair nameValuecode = new BasicNameValuePair("code", code);
					registCodeValues.add(nameValuePhone);
					registCodeValues.add(nameValuePassword);
					registCodeValues.add(nameValueCodeId);
					registCodeValues.add(nameValuecode);
					// Same replace-if-running pattern as resend, so only the newest register
					// attempt reaches onPostExecute.
					if (myReAsyncTask != null && myReAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
						myReAsyncTask.cancel(true);
						myReAsyncTask = new MyReAsyncTask();
						myReAsyncTask.execute(registCodeValues);
					} else {
						myReAsyncTask = new MyReAsyncTask();
						myReAsyncTask.execute(registCodeValues);
					}
				}
				
			}
		});
		
		// The focused box gets the highlighted background and loses it on blur; the other three
		// boxes repeat this.
		num1.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					num1.setBackgroundResource(R.drawable.settingnewpasswordinput);
				}
				else
				{
					num1.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
				}
			}
		});
		
		
		num2.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					num2.setBackgroundResource(R.drawable.settingnewpasswordinput);
				}
				else
				{
					num2.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
				}
			}
		});
		num3.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					num3.setBackgroundResource(R.drawable.settingnewpasswordinput);
				}
				else
				{
					num3.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
				}
			}
		});
		num4.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					num4.setBackgroundResource(R.drawable.settingnewpasswordinput);
				}
				else
				{
					num4.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
				}
				
			}
		});
		
		// 第一位验证码输入的监听事件处理
		num1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String mCS = s.toString();
				StringBuffer sb = new StringBuffer(mCS);

				int length = mCS.length();
				// A second character arrives because the box already held one. Removing the old
				// text at its first index keeps the newly typed digit. For example, "3" then
				// typing 7 gives "37" or "73", and deleting "3" leaves "7". Pasting "12" into an
				// empty box removes index 0 of "" and leaves "2". The setText call re-enters this
				// watcher; where the old text is no longer found, index 0 goes, so each pass is one
				// character shorter and the change stops at length 1.
				if (length > 1) // 输入的值多于1个直接替换新值，实为只能输入一个数字
				{
					String mNum1Text = num1Text;
					sb.deleteCharAt(Math.max(mCS.indexOf(mNum1Text), 0));
					num1.setText(sb.toString());

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (s != null) {
					// beforeTextChanged runs before onTextChanged for the same edit, so num1Text
					// still holds the old content when the trimming looks it up.
					num1Text = s.toString(); // 获取用户之前未输入的字符
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Writes each new text of the first box to standard error.
				System.err.println(s);
				// Runs after every edit, including the re-entry caused by setText, so typing a
				// digit moves focus on and clearing a box pulls focus back to the first empty one.
				NextFouces(); // 自定义回调函数处理其他的输入框的焦点切换

			}
		});

		// 第二位验证码输入的监听事件处理
		num2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				String mCS = s.toString();
				StringBuffer sb = new StringBuffer(mCS);

				int length = mCS.length();
				// Same one-character trimming as the first box, using num2Text as the pre-edit
				// value.
				if (length > 1) {
					String mNum1Text = num2Text;
					sb.deleteCharAt(Math.max(mCS.indexOf(mNum1Text), 0));
					num2.setText(sb.toString());

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (s != null) {
					num2Text = s.toString(); // 获取用户之前未输入的字符
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

				NextFouces(); // 自定义回调函数处理其他的输入框的焦点切换
			}
		});

		// 第三位验证码输入的监听事件处理
		num3.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				String mCS = s.toString();
				StringBuffer sb = new StringBuffer(mCS);
				int length = mCS.length();
				// Same trimming for the third box with num3Text.
				if (length > 1) {
					String mNum3Text = num3Text;
					sb.deleteCharAt(Math.max(mCS.indexOf(mNum3Text), 0));
					num3.setText(sb.toString());
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (s != null) {
					num3Text = s.toString(); // 获取用户之前未输入的字符
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

				NextFouces(); // 自定义回调函数处理其他的输入框的焦点切换

			}
		});

		// 第四位验证码输入的监听事件处理
		num4.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String mCS = s.toString();
				StringBuffer sb = new StringBuffer(mCS);
				int length = mCS.length();
				// Same trimming for the fourth box with num4Text.
				if (length > 1) {
					String mNum4Text = num4Text;
					sb.deleteCharAt(Math.max(mCS.indexOf(mNum4Text), 0));
					num4.setText(sb.toString());
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (s != null) {
					num4Text = s.toString(); // 获取用户之前未输入的字符
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

				NextFouces(); // 自定义回调函数处理其他的输入框的焦点切换

			}
		});

	}
	
	/**
	 * Shows a toast asking for the full four-digit code when any box is empty, but still returns
	 * the joined text; the caller decides by its length.
	 */
	protected String findCode() {
		String number1 = num1.getText().toString();
		String number2 = num2.getText().toString();
		String number3 = num3.getText().toString();
		String number4 = num4.getText().toString();
		if ("" == number1 || "" == number2 || "" == number3 || "" == number4 ||
				number2.length() == 0 || number4.length() == 0 || number1.length() == 0 || number3.length() == 0) {
			ToastUtils.showMytoast(this,"请完整输入四位验证码");
		}
		return number1+""+number2+""+number3+""+number4;
	}
	
	private void initBundle() {
		bundle = getIntent().getExtras();
		// The extras are read by the keys "phone", "codeid" and "password" and cast to String.
		phone = (String) bundle.get("phone");
		codeid = (String) bundle.get("codeid");
		password = (String) bundle.get("password");
	}
	
	private void initViews() {
		num1 = (EditText) findViewById(R.id.settingphoneverification_center2_rl1_tv);//验证码第一位
		num2 = (EditText) findViewById(R.id.settingphoneverification_center2_rl2_tv);//验证码第二位
		num3 = (EditText) findViewById(R.id.settingphoneverification_center2_rl3_tv);//验证码第三位
		num4 = (EditText) findViewById(R.id.settingphoneverification_center2_rl4_tv);//验证码第四位
		back = (ImageButton) findViewById(R.id.settingphoneverification_top_ib);//返回
		resend = (TextView) findViewById(R.id.settingphoneverification_center_rl_rl_tv);//重新发送
		OK = (RelativeLayout) findViewById(R.id.settingforgetpassword_center_l3_rl);//完成
	}
	
	/**
	 * 自定义回调函数，处理4个输入框的焦点切换
	 */
	private void NextFouces() {
		// 存储焦点EditText的集合
		HashMap<Integer, EditText> mHashMap = new HashMap<Integer, EditText>();
		mHashMap.put(1, num1);
		mHashMap.put(2, num2);
		mHashMap.put(3, num3);
		mHashMap.put(4, num4);

		// Boxes are checked in order 1 to 4 and only the first empty one gets focus; for "5", "",
		// "", "" box 2 gets it. When all four are filled, focus stays where it is.
		for (int i = 1; i < 5; i++) {

			EditText mEditText = mHashMap.get(i);
			String text = mEditText.getText().toString();
			int length = text.length();

			// 当前焦点获取的是空时
			if (length == 0) {

				// Making the box focusable in both modes lets requestFocus take effect.
				mEditText.setFocusable(true);
				mEditText.setFocusableInTouchMode(true);
				mEditText.requestFocus();
				break;
			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	
	/**
	 * Resend request. doInBackground returns "success" only when the response parses and carries a
	 * codeId, otherwise "", so onPostExecute toasts only on success.
	 */
	class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {
    	@Override
    	protected void onPreExecute() {
    		if (isCancelled()) {
    		}
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		if (result.contains("success")) {
    			ToastUtils.showMytoast(getApplicationContext(), "验证码已重新发至您的手机"); 
    		}
    	}
    	
		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String resultString = "";
	      	//短信验证码的结果
	      	String phonecoderesult = HttpUtils.httpPost(phonesendcodeUrl, params[0], getApplicationContext());
	      	JSONObject phonecoderesultObject;
	      	try {
	      		phonecoderesultObject = new JSONObject(phonecoderesult);
	      		// JSONObject.get throws JSONException for a missing key instead of returning null,
	      		// so a reply without codeId lands in the catch and the result stays "".
	      		if (phonecoderesultObject.get("codeId") != null) { //获取的验证码被修改
	      			String newcodeid = (String) phonecoderesultObject.get("codeId");
	      			// The new code id replaces the one from the intent, so the register call pairs
	      			// the typed code with the latest SMS.
	      			codeid = newcodeid;
	      			resultString = "success";
	      		}
	      	} catch (JSONException e) {
	      		e.printStackTrace();
	      	}
			return resultString;
		}
    }
	
	/**
	 * Register-and-login request. doInBackground returns "20006", "20007", "success" or "", and
	 * onPostExecute maps the first two to wrong-code and expired-code toasts, the third to
	 * navigation; "" shows nothing.
	 */
	class MyReAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {
    	@Override
    	protected void onPreExecute() {
    		if (isCancelled()) {
    		}
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		if (result.contains("20006")) {
    			ToastUtils.showMytoast(getApplicationContext(), "验证码输入错误，请重新输入"); 
    		}
    		
    		if (result.contains("20007")) {
    			ToastUtils.showMytoast(getApplicationContext(), "验证码已过期，请重新获取"); 
    		}
    		
    		if (result.contains("success")) { //注册成功并登录成功
    			Intent intent = new Intent();
    			intent.setClass(PhoneVerificationActivity.this, TypeSelectActivity.class);
    			// Clearing the task makes the type-selection screen the new root, so back does not
    			// return to the sign-up screens.
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    			startActivity(intent);
    			finish();
    		}
    	}
    	
		@Override
		protected String doInBackground(List<NameValuePair>... params) {
						
			String resultString = "";
	      	//完成注册过程
	      	String registresult = HttpUtils.httpPost(registUrl, params[0], getApplicationContext());
	      	JSONObject registJsonObj;
	      	try {
	      		registJsonObj = new JSONObject(registresult);
	      		// Any other error_code leaves the result "", so the user sees no message.
	      		if (registJsonObj.has("error_code")) { //注册失败可能错误如下
	      			Integer error_code = (Integer) registJsonObj.get("error_code");
	      			if (error_code == 20006) { //短信验证码错误
	      				resultString = error_code.toString();
	      				
	      			}
	      			
	      			if (error_code == 20007) { //短信验证码过期 20007
	      				resultString = error_code.toString();
	      				
	      			}
	      		} else { //注册成功
	      			// The server's uid is kept for the local user record built after login.
	      			Integer uid = (Integer) registJsonObj.get("uid");
	    			//开始执行登录，同时记录数据库
	    			List<NameValuePair> loginValues = new ArrayList<NameValuePair>();
	    			NameValuePair nameValueUserName = new BasicNameValuePair("username", phone);
					NameValuePair nameValuePassword = new BasicNameValuePair("password", password);
					NameValuePair nameValueclient_id = new BasicNameValuePair("client_id", client_id);
					NameValuePair nameValueclient_secret = new BasicNameValuePair("client_secret",client_secret);
					NameValuePair nameValuegrant_type = new BasicNameValuePair("grant_type", grant_type);
					loginValues.add(nameValuegrant_type);
					loginValues.add(nameValueclient_secret);
					loginValues.add(nameValueclient_id);
					loginValues.add(nameValuePassword);
					loginValues.add(nameValueUserName);
					// Logs in with the phone and password just registered, using the password
					// grant with the client id and secret fields.
					String loginResult = HttpUtils.httpPost(loginUrl, loginValues,getApplicationContext());
					JSONObject loginResultJson = new JSONObject(loginResult);
					// A login reply without access_token throws JSONException, leaving the result
					// "" even though registration went through.
					String access_token = (String) loginResultJson.get("access_token");
					DataBaseUtil db = DataBaseUtil.getInstance(getApplicationContext());
					// Runs before the new user row with islogin 1 is added.
					db.updateAllUserStatus();
					UserInfo userinfo = new UserInfo();
					userinfo.setCadding_token(access_token);
					userinfo.setCnickname(phone);
					userinfo.setIslogin(1);
					userinfo.setIadding_id(uid);
					db.addUserInfochr(userinfo); //存入数据库
					// "success" is set only after the database write, so the screen change follows
					// a completed login and save.
					resultString = "success";
	      		}
	      	} catch (JSONException e) {
	      		e.printStackTrace();
	      	}
			
			return resultString;
		}
    }
	
	
	/**
	 * Countdown for the resend label: each tick disables it and shows seconds left; finishing
	 * re-enables it and restores the resend text.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {

			resend.setClickable(true);
			resend.setText("重新发送");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			resend.setClickable(false);
			// For example, 61999 ms left shows "61秒".
			resend.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
