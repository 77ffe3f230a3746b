/*
 * Runs as a bound service that finds one BLE watch by exact device name, connects over GATT and
 * drives its battery and health characteristics. The expected order is initialize, searchDev,
 * connect, then displayMyGattServices after ACTION_GATT_SERVICES_DISCOVERED, then the notification
 * registrations and writes. Each result comes back asynchronously through mGattCallback or
 * mLeScanCallback and is reported as a broadcast Intent, so callers react to broadcasts rather
 * than return values. Progress is also kept in public static flags, which every holder of the
 * class sees, and notiCount links each registration call to its descriptor-write callback.
 */
package com.selvebex.blewatch.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.utils.GattAttributes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

@SuppressLint("NewApi")
public class CBleService extends Service {
	private final static String TAG = CBleService.class
			.getSimpleName();

	/**
	 * Static progress flags: set by the scan and GATT callbacks and cleared by disconnect and
	 * close, so any component can poll them without a service reference.
	 */
	public static boolean deviceHasFound = false;
	public static boolean deviceHasConnected = false;
	public static boolean serviceHasFound = false;
	public static boolean notiHasRegistered = false;
	public static boolean isScanning = false;

	// 蓝牙状态
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	public final static String ACTION_GATT_CONNECTED = "com.selvebex.blewatch.service.ble.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.selvebex.blewatch.service.ble.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.selvebex.blewatch.service.ble.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.selvebex.blewatch.service.ble.ACTION_DATA_AVAILABLE";
	public final static String ACTION_REG_NOTI_BATTERY_SUCCESS = "com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BATTERY_SUCCESS";
	public final static String ACTION_REG_NOTI_HEAD_SUCCESS = "com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_HEAD_SUCCESS";
	public final static String ACTION_REG_NOTI_BODY_SUCCESS = "com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BODY_SUCCESS";
	public final static String ACTION_SET_TIMEZONE_SUCCESS = "com.selvebex.blewatch.service.ble.ACTION_SET_TIMEZONE_SUCCESS";
	public final static String ACTION_SET_CLOCK_SUCCESS = "com.selvebex.blewatch.service.ble.ACTION_SET_CLOCK_SUCCESS";
	public final static String ACTION_ACTIVATE_SUCCESS = "com.selvebex.blewatch.service.ble.ACTION_ACTIVATE_SUCCESS";
	public final static String ACTION_BLE_SEARCH_SUCCESSED = "com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCHED";
	public final static String ACTION_BLE_SEARCH_FAILED = "com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCH_FAILED";
	public final static String ACTION_OPENBLUETOOTH = "com.selvebex.blewatch.service.ble.ACTION_OPENBLUETOOTH";
	public final static String EXTRA_DATA = "com.selvebex.blewatch.service.ble.EXTRA_DATA";
	/**
	 * Standard Bluetooth client characteristic configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it turns on notifications for its characteristic.
	 */
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	public String mDevName;
	public String mDevAddress;
	public BluetoothDevice mDevice;
	public int mConnectionState = STATE_DISCONNECTED;

	private BluetoothGattService batteryService;// 电量的服务
	private BluetoothGattService healthService;// 运动的服务。
	private BluetoothAdapter mBluetoothAdapter;// 蓝牙适配器
	private BluetoothManager mBluetoothManager;// 蓝牙管理。
	private BluetoothGatt mBluetoothGatt;// 蓝牙连接的gatt，用于跟手表交互。
	private ArrayList<BluetoothGattCharacteristic> batteryCharacteristics;// 电量的特征的集合
	private ArrayList<BluetoothGattCharacteristic> healthCharacteristics;// 运动的特征的集合，（包括同步时间，设置时间，同步时区等）
	private BluetoothGattCharacteristic sync;// 基础数据的更新
	private BluetoothGattCharacteristic clock; // 设置时间。以2000年为起点，单位s
	private BluetoothGattCharacteristic timezone; //设置时区
	private BluetoothGattCharacteristic activate; //激活手表
	private BluetoothGattCharacteristic head; //头部更新。
	private BluetoothGattCharacteristic body; //身体更新。
	private BluetoothGattCharacteristic battery; //电量返回
	private int mServiceDiscoverErrorCode= 0;

