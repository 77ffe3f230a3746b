/*
 * Keeps watch readings (datainfo), account rows (userinfo) and weekly goals (goalinfo) in one
 * SQLite database, reached through a shared DataBaseUtil instance. Each method that touches a
 * table locks on dbOpenHelper and reopens the db handle if an earlier call closed it. It then
 * works inside a transaction and closes the handle in finally, so no connection stays open between
 * calls. Reading times are stored as GMT+0 text and readers convert them to the device time zone.
 * The week builders turn a local date range into GMT+0 bounds, group rows by day through
 * CommonUtil and shape display rows, while account updates mostly address the row whose islogin is
 * 1.
 */
package com.selvebex.blewatch.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.views.ShapingListFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DataBaseUtil{
	/**
	 * Process-wide singleton. getInstance rebuilds it only when it is missing or its helper
	 * reports no Context, while newInstance replaces it on every call with a non-null Context.
	 */
	private static DataBaseUtil instance = null;
	/**
	 * Handle shared by all methods. Each method closes it at its end, so the isOpen check at the
	 * start of the next method reopens it.
	 */
	private SQLiteDatabase db;
	/**
	 * Also the lock object every database method synchronizes on. Because newInstance swaps in a
	 * new helper, calls made through an older instance lock a different object and are not
	 * serialized against calls on the new one.
	 */
	private DataBaseOpenHelper dbOpenHelper;
	private final String TAG = "DataBaseUtil";
	
	/**
	 * Only builds the helper. No database is opened until the first method needs one.
	 */
	private DataBaseUtil(Context context) {
		dbOpenHelper = new DataBaseOpenHelper(context);
	}

	/**
	 * When an instance already exists with a live Context, the argument is ignored and the first
	 * caller's Context stays in use.
	 */
	public static DataBaseUtil getInstance(Context context) {
		if(instance==null || instance.getContext()==null){
			instance = new DataBaseUtil(context);
		}
		return instance;
	}

	/**
	 * A null Context returns null and leaves the current instance untouched.
	 */
	public static DataBaseUtil newInstance(Context context){
		if(context!=null){
			instance = new DataBaseUtil(context);
			return instance;
		}else{
			return null;
		}
	}
	
	/**
	 * Delegates to the helper. getInstance treats a null result here as the signal to rebuild.
	 */
	public Context getContext(){
		if(dbOpenHelper!=null){
			return dbOpenHelper.getContext();
		}else{
			return null;
		}
	}

	/**
	 * Writes one reading, deduplicated by iadding_id and ltime. A type 1 row is inserted only if
	 * no type 1 row exists for that pair. Other types are inserted when absent, and otherwise
	 * their ivalue is overwritten by the new value. addDataInfo differs only in adding to the
	 * stored value instead.
	 */
	public void addDataInfoSync(DataInfo newDataInfo) {
		// 添加一条DataInfo到数据库
		synchronized (dbOpenHelper) {
			// The previous call closed the handle, so it is reopened before use.
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			if (newDataInfo.getItype() == 1) {
				try {
					db.beginTransaction();
					boolean hasRow = false;
					String sql1 = "select * from datainfo where iadding_id = ? and ltime = ? and itype = 1";
					db.execSQL(sql1);
					Cursor cursor = db.rawQuery(sql1,new String[] {String.valueOf(newDataInfo.getIadding_id()), newDataInfo.getLtime()});
					if (cursor.moveToNext()) {
						// Column 0 of select * is the table's first column. A non-null value there
						// marks the pair as already stored.
						if (cursor.getString(0)!=null) {
							hasRow = true;
						}
					}
					if (!hasRow) {
						String sql = "insert into datainfo("
								+ "iadding_id,itype,ivalue,itimezone,ltime"
								+ ")"
								+ "values(?,?,?,?,?)";
						db.execSQL(sql, new Object[] {
								newDataInfo.getIadding_id(),
								newDataInfo.getItype(),
								newDataInfo.getIvalue(),
								newDataInfo.getItimezone(),
								newDataInfo.getLtime() });
						// Success is marked only after the insert. When the row already exists, or
						// an exception skips this line, endTransaction rolls the transaction back.
						db.setTransactionSuccessful();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					db.endTransaction();
					// Closing here means every call pays for a reopen, and the next method's
					// isOpen check depends on that.
					db.close();
				}
			}else {
				try {
					db.beginTransaction();
					int count = 0;
					// Only type 2 rows are looked up, and the stored ivalue doubles as the
					// existence test. No row and a stored 0 both give count 0 and lead to an
					// insert.
					String sql1 = "select ivalue from datainfo where iadding_id = ? and ltime = ?  and itype = 2";
					db.execSQL(sql1);
					Cursor cursor = db.rawQuery(sql1,new String[] {String.valueOf(newDataInfo.getIadding_id()), newDataInfo.getLtime()});
					if (cursor.moveToNext()) {
						count = cursor.getInt(0);
					}
					if (count == 0) {
						Log.e("noCount", count+"---count");
						String sql = "insert into datainfo("
								+ "iadding_id,itype,ivalue,itimezone,ltime"
								+ ")"
								+ "values(?,?,?,?,?)";
						db.execSQL(sql, new Object[] {
								newDataInfo.getIadding_id(),
								newDataInfo.getItype(),
								newDataInfo.getIvalue(),
								newDataInfo.getItimezone(),
								newDataInfo.getLtime() });
						db.setTransactionSuccessful();
					}else {
						Log.e("hasCount", count+"---count");
						// The update has no itype condition, so it changes every row with this
						// iadding_id and ltime, whatever its type.
						String sql = "update datainfo set ivalue = ? where iadding_id = ? and ltime = ?";
						db.execSQL(sql, new Object[] { newDataInfo.getIvalue(),  newDataInfo.getIadding_id(),newDataInfo.getLtime()});
						db.setTransactionSuccessful();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					db.endTransaction();
					db.close();
				}
			}
		}
	}
	
	
	/**
	 * Same deduplication as addDataInfoSync, except that an existing non-type-1 reading is
	 * accumulated. A stored ivalue of 40 and a new ivalue of 25 leave 65 in the row.
	 */
	public void addDataInfo(DataInfo newDataInfo) {
		// 添加一条DataInfo到数据库，已有记录时累加ivalue
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			if (newDataInfo.getItype() == 1) {
				try {
					db.beginTransaction();
					boolean hasRow = false;
					String sql1 = "select * from datainfo where iadding_id = ? and ltime = ? and itype = 1";
					db.execSQL(sql1);
					Cursor cursor = db.rawQuery(sql1,new String[] {String.valueOf(newDataInfo.getIadding_id()), newDataInfo.getLtime()});
					if (cursor.moveToNext()) {
						if (cursor.getString(0)!=null) {
							hasRow = true;
						}
					}
					if (!hasRow) {
						String sql = "insert into datainfo("
								+ "iadding_id,itype,ivalue,itimezone,ltime"
								+ ")"
								+ "values(?,?,?,?,?)";
						db.execSQL(sql, new Object[] {
								newDataInfo.getIadding_id(),
								newDataInfo.getItype(),
								newDataInfo.getIvalue(),
								newDataInfo.getItimezone(),
								newDataInfo.getLtime() });
						db.setTransactionSuccessful();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					db.endTransaction();
					db.close();
				}
			}else {
				try {
					db.beginTransaction();
					int count = 0;
					String sql1 = "select ivalue from datainfo where iadding_id = ? and ltime = ?  and itype = 2";
					db.execSQL(sql1);
					Cursor cursor = db.rawQuery(sql1,new String[] {String.valueOf(newDataInfo.getIadding_id()), newDataInfo.getLtime()});
					if (cursor.moveToNext()) {
						count = cursor.getInt(0);
					}
					if (count == 0) {
						Log.e("noCount", count+"---count");
						String sql = "insert into datainfo("
								+ "iadding_id,itype,ivalue,itimezone,ltime"
								+ ")"
								+ "values(?,?,?,?,?)";
						db.execSQL(sql, new Object[] {
								newDataInfo.getIadding_id(),
								newDataInfo.getItype(),
								newDataInfo.getIvalue(),
								newDataInfo.getItimezone(),
								newDataInfo.getLtime() });
						db.setTransactionSuccessful();
					}else {
						Log.e("hasCount", count+"---count");
						String sql = "update datainfo set ivalue = ? where iadding_id = ? and ltime = ?";
						// count holds the stored ivalue read above, so the sum is written back. A
						// stored 0 still leads to a fresh insert rather than an update.
						db.execSQL(sql, new Object[] { newDataInfo.getIvalue() + count, newDataInfo.getIadding_id(),newDataInfo.getLtime()});
						db.setTransactionSuccessful();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					db.endTransaction();
					db.close();
				}
			}
		}
	}
	
	/**
	 * Private existence check for iadding_id and ltime across all types. It returns true when the
	 * first row's first column is non-null.
	 */
	private Boolean IshasData(Integer uid,String time){
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			boolean hasRow = false;
			
			db.beginTransaction();	
			String sql = "select * from datainfo where iadding_id = ? and ltime = ?";
			
			db.execSQL(sql);
			Cursor cursor = db.rawQuery(sql,new String[] {
					String.valueOf(uid), time });
			try {
				if (cursor.moveToNext()) {
					if (cursor.getString(0)!=null) {
						hasRow = true;
					}
				}
				// The transaction only wraps a read, so marking it successful commits nothing.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				db.endTransaction();
				db.close();
			}
			return hasRow;
		}
	}

	/**
	 * Returns the readings of one user and type whose ltime lies between startime and endtime,
	 * both ends included, grouped first into hours and then into days by CommonUtil. The bounds
	 * are compared with the stored ltime values directly, so they must use the same GMT+0 layout.
	 * Unlike findDataInfo, the times passed on are not converted to the device zone.
	 */
	public ArrayList<DataInfoByDay> getDataInfoByDaysWithTime(Integer uuid,
			Integer type, String startime, String endtime) {
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			Cursor cursor = null;
			ArrayList<DataInfo> dataInfos = new ArrayList<DataInfo>();
			ArrayList<DataInfoByDay> dataInfoByDays = new ArrayList<DataInfoByDay>();
			
			try {				
				db.beginTransaction();
				// Rows come newest first, and the hourly grouping receives them in that order.
				cursor = db.query("datainfo", new String[] { "iadding_id",
						"itype", "ivalue", "itimezone", "ltime" },
						"iadding_id=? AND itype=? AND ltime BETWEEN? AND?",
						new String[] { String.valueOf(uuid),
								String.valueOf(type), startime, endtime },
						null, null, "ltime DESC");
				if (cursor != null && cursor.getCount() > 0) {

					while (cursor.moveToNext()) {
						DataInfo dataInfo = new DataInfo(cursor.getInt(0),
								cursor.getInt(1), cursor.getInt(2),
								cursor.getInt(3), cursor.getString(4));
						dataInfos.add(dataInfo);
					}
				}

				// Grouping runs inside the transaction, and success is marked only after it
				// returns. If the query or the grouping throws, the empty list created above is
				// returned.
				dataInfoByDays = CommonUtil.DataInfo2DayInfos(CommonUtil.DataInfo2HourInfos(dataInfos));
				db.setTransactionSuccessful();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				db.endTransaction();
				db.close();
			}
			return dataInfoByDays;
		}
	}
	
	
	/**
	 * Reads every reading of one user and type, newest first, with ltime converted from GMT+0 to
	 * the device time zone. For type 1 the list is then thinned so that kept rows lie at least
	 * five minutes apart.
	 */
	public ArrayList<DataInfo> findDataInfo(Integer iadding_id,
			Integer itype) {
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			ArrayList<DataInfo> mListDataInfos = new ArrayList<DataInfo>();	
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			TimeZone timeZone = TimeZone.getTimeZone("GMT+0");
			Calendar calendar = Calendar.getInstance();
			Cursor cursor = null;
			try {
				db.beginTransaction();
				// Column 0 (id) is selected but skipped, and DataInfo is built from columns 1 to
				// 5.
				cursor = db.query("datainfo", new String[] { "id",
						"iadding_id", "itype", "ivalue", "itimezone", "ltime" },
						"iadding_id=? AND itype=?",
						new String[] { String.valueOf(iadding_id),
								String.valueOf(itype) }, null, null,
						"ltime DESC");
				while (cursor.moveToNext()) {
					String qtime = cursor.getString(5);
					// A row whose ltime does not parse ends the loop through ParseException. The
					// rows read before it are still returned.
					Date date = sdf.parse(qtime);
					String timeString = CommonUtil.dateTransformBetweenTimeZone(
							date, timeZone, calendar.getTimeZone());
					DataInfo dataInfo = new DataInfo(cursor.getInt(1),
							cursor.getInt(2),cursor.getInt(3),
							cursor.getInt(4), timeString);
					mListDataInfos.add(dataInfo);
				}

			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				// Marked in finally, so the read transaction ends as committed even after an
				// exception.
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}

			// 类型1的记录按5分钟间隔过滤
			if (itype==1 && mListDataInfos.size()>0) {
				try {
					ArrayList<DataInfo> newList = new ArrayList<DataInfo>();
					long temptime = 0;
					// Each row is compared with the last row kept, not with the row just before
					// it. temptime starts at 0, so the newest row is kept. For example, times
					// 10:09, 10:07, 10:03 and 9:58 keep 10:09 and drop 10:07 (2 min). They keep
					// 10:03 (6 min from 10:09) and keep 9:58, since 5 min from 10:03 passes the
					// inclusive 300000 ms test.
					for (int i = 0; i < mListDataInfos.size(); i++) {
						long desttime = CommonUtil.StringTime2Date(mListDataInfos.get(i).getLtime()).getTime();
						if(Math.abs(desttime - temptime) >= 300000){
							newList.add(mListDataInfos.get(i));
							temptime = CommonUtil.StringTime2Date(mListDataInfos.get(i).getLtime()).getTime();
						}
					}
					return newList;
				} catch (ParseException e) {
					// If a converted time cannot be parsed, the method falls through and returns
					// the unthinned list.
					e.printStackTrace();
				}
				
			}
			return mListDataInfos;
		}
	}
	
	/**
	 * Works like the two-argument findDataInfo but over all types, through a readable handle and
	 * with no five-minute thinning.
	 */
	public ArrayList<DataInfo> findDataInfo(Integer iadding_id) {
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getReadableDatabase();
			}
			ArrayList<DataInfo> mListDataInfos = new ArrayList<DataInfo>();		
			Cursor cursor = null;
			try {

				cursor = db.query("datainfo", new String[] { "id",
						"iadding_id", "itype", "ivalue", "itimezone", "ltime" },
						"iadding_id=?",
						new String[] { String.valueOf(iadding_id) }, null,
						null, "ltime DESC");
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				TimeZone timeZone = TimeZone.getTimeZone("GMT+0");
				Calendar calendar = Calendar.getInstance();
				// The transaction starts only after the query has run, so it brackets the
				// conversion loop alone.
				db.beginTransaction();
				while (cursor.moveToNext()) {
					String qtime = cursor.getString(5);
					Date date = sdf.parse(qtime);
					String timeString = CommonUtil.dateTransformBetweenTimeZone(
							date, timeZone, calendar.getTimeZone());
					DataInfo dataInfo = new DataInfo(cursor.getInt(1),
							cursor.getInt(2),cursor.getInt(3),
							cursor.getInt(4), timeString);
					mListDataInfos.add(dataInfo);
				}

			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
			return mListDataInfos;
		}
	}

	/**
	 * Clears islogin on every userinfo row. updateUserInfoisLogin does not clear other rows, so
	 * run this first when exactly one row must end up marked.
	 */
	public void updateAllUserStatus(){
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				String sql = "update userinfo set islogin = 0";
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Success is marked in finally, so the transaction commits whether or not the
				// update threw.
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();				
			}
		}
	}
	/**
	 * Checks only that a userinfo row with this iadding_id exists. Its islogin value is never
	 * read, so a logged-out row also gives true.
	 */
	public boolean isLoginedByid(int uid){
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			boolean isLogined  = false;
			db.beginTransaction();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from userinfo where iadding_id=?",
						new String[] { String.valueOf(uid)});
				if(cursor.moveToNext()){
					isLogined = true;
				}else{
					isLogined = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();				
			}
			return isLogined;
		}
	}
	/**
	 * Sets islogin to 1 for one user. The id is an int concatenated into the SQL, so only digits
	 * and a minus sign reach the statement.
	 */
	public void updateUserInfoisLogin(int uid){
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				String sql = "update userinfo set islogin = 1 where iadding_id = "
						+ uid;
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();				
			}
		}
	}
	/**
	 * 获取指定类型最新一条数据的时间（本地时区）
	 */
	public long getLastSyncTime(int type) {
		// Stays 0 when no row of this type exists or the stored time cannot be parsed.
		long ltime = 0;
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				TimeZone timeZone = TimeZone.getTimeZone("GMT+0");
				Calendar calendar = Calendar.getInstance();
				db.beginTransaction();
				// There is no iadding_id filter, so the newest row of this type across all users
				// is taken. Ordering the yyyy-MM-dd HH:mm:ss text descending puts the latest time
				// first.
				String sql = "select ltime from datainfo where itype = " + type + " order by ltime DESC";
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String temptime = cursor.getString(0);//最新的一条数据时间（GMT-0）
					Date newDate = sdf.parse(temptime);
					// Converts the GMT+0 text to the device zone and returns epoch milliseconds
					// rather than a string.
					ltime = CommonUtil.ldateTransformBetweenTimeZone(newDate, timeZone, calendar.getTimeZone());
					Log.e("sss", "getLastSyncTime---->"+sdf.format(ltime));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();			
			}
		}
		return ltime;
	}
	/**
	 * 查找当前登录用户
	 */
	public UserInfo findLoginUserInfo(){
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			// A fresh UserInfo is returned even when no row has islogin = 1, so callers get an
			// empty object, never null.
			UserInfo userinfo = new UserInfo();
			String sql = "select * from userinfo where islogin = 1";
			Cursor cursor = null;
			try {
				db.beginTransaction();
				cursor = db.rawQuery(sql,null);
				// If several rows have islogin = 1, each one overwrites the previous. The last row
				// wins for unconditional fields, while null-guarded fields keep an earlier row's
				// value when a later row holds NULL.
				while(cursor.moveToNext()){
					userinfo.setIadding_id(cursor.getInt(cursor.getColumnIndex("iadding_id")));
					userinfo.setCadding_token(cursor.getString(cursor.getColumnIndex("cadding_token")));
					// An empty or missing nickname is not copied.
					if (cursor.getString(cursor.getColumnIndex("cnickname")) != null && cursor.getString(cursor.getColumnIndex("cnickname")).length() != 0) {
						userinfo.setCnickname(cursor.getString(cursor.getColumnIndex("cnickname")));
					}
					userinfo.setCphone(cursor.getString(cursor.getColumnIndex("cphone")));
					userinfo.setIslogin(cursor.getInt(cursor.getColumnIndex("islogin")));
					if (cursor.getString(cursor.getColumnIndex("cweibo_token")) != null) {
						userinfo.setCweibo_token(cursor.getString(cursor.getColumnIndex("cweibo_token")));
					}
					if (cursor.getString(cursor.getColumnIndex("cweiboname")) != null) {
						userinfo.setCweiboname(cursor.getString(cursor.getColumnIndex("cweiboname")));
					}
					if (cursor.getString(cursor.getColumnIndex("cbaidu_token")) != null) {
						userinfo.setCbaidu_token(cursor.getString(cursor.getColumnIndex("cbaidu_token")));
					}
					if (cursor.getString(cursor.getColumnIndex("cbaiduname")) != null) {
						userinfo.setCbaiduname(cursor.getString(cursor.getColumnIndex("cbaiduname")));
					}
					if (cursor.getString(cursor.getColumnIndex("cqq_token")) != null) {
						userinfo.setCqq_token(cursor.getString(cursor.getColumnIndex("cqq_token")));
					}
					if (cursor.getString(cursor.getColumnIndex("cqqname")) != null) {
						userinfo.setCqqname(cursor.getString(cursor.getColumnIndex("cqqname")));
					}
					if (cursor.getString(cursor.getColumnIndex("cemail")) != null) {
						userinfo.setCemail(cursor.getString(cursor.getColumnIndex("cemail")));
					}
					if (cursor.getString(cursor.getColumnIndex("duedate")) != null) {
						userinfo.setDuedate(cursor.getString(cursor.getColumnIndex("duedate")));
					}
					// The bind flags are tested through getString so that a NULL column is told
					// apart from a stored number. Only a stored value replaces the UserInfo
					// default.
					if (cursor.getString(cursor.getColumnIndex("isweibo_bind")) != null) {
						userinfo.setIsweibo_bind(cursor.getInt(cursor.getColumnIndex("isweibo_bind")));
					}
					if (cursor.getString(cursor.getColumnIndex("isqq_bind")) != null) {
						userinfo.setIsqq_bind(cursor.getInt(cursor.getColumnIndex("isqq_bind")));
					}
					if (cursor.getString(cursor.getColumnIndex("isbaidu_bind")) != null) {
						userinfo.setIsbaidu_bind(cursor.getInt(cursor.getColumnIndex("isbaidu_bind")));
					}
					if(cursor.getString(cursor.getColumnIndex("cwatch_sn"))!=null){
						userinfo.setCwatch_sn(cursor.getString(cursor.getColumnIndex("cwatch_sn")));
					}
					userinfo.setLduedate_sync_time(cursor.getLong(cursor.getColumnIndex("lduedate_sync_time")));
					userinfo.setLsport_sync_time(cursor.getLong(cursor.getColumnIndex("lsport_sync_time")));
					userinfo.setLbasedue_sync_time(cursor.getLong(cursor.getColumnIndex("lbasedue_sync_time")));
					userinfo.setImode(cursor.getInt(cursor.getColumnIndex("imode")));
					userinfo.setLgoal_sync_time(cursor.getLong(cursor.getColumnIndex("lgoal_sync_time")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
			return userinfo;
		}
	}
	
	public void addUserInfochr(UserInfo userinfo){
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				// Inserts a new row with only the five listed columns, leaving the rest to the
				// table's defaults. No existence check is made here.
				String sql = "insert into userinfo (iadding_id,cadding_token,cnickname,cphone,islogin) values (?,?,?,?,?)";
				db.execSQL(sql, new Object[] {userinfo.getIadding_id(),userinfo.getCadding_token(),userinfo.getCnickname(),userinfo.getCphone(),userinfo.getIslogin()});
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
			
		}
	}

	/**
	 * 通过id修改usrinfo
	 * @param userinfo
	 */
	public void addUserInfobyid(UserInfo userinfo,int id){
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				// Overwrites all twelve listed columns of the row chosen by the id argument, not
				// by userinfo's own id. A getter that returns null writes NULL. cadding_token,
				// islogin, cwatch_sn, duedate and the sync times are left as they are.
				String sql = "update userinfo set cnickname =?, cphone =?, cemail =?, cweibo_token =?, cweiboname=?, isweibo_bind=?, cqq_token=?, cqqname=?, isqq_bind=?, cbaidu_token=?, cbaiduname=?, isbaidu_bind=?  where iadding_id =?";
				db.execSQL(sql, new Object[]{userinfo.getCnickname(),
						userinfo.getCphone(),
						userinfo.getCemail(),
						userinfo.getCweibo_token(),
						userinfo.getCweiboname(),
						userinfo.getIsweibo_bind(),
						userinfo.getCqq_token(),
						userinfo.getCqqname(),
						userinfo.getIsqq_bind(),
						userinfo.getCbaidu_token(),
						userinfo.getCbaiduname(),
						userinfo.getIsbaidu_bind(),
						id
						});
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * QQ绑定信息更新 
	 */
	public void updateQQBindInfobyid(UserInfo userinfo,int id){
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				// Touches only the three QQ columns, so the Weibo and Baidu bindings set by
				// addUserInfobyid stay intact.
				String sql = "update userinfo set cqq_token=?, cqqname=?, isqq_bind=? where iadding_id =?";
				db.execSQL(sql, new Object[]{
						userinfo.getCqq_token(),
						userinfo.getCqqname(),
						userinfo.getIsqq_bind(),
						id
						});
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * 百度绑定信息更新 
	 */
	public void updateBDBindInfobyid(UserInfo userinfo,int id){
		Log.e("sss", "----"+id);
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				// Only the three Baidu columns change, on the row chosen by the id argument.
				String sql = "update userinfo set  cbaidu_token=?, cbaiduname=?, isbaidu_bind=?  where iadding_id =?";
				db.execSQL(sql, new Object[]{
						userinfo.getCbaidu_token(),
						userinfo.getCbaiduname(),
						userinfo.getIsbaidu_bind(),
						id
						});
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * 新浪微博绑定信息更新 
	 */
	public void updateXLBindInfobyid(UserInfo userinfo,int id){
		Log.e("sss", "----"+id);
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				// Only the three Weibo columns change, on the row chosen by the id argument.
				String sql = "update userinfo set cweibo_token =?, cweiboname=?, isweibo_bind=? where iadding_id =?";
				db.execSQL(sql, new Object[]{userinfo.getCweibo_token(),userinfo.getCweiboname(),userinfo.getIsweibo_bind(),id});
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * 更新预产期
	 * @param duedate 如2013-06-08
	 */
	public void updateDueDate(String duedate){
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				// Applies to every row with islogin = 1. With none, nothing changes and no error
				// is raised.
				String sql = "update userinfo set duedate  = ? where islogin = 1";
				db.execSQL(sql, new Object[]{duedate});
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * 是否存在预产期
	 * @param id
	 * @return 如果有值，表示存在，即使是空值
	 */	
	public boolean isHasDueDate(int id){
		boolean isHasDueDate = false;
		synchronized (dbOpenHelper){
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			// A missing row for the id gives false. The int id is concatenated into the SQL.
			String sql = "select duedate from userinfo where iadding_id = "+id;
			Cursor cursor = null;
			try {
				db.beginTransaction();
				cursor = db.rawQuery(sql, null);
				if (cursor.moveToNext()) {
					if (cursor.getString(0) != null ) {
						isHasDueDate = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
			return isHasDueDate;
		}
	}
		
	public void clearWatchSnByID(int id) {
		synchronized (dbOpenHelper) {
			if (db == null || !db.isOpen()) {
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				// Writes an empty string, not NULL. isHasWatch_snByLogin treats both as no watch,
				// so after clearing it returns false for this user.
				String sql = "update userinfo  set cwatch_sn = '' where  iadding_id = ?";
				db.execSQL(sql, new Object[] { id });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}
	
	public void addWatchSnByIsLogin(String cwatch_sn) {
		synchronized (dbOpenHelper) {
			if (db == null || !db.isOpen()) {
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				String sql = "update userinfo set cwatch_sn = ? where islogin = 1";
				// Runs the same statement as setWatchAddress, and both write to every row with
				// islogin = 1.
				db.execSQL(sql, new Object[] { cwatch_sn });
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}
	/*
	* 如果存在手表地址返回true
	*/
	public boolean isHasWatch_snByLogin() {
		synchronized (dbOpenHelper) {
			if (db == null || !db.isOpen()) {
				db = dbOpenHelper.getWritableDatabase();
			}
			boolean isHaswatch_sn = false;
			Cursor cursor = null;
			try {
				db.beginTransaction();
				// Only the first row with islogin = 1 is examined, and NULL and empty both count
				// as no watch.
				String sql = "select cwatch_sn from userinfo where islogin = 1 ";
				cursor = db.rawQuery(sql, null);
				if (cursor.moveToNext()) {
					if (cursor.getString(0) != null && cursor.getString(0).length()>0) {
						isHaswatch_sn = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
			return isHaswatch_sn;
		}
	}

	/*
	* 如果存在登陆信息
	*/
	public boolean IsHasLogin() {
		synchronized (dbOpenHelper) {
			if (db == null || !db.isOpen()) {
				db = dbOpenHelper.getWritableDatabase();
			}
			boolean isHasLogin = false;
			Cursor cursor = null;
			try {
				db.beginTransaction();
				// iadding_id is read as text, so any non-null id counts. No logged-in row gives
				// false.
				String sql = "select iadding_id from userinfo where islogin = 1 ";
				cursor = db.rawQuery(sql, null);
				if (cursor.moveToNext()) {
					if (cursor.getString(0) != null && cursor.getString(0).length()>0) {
						isHasLogin = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
			return isHasLogin;
		}
	}
	
	//更新lsport_sync_time
	public void updateUserInfoSportSyncTime(Integer sport_sync_time) {
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				// The Integer is bound as given into lsport_sync_time of every logged-in row, so
				// values beyond int range cannot pass through this method.
				String sql = "update userinfo  set lsport_sync_time = ? where  islogin = 1";
				db.execSQL(sql, new Object[] {sport_sync_time});
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}
	
	//更新lduedate_sync_time
	public void updateUserInfoDuedateSyncTime(Integer duedate_sync_time) {
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				// Like the other sync-time setters, this writes every row with islogin = 1 and
				// changes nothing when no row is logged in.
				String sql = "update userinfo  set lduedate_sync_time = ? where  islogin = 1";
				db.execSQL(sql, new Object[] {duedate_sync_time});
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}
	
	//更新lbasedue_sync_time
	public void updateUserInfoBaseDueSyncTime(Integer lbasedue_sync_time) {
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				// Same pattern as the setter above, for lbasedue_sync_time.
				String sql = "update userinfo  set lbasedue_sync_time = ? where  islogin = 1";
				db.execSQL(sql, new Object[] {lbasedue_sync_time});
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}
	
	//更新imode
	public void updateUserInfoMode(Integer imode) {
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				// imode alone. updateUserInfoDueinfo writes imode together with duedate.
				String sql = "update userinfo  set imode = ? where  islogin = 1";
				db.execSQL(sql, new Object[] {imode });
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}
	
	//更新预产期信息
	public void updateUserInfoDueinfo(UserInfo userinfo) {
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				// Writes duedate and imode in one statement, so both change together or neither
				// does.
				String sql = "update userinfo  set duedate = ? ,imode = ? where  islogin = 1";
				db.execSQL(sql, new Object[] {userinfo.getDuedate(),userinfo.getImode()});
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}
	
	public void updateUserInfoGoaltime(Integer goaltime) {
		synchronized (dbOpenHelper) {
			if (db == null || !db.isOpen()) {
				db = dbOpenHelper.getWritableDatabase();
			}
			String sql = "update userinfo  set lgoal_sync_time = ? where  islogin = 1 ";
			try {
				db.beginTransaction();
				db.execSQL(sql, new Object[] { goaltime });
				// Here success is marked and the transaction ended inside try. If execSQL throws,
				// endTransaction is skipped and finally only closes the handle.
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.close();
			}
		}
	}
	
	/**
	 * Reads one goal column for a user and week start. type is used directly as the selected
	 * column name, so it must be a goalinfo column such as fitnessgoal or pregnantgoal. starttime
	 * must match the stored text exactly.
	 */
	public int getGoalValue(int uuid, String type,String startime) {
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			// -1 marks that no row was found. ShapingDayInfos2WeekInfo treats it, like 0, as an
			// unset goal.
			int value = -1;
			Cursor cursor = null;
			try {
				db.beginTransaction();
				cursor = db.query("goalinfo", new String[] { type },
						"iadding_id=?  AND starttime=?", new String[] { String.valueOf(uuid),startime }, null, null,
						null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					value = cursor.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();	
			}
			return value;			
		}
	}



	/**
	 * 增加一个目标信息GoalInfo到数据库
	 * @param mGoalInfosave
	 */
	public  void addGoalInfo( GoalInfo mGoalInfosave) {
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			// Always inserts a new row. Unlike the four-argument addGoalInfo it does not look for
			// an existing one, so repeat calls for the same user and starttime add more rows, and
			// getGoalValue reads whichever row its query returns first.
			String sql = "INSERT INTO goalinfo (iadding_id,fitnessgoal,pregnantgoal,starttime) VALUES (?,?,?,?)";
			try {
				db.beginTransaction();
				// A null Integer goal makes toString throw before execSQL, so nothing is inserted
				// and the exception is only printed.
				db.execSQL(sql,new String[]{
							mGoalInfosave.getIadding_id().toString(),
							mGoalInfosave.getfitnessgoal().toString(),
							mGoalInfosave.getpregnantgoal().toString(),
							mGoalInfosave.getStarttime()   
						});
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Upserts one goal column for a user and starttime. An existing row gets only that column
	 * updated; otherwise a new row is inserted with it. One call with fitnessgoal and one with
	 * pregnantgoal for the same starttime leave both values on one row.
	 */
	public void addGoalInfo(int uuid, String type, int ivalue,
			String starttime) {
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			} 
			try {
				// The existence query runs before beginTransaction, so the transaction does not
				// cover it.
				Cursor cursor = db.query("goalinfo", new String[] { "starttime" },
						"iadding_id=?  AND starttime=? ", new String[] {
								String.valueOf(uuid),starttime }, null, null, null);
				// A row counts as existing by count alone. Only the named column is then written
				// through ContentValues, leaving the other goal untouched.
				if(cursor!=null && cursor.getCount()>0){
					cursor.moveToFirst();
					db.beginTransaction();
					ContentValues values = new ContentValues();
					values.put(type, ivalue);
					db.update("goalinfo", values, "iadding_id = ?  AND starttime=? ", new String[] {String.valueOf(uuid),starttime});
				}else{
					// type is concatenated into the SQL, so it must be a plain goalinfo column
					// name.
					String sql = "INSERT INTO goalinfo (iadding_id," + type
							+ ",starttime) VALUES (?,?,?)";
					db.beginTransaction();
					db.execSQL(sql, new String[] { String.valueOf(uuid),
							String.valueOf(ivalue), starttime});
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * 查询目标信息列表
	 * @return list
	 */
	public List<GoalInfo> findGoalInfoByid(Integer mIadding_id) {
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			// Returns every goal row of the user in the order the query yields them, or an empty
			// list when there are none.
			String sql = "select * from goalinfo where iadding_id = ? ";
			List<GoalInfo> mListData =new ArrayList<GoalInfo>();
			Cursor cursor = null;
			try {
				db.beginTransaction();
				cursor = db.rawQuery(sql, new String[]{ mIadding_id.toString()});
				if (cursor != null  &&  cursor.getCount()>0) {
					while (cursor.moveToNext()) {
						GoalInfo mGoalInfo = new GoalInfo();
						Integer iadding_id = cursor.getInt(cursor.getColumnIndex("iadding_id"));
						mGoalInfo.setIadding_id(iadding_id);
						Integer fitnessgoal = cursor.getInt(cursor.getColumnIndex("fitnessgoal"));
						mGoalInfo.setfitnessgoal(fitnessgoal);
						Integer pregnant = cursor.getInt(cursor.getColumnIndex("pregnantgoal"));
						mGoalInfo.setpregnantgoal(pregnant);
						// starttime is set only when stored, so GoalInfo's default stays
						// otherwise.
						if(cursor.getString(cursor.getColumnIndex("starttime")) != null){
							String starttime = cursor.getString(cursor.getColumnIndex("starttime"));
							mGoalInfo.setStarttime( starttime );
						}
						mListData.add(mGoalInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}		
			return mListData;
		}
	}


	

	/**
	 * Builds the fitness week list. It loads type 2 readings between the local startDate and
	 * endDate, converts them to device time, groups them by day and hands them to
	 * ShapingDayInfos2WeekInfo. The type argument only selects which goal column the target row
	 * reads, because the query always uses itype 2.
	 */
	public ArrayList<DataInfoByDay> getShapingWeekInfo(int uuid, String startDate,
			String endDate, boolean isFirst, int type){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ArrayList<DataInfo> dataInfos = new ArrayList<DataInfo>();
		ArrayList<DataInfoByDay> dataInfoByDays = new ArrayList<DataInfoByDay>();
		TimeZone timeZone = TimeZone.getTimeZone("GMT+0");
		Calendar calendar = Calendar.getInstance();
		String startString = CommonUtil.LocalTime2GMT0(startDate, TimeZone.getDefault());//搜索的为GMT-0来的，需要转换
		String endString = CommonUtil.LocalTime2GMT0(endDate, TimeZone.getDefault());
		
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			Cursor cursor = null;
			try {
				db.beginTransaction();
				cursor = db.query("datainfo", new String[] { "iadding_id",
						"itype", "ivalue", "itimezone", "ltime" },
						"iadding_id=? AND itype=? AND ltime BETWEEN? AND?",
						new String[] { String.valueOf(uuid),String.valueOf(2), startString, endString },
						null, null,"ltime DESC");

				if (cursor != null && cursor.getCount() > 0) {

					while (cursor.moveToNext()) {
						String qtime = cursor.getString(4);
						Date date = sdf.parse(qtime);
						String timeString = CommonUtil.dateTransformBetweenTimeZone(
								date, timeZone, calendar.getTimeZone());
						DataInfo dataInfo = new DataInfo(cursor.getInt(0),
								cursor.getInt(1), cursor.getInt(2),
								cursor.getInt(3), timeString);
						dataInfos.add(dataInfo);
					}
				}
				// Unlike getDataInfoByDaysWithTime, readings are grouped straight into days with
				// no hourly step.
				dataInfoByDays = CommonUtil.DataInfo2DayInfos(dataInfos);
				db.setTransactionSuccessful();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				db.endTransaction();
				db.close();
			}
		}
		// Runs after the lock is released and the handle closed. The goal lookup inside reopens
		// the database through getGoalValue.
		return ShapingDayInfos2WeekInfo(uuid,dataInfoByDays, startDate, endDate, isFirst,type);
	}

	/**
	 * Builds the display rows for one week, tagged by datatype, one of ShapingListFragment's
	 * CARDTYPE_ values: SUMMARY is the seven-slot chart header (only when not isFirst), NORMAL a
	 * day with data, FIRST today's data (isFirst), FIRST_EMPTY a placeholder, NORMAL_EMPTY a
	 * label row covering days without data, TARGET the goal row and END an end marker.
	 */
	public ArrayList<DataInfoByDay> ShapingDayInfos2WeekInfo(int uuid,ArrayList<DataInfoByDay> dayInfos, String startDate,
			String endDate,boolean isFirst, int type) {
		// startDate and endDate must be full yyyy-MM-dd HH:mm:ss strings, since they are parsed
		// with sdf and cut at characters 5 to 10, the MM-dd part.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdfByDay = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfByWeekTime = new SimpleDateFormat("MM.dd");
		ArrayList<DataInfoByDay> dataInfoByWeeks = new ArrayList<DataInfoByDay>();

		// Produces a week label of the form MM.dd-MM.dd from the first and last day of the range.
		// It is used as the summary time bucket and the target row's label.
		String timeByWeek = startDate.substring(5, 10).replace("-", ".")+"-"+endDate.substring(5, 10).replace("-", ".");
			try {
				// A non-first week starts with the summary card. The first week has none and is
				// anchored at the current time instead of endDate.
				if(!isFirst){
					DataInfoByWeek dataInfoByWeek0 = new DataInfoByWeek(ShapingListFragment.CARDTYPE_SUMMARY, startDate);
					dataInfoByWeek0.setTimeBucket(timeByWeek);
					String[] xAxisBySort = new String[7];
					// Builds seven chart labels, one dayTimeInMillis apart, starting at startDate,
					// so slot 0 is the start day and slot 6 the sixth day after it.
					for (int j = 0; j < xAxisBySort.length; j++) {
						String dateByStart = sdfByWeekTime.format(sdf.parse(startDate).getTime()
								+ CommonUtil.dayTimeInMillis*j);
						xAxisBySort[j] = dateByStart;
					}
					dataInfoByWeek0.setTimes(xAxisBySort);
					int[] counts = new int[7];
					int maxCount = 0;
					int countTotal = 0;
					// Each day's totleCount goes into the slot whose MM.dd label matches.
					// countTotal sums every day, including any whose label matches no slot.
					for (int i = 0; i < dayInfos.size(); i++) {
						countTotal += dayInfos.get(i).getTotleCount();
						String desdate = sdfByWeekTime.format(sdfByDay.parse(dayInfos.get(i)
								.getTimeByday()));
						for (int j = 0; j < xAxisBySort.length; j++) {
							if (desdate.equals(xAxisBySort[j])) {
								if (maxCount < dayInfos.get(i).getTotleCount()) {
									maxCount = dayInfos.get(i).getTotleCount();
								}
								counts[j] = dayInfos.get(i).getTotleCount();
							}
						}
					}
					dataInfoByWeek0.setTotleCount(countTotal);
					dataInfoByWeek0.setCounts(counts);
					dataInfoByWeeks.add(dataInfoByWeek0);
					// The gap rows below expect dayInfos newest first. tempdate starts at endDate
					// and steps back to each day with data, and the days in between are covered by
					// one NORMAL_EMPTY label.
					if(dayInfos!=null && dayInfos.size()>0){
						Date tempdate = sdf.parse(endDate);
						Calendar.getInstance();
						for (int i = 0; i < dayInfos.size(); i++) {
							DataInfoByDay dataInfo = dayInfos.get(i);
							Date currentDate = sdfByDay.parse(dataInfo.getTimeByday());
							// On the first pass, if the newest day with data is not endDate's day,
							// the gap runs from the day after it up to endDate inclusive. For
							// example, data ending on Thursday with a Sunday endDate gives a
							// Fri-Sun label, while data on Saturday gives just Sun.
							if(tempdate.getTime() == sdf.parse(endDate).getTime()
									&& !(sdfByDay.format(tempdate).equals(dataInfo.getTimeByday()))){
								//判断是否带-
								String newDateString;
								if ((sdfByWeekTime.format(currentDate.getTime()
											+ CommonUtil.dayTimeInMillis)).equals(sdfByWeekTime.format(tempdate.getTime()))) {
									newDateString =sdfByWeekTime.format(currentDate.getTime()
											+ CommonUtil.dayTimeInMillis);
								}else {
									newDateString = sdfByWeekTime.format(currentDate.getTime()
											+ CommonUtil.dayTimeInMillis)+"-"+sdfByWeekTime.format(tempdate.getTime());
								}
								DataInfoByDay data = new DataInfoByDay(ShapingListFragment.CARDTYPE_NORMAL_EMPTY, dataInfo.getDateString());
								data.setTimeByday(newDateString);
								dataInfoByWeeks.add(data);
							}else if (CommonUtil.isNotSameDay(tempdate,
									currentDate)) {
								//判断是否带-
								String newDateString;
								// Between two days with data, the gap runs from the day after
								// currentDate to the day before tempdate, collapsing to one MM.dd
								// when both ends fall on the same day. For example, tempdate
								// Friday and currentDate Tuesday give Wed-Thu, and tempdate
								// Thursday gives Wed.
								if ((sdfByWeekTime.format(currentDate.getTime()
											+ CommonUtil.dayTimeInMillis)).equals(sdfByWeekTime.format(tempdate.getTime()
											- CommonUtil.dayTimeInMillis))) {
									newDateString =sdfByWeekTime.format(currentDate.getTime()
											+ CommonUtil.dayTimeInMillis);
								}else if (tempdate.getTime() == sdf.parse(endDate).getTime()) {
									newDateString = sdfByWeekTime.format(currentDate.getTime()
											+ CommonUtil.dayTimeInMillis)+"-"+sdfByWeekTime.format(tempdate.getTime());
								}else{
									newDateString = sdfByWeekTime.format(currentDate.getTime()
											+ CommonUtil.dayTimeInMillis)+"-"+sdfByWeekTime.format(tempdate.getTime()
											- CommonUtil.dayTimeInMillis);
								}
								DataInfoByDay data = new DataInfoByDay(ShapingListFragment.CARDTYPE_NORMAL_EMPTY, dataInfo.getDateString());
								data.setTimeByday(newDateString);
								dataInfoByWeeks.add(data);
							}
							dataInfo.setDatatype(ShapingListFragment.CARDTYPE_NORMAL);
							dataInfoByWeeks.add(dataInfo);
							tempdate = currentDate;
							// After the oldest day with data, the days between startDate and it
							// get one more label. A Monday startDate with the oldest data on
							// Thursday gives Mon-Wed, and oldest data on Tuesday gives Mon.
							if (i == dayInfos.size() - 1) {
								Date lastdate = sdfByDay.parse(startDate
										.substring(0, 10));
								if (currentDate.after(
										lastdate)) {
									//判断是否带-
									String newDateString;
									if (startDate.substring(5, 10).replace("-", ".").equals(sdfByWeekTime.format(currentDate.getTime()
										- CommonUtil.dayTimeInMillis))) {
										newDateString =startDate.substring(5, 10).replace("-", ".");
									}else {
										newDateString = startDate.substring(5, 10).replace("-", ".")+"-"+sdfByWeekTime.format(currentDate.getTime()
												- CommonUtil.dayTimeInMillis);
									}
									DataInfoByDay data = new DataInfoByDay(ShapingListFragment.CARDTYPE_NORMAL_EMPTY, dataInfo.getDateString());
									data.setTimeByday(newDateString);
									dataInfoByWeeks.add(data);
								}
							}
						}
					}else {
							// A week without data gets a single NORMAL_EMPTY row covering the
							// whole range.
							DataInfoByDay data = new DataInfoByDay(ShapingListFragment.CARDTYPE_NORMAL_EMPTY, startDate);
							data.setTimeByday(timeByWeek);
							dataInfoByWeeks.add(data);
					}
						// The target row always follows the day rows. Its goal comes from
						// getGoalValue keyed by startDate, so a goal is found only if it was
						// stored with that exact starttime text.
						DataInfoByWeek dataInfoByWeek = new DataInfoByWeek(ShapingListFragment.CARDTYPE_TARGET, startDate);
						int defaultGoal = 0;
						int isAleardySet = 0;
						
						// SPORTTYPE_SHAPING reads fitnessgoal and defaults to 300, and SPORTTYPE_PREGNANCY reads
						// pregnantgoal and defaults to 260. Both -1 (no goal row) and 0 count as
						// unset. isAleardySet becomes 1 only for a stored nonzero goal. Any other
						// type leaves goal 0 and unset.
						switch (type) {
						case ShapingListFragment.SPORTTYPE_SHAPING:
							defaultGoal = getGoalValue(uuid, "fitnessgoal", startDate);
							if (defaultGoal==-1 || defaultGoal==0) {
								defaultGoal = 300;
							} else {
								isAleardySet = 1;
							}
							break;
						case ShapingListFragment.SPORTTYPE_PREGNANCY:
							defaultGoal = getGoalValue(uuid, "pregnantgoal", startDate);
							if (defaultGoal==-1 || defaultGoal==0) {
								defaultGoal = 260;
							} else {
								isAleardySet = 1;
							}
							break;

						default:
							break;
						}
						
						dataInfoByWeek.setUuid(uuid);
				    	dataInfoByWeek.setGoalValue(defaultGoal);
				    	dataInfoByWeek.setTimeByday(timeByWeek);
				    	dataInfoByWeek.setIsAleardySet(isAleardySet);
						dataInfoByWeeks.add(dataInfoByWeek);
				}
				else {
					// The first week is measured against now rather than endDate, so days after
					// today never get a gap label.
					Date currentEndDate = new Date();
					if(dayInfos!=null && dayInfos.size()>0){
						Date tempdate = currentEndDate;
						for (int i = 0; i < dayInfos.size(); i++) {
							DataInfoByDay dataInfo = dayInfos.get(i);
							Date currentDate = sdfByDay.parse(dataInfo.getTimeByday());
							// The newest day becomes the FIRST card when it is today. Otherwise a
							// FIRST_EMPTY placeholder comes first, then a gap label when that day
							// differs from today, then the day itself as NORMAL. For example, data
							// on Tuesday with today Friday gives a Wed-Thu label.
							if(i==0){
								if (sdfByDay.format(currentEndDate).equals(
										sdfByDay.format(currentDate))) {
									dataInfo.setDatatype(ShapingListFragment.CARDTYPE_FIRST);
									dataInfoByWeeks.add(dataInfo);
								} else {
									// 第一条记录不是今天
									DataInfoByDay dataInfoByNull = new DataInfoByDay(ShapingListFragment.CARDTYPE_FIRST_EMPTY, dataInfo.getDateString());
									dataInfoByWeeks.add(dataInfoByNull);
									String newDateString;
									if (CommonUtil.isNotSameDay(new Date(currentEndDate.getTime()), currentDate)) {
										if ((sdfByWeekTime.format(currentDate.getTime()
											+ CommonUtil.dayTimeInMillis)).equals(sdfByWeekTime.format(currentEndDate.getTime()
											- CommonUtil.dayTimeInMillis))) {
											newDateString =sdfByWeekTime.format(currentDate.getTime()
											+ CommonUtil.dayTimeInMillis);
										}else {
											newDateString = sdfByWeekTime.format(currentDate.getTime()
											+ CommonUtil.dayTimeInMillis)+"-"+sdfByWeekTime.format(currentEndDate.getTime()
											- CommonUtil.dayTimeInMillis);
										}
										DataInfoByDay data = new DataInfoByDay(ShapingListFragment.CARDTYPE_NORMAL_EMPTY, dataInfo.getDateString());
										data.setTimeByday(newDateString);
										dataInfoByWeeks.add(data);
										
									}
									dataInfo.setDatatype(ShapingListFragment.CARDTYPE_NORMAL);
									dataInfoByWeeks.add(dataInfo);
								}
								// With one day of data the loop never reaches the last-day check
								// in the else branch, so the leading startDate label is added
								// here. DAY_OF_WEEK ignores setFirstDayOfWeek, so the test
								// compares against the fixed Calendar.MONDAY constant.
								if (dayInfos.size() == 1) {
									Calendar calendar = Calendar.getInstance();
									calendar.setFirstDayOfWeek(Calendar.MONDAY);
									calendar.setTime(currentDate);
									//如果是周一不处理
									if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
										DataInfoByDay data = new DataInfoByDay(ShapingListFragment.CARDTYPE_NORMAL_EMPTY, dataInfo.getDateString());
										String dateString = startDate
										.substring(5, 10).replace("-", ".")+"-"
												+ sdfByWeekTime.format(currentDate.getTime()
														- CommonUtil.dayTimeInMillis);
										data.setTimeByday(dateString);
										dataInfoByWeeks.add(data);
									}
								}
								tempdate = currentDate;
							}else {
								//当前日期不是查询的第一个日期
								if (CommonUtil.isNotSameDay(tempdate,
															currentDate)) {
									//判断是否带-
									String newDateString;
									if ((sdfByWeekTime.format(currentDate.getTime()
									+ CommonUtil.dayTimeInMillis)).equals(sdfByWeekTime.format(tempdate.getTime()
									- CommonUtil.dayTimeInMillis))) {
										newDateString =sdfByWeekTime.format(currentDate.getTime()
									+ CommonUtil.dayTimeInMillis);
									}else {
										newDateString = sdfByWeekTime.format(currentDate.getTime()
									+ CommonUtil.dayTimeInMillis)+"-"+sdfByWeekTime.format(tempdate.getTime()
									- CommonUtil.dayTimeInMillis);
									}
									DataInfoByDay data = new DataInfoByDay(ShapingListFragment.CARDTYPE_NORMAL_EMPTY, dataInfo.getDateString());
									data.setTimeByday(newDateString);
									dataInfoByWeeks.add(data);
								}
								dataInfo.setDatatype(ShapingListFragment.CARDTYPE_NORMAL);
								dataInfoByWeeks.add(dataInfo);
								tempdate = currentDate;
								// Adds the same trailing label as the non-first week, covering
								// startDate up to the day before the oldest day with data.
								if (i == dayInfos.size() - 1 ) {
									Date lastdate = sdfByDay.parse(startDate
											.substring(0, 10));
									if (currentDate.after(
											lastdate)) {
										//判断是否带-
										String newDateString;
										if (startDate.substring(5, 10).replace("-", ".").equals(sdfByWeekTime.format(currentDate.getTime()
											- CommonUtil.dayTimeInMillis))) {
											newDateString =startDate.substring(5, 10).replace("-", ".");
										}else {
											newDateString = startDate.substring(5, 10).replace("-", ".")+"-"+sdfByWeekTime.format(currentDate.getTime()
													- CommonUtil.dayTimeInMillis);
										}
										DataInfoByDay data = new DataInfoByDay(ShapingListFragment.CARDTYPE_NORMAL_EMPTY, dataInfo.getDateString());
										data.setTimeByday(newDateString);
										dataInfoByWeeks.add(data);
									}
								}
							}
						}
					}else {
						// With no data in the first week, a FIRST_EMPTY placeholder is added, then
						// a label from startDate to yesterday unless today is Monday.
						DataInfoByDay dataInfoByNull = new DataInfoByDay(ShapingListFragment.CARDTYPE_FIRST_EMPTY,startDate);
						dataInfoByWeeks.add(dataInfoByNull);
						
						Calendar calendar = Calendar.getInstance();
						calendar.setFirstDayOfWeek(Calendar.MONDAY);
						calendar.setTime(currentEndDate);
						int week = calendar.get(Calendar.DAY_OF_WEEK);
						
						//1-- sunday,2--- monday
						if(week!=2) {
							String newDateString = startDate.substring(5, 10).replace("-", ".")+"-"
									+ sdfByWeekTime.format(currentEndDate.getTime()
											- CommonUtil.dayTimeInMillis);
							DataInfoByDay data = new DataInfoByDay(ShapingListFragment.CARDTYPE_NORMAL_EMPTY, startDate);
							data.setTimeByday(newDateString);
							dataInfoByWeeks.add(data);
						}
					}
					
					DataInfoByWeek dataInfoByWeek = new DataInfoByWeek(ShapingListFragment.CARDTYPE_TARGET, startDate);
					dataInfoByWeek.setTimeByday(timeByWeek);
					int defaultGoal = 0;
					int isAleardySet = 0;
					
					switch (type) {
					case ShapingListFragment.SPORTTYPE_SHAPING:
						defaultGoal = getGoalValue(uuid, "fitnessgoal", startDate);
						if (defaultGoal==-1 || defaultGoal==0) {
							defaultGoal = 300;
						} else {
							isAleardySet = 1;
						}
						break;
					case ShapingListFragment.SPORTTYPE_PREGNANCY:
						defaultGoal = getGoalValue(uuid, "pregnantgoal", startDate);
						if (defaultGoal==-1 || defaultGoal==0) {
							defaultGoal = 260;
						} else {
							isAleardySet = 1;
						}
						break;

					default:
						break;
					}
					
					dataInfoByWeek.setUuid(uuid);
			    	dataInfoByWeek.setGoalValue(defaultGoal);
			    	dataInfoByWeek.setIsAleardySet(isAleardySet);
			    	dataInfoByWeeks.add(dataInfoByWeek);
				}
				// sIsEnd is static state on ShapingListFragment, read at build time. When it is
				// set, an END marker closes the list.
				if (ShapingListFragment.sIsEnd) {
					DataInfoByDay data = new DataInfoByDay(ShapingListFragment.CARDTYPE_END, endDate);
					dataInfoByWeeks.add(data);
				}
			} catch (ParseException e) {
				// A ParseException stops the build, and the rows added so far are returned.
				e.printStackTrace();
			}
		return dataInfoByWeeks;
	}

	/**
	 * Builds the pregnancy week list from type 1 readings. Local bounds become GMT+0, and rows are
	 * read newest first, converted to device time and thinned to five-minute spacing. They are
	 * then grouped by day two ways and shaped by CommonUtil.PregnancyDayInfos2WeekInfo.
	 */
	public ArrayList<DataInfoByDay> getPregnancyWeekInfo(int uuid, String startDate,
			String endDate, boolean isFirst) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ArrayList<DataInfo> dataInfos = new ArrayList<DataInfo>();
		ArrayList<DataInfoByDay> dataInfoByDays = new ArrayList<DataInfoByDay>();
		ArrayList<DataInfoByDay> dataInfoByWeeks = new ArrayList<DataInfoByDay>();
		TimeZone timeZone = TimeZone.getTimeZone("GMT+0");
		Calendar calendar = Calendar.getInstance();
		String startString = CommonUtil.LocalTime2GMT0(startDate, TimeZone.getDefault());//搜索的为GMT-0来的，需要转换
		String endString = CommonUtil.LocalTime2GMT0(endDate, TimeZone.getDefault());
		
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			Cursor cursor = null;
			try {
				db.beginTransaction();
				cursor = db.query("datainfo", new String[] { "iadding_id",
						"itype", "ivalue", "itimezone", "ltime" },
						"iadding_id=? AND itype=? AND ltime BETWEEN? AND?",
						new String[] { String.valueOf(uuid),String.valueOf(1), startString, endString },
						null, null,"ltime DESC");
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						String qtime = cursor.getString(4);
						Date date = sdf.parse(qtime);
						String timeString = CommonUtil.dateTransformBetweenTimeZone(
								date, timeZone, calendar.getTimeZone());
						// The stored ivalue is replaced by 1, so each row kept after thinning
						// counts as one unit whatever was recorded.
						DataInfo dataInfo = new DataInfo(cursor.getInt(0),
								cursor.getInt(1), 1,
								cursor.getInt(3), timeString);
						dataInfos.add(dataInfo);
					}
				}
				
				// 按5分钟间隔过滤记录
				if(dataInfos.size()>0){
					try {
						ArrayList<DataInfo> newList = new ArrayList<DataInfo>();
						long temptime = 0;
						for (int i = 0; i < dataInfos.size(); i++) {
							long desttime = CommonUtil.StringTime2Date(dataInfos.get(i).getLtime()).getTime();
							if(Math.abs(desttime - temptime) >= 300000){
								newList.add(dataInfos.get(i));
								temptime = CommonUtil.StringTime2Date(dataInfos.get(i).getLtime()).getTime();
							}
						}
						dataInfos = newList;
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
				}
				
				// The shallow copy gives the direct day grouping its own list object. The hourly
				// path groups dataInfos, the direct path groups the copy, and setMaxArray merges
				// the two results with isFirst passed through.
				ArrayList<DataInfo> clonedataInfo = (ArrayList<DataInfo>) dataInfos.clone();
				dataInfoByDays = CommonUtil.DataInfo2DayInfos(CommonUtil.DataInfo2HourInfos(dataInfos));
				dataInfoByDays = CommonUtil.setMaxArray(dataInfoByDays,CommonUtil.DataInfo2DayInfos(clonedataInfo),isFirst);
				dataInfoByWeeks = CommonUtil.PregnancyDayInfos2WeekInfo(dataInfoByDays, startDate, endDate,isFirst);
				db.setTransactionSuccessful();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				db.endTransaction();
				db.close();
			}
		}
		return dataInfoByWeeks;
	}
	
	
	public String getLastTime(int id,int type) {
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			String endtime = "";
			Cursor cursor = null;
			try {
				db.beginTransaction();
				// Despite the method name, min(ltime) makes SQLite return the ltime of the user's
				// earliest row, still as stored GMT+0 text.
				String sql = "select ltime,min(ltime) from datainfo where iadding_id=" + id +";";
				
				cursor = db.rawQuery(sql, null);
				// An aggregate without GROUP BY returns one row even with no data. For a user
				// without readings the column is NULL, which replaces the "" default.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					endtime = cursor.getString(0);
					Log.d("DataBaseUtil", "getLastTime:"+endtime);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				db.endTransaction();
				db.close();
			}
			return endtime;
		}
	}

	/**
	 * Reads duedate from the first logged-in row, returning "" when there is no such row or its
	 * duedate is NULL.
	 */
	public String getDueDate() {
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			String duedate = "";
			String sql = "select duedate from userinfo where islogin = 1";
			Cursor cursor = null;
			try {
				db.beginTransaction();
				cursor = db.rawQuery(sql, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					if(cursor.getString(cursor.getColumnIndex("duedate"))!=null){
						duedate = cursor.getString(cursor.getColumnIndex("duedate"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
			return duedate;
		}
	}

	/**
	 * Writes the address to cwatch_sn of every logged-in row, the same statement
	 * addWatchSnByIsLogin runs. isHasWatch_snByLogin reads it back.
	 */
	public void setWatchAddress(String address) {
		synchronized (dbOpenHelper) {
			if(db==null || !db.isOpen()){
				db = dbOpenHelper.getWritableDatabase();
			}
			try {
				db.beginTransaction();
				String sql = "update userinfo set cwatch_sn = ? where islogin = 1";
				db.execSQL(sql, new Object[] {address });
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
	}
}
