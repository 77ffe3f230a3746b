/*
 * Shows guidance pages for the selected mode in a ViewPager and runs a sync with the watch through
 * a bound BleService. A tap on the update button calls startUpdate, which either connects to the
 * address the service already holds or loads the login user's serial in SNAsyncTask and then
 * connects or searches. The service reports each step by broadcast, and mGattUpdateReceiver
 * answers each one with the next service call. Header and body data packets fill infos; once the
 * announced count is reached, UpdateAsyncTask stores the records and opens TimeLineActivity.
 * Search failures and disconnects share one retry counter, and a handler timeout disconnects a
 * transfer that stalls.
 */
package com.selvebex.blewatch.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.service.BleService;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.utils.GattAttributes;
import com.selvebex.blewatch.utils.ToastUtils;
import com.selvebex.blewatch.views.GuidancePregnancyFragment;
import com.selvebex.blewatch.views.GuidanceShapingFragment;
import com.selvebex.blewatch.views.MyFragmentPagerAdapter;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GuidanceActivity extends FragmentActivity implements View.OnClickListener {
	private static final String TAG = GuidanceActivity.class.getSimpleName();

	/**
	 * Pages handed to the pager adapter; initFragment rebuilds it, so it only holds the pages for
	 * the current mode.
	 */
	private ArrayList<Fragment> fragmentsList;

	/**
	 * Static, so the value outlives this activity: onCreate overwrites it only for the two known
	 * actions, and any other launch keeps the previous mode. It is also forwarded to
	 * TimeLineActivity as the "type" extra.
	 */
	public static int guidance_state = TypeSelectActivity.TYPE_SHAPING;
	private ViewPager guidance_viewpager;
	private ImageView guidance_titlebar_left_iv;
	private TextView guidance_titlebar_tv;

	private ImageView guidance_titlebar_right_pb;
	private ImageView guidance_titlebar_state_iv;

	/**
	 * Set by startUpdate and cleared when a full transfer completes or when SNAsyncTask finds no
	 * bound service; the disconnect path and UpdateAsyncTask restart a sync only while it is true.
	 */
	private boolean mIsUpdateStarted = false;

	private BleService mBleService;
	private Intent bleService;

	private SNAsyncTask snAsyncTask;
	/**
	 * Window in milliseconds (20 000) after the header or the latest body packet before mHandler
	 * forces a disconnect.
	 */
	private static final int UPDATE_TIMEOUT_PERIOD = 20 * 1000;
	private static final int MSG_ID_UPDATE_TIMEOUT = 1002;
	private TextView mUpdateStatusTextView;
	/**
	 * Limit shared by search failures and disconnects. mTimeOutTimes is incremented before the
	 * check, so failures 1 to 15 retry and the 16th gives up; only resetUpdateButton sets it back
	 * to 0.
	 */
	private static final int MAX_SEARCH_TIMEOUT_TIMES = 16;

	private int mTimeOutTimes = 0;
	/**
	 * Status text shown while a sync runs; a button tap replaces it with the click string before
	 * startUpdate.
	 */
	String connectString = "开始同步";

	private DataBaseUtil baseUtil;
	/**
	 * Records parsed from body packets of the current transfer; UpdateAsyncTask takes this list
	 * and leaves a fresh empty one here.
	 */
	private ArrayList<DataInfo> infos;
	private UpdateAsyncTask updateAsyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guidance_activity);
		baseUtil = DataBaseUtil.getInstance(getApplicationContext());
		infos = new ArrayList<DataInfo>();
		Intent intent = this.getIntent();
		// Only these two actions pick the mode; any other action leaves guidance_state as it was.
		if ((intent.getAction() != null) && intent.getAction().equals("com.selvebex.blewatch.activity.ACTION_PREGNANCY")) {
			guidance_state = TypeSelectActivity.TYPE_PREGNANCY;
		} else if ((intent.getAction() != null) && intent.getAction().equals("com.selvebex.blewatch.activity.ACTION_SHAPING")) {
			guidance_state = TypeSelectActivity.TYPE_SHAPING;
		}
		bleService = new Intent(this, BleService.class);
		// Registered here and unregistered in onDestroy, so broadcasts reach this screen for its
		// whole lifetime.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		bindService();
		// initViews must run before initFragment, which writes to the title bar and pager fields
		// it looks up.
		initViews();
		initFragment(guidance_state);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		Intent intent = new Intent();
		intent.putExtra("former_activity", GuidanceActivity.class.toString());
		intent.setClass(this, TypeSelectActivity.class);
		intent.putExtra("connectstate", TypeSelectActivity.CONNECETSTATE_CONNECT);
		startActivity(intent);
		this.finish();

	}

	/**
	 * Every action listed here has a branch in mGattUpdateReceiver; an action missing from the
	 * filter would never reach it.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_SET_CLOCK_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_SET_TIMEZONE_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCHED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCHED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCH_FAILED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BATTERY_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_HEAD_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BODY_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_ACTIVATE_SUCCESS");
		return intentFilter;
	}

	private void bindService() {
		bindService(bleService, conn, Context.BIND_AUTO_CREATE);
	}

	private void unBindService() {
		// hasBind only becomes true once initialize succeeds; when it fails, onServiceConnected
		// has already unbound, and this guard keeps that connection from being unbound twice.
		if (hasBind) {
			hasBind = false;
			unbindService(conn);
		}
	}

	@Override
	protected void onDestroy() {
		unBindService();
		// Stops any search and drops the link before the receiver goes away, since no later
		// broadcast from this sync would be handled.
		if (mBleService != null) {
			mBleService.stopSearchDev();
			mBleService.disconnect();
		}
		unregisterReceiver(mGattUpdateReceiver);
		super.onDestroy();
	}

	private boolean hasBind = false;

	ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is the service's own BleBinder, so the activity calls the service object
			// directly instead of going through intents.
			mBleService = ((BleService.BleBinder) service).getService();
			// 判断是否支持蓝牙
			if (!mBleService.initialize()) {
				ToastUtils.showMytoast(GuidanceActivity.this, getResources().getString(R.string.blenotsupport));
				unbindService(conn);
				finish();
			} else {
				hasBind = true;
			}
		}
	};

	/**
	 * Returns the button to its idle, clickable image, clears the retry counter and hides the
	 * status banner.
	 */
	private void resetUpdateButton() {
		mTimeOutTimes = 0;
		guidance_titlebar_right_pb.setImageResource(R.drawable.ble_3_update_btn);
		guidance_titlebar_right_pb.setClickable(true);
		dismissPop();
	}

	/**
	 * Leaves the button idle and shows the failure message; in the give-up path it runs after
	 * resetUpdateButton so the banner stays visible.
	 */
	private void setFailedUi() {
		guidance_titlebar_right_pb.setImageResource(R.drawable.ble_3_update_btn);
		mUpdateStatusTextView.setVisibility(View.VISIBLE);
		mUpdateStatusTextView.setBackgroundColor(0xfff18d99);
		mUpdateStatusTextView.setText(getString(R.string.update_failed));

	}

	private void dismissPop() {
		mUpdateStatusTextView.setVisibility(View.GONE);
	}

	/**
	 * Runs on the main thread; the only message it acts on is the transfer timeout posted by the
	 * receiver.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_ID_UPDATE_TIMEOUT) {
				Log.e("sss", " GuidanceActivity timeout");
				// Breaking the link ends a stalled transfer instead of waiting indefinitely for
				// more body packets.
				mBleService.disconnect();
			}
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guidance_titlebar_left_iv:
			Intent intent = new Intent();
			intent.putExtra("former_activity", TimeLineActivity.class.toString());
			intent.setClass(this, TypeSelectActivity.class);
			intent.putExtra("connectstate", TypeSelectActivity.CONNECETSTATE_CONNECT);
			startActivity(intent);
			this.finish();
			this.finish();
			break;
		case R.id.guidance_titlebar_right_pb:
			connectString = getString(R.string.bleconnect_connectwatch_click);
			startUpdate();
			// Called again after startUpdate so the spinner and banner appear even when
			// startUpdate took the serial lookup route or the service was not idle.
			setUpDateValue();
			MobclickAgent.onEvent(getApplicationContext(), "startSyncBleData");
			break;
		default:
			break;
		}

	}

	private void startUpdate() {
		mIsUpdateStarted = true;
		// A non-empty address held by the service means the watch was found before, so it connects
		// directly; with no service or no address the serial must be looked up first.
		if (mBleService != null && !TextUtils.isEmpty(BleService.mBluetoothDeviceAddress)) {
			// Only a connection state of 0 starts a connect; any other state leaves the running
			// connection alone.
			if (mBleService.mConnectionState == 0) {
				setUpDateValue();
				mBleService.connect(BleService.mBluetoothDeviceAddress);
			}
		} else {
			// A still-running lookup is cancelled so that only one task decides how to connect.
			if (snAsyncTask != null && snAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
				snAsyncTask.cancel(true);
			}
			snAsyncTask = new SNAsyncTask();
			snAsyncTask.execute();
		}
	}

	private void setUpDateValue() {
		guidance_titlebar_right_pb.setImageResource(R.drawable.ble_3_update_am);
		// The cast relies on ble_3_update_am being an animation-list drawable; a plain image here
		// would throw ClassCastException.
		AnimationDrawable animation = (AnimationDrawable) guidance_titlebar_right_pb.getDrawable();
		animation.start();
		guidance_titlebar_right_pb.setClickable(false);
		mUpdateStatusTextView.setVisibility(View.VISIBLE);
		mUpdateStatusTextView.setBackgroundColor(0xff3bbeb0);
		mUpdateStatusTextView.setText(connectString);
	}

	private void initViews() {
		guidance_viewpager = (ViewPager) findViewById(R.id.guidance_shaping_viewpager);
		guidance_titlebar_left_iv = (ImageView) findViewById(R.id.guidance_titlebar_left_iv);
		guidance_titlebar_left_iv.setOnClickListener(this);
		guidance_titlebar_right_pb = (ImageView) findViewById(R.id.guidance_titlebar_right_pb);
		guidance_titlebar_right_pb.setOnClickListener(this);
		guidance_titlebar_state_iv = (ImageView) findViewById(R.id.guidance_titlebar_state_iv);
		guidance_titlebar_tv = (TextView) findViewById(R.id.guidance_titlebar_tv);

		mUpdateStatusTextView = (TextView) findViewById(R.id.timeline_pop_tv);
		mUpdateStatusTextView.setVisibility(View.GONE);
	}

	/**
	 * Pregnancy mode gets two pages and a page listener that swaps title and indicator; shaping
	 * mode gets one page, hides the indicator and has no listener. Any other value leaves the
	 * pager empty.
	 */
	private void initFragment(int state) {
		fragmentsList = new ArrayList<Fragment>();
		switch (state) {
		case TypeSelectActivity.TYPE_PREGNANCY:
			guidance_titlebar_left_iv.setImageResource(R.drawable.pregnancy_btn);
			guidance_titlebar_tv.setText(getString(R.string.shaping));
			guidance_titlebar_right_pb.setImageResource(R.drawable.ble_3_update_btn);
			guidance_titlebar_state_iv.setImageResource(R.drawable.titlebar_state_left);
			Fragment pregnancy_activityfragment = GuidancePregnancyFragment.newInstance(this, R.drawable.guidance_pregnancy_1,
					R.drawable.guidance_pregnancy_2);
			Fragment td_activityfragment = GuidanceShapingFragment.newInstance(this, R.drawable.guidance_td_1, R.drawable.guidance_td_2);
			fragmentsList.add(pregnancy_activityfragment);
			fragmentsList.add(td_activityfragment);
			guidance_viewpager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
			guidance_viewpager.setOnPageChangeListener(new MyOnPageChangeListener());
			guidance_viewpager.setCurrentItem(0);
			break;
		case TypeSelectActivity.TYPE_SHAPING:
			guidance_titlebar_left_iv.setImageResource(R.drawable.shaping_btn);
			guidance_titlebar_tv.setText(getString(R.string.shaping));
			guidance_titlebar_right_pb.setImageResource(R.drawable.ble_3_update_btn);
			guidance_titlebar_state_iv.setVisibility(View.GONE);
			Fragment shaping_activityfragment = GuidanceShapingFragment.newInstance(this, R.drawable.guidance_shaping_1,
					R.drawable.guidance_shaping_2);
			fragmentsList.add(shaping_activityfragment);
			guidance_viewpager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
			guidance_viewpager.setCurrentItem(0);
			break;
		default:
			break;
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

	/***
	 * 页面改变监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				guidance_titlebar_tv.setText(getString(R.string.shaping));
				guidance_titlebar_state_iv.setImageResource(R.drawable.titlebar_state_left);
				break;
			case 1:
				guidance_titlebar_tv.setText(getString(R.string.pregnancy));
				guidance_titlebar_state_iv.setImageResource(R.drawable.titlebar_state_right);
				break;

			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int position) {
		}

	}

	/**
	 * Reads the login user off the main thread, then chooses on the main thread how to reach the
	 * watch from the stored serial.
	 */
	class SNAsyncTask extends AsyncTask<Void, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(Void... arg0) {
			return baseUtil.findLoginUserInfo();
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			String mCwatch_sn = result.getCwatch_sn();
			if (!TextUtils.isEmpty(mCwatch_sn)) {
				// Before the service is bound nothing can connect yet; the button is back for a
				// later tap.
				if (mBleService == null) {
					mIsUpdateStarted = false;
					resetUpdateButton();
					return;
				}
				setUpDateValue();
				// The serial's length decides the route: with 26 characters, substring(9) keeps
				// the last 17, which are passed straight to connect; with 9 characters the serial
				// is passed to searchDev, whose result arrives as a searched or search-failed
				// broadcast. Any other length, like an empty serial, sends the user to
				// BleConnectActivity.
				if (mCwatch_sn.length() == 26) {
					mCwatch_sn = mCwatch_sn.substring(9, mCwatch_sn.length());
					if (mBleService.mConnectionState == 0) {
						mBleService.connect(mCwatch_sn);
					}
				} else if (mCwatch_sn.length() == 9) {
					if (mBleService.mConnectionState == 0) {
						mBleService.searchDev(mCwatch_sn);
					}
				} else {
					Intent intent = new Intent(GuidanceActivity.this, BleConnectActivity.class);
					intent.putExtra("former_activity", GuidanceActivity.class.toString());
					startActivity(intent);
					GuidanceActivity.this.finish();
				}
			} else {
				Intent intent = new Intent(GuidanceActivity.this, BleConnectActivity.class);
				intent.putExtra("former_activity", GuidanceActivity.class.toString());
				startActivity(intent);
				GuidanceActivity.this.finish();
			}
		}

	}

	/**
	 * Body packets received since the last header; compared with tempHead to detect the end of a
	 * transfer.
	 */
	private int tempCount = 0;
	/**
	 * Record count announced by the header packet; -1 until the first header arrives.
	 */
	private int tempHead = -1;

	protected final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCHED".equals(action)) {
				guidance_titlebar_right_pb.setImageResource(R.drawable.ble_3_update_am);
				AnimationDrawable animation = (AnimationDrawable) guidance_titlebar_right_pb.getDrawable();
				animation.start();
				guidance_titlebar_right_pb.setClickable(false);
				mUpdateStatusTextView.setVisibility(View.VISIBLE);
				mUpdateStatusTextView.setText(connectString);
				// The search is stopped before connecting to the address the service now holds, so
				// the two operations do not overlap.
				mBleService.stopSearchDev();
				mBleService.connect(BleService.mBluetoothDeviceAddress);
			} else if ("com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCH_FAILED".equals(action)) {
				// Each failed search uses up one of the shared retries.
				mTimeOutTimes++;
				if (mTimeOutTimes < MAX_SEARCH_TIMEOUT_TIMES) {
					guidance_titlebar_right_pb.setImageResource(R.drawable.ble_3_close_am);
					AnimationDrawable animation = (AnimationDrawable) guidance_titlebar_right_pb.getDrawable();
					animation.start();
					guidance_titlebar_right_pb.setClickable(false);
					mUpdateStatusTextView.setVisibility(View.VISIBLE);
					mUpdateStatusTextView.setBackgroundColor(0xfff18d99);
					mUpdateStatusTextView.setText(getString(R.string.close));
					Log.e(TAG, "Search failed, restart search...");
					mBleService.stopSearchDev();
					// Re-enters startUpdate; if the service now holds an address it connects,
					// otherwise the serial lookup runs again.
					startUpdate();
				} else {
					Log.e(TAG, "Search Failed too many times, stop search");
					mBleService.stopSearchDev();
					resetUpdateButton();
				}
			} else if ("com.selvebex.blewatch.service.ble.ACTION_GATT_CONNECTED".equals(action)) {
			} else if ("com.selvebex.blewatch.service.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
				// The link is down, so a pending timeout would only disconnect again.
				mHandler.removeMessages(MSG_ID_UPDATE_TIMEOUT);
				mTimeOutTimes++;
				if (mTimeOutTimes < MAX_SEARCH_TIMEOUT_TIMES) {
					guidance_titlebar_right_pb.setImageResource(R.drawable.ble_3_close_am);
					AnimationDrawable animation = (AnimationDrawable) guidance_titlebar_right_pb.getDrawable();
					animation.start();
					guidance_titlebar_right_pb.setClickable(false);
					mUpdateStatusTextView.setVisibility(View.VISIBLE);
					mUpdateStatusTextView.setBackgroundColor(0xfff18d99);
					mUpdateStatusTextView.setText(getString(R.string.close));
					Log.e(TAG, "Search failed, restart search...");
					// Records received before the drop are saved with flag false; UpdateAsyncTask
					// then restarts the sync itself if mIsUpdateStarted is still set. With nothing
					// saved, the sync restarts here directly.
					if (infos != null && infos.size() > 0) {
						if (updateAsyncTask != null && updateAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
							updateAsyncTask.cancel(true);
						}
						updateAsyncTask = new UpdateAsyncTask(infos, false);
						updateAsyncTask.execute();
					} else if (mIsUpdateStarted) {
						startUpdate();
					}
				} else {
					Log.e(TAG, "Search Failed too many times, stop search");
					// After the 16th failure the service is stopped and disconnected and the
					// failure banner stays up until the next tap.
					mBleService.stopSearchDev();
					mBleService.disconnect();
					resetUpdateButton();
					setFailedUi();
				}
			} else if ("com.selvebex.blewatch.service.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// Start of the setup chain: services discovered, then activation if the watch
				// offers it, time zone, clock, battery notification, head notification, body
				// notification, and finally a battery read. Each step runs only after the previous
				// one reports success.
				if (mBleService.displayMyGattServices()) {
					if (mBleService.hasActivateCharacteristic()) {
						mBleService.activateDevices();
					} else {
						mBleService.setTimeZone();
					}
				}
			} else if ("com.selvebex.blewatch.service.ble.ACTION_ACTIVATE_SUCCESS".equals(action)) {
				mBleService.setTimeZone();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_HEAD_SUCCESS".equals(action)) {
				mBleService.registNotificationBody();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BODY_SUCCESS".equals(action)) {
				guidance_titlebar_right_pb.setImageResource(R.drawable.ble_3_update_am);
				AnimationDrawable animation = (AnimationDrawable) guidance_titlebar_right_pb.getDrawable();
				animation.start();
				guidance_titlebar_right_pb.setClickable(false);
				mUpdateStatusTextView.setVisibility(View.VISIBLE);
				mUpdateStatusTextView.setBackgroundColor(0xff3bbeb0);
				mUpdateStatusTextView.setText(getString(R.string.update));
				// By this point all three notifications are registered, so the battery read comes
				// after the watch can deliver header and body packets.
				mBleService.getBatteryInfo();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BATTERY_SUCCESS".equals(action)) {
				mBleService.registNotificationHead();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_SET_TIMEZONE_SUCCESS".equals(action)) {
				mBleService.setClock();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_SET_CLOCK_SUCCESS".equals(action)) {
				mBleService.registNotificationBattery();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_DATA_AVAILABLE".equals(action)) {
				String type = intent.getStringExtra("type");
				byte[] data = intent.getByteArrayExtra("data");
				// Empty or missing payloads are ignored for every data type.
				if (data != null && data.length > 0) {
					if (type.equals(GattAttributes.UUID_HEALTH_DATA_HEADER)) {
						// 监听BODY数据()
						mHandler.sendEmptyMessageDelayed(MSG_ID_UPDATE_TIMEOUT, UPDATE_TIMEOUT_PERIOD);
						// The header's value is the number of body packets to expect; the counter
						// restarts so this transfer is counted from zero.
						tempHead = CommonUtil.ByteArray2Int(data);
						tempCount = 0;
						Log.d("sss", "head--->" + tempHead);
					} else if (type.equals(GattAttributes.UUID_HEALTH_DATA_BODY)) { // 解析数据
						// The timeout is re-armed on every body packet, so the window counts from
						// the latest packet, not from the header.
						mHandler.removeMessages(MSG_ID_UPDATE_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_ID_UPDATE_TIMEOUT, UPDATE_TIMEOUT_PERIOD);
						// Body layout: bytes 0 to 3 are a time offset, 4 and 5 a count, 6 a type
						// and 7 a time zone value. The time and count are padded with zero bytes
						// to 8 and 4 bytes so the CommonUtil converters receive full-width arrays.
						byte[] time = CommonUtil.subBytes(data, 0, 4); // 从数组中取出数据
						byte[] time_temp = { time[0], time[1], time[2], time[3], 0x00, 0x00, 0x00, 0x00 };
						byte[] count = CommonUtil.subBytes(data, 4, 2); // 从数组中取出数据
						byte[] counts = { count[0], count[1], 0x00, 0x00 };
						byte[] type_int = CommonUtil.subBytes(data, 6, 1); // 从数组中取出数据
						byte[] timezone = CommonUtil.subBytes(data, 7, 1);
						/*
						 * 2014-08-22 00:00:01 之前的数据抛出去
						 */
						try {
							long time_0_L = new Date(CommonUtil.bytes2Long(time_temp) + CommonUtil.Date2000.getTime()).getTime();
							long failedTimeL = CommonUtil.StringTime2Date("2014-08-22 00:00:01").getTime();
							// A record is kept only when its type is not 3, its count is not 0 and
							// its time lies after the fixed cutoff; the time is added to
							// CommonUtil.Date2000 and then converted to GMT with the device's time
							// zone before storing.
							if (CommonUtil.ByteArray2Int(type_int) != 3 && CommonUtil.ByteArray2Int(counts) != 0
									&& time_0_L > failedTimeL) {
								String time_0 = CommonUtil.LocalTime2GMT0(new Date(CommonUtil.bytes2Long(time_temp) + CommonUtil.Date2000.getTime()),
										Calendar.getInstance().getTimeZone());
								infos.add(new DataInfo(UiConfig.getLoginUserId(), CommonUtil.ByteArray2Int(type_int), CommonUtil.ByteArray2Int(counts),
										CommonUtil.ByteArray2Int(timezone), time_0));
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
						Log.d("sss", "body--->");
						// Every body packet is counted, even one that is dropped by the filter or
						// fails to parse, so the total matches the header. With a header of 3, the
						// third body packet ends the transfer.
						tempCount++;
						if (tempCount >= tempHead) {
							mHandler.removeMessages(MSG_ID_UPDATE_TIMEOUT);
							MobclickAgent.onEvent(getApplicationContext(), "syncBleSuccess");
							Log.d("sss", "updatefinish--->");
							tempCount = 0;
							mIsUpdateStarted = false;
							if (updateAsyncTask != null && updateAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
								updateAsyncTask.cancel(true);
							}
							// flag true marks a finished transfer: UpdateAsyncTask disconnects,
							// resets the button and opens the timeline after saving.
							updateAsyncTask = new UpdateAsyncTask(infos, true);
							updateAsyncTask.execute();
						}
					} else if (type.equals(GattAttributes.UUID_BATTERY_LEVEL)) {
						// The battery level is stored for later display before the service is
						// asked to update.
						int batteryLevel = CommonUtil.ByteArray2Int(data);
						UiConfig.setLastSyncBattery(batteryLevel);
						mBleService.update();
					}
				}
			}
		}
	};

	/**
	 * Writes a batch of parsed records to the database off the main thread, then either finishes
	 * the sync or resumes an interrupted one.
	 */
	class UpdateAsyncTask extends AsyncTask<Void, Void, Void> {
		ArrayList<DataInfo> arrayList = new ArrayList<DataInfo>();
		private boolean flag;

		/**
		 * arrayList is the list object that infos pointed to, not a copy; infos starts a fresh
		 * one, so that these records are not written again after a later disconnect.
		 */
		public UpdateAsyncTask(ArrayList<DataInfo> infos, boolean flag) {
			this.arrayList = infos;
			this.flag = flag;
			GuidanceActivity.this.infos = new ArrayList<DataInfo>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Date date = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm");
			dateFormat.format(date);
			if (arrayList.size() > 0) {
				// Each record gets the login user's adding id before insert; an empty batch skips
				// the user lookup entirely.
				UserInfo info = baseUtil.findLoginUserInfo();
				for (int i = 0; i < arrayList.size(); i++) {
					DataInfo dataInfo = arrayList.get(i);
					dataInfo.setIadding_id(info.getIadding_id());
					baseUtil.addDataInfo(dataInfo);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A complete transfer ends the sync and leaves for the timeline; a batch saved after a
			// disconnect only restarts the sync if it is still marked as started.
			if (flag) {
				mBleService.disconnect();
				resetUpdateButton();
				Intent intent = new Intent(GuidanceActivity.this, TimeLineActivity.class);
				intent.putExtra("type", guidance_state);
				startActivity(intent);
				GuidanceActivity.this.finish();
			} else if (mIsUpdateStarted) {
				startUpdate();
			}
		}
	}

}
