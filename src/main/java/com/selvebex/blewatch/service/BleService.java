/*
 * Runs as an Android bound service that finds a BLE watch by its advertised name, connects to its
 * GATT server, picks out the battery and health characteristics, and turns every GATT event into a
 * broadcast for the UI. The usual path is initialize, then searchDev, whose scan callback stores
 * the matching device and address and broadcasts success, then connect, after which
 * onConnectionStateChange starts service discovery. Once ACTION_GATT_SERVICES_DISCOVERED arrives,
 * displayMyGattServices fills the characteristic fields that every later register, read and write
 * method uses. Notifications are then enabled for battery, head and body one at a time, because
 * notiCount records which step is pending. Progress is also exposed through public static flags
 * that other classes can read, and close or disconnect resets them.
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
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.utils.GattAttributes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Lint's NewApi check is silenced for the whole class, so API-level checks on the BLE calls are
 * not enforced at build time.
 */
@SuppressLint("NewApi")
public class BleService extends Service {
	private final static String TAG = BleService.class.getSimpleName();

	// 开启蓝牙
	public final static String ACTION_OPENBLUETOOTH = "com.selvebex.blewatch.service.ble.ACTION_OPENBLUETOOTH";
	// 发现服务
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.selvebex.blewatch.service.ble.ACTION_GATT_SERVICES_DISCOVERED";

	// 连接成功
	public final static String ACTION_GATT_CONNECTED = "com.selvebex.blewatch.service.ble.ACTION_GATT_CONNECTED";
	// 搜索到BLE设备
	public final static String ACTION_BLE_SEARCH_SUCCESSED = "com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCHED";
	// 搜索不到设备
	public final static String ACTION_BLE_SEARCH_FAILED = "com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCH_FAILED";
	//注册typecharacter成功
	public final static String ACTION_REG_NOTI_BATTERY_SUCCESS = "com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BATTERY_SUCCESS";
	/**
	 * Sent from onDescriptorWrite when notiCount is 2 or 3. The body one also marks all three
	 * notification registrations as done.
	 */
	public final static String ACTION_REG_NOTI_HEAD_SUCCESS = "com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_HEAD_SUCCESS";
	public final static String ACTION_REG_NOTI_BODY_SUCCESS = "com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BODY_SUCCESS";
	// 连接断开
	public final static String ACTION_GATT_DISCONNECTED = "com.selvebex.blewatch.service.ble.ACTION_GATT_DISCONNECTED";
	// 有数据返回
	public final static String ACTION_DATA_AVAILABLE = "com.selvebex.blewatch.service.ble.ACTION_DATA_AVAILABLE";
	// 激活成功
	public final static String ACTION_ACTIVATE_SUCCESS = "com.selvebex.blewatch.service.ble.ACTION_ACTIVATE_SUCCESS";
	/**
	 * Sent from onCharacteristicWrite after a successful write to the timezone or the clock
	 * characteristic.
	 */
	public final static String ACTION_SET_TIMEZONE_SUCCESS = "com.selvebex.blewatch.service.ble.ACTION_SET_TIMEZONE_SUCCESS";
	public final static String ACTION_SET_CLOCK_SUCCESS = "com.selvebex.blewatch.service.ble.ACTION_SET_CLOCK_SUCCESS";

	public final static String EXTRA_DATA = "com.selvebex.blewatch.service.ble.EXTRA_DATA";

	/**
	 * These are the values held in mConnectionState. connect sets CONNECTING, the GATT callback
	 * sets CONNECTED or DISCONNECTED, and disconnect resets it to DISCONNECTED.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	/**
	 * Static, so every instance shares it. A scan match or connect(address) sets it, and the
	 * status-133 retry in onConnectionStateChange connects to it again.
	 */
	public static String mBluetoothDeviceAddress;
	public int mConnectionState = STATE_DISCONNECTED;
	public BluetoothDevice mDevice;
	public String mDevName;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Holds the last status from onServicesDiscovered and is read only inside that callback.
	 */
	private int mServiceDiscoverErrorCode = BluetoothGatt.GATT_SUCCESS;

