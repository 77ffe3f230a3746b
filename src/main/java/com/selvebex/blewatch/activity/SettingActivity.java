/*
 * Shows the settings screen: on every resume it loads the logged-in user's nickname and due date
 * from the local database in the background, shows the app's version name, and sends each row tap
 * to another screen. The due-date row is started for a result under REQUESTDUEDATE.
 * onActivityResult can copy a returned "duedate" extra into the same text view that the background
 * load fills. The update row runs a CheckUpdateAsyncTask, whose two callbacks either open a
 * new-version dialog activity or show a toast. Analytics session calls are paired in onResume and
 * onPause.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.utils.CheckUpdateAsyncTask;
import com.selvebex.blewatch.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SettingActivity extends Activity {
	private TextView duedate1;
	ToastUtils tu = new ToastUtils();
	private RelativeLayout setting_account_rl,setting_duedate_rl,setting_about_rl;
	private RelativeLayout setting_Readvicetext_rl,setting_checkupdate_rl;
	private TextView username,settingVerson;
	/**
	 * Request code for the due-date screen, matched again in onActivityResult.
	 */
	public static final int REQUESTDUEDATE=3;
	private ImageButton settingimagebutton1id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		initView();
		String verson=getVersion();
		// getVersion always returns a string, so the label reads "V" followed by the version name
		// or the fallback text.
		settingVerson.setText("V"+verson);
		
		setting_account_rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/**
				 * 我的帐户 
				 */
				Intent intent=new Intent(SettingActivity.this,SettingAccountActivity.class);
				startActivity(intent);
			}
		});
		
		
		setting_duedate_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**
				 * 预产期设置
				 */
				Intent intent=new Intent(SettingActivity.this,SettingDuedateActivity.class);
				// Class.toString() gives the "class " prefix plus the fully qualified name, so the
				// extra holds "class com.selvebex.blewatch.activity.SettingActivity".
				intent.putExtra("former_activity", SettingActivity.class.toString());
				startActivityForResult(intent, REQUESTDUEDATE);	
			}
		});
		
		setting_about_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**
				 * 关于软件
				 */
				Intent intent=new Intent(SettingActivity.this,SettingAboutActivity.class);
				startActivity(intent);
			}
		});
		
		setting_Readvicetext_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**
				 * 意见反馈
				 */
				Intent itn=new Intent(SettingActivity.this,FeedBackActivity.class);
				startActivity(itn);
			}
		});
		
		
		settingimagebutton1id.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		/**
		 * 检查更新
		 */
		
		setting_checkupdate_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task is built on each click because an AsyncTask instance can be executed
				// only once.
				CheckUpdateAsyncTask checkTask=new CheckUpdateAsyncTask(getApplicationContext(), false
						) {
					@Override
					protected void onNewVersionDetected() {
						Intent startDialogIntent = new Intent(
								SettingActivity.this, 
								NewVersionDialogActivity.class);
						startDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// mVersion and mDownloadUrl are fields inherited from CheckUpdateAsyncTask
						// and are read here as they stand when this callback runs.
						startDialogIntent.putExtra("version", mVersion);
						startDialogIntent.putExtra("download_url", mDownloadUrl);
						startActivity(startDialogIntent);
					}

					@Override
					protected void onNoNewVersionDetected() {
						ToastUtils.showMytoast(getApplicationContext(), "当前版本已为最新版本");
					}
				};
				checkTask.execute();
			}
		});
	}

	private void initView() {
		duedate1=(TextView) findViewById(R.id.duedate1);
		username=(TextView) findViewById(R.id.username);
		settingimagebutton1id=(ImageButton) findViewById(R.id.settingimagebutton1id);
		setting_account_rl=(RelativeLayout) findViewById(R.id.setting_account_rl);
		setting_duedate_rl=(RelativeLayout) findViewById(R.id.setting_duedate_rl);
		setting_about_rl=(RelativeLayout) findViewById(R.id.setting_about_rl);
		settingVerson=(TextView) findViewById(R.id.settingVerson);
		setting_checkupdate_rl=(RelativeLayout) findViewById(R.id.setting_checkupdate_rl);
		setting_Readvicetext_rl=(RelativeLayout) findViewById(R.id.setting_Readvicetext_rl);
	}
	
	
	
	/**
	 * onActivityResult主要完成预产期设置之后返回值
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request code combined with result code 2 is handled; any other result leaves
		// the label as it is. onResume runs after this callback and reloads the due date from the
		// database anyway.
		if(requestCode==REQUESTDUEDATE &&resultCode==2){
			String duedate = data.getStringExtra("duedate");
			TextView duedate1=(TextView) findViewById(R.id.duedate1);
			duedate1.setText(duedate);
		}
	}
	
	/**
	 * 获取版本号和版本信息
	 */
	public String getVersion() {
	    String versionName="";
	    try {
	        PackageManager manager = getPackageManager(); 
	        PackageInfo info =manager.getPackageInfo(getPackageName(), 0);
	        versionName = info.versionName; 
	    } catch (Exception e) {
	        e.printStackTrace();
	        versionName="无版本信息";
	    }
	  return versionName;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs on every resume, including on return from the account and due-date screens, so
		// values changed there show up here; each run needs a fresh task instance.
		UserInfoAsyncTask userInfoAsyncTask = new UserInfoAsyncTask();
		userInfoAsyncTask.execute();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 异步加载查找当前登录的用户信息
	 *
	 */
	private class UserInfoAsyncTask extends AsyncTask<Void, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(Void... params) {
			DataBaseUtil db = DataBaseUtil.getInstance(
					getApplicationContext());
			// The database query runs on the worker thread, and only onPostExecute touches the
			// views.
			return db.findLoginUserInfo();
		}
		
		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			String duedate = result.getDuedate();
			String nickname=result.getCnickname();	
			username.setText(nickname);
			// With no stored due date, today's date is shown in yyyy-MM-dd form, for example month
			// 3 day 5 gives "-03-05" after the year. This is for display only and is not written
			// back.
			if(!TextUtils.isEmpty(duedate)){
				duedate1.setText(duedate);
			}else{
				Calendar calendar=Calendar.getInstance();
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
				duedate1.setText(sdf.format(calendar.getTime()).toString());
			}
		}
	}
}
