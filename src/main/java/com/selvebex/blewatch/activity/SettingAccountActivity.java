/*
 * Loads the logged-in user's record off the main thread and shows the nickname and the two bind
 * states from it. Taps on the partner icons read the same record, held in mUserInfo, so they do
 * nothing until AccountTask has finished. An unbound partner passes the user's token and id to its
 * bind screen. The bottom row changes every user's status in the database before restarting the
 * login flow.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.UserInfo;
import com.umeng.analytics.MobclickAgent;

/**
 * The logged-in account: nickname and QQ/Baidu bind state. An unbound partner opens its bind
 * screen; leaving the account logs every user out and returns to LoginMainActivity.
 */
public class SettingAccountActivity extends Activity implements View.OnClickListener {

	/**
	 * Null until AccountTask's onPostExecute runs; onClick and startBind both read it.
	 */
	private UserInfo mUserInfo;
	private TextView accountcenterthree_tv;
	private TextView accountqq_tx2;
	private TextView accountbaidu_tx2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account);
		accountcenterthree_tv = (TextView) findViewById(R.id.accountcenterthree_tv);
		accountqq_tx2 = (TextView) findViewById(R.id.accountqq_tx2);
		accountbaidu_tx2 = (TextView) findViewById(R.id.accountbaidu_tx2);
		findViewById(R.id.accounttop_ima).setOnClickListener(this);
		findViewById(R.id.accountqq_img).setOnClickListener(this);
		findViewById(R.id.accountbaidu_img).setOnClickListener(this);
		findViewById(R.id.accountbottom_ly).setOnClickListener(this);
		new AccountTask().execute();
	}

	class AccountTask extends AsyncTask<Void, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(Void... params) {
			return DataBaseUtil.getInstance(getApplicationContext()).findLoginUserInfo();
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			mUserInfo = result;
			accountcenterthree_tv.setText(result.getCnickname());
			// Only the value 1 counts as bound; any other value, including the column default 0,
			// shows as not bound.
			accountqq_tx2.setText(result.getIsqq_bind() == 1 ? R.string.accountbinding : R.string.accountnotbinding);
			accountbaidu_tx2.setText(result.getIsbaidu_bind() == 1 ? R.string.accountbinding
					: R.string.accountnotbinding);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.accounttop_ima:
			finish();
			break;
		case R.id.accountqq_img:
			// A partner that is already bound does nothing on tap.
			if (mUserInfo != null && mUserInfo.getIsqq_bind() != 1) {
				startBind(QQBindActivity.class);
			}
			break;
		case R.id.accountbaidu_img:
			if (mUserInfo != null && mUserInfo.getIsbaidu_bind() != 1) {
				startBind(BaiduBindActivity.class);
			}
			break;
		case R.id.accountbottom_ly:
			DataBaseUtil.getInstance(getApplicationContext()).updateAllUserStatus();
			Intent intent = new Intent(this, LoginMainActivity.class);
			// NEW_TASK with CLEAR_TASK empties the task first, so Back from the login hub cannot
			// reach the account screens.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			break;
		}
	}

	private void startBind(Class<?> bindActivity) {
		Intent intent = new Intent(this, bindActivity);
		// The token and id go out under the extra keys addingToken and addingID. This screen then
		// finishes, so its record is loaded from the database again the next time it opens.
		intent.putExtra("addingToken", mUserInfo.getCadding_token());
		intent.putExtra("addingID", mUserInfo.getIadding_id());
		startActivity(intent);
		finish();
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