	/**
	 * Created on the thread that builds the service and used only for the 20-second scan timeout.
	 */
	private Handler mHandler = new Handler();

	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Sends the characteristic's current bytes as "data" and its UUID string as "type"; reads and
	 * notifications share ACTION_DATA_AVAILABLE, so receivers tell sources apart by "type".
	 */
	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		byte[] data = characteristic.getValue();
		intent.putExtra("data", data);
		intent.putExtra("type", characteristic.getUuid().toString());
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			String intentAction;
			Log.d(TAG, "=======status:"+status+"-----newState"+newState);
			// With status 133 on a connected state, the link is torn down and connect() is called
			// again with the same mDevice, which builds a fresh BluetoothGatt.
			if ((newState == BluetoothProfile.STATE_CONNECTED)&&(status==133)) {  // 状态133时断开后重新连接
				disconnect();
				gatt.close();
				connect();
			}else if (newState == BluetoothProfile.STATE_CONNECTED) {
				deviceHasConnected = true; //已连接标志
				intentAction = ACTION_GATT_CONNECTED;
				mConnectionState = STATE_CONNECTED;
				broadcastUpdate(intentAction);
				Log.d(TAG, "Connected to GATT server.");
				// discoverServices only starts discovery; its outcome arrives later in
				// onServicesDiscovered.
				if (mBluetoothGatt != null) {
					// 连接成功后开始扫描服务
					Log.d(TAG,
							"Attempting to start service discovery:"
									+ mBluetoothGatt.discoverServices());
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				deviceHasConnected = false; //断开连接标志

				{
					intentAction = ACTION_GATT_DISCONNECTED;
					mConnectionState = STATE_DISCONNECTED;
					Log.e(TAG, "Disconnected from GATT server.");
					// The closed mBluetoothGatt reference is kept; close() is the method that sets
					// it to null.
					if (mBluetoothGatt != null)
						mBluetoothGatt.close();

					broadcastUpdate(intentAction);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onServicesDiscovered received: " + status);
			// Keeps the latest discovery status; serviceHasFound and the broadcast are set only on
			// GATT_SUCCESS.
			mServiceDiscoverErrorCode = status;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
				serviceHasFound = true;
			} else {
				serviceHasFound = false;
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			if ((status == gatt.GATT_SUCCESS)
					&& descriptor.getUuid().toString()
							.equals(CLIENT_CHARACTERISTIC_CONFIG)) {
				// notiCount holds the value set by the latest registNotification call, so this
				// callback assumes one descriptor write is pending at a time; registering battery,
				// head and body in that order, each after the prior success, yields 1, 2, 3, and
				// case 3 marks all done and resets the count to 0.
				switch (notiCount) {
				case 1:
					broadcastUpdate(ACTION_REG_NOTI_BATTERY_SUCCESS);
					break;
				case 2:
					broadcastUpdate(ACTION_REG_NOTI_HEAD_SUCCESS);
					break;
				case 3:
					notiHasRegistered = true;
					notiCount=0;
					broadcastUpdate(ACTION_REG_NOTI_BODY_SUCCESS);
					break;
				}
			} else {
				// Any failed or non-CCCD descriptor write clears the flag but leaves notiCount
				// unchanged.
				notiHasRegistered = false;
			}

			Log.d(TAG, "notiCount----"+notiCount+"---onDescriptorWriteonDescriptorWrite = " + status + ", descriptor ="
					+ descriptor.getUuid().toString());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			if (characteristic.getValue() != null) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.d(TAG, "rssi = " + rssi);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Writes to clock, timezone and activate are reported only on GATT_SUCCESS; failed
			// writes and writes to sync send no broadcast.
			if ((characteristic.getUuid().toString()
					.equals(GattAttributes.UUID_HEALTH_TIMEZONE))
					&& (status == gatt.GATT_SUCCESS)) {
				broadcastUpdate(ACTION_SET_TIMEZONE_SUCCESS);
			} else if ((characteristic.getUuid().toString()
					.equals(GattAttributes.UUID_HEALTH_CLOCK))
					&& (status == gatt.GATT_SUCCESS)) {
				Log.d(TAG, "setclock_success");
				broadcastUpdate(ACTION_SET_CLOCK_SUCCESS);
			} else if ((characteristic.getUuid().toString()
					.equals(GattAttributes.UUID_HEALTH_DATA_ACTIVATE))
					&& (status == gatt.GATT_SUCCESS)) {
				Log.d(TAG, "activate_success");
				broadcastUpdate(ACTION_ACTIVATE_SUCCESS);
			}
		}
	};

	/**
	 * Handed to bound clients so they can call the public methods directly on this instance.
	 */
	public class BleBinder extends Binder {
		public CBleService getService() {
			return CBleService.this;
		}
	}

	/**
	 * Which notification registration is pending: 1 battery, 2 head, 3 body, 0 after the body
	 * write succeeds.
	 */
	private int notiCount = 0;
	private final IBinder mBinder = new BleBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding closes the GATT and clears the static flags, so a client must reinitialize and
		// reconnect after binding again.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Must succeed before searchDev, connect or any read or write, since each of them returns
	 * early or does nothing when mBluetoothAdapter is null.
	 */
	public boolean initialize() {

		// For API level 18 and above, get a reference to BluetoothAdapter
		// through BluetoothManager
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	// 搜索蓝牙设备
	public void searchDev(String name) {

		// With no adapter or Bluetooth off, the service asks for Bluetooth to be switched on via
		// ACTION_OPENBLUETOOTH instead of scanning; CheckUpdateReceiver turns that into the system
		// enable prompt.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Intent intent = new Intent(ACTION_OPENBLUETOOTH);
			sendBroadcast(intent);
			return;
		}
		mDevName = name;
		// A null or empty name starts no scan and sends no broadcast.
		if ((mDevName != null) && (!"".equals(mDevName))) {
			if (isScanning) {
				isScanning = false;
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
			// Removing pending callbacks cancels an earlier timeout, so each new search gets a
			// full 20 seconds.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The timeout only reports failure if the scan is still running; a found
					// device or stopSearchDev has already cleared isScanning, making this a no-op.
					if (isScanning) {
						isScanning = false;
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						deviceHasFound = false;
						broadcastUpdate(ACTION_BLE_SEARCH_FAILED);
					}
				}
			}, 20000); // 设置扫描20秒

			isScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	public void stopSearchDev() {
		if (isScanning) {
			isScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			if (mDevName != null) {
				// Matching is an exact, case-sensitive name comparison; non-matching devices are
				// ignored and scanning continues until the timeout.
				if (mDevName.equals(device.getName())) {
					mDevice = device;
					Log.d(TAG, "搜索成功" + mDevice.getName() + "---"
							+ mDevice.getAddress());
					deviceHasFound = true;
					if (isScanning) {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						isScanning = false;
					}
					broadcastUpdate(ACTION_BLE_SEARCH_SUCCESSED);
				}
			} else {
				Log.d(TAG, "搜索失败");
				deviceHasFound = false;
				broadcastUpdate(ACTION_BLE_SEARCH_FAILED);
			}
		}
	};

	/**
	 * Uses the device picked by the last successful scan; returns true once the connection attempt
	 * starts, and the result arrives in onConnectionStateChange.
	 */
	public boolean connect() {
		if (mBluetoothAdapter == null || mDevice == null) {
			Log.e(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// autoConnect is false, so this is a direct connection attempt rather than a background
		// wait for the device.
		mBluetoothGatt = mDevice.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		mDevAddress = mDevice.getAddress();
		mConnectionState = STATE_CONNECTING;
		return true;
	}

	public void disconnect() {
		Log.d(TAG, "trying to disconnect");
		// The flags are reset before the null check, so callers see a disconnected state even when
		// no GATT exists; an actual disconnect later reaches onConnectionStateChange, which closes
		// the GATT and broadcasts.
		serviceHasFound = false;// 重置连接相关标志
		deviceHasConnected = false;
		notiHasRegistered = false;
		mConnectionState = STATE_DISCONNECTED;
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.e(TAG, "Want to disconnect but connection already lost");
			return;
		}
		mBluetoothGatt.disconnect();
	}

	public void close() {
		Log.d(TAG, "trying to close gatt");
		deviceHasFound = false;
		deviceHasConnected = false;
		serviceHasFound = false;
		notiHasRegistered = false;
		// Setting mBluetoothGatt to null makes the guarded read and write methods return early
		// until connect runs again.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public void wirteCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.e(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.e(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Caches the needed characteristics by UUID after discovery; a missing GATT, battery service
	 * or health service disconnects and returns false.
	 */
	public boolean displayMyGattServices() {
		if (mBluetoothGatt == null) {
			Log.e(TAG, "mBluetoothGatt=null");
			disconnect();
			return false;
		}
		batteryService = mBluetoothGatt.getService(UUID
				.fromString(GattAttributes.UUID_BATTERY_SERVICE));
		if (batteryService == null) {
			Log.e(TAG, "batteryService=null");
			disconnect();
			return false;
		}
		healthService = mBluetoothGatt.getService(UUID
				.fromString(GattAttributes.UUID_HEALTH_SERVICE));
		if (healthService == null) {
			Log.e(TAG, "healthService=null");
			disconnect();
			return false;
		}
		batteryCharacteristics = (ArrayList<BluetoothGattCharacteristic>) batteryService
				.getCharacteristics();
		if (batteryCharacteristics == null) {
			Log.e(TAG, "healthService=null");
			disconnect();
			return false;
		}
		// If no battery-level characteristic is present, battery keeps its previous value, which
		// is null on a fresh instance.
		for (int i = 0; i < batteryCharacteristics.size(); i++) {
			BluetoothGattCharacteristic characteristic = batteryCharacteristics
					.get(i);
			if (characteristic.getUuid().toString()
					.equals(GattAttributes.UUID_BATTERY_LEVEL)) {
				battery = characteristic;
			}
		}
		healthCharacteristics = (ArrayList<BluetoothGattCharacteristic>) healthService
				.getCharacteristics();
		for (int i = 0; i < healthCharacteristics.size(); i++) {
			Log.e("sss", healthCharacteristics.get(i).getUuid().toString()+"----"+i);
		}
		if (healthCharacteristics == null) {
			Log.e(TAG, "healthService=null");
			disconnect();
			return false;
		}
		// Each expected UUID is mapped to its field; unknown UUIDs are skipped, and missing ones
		// leave their fields unchanged.
		for (int i = 0; i < healthCharacteristics.size(); i++) {
			BluetoothGattCharacteristic characteristic = healthCharacteristics
					.get(i);
			if (characteristic.getUuid().toString()
					.equals(GattAttributes.UUID_HEALTH_TIMEZONE)) {
				timezone = characteristic;  //设置时区
			} else if (characteristic.getUuid().toString()
					.equals(GattAttributes.UUID_HEALTH_CLOCK)) {
				clock = characteristic;  //设置时间
			} else if (characteristic.getUuid().toString()
					.equals(GattAttributes.UUID_HEALTH_DATA_HEADER)) {
				head = characteristic;  //头部更新
			} else if (characteristic.getUuid().toString()
					.equals(GattAttributes.UUID_HEALTH_DATA_BODY)) {
				body = characteristic;  //身体更新
			} else if (characteristic.getUuid().toString()
					.equals(GattAttributes.UUID_HEALTH_SYNC)) {
				sync = characteristic;  //同步数据
			} else if (characteristic.getUuid().toString()
					.equals(GattAttributes.UUID_HEALTH_DATA_ACTIVATE)) {
				hasActivateCharacteristic = true;
				activate = characteristic;
			}
		}
		return true;
	}
	
	/**
	 * Set once the activate characteristic is found and never reset here, so it stays true for the
	 * life of the instance.
	 */
	private boolean hasActivateCharacteristic = false;
	
	public boolean hasActivateCharacteristic(){
		return hasActivateCharacteristic;
	}

	/**
	 * Needs battery from displayMyGattServices; enabling is two steps, a local
	 * setCharacteristicNotification and the remote descriptor write whose result arrives in
	 * onDescriptorWrite as case 1.
	 */
	public void registNotificationBattery() {
		notiCount = 1;
		mBluetoothGatt.setCharacteristicNotification(battery, true);
		BluetoothGattDescriptor descriptor = battery
				.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
		descriptor
				.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * Same two-step enable for head; onDescriptorWrite reports it as case 2, so call it after the
	 * battery success broadcast.
	 */
	public void registNotificationHead() {
		notiCount = 2;
		mBluetoothGatt.setCharacteristicNotification(head, true);
		BluetoothGattDescriptor descriptor = head
				.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
		descriptor
				.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * Same two-step enable for body; its success is case 3, which sets notiHasRegistered and
	 * resets notiCount.
	 */
	public void registNotificationBody() {
		notiCount = 3;
		mBluetoothGatt.setCharacteristicNotification(body, true);
		BluetoothGattDescriptor descriptor = body
				.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
		descriptor
				.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	public void setTimeZone() {
		// Sends the value 8 through CommonUtil.int2ByteArray with argument 1; success comes back
		// as ACTION_SET_TIMEZONE_SUCCESS.
		timezone.setValue(CommonUtil.int2ByteArray(8, 1));
		mBluetoothGatt.writeCharacteristic(timezone);
	}

	public void setClock() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The deprecated constructor counts years from 1900 and months from 0, so this is midnight
		// on 1 January 2000 in the device's default time zone.
		Date date2000 = new Date(100, 0, 1, 0, 0, 0);
		Date date = new Date();
		Calendar c = Calendar.getInstance();
		TimeZone tz = TimeZone.getDefault();
		c.setTimeZone(tz);
		// The formatter, Calendar and TimeZone feed only these log lines and do not affect the
		// value written.
		Log.d(TAG, date.getTime()+"----"+c.getTimeInMillis()+ "----"+System.currentTimeMillis());
		Log.d(TAG, tz.getDisplayName()+"----"+tz.getID()+ "-----"+formatter.format(date));
		// Elapsed milliseconds times 0.001, truncated to int, gives seconds since that local
		// midnight; at local midnight on 2 January 2000 the difference is 86,400,000 ms, so
		// seconds is 86400.
		int seconds = (int) ((date.getTime() - date2000.getTime()) * 0.001);
		clock.setValue(CommonUtil.int2ByteArray(seconds, 4));
		mBluetoothGatt.writeCharacteristic(clock);
	}

	/**
	 * The value returns in onCharacteristicRead as ACTION_DATA_AVAILABLE with "type" set to the
	 * battery-level UUID.
	 */
	public void getBatteryInfo() {
		mBluetoothGatt.readCharacteristic(battery);
	}
	public void update() {
		// Writes the value 25 with argument 2 to sync; onCharacteristicWrite sends no broadcast
		// for this characteristic.
		sync.setValue(CommonUtil.int2ByteArray(25, 2));
		mBluetoothGatt.writeCharacteristic(sync);
	}

	/**
	 * Returns null when there is no GATT, for example after close().
	 */
	public BluetoothGattService getGattService(UUID uuid) {
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getService(uuid);
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}

	/**
	 * Requires the activate characteristic, which hasActivateCharacteristic reports; success is
	 * broadcast as ACTION_ACTIVATE_SUCCESS.
	 */
	public void activateDevices() {
		activate.setValue(CommonUtil.int2ByteArray(0, 1));
		mBluetoothGatt.writeCharacteristic(activate);
	}

	/**
	 * Returns only whether the request started; the RSSI value reaches onReadRemoteRssi, which
	 * just logs it.
	 */
	public boolean getRssiVal() {
		if (mBluetoothGatt == null)
			return false;
		return mBluetoothGatt.readRemoteRssi();
	}

}
