/*
 * Drives pairing and syncing with a Watch object through BleConnectActivity and
 * TypeSelectActivity, and through CBleService called directly. Watch.phone prepares the phone's
 * Bluetooth, switched on or off, with the chosen service class, and a Watch is built from a name,
 * an address, a battery level and the records it will hand over; advertise lets the phone find it.
 * The tests then read what the sync left behind: records in the database for the logged-in user,
 * UiConfig values, the serials the cloud server has bound and the intents the screens start. setUp
 * and tearDown give every test a fresh application, a running server and a logged-in user.
 */
package com.selvebex.blewatch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvebex.blewatch.Fresh;
import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.host.Watch;
import com.selvebex.blewatch.service.BleService;
import com.selvebex.blewatch.service.CBleService;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.utils.GattAttributes;
import com.selvebex.blewatch.settings.UiConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

/**
 * Pairing and syncing with the watch stand-in, the type selection screen, Bluetooth
 * switched off and the second BLE service.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
	/**
	 * NAME is nine characters and starts with the L1- prefix the pairing screen fills in by
	 * itself.
	 */
	static final String NAME = "L1-000001", ADDRESS = "00:11:22:33:44:55";
	private Application app;
	private CloudServer cloud;
	private UserInfo user;
	/**
	 * Kept so pair can take the pairing screen through pause, stop and destroy once it has moved
	 * on.
	 */
	private ActivityController<BleConnectActivity> screen;

	@Before
	public void setUp() throws Exception {
		app = Fresh.app();
		cloud = Fresh.cloud();
		user = Fresh.loggedInUser(cloud, "13800000001");
	}

	@After
	public void tearDown() {
		Fresh.drain();
		cloud.stop();
		System.clearProperty("blewatch.server");
	}

	static long at(String localTime) throws Exception {
		// Parses in the default time zone to epoch milliseconds; a string in another format throws
		// ParseException.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(localTime).getTime();
	}

	private ArrayList<DataInfo> stored(int type) {
		return DataBaseUtil.getInstance(app).findDataInfo(user.getIadding_id(), type);
	}

	/**
	 * Waits for the screen's own L1- prefill before typing the name, so the late prefill cannot
	 * overwrite it, then taps connect.
	 */
	private BleConnectActivity connect(String name) {
		screen = Robolectric.buildActivity(BleConnectActivity.class).setup();
		BleConnectActivity pairing = screen.get();
		EditText sn = (EditText) pairing.findViewById(R.id.bleconnect_sn_et);
		Fresh.until(() -> "L1-".equals(sn.getText().toString()));
		sn.setText(name);
		pairing.findViewById(R.id.bleconnect_connect_bt).performClick();
		return pairing;
	}

	/** From the pairing screen to TypeSelectActivity; returns the screen it opens once the pairing screen is gone. */
	private Intent pair(Watch watch) {
		BleConnectActivity pairing = connect(NAME);
		// advertise is retried until it reports success, because the scan starts asynchronously
		// after the tap.
		Fresh.until(watch::advertise);
		Intent next = Fresh.next(pairing);
		// The pairing screen is torn down only after the intent it started has been taken.
		screen.pause().stop().destroy();
		return next;
	}

	@Test
	public void pairingStoresTheRecordsBindsTheSerialAndOpensTypeSelect() throws Exception {
		Watch.phone(app, true, BleService.class);
		// Each record is given a time, a value, a type and 8; this watch hands over one type-2
		// record worth 120 and one type-1 record.
		Watch watch = new Watch(NAME, ADDRESS, 150).record(at("2026-03-02 10:15:00"), 120, 2, 8)
				.record(at("2026-03-02 11:20:00"), 1, 1, 8);
		Intent next = pair(watch);
		assertEquals(TypeSelectActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(10101, next.getIntExtra("connectstate", 0));

		assertEquals(1, stored(2).size());
		assertEquals(120, stored(2).get(0).getIvalue());
		assertEquals("2026-03-02 10:15:00", stored(2).get(0).getLtime());
		assertEquals(1, stored(1).size());
		// The battery level passed to the Watch constructor, 150, is kept as the last synced
		// battery.
		assertEquals(150, UiConfig.getLastSyncBattery());
		assertTrue(UiConfig.getLastBleSyncTime() > 0);
		// The serial stored for the logged-in user is the name followed directly by the address.
		assertEquals(NAME + ADDRESS, DataBaseUtil.getInstance(app).findLoginUserInfo().getCwatch_sn());
		Fresh.until(() -> cloud.watchesOf("+8613800000001").contains(NAME));
		Fresh.until(() -> UiConfig.getBindSn().equals(NAME));
	}

	@Test
	public void bodiesOfTypeThreeZeroCountOrBeforeTheCutoffAreCountedButNotStored() throws Exception {
		Watch.phone(app, true, BleService.class);
		// Of these four records only the last, a type-2 record of 33 at 12:00, is expected in
		// storage: type 3, a zero count and the 2014 date are all dropped.
		Watch watch = new Watch(NAME, ADDRESS, 150).record(at("2026-03-02 10:15:00"), 7, 3, 8)
				.record(at("2026-03-02 10:30:00"), 0, 2, 8).record(at("2014-08-21 09:00:00"), 50, 2, 8)
				.record(at("2026-03-02 12:00:00"), 33, 2, 8);
		// Pairing still reaches TypeSelectActivity, so all four bodies were read even though three
		// were not stored.
		assertEquals("the sync ends after the fourth body", TypeSelectActivity.class.getName(),
				pair(watch).getComponent().getClassName());
		assertEquals(1, stored(2).size());
		assertEquals(33, stored(2).get(0).getIvalue());
		assertEquals(0, stored(1).size());
	}

	@Test
	public void aShortNameIsRefusedAndASecondTapCancels() {
		Watch.phone(app, true, BleService.class);
		// L1 is shorter than the name the screen accepts, so it shows ble_error_name, keeps the
		// field editable and leaves the state text hidden.
		BleConnectActivity refused = connect("L1");
		assertEquals(app.getString(R.string.ble_error_name), ShadowToast.getTextOfLatestToast());
		assertTrue("the name can be corrected", refused.findViewById(R.id.bleconnect_sn_et).isEnabled());
		assertEquals(View.GONE, refused.findViewById(R.id.bleconnect_state_tv).getVisibility());

		BleConnectActivity pairing = connect(NAME);
		// Waits until a scan callback is registered; the second tap on connect must unregister it
		// and restore the idle form.
		Fresh.until(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		pairing.findViewById(R.id.bleconnect_connect_bt).performClick();
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		assertTrue(pairing.findViewById(R.id.bleconnect_sn_et).isEnabled());
		assertEquals(View.GONE, pairing.findViewById(R.id.bleconnect_state_tv).getVisibility());
	}

	@Test
	public void sixtySecondsWithoutDataShowsTheTimeoutLayout() {
		Watch.phone(app, true, BleService.class);
		BleConnectActivity pairing = connect(NAME);
		// After 59 seconds the timeout layout is still hidden, and after 61 it replaces the
		// connect layout until its button is tapped.
		ShadowLooper.idleMainLooper(59, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.GONE, pairing.findViewById(R.id.ble_timeout_ly).getVisibility());
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, pairing.findViewById(R.id.ble_timeout_ly).getVisibility());
		assertEquals(View.GONE, pairing.findViewById(R.id.ble_connect_rl).getVisibility());
		pairing.findViewById(R.id.ble_timeout_ib).performClick();
		assertEquals(View.VISIBLE, pairing.findViewById(R.id.ble_connect_rl).getVisibility());
	}

	@Test
	public void typeSelectShowsTheWatchUpdatesUnbindsAndOpensTheModes() throws Exception {
		Watch.phone(app, true, BleService.class);
		Watch watch = new Watch(NAME, ADDRESS, 150).record(at("2026-03-02 10:15:00"), 120, 2, 8);
		TypeSelectActivity select = Fresh.open(pair(watch));
		TextView name = (TextView) select.findViewById(R.id.typeselect_devname_tv);
		Fresh.until(() -> NAME.equals(name.getText().toString()));
		ImageView battery = (ImageView) select.findViewById(R.id.typeselect_battery_iv);
		// A battery level of 150 is shown with the battery_high drawable.
		assertEquals(R.drawable.battery_high, shadowOf(battery.getDrawable()).getCreatedFromResId());

		// Two more records are queued on the same watch and the last sync time is moved an hour
		// back before update is tapped.
		watch.record(at("2026-03-03 08:00:00"), 2, 1, 8).record(at("2026-03-03 09:00:00"), 40, 2, 8);
		UiConfig.setLastBleSyncTime(System.currentTimeMillis() - 3600000);
		select.findViewById(R.id.typeselect_update_bt).performClick();
		Fresh.until(() -> stored(2).size() == 2 && stored(1).size() == 1);
		TextView lastSync = (TextView) select.findViewById(R.id.typeselect_connectstate_tv);
		// The label must show lastupdatetime formatted with whatever sync time UiConfig now holds.
		Fresh.until(() -> select.getString(R.string.lastupdatetime, CommonUtil.getLastBleSyncTime(UiConfig.getLastBleSyncTime()))
				.equals(lastSync.getText().toString()));

		select.findViewById(R.id.typeselect_shaping_ly).performClick();
		Intent shaping = shadowOf(select).getNextStartedActivity();
		assertEquals(TimeLineActivity.class.getName(), shaping.getComponent().getClassName());
		assertEquals(TypeSelectActivity.TYPE_SHAPING, shaping.getIntExtra("type", 0));

		// A new screen reads the bound watch back from the database and shows its name.
		TypeSelectActivity again = Robolectric.setupActivity(TypeSelectActivity.class);
		Fresh.until(() -> NAME.equals(((TextView) again.findViewById(R.id.typeselect_devname_tv)).getText().toString()));
		again.findViewById(R.id.typeselect_pregnancy_ly).performClick();
		Intent dueDate = shadowOf(again).getNextStartedActivityForResult().intent;
		assertEquals(SettingDuedateActivity.class.getName(), dueDate.getComponent().getClassName());

		// Disconnect asks for confirmation; the positive button unbinds, shows the connect layout
		// again and clears the stored serial.
		again.findViewById(R.id.typeselect_disconnect_bt).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fresh.until(() -> again.findViewById(R.id.typeselect_connect_ly).getVisibility() == View.VISIBLE);
		assertFalse(DataBaseUtil.getInstance(app).isHasWatch_snByLogin());
	}

	@Test
	public void aNineCharacterSerialIsSearchedByNameAndAnyOtherLengthOpensPairing() throws Exception {
		Watch.phone(app, true, BleService.class);
		Watch watch = new Watch(NAME, ADDRESS, 150).record(at("2026-03-02 10:15:00"), 5, 2, 8);
		// A nine-character serial makes update search for that name directly; the seven-character
		// L1-0000 instead sends the user to pairing.
		DataBaseUtil.getInstance(app).addWatchSnByIsLogin(NAME);
		TypeSelectActivity select = Robolectric.setupActivity(TypeSelectActivity.class);
		Fresh.until(() -> NAME.equals(((TextView) select.findViewById(R.id.typeselect_devname_tv)).getText().toString()));
		select.findViewById(R.id.typeselect_update_bt).performClick();
		Fresh.until(watch::advertise);
		Fresh.until(() -> stored(2).size() == 1);

		DataBaseUtil.getInstance(app).addWatchSnByIsLogin("L1-0000");
		// Clears the address left by the first sync, so the second screen cannot reuse it.
		BleService.mBluetoothDeviceAddress = null;
		TypeSelectActivity other = Robolectric.setupActivity(TypeSelectActivity.class);
		other.findViewById(R.id.typeselect_update_bt).performClick();
		assertEquals(BleConnectActivity.class.getName(), Fresh.next(other).getComponent().getClassName());
	}

	@Test
	public void searchingWithBluetoothOffAsksTheSystemToSwitchItOn() throws Exception {
		// Bluetooth starts switched off, so searching must ask the system to enable it.
		Watch.phone(app, false, BleService.class);
		Watch watch = new Watch(NAME, ADDRESS, 150).record(at("2026-03-02 10:15:00"), 120, 2, 8);
		BleConnectActivity pairing = connect(NAME);
		Fresh.until(() -> {
			Intent started = shadowOf(app).peekNextStartedActivity();
			return started != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.getAction());
		});
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// Takes the enable request off the queue, switches the adapter on, and gives the screen 20
		// seconds in which it searches again.
		shadowOf(app).getNextStartedActivity();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
		Fresh.until(watch::advertise);
		assertEquals("pairing goes on once Bluetooth is on", TypeSelectActivity.class.getName(),
				Fresh.next(pairing).getComponent().getClassName());
	}

	/** A run binds CBleService and walks it through the same handshake as the screens do. */
	@Test
	public void cBleServiceCanBeBoundAndSyncsWithTheWatch() throws Exception {
		Watch.phone(app, true, CBleService.class);
		Watch watch = new Watch(NAME, ADDRESS, 140).record(at("2026-03-02 10:15:00"), 9, 2, 8);
		// One-element array, so the anonymous connection can hand the service back to the test.
		CBleService[] bound = new CBleService[1];
		app.bindService(new Intent(app, CBleService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ((CBleService.BleBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Binding completes asynchronously, so wait for the connection callback.
		Fresh.until(() -> bound[0] != null);
		CBleService ble = bound[0];
		assertTrue(ble.initialize());
		List<byte[]> bodies = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { CBleService.ACTION_BLE_SEARCH_SUCCESSED, CBleService.ACTION_GATT_SERVICES_DISCOVERED,
				CBleService.ACTION_ACTIVATE_SUCCESS, CBleService.ACTION_SET_TIMEZONE_SUCCESS, CBleService.ACTION_SET_CLOCK_SUCCESS,
				CBleService.ACTION_REG_NOTI_BATTERY_SUCCESS, CBleService.ACTION_REG_NOTI_HEAD_SUCCESS,
				CBleService.ACTION_REG_NOTI_BODY_SUCCESS, CBleService.ACTION_DATA_AVAILABLE }) {
			filter.addAction(action);
		}
		// Each success broadcast triggers the next step: search, connect, service discovery,
		// activation, time zone, clock, the battery, head and body notifications, then a battery
		// read; a battery reading calls update and each body is collected.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (CBleService.ACTION_BLE_SEARCH_SUCCESSED.equals(action)) {
					ble.connect();
				} else if (CBleService.ACTION_GATT_SERVICES_DISCOVERED.equals(action) && ble.displayMyGattServices()) {
					ble.activateDevices();
				} else if (CBleService.ACTION_ACTIVATE_SUCCESS.equals(action)) {
					ble.setTimeZone();
				} else if (CBleService.ACTION_SET_TIMEZONE_SUCCESS.equals(action)) {
					ble.setClock();
				} else if (CBleService.ACTION_SET_CLOCK_SUCCESS.equals(action)) {
					ble.registNotificationBattery();
				} else if (CBleService.ACTION_REG_NOTI_BATTERY_SUCCESS.equals(action)) {
					ble.registNotificationHead();
				} else if (CBleService.ACTION_REG_NOTI_HEAD_SUCCESS.equals(action)) {
					ble.registNotificationBody();
				} else if (CBleService.ACTION_REG_NOTI_BODY_SUCCESS.equals(action)) {
					ble.getBatteryInfo();
				} else if (GattAttributes.UUID_BATTERY_LEVEL.equals(intent.getStringExtra("type"))) {
					ble.update();
				} else if (GattAttributes.UUID_HEALTH_DATA_BODY.equals(intent.getStringExtra("type"))) {
					bodies.add(intent.getByteArrayExtra("data"));
				}
			}
		}, filter);
		// With the adapter off, searchDev registers no scan callback.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ble.searchDev(NAME);
		assertTrue("nothing is searched with the adapter off", shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ble.searchDev(NAME);
		// The first search is 21 seconds old when checked but the second only 11, so still
		// scanning shows the second search runs on its own 20-second timer.
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
		ble.searchDev(NAME);
		ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue("a second search keeps its own 20 s", CBleService.isScanning);
		watch.advertise();
		Fresh.until(() -> bodies.size() == 1);
		// Byte 4 of the body carries the record's value, 9.
		assertEquals(9, bodies.get(0)[4]);
		assertTrue(CBleService.deviceHasConnected && CBleService.serviceHasFound && CBleService.notiHasRegistered);
	}
}