	// 先定为连上设备特性
	public static boolean deviceHasFound = false;
	/**
	 * A scan match sets deviceHasFound, the connection callback sets deviceHasConnected, discovery
	 * sets serviceHasFound, and the third descriptor write sets notiHasRegistered. close clears
	 * all four, while disconnect clears every one except deviceHasFound.
	 */
	public static boolean deviceHasConnected = false;
	public static boolean serviceHasFound = false;
	public static boolean notiHasRegistered = false;
	// 是否搜索中
	public static boolean isScanning = false;
	// 搜索的超时时间
	private static final int SCAN_PERIOD = 20000;
	/**
	 * Filled by displayMyGattServices. The register, set, read and activate methods below use
	 * these fields without null checks, so displayMyGattServices must have returned true first.
	 */
	private BluetoothGattService batteryService;
	private BluetoothGattService healthService;
	private ArrayList<BluetoothGattCharacteristic> healthCharacteristics;
	private ArrayList<BluetoothGattCharacteristic> batteryCharacteristics;
	private BluetoothGattCharacteristic battery;
	private BluetoothGattCharacteristic timezone;
	private BluetoothGattCharacteristic clock;
	private BluetoothGattCharacteristic head;
	private BluetoothGattCharacteristic body;
	private BluetoothGattCharacteristic sync;
	private BluetoothGattCharacteristic activate;

	/**
	 * The standard Bluetooth client characteristic configuration descriptor, which must be written
	 * before a peripheral sends notifications.
	 */
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * Bound to the looper of the thread that creates the service, so the scan timeout posted in
	 * searchDev runs there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Sends an intent with no extras and is used for pure state changes.
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Puts the raw value bytes under "data" and the characteristic UUID string under "type", so a
	 * receiver can tell battery, head and body values apart by UUID.
	 */
	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		final byte[] data = characteristic.getValue();
		intent.putExtra("data", data);
		intent.putExtra("type", characteristic.getUuid().toString());

