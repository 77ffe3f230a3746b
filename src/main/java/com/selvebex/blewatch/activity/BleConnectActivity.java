/*
 * Connects to a watch over Bluetooth LE by the serial name typed into a text field, building on
 * the connection callbacks of its BleActivity parent. On creation it binds the views, plays the
 * two-watch intro animation and loads the logged-in user's stored serial in the background to
 * prefill the field. The connect button calls startConnect or disConnect depending on the
 * inherited mIsConnecting flag. Each parent callback then swaps the animated status icon and its
 * text. A finished connection hands off to TypeSelectActivity and a timeout swaps in a retry
 * panel. The back key returns to the screen named in the former_activity extra, or else calls
 * updateAllUserStatus and opens LoginMainActivity.
 */
package com.selvebex.blewatch.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.UserInfo;
import com.umeng.analytics.MobclickAgent;

public class BleConnectActivity extends BleActivity {
	private LinearLayout ble_timeout_ly;
	private RelativeLayout ble_connect_rl;
	private EditText bleconnect_sn_et;
	private ImageView bleconnect_closewatch_left_iv,
			bleconnect_closewatch_right_iv, bleconnect_state_iv;
	private TextView bleconnect_state_tv;
	private ImageButton bleconnect_connect_bt;
	/**
	 * Serves twice: it is the text prefilled when no serial is stored, and its length (3) is the
	 * minimum a typed name must reach before a connection is tried.
	 */
	private final String EMPTY_DEVICE_NAME = "L1-";

	private String devName;

