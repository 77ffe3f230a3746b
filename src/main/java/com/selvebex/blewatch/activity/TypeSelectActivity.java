/*
 * Lets the user choose between the pregnancy and shaping guidance modes while managing the paired
 * watch over BLE through the bound BleService. Background tasks read the logged-in user's stored
 * watch serial from the database. Depending on its form, the activity connects directly, starts a
 * device search, or sends the user to BleConnectActivity. mGattUpdateReceiver then drives the sync
 * handshake one step per success broadcast and buffers the parsed body packets in infos until
 * UpDateAsyncTask saves them. The shared flags mIsUpdate and mIsManualDisconnect decide whether a
 * disconnect restarts the sync and whether the UI shows the connected or the unconnected state.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.service.BleService;
import com.selvebex.blewatch.settings.Settings;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.utils.BatteryUtils;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.utils.GattAttributes;
import com.selvebex.blewatch.utils.ToastUtils;
import com.selvebex.blewatch.utils.Constants;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the click listener for every clickable view wired in initViews; onClick dispatches on
 * the view id.
 */
public class TypeSelectActivity extends Activity implements View.OnClickListener {

	private final String TAG = TypeSelectActivity.class.getSimpleName();
	public static final String ACTION_SHAPING = "com.selvebex.blewatch.activity.ACTION_SHAPING";
	public static final String ACTION_PREGNANCY = "com.selvebex.blewatch.activity.ACTION_PREGNANCY";

	/**
	 * Passed as the "type" extra to TimeLineActivity and kept in the static type field.
	 */
	public static final int TYPE_PREGNANCY = 1;
	public static final int TYPE_SHAPING = 2;

	public static final int CONNECETSTATE_DISCONNECT = 10100;
	public static final int CONNECETSTATE_CONNECT = 10101;
	
	/**
	 * Request code for SettingDuedateActivity; onActivityResult matches on it.
	 */
	private static final int START_ACTIVITY_SET_DUEDATE = 1;	
	/**
	 * 5 * 60 * 1000 = 300000 ms, the delay that startUpdate uses when it reschedules
	 * MSG_ID_AUTO_UPDATE.
	 */
	private static final int AUTO_UPDATE_PERIOD = 5 * 60 * 1000;

	/**
	 * 20000 ms. The header packet arms this timeout and each body packet re-arms it, so a transfer
	 * that stalls this long gets disconnected by the handler.
	 */
	private static final int UPDATE_TIMEOUT_PERIOD = 20 * 1000;
	private static final int SEARCH_TIMEOUT = 10 * 1000;
	/**
	 * Counts consecutive ACTION_BLE_SEARCH_FAILED broadcasts. The counter is incremented before
	 * the check, so failures 1 to 19 retry and the 20th stops searching.
	 */
	private static final int MAX_SEARCH_TIMEOUT_TIMES = 20;
	
	private static final int MSG_ID_AUTO_UPDATE = 2;

	private static final int MSG_ID_UPDATE_TIMEOUT = 1002;

	private LinearLayout typeselect_pregnancy_ly;
	private ImageView typeselect_pregnancy_iv;
	private TextView typeselect_pregnancy_tv;

	private LinearLayout typeselect_shaping_ly;
	private ImageView typeselect_shaping_iv;
	private TextView typeselect_shaping_tv;

	private ImageButton typeselect_disconnect_bt;
	private ImageButton typeselect_update_bt;
	private TextView typeselect_devname_tv;
	private ImageView typeselect_battery_iv;
	private ImageButton typeselect_setting_bt;
	private TextView typeselect_connectstate_tv;

	private LinearLayout typeselect_connect_ly;
	private LinearLayout typeselect_battery_ly;
	private ImageView typeselect_connect_iv;
	private ImageButton typeselect_back_bt;

	/**
	 * Static, so the last chosen mode outlives this activity instance within the process. The back
	 * button and onActivityResult read it to pick the TimeLineActivity type.
	 */
	private static int type = TYPE_PREGNANCY;
	private LinearLayout typeselect_top_ly1;
	private LinearLayout typeselect_bottom_ly1;
	/**
	 * Time of the last back press, compared in ExitApp against a 2000 ms window.
	 */
	private long exitTime = 0;

	/**
	 * Set by disConnect and cleared on ACTION_GATT_CONNECTED. While it is true,
	 * updateConnectionStatusUI shows the unconnected state even if a device address is still
	 * remembered.
	 */
	private boolean mIsManualDisconnect = false;
	private SNConnectAsyncTask snAsyncTask;
	/**
	 * 蓝牙相关
	 */
	private BleService mBleService;
	/**
	 * Becomes true only after initialize succeeds in onServiceConnected. It is cleared on unbind
	 * and on service disconnect.
	 */
	private boolean hasBind = false;
	/**
	 * Raw reading passed to BatteryUtils in updateBatteryUI. It is replaced from UiConfig in
	 * updateConnectionStatusUI or by a battery data packet.
	 */
	private int mBatteryLevel = Integer.MAX_VALUE;
	private DataBaseUtil dbu;
	/**
	 * Records parsed from body packets of the current sync. UpDateAsyncTask takes this list once
	 * the header's packet count is reached.
	 */
	private ArrayList<DataInfo> infos;
	private UpDateAsyncTask asyncTask;
	private UserInfo mUserInfo;
	/**
	 * Consecutive search failures; reset by a successful search and by resetUpdateButton.
	 */
	private int mTimeOutTimes = 0;
	
