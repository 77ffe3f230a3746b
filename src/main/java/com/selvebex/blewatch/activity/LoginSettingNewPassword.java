/*
 * Drives the code-entry step of a password reset, where the user types a four-digit verification
 * code with one digit per box and a server checks it. The phone number and a code id come from the
 * launching intent's extras; once the code is accepted, the phone, code and code id go on to
 * SetNewPasswordActivity. A 90-second countdown keeps the resend label locked. Tapping the label
 * restarts the countdown and asks the server for a new code, whose returned code id replaces the
 * stored one. Text watchers keep each box to one character and, after every change, move focus to
 * the first empty box.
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

public class LoginSettingNewPassword extends Activity{
	
	ToastUtils tu = new ToastUtils();
	
	private EditText num1,num2,num3,num4;
	private TextView resend;
	/**
	 * Holds each box's text as it stood just before its latest edit. beforeTextChanged fills it
	 * and onTextChanged uses it to find and drop the old character.
	 */
	private String num1Text,num2Text,num3Text,num4Text;
	private ImageButton back;
	private RelativeLayout OK;
	
	private Bundle bundle;
	private String phone;
	private String code;
	/**
	 * Starts as the codeId extra and is replaced by MyAsyncTask when a resend returns a new id. It
	 * is read when a verify request is built and is passed on with the extras after a successful
	 * check.
	 */
	private String codeid;
	
	/**
	 * Counts down the resend lock. Each tick disables the resend label and shows the seconds left,
	 * and the finish re-enables it.
	 */
	private TimeCount time;//时间记录
	
	/**
	 * Sent as the type parameter with every resend request.
	 */
	private static final String type = "findPassword";
	private static final String phoneVerify_codeUrl = "https://api.vendor.example/account/phone_verify_code";
	private static final String phonesendcodeUrl="https://api.vendor.example/account/phone_send_code";
	
	private MyAsyncTask myAsyncTask;
	private MyReAsyncTask myReAsyncTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏

		setContentView(R.layout.settingnewpassword);
		
		// A 90000 ms span with 1000 ms ticks, so the label counts down in whole seconds from about
		// 90.
		time = new TimeCount(90000, 1000);//构造CountDownTimer对象
		time.start();//一旦进入新界面即刻开始计时

		// Must run before the listeners below are attached, because they use the view fields it
		// assigns.
		initViews();//初始化控件
		
		// Requires the launching intent to carry extras holding phone and codeId as strings.
		initBundle();
		
		//返回前一个界面
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginSettingNewPassword.this,LoginForgetPasswordActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		
		//重新发送验证码
		resend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Restarting the timer makes onTick disable the label again at once, so a second
				// tap cannot start another request until the countdown ends.
				time.start();
				List<NameValuePair> phoneCodeValues = new ArrayList<NameValuePair>();
				NameValuePair tophone = new BasicNameValuePair("phone", phone);
				NameValuePair totype = new BasicNameValuePair("type", type);
				phoneCodeValues.add(tophone);
				phoneCodeValues.add(totype);
				// cancel(true) on a still-running resend keeps its onPostExecute from running, so
				// only the newest request can show a result toast. In both branches a fresh task
				// is started, because an AsyncTask can execute only once.
				if ((myAsyncTask != null) && (myAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {  
			        myAsyncTask.cancel(true);  
			        myAsyncTask = new MyAsyncTask();  
			        myAsyncTask.execute(phoneCodeValues);  
			    }else {  
			    	myAsyncTask = new MyAsyncTask();  
			        myAsyncTask.execute(phoneCodeValues);  
			    }
			}
		});
		
		OK.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// findCode joins the four boxes, and each box is held to one character, so a
				// length of 4 means every box has a digit. When a box is empty, findCode already
				// shows its own toast, and this branch adds a second one.
				code = findCode(); 
				if(code.length()!=4){
					ToastUtils.showMytoast(getApplicationContext(), "请输入完整验证码");
				}else{
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					NameValuePair todata1 = new BasicNameValuePair("phone", phone);
					NameValuePair todata2 = new BasicNameValuePair("code", code); 
					nameValuePairs.add(new BasicNameValuePair("codeId",codeid));
					nameValuePairs.add(todata2);
					nameValuePairs.add(todata1);
					// Uses the same cancel-and-replace pattern as the resend button, so only the
					// latest verify result can open the next screen.
					if ((myReAsyncTask != null) && (myReAsyncTask.getStatus() == AsyncTask.Status.RUNNING)) {  
						myReAsyncTask.cancel(true);  
						myReAsyncTask = new MyReAsyncTask();  
						myReAsyncTask.execute(nameValuePairs);  
			    }else {  
			    	myReAsyncTask = new MyReAsyncTask();  
			    	myReAsyncTask.execute(nameValuePairs);  
			    	}  
				}
			}
		});
		
		
		//监控第一个edittext是否有焦点
				num1.setOnFocusChangeListener(new OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus){
		    	        	// Each box switches between two backgrounds to mark which one has
		    	        	// focus. The same pattern repeats for boxes two to four.
		    	        	num1.setBackgroundResource(R.drawable.settingnewpasswordinput);
		    	
		    	       }else {
		    	    	   num1.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
						}
					}
				});
				
				//监控第二个edittext是否有焦点
				num2.setOnFocusChangeListener(new OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus){
		    	        	num2.setBackgroundResource(R.drawable.settingnewpasswordinput);
		    	
		    	       }else {
		    	    	   num2.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
						}
					}
				});
				
				//监控第三个edittext是否有焦点
				num3.setOnFocusChangeListener(new OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus){
		    	        	num3.setBackgroundResource(R.drawable.settingnewpasswordinput);
		    	
		    	       }else {
		    	    	   num3.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
						}
					}
				});
				
				//监控第四个edittext是否有焦点
				num4.setOnFocusChangeListener(new OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus){
		    	        	num4.setBackgroundResource(R.drawable.settingnewpasswordinput);
		    	
		    	       }else {
		    	    	   num4.setBackgroundResource(R.drawable.settingnewpasswordnotinput);
						}
					}
				});
				
				
				//监控第一个edittext的值
				num1.addTextChangedListener(new TextWatcher() {
							@Override
							public void onTextChanged(CharSequence s, int start, int before,
									int count) {
								String mCS = s.toString();
								StringBuffer sb = new StringBuffer(mCS);
								if (mCS.length() <= 1) {
									return;
								} else {
									// beforeTextChanged saved the previous content, and removing
									// its first occurrence keeps only the newly typed character.
									// For example, the box holds "3" and the user types "7": the
									// text becomes "37", "3" is found at index 0, and the box is
									// reset to "7". When setText re-enters with two or more
									// characters the old text is not found, and index 0 goes.
									String mNum1Text = num1Text;
									sb.deleteCharAt(Math.max(mCS.indexOf(mNum1Text), 0));
									num1.setText(sb.toString());
								}
							}

							// s文本改变前的初始数据，start即将被替换内容的起始位置，count将被替换掉的个数，after新文本长度
							@Override
							public void beforeTextChanged(CharSequence s, int start,
									int count, int after) {
								if (s != null) {
									// Also runs before the setText call made in onTextChanged, so
									// by the time that nested change arrives the saved text is
									// already the two-character string.
									num1Text = s.toString();
								}
							}

							@Override
							public void afterTextChanged(Editable s) {
								System.err.println(s);
								// Runs after every edit, including the nested setText, and moves
								// focus to the first empty box. Typing a digit into an empty box
								// one hands focus to box two, and clearing a box sends focus back
								// to it unless an earlier box is also empty.
								NextFouces();
								
							}

						});
				
				//监控第二个edittext的值
				num2.addTextChangedListener(new TextWatcher() {
							@Override
							public void onTextChanged(CharSequence s, int start, int before,
									int count) {
								String mCS = s.toString();
								StringBuffer sb = new StringBuffer(mCS);
								if (mCS.length() <= 1) {
									return;
								} else {
									// Trims the box to its new character in the same way as the
									// first box.
									String mNum1Text = num2Text;
									sb.deleteCharAt(Math.max(mCS.indexOf(mNum1Text), 0));
									num2.setText(sb.toString());
								}
							}

							// s文本改变前的初始数据，start即将被替换内容的起始位置，count将被替换掉的个数，after新文本长度
							@Override
							public void beforeTextChanged(CharSequence s, int start,
									int count, int after) {
								if (s != null) {
									num2Text = s.toString();
								}
							}

							@Override
							public void afterTextChanged(Editable s) {
								// Runs after each edit of box two, as in box one.
								NextFouces();
								
							}

						});
				
				//监控第三个edittext的值
				num3.addTextChangedListener(new TextWatcher() {
							@Override
							public void onTextChanged(CharSequence s, int start, int before,
									int count) {
								String mCS = s.toString();
								StringBuffer sb = new StringBuffer(mCS);
								if (mCS.length() <= 1) {
									return;
								} else {
									String mNum3Text = num3Text;
									sb.deleteCharAt(Math.max(mCS.indexOf(mNum3Text), 0));
									num3.setText(sb.toString());
								}
							}

							// s文本改变前的初始数据，start即将被替换内容的起始位置，count将被替换掉的个数，after新文本长度
							@Override
							public void beforeTextChanged(CharSequence s, int start,
									int count, int after) {
								if (s != null) {
									num3Text = s.toString();
								}
							}

							@Override
							public void afterTextChanged(Editable s) {
								NextFouces();
								
							}

						});
				
				//监控第四个edittext的值
				num4.addTextChangedListener(new TextWatcher() {
							@Override
							public void onTextChanged(CharSequence s, int start, int before,
									int count) {
								String mCS = s.toString();
								StringBuffer sb = new StringBuffer(mCS);
								if (mCS.length() <= 1) {
									return;
								} else {
									String mNum4Text = num4Text;
									// Trims the last box in the same way. When all four boxes are
									// filled, NextFouces finds no empty box and leaves focus here.
									sb.deleteCharAt(Math.max(mCS.indexOf(mNum4Text), 0));
									num4.setText(sb.toString());
								}
							}

							// s文本改变前的初始数据，start即将被替换内容的起始位置，count将被替换掉的个数，after新文本长度
							@Override
							public void beforeTextChanged(CharSequence s, int start,
									int count, int after) {
								if (s != null) {
									num4Text = s.toString();
								}
							}

							@Override
							public void afterTextChanged(Editable s) {
								NextFouces();
								
							}

						});
		
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews(){
		num1 = (EditText) findViewById(R.id.settingnewpassword_center2_rl1_tv);
		num2 = (EditText) findViewById(R.id.settingnewpassword_center2_rl2_tv);
		num3 = (EditText) findViewById(R.id.settingnewpassword_center2_rl3_tv);
		num4 = (EditText) findViewById(R.id.settingnewpassword_center2_rl4_tv);
		back = (ImageButton) findViewById(R.id.settingnewpassword_top_ib);
		resend = (TextView) findViewById(R.id.settingnewpassword_center_rl_rl_tv);
		OK = (RelativeLayout) findViewById(R.id.settingforgetpassword_center_l3_rl);
	}
	
	private void initBundle(){
		bundle = getIntent().getExtras();
		phone = (String) bundle.get("phone");
		codeid = (String) bundle.get("codeId");
	}
	
	protected String findCode() {
		String integer1 = num1.getText().toString();
		String integer2 = num2.getText().toString();
		String integer3 = num3.getText().toString();
		String integer4 = num4.getText().toString();

		// Only warns the user; the joined string is returned in every case, and the caller's
		// length check then rejects incomplete input.
		if(""==integer1||""==integer2||""==integer3||""==integer4||integer2.length()==0||integer4.length()==0||integer1.length()==0||integer3.length()==0){
			ToastUtils.showMytoast(this,"请完整输入四位验证码");
		}

		return integer1+integer2+integer3+integer4;

	}
	
	/**
	 * Walks the boxes in order 1 to 4 and focuses the first one whose text is empty. For example,
	 * with boxes "5", "", "2", "" box two gets focus; with all four filled nothing changes.
	 */
	private void NextFouces(){
		HashMap<Integer, EditText> mHashMap = new HashMap<Integer, EditText>();
		mHashMap.put(1, num1);
		mHashMap.put(2, num2);
		mHashMap.put(3, num3);
		mHashMap.put(4, num4);
		for(int i=1;i<5;i++){
			EditText mEditText = mHashMap.get(i);
			if(mEditText.getText().toString().length()==0){
				 mEditText.setFocusable(true);
				 mEditText.setFocusableInTouchMode(true);
				 mEditText.requestFocus();
				break;
			}
		}
	}

	
	@Override
	public void onResume() {

		/**友盟*/
		super.onResume();
		// Umeng session tracking; the onResume call here is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		/**友盟*/
		super.onPause();
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so its callbacks no longer update the resend label after the screen
		// is gone.
		time.cancel();
		super.onDestroy();
	}
	
	

	/**
	 * Sends the phone and type to the send-code endpoint and turns the JSON reply into "success",
	 * "fail", or "" when the reply does not parse as JSON.
	 */
	class MyAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {  
		        return;  
		    }  
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result, from a reply that would not parse, matches neither branch and shows
			// nothing.
			if(result.contains("fail")){
				ToastUtils.showMytoast(getApplicationContext(), "重新发送验证码失败");
			}else if(result.contains("success")){
				ToastUtils.showMytoast(getApplicationContext(), "验证码已重新发至您的手机");
			}

		}

		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String resultString = "";
			String phonecoderesult = HttpUtils.httpPost(phonesendcodeUrl,
					params[0], getApplicationContext());
			try {
				JSONObject phonecoderesultObject = new JSONObject(phonecoderesult);
				// Storing the new id means the next verify request and the next screen use the
				// code just sent. The id is read when the OK button builds its parameters, so a
				// verify request already sent keeps the old id.
				if (phonecoderesultObject.has("codeId")){
					String newcodeid = (String) phonecoderesultObject.get("codeId");
					codeid = newcodeid;
					resultString = "success";
				}
				// Checked after codeId, so a reply carrying both keys counts as "fail", although
				// the new id has already been stored.
				if (phonecoderesultObject.has("error_code")){
					resultString= "fail";
					}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return resultString;
		}

	}
	
	/**
	 * Posts codeId, code and phone to the verify endpoint. Any reply that parses as JSON without
	 * an error_code key counts as success; a reply that does not parse gives "", and that shows
	 * nothing.
	 */
	class MyReAsyncTask extends AsyncTask<List<NameValuePair>, Void, String> {

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {  
		        return;  
		    }  
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.contains("error")) {
				ToastUtils.showMytoast(getApplicationContext(), "验证码填写错误，请重新填写");
			} else if (result.contains("success")) {
				// Passes the phone, the four digits and the current code id to the next screen.
				// Finishing here drops this screen from the back stack.
				Intent intent = new Intent(LoginSettingNewPassword.this,SetNewPasswordActivity.class);
				intent.putExtra("phone",phone);
				intent.putExtra("code",code);
				intent.putExtra("codeId",codeid);
				startActivity(intent);
				finish();
			}
			

		}

		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String resultString = "";
			String result = HttpUtils.httpPost(phoneVerify_codeUrl, params[0], getApplicationContext());
			try {
				JSONObject resultJsonObject = new JSONObject(result);
				
				if (resultJsonObject.has("error_code")){
					resultString= "error";
				}else resultString= "success";
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return resultString;
		}

	}
	

	class TimeCount extends CountDownTimer { //CountDownTimer需要我们自己改写
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {//计时完毕时触发
			// Once the countdown ends, the label becomes tappable again and shows the resend text.
			resend.setClickable(true);
			resend.setText("重新发送");
		}

		@Override
		public void onTick(long millisUntilFinished) {//计时过程显示
			resend.setClickable(false);
			// Integer division drops the fraction, so 45678 ms left shows as "45秒".
			resend.setText(millisUntilFinished / 1000 +"秒");
		}
	}

	
}
