package com.selvebex.blewatch.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts between milliseconds and time text in the given pattern, in the device's time zone.
 */
public class TimeTransfer {

	public static long stringToLong(String time, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(time).getTime();
	}

	public static String longToString(long time, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