	private String former_activity = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bleconnect_activity);
		// Replaces the empty default with the caller's class-name string, which is null when the
		// extra is absent; onBackPressed therefore checks for null before each comparison.
		former_activity = getIntent().getStringExtra("former_activity");
		initViews();
	}

	@Override
	protected void onBleSearchSuccessed() {
		super.onBleSearchSuccessed();
		// A found device shows the same connecting animation and text as onConnectStarted.
		bleconnect_state_iv.setVisibility(View.VISIBLE);
		// setImageResource must run before getDrawable so the new frames are the ones started, and
		// the cast needs each ble_1_* drawable to be an AnimationDrawable.
		bleconnect_state_iv.setImageResource(R.drawable.ble_1_connect_am);
		((AnimationDrawable) bleconnect_state_iv.getDrawable()).start();
		bleconnect_state_tv.setVisibility(View.VISIBLE);
		bleconnect_state_tv.setText(getString(R.string.bleconnect_connecting));
	}

	@Override
	protected void onBleSearchFailed() {
		super.onBleSearchFailed();
		// Search failure and a GATT disconnect change only the status icon and text; the button
		// image and the disabled field stay as startConnect left them.
		bleconnect_state_iv.setVisibility(View.VISIBLE);
		bleconnect_state_tv.setVisibility(View.VISIBLE);
		bleconnect_state_iv.setImageResource(R.drawable.ble_1_close_am);
		((AnimationDrawable) bleconnect_state_iv.getDrawable()).start();
		bleconnect_state_tv
				.setText(getString(R.string.bleconnect_update_error));
	}

	@Override
	protected void onGattDisconnected() {
		super.onGattDisconnected();
		bleconnect_state_iv.setVisibility(View.VISIBLE);
		bleconnect_state_tv.setVisibility(View.VISIBLE);
		bleconnect_state_iv.setImageResource(R.drawable.ble_1_close_am);
		((AnimationDrawable) bleconnect_state_iv.getDrawable()).start();
		bleconnect_state_tv
				.setText(getString(R.string.bleconnect_update_error));
	}

	@Override
	protected void onConnectStarted() {
		super.onConnectStarted();
		bleconnect_state_iv.setVisibility(View.VISIBLE);
		bleconnect_state_iv.setImageResource(R.drawable.ble_1_connect_am);
		((AnimationDrawable) bleconnect_state_iv.getDrawable()).start();
		bleconnect_state_tv.setVisibility(View.VISIBLE);
		bleconnect_state_tv.setText(getString(R.string.bleconnect_connecting));
	}

	@Override
	protected void onGattServiceDiscovered() {
		super.onGattServiceDiscovered();
		bleconnect_state_iv.setVisibility(View.VISIBLE);
		// Found services move the status to the update animation and text.
		bleconnect_state_iv.setImageResource(R.drawable.ble_1_update_am);
		((AnimationDrawable) bleconnect_state_iv.getDrawable()).start();
		bleconnect_state_tv.setVisibility(View.VISIBLE);
		bleconnect_state_tv.setText(getString(R.string.bleconnect_update));
	}

	@Override
	protected void onConnectTimeout() {
		super.onConnectTimeout();
		// disConnect runs first so the button, field and status views are reset before the connect
		// panel is hidden; the timeout button's listener shows that panel again.
		disConnect();
		ble_connect_rl.setVisibility(View.GONE);
		ble_timeout_ly.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onConnectFinished() {
		super.onConnectFinished();
		Intent intent = new Intent();
		intent.setClass(BleConnectActivity.this, TypeSelectActivity.class);
		// The receiver gets this class's name, in the same form this screen compares its own
		// former_activity against.
		intent.putExtra("former_activity",
				BleConnectActivity.class.toString());
		// Every exit from this screen sends CONNECETSTATE_CONNECT; LoginActivity sends
		// CONNECETSTATE_DISCONNECT to the same target.
		intent.putExtra("connectstate", TypeSelectActivity.CONNECETSTATE_CONNECT);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Each known caller is reopened with the same two extras. Any other value, including null
		// and the LoginMainActivity name that LoginActivity sends, takes the last branch.
		if (former_activity != null
				&& former_activity.equals(TypeSelectActivity.class.toString())) {
			Intent intent = new Intent();
			intent.setClass(BleConnectActivity.this, TypeSelectActivity.class);
			intent.putExtra("former_activity",
					BleConnectActivity.class.toString());
			intent.putExtra("connectstate", TypeSelectActivity.CONNECETSTATE_CONNECT);
			startActivity(intent);
			finish();
		} else if (former_activity != null
				&& former_activity.equals(TimeLineActivity.class.toString())) {
			Intent intent = new Intent();
			intent.setClass(BleConnectActivity.this, TimeLineActivity.class);
			intent.putExtra("former_activity",
					BleConnectActivity.class.toString());
			intent.putExtra("connectstate", TypeSelectActivity.CONNECETSTATE_CONNECT);
			startActivity(intent);
			finish();
		} else if (former_activity != null
				&& former_activity.equals(GuidanceActivity.class.toString())) {
			Intent intent = new Intent();
			intent.setClass(BleConnectActivity.this, GuidanceActivity.class);
			intent.putExtra("former_activity",
					BleConnectActivity.class.toString());
			intent.putExtra("connectstate", TypeSelectActivity.CONNECETSTATE_CONNECT);
			startActivity(intent);
			finish();
		} else {
			// updateAllUserStatus, startActivity and finish all run on this new thread rather than
			// the main thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					mDataBaseUtil.updateAllUserStatus();
					Intent intent = new Intent();
					intent.setClass(BleConnectActivity.this,
							LoginMainActivity.class);
					startActivity(intent);
					finish();
				}
			}).start();
		}
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		ble_timeout_ly = (LinearLayout) findViewById(R.id.ble_timeout_ly);
		ble_connect_rl=(RelativeLayout) findViewById(R.id.ble_connect_rl);
		ImageButton ble_timeout_ib = (ImageButton) findViewById(R.id.ble_timeout_ib);

		ble_timeout_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ble_timeout_ly.setVisibility(View.GONE);
				ble_connect_rl.setVisibility(View.VISIBLE);
			}
		});

		bleconnect_sn_et = (EditText) findViewById(R.id.bleconnect_sn_et);
		bleconnect_sn_et.setEnabled(true);
		// Puts the cursor after whatever text the layout supplied; SNAsyncTask later replaces that
		// text.
		bleconnect_sn_et.setSelection(bleconnect_sn_et.getEditableText()
				.toString().length());

		bleconnect_closewatch_left_iv = (ImageView) findViewById(R.id.bleconnect_closewatch_left_iv);
		bleconnect_closewatch_right_iv = (ImageView) findViewById(R.id.bleconnect_closewatch_right_iv);
		bleconnect_state_iv = (ImageView) findViewById(R.id.bleconnect_state_iv);
		bleconnect_state_tv = (TextView) findViewById(R.id.bleconnect_state_tv);

		bleconnect_connect_bt = (ImageButton) findViewById(R.id.bleconnect_connect_bt);

		bleconnect_connect_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While the parent's mIsConnecting is set, the same button cancels. Otherwise it
				// records a startSyncBleData analytics event and then starts a connection.
				if (mIsConnecting) {
					disConnect();
				} else {
					MobclickAgent.onEvent(getApplicationContext(),
							"startSyncBleData");
					startConnect();
				}
			}
		});

		Animation translateAnimation_left = AnimationUtils.loadAnimation(this,
				R.anim.ble_connect_close_1_am);

		// When the left watch's slide ends, the right watch image switches to its second frame.
		// The right animation has no listener and starts at the same moment as the left one.
		translateAnimation_left.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bleconnect_closewatch_right_iv
						.setImageResource(R.drawable.bleconect_am_right_2);
			}
		});

		Animation translateAnimation_right = AnimationUtils.loadAnimation(this,
				R.anim.ble_connect_close_2_am);
		bleconnect_closewatch_left_iv.startAnimation(translateAnimation_left);
		bleconnect_closewatch_right_iv.startAnimation(translateAnimation_right);

		// Runs only after every view is bound, because onPostExecute writes to bleconnect_sn_et.
		SNAsyncTask snAsyncTask = new SNAsyncTask();
		snAsyncTask.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(BleConnectActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(BleConnectActivity.this);
	}

	/**
	 * 断开设备
	 */
	private void disConnect() {
		// Undoes startConnect's view changes: it restores the confirm image, re-enables the field
		// and hides the status views. Only then does it ask the parent to drop the link.
		bleconnect_connect_bt.setImageResource(R.drawable.confirm_btn);
		bleconnect_sn_et.setEnabled(true);
		bleconnect_state_iv.setVisibility(View.GONE);
		bleconnect_state_tv.setVisibility(View.GONE);
		disConnectDevice();
	}

	/**
	 * 开始连接设备
	 */
	private void startConnect() {
		bleconnect_connect_bt.setImageResource(R.drawable.cancel_btn);
		bleconnect_sn_et.setEnabled(false);
		bleconnect_state_iv.setVisibility(View.VISIBLE);
		bleconnect_state_iv.setImageResource(R.drawable.ble_1_connect_am);
		((AnimationDrawable) bleconnect_state_iv.getDrawable()).start();
		bleconnect_state_tv.setVisibility(View.VISIBLE);
		bleconnect_state_tv.setText(getString(R.string.bleconnect_connecting));
		// The text is read after the field is disabled, so later edits cannot change this attempt.
		devName = bleconnect_sn_et.getEditableText().toString();
		// Only the length is checked against the 3-character minimum: "L1" is refused, while the
		// prefilled "L1-" alone is accepted. The timer starts before connectDevice, so a stalled
		// attempt ends in onConnectTimeout.
		if (devName != null && !"".equals(devName)
				&& devName.length() >= EMPTY_DEVICE_NAME.length()) {
			startConnectTimer();
			connectDevice(devName);
		} else {
			Toast.makeText(BleConnectActivity.this,
					getResources().getString(R.string.ble_error_name),
					Toast.LENGTH_SHORT).show();
			// The refused name can be corrected: the UI leaves its connecting state.
			bleconnect_connect_bt.setImageResource(R.drawable.confirm_btn);
			bleconnect_sn_et.setEnabled(true);
			bleconnect_state_iv.setVisibility(View.GONE);
			bleconnect_state_tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the logged-in user off the main thread; onPostExecute then fills the serial field on
	 * the main thread.
	 */
	private class SNAsyncTask extends AsyncTask<Void, Void, UserInfo> {

		@Override
		protected com.selvebex.blewatch.database.UserInfo doInBackground(
				Void... params) {
			return mDataBaseUtil.findLoginUserInfo();
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			String snString = result.getCwatch_sn();
			// TextUtils.isEmpty covers both null and "", and either case shows EMPTY_DEVICE_NAME.
			if(TextUtils.isEmpty(snString)){
				bleconnect_sn_et.setText(EMPTY_DEVICE_NAME);
			}else{
				// Serials longer than 9 characters are cut, so "L1-ABCDEFGH" (11) becomes
				// "L1-ABCDEF".
				if(snString.length()>9){
					snString = snString.substring(0, 9);
				}
				bleconnect_sn_et.setText(snString);
			}
		}

	}
}