	/**
	 * True while a sync is running. update and startUpdate set it, and it is cleared once all
	 * announced body packets have arrived. A GATT disconnect while it is still true calls update
	 * again.
	 */
	private boolean mIsUpdate = false;
	private Handler mHandler;
	
	private AlertDialog mAlertDialog;
	private ClearSnAsyncTask clearSnAsyncTask;

	ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			hasBind = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBleService = ((BleService.BleBinder) service).getService();
			// When initialize fails the activity unbinds and finishes. hasBind stays false, so
			// unBindService in onDestroy does not unbind a second time.
			if (!mBleService.initialize()) {
				ToastUtils.showMytoast(TypeSelectActivity.this, getResources().getString(R.string.blenotsupport));
				unbindService(mServiceConnection);
				finish();
			} else {
				hasBind = true;
				updateConnectionStatusUI();
				// After binding, only the device name label is filled in; no connection is started
				// here.
				new SNAsyncTask().execute();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.typeselect_activty);
		// Created on the main thread, so the messages run where the views may be touched.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_ID_AUTO_UPDATE:
					// An auto-update that fires during a running sync is skipped.
					if (!mIsUpdate) {
						startUpdate();
						setUpDateValue();
					}
					break;

                case MSG_ID_UPDATE_TIMEOUT:
                	// Data stopped arriving for UPDATE_TIMEOUT_PERIOD. The resulting
                	// ACTION_GATT_DISCONNECTED broadcast calls update again, because mIsUpdate is
                	// still true.
                	mBleService.disconnect();
                    break;
                    
				}
			};
		};
		// 注册广播
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		// The receiver registered just above lives until onDestroy unregisters it.
		dbu = DataBaseUtil.getInstance(getApplicationContext());
		infos = new ArrayList<DataInfo>();
		// 绑定
		bindService();
		// onServiceConnected arrives later on the main thread, after onCreate returns, so the
		// views it updates are already looked up here even though binding started first.
		initViews();
		// 解绑对话框
		mAlertDialog = new AlertDialog.Builder(this)
        .setMessage(getResources().getString(R.string.unbind_diveces))
        .setPositiveButton(getResources().getString(R.string.unbind_confirm), new DialogInterface.OnClickListener() {
            // A still running clear task is cancelled before a new one starts, so only one forgets
            // the watch at a time.
            public void onClick(DialogInterface dialog, int whichButton) {
                // 清空wacth_sn
            	if (clearSnAsyncTask != null
        				&& clearSnAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
        			clearSnAsyncTask.cancel(true);
        			clearSnAsyncTask = null;
        		}
            	clearSnAsyncTask = new ClearSnAsyncTask();
            	clearSnAsyncTask.execute();
            }
        })
        .setNegativeButton(getResources().getString(R.string.unbind_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                
            }
        }).create();
        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				
			}
		});
	}
	
	/**
	 * Forgets the paired watch. It clears the static address and the device name, disconnects and
	 * closes the service link, empties the stored address, and clears the serial in the database
	 * for the login user's iadding id. onPostExecute then switches the UI to the unconnected
	 * state.
	 */
	private class ClearSnAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			UserInfo userinfo = dbu.findLoginUserInfo();
			BleService.mBluetoothDeviceAddress = null;
			mBleService.mDevName = null;
			mBleService.disconnect();
			mBleService.close();
			UiConfig.setDevicesAddress("");
			Integer iaddingid = userinfo.getIadding_id();
			dbu.clearWatchSnByID(iaddingid);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread, where disConnect may change views.
			disConnect();
		}

	}

	@Override
	protected void onDestroy() {
		// 解绑
		unBindService();
		// The service reference is still held after unbinding, so searching and the link are
		// stopped after the unbind, when the service was ever connected.
		if (mBleService != null) {
			mBleService.stopSearchDev();
			mBleService.disconnect();
		}
		unregisterReceiver(mGattUpdateReceiver);
		super.onDestroy();

	}

	/**
	 * Shows the connected look only when the service is bound, the static device address is
	 * non-empty and no manual disconnect happened. This follows the remembered address, not the
	 * live GATT state. The connected branch also loads the last stored battery reading and redraws
	 * it.
	 */
	private void updateConnectionStatusUI() {
		if (mBleService != null
				&& !TextUtils.isEmpty(BleService.mBluetoothDeviceAddress) && !mIsManualDisconnect) {
			String lastUpdateTime = CommonUtil.getLastBleSyncTime(UiConfig.getLastBleSyncTime());
			typeselect_connectstate_tv.setText(getString(R.string.lastupdatetime, lastUpdateTime));
			typeselect_battery_ly.setVisibility(View.VISIBLE);
			typeselect_connect_ly.setVisibility(View.GONE);
			typeselect_update_bt.setImageResource(R.drawable.ble_2_update_btn);
			typeselect_update_bt.setClickable(true);
			typeselect_disconnect_bt.setVisibility(View.VISIBLE);
			mBatteryLevel = UiConfig.getLastSyncBattery();
			updateBatteryUI();
		} else {
			typeselect_connectstate_tv.setText(getString(R.string.noconnect));
			typeselect_battery_ly.setVisibility(View.GONE);
			typeselect_connect_ly.setVisibility(View.VISIBLE);
			typeselect_connect_iv.setClickable(true);
			typeselect_update_bt
					.setImageResource(R.drawable.ble_2_disconnect);
			typeselect_update_bt.setClickable(false);
			typeselect_disconnect_bt.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Skips binding when a bound, initialized service is already held.
	 */
	private void bindService() {
		if (mBleService == null || !hasBind) {
			Intent bleService = new Intent(this, BleService.class);
			bindService(bleService, mServiceConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * hasBind is cleared before unbinding, so a repeated call does nothing.
	 */
	private void unBindService() {
		if (hasBind) {
			hasBind = false;
			unbindService(mServiceConnection);
		}
	}

	private void resetUpdateButton() {
		mTimeOutTimes = 0;
		typeselect_update_bt.setImageResource(R.drawable.ble_2_update_btn);
		typeselect_update_bt.setClickable(true);
		
	}
	
	/**
	 * Reschedules the auto-update message, then behaves like update. With a known address and
	 * mConnectionState 0 it connects. Without an address it reloads the serial through
	 * SNConnectAsyncTask.
	 */
	private void startUpdate() {
		Log.e("sss", "startUpdate");
		mIsUpdate = true;
		// Removing first keeps at most one auto-update message pending.
		mHandler.removeMessages(MSG_ID_AUTO_UPDATE);
		mHandler.sendEmptyMessageDelayed(MSG_ID_AUTO_UPDATE, AUTO_UPDATE_PERIOD);
		if (mBleService != null && !TextUtils.isEmpty(BleService.mBluetoothDeviceAddress)) {
			if (mBleService.mConnectionState == 0) {
				mBleService.connect(BleService.mBluetoothDeviceAddress);
				setUpDateValue();
			}
		}else{
			// A still running lookup is cancelled so that only the newest task reaches
			// onPostExecute.
			if (snAsyncTask != null	&& snAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
				snAsyncTask.cancel(true);
			}
			snAsyncTask = new SNConnectAsyncTask();
			snAsyncTask.execute();
		}
	}
	
	/**
	 * The cast requires ble_2_connect_am to be an AnimationDrawable; the button stays disabled
	 * until resetUpdateButton or updateConnectionStatusUI re-enables it.
	 */
	private void setUpDateValue(){
		typeselect_update_bt.setImageResource(R.drawable.ble_2_connect_am);
		((AnimationDrawable) typeselect_update_bt.getDrawable()).start();
		typeselect_update_bt.setClickable(false);
	}

	/**
	 * These are the only broadcasts mGattUpdateReceiver handles; it uses no instance state, so it
	 * is static.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCHED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCH_FAILED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_SET_CLOCK_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_SET_TIMEZONE_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_HEAD_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BODY_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BATTERY_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_ACTIVATE_SUCCESS");
		return intentFilter;
	}

	/**
	 * Converts the raw reading to a percentage and truncates a tenth of it into a bucket. For
	 * example, 47 gives 4.7, then 4, which is the middle icon. 100 gives 10, the high icon, and 0
	 * to 9 gives 0, the removed icon. Any bucket outside 0 to 10 shows the unknown icon.
	 */
	private void updateBatteryUI() {
	    int percent = (int)(BatteryUtils.getBatteryPercentageFromAdc(mBatteryLevel) / 10.0);
		switch (percent) {
		case 0:
			typeselect_battery_iv
			.setImageResource(R.drawable.battery_removed);
			break;
		case 1:
		case 2:
			typeselect_battery_iv
			.setImageResource(R.drawable.battery_low);
			break;
		case 3:
		case 4:
			typeselect_battery_iv
			.setImageResource(R.drawable.battery_middle);
			break;
		case 5:
		case 6:
		case 7:
		case 8:
        case 9:
        case 10:
			typeselect_battery_iv
			.setImageResource(R.drawable.battery_high);
			break;
		default:
			typeselect_battery_iv
			.setImageResource(R.drawable.battery_unknown);
			break;
		}

	}
	
	/**
	 * Stores the current time; CommonUtil.getLastBleSyncTime formats it for the status label.
	 */
	private void updateLastSyncTime(){
		UiConfig.setLastBleSyncTime(System.currentTimeMillis());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Rebinds after the service was lost; the last sync text is refreshed on every resume.
		if (mBleService == null || !hasBind) {
			bindService();
		}
		String lastUpdateTime = CommonUtil.getLastBleSyncTime(UiConfig.getLastBleSyncTime());
		typeselect_connectstate_tv.setText(getString(R.string.lastupdatetime, lastUpdateTime));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Asks for the battery only when the service's static flags report both a connection and
	 * discovered services; otherwise nothing is requested.
	 */
	private void getBatteryInfo() {
		if (BleService.deviceHasConnected && BleService.serviceHasFound) {
			mBleService.getBatteryInfo();

		} 
	}
	
	/**
	 * Loads the login user off the main thread and only sets the device name label, without
	 * connecting.
	 */
	private class SNAsyncTask extends AsyncTask<Void, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(Void... params) {
			return dbu.findLoginUserInfo();
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			mUserInfo = result;
			if (mUserInfo != null) {
				String mCwatch_sn = mUserInfo.getCwatch_sn();
				if (!TextUtils.isEmpty(mCwatch_sn)) {
					String snString = null;
					// A 26-character serial holds the 9-character name first and the connect
					// target after it. Any length other than 26 or 9 leaves snString null, so the
					// label is cleared.
					if (mCwatch_sn.length() == 26) {
						snString = mCwatch_sn.substring(0, 9);
					} else if (mCwatch_sn.length() == 9) {
						snString = mCwatch_sn;
					}
					typeselect_devname_tv.setText(snString);
				}
			}
		}
	}

	/**
	 * Loads the login user and starts a link from the stored serial. With 26 characters it
	 * connects to the tail. With 9 characters it searches by that name. With any other length, or
	 * an empty serial, it opens BleConnectActivity and finishes. A null user does nothing.
	 */
	private class SNConnectAsyncTask extends AsyncTask<Void, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(Void... params) {
			return dbu.findLoginUserInfo();
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			mUserInfo = result;
			if (mUserInfo != null) {
				String mCwatch_sn = mUserInfo.getCwatch_sn();
				if (!TextUtils.isEmpty(mCwatch_sn)) {
					Log.e("sss", mCwatch_sn);
					if (mCwatch_sn.length() == 26) {
						String snString = mCwatch_sn.substring(0, 9);
						// For a 26-character serial, substring(9, 26) leaves 17 characters, which
						// are passed to connect in the same way update passes
						// mBluetoothDeviceAddress.
						mCwatch_sn = mCwatch_sn.substring(9, mCwatch_sn.length());
						// 连接
						if (mBleService.mConnectionState == 0) {
							 mBleService.connect(mCwatch_sn);
							 setUpDateValue();
						}
						typeselect_devname_tv.setText(snString);
					} else if (mCwatch_sn.length() == 9) {
						// 搜索
						if (mBleService.mConnectionState == 0) {
							mBleService.searchDev(mCwatch_sn);
							setUpDateValue();
						}
						typeselect_devname_tv.setText(mCwatch_sn);
					}else{
					    Intent intent = new Intent(TypeSelectActivity.this, BleConnectActivity.class);
					    intent.putExtra("former_activity", TimeLineActivity.class.toString());
						startActivity(intent);
						TypeSelectActivity.this.finish();
					}
				}else{
				    Intent intent = new Intent(TypeSelectActivity.this, BleConnectActivity.class);
				    intent.putExtra("former_activity", TimeLineActivity.class.toString());
					startActivity(intent);
					TypeSelectActivity.this.finish();
				}
			}
		}
	}

	// 广播接收器
	protected final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// tempHead holds the packet count from the header packet and tempCount counts body packets
		// since then. Before any header, tempHead is -1, so the first body packet already meets
		// tempCount >= tempHead and triggers a save.
		int tempHead = -1;
		int tempCount = 0;

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCHED".equals(action)) {
				// The device was found, so the failure count restarts, scanning stops, and the
				// service connects to the static device address.
				mTimeOutTimes = 0;
				typeselect_update_bt.setImageResource(R.drawable.ble_2_connect_am);
				((AnimationDrawable) typeselect_update_bt.getDrawable()).start();
				typeselect_update_bt.setClickable(false);
				mBleService.stopSearchDev();
				mBleService.connect(BleService.mBluetoothDeviceAddress);
			} else if ("com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCH_FAILED".equals(action)) {
				// Each retry stops the old scan and link, then searches again by mDevName, or by
				// the stored serial when mDevName is empty.
				mTimeOutTimes ++;
				if(mTimeOutTimes < MAX_SEARCH_TIMEOUT_TIMES){
					typeselect_update_bt.setImageResource(R.drawable.ble_2_closewatch_iv);
					typeselect_update_bt.setClickable(false);
					Log.e(TAG, "Search failed, restart search...");
					mBleService.stopSearchDev();
					mBleService.disconnect();
					if (!TextUtils.isEmpty(mBleService.mDevName)) {
						mBleService.searchDev(mBleService.mDevName);
					} else if (!TextUtils.isEmpty(mUserInfo.getCwatch_sn())) {
						mBleService.searchDev(mUserInfo.getCwatch_sn());
					}
				}else{
					Log.e(TAG, "Search Failed too many times, stop search");
					mBleService.stopSearchDev();
					mBleService.disconnect();
					resetUpdateButton();
				}
			} else if ("com.selvebex.blewatch.service.ble.ACTION_GATT_CONNECTED".equals(action)) {
				// A new connection clears the manual-disconnect flag, so updateConnectionStatusUI
				// may show the connected state again.
				mIsManualDisconnect = false;
				typeselect_battery_ly.setVisibility(View.VISIBLE);
				typeselect_connect_ly.setVisibility(View.GONE);
				typeselect_update_bt
						.setImageResource(R.drawable.ble_2_update_am);
				((AnimationDrawable) typeselect_update_bt.getDrawable())
						.start();
				
				// The battery icon stays unknown until a battery level packet arrives.
				typeselect_battery_iv.setBackgroundResource(R.drawable.battery_unknown);
			} else if ("com.selvebex.blewatch.service.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
				// Any disconnect cancels the data timeout. A sync that has not finished restarts
				// through update.
				mHandler.removeMessages(MSG_ID_UPDATE_TIMEOUT);
				Log.e("sss", mIsUpdate + "--------------------");
				if (mIsUpdate) {
					update();
				}
				
			} else if ("com.selvebex.blewatch.service.ble.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// Services found start a chain of steps, each begun only by the previous step's
				// success broadcast. The order is time zone, clock, battery notifications, header
				// notifications, body notifications, battery read, and finally the service update
				// that delivers the data. A step whose success broadcast never arrives halts the
				// chain there.
				if (mBleService.displayMyGattServices()) {
					mBleService.setTimeZone();
				}

			} else if ("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BATTERY_SUCCESS"
					.equals(action)) {
				mBleService.registNotificationHead();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_HEAD_SUCCESS".equals(action)) {
				mBleService.registNotificationBody();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BODY_SUCCESS".equals(action)) {
				getBatteryInfo();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_SET_TIMEZONE_SUCCESS".equals(action)) {
				mBleService.setClock();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_SET_CLOCK_SUCCESS".equals(action)) {
				mBleService.registNotificationBattery();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_DATA_AVAILABLE".equals(action)) {

				String type = intent.getStringExtra("type");
				byte[] data = intent.getByteArrayExtra("data");
				if (data != null && data.length > 0) {
					if (type.equals(GattAttributes.UUID_HEALTH_DATA_HEADER)) {
						// The header arms the stall timeout and resets the body count.
						mHandler.sendEmptyMessageDelayed(MSG_ID_UPDATE_TIMEOUT, UPDATE_TIMEOUT_PERIOD);
						// 头数据
						tempHead = CommonUtil.ByteArray2Int(data);
						tempCount = 0;

					} else if (type.equals(GattAttributes.UUID_HEALTH_DATA_BODY)) {
						mHandler.removeMessages(MSG_ID_UPDATE_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_ID_UPDATE_TIMEOUT, UPDATE_TIMEOUT_PERIOD);
						// Body packet layout: bytes 0 to 3 time, 4 and 5 count, 6 type, 7 time
						// zone. The time is widened to 8 bytes and the count to 4 bytes by
						// appending zero bytes, so bytes2Long and ByteArray2Int can read them.
						byte[] time = CommonUtil.subBytes(data, 0, 4);
						byte[] timeL = { time[0], time[1], time[2], time[3],
								0x00, 0x00, 0x00, 0x00 };
						byte[] counts = CommonUtil.subBytes(data, 4, 2);
						byte[] count = { counts[0], counts[1], 0x00, 0x00 };
						byte[] typeI = CommonUtil.subBytes(data, 6, 1);
						byte[] timezone = CommonUtil.subBytes(data, 7, 1);
						// Packets with type 3 or a zero count are not stored but still count
						// toward tempCount.
						if (CommonUtil.ByteArray2Int(typeI) == 3
								|| CommonUtil.ByteArray2Int(count) == 0) {

						} else {
							// The time value is taken as milliseconds after CommonUtil.Date2000
							// and converted to a GMT string using the device's current time zone.
							String time_0 = CommonUtil.LocalTime2GMT0(new Date(
									CommonUtil.bytes2Long(timeL)
											+ CommonUtil.Date2000.getTime()),
									Calendar.getInstance().getTimeZone());

							// The iadding id is filled in later by UpDateAsyncTask.
							infos.add(new DataInfo(UiConfig.getLoginUserId(),
									CommonUtil.ByteArray2Int(typeI), CommonUtil
											.ByteArray2Int(count),
									CommonUtil.ByteArray2Int(timezone), time_0));
						}
						tempCount++;
						// For example, a header of 12 triggers the save on the 12th body packet.
						// mIsUpdate is cleared first, so the disconnect in
						// UpDateAsyncTask.onPostExecute does not start another sync.
						if (tempCount >= tempHead) {
							mHandler.removeMessages(MSG_ID_UPDATE_TIMEOUT);
							Log.e("sss", "update-count>head");
							mIsUpdate = false;
							if (asyncTask != null
									&& asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
								asyncTask.cancel(true);
							}
							// The task takes the list that infos points to, and infos starts a
							// new one.
							asyncTask = new UpDateAsyncTask(infos);
							asyncTask.execute();
							tempCount = 0;
						}
					} else if (type.equals(GattAttributes.UUID_BATTERY_LEVEL)) {
						// The level is stored so updateConnectionStatusUI can show it later.
						// mBleService.update() is the last handshake step before the header and
						// body packets.
						mBatteryLevel = CommonUtil.ByteArray2Int(data);
						UiConfig.setLastSyncBattery(mBatteryLevel);
						updateBatteryUI();
						mBleService.update();
					}
				}
			}
		}
	};
	
	/**
	 * Saves one sync's records with the login user's iadding id on a background thread, then
	 * disconnects and refreshes the status UI on the main thread.
	 */
	class UpDateAsyncTask extends AsyncTask<ArrayList<DataInfo>, Void, Void> {
		ArrayList<DataInfo> arrayList = new ArrayList<DataInfo>();

		public UpDateAsyncTask(ArrayList<DataInfo> infos) {
			this.arrayList = infos;
			// Packets that arrive while this task saves go into a fresh list.
			TypeSelectActivity.this.infos = new ArrayList<DataInfo>();
		}

		@Override
		protected Void doInBackground(ArrayList<DataInfo>... params) {
			// With an empty list the database is not queried, but onPostExecute still disconnects
			// and resets the UI.
			if (arrayList.size() > 0) {
				UserInfo info = dbu.findLoginUserInfo();
				for (int i = 0; i < arrayList.size(); i++) {
					DataInfo dataInfo = arrayList.get(i);
					dataInfo.setIadding_id(info.getIadding_id());
					dbu.addDataInfo(dataInfo);
				}
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mBleService.disconnect();
			updateLastSyncTime();
			updateConnectionStatusUI();
			// updateConnectionStatusUI redraws the battery only in its connected branch; this call
			// redraws it in either case.
			updateBatteryUI();
			resetUpdateButton();
		}

	}


	/**
	 * 加载初始化相关子控件
	 */
	private void initViews() {
		// top
		typeselect_top_ly1 = (LinearLayout) findViewById(R.id.typeselect_top_ly1);
		// The guide layouts appear only on the first entry; the flag is stored as false right
		// away.
		typeselect_bottom_ly1 = (LinearLayout) findViewById(R.id.typeselect_bottom_ly1);
		if (UiConfig.isFirstEntryTypeSelectActivity()) {
			typeselect_top_ly1.setVisibility(View.VISIBLE);
			typeselect_bottom_ly1.setVisibility(View.VISIBLE);
			UiConfig.setFirstEntryTypeSelectActivity(false);
		} else {
			typeselect_top_ly1.setVisibility(View.GONE);
			typeselect_bottom_ly1.setVisibility(View.GONE);
		}

		typeselect_back_bt = (ImageButton) findViewById(R.id.typeselect_back_bt);
		// The listener is set now, but clicks have no effect until setEnabled(true).
		typeselect_back_bt.setEnabled(false);
		typeselect_back_bt.setOnClickListener(this);

		typeselect_pregnancy_ly = (LinearLayout) findViewById(R.id.typeselect_pregnancy_ly);
		typeselect_pregnancy_ly.setOnClickListener(this);
		typeselect_pregnancy_iv = (ImageView) findViewById(R.id.typeselect_pregnancy_iv);
		typeselect_pregnancy_tv = (TextView) findViewById(R.id.typeselect_pregnancy_tv);
		typeselect_shaping_ly = (LinearLayout) findViewById(R.id.typeselect_shaping_ly);
		typeselect_shaping_ly.setOnClickListener(this);
		typeselect_shaping_iv = (ImageView) findViewById(R.id.typeselect_shaping_iv);
		typeselect_shaping_tv = (TextView) findViewById(R.id.typeselect_shaping_tv);

		typeselect_connectstate_tv = (TextView) findViewById(R.id.typeselect_connectstate_tv);
		typeselect_disconnect_bt = (ImageButton) findViewById(R.id.typeselect_disconnect_bt);
		typeselect_disconnect_bt.setOnClickListener(this);
		typeselect_update_bt = (ImageButton) findViewById(R.id.typeselect_update_bt);
		typeselect_update_bt.setOnClickListener(this);

		typeselect_devname_tv = (TextView) findViewById(R.id.typeselect_devname_tv);
		typeselect_battery_iv = (ImageView) findViewById(R.id.typeselect_battery_iv);
		typeselect_setting_bt = (ImageButton) findViewById(R.id.typeselect_setting_bt);
		typeselect_setting_bt.setOnClickListener(this);

		typeselect_connect_ly = (LinearLayout) findViewById(R.id.typeselect_connect_ly);
		typeselect_battery_ly = (LinearLayout) findViewById(R.id.typeselect_battery_ly);
		typeselect_connect_iv = (ImageView) findViewById(R.id.typeselect_connect_iv);
		typeselect_connect_iv.setOnClickListener(this);

		// The back button stays disabled unless a highlight type is stored.
		if (UiConfig.getHighLightType() == Settings.HIGHLIGHT_TYPE_PREGNANCY) {
			typeselect_pregnancy_iv
					.setImageResource(R.drawable.btn_pregnancy_on);
			typeselect_shaping_iv.setImageResource(R.drawable.btn_shaping_off);

			// 0xFF00C8B5 marks the selected mode and 0xFFDCCFC0 the unselected one; the click
			// handlers below use the same colours.
			typeselect_pregnancy_tv.setTextColor(0xFF00C8B5);
			typeselect_shaping_tv.setTextColor(0xFFDCCFC0);
			typeselect_back_bt.setBackgroundResource(R.drawable.ble_2_back_btn);
			typeselect_back_bt.setEnabled(true);
		} else if (UiConfig.getHighLightType() == Settings.HIGHLIGHT_TYPE_SHAPING) {
			typeselect_pregnancy_iv
					.setImageResource(R.drawable.btn_pregnancy_off);
			typeselect_shaping_iv.setImageResource(R.drawable.btn_shaping_on);
			typeselect_pregnancy_tv.setTextColor(0xFFDCCFC0);
			typeselect_shaping_tv.setTextColor(0xFF00C8B5);
			typeselect_back_bt.setBackgroundResource(R.drawable.ble_2_back_btn);
			typeselect_back_bt.setEnabled(true);
		}
	}

	@SuppressWarnings("deprecation")
    @Override
	public void onClick(View v) {
		// One Intent is shared by all branches; each branch sets its target class before starting
		// it.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.typeselect_setting_bt:
			intent.setClass(this, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.typeselect_back_bt:
			// "show" is true only when the stored guidance type differs from the chosen mode, and
			// that switch is saved before TimeLineActivity opens.
			switch (type) {
			case TYPE_PREGNANCY:
				if (UiConfig.getLastGuidanceType() == Constants.GUIDANCE_TYPE_SHAPING) {
					UiConfig.setLastGuidanceType(Constants.GUIDANCE_TYPE_PREGNANCY);
					intent.setClass(this, TimeLineActivity.class);
					intent.putExtra("type", TypeSelectActivity.TYPE_PREGNANCY);
					intent.putExtra("show", true);
				} else {
					intent.setClass(this, TimeLineActivity.class);
					intent.putExtra("type", TypeSelectActivity.TYPE_PREGNANCY);
					intent.putExtra("show", false);
				}
				break;
			case TYPE_SHAPING:
				if (UiConfig.getLastGuidanceType() == Constants.GUIDANCE_TYPE_PREGNANCY) {
					UiConfig.setLastGuidanceType(Constants.GUIDANCE_TYPE_SHAPING);
					intent.setClass(this, TimeLineActivity.class);
					intent.putExtra("type", TypeSelectActivity.TYPE_SHAPING);
					intent.putExtra("show", true);
				} else {
					intent.setClass(this, TimeLineActivity.class);
					intent.putExtra("type", TypeSelectActivity.TYPE_SHAPING);
					intent.putExtra("show", false);
				}
				break;
			}
			startActivity(intent);
			finish();
			break;
		case R.id.typeselect_pregnancy_ly:
			if (UiConfig.getHighLightType() != Settings.HIGHLIGHT_TYPE_PREGNANCY) {
				UiConfig.setHighLightType(Settings.HIGHLIGHT_TYPE_PREGNANCY);
			}
			typeselect_top_ly1.setVisibility(View.GONE);
			typeselect_bottom_ly1.setVisibility(View.GONE);

			type = TYPE_PREGNANCY;
			typeselect_pregnancy_iv
					.setImageResource(R.drawable.btn_pregnancy_on);
			typeselect_shaping_iv.setImageResource(R.drawable.btn_shaping_off);

			typeselect_pregnancy_tv.setTextColor(0xFF00C8B5);
			typeselect_shaping_tv.setTextColor(0xFFDCCFC0);
			typeselect_back_bt.setBackgroundResource(R.drawable.ble_2_back_btn);
			typeselect_back_bt.setEnabled(true);
			// Highlighting always happens. Navigation needs a loaded user with a serial, and
			// pregnancy mode without a due date first opens SettingDuedateActivity for a result.
			if(mUserInfo != null ){
				if(!TextUtils.isEmpty(mUserInfo.getCwatch_sn())){
					if(TextUtils.isEmpty(mUserInfo.getDuedate())){//如果duedate为空
						intent.setClass(this, SettingDuedateActivity.class);
						intent.putExtra("former_activity", TypeSelectActivity.class.toString());
						startActivityForResult(intent, START_ACTIVITY_SET_DUEDATE);
					}else{
						Log.e("sss", "typeselect_pregnancy_ly----TYPE_PREGNANCY");
						if (UiConfig.getLastGuidanceType() == Constants.GUIDANCE_TYPE_SHAPING) {
							UiConfig.setLastGuidanceType(Constants.GUIDANCE_TYPE_PREGNANCY);
							intent.setClass(this, TimeLineActivity.class);
							intent.putExtra("type", TypeSelectActivity.TYPE_PREGNANCY);
							intent.putExtra("show", true);
						} else {
							intent.setClass(this, TimeLineActivity.class);
							intent.putExtra("type", TypeSelectActivity.TYPE_PREGNANCY);
							intent.putExtra("show", false);
						}
						startActivity(intent);
						finish();
					}
				}
			}
			break;
		case R.id.typeselect_shaping_ly:
			if (UiConfig.getHighLightType() != Settings.HIGHLIGHT_TYPE_SHAPING) {
				UiConfig.setHighLightType(Settings.HIGHLIGHT_TYPE_SHAPING);
			}
			typeselect_top_ly1.setVisibility(View.GONE);
			typeselect_bottom_ly1.setVisibility(View.GONE);

			type = TYPE_SHAPING;
			typeselect_pregnancy_iv
					.setImageResource(R.drawable.btn_pregnancy_off);
			typeselect_shaping_iv.setImageResource(R.drawable.btn_shaping_on);
			typeselect_pregnancy_tv.setTextColor(0xFFDCCFC0);
			typeselect_shaping_tv.setTextColor(0xFF00C8B5);
			typeselect_back_bt.setBackgroundResource(R.drawable.ble_2_back_btn);
			typeselect_back_bt.setEnabled(true);
			// Shaping mode needs no due date, so it goes straight to TimeLineActivity.
			if(mUserInfo != null ){
				if(!TextUtils.isEmpty(mUserInfo.getCwatch_sn())){
					Log.e("sss", "typeselect_shaping_ly----TYPE_SHAPING");
					if (UiConfig.getLastGuidanceType() == Constants.GUIDANCE_TYPE_PREGNANCY) {
						UiConfig.setLastGuidanceType(Constants.GUIDANCE_TYPE_SHAPING);
						intent.setClass(this, TimeLineActivity.class);
						intent.putExtra("type", TypeSelectActivity.TYPE_SHAPING);
						intent.putExtra("show", true);
					} else {
						intent.setClass(this, TimeLineActivity.class);
						intent.putExtra("type", TypeSelectActivity.TYPE_SHAPING);
						intent.putExtra("show", false);
					}
					startActivity(intent);
					finish();
				}
			}
			
			break;
		case R.id.typeselect_disconnect_bt:
			// A dialog that is already showing is dismissed and shown again.
			if(mAlertDialog.isShowing()){
				mAlertDialog.dismiss();
			}
			mAlertDialog.show();
			break;
		case R.id.typeselect_update_bt:
			update();
			break;
		// Opens the pairing screen and finishes this one.
		case R.id.typeselect_connect_iv:
			intent.setClass(this, BleConnectActivity.class);
			intent.putExtra("former_activity", TypeSelectActivity.class.toString());
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case START_ACTIVITY_SET_DUEDATE:
			// Only a successful due-date entry continues. It opens TimeLineActivity for the static
			// type with "show" set to true, after storing the guidance type.
			if(resultCode == RESULT_OK){
				Intent intent = new Intent();
				intent.setClass(this, TimeLineActivity.class);
				switch (type) {
				case TYPE_PREGNANCY:
					UiConfig.setLastGuidanceType(Constants.GUIDANCE_TYPE_PREGNANCY);
					intent.setClass(this, TimeLineActivity.class);
					intent.putExtra("type", TypeSelectActivity.TYPE_PREGNANCY);
					intent.putExtra("show", true);
					break;
				case TYPE_SHAPING:
					UiConfig.setLastGuidanceType(Constants.GUIDANCE_TYPE_SHAPING);
					intent.setClass(this, TimeLineActivity.class);
					intent.putExtra("type", TypeSelectActivity.TYPE_SHAPING);
					intent.putExtra("show", true);
					break;
				}
				startActivity(intent);
				finish();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts a manual sync without rescheduling the auto-update message. With a known address it
	 * connects only when mConnectionState is 0. Otherwise mIsUpdate stays true and the button
	 * stays disabled until the next broadcast resets it.
	 */
	private void update() {
	    Log.e("sss", mIsUpdate+"--------------------update");
		mIsUpdate = true;
		typeselect_update_bt.setImageResource(R.drawable.ble_2_connect_am);
		((AnimationDrawable) typeselect_update_bt.getDrawable()).start();
		typeselect_update_bt.setClickable(false);
		if (mBleService != null
				&& !TextUtils.isEmpty(BleService.mBluetoothDeviceAddress)) {
			if (mBleService.mConnectionState == 0) {
				mBleService.connect(BleService.mBluetoothDeviceAddress);
				setUpDateValue();
			}
		} else {
			// Same lookup restart as in startUpdate; only the newest SNConnectAsyncTask acts.
			if (snAsyncTask != null
					&& snAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
				snAsyncTask.cancel(true);
			}
			snAsyncTask = new SNConnectAsyncTask();
			snAsyncTask.execute();
		}
	}
	
	private void disConnect(){
		// Set before disconnecting, so later calls to updateConnectionStatusUI keep the
		// unconnected view.
		mIsManualDisconnect = true;
		mBleService.disconnect();
		typeselect_connectstate_tv.setText(getString(R.string.noconnect));
		typeselect_battery_ly.setVisibility(View.GONE);
		typeselect_connect_ly.setVisibility(View.VISIBLE);
		typeselect_connect_iv.setClickable(true);
		typeselect_update_bt
				.setImageResource(R.drawable.ble_2_disconnect);
		typeselect_update_bt.setClickable(false);
		typeselect_disconnect_bt.setVisibility(View.GONE);
	}
	
	private void connect(){
		typeselect_connect_iv.setClickable(false);
		typeselect_disconnect_bt.setVisibility(View.VISIBLE);
		typeselect_update_bt.setClickable(false);
		typeselect_connectstate_tv.setText(getString(R.string.connecting));
		typeselect_update_bt.setImageResource(R.drawable.ble_2_connect_am);
		((AnimationDrawable) typeselect_update_bt.getDrawable()).start();
	}

	/**
	 * 实现双击后退按钮退出程序
	 */
	@Override
	public void onBackPressed() {
		ExitApp();
	}
	/**
	 * Exits only on a second back press within 2000 ms. For example, presses at 0 ms and 1500 ms
	 * exit, while presses at 0 ms and 2500 ms just show the toast again. Exiting logs out of the
	 * Tencent session, stops BleService and opens ExitActivity.
	 */
	public void ExitApp() {
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(this, getString(R.string.exit_toast),
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			// 清除登录信息
			Tencent mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID",getApplicationContext());
			mTencent.logout(getApplicationContext());
			stopService(new Intent(this, BleService.class));
			Intent finishIntent = new Intent(this, ExitActivity.class);
			// CLEAR_TASK with NEW_TASK empties the current task, so ExitActivity becomes its only
			// activity.
			finishIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(finishIntent);
			finish();
		}
	}

}
