/*
 * Provides static helpers for a watch app: date and week formatting, conversion between the
 * device's seconds-since-2000 clock and epoch milliseconds, byte/integer packing, and small UI and
 * network helpers. Time-stamped DataInfo records (a "yyyy-MM-dd HH:mm:ss" time string plus an
 * integer value) are summed into per-day or per-hour groups. getMaxDataInfo then picks up to three
 * densest one-hour clusters from a day's records. That choice runs through static fields shared
 * across its recursive calls, so clearMaxDataInfo must run between independent lists, which
 * setMaxArray does. PregnancyDayInfos2WeekInfo turns per-day groups into a week of display cards
 * with placeholder cards for days without data. Binding a device serial to an account runs over
 * HTTP on a background thread.
 */
package com.selvebex.blewatch.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextPaint;
import android.util.Log;
import android.widget.Toast;

import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.database.DataInfoByDay;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.views.PregnancyListFragment;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommonUtil {
	public static final String ymdDateFormatString = "yyyy-MM-dd";
	public static final String hmDateFormatString = "HH:mm";// 时间精确到分
	/**
	 * Every DataInfo time string is parsed with this layout, and later code takes the hour from
	 * characters 11-13 and the minute from 14-16, so those offsets depend on it.
	 */
	public static final String dateFormatString = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Month.day text used for the labels of week and gap cards.
	 */
	public static final String mdDateFormatString = "MM.dd";

	/**
	 * Both startBindSn overloads post to this endpoint with the form fields oauth_token and sn.
	 */
	public static final String bindUrl = "https://api.vendor.example/aDBLEWatch/bind_watch";

	public static Object updateLock = new Object();
	/**
	 * The deprecated constructor counts years from 1900 and months from 0, so this is midnight on
	 * 1 January 2000 in the default time zone, the epoch of the device clock used by the BLE
	 * conversions below.
	 */
	public static Date Date2000 = new Date(100, 0, 1, 0, 0, 0);
	public static long hourTimeInMillis = 60 * 60 * 1000;// 一小时的毫秒数
	public static long dayTimeInMillis = 24 * 60 * 60 * 1000;// 一天的毫秒数
	/**
	 * The product is computed in int: 604,800,000 fits below Integer.MAX_VALUE, so it does not
	 * overflow before widening to long.
	 */
	public static long weekTimeInMillis = 7 * 24 * 60 * 60 * 1000;// 一周的毫秒数

	/**
	 * Runs on a new thread because Android does not allow network calls on the main thread. It
	 * skips the request when UiConfig already holds the serial, otherwise reads the token from the
	 * logged-in user in the database and posts it.
	 */
	public static void startBindSn(final String mDeviceSn, final Context context) {
		new Thread(new Runnable() {

			public void run() {
				if (!UiConfig.getBindSn().contains(mDeviceSn)) {
					DataBaseUtil mDataBaseUtil = DataBaseUtil
							.getInstance(context);
					String token = mDataBaseUtil.findLoginUserInfo()
							.getCadding_token();
					Log.e("sss", "----sn--" + mDeviceSn);
					List<NameValuePair> listValuePairs = new ArrayList<NameValuePair>();
					NameValuePair param = new BasicNameValuePair("oauth_token",
							token);
					NameValuePair param1 = new BasicNameValuePair("sn",
							mDeviceSn);
					listValuePairs.add(param);
					listValuePairs.add(param1);
					String result = new MyHTTPHelper().createHttp(bindUrl,
							listValuePairs);

					Log.e("sss", (result) + "-----");
					// Only a body equal to {"result":1}, ignoring case, counts as success; any
					// other reply leaves the serial unrecorded, so a later call sends the request
					// again.
					if (result.equalsIgnoreCase("{\"result\":1}")) {
						Log.e("sss", "aaaaaa");
						UiConfig.setBindSn(mDeviceSn);
					}
				} else {
					Log.e("sss", "already bind");
				}
			}
		}).start();

	}

	/**
	 * Same flow as the Context overload, except the caller supplies the token, so no database
	 * lookup is needed.
	 */
	public static void startBindSn(final String mDeviceSn, final String token) {
		new Thread(new Runnable() {

			public void run() {
				if (!UiConfig.getBindSn().contains(mDeviceSn)) {
					List<NameValuePair> listValuePairs = new ArrayList<NameValuePair>();
					NameValuePair param = new BasicNameValuePair("oauth_token",
							token);
					NameValuePair param1 = new BasicNameValuePair("sn",
							mDeviceSn);
					listValuePairs.add(param);
					listValuePairs.add(param1);
					String result = new MyHTTPHelper().createHttp(bindUrl,
							listValuePairs);

					Log.e("sss", (result) + "-----");
					if (result.equalsIgnoreCase("{\"result\":1}")) {
						Log.e("sss", "aaaaaa_timelin");
						UiConfig.setBindSn(mDeviceSn);
					}
				} else {
					Log.e("sss", "already bind  timelin");
				}
			}
		}).start();

	}

	/**
	 * getMondayOfThisWeek:(获取本周周一)
	 * 
	 * @return
	 */

	public static String getMondayOfThisWeek() {
		SimpleDateFormat dayDateFormat = new SimpleDateFormat(
				CommonUtil.ymdDateFormatString);
		Calendar c = Calendar.getInstance();
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7; subtracting 1 and mapping Sunday's 0 to 7
		// gives a Monday-based 1..7 numbering.
		int dayofweek = c.get(Calendar.DAY_OF_WEEK) - 1;
		if (dayofweek == 0)
			dayofweek = 7;
		// Moves back dayofweek-1 days to Monday. On a Wednesday (3) the call adds -2 days; on a
		// Sunday (7) it adds -6.
		c.add(Calendar.DATE, -dayofweek + 1);
		return dayDateFormat.format(c.getTime());
	}

	/**
	 * getSundayOfThisWeek:(获取本周周日)
	 * 
	 * @return
	 */

	public static String getSundayOfThisWeek() {
		SimpleDateFormat dayDateFormat = new SimpleDateFormat(
				CommonUtil.ymdDateFormatString);
		Calendar c = Calendar.getInstance();
		int dayofweek = c.get(Calendar.DAY_OF_WEEK) - 1;
		if (dayofweek == 0)
			dayofweek = 7;
		// Moves forward 7-dayofweek days to Sunday. On a Wednesday the call adds 4 days; on a
		// Sunday it adds 0 and keeps the same day.
		c.add(Calendar.DATE, -dayofweek + 7);
		return dayDateFormat.format(c.getTime());
	}

	/**
	 * getMondayOfWeek:(获取某周周一)
	 * 
	 * @param time
	 * @return
	 */
	public static String getMondayOfWeek(long time) {
		SimpleDateFormat dayDateFormat = new SimpleDateFormat(
				CommonUtil.ymdDateFormatString);
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		int dayofweek = c.get(Calendar.DAY_OF_WEEK) - 1;
		if (dayofweek == 0)
			dayofweek = 7;
		c.add(Calendar.DATE, -dayofweek + 1);
		return dayDateFormat.format(c.getTime());
	}

	/**
	 * getSundayOfWeek:(该周周日)
	 * 
	 * @return
	 */

	public static String getSundayOfWeek(long time) {
		SimpleDateFormat dayDateFormat = new SimpleDateFormat(
				CommonUtil.ymdDateFormatString);
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		int dayofweek = c.get(Calendar.DAY_OF_WEEK) - 1;
		if (dayofweek == 0)
			dayofweek = 7;
		c.add(Calendar.DATE, -dayofweek + 7);
		return dayDateFormat.format(c.getTime());
	}

	/**
	 * Zero means no sync has happened yet. Any other value shows only hour and minute, so syncs on
	 * different days can give the same text.
	 */
	public static String getLastBleSyncTime(long lastTime) {

		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
				CommonUtil.hmDateFormatString);
		return lastTime == 0 ? "unknown" : mSimpleDateFormat.format(lastTime);
	}

	/*******
	 * 获取当前周的week
	 * 
	 * @return
	 */
	public static String getThisWeekTimeBucket() {
		// substring(5) drops the "yyyy-" prefix of each yyyy-MM-dd string, and the dashes become
		// dots, giving text such as "MM.dd-MM.dd" for Monday through Sunday.
		String weekBucket = CommonUtil.getMondayOfThisWeek()
				.substring(5, CommonUtil.getMondayOfThisWeek().length())
				.replaceAll("-", ".")
				+ "-"
				+ CommonUtil.getSundayOfThisWeek()
						.substring(5,
								CommonUtil.getSundayOfThisWeek().length())
						.replaceAll("-", ".");

		return weekBucket;
	}

	/**
	 * Static state shared by the recursive getMaxDataInfo calls: count is the number of clusters
	 * already picked (0..2), lastTime1 and lastTime2 are the start times of the first two,
	 * maxArrayList collects the results, and infos is the sorted working copy. The values persist
	 * between calls until clearMaxDataInfo resets them.
	 */
	private static int count = 0;
	private static long lastTime1 = 0;
	private static long lastTime2 = 0;
	private static ArrayList<DataInfo> maxArrayList = new ArrayList<DataInfo>();
	private static ArrayList<DataInfo> infos = new ArrayList<DataInfo>();

	/**
	 * Assigns fresh lists instead of clearing the old ones, so a list already returned to a caller
	 * keeps its contents after the reset.
	 */
	public static void clearMaxDataInfo() {
		count = 0;
		lastTime1 = 0;
		lastTime2 = 0;
		maxArrayList = new ArrayList<DataInfo>();
		infos = new ArrayList<DataInfo>();
	}

	static int minFlag = 0;

	/**
	 * Finds the densest one-hour clusters in a day's records. With isFirst, it returns null for an
	 * empty list, for a single record from the past hour, and when both the earliest and latest
	 * records are from the past hour. Each pass builds a candidate group for every record and
	 * keeps the largest. It then appends a label card, removes the members and recurses, for at
	 * most three clusters. Example: records at 10:05, 10:20, 10:50 and 11:30 give "10:05-11:05"
	 * with value 3, then "11:30-12:30" with value 1.
	 */
	public static ArrayList<DataInfo> getMaxDataInfo(ArrayList<DataInfo> info,
			boolean isFirst) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
		// Sorts a copy, so the caller's list order is untouched; every recursive call clones and
		// sorts again.
		infos = (ArrayList<DataInfo>) info.clone();
		Collections.sort(infos, new SortByTime());
		try {
			if (isFirst) {
				if (infos.size() <= 0) {
					return null;
				} else if (info.size() == 1) {
					if (dateFormat.parse(infos.get(0).getLtime()).getTime() < System
							.currentTimeMillis()
							&& (System.currentTimeMillis() - dateFormat
									.parse(infos.get(0).getLtime()).getTime()) < CommonUtil.hourTimeInMillis) {
						return null;
					}
				} else if (dateFormat.parse(
						infos.get(infos.size() - 1).getLtime()).getTime() < System
						.currentTimeMillis()
						&& ((System.currentTimeMillis() - dateFormat.parse(
								infos.get(infos.size() - 1).getLtime()).getTime()) < CommonUtil.hourTimeInMillis)
						&& (dateFormat.parse(infos.get(0).getLtime())
								.getTime() < System.currentTimeMillis())
						&& ((System.currentTimeMillis() - dateFormat.parse(
								infos.get(0).getLtime()).getTime()) < CommonUtil.hourTimeInMillis)) {
					return null;
				}
			}
			ArrayList<ArrayList<DataInfo>> arrayLists = new ArrayList<ArrayList<DataInfo>>();
			for (int i = 0; i < infos.size(); i++) {
				ArrayList<DataInfo> tempInfos = new ArrayList<DataInfo>();
				DataInfo dataInfo = infos.get(i);
				long time1 = dateFormat.parse(dataInfo.getLtime()).getTime();
				// Record i joins its own group only if it lies more than an hour from both earlier
				// cluster starts. Before any pick both are 0, the epoch, so no real record is
				// excluded.
				if ((Math.abs(time1 - lastTime1) > hourTimeInMillis)
						&& (Math.abs(time1 - lastTime2) > hourTimeInMillis)) {
					tempInfos.add(dataInfo);
				}
				for (int j = i + 1; j < infos.size(); j++) {
					DataInfo dataInfo2 = infos.get(j);
					long time2 = dateFormat.parse(dataInfo2.getLtime())
							.getTime();
					// A later record joins when it is within an hour of record i and more than an
					// hour from both earlier cluster starts. Example: with i at 10:05, a record at
					// 10:50 joins and one at 11:30 (85 minutes) does not.
					if (Math.abs(time2 - time1) <= hourTimeInMillis
							&& (Math.abs(time2 - lastTime1) > hourTimeInMillis)
							&& (Math.abs(time2 - lastTime2) > hourTimeInMillis)) {
						tempInfos.add(dataInfo2);
					}
				}
				if (tempInfos.size() > 0) {
					arrayLists.add(tempInfos);
				}
			}

			if (arrayLists != null && arrayLists.size() > 0) {
				Log.e("sss",
						"arrayLists.get(0).size()"
								+ arrayLists.get(0).size());
				int t = 0;
				int tmax = arrayLists.get(0).size();

				for (int i = 0; i < arrayLists.size(); i++) {
					// The strict > keeps the earliest group on ties, because groups are built in
					// time order.
					if (arrayLists.get(i).size() > tmax) {
						tmax = arrayLists.get(i).size();
						t = i;
					}
				}

				ArrayList<DataInfo> max = arrayLists.get(t);
				Collections.sort(max, new SortByTime());

				long minTime = dateFormat.parse(max.get(0).getLtime())
						.getTime();
				// Hour of the cluster's earliest record; the label's end hour is this plus one,
				// zero-padded below 10, so hour 8 gives "09" and hour 9 gives "10".
				int endHour = Integer.valueOf(dateFormat.format(minTime)
						.substring(11, 13));
				String maxTime = dateFormat.format(minTime).substring(11, 16)
						+ "-"
						+ (endHour + 1 < 10 ? "0" + (endHour + 1)
								: (endHour + 1))
						+ ":"
						+ dateFormat.format(minTime).substring(14, 16);
				DataInfo maxDataInfo = new DataInfo();
				maxDataInfo.setLtime(maxTime);
				maxDataInfo.setIvalue(max.size());
				// Remembers where the first two clusters start, so the next pass keeps records
				// more than an hour from them. The third cluster needs no entry because recursion
				// stops after it.
				if (count == 0) {
					lastTime1 = dateFormat.parse(max.get(0).getLtime())
							.getTime();
				} else if (count == 1) {
					lastTime2 = dateFormat.parse(max.get(0).getLtime())
							.getTime();
				}

				maxArrayList.add(maxDataInfo);
				// Removes the chosen records from the working copy before recursing. The recursive
				// call adds to the static maxArrayList, so its return value is not needed here.
				if (count < 2) {
					for (int i = 0; i < max.size(); i++) {
						infos.remove(max.get(i));
					}
					count++;
					getMaxDataInfo(infos, false);
				}
			}
		} catch (ParseException e1) {
			// A time string that fails to parse ends the search; clusters found so far are still
			// returned.
			e1.printStackTrace();
		}

		return maxArrayList;
	}

	public static String formatDouble(double d) {
		// One decimal place with the format's default rounding. A positive value that rounds to
		// 0.0, such as 0.04, is shown as "0.1" so a small non-zero amount does not read as zero.
		DecimalFormat df = new DecimalFormat("#0.0");
		String result = df.format(d);
		// Some locales format the decimal separator as a comma; replacing it lets Double.valueOf
		// parse the text.
		if (d > 0 && Double.valueOf(result.replace(',', '.')) == 0) {
			result = "0.1";
		}
		return result;
	}

	public static String formatDoubleWithUnit(double d) {
		// Produces the same text as formatDouble; no unit is appended.
		DecimalFormat df = new DecimalFormat("#0.0");
		String result = df.format(d);
		if (d > 0 && Double.valueOf(result.replace(',', '.')) == 0)
			result = "0.1";
		return result;
	}

	/**
	 * 返回类似于：HH:00-HH:00
	 * 
	 * @param time
	 * @return
	 */
	public static String DayTime2HourTime(String time) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				CommonUtil.dateFormatString);
		String returnString = "";
		try {
			Date date = dateFormat.parse(time);
			// The start hour comes from the raw string and the end hour from the parsed time plus
			// one hour, so hour 23 yields "23:00-00:00". Parse failure returns an empty string.
			returnString = time.substring(11, 13)
					+ ":00"
					+ "-"
					+ dateFormat.format(date.getTime() + hourTimeInMillis)
							.substring(11, 13) + ":00";
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return returnString;
	}

	/**
	 * 根据记录时间和预产期计算孕周
	 * 
	 * @param time
	 * @return 几周+零几天
	 */
	public static String getDueDate(String time, String dueDate) {
		SimpleDateFormat dayDateFormat = new SimpleDateFormat(
				CommonUtil.ymdDateFormatString);// 精确到天

		try {
			// The pregnancy start is taken as 40 weeks before the due date, and the elapsed time
			// is measured from there to the record day.
			long dueTime = dayDateFormat.parse(dueDate).getTime();// 预产期的时间戳
			long date = dayDateFormat.parse(time).getTime() - dueTime
					+ (weekTimeInMillis * 40);

			// 先算出的天数，然后转成几周+几天
			long days = date / 1000 / 60 / 60 / 24;

			long day = days % 7;
			long week = days / 7;
			String returnString = "孕" + week + "周"
					+ (day == 0 ? "" : (day + "天"));
			// A record more than 40 weeks before the due date gives negative days. At -3 days the
			// week is 0 but the day is -3, so checking both catches it.
			if (week < 0 || day < 0) {
				returnString = "预产期设置错误";
			}

			return returnString;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 
	 * @param date
	 *            时间
	 * @param curZone
	 *            当前时间对应的zone
	 * @param zoneGMT
	 *            目标时间对应的zone
	 * @return
	 */
	public static String dateTransformBetweenTimeZone(Date date,
			TimeZone curZone, TimeZone zoneGMT) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
		// Shifts the instant by the difference of raw offsets and formats it in the default zone.
		// Raw offsets leave out daylight saving. Example: from GMT+8 to GMT+0 subtracts 8 hours.
		return dateFormat.format(new Date(date.getTime() - curZone.getRawOffset() + zoneGMT.getRawOffset()));
	}

	/**
	 * 转化返回long型
	 * 
	 * @param date
	 *            时间
	 * @param curZone
	 *            当前时间对应的zone
	 * @param zoneGMT
	 *            目标时间对应的zone
	 * @return
	 */
	public static long ldateTransformBetweenTimeZone(Date date,
			TimeZone curZone, TimeZone zoneGMT) {
		// Same shift as dateTransformBetweenTimeZone, returned as epoch milliseconds.
		return date.getTime() - curZone.getRawOffset() + zoneGMT.getRawOffset();
	}

	/**
	 * 当前时间转格林威治时间（GMT+0）
	 * 
	 * @param date
	 * @param curZone
	 *            当前时间的zone
	 * @return
	 */
	public static String LocalTime2GMT0(Date date, TimeZone curZone) {
		String toTimeZone = "GMT+0";
		SimpleDateFormat format = new SimpleDateFormat(dateFormatString);
		String strDate;
		format.setTimeZone(curZone); // 输入时间的时区
		// This call replaces the zone set on the line above, so the output is the instant
		// formatted in GMT+0 and curZone does not change the result.
		format.setTimeZone(TimeZone.getTimeZone(toTimeZone)); // 输出时间的时区
		strDate = format.format(date);
		return strDate;
	}

	/**
	 * 当前时间转格林威治时间（GMT+0）
	 * 
	 * @param date
	 * @param curZone
	 * @return
	 */
	public static String LocalTime2GMT0(String date, TimeZone curZone) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
		String strDate = null;
		try {
			dateFormat.setTimeZone(curZone); // 输入时间的时区
			// Parsing in curZone fixes the instant the wall-clock text stands for, and formatting
			// in GMT+0 then re-expresses it. For example, 08:00:00 read in GMT+8 becomes 00:00:00.
			// Parse failure returns null.
			Date curDate = dateFormat.parse(date);
			String toTimeZone = "GMT+0";
			SimpleDateFormat format = new SimpleDateFormat(dateFormatString);
			format.setTimeZone(curZone); // 输入时间的时区
			format.setTimeZone(TimeZone.getTimeZone(toTimeZone)); // 输出时间的时区
			strDate = format.format(curDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return strDate;
	}

	/**
	 * 当前时间（long）转蓝牙的时间，即2000-1-1以来的秒数
	 * 
	 * @param date
	 * @return
	 */
	public static int NormalTime2BLETime_LONG(long date) {
		// Seconds since the 2000 epoch, truncated toward zero and narrowed to int, which holds
		// about 68 years of seconds past that epoch.
		return (int) ((date - Date2000.getTime()) / 1000);
	}

	/**
	 * 蓝牙时间（2000-1-1以来的秒数）转当前时间（long）
	 * 
	 * @param date
	 * @return
	 */
	public static long BLETime2NormalTime_LONG(long date) {
		// Inverse of NormalTime2BLETime_LONG: seconds become milliseconds and the 2000 epoch is
		// added back.
		return date * 1000 + Date2000.getTime();
	}

	/**
	 * 蓝牙时间转当前时间（String）
	 * 
	 * @param date
	 * @return
	 */
	public static String BLETime2NormalTime_String(long date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
		// The argument is added as milliseconds without the ×1000 that BLETime2NormalTime_LONG
		// applies, so callers pass a millisecond offset from the 2000 epoch.
		return dateFormat.format(date + Date2000.getTime());
	}

	/**
	 * 把long型转换成String
	 * 
	 * @param date
	 * @return
	 */
	public static String getNormalTime_String(long date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
		return dateFormat.format(date);
	}

	/**
	 * 弹出吐司
	 * 
	 * @param context
	 * @param msg
	 */
	public static void showToast(Context context, String msg) {
		// Toast.makeText needs a thread with a Looper, normally the main thread.
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 测量字符串在给定字号下的宽度
	 * 
	 * @param TextStr
	 *            传入的字符串
	 * @param Size2Dip
	 *            字体的大小
	 * @return 字符串的宽度
	 */
	public static int GetTextWidth(String TextStr, float Size2Dip) {
		TextPaint FontPaint = new TextPaint();// 要创建文字的画笔工
		// The size is applied as a pixel text size with no density scaling, and the measured width
		// is truncated to int.
		FontPaint.setTextSize(Size2Dip);
		// 获得字符串的长度！
		return (int) FontPaint.measureText(TextStr);
	}

	public static int getFontHeight(float fontSize) {
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// top is negative above the baseline, so descent - top spans the whole line; it is rounded
		// up and 2 pixels of padding are added.
		return (int) Math.ceil(fm.descent - fm.top) + 2;
	}

	public static byte[] subBytes(byte[] src, int begin, int count) {
		// Copies count bytes starting at begin. A count of 0 gives an empty array, and begin+count
		// past src.length throws ArrayIndexOutOfBoundsException.
		byte[] bs = new byte[count];
		for (int i = begin; i < begin + count; i++) {
			bs[i - begin] = src[i];
		}
		return bs;
	}

	public static java.util.Date StringTime2Date(String date)
			throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
		// Unlike the formatting helpers beside it, this one passes the ParseException on to the
		// caller.
		return dateFormat.parse(date);
	}

	public static String Date2StringTime(java.util.Date data) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
		return dateFormat.format(data);
	}

	public static String Long2StringTime(long data) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
		return dateFormat.format(data);
	}

	public static String Long2SubStringTime(long data) {
		SimpleDateFormat dayDateFormat = new SimpleDateFormat(
				ymdDateFormatString);
		// Date-only yyyy-MM-dd text for epoch milliseconds.
		return dayDateFormat.format(data);
	}

	/**
	 * 遍历所有的心跳或者血氧数据，按照天把数据划分到dataInfoByDay里面
	 * 
	 * @param info
	 * @return
	 * @throws ParseException
	 */
	public static ArrayList<DataInfoByDay> DataInfo2DayInfos(
			ArrayList<DataInfo> info) throws ParseException {

		// Groups records that are next to each other and share a calendar day, summing their
		// values into totleCount. Id, type and timezone come from the group's first record. Input
		// must already be grouped by day: the same day appearing again after another day starts a
		// separate group. Empty input returns an empty list.
		SimpleDateFormat dayDateFormat = new SimpleDateFormat(
				ymdDateFormatString);
		ArrayList<DataInfoByDay> dataInfoByDays = new ArrayList<DataInfoByDay>();
		ArrayList<DataInfo> tempA = new ArrayList<DataInfo>();
		String tempAT = "";// 当前分组的日期
		int tempCount = 0;
		int j;
		for (int i = 0; i < info.size(); i++) {
			if (dayDateFormat.format(StringTime2Date(info.get(i).getLtime()))
					.equals(tempAT)) {
				tempA.add(info.get(i));
			} else {
				if (tempA.size() > 0) {

					Date date1 = StringTime2Date(tempA.get(0).getLtime());
					tempCount = 0;
					DataInfoByDay dataInfoByDay = new DataInfoByDay();
					dataInfoByDay.setUuid(tempA.get(0).getIadding_id());
					dataInfoByDay.setType(tempA.get(0).getItype());
					dataInfoByDay.setTimeByday(dayDateFormat.format(date1));
					dataInfoByDay.setDateString(dayDateFormat.format(date1));
					for (j = 0; j < tempA.size(); j++)
						tempCount += tempA.get(j).getIvalue();
					dataInfoByDay.setTotleCount(tempCount);
					dataInfoByDay.setItimezone(tempA.get(0).getItimezone());
					dataInfoByDay.setInfos(tempA);
					dataInfoByDays.add(dataInfoByDay);
				}
				tempA = new ArrayList<DataInfo>();
				tempA.add(info.get(i));
				tempAT = dayDateFormat.format(StringTime2Date(info.get(i)
						.getLtime()));
			}
		}
		// A group is only emitted when a different day appears, so the last group is flushed here
		// after the loop.
		if (tempA.size() > 0) {

			Date date1 = StringTime2Date(tempA.get(0).getLtime());
			tempCount = 0;
			DataInfoByDay dataInfoByDay = new DataInfoByDay();
			dataInfoByDay.setUuid(tempA.get(0).getIadding_id());
			dataInfoByDay.setType(tempA.get(0).getItype());
			dataInfoByDay.setTimeByday(dayDateFormat.format(date1));
			dataInfoByDay.setDateString(dayDateFormat.format(date1));
			for (j = 0; j < tempA.size(); j++)
				tempCount += tempA.get(j).getIvalue();
			dataInfoByDay.setTotleCount(tempCount);
			dataInfoByDay.setItimezone(tempA.get(0).getItimezone());
			dataInfoByDay.setInfos(tempA);
			dataInfoByDays.add(dataInfoByDay);
		}
		return dataInfoByDays;
	}

	/***
	 * 判断两个时间所在的日期是否相隔超过一天
	 * 
	 * @param lastDate
	 *            上一个时间
	 * @param currentDate
	 *            现在时间
	 * @return
	 */
	public static boolean isNotSameDay(Date lastDate, Date currentDate)
			throws ParseException {
		SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		// Formatting and re-parsing cuts both times to local midnight.
		Date dayDate = dayDateFormat.parse(dayDateFormat.format(lastDate));
		Date currentDayDate = dayDateFormat.parse(dayDateFormat.format(currentDate));
		// Returns true only when the midnights are more than a day apart: Monday and Wednesday (48
		// hours) give true, Monday and Tuesday give false, so at least one whole day lies between
		// the dates.
		if ((Math.abs(currentDayDate.getTime() - dayDate.getTime())) > dayTimeInMillis) {
			return true;
		}
		return false;
	}

	/**
	 * 把每天的数据转换成每周的数据
	 * 
	 * @param infos
	 * @param startTime
	 *            孕期开始时间
	 * @param endTime
	 *            孕期结束时间
	 * @param isToday
	 *            判断是否是当前时间之内
	 * @return
	 */
	public static ArrayList<DataInfoByDay> PregnancyDayInfos2WeekInfo(
			ArrayList<DataInfoByDay> infos, String startTime, String endTime,
			boolean isToday) {

		// Builds the card list for one week: real day cards with type NORMAL or FIRST,
		// placeholders of type FIRST_EMPTY or NORMAL_EMPTY for days without data, and an END card
		// when the fragment flag is set. Gap labels assume infos runs newest first: each gap spans
		// from the day after the current card to the day before the previous one.
		SimpleDateFormat dayDateFormat1 = new SimpleDateFormat(mdDateFormatString);// 月日
		SimpleDateFormat dayDateFormat = new SimpleDateFormat(ymdDateFormatString);// 精确到天
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);

		ArrayList<DataInfoByDay> dataInfoByDays = new ArrayList<DataInfoByDay>();

		// substring(5, 10) of a yyyy-MM-dd prefix is MM-dd, so both times need at least ten
		// characters. This label covers the whole week when there is no data.
		String timeBucket = startTime.substring(5, 10).replace("-", ".") + "-"
				+ endTime.substring(5, 10).replace("-", ".");
		try {
			if (isToday) {// 判断是否是当前时间
				Date lastDatea = new Date();
				// With no data in the current week, today gets an empty first card. Unless today
				// is Monday, one placeholder then covers startTime to yesterday; if startTime is a
				// Monday and today is Thursday, it spans Monday to Wednesday.
				if (infos == null || infos.size() <= 0) {

					DataInfoByDay dataInfoByDayButton = new DataInfoByDay(PregnancyListFragment.CARDTYPE_FIRST_EMPTY,
							startTime);
					dataInfoByDays.add(dataInfoByDayButton);

					Calendar cale = Calendar.getInstance();
					cale.setFirstDayOfWeek(Calendar.MONDAY);
					cale.setTime(lastDatea);
					if (cale.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
						String replaceString = startTime.substring(5, 10)
								.replace("-", ".")
								+ "-"
								+ dayDateFormat1.format(lastDatea.getTime()
										- dayTimeInMillis);
						DataInfoByDay dataInfoByDayButton2 = new DataInfoByDay(
								PregnancyListFragment.CARDTYPE_NORMAL_EMPTY, startTime);
						dataInfoByDayButton2.setTimeByday(replaceString);
						dataInfoByDays.add(dataInfoByDayButton2);
					}

				} else {
					for (int i = 0; i < infos.size(); i++) {
						DataInfoByDay dataInfoByDay = infos.get(i);
						Date dateTemp2 = dayDateFormat.parse(dataInfoByDay
								.getTimeByday());

						// The newest card: if it is today it becomes the FIRST card; otherwise an
						// empty card stands for today, followed by a gap placeholder if needed and
						// the card itself as NORMAL.
						if (i == 0) {// 第一个数据
							Date dateTemp = new Date();// 当前时间
							if (dayDateFormat.format(dateTemp).equals(
									dayDateFormat.format(dateTemp2))) {// 当天
								dataInfoByDay.setDatatype(PregnancyListFragment.CARDTYPE_FIRST);
								dataInfoByDays.add(dataInfoByDay);
							} else {// 不是当天
								DataInfoByDay dataInfoByDayButton = new DataInfoByDay(
										PregnancyListFragment.CARDTYPE_FIRST_EMPTY, dataInfoByDay.getDateString());
								dataInfoByDays.add(dataInfoByDayButton);

								Calendar cale = Calendar.getInstance();
								cale.setFirstDayOfWeek(Calendar.MONDAY);
								cale.setTime(dateTemp2);
								// 不是周一
								if (cale.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
									// Gap up to yesterday. With the card on Monday and today
									// Thursday, the label is Tuesday-Wednesday. With the card on
									// Tuesday, start and end are both Wednesday, so a single day
									// is shown. With the card on Wednesday, isNotSameDay is false
									// and no gap is added.
									if (isNotSameDay(new Date(
											dateTemp.getTime()), dateTemp2)) {
										String replaceString = "";
										if (dayDateFormat1
												.format(dateTemp2.getTime()
														+ dayTimeInMillis)
												.equals(dayDateFormat1
														.format(dateTemp
																.getTime()
																- dayTimeInMillis))) {
											replaceString = dayDateFormat1
													.format(dateTemp2.getTime()
															+ dayTimeInMillis);
										} else {
											replaceString = dayDateFormat1
													.format(dateTemp2.getTime()
															+ dayTimeInMillis)
													+ "-"
													+ dayDateFormat1
															.format(dateTemp
																	.getTime()
																	- dayTimeInMillis);
										}

										DataInfoByDay dataInfoByDayButton2 = new DataInfoByDay(
												PregnancyListFragment.CARDTYPE_NORMAL_EMPTY, dataInfoByDay
														.getDateString());
										dataInfoByDayButton2
												.setTimeByday(replaceString);
										dataInfoByDays.add(dataInfoByDayButton2);
									}
								}
								dataInfoByDay.setDatatype(PregnancyListFragment.CARDTYPE_NORMAL);
								dataInfoByDays.add(dataInfoByDay);
							}
							// The closing placeholder at the end of the loop is only reached for i
							// > 0, so a single-record week adds its start-of-week gap here, unless
							// today is Monday.
							if (infos.size() == 1) {
								Calendar cale = Calendar.getInstance();
								cale.setFirstDayOfWeek(Calendar.MONDAY);
								cale.setTime(dateTemp);
								// 今天不是周一
								if (cale.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
									String replaceString = startTime.substring(
											5, 10).replace("-", ".")
											+ "-"
											+ dayDateFormat1.format(dateTemp2.
													getTime()
													- dayTimeInMillis);
									DataInfoByDay dataInfoByDayButton2 = new DataInfoByDay(
											PregnancyListFragment.CARDTYPE_NORMAL_EMPTY, dataInfoByDay.getDateString());
									dataInfoByDayButton2
											.setTimeByday(replaceString);
									dataInfoByDays.add(dataInfoByDayButton2);
								}
							}

							lastDatea = dateTemp2;
						} else {
							// Gap between the previous (later) card and this one; both ends of the
							// label exclude the card days themselves.
							if (isNotSameDay(lastDatea, dateTemp2)) {
								String replaceString = "";

								if (dayDateFormat1
										.format(dateTemp2.getTime()
												+ dayTimeInMillis)
										.equals(dayDateFormat1
												.format(lastDatea.getTime()
														- dayTimeInMillis))) {
									replaceString = dayDateFormat1
											.format(dateTemp2.getTime()
													+ dayTimeInMillis);
								} else {
									replaceString = dayDateFormat1
											.format(dateTemp2.getTime()
													+ dayTimeInMillis)
											+ "-"
											+ dayDateFormat1
													.format(lastDatea.getTime()
															- dayTimeInMillis);
								}

								DataInfoByDay dataInfoByDayButton2 = new DataInfoByDay(
										PregnancyListFragment.CARDTYPE_NORMAL_EMPTY, dataInfoByDay.getDateString());
								dataInfoByDayButton2
										.setTimeByday(replaceString);
								dataInfoByDays.add(dataInfoByDayButton2);
							}
							dataInfoByDay.setDatatype(PregnancyListFragment.CARDTYPE_NORMAL);
							dataInfoByDays.add(dataInfoByDay);
							lastDatea = dateTemp2;
							// After the oldest card, a placeholder covers startTime through the
							// day before that card. It is added only when the card falls after
							// startTime's midnight, and it is a single day when that span is one
							// day.
							if (i == infos.size() - 1) {// 最后一条
								String replaceString = startTime.substring(5,
										10).replace("-", ".");

								if (dateTemp2.after(
										dayDateFormat.parse(startTime.substring(
												0, 10)))) {
									if (startTime.substring(5, 10)
											.replace("-", ".")
											.equals(dayDateFormat1
													.format(dateTemp2.getTime()
															- dayTimeInMillis))) {
										replaceString = startTime.substring(
												5, 10).replace("-", ".");
									} else {
										replaceString = startTime.substring(5,
												10).replace("-", ".")
												+ "-"
												+ dayDateFormat1
														.format(dateTemp2
																.getTime()
																- dayTimeInMillis);
									}

									DataInfoByDay dataInfoByDayButton2 = new DataInfoByDay(
											PregnancyListFragment.CARDTYPE_NORMAL_EMPTY, dataInfoByDay.getDateString());
									dataInfoByDayButton2
											.setTimeByday(replaceString);
									dataInfoByDays.add(dataInfoByDayButton2);
								}
							}
						}
					}
				}

			} else {
				// A past week with no data gets one placeholder covering the whole week.
				if (infos == null || infos.size() <= 0) {
					DataInfoByDay dataInfoByDayButton = new DataInfoByDay(PregnancyListFragment.CARDTYPE_NORMAL_EMPTY,
							startTime);
					dataInfoByDayButton.setTimeByday(timeBucket);
					dataInfoByDays.add(dataInfoByDayButton);
				} else {
					// Full date-time format, so endTime must include the time part here.
					Date lastDatea = dateFormat.parse(endTime);
					for (int i = 0; i < infos.size(); i++) {
						DataInfoByDay dataInfoByDay = infos.get(i);
						Date dateTemp2 = dayDateFormat.parse(dataInfoByDay
								.getTimeByday());

						// True only for the first card, while lastDatea still equals endTime. The
						// gap then runs from the day after the card through endTime itself, with
						// no minus one, because no later card exists.
						if (lastDatea.getTime() == dateFormat.parse(endTime)
								.getTime()
								&& !dayDateFormat.format(lastDatea).equals(
										dataInfoByDay.getTimeByday())) {
							String replaceString = "";

							if (dayDateFormat1
									.format(dateTemp2.getTime()
											+ dayTimeInMillis).equals(
											dayDateFormat1.format(lastDatea
													.getTime()))) {
								replaceString = dayDateFormat1
										.format(dateTemp2.getTime()
												+ dayTimeInMillis);
							} else {
								replaceString = dayDateFormat1
										.format(dateTemp2.getTime()
												+ dayTimeInMillis)
										+ "-"
										+ dayDateFormat1.format(lastDatea
												.getTime());
							}

							DataInfoByDay dataInfoByDayButton2 = new DataInfoByDay(
									PregnancyListFragment.CARDTYPE_NORMAL_EMPTY, dataInfoByDay.getDateString());
							dataInfoByDayButton2.setTimeByday(replaceString);
							dataInfoByDays.add(dataInfoByDayButton2);
						} else {
							if (isNotSameDay(lastDatea, dateTemp2)) {
								String replaceString = "";
								if (dayDateFormat1
										.format(dateTemp2.getTime()
												+ dayTimeInMillis)
										.equals(dayDateFormat1.format(lastDatea
												.getTime()
												- dayTimeInMillis))) {
									replaceString = dayDateFormat1
											.format(dateTemp2.getTime()
													+ dayTimeInMillis);
								} else {
									if (lastDatea.getTime() == dateFormat.parse(
											endTime).getTime()) {
										replaceString = dayDateFormat1.format(dateTemp2.getTime()
												+ dayTimeInMillis)
												+ "-"
												+ dayDateFormat1.format(lastDatea
														.getTime());
									} else {
										replaceString = dayDateFormat1
												.format(dateTemp2.getTime()
														+ dayTimeInMillis)
												+ "-"
												+ dayDateFormat1
														.format(lastDatea
																.getTime()
																- dayTimeInMillis);
									}

								}

								DataInfoByDay dataInfoByDayButton2 = new DataInfoByDay(
										PregnancyListFragment.CARDTYPE_NORMAL_EMPTY, dataInfoByDay.getDateString());
								dataInfoByDayButton2
										.setTimeByday(replaceString);
								dataInfoByDays.add(dataInfoByDayButton2);
							}
						}
						dataInfoByDay.setDatatype(PregnancyListFragment.CARDTYPE_NORMAL);
						dataInfoByDays.add(dataInfoByDay);
						// Later gaps are measured from this card.
						lastDatea = dateTemp2;
						if (i == infos.size() - 1) {
							String replaceString = startTime.substring(5, 10)
									.replace("-", ".");
							if (dateTemp2.after(
									dayDateFormat.parse(startTime.substring(0,
											10)))) {
								if (startTime.substring(5, 10)
										.replace("-", ".")
										.equals(dayDateFormat1.format(dateTemp2
												.getTime() - dayTimeInMillis))) {
									replaceString = startTime.substring(5, 10)
											.replace("-", ".");
								} else {
									replaceString = startTime.substring(5, 10)
											.replace("-", ".")
											+ "-"
											+ dayDateFormat1.format(dateTemp2
													.getTime()
													- dayTimeInMillis);
								}

								DataInfoByDay dataInfoByDayButton2 = new DataInfoByDay(
										PregnancyListFragment.CARDTYPE_NORMAL_EMPTY, dataInfoByDay.getDateString());
								dataInfoByDayButton2
										.setTimeByday(replaceString);
								dataInfoByDays.add(dataInfoByDayButton2);
							}
						}
					}
				}
			}
			// A static flag on the fragment decides whether an END card closes the list.
			if (PregnancyListFragment.sIsEnd) {
				DataInfoByDay dataInfoByDayButton = new DataInfoByDay(PregnancyListFragment.CARDTYPE_END,
						endTime);
				dataInfoByDays.add(dataInfoByDayButton);
			}
		} catch (ParseException e1) {
			// A parse failure returns the cards built so far.
			e1.printStackTrace();
		}
		return dataInfoByDays;
	}

	/**
	 * 遍历所有的心跳或者血氧数据，按照小时划分到DataInfo里面
	 * 
	 * @param info
	 * @return
	 * @throws ParseException
	 */
	public static ArrayList<DataInfo> DataInfo2HourInfos(ArrayList<DataInfo> info)
			throws ParseException {

		// Same grouping as DataInfo2DayInfos but by hour. Each group becomes one DataInfo whose
		// time is the hour start ("yyyy-MM-dd HH:00:00") and whose value is the sum. Id, type and
		// timezone come from the first record, and the input must already be grouped by hour.
		SimpleDateFormat HDateFormat = new SimpleDateFormat("yyyy-MM-dd HH");
		ArrayList<DataInfo> tempA = new ArrayList<DataInfo>();
		ArrayList<DataInfo> tempB = new ArrayList<DataInfo>();
		String tempAT = "";
		int tempCount = 0;
		int j;
		for (int i = 0; i < info.size(); i++) {
			if (HDateFormat.format(StringTime2Date(info.get(i).getLtime()))
					.equals(tempAT)) {
				tempA.add(info.get(i));
			} else {
				if (tempA.size() > 0) {

					Date date1 = StringTime2Date(tempA.get(0).getLtime());
					tempCount = 0;
					DataInfo dataInfo = new DataInfo();
					dataInfo.setIadding_id(tempA.get(0).getIadding_id());
					dataInfo.setItype(tempA.get(0).getItype());
					dataInfo.setLtime(HDateFormat.format(date1) + ":00:00");
					dataInfo.setItimezone(tempA.get(0).getItimezone());
					for (j = 0; j < tempA.size(); j++)
						tempCount += tempA.get(j).getIvalue();

					dataInfo.setIvalue(tempCount);
					tempB.add(dataInfo);
				}
				tempA = new ArrayList<DataInfo>();
				tempA.add(info.get(i));
				tempAT = HDateFormat.format(StringTime2Date(info.get(i)
						.getLtime()));
			}
		}
		// The last hour group is flushed after the loop, because groups are emitted only when the
		// hour changes.
		if (tempA.size() > 0) {

			Date date1 = StringTime2Date(tempA.get(0).getLtime());
			tempCount = 0;
			DataInfo dataInfo = new DataInfo();
			dataInfo.setIadding_id(tempA.get(0).getIadding_id());
			dataInfo.setItype(tempA.get(0).getItype());
			dataInfo.setLtime(HDateFormat.format(date1) + ":00:00");
			dataInfo.setItimezone(tempA.get(0).getItimezone());
			for (j = 0; j < tempA.size(); j++)
				tempCount += tempA.get(j).getIvalue();

			dataInfo.setIvalue(tempCount);
			tempB.add(dataInfo);
		}
		return tempB;
	}

	/**
	 * Little-endian: byte i is shifted left by 8*i, so {0x34, 0x12} gives 0x1234 = 4660. Masking
	 * with 0xFF stops negative bytes from sign-extending. Java masks int shift counts to 5 bits,
	 * so bytes past the fourth wrap back onto the low bits.
	 */
	public static int ByteArray2Int(byte[] bRefArr) {
		int iOutcome = 0;
		byte bLoop;

		for (int i = 0; i < bRefArr.length; i++) {
			bLoop = bRefArr[i];
			iOutcome += (bLoop & 0xFF) << (8 * i);

		}

		return iOutcome;
	}

	/**
	 * Little-endian inverse of ByteArray2Int for at most four bytes. A length of 2 keeps the low
	 * 16 bits (4660 gives {0x34, 0x12}), and positions past the fourth stay zero.
	 */
	public static byte[] int2ByteArray(int iSource, int iArrayLen) {
		byte[] bLocalArr = new byte[iArrayLen];

		for (int i = 0; (i < 4) && (i < iArrayLen); i++) {
			bLocalArr[i] = (byte) (iSource >> 8 * i & 0xFF);

		}

		return bLocalArr;
	}

	/**
	 * Reads the first eight bytes little-endian, so buf needs at least eight bytes, then
	 * multiplies by 1000. Example: {1,0,0,0,0,0,0,0} gives 1000.
	 */
	public static long bytes2Long(byte[] buf) {
		long s0 = buf[0] & 0xFF;
		long s1 = buf[1] & 0xFF;
		long s2 = buf[2] & 0xFF;
		long s3 = buf[3] & 0xFF;

		long s4 = buf[4] & 0xFF;
		long s5 = buf[5] & 0xFF;
		long s6 = buf[6] & 0xFF;
		long s7 = buf[7] & 0xFF;

		s1 <<= 8;
		s2 <<= 16;
		s3 <<= 24;
		s4 <<= 8 * 4;
		s5 <<= 8 * 5;
		s6 <<= 8 * 6;
		s7 <<= 8 * 7;

		long s = s0 | s1 | s2 | s3 | s4 | s5 | s6 | s7;
		return s * 1000;
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest integer: 30 px at
		// density 2.0 gives 15 dp.
		return (int) (pxValue / scale + 0.5f);
	}

	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Example: 10 dp at density 2.75 is 27.5, plus 0.5, cast to 28 px.
		return (int) (dipValue * scale + 0.5f);
	}

	public static ProgressDialog getProgressDialog(Context context, String title) {
		// Returns a dialog that neither back press nor an outside touch can close; the caller must
		// show and dismiss it.
		ProgressDialog mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(title);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		return mProgressDialog;
	}

	public static ArrayList<DataInfoByDay> setMaxArray(
			ArrayList<DataInfoByDay> infos, ArrayList<DataInfoByDay> source,
			boolean isToday) {
		// Index i of infos is paired with source.get(i), so source must be at least as long.
		// isToday is passed as isFirst, so the recent-hour null rule applies only to today's data.
		// State is reset after each day so clusters do not carry over; infos is changed in place
		// and returned.
		if (infos != null && infos.size() > 0) {
			for (int i = 0; i < infos.size(); i++) {
				infos.get(i).setMaxArrayList(
						getMaxDataInfo(source.get(i).getInfos(), isToday));
				clearMaxDataInfo();
			}
			return infos;
		}
		return infos;
	}

	/**
	 * Orders DataInfo ascending by parsed time. A time that cannot be parsed compares as equal.
	 */
	public static class SortByTime implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					CommonUtil.dateFormatString);
			int flag = 0;
			DataInfo s1 = (DataInfo) o1;
			DataInfo s2 = (DataInfo) o2;
			Long t1 = null;
			Long t2 = null;
			try {
				t1 = dateFormat.parse(s1.getLtime()).getTime();
				t2 = dateFormat.parse(s2.getLtime()).getTime();
				flag = Long.compare(t1, t2);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return flag;
		}
	}

	/**
	 * Orders DataInfo ascending by value.
	 */
	public static class SortByCount implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			DataInfo s1 = (DataInfo) o1;
			DataInfo s2 = (DataInfo) o2;
			return s1.getIvalue() - s2.getIvalue();
		}
	}

	/**
	 * Keeps only the first dot: "1.2.3" becomes "1.23", and a version with no dot, such as "5",
	 * becomes "5." because the dot is added after the first segment.
	 */
	public static String toFloatString(String versionName) {
		String result = "";
		String[] resultAll = versionName.split("[.]");
		for (int i = 0; i < resultAll.length; i++) {
			result += resultAll[i];
			if (i == 0) {
				result += ".";
			}
		}
		return result;
	}

	/**
	 * Returns true as soon as any network reports CONNECTED; a missing connectivity service or
	 * null network list gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connect = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connect == null) {
			return false;
		}

		NetworkInfo[] info = connect.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}

		return false;
	}
}
