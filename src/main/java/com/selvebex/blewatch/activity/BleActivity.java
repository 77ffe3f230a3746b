/*
 * Binds to BleService and takes a watch through search, connect, setup and health-data download,
 * then saves the downloaded records. Subclasses call connectDevice and override the empty on*
 * hooks to follow progress. Service broadcasts reach one receiver, which runs the setup chain one
 * step per success broadcast and collects body packets into the shared infos list until the count
 * in the header is reached. A BleAsyncTask then saves that list and either finishes the sync or
 * restarts the search. Two handler messages act as timers: one for silence during the transfer and
 * one for the whole connection.
 */
package com.selvebex.blewatch.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.service.BleService;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.utils.GattAttributes;
import com.selvebex.blewatch.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BleActivity extends Activity {

	private static final String TAG = "BleActivity";
	/**
	 * True from connectDevice until every announced body has arrived or disConnectDevice runs.
	 * While true, a lost connection starts a new search instead of stopping.
	 */
	protected boolean mIsConnecting = false;
	/**
	 * Set only after the service initialized and the receiver was registered. It guards both the
	 * unregister and the unbind, so a service that failed to initialize is never unbound twice.
	 */
	private boolean mIsServiceBind = false;
	/**
	 * After a header or body packet, 20 seconds with no further body packet disconnects the
	 * device.
	 */
	private static final int UPDATE_TIMEOUT_PERIOD = 20 * 1000;
	private static final int MSG_ID_UPDATE_TIMEOUT = 1002;
	/**
	 * 60 seconds after startConnectTimer the device is disconnected and onConnectTimeout runs.
	 * This message is removed only when all bodies have arrived.
	 */
	private static final int CONNECT_TIMEOUT_PERIOD = 60 * 1000;
	private static final int MSG_ID_CONNECT_TIMEOUT = 1005;
	private BleService mBleService;
	protected DataBaseUtil mDataBaseUtil;
	private BleAsyncTask mBleAsyncTask;
	private String mDeviceSn;
	private SNAsyncTask snAsyncTask;
	/**
	 * Records decoded in the current transfer. Each new BleAsyncTask replaces this list with an
	 * empty one.
	 */
	private ArrayList<DataInfo> infos;

	/**
	 * Body packets received since the last header, compared against the total the header
	 * announced.
	 */
	private int mDataBodyCount = 0;
	private int mDataBodySize = 0;

	/**
	 * connectDevice does not start this timer, so subclasses must call it themselves. Each call
	 * posts one more delayed message.
	 */
	protected void startConnectTimer() {
		mHandler.sendEmptyMessageDelayed(MSG_ID_CONNECT_TIMEOUT,
				CONNECT_TIMEOUT_PERIOD);
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBleService = ((BleService.BleBinder) service).getService();

			// On failure, the service is unbound here while mIsServiceBind stays false, so
			// onDestroy skips both the unregister and the unbind.
			if (!mBleService.initialize()) {
				ToastUtils.showMytoast(BleActivity.this, BleActivity.this.getResources()
						.getString(R.string.blenotsupport));
				unbindService(mServiceConnection);
				finish();
				return;
			}

			// The receiver is registered only once a working service exists, so every branch in it
			// can use mBleService.
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			mIsServiceBind = true;
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created on the thread that builds the activity, so these disconnects
			// run there alongside the receiver.
			if (msg.what == MSG_ID_UPDATE_TIMEOUT) {
				Log.e("sss", "BleActivity timeout");
				mBleService.disconnect();
			} else if (msg.what == MSG_ID_CONNECT_TIMEOUT) {
				mBleService.disconnect();
				onConnectTimeout();
			}
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDataBaseUtil = DataBaseUtil.getInstance(getApplicationContext());
		infos = new ArrayList<DataInfo>();
		// Binding completes asynchronously, so mBleService is still null when initBle runs.
		bindService();
		initBle();
	}

	@Override
	protected void onDestroy() {
		// mBleService is null if the service never connected.
		if (mBleService != null) {
			mBleService.stopSearchDev();
			mBleService.disconnect();
		}
		// the receiver is only registered once the service was bound and initialized
		if (mIsServiceBind) {
			unregisterReceiver(mGattUpdateReceiver);
		}
		unBindService();
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	private void initBle() {

		// finish only schedules the close, so the method still goes on to fetch the adapter.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, getString(R.string.ble_error),
					Toast.LENGTH_SHORT).show();
			finish();
		}
		// For API level 18 and above, the BluetoothAdapter is reached
		// through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothManager.getAdapter();
	}

	private void bindService() {
		Intent gattServiceIntent = new Intent(this, BleService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	private void unBindService() {
		// The flag is cleared before unbinding, so a repeated call does nothing.
		if (mIsServiceBind) {
			mIsServiceBind = false;
			unbindService(mServiceConnection);
		}
	}

	// -----------------------handle ble broadcast message------------------------//

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCHED".equals(action)) {
				BleActivity.this.onBleSearchSuccessed();
				// The address to connect to is read from the service's static field.
				mBleService.connect(BleService.mBluetoothDeviceAddress);
			} else if ("com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCH_FAILED".equals(action)) {
				// The search restarts at once with the same serial, so searching repeats until a
				// device is found or the search is stopped.
				mBleService.searchDev(mDeviceSn);
				Log.e(TAG, "Search failed, restart search...");
				BleActivity.this.onBleSearchFailed();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_GATT_CONNECTED".equals(action)) {
				// nothing to do until the services are discovered
			} else if ("com.selvebex.blewatch.service.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
				// If records were collected, they are saved with syncDone false, and that task
				// restarts the search if still connecting. With no records, connectDevice reloads
				// the stored serial before searching again.
				mHandler.removeMessages(MSG_ID_UPDATE_TIMEOUT);
				if (infos != null && infos.size() > 0) {
					Log.e("sss", "aaaa");
					if (mBleAsyncTask != null
							&& mBleAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
						mBleAsyncTask.cancel(true);
					}
					mBleAsyncTask = new BleAsyncTask(infos, false);
					mBleAsyncTask.execute();
				} else if (mIsConnecting) {
					BleActivity.this.onGattDisconnected();
					Log.e(TAG, "Connection lost, restart search...");
					connectDevice(mDeviceSn);
					BleActivity.this.onConnectStarted();
				}

			} else if ("com.selvebex.blewatch.service.ble.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				BleActivity.this.onGattServiceDiscovered();
				// If this returns false, the setup chain stops here. Otherwise activation, when
				// the device supports it, runs before the time zone is set.
				if (mBleService.displayMyGattServices()) {
					if (mBleService.hasActivateCharacteristic())
						mBleService.activateDevices();
					else
						mBleService.setTimeZone();
				}
			} else if ("com.selvebex.blewatch.service.ble.ACTION_ACTIVATE_SUCCESS".equals(action)) {
				// After activation, both paths continue through the same chain: time zone, clock,
				// battery notification, header notification, body notification, then a battery
				// read.
				mBleService.setTimeZone();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BATTERY_SUCCESS".equals(action)) {
				mBleService.registNotificationHead();

			} else if ("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_HEAD_SUCCESS".equals(action)) {
				mBleService.registNotificationBody();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BODY_SUCCESS".equals(action)) {
				// The battery value comes back as ACTION_DATA_AVAILABLE with the battery type.
				mBleService.getBatteryInfo();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_SET_TIMEZONE_SUCCESS".equals(action)) {
				mBleService.setClock();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_SET_CLOCK_SUCCESS".equals(action)) {
				mBleService.registNotificationBattery();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_DATA_AVAILABLE".equals(action)) {
				// 获得的header数据和数据体数据
				String type = intent.getStringExtra("type");
				byte[] data = intent
						.getByteArrayExtra("data");
				// Missing or empty data is ignored. When data is present, type is expected to be
				// non-null.
				if (data != null && data.length > 0) {
					if (type.equals(GattAttributes.UUID_HEALTH_DATA_HEADER)) {
						// 断开连接倒计时
						mHandler.sendEmptyMessageDelayed(MSG_ID_UPDATE_TIMEOUT,
								UPDATE_TIMEOUT_PERIOD);
						// 连接上之后 ,准备拿到需要做的包的数量
						mDataBodySize = CommonUtil.ByteArray2Int(data);
						mDataBodyCount = 0;
						Log.e("sss", mDataBodySize + "------------head");
					} else if (type.equals(GattAttributes.UUID_HEALTH_DATA_BODY)) {
						// 连接上时刷新
						mHandler.removeMessages(MSG_ID_UPDATE_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_ID_UPDATE_TIMEOUT,
								UPDATE_TIMEOUT_PERIOD);

						// Body layout: bytes 0 to 3 hold a time offset, 4 to 5 a count, 6 the type
						// and 7 the time zone. The offset and count are padded with zero bytes to
						// 8 and 4 bytes before they are converted.
						byte[] time = CommonUtil.subBytes(data, 0, 4);
						byte[] timeL = new byte[8];
						timeL[0] = time[0];
						timeL[1] = time[1];
						timeL[2] = time[2];
						timeL[3] = time[3];
						timeL[4] = 0x00;
						timeL[5] = 0x00;
						timeL[6] = 0x00;
						timeL[7] = 0x00;

						byte[] counts = CommonUtil.subBytes(data, 4, 2);
						byte[] count = new byte[4];
						count[0] = counts[0];
						count[1] = counts[1];
						count[2] = 0x00;
						count[3] = 0x00;

						byte[] typeI = CommonUtil.subBytes(data, 6, 1);

						byte[] timezone = CommonUtil.subBytes(data, 7, 1);

						int typeValue = CommonUtil.ByteArray2Int(typeI);
						int countValue = CommonUtil.ByteArray2Int(count);

						try {
							// The decoded offset is added to the epoch milliseconds of
							// CommonUtil.Date2000 to get the record time.
							long time_0_L = new Date(
									CommonUtil.bytes2Long(timeL)
											+ CommonUtil.Date2000.getTime())
									.getTime();
							long failedTimeL = CommonUtil.StringTime2Date(
									"2014-08-22 00:00:01").getTime();
							// Records of type 3, records with a count of 0, and records timed at
							// or before the parsed cutoff are not stored. Skipped records still
							// count toward the total below.
							if (typeValue != 3 && countValue != 0) {
								if (time_0_L > failedTimeL) {
									// The record time is converted to a GMT string using the
									// phone's current default time zone.
									String time_0 = CommonUtil
											.LocalTime2GMT0(
													new Date(
															CommonUtil
																	.bytes2Long(timeL)
																	+ CommonUtil.Date2000
																			.getTime()),
													Calendar.getInstance()
															.getTimeZone());
									DataInfo info = new DataInfo(
											UiConfig.getLoginUserId(),
											typeValue,
											countValue,
											CommonUtil
													.ByteArray2Int(timezone),
											time_0);
									infos.add(info);
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// Every body packet is counted, including skipped ones. For example, a
						// header announcing 5 completes on the fifth body even if only 3 were
						// stored.
						mDataBodyCount++;
						Log.e("sss", mDataBodyCount + "-----mDataBodyCount"
								+ "--------mDataBodySize----" + mDataBodySize);
						// The header's count sets mDataBodySize, so a header announcing 0 bodies
						// completes on the first body. mDataBodyCount restarts with each header
						// and here.
						if (mDataBodyCount >= mDataBodySize) {
							mHandler.removeMessages(MSG_ID_UPDATE_TIMEOUT);
							// 数据获取完毕移除连接超时的timer
							mHandler.removeMessages(MSG_ID_CONNECT_TIMEOUT);
							// Sends an analytics event for the successful sync.
							MobclickAgent.onEvent(getApplicationContext(), "syncBleSuccess");
							Log.d(TAG, "update-count>head_BLECONNECT");
							mDataBodyCount = 0;
							// A save still running is cancelled before the new task takes over
							// infos.
							if (mBleAsyncTask != null
									&& mBleAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
								mBleAsyncTask.cancel(true);
							}
							// Cleared before saving, so the disconnect that follows does not start
							// another search: the disconnect branch finds an empty list and a
							// false flag.
							mIsConnecting = false;
							mBleAsyncTask = new BleAsyncTask(infos, true);
							mBleAsyncTask.execute();
						}
					}else if(type.equals(GattAttributes.UUID_BATTERY_LEVEL)){
						// The level is stored, then the service is asked to update.
						int batteryLevel = CommonUtil.ByteArray2Int(data);
						UiConfig.setLastSyncBattery(batteryLevel);
						mBleService.update();
					}
				}
			}

		}
	};

	/**
	 * Intent filter for the broadcasts sent by the BLE service.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		// The filter must list every action the receiver compares against, or that branch never
		// runs.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_SET_CLOCK_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_SET_TIMEZONE_SUCCESS");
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

	// ------------------------ble api--------------------//

	protected void connectDevice(String deviceName) {
		mIsConnecting = true;
		mDeviceSn = deviceName;
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the latest
		// lookup acts on the service.
		if (snAsyncTask != null && snAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
			snAsyncTask.cancel(true);
		snAsyncTask = new SNAsyncTask(deviceName);
		snAsyncTask.execute();

	}

	protected void disConnectDevice() {
		// The flag is cleared first, so the disconnect broadcast does not restart the search.
		mIsConnecting = false;
		mBleService.stopSearchDev();
		mBleService.disconnect();
	}

	protected void onConnectTimeout() {
	}

	protected void onConnectStarted() {
	}

	protected void onConnectFinished() {
	}

	private class BleAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * This initial list is replaced by the constructor.
		 */
		private ArrayList<DataInfo> arrayList = new ArrayList<DataInfo>();
		private boolean syncDone;

		public BleAsyncTask(ArrayList<DataInfo> infos, boolean done) {
			arrayList = infos;
			syncDone = done;
			// The task keeps this list to itself; records that arrive while it saves go into a
			// fresh one, and a later task never saves these again.
			BleActivity.this.infos = new ArrayList<DataInfo>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (arrayList.size() > 0) {
				// The login user is looked up once, and every record takes its iadding_id before
				// being added.
				UserInfo info = mDataBaseUtil.findLoginUserInfo();
				for (int i = 0; i < arrayList.size(); i++) {
					DataInfo dataInfo = arrayList.get(i);
					dataInfo.setIadding_id(info.getIadding_id());
					mDataBaseUtil.addDataInfo(dataInfo);
				}
				return null;
			} else {
				return null;
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With syncDone true: disconnect, bind the serial, stamp the sync time, then call
			// onConnectFinished. With false: report the disconnect and search again only if still
			// connecting.
			if (syncDone) {
				mBleService.disconnect();
				CommonUtil.startBindSn(mDeviceSn, getApplicationContext());
				updateLastSyncTime();
				onConnectFinished();
			} else {
				BleActivity.this.onGattDisconnected();
				if(mIsConnecting){
					Log.e(TAG, "after data update , Connection lost, restart search...");
					// Searches directly rather than through connectDevice, so the stored serial is
					// not reloaded.
					mBleService.searchDev(mDeviceSn);
					BleActivity.this.onConnectStarted();
				}
			}
		}

		private void updateLastSyncTime() {
			UiConfig.setLastBleSyncTime(System.currentTimeMillis());
		}

	}

	protected void onGattServiceDiscovered() {
	}

	protected void onGattDisconnected() {
	}

	protected void onBleSearchFailed() {
	}

	protected void onBleSearchSuccessed() {
	}

	class SNAsyncTask extends AsyncTask<Void, Void, UserInfo> {
		String mdeviceName;

		private SNAsyncTask(String name) {
			mdeviceName = name;
		}

		@Override
		protected UserInfo doInBackground(Void... params) {
			// A separate instance from newInstance is used for this background query.
			DataBaseUtil baseUtil = DataBaseUtil
					.newInstance(getApplicationContext());
			return baseUtil.findLoginUserInfo();
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			// The stored serial decides the route. An empty value searches by the requested name.
			String mCwatch_sn = result.getCwatch_sn();

			if (!TextUtils.isEmpty(mCwatch_sn)) {
				// A 26-character stored serial holds the 9-character name followed by a
				// 17-character Bluetoothaddress. The direct connect uses the address and happens
				// only when the stored name equals the requested name.
				if (mCwatch_sn.length() == 26) {

					String sn = mCwatch_sn.substring(0, 9);
					if (sn.equals(mdeviceName)) {
						mCwatch_sn = mCwatch_sn.substring(9,
								mCwatch_sn.length());
						Log.e("sss", sn + "----" + mCwatch_sn);
						// 0: not connected
						if (mBleService.mConnectionState == 0) {
							mBleService.connect(mCwatch_sn);
						}
					} else {
						mBleService.searchDev(mDeviceSn);
					}
				} else if (mCwatch_sn.length() == 9) {
					Log.e("sss", "--9--" + mCwatch_sn);
					if (mCwatch_sn.equals(mdeviceName)) {
						if (mBleService.mConnectionState == 0) {
							mBleService.searchDev(mCwatch_sn);
						}
					} else {
						mBleService.searchDev(mDeviceSn);
					}
				} else {
					// Any other length falls back to searching by the requested name.
					mBleService.searchDev(mDeviceSn);
				}
			} else {
				mBleService.searchDev(mDeviceSn);
			}

		}
	}

}