		sendBroadcast(intent);
	}

	/**
	 * Receives every event for the client created in connect, and each outcome reaches the UI only
	 * as a broadcast.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			Log.d(TAG, "=======status:" + status + "-----newState" + newState);
			// With status 133, a link that was already up is dropped, and otherwise the connection
			// is retried with the last stored address.
			if (newState == BluetoothProfile.STATE_CONNECTED && status == 133) {
				if (deviceHasConnected) {
					disconnect();
				} else {
					// The failed client is closed before connect replaces it.
					gatt.close();
					connect(mBluetoothDeviceAddress);
				}
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				// A plain successful connect sets the flags and then starts discovery, whose
				// result arrives in onServicesDiscovered.
				deviceHasConnected = true;
				mConnectionState = STATE_CONNECTED;
				broadcastUpdate(ACTION_GATT_CONNECTED);
				Log.d(TAG, "Connected to GATT server.");
				// After close the field is null, and then no discovery is started.
				if (mBluetoothGatt != null) {
					// Attempts to discover services after successful connection.
					Log.d(TAG, "Attempting to start service discovery:"
							+ mBluetoothGatt.discoverServices());
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// On a drop the client is closed here, but mBluetoothGatt keeps its reference
				// until close sets it to null.
				deviceHasConnected = false;
				mConnectionState = STATE_DISCONNECTED;
				Log.e(TAG, "Disconnected from GATT server.");
				if (mBluetoothGatt != null)
					mBluetoothGatt.close();
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onServicesDiscovered received: " + status);
			mServiceDiscoverErrorCode = status;
			// Only a successful discovery is broadcast. A failure just clears serviceHasFound, so
			// listeners hear nothing.
			if (mServiceDiscoverErrorCode == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
				serviceHasFound = true;
			} else {
				serviceHasFound = false;
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Failed reads are dropped without a broadcast. A successful battery read requested by
			// getBatteryInfo arrives here.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		// 注册通知回调接口
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// All three registrations share this callback, so notiCount, set by the register
			// method that made the write, picks the broadcast. For example, registNotificationHead
			// sets 2, and when its write succeeds ACTION_REG_NOTI_HEAD_SUCCESS is sent. When
			// notiCount is 0 nothing is sent.
			if(status == BluetoothGatt.GATT_SUCCESS && descriptor.getUuid().toString().equals(CLIENT_CHARACTERISTIC_CONFIG)){
				switch(notiCount){
				case 1:
					broadcastUpdate(ACTION_REG_NOTI_BATTERY_SUCCESS);
					break;
				case 2:
					broadcastUpdate(ACTION_REG_NOTI_HEAD_SUCCESS);
					break;
				case 3:
					notiHasRegistered = true;
					notiCount = 0;
					broadcastUpdate(ACTION_REG_NOTI_BODY_SUCCESS);
					break;
				}
			}else{
				// A failed write, or a write to any other descriptor, clears notiHasRegistered and
				// sends no broadcast.
				notiHasRegistered = false;
			}
			Log.d(TAG,"notiCount----"+notiCount+ "---onDescriptorWriteonDescriptorWrite = " + status+ ", descriptor =" + descriptor.getUuid().toString());
		}

		// notification回调接口
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Notifications from battery, head and body all go out under the same action, and the
			// "type" extra tells them apart.
			if(characteristic.getValue() != null){
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.d(TAG, "rssi = " + rssi);
		}

		// 写回调接口
		@Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A write to sync, or any failed write, sends nothing.
            if (characteristic.getUuid().toString().equals(GattAttributes.UUID_HEALTH_TIMEZONE) && status == BluetoothGatt.GATT_SUCCESS) {
            	broadcastUpdate(ACTION_SET_TIMEZONE_SUCCESS);
            }else if (characteristic.getUuid().toString().equals(GattAttributes.UUID_HEALTH_CLOCK) && status == BluetoothGatt.GATT_SUCCESS) {
            	Log.d(TAG,"setclock_success");
            	broadcastUpdate(ACTION_SET_CLOCK_SUCCESS);
            }else if (characteristic.getUuid().toString().equals(GattAttributes.UUID_HEALTH_DATA_ACTIVATE) && status == BluetoothGatt.GATT_SUCCESS) {
            	Log.d(TAG,"activate_success");
            	broadcastUpdate(ACTION_ACTIVATE_SUCCESS);
            }
        }
	};

	// 当前正在注册通知的特性序号：1电量、2数据头、3数据体
	private int notiCount = 0;

	/**
	 * Returned from onBind, so a client bound in the same process can call this service's methods
	 * directly.
	 */
	public class BleBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}

	private final IBinder mBinder = new BleBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * When the bound clients leave, the GATT client is closed and the flags are cleared, so the
	 * link does not stay open without a listener.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	/**
	 * 初始化蓝牙适配器
	 * 
	 * @return
	 */
	public boolean initialize() {
		// Must run before searchDev or connect, which give up without an adapter. The manager is
		// cached, but the adapter is fetched again on each call.
		boolean result = false;
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 搜索蓝牙
	 * 
	 * 
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		// Each advertisement is matched by exact name against mDevName, and advertisements with
		// other names are ignored. When mDevName is null, every result reports a failed search
		// instead.
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			if (mDevName != null) {
				// 搜索的蓝牙名字是一样的才执行连接操作
				if (mDevName.equals(device.getName())) {
					mDevice = device;
					Log.d(TAG, "搜索成功" + mDevice.getName() + "---"+ mDevice.getAddress());
					mBluetoothDeviceAddress = mDevice.getAddress();
					// Storing runs on its own thread so the scan callback does not wait for the
					// database. The stored value is the name followed directly by the address.
					new Thread(new Runnable() {
						@Override
						public void run() {
							Log.e("sss", "aaaaaaaaaaaaaaaaaa");
							DataBaseUtil database = DataBaseUtil
									.getInstance(getApplicationContext());
							database.setWatchAddress(device.getName()
									+ device.getAddress());
						}
					}).start();
					deviceHasFound = true;
					// Only the first match stops the scan, because isScanning is false for later
					// ones. Later matches still broadcast success again.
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

	// 搜索可用蓝牙设备
	public void searchDev(String name) {

		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			// 广播消息，告诉activity是否有蓝牙，如果没有则需要提示先打开蓝牙
			Intent intent = new Intent(ACTION_OPENBLUETOOTH);
			sendBroadcast(intent);
			if (mBluetoothAdapter == null) {
				return;
			}
		}

		// With no adapter nothing is searched. With the adapter off the broadcast above asks the
		// UI to enable Bluetooth and the search goes on: its timeout reports it failed, and the
		// search that follows runs once Bluetooth is on.
		mDevName = name;
		// 已经搜索过，就先取消之前的搜索
		if (name != null && !"".equals(name)) {
			if (isScanning) {
				isScanning = false;
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
			// After SCAN_PERIOD (20 s), a scan that is still running is stopped and reported as
			// failed. A scan already ended by a match is not reported again. An earlier search's
			// timeout goes, so it cannot end this one.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isScanning) {
						isScanning = false;
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						deviceHasFound = false;
						broadcastUpdate(ACTION_BLE_SEARCH_FAILED);
					}
				}
			}, SCAN_PERIOD);

			// 开始搜索
			isScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	/**
	 * Leaves the posted timeout in place. Since isScanning is cleared here first, that timeout
	 * later finds no scan and reports nothing.
	 */
	public void stopSearchDev() {
		// 已经搜索过，就先取消之前的搜索
		if (isScanning) {
			isScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * 连接设备
	 * 
	 * @param address
	 * @return
	 */
	public boolean connect(final String address) {
		// Each call creates a new client with autoConnect off and stores it in mBluetoothGatt.
		// true only means the attempt started, and the result arrives in onConnectionStateChange.
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect parameter to false.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "connect-Trying to create a new connection.");
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		return true;
	}

	/**
	 * Uses mDevice from the last scan match and leaves mBluetoothDeviceAddress as the scan set it.
	 */
	public boolean connect() {
		if (mBluetoothAdapter == null || mDevice == null) {
			Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect parameter to false.
		mBluetoothGatt = mDevice.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		mConnectionState = STATE_CONNECTING;
		return true;
	}

	/**
	 * Disconnects an existing connection
	 */
	public void disconnect() {
		// The flags are cleared before the null check, so they reset even with no client. The
		// client itself is closed later, in the STATE_DISCONNECTED branch of the callback.
		Log.d(TAG, "trying to disconnect");
		serviceHasFound = false;
		deviceHasConnected = false;
		notiHasRegistered = false;
		mConnectionState = STATE_DISCONNECTED;
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.e(TAG, "Want to disconnect but connection already lost");
			return;
		}
		mBluetoothGatt.disconnect();

	}

	/**
	 * Unlike disconnect, it also clears deviceHasFound and drops the client reference, after which
	 * the null-checked helpers return without doing anything.
	 */
	public void close() {
		Log.d(TAG, "trying to close gatt");
		deviceHasFound = false;
		deviceHasConnected = false;
		serviceHasFound = false;
		notiHasRegistered = false;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Writes whatever value the caller has already set on the characteristic. Completion is
	 * reported through onCharacteristicWrite.
	 */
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

	// 查找电量服务和健康服务，并保存所需的特性
	public boolean displayMyGattServices() {
		// Any missing client, service or characteristic list disconnects and returns false. true
		// means both services exist, but a characteristic that was not found leaves its field
		// unchanged.
		if(mBluetoothGatt==null){
			Log.e(TAG,"mBluetoothGatt=null");
			disconnect();
			return false;
		}
		batteryService = mBluetoothGatt.getService(UUID.fromString(GattAttributes.UUID_BATTERY_SERVICE));
		if(batteryService==null){
			Log.e(TAG,"batteryService=null");
			disconnect();
			return false;
		}
		healthService = mBluetoothGatt.getService(UUID.fromString(GattAttributes.UUID_HEALTH_SERVICE));
		if(healthService == null){
			Log.e(TAG,"healthService=null");
			disconnect();
			return false;
		}
		batteryCharacteristics = (ArrayList<BluetoothGattCharacteristic>) batteryService.getCharacteristics();

		if(batteryCharacteristics == null){
			Log.e(TAG,"healthService=null");
			disconnect();
			return false;
		}
		// If a UUID appears more than once, the last match wins.
		for(int i=0;i<batteryCharacteristics.size();i++){
			BluetoothGattCharacteristic result = batteryCharacteristics.get(i);
			if(result.getUuid().toString().equals(GattAttributes.UUID_BATTERY_LEVEL)){
				battery = result;
			}
		}
		healthCharacteristics = (ArrayList<BluetoothGattCharacteristic>) healthService.getCharacteristics();

		for(int i=0;i<healthCharacteristics.size();i++){
			Log.e("sss", healthCharacteristics.get(i).getUuid().toString()+"----"+i);
		}

		if(healthCharacteristics == null){
			Log.e(TAG,"healthService=null");
			disconnect();
			return false;
		}
		// UUID.toString gives lowercase hex, so the GattAttributes constants must also be
		// lowercase to match.
		for(int i=0;i<healthCharacteristics.size();i++){
			BluetoothGattCharacteristic result = healthCharacteristics.get(i);
			if(result.getUuid().toString().equals(GattAttributes.UUID_HEALTH_TIMEZONE)){
				timezone = result;
			}else if(result.getUuid().toString().equals(GattAttributes.UUID_HEALTH_CLOCK)){
				clock = result;
			}else if(result.getUuid().toString().equals(GattAttributes.UUID_HEALTH_DATA_HEADER)){
				head = result;
			}else if(result.getUuid().toString().equals(GattAttributes.UUID_HEALTH_DATA_BODY)){
				body = result;
			}else if(result.getUuid().toString().equals(GattAttributes.UUID_HEALTH_SYNC)){
				sync = result;
			}else if(result.getUuid().toString().equals(GattAttributes.UUID_HEALTH_DATA_ACTIVATE)){
				// activateDevices writes activate without a null check, so this flag should be
				// true before it is called.
				hasActivateCharacteristic = true;
				activate = result;
			}
			
		}
		return true;
	}
	private boolean hasActivateCharacteristic = false;
	public boolean hasActivateCharacteristic(){
		return hasActivateCharacteristic;
	}

	/**
	 * Sets notiCount before the write so onDescriptorWrite can tell which step finished. Enabling
	 * the notification locally and writing the descriptor are both needed for the watch to send
	 * notifications.
	 */
	public void registNotificationBattery() {
		notiCount = 1;
		mBluetoothGatt.setCharacteristicNotification(battery, true);
		BluetoothGattDescriptor descriptor = battery.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}
	
	/**
	 * This is step 2. It should start only after ACTION_REG_NOTI_BATTERY_SUCCESS, since it
	 * overwrites notiCount.
	 */
	public void registNotificationHead() {
		notiCount = 2;
		mBluetoothGatt.setCharacteristicNotification(head, true);
		BluetoothGattDescriptor descriptor = head.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}
	
	/**
	 * This is the last step. Its success sets notiHasRegistered and resets notiCount to 0.
	 */
	public void registNotificationBody() {
		notiCount = 3;
		mBluetoothGatt.setCharacteristicNotification(body, true);
		BluetoothGattDescriptor descriptor = body.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	public void setTimeZone(){
		// Packs the constant 8 into 1 byte through CommonUtil.int2ByteArray. Success is reported
		// as ACTION_SET_TIMEZONE_SUCCESS.
		timezone.setValue(CommonUtil.int2ByteArray(8, 1));
		mBluetoothGatt.writeCharacteristic(timezone);
	}
	public void setClock(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
		 // Date(100,0,1,0,0,0) means year 1900+100 and month 0, which is January, in the phone's
		 // default time zone, so the start point is local midnight.
		 Date startDate = new Date(100,0,1,0,0,0);  //2000 01 01
		 Date currentDate = new Date();
		 // mCal, tz and formatter only feed the log lines and do not change the value sent.
		 Calendar mCal = Calendar.getInstance();
		 TimeZone tz = TimeZone.getDefault();
		 mCal.setTimeZone(tz);
		 Log.d(TAG,currentDate.getTime()+"----"+mCal.getTimeInMillis()+"----"+System.currentTimeMillis());
		 Log.d(TAG,tz.getDisplayName()+"----"+tz.getID()+"-----"+formatter.format(currentDate));

		//计算两个时间差
		long subTime = currentDate.getTime() - startDate.getTime();
		// Converts milliseconds to seconds, and the int cast drops the fraction: 1,500 ms gives
		// 1.5 and then 1. An int holds at most 2,147,483,647 seconds.
		double seconds = subTime * 0.001;
		int secondSum = (int) seconds;
		// The seconds are packed into 4 bytes, and success is reported as
		// ACTION_SET_CLOCK_SUCCESS.
		clock.setValue(CommonUtil.int2ByteArray(secondSum, 4));
		mBluetoothGatt.writeCharacteristic(clock);
	}
	/**
	 * The value arrives in onCharacteristicRead as ACTION_DATA_AVAILABLE, with the battery UUID as
	 * "type".
	 */
	public void getBatteryInfo(){
		mBluetoothGatt.readCharacteristic(battery);
	}
	
	public void update(){
		// Writes the constant 25 packed into 2 bytes. onCharacteristicWrite sends no broadcast for
		// this write.
		sync.setValue(CommonUtil.int2ByteArray(25, 2));
		mBluetoothGatt.writeCharacteristic(sync);
	}

	/**
	 * Retrieves the GATT service with the given UUID on the connected device.
	 * This should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 * 
	 * @return The service, or null if there is no connection.
	 */
	public BluetoothGattService getGattService(UUID uuid) {
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getService(uuid);
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 * 
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}
	/**
	 * Writes 0 packed into 1 byte, and success is reported as ACTION_ACTIVATE_SUCCESS.
	 */
	public void activateDevices() {
		activate.setValue(CommonUtil.int2ByteArray(0, 1));
		mBluetoothGatt.writeCharacteristic(activate);
	}
	//获取信号强度
	public boolean getRssiVal() {
		// true only means the request was sent. The RSSI value itself only reaches the log in
		// onReadRemoteRssi.
		if (mBluetoothGatt == null) {
			return false;
		}
		return mBluetoothGatt.readRemoteRssi();
	}

}
