/*
 * Holds the GATT service and characteristic UUID strings for the watch and maps each one to a
 * readable name for logging. The static block fills the map once from the field values at class
 * load, so reassigning a field later does not change what lookup returns. Lookup is an exact,
 * case-sensitive string match against these lowercase forms.
 */
package com.selvebex.blewatch.utils;

import java.util.HashMap;

public class GattAttributes {
	
	/**
	 * Keyed by the lowercase UUID text, with the constant's name as the value.
	 */
	private static HashMap<String, String> attributes = new HashMap<String, String>();
	
	/** Health Service **/
	public static String UUID_HEALTH_SERVICE = "00002300-0000-1000-8000-00805f9b34fb";
	
	/** BLE Firmware **/
	public static String UUID_HEALTH_FIRMWARE = "00002301-0000-1000-8000-00805f9b34fb";
	
	/** Sync Data **/
	public static String UUID_HEALTH_SYNC = "00002302-0000-1000-8000-00805f9b34fb";
	
	/** Clock **/
	public static String UUID_HEALTH_CLOCK = "00002303-0000-1000-8000-00805f9b34fb";
    // Set TimeZone
	public static String UUID_HEALTH_TIMEZONE = "00002304-0000-1000-8000-00805f9b34fb";
	
	/** Health Data **/
	public static String UUID_HEALTH_DATA_HEADER = "00002305-0000-1000-8000-00805f9b34fb";
	
	/**
	 * The health entries 2300 to 2307 are 16-bit values placed on the Bluetooth base UUID.
	 */
	public static String UUID_HEALTH_DATA_BODY = "00002306-0000-1000-8000-00805f9b34fb";
	
	public static String UUID_HEALTH_DATA_ACTIVATE = "00002307-0000-1000-8000-00805f9b34fb";
	
	/**
	 * These are the standard Bluetooth SIG Battery Service and Battery Level UUIDs.
	 */
	public static String UUID_BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
	public static String UUID_BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
	
	
	static {
		attributes.put(UUID_HEALTH_SERVICE, "UUID_HEALTH_SERVICE");
		attributes.put(UUID_HEALTH_FIRMWARE, "UUID_HEALTH_FIRMWARE");
		attributes.put(UUID_HEALTH_SYNC, "UUID_HEALTH_SYNC");
		attributes.put(UUID_HEALTH_CLOCK, "UUID_HEALTH_CLOCK");
		attributes.put(UUID_HEALTH_TIMEZONE, "UUID_HEALTH_TIMEZONE");
		attributes.put(UUID_HEALTH_DATA_HEADER, "UUID_HEALTH_DATA_HEADER");
		attributes.put(UUID_HEALTH_DATA_BODY, "UUID_HEALTH_DATA_BODY");
		attributes.put(UUID_BATTERY_SERVICE, "UUID_BATTERY_SERVICE");
		attributes.put(UUID_BATTERY_LEVEL, "UUID_BATTERY_LEVEL");
		attributes.put(UUID_HEALTH_DATA_ACTIVATE, "UUID_HEALTH_DATA_ACTIVATE");
	}
	
	public static String lookup(String uuid) {
		String name = attributes.get(uuid);
		// Unknown or differently cased UUIDs get a fixed placeholder instead of null, so callers
		// can log the result directly.
		return name == null ? "??????" : name;
	}
}
