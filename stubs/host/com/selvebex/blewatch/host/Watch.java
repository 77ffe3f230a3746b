/*
 * Stand-in for the BLE watch, which is hardware: it plays the peripheral through Robolectric's
 * Bluetooth shadows. It answers a running scan with its name, accepts the connection, offers the
 * battery service (level 2a19) and the health service (2301 firmware, 2302 sync, 2303 clock,
 * 2304 time zone, 2305 header, 2306 body, 2307 activate), confirms writes and descriptor writes,
 * answers the battery read with its ADC level and, after the sync write, notifies a header with
 * the number of bodies and then one 8-byte body per record not yet sent: seconds since 2000-01-01 local time,
 * count, type and time zone, little-endian. It holds no logic of the app.
 */
package com.selvebex.blewatch.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Watch {
	private static final String BASE = "-0000-1000-8000-00805f9b34fb";
	static final UUID BATTERY_SERVICE = uuid("180f"), BATTERY_LEVEL = uuid("2a19"), HEALTH_SERVICE = uuid("2300"),
			SYNC = uuid("2302"), HEADER = uuid("2305"), BODY = uuid("2306"), CONFIG = uuid("2902");

	private final BluetoothDevice device;
	private final int batteryAdc;
	private final List<byte[]> bodies = new ArrayList<>();
	private final Handler radio = new Handler(Looper.getMainLooper());

	private static UUID uuid(String shortId) {
		return UUID.fromString("0000" + shortId + BASE);
	}

	/**
	 * The phone's part that an Android device has and Robolectric leaves to the run: the BLE
	 * feature, the adapter switched on or off, and the app's bound services handed to whoever binds
	 * them, as the system would.
	 */
	public static void phone(Application app, boolean bluetoothOn, Class<?>... services) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		for (Class<?> type : services) {
			Service service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
					service.onBind(new Intent(app, type)));
		}
	}

	public Watch(String name, String address, int batteryAdc) {
		this.batteryAdc = batteryAdc;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/** Adds a record taken at localTime (milliseconds, in the watch's local time). */
	public Watch record(long localTime, int count, int type, int timeZone) {
		Calendar y2000 = Calendar.getInstance();
		y2000.clear();
		y2000.set(2000, Calendar.JANUARY, 1);
		int seconds = (int) ((localTime - y2000.getTimeInMillis()) / 1000);
		bodies.add(new byte[] { (byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24),
				(byte) count, (byte) (count >> 8), (byte) type, (byte) timeZone });
		return this;
	}

	/** Answers every running scan with this watch's name; true when a scan heard it. */
	public boolean advertise() {
		List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
		for (BluetoothAdapter.LeScanCallback scan : scans) {
			scan.onLeScan(device, -60, new byte[0]);
		}
		return !scans.isEmpty();
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID id, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			c.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		service.addCharacteristic(c);
		return c;
	}

	private void accept(BluetoothGatt gatt) {
		ShadowBluetoothGatt link = shadowOf(gatt);
		int write = BluetoothGattCharacteristic.PROPERTY_WRITE, notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
		BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic level = characteristic(battery, BATTERY_LEVEL,
				BluetoothGattCharacteristic.PROPERTY_READ | notify);
		level.setValue(new byte[] { (byte) batteryAdc, (byte) (batteryAdc >> 8) });
		BluetoothGattService health = new BluetoothGattService(HEALTH_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic(health, uuid("2301"), BluetoothGattCharacteristic.PROPERTY_READ);
		for (String id : new String[] { "2302", "2303", "2304", "2307" }) {
			characteristic(health, uuid(id), write);
		}
		BluetoothGattCharacteristic header = characteristic(health, HEADER, notify);
		BluetoothGattCharacteristic body = characteristic(health, BODY, notify);
		for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] { level, header, body }) {
			link.allowCharacteristicNotification(c);
		}
		link.addDiscoverableService(battery);
		link.addDiscoverableService(health);

		BluetoothGattCallback app = link.getGattCallback();
		link.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicRead(g, c, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicWrite(g, c, status);
				if (SYNC.equals(c.getUuid())) {
					radio.post(() -> {
						header.setValue(new byte[] { (byte) bodies.size(), (byte) (bodies.size() >> 8) });
						app.onCharacteristicChanged(g, header);
						for (byte[] record : bodies) {
							body.setValue(record.clone());
							app.onCharacteristicChanged(g, body);
						}
						bodies.clear();
					});
				}
			}
		});
		radio.post(() -> link.notifyConnection(device.getAddress()));
	}
}
