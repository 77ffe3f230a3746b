/*
 * Two-way sync between the local database and a remote sync service for four kinds of data: the
 * logged-in user's goals, due date, hourly sport totals and fetal-movement events. Every request
 * is a form POST carrying the device id as "cid" and the user's stored token as "oauth_token".
 * Each public sync method runs the same handshake. It reads the server's synctime, opens an upload
 * with send_begin to get a sendId, and posts local records to send_handle. Its private commit
 * method then posts send_commit with the server time, the locally stored previous sync time and an
 * end time. When the commit reply holds a recvId, the commit method pulls batchCount batches from
 * recv_handle into the database, confirms with recv_commit, and saves the reply's synctime as the
 * new local mark for that kind. An "error_code" reply on the upload path stops before the commit,
 * and JSONException and ParseException are caught and printed rather than passed to the caller.
 */
package com.selvebex.blewatch.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.database.GoalInfo;
import com.selvebex.blewatch.database.SendDuedatePojo;
import com.selvebex.blewatch.database.UserInfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each sync method opens its own DataBaseUtil and reads the user afresh, so calls share only the
 * context, the device id and the endpoint strings.
 */
public class SyncUtils {
	
	/**
	 * Used to open the database, as the context for every HTTP post, and for the error toasts.
	 */
	private Context appContext;

	
	/**
	 * 运动的同步地址
	 */
	private String UrlSportsendID = "https://api.sync-host.example/sync/sport/send_begin";
	/**
	 * The sport endpoints are called in this order: get_remote_synctime, send_begin, send_handle
	 * once per batch, send_commit, recv_handle once per batch, then recv_commit.
	 */
	private String UrlSportSyncTime = "https://api.sync-host.example/sync/sport/get_remote_synctime";
	private String UrlSendHandleSport = "https://api.sync-host.example/sync/sport/send_handle";
	private String UrlSendSportCommit ="https://api.sync-host.example/sync/sport/send_commit";
	private String UrlSportSync = "https://api.sync-host.example/sync/sport/recv_handle";
	private String UrlSport_commit = "https://api.sync-host.example/sync/sport/recv_commit";
	/**
	 * 同步预产期信息的接口
	 */
	private String pregnantInfoUrl = "https://api.sync-host.example/sync/pregnantInfo/get_remote_synctime";
	/**
	 * Due-date endpoints, used in the same order, but the upload is a single record and no
	 * batchSize is read.
	 */
	private String pregnantInfoSendBegin = "https://api.sync-host.example/sync/pregnantInfo/send_begin";
	private String pregnantInfoSendHadle = "https://api.sync-host.example/sync/pregnantInfo/send_handle";
	private String pregnantInfoSendCommit = "https://api.sync-host.example/sync/pregnantInfo/send_commit";
	private String pregnantInforecv_handle = "https://api.sync-host.example/sync/pregnantInfo/recv_handle";
	private String pregnantInforecv_commit = "https://api.sync-host.example/sync/pregnantInfo/recv_commit";
	
	/**
	 * 同步目标的接口
	 */
	private String sportGoalUrl = "https://api.sync-host.example/sync/sportGoal/get_remote_synctime";
	/**
	 * Goal endpoints, same order; all new goals travel in one send_handle post.
	 */
	private String sportGoalSendBeginUrl = "https://api.sync-host.example/sync/sportGoal/send_begin";
	private String sportGoalSendHandle = "https://api.sync-host.example/sync/sportGoal/send_handle";
	private String sportGoalSendCommit = "https://api.sync-host.example/sync/sportGoal/send_commit";
	private String sportGoalrecv_handle = "https://api.sync-host.example/sync/sportGoal/recv_handle";
	private String sportGoalrecv_commit = "https://api.sync-host.example/sync/sportGoal/recv_commit";
	
	TimeTransfer mTf = new TimeTransfer();
	ToastUtils tu = new ToastUtils();
	/**
	 * Read once in the constructor and sent as the "cid" pair on every request of every step.
	 */
	private String cid;
	/**
	 * getDeviceId runs here, so a missing phone-state permission throws at construction, before
	 * any sync can start.
	 */
	public SyncUtils(Context appContext) {
		this.appContext = appContext;
		cid = ((TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	/**
	 * 
	 * @MethodName:  syncGoalData
	 * @Description: 同步目标数据
	 */
	public void syncGoalData() {
		// The user's adding id selects which local rows are read, and the user's token
		// authenticates every post of this run.
		DataBaseUtil dbu = DataBaseUtil.newInstance(this.appContext);
		if (dbu != null) {
			UserInfo mUserInfo = dbu.findLoginUserInfo();
			Integer mIadding_id = mUserInfo.getIadding_id();
			String mAdding_Token = mUserInfo.getCadding_token();
			
			// mList holds only cid and the token and is reused unchanged for both opening posts.
			List<NameValuePair> mList = new ArrayList<NameValuePair>();
			NameValuePair oauth_token = new BasicNameValuePair("oauth_token",
					mAdding_Token);
			mList.add(new BasicNameValuePair("cid", cid));
			mList.add(oauth_token);
			// Both posts run before either reply is parsed, so send_begin opens an upload even if
			// get_remote_synctime comes back empty; an empty reply to either skips everything
			// else.
			String syncTime = HttpUtils.httpPost(sportGoalUrl, mList, appContext);
			String SendIdJson = HttpUtils.httpPost(sportGoalSendBeginUrl, mList,
					appContext);
			try {
				if (!TextUtils.isEmpty(syncTime) && !TextUtils.isEmpty(SendIdJson)) {
					JSONObject jsonObjectSyncTime = new JSONObject(syncTime);
					// synctime is the server's mark in epoch seconds; start times are divided by
					// 1000 below so both sides of the comparison are in seconds.
					Integer mjsonObjectSyncTime = jsonObjectSyncTime.getInt("synctime");
					JSONObject mSendIdJson = new JSONObject(SendIdJson);
					// The cast needs sendId to arrive as a JSON string; a numeric sendId would
					// throw ClassCastException, which the JSONException handler does not catch.
					String mSendId = (String) mSendIdJson.get("sendId");
					List<NameValuePair> mListHandle = new ArrayList<NameValuePair>();
					NameValuePair oauth_tokenHandle = new BasicNameValuePair(
							"oauth_token", mAdding_Token);
					NameValuePair cidNamePair2 = new BasicNameValuePair(
							"cid", cid);
					// mListHandle carries sendId, cid and token; the "records" pair is appended
					// once the loop has built it.
					mListHandle.add(new BasicNameValuePair("sendId", mSendId));
					mListHandle.add(cidNamePair2);
					mListHandle.add(oauth_tokenHandle);
					List<GoalInfo> mGoalInfos = dbu
							.findGoalInfoByid(mIadding_id);
					JSONArray mJsonArray = new JSONArray();
					for (int i = 0; i < mGoalInfos.size(); i++) {
						GoalInfo mGoalInfo = mGoalInfos.get(i);
						String StartTime = mGoalInfo.getStarttime();
						Integer pregnant = mGoalInfo.getpregnantgoal();
						Integer fitness = mGoalInfo.getfitnessgoal();
						JSONObject mJsonObject = new JSONObject();
						try {
							// A goal is sent only when its start is strictly after synctime: a
							// start one second after synctime is sent, one equal to it is not.
							// "hour" holds the exact start second, not rounded to the hour, and a
							// start time that fails to parse is printed and skipped.
							long time = TimeTransfer.stringToLong(
									StartTime, "yyyy-MM-dd HH:mm:ss") / 1000;
							// 只上传上次同步之后的目标
							if (time > mjsonObjectSyncTime) {
								mJsonObject.put("hour", time);
								mJsonObject.put("pregnant", pregnant);
								mJsonObject.put("fitness", fitness);
								mJsonArray.put(mJsonObject);
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					// An empty array is still posted as "[]" and the commit still follows, so a
					// download can happen even when no goal is new.
					mListHandle.add(new BasicNameValuePair("records",
							mJsonArray.toString()));
					String handleResult = HttpUtils.httpPost(
							sportGoalSendHandle, mListHandle, appContext);
					JSONObject mHandleResultJson = new JSONObject(handleResult);
					// With "error_code" in the reply the method ends quietly: no commit, no
					// download and no change to the stored goal sync time.
					if (!mHandleResultJson.has("error_code")) {
						try {
							commitGoalData(mjsonObjectSyncTime, mSendId,dbu,cid,mAdding_Token,mIadding_id);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					} 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 提交目标数据
	 * 
	 * @param mjsonObjectSyncTime
	 * @param mSendId
	 * @throws JSONException
	 * @throws ParseException
	 */
	private void commitGoalData(Integer mjsonObjectSyncTime,
			String mSendId, DataBaseUtil dbu,String cid,String mAdding_Token,Integer mIadding_id) throws JSONException,
			ParseException {
		// send_commit gets three times: currentRemoteSynctime (the server mark read at the start
		// of this run), startTime (the goal sync time saved locally by the previous run) and
		// endTime (now, in seconds).
		List<NameValuePair> mListCommitNamePairs = new ArrayList<NameValuePair>();
		NameValuePair NamePair1 = new BasicNameValuePair("sendId", mSendId);
		long goalsynctime = dbu.findLoginUserInfo().getLgoal_sync_time();
		long mEndtime = 0;
		// Formatting the current time to whole seconds and parsing it back in the default zone
		// drops the milliseconds; e.g. 1234567890123 ms ends as 1234567890 after the division.
		long time = System.currentTimeMillis();
		String  mtime = TimeTransfer.longToString(time,
				"yyyy-MM-dd HH:mm:ss");
		mEndtime = TimeTransfer.stringToLong(mtime, "yyyy-MM-dd HH:mm:ss")/1000;
		NameValuePair NamePair2 = new BasicNameValuePair(
				"currentRemoteSynctime", String.valueOf(mjsonObjectSyncTime));
		NameValuePair NamePair3 = new BasicNameValuePair(
				"startTime", String.valueOf(goalsynctime));
		NameValuePair NamePair4 = new BasicNameValuePair(
				"endTime", String.valueOf(mEndtime));
		NameValuePair NamePair5 = new BasicNameValuePair("cid", cid);
		NameValuePair NamePair6 = new BasicNameValuePair("oauth_token",mAdding_Token );
		mListCommitNamePairs.add(NamePair2);
		mListCommitNamePairs.add(NamePair4);
		mListCommitNamePairs.add(NamePair3);
		mListCommitNamePairs.add(NamePair1);
		mListCommitNamePairs.add(NamePair6);
		mListCommitNamePairs.add(NamePair5);
		String result = HttpUtils.httpPost(sportGoalSendCommit,
				mListCommitNamePairs, appContext);
		JSONObject mJsonObject = new JSONObject(result);
		if (!mJsonObject.has("error_code")) {
			// synctime is read before the recvId check, so the stored mark advances whether or not
			// there is anything to download.
			Integer syncGoaltime = (Integer) mJsonObject.get("synctime");
			if ("null" != mJsonObject.get("recvId").toString()) {	
				String recvID = (String) mJsonObject.get("recvId");
				// batchCount sets how many recv_handle posts follow, numbered from 0; e.g.
				// batchCount 3 gives three posts with batchNum 0, 1 and 2, each carrying the same
				// recvId.
				Integer batchCount = mJsonObject.getInt("batchCount");
				for(int i = 0;i<batchCount;i++){
					List<NameValuePair> mList = new ArrayList<NameValuePair>();
					NameValuePair recvIDPair = new BasicNameValuePair("recvId", recvID);
					NameValuePair batchNumPair = new BasicNameValuePair("batchNum", String.valueOf(i));
					NameValuePair cidNamePair2 = new BasicNameValuePair(
							"cid", cid);
					NameValuePair oauth_tokenPair = new BasicNameValuePair("oauth_token",mAdding_Token );
					mList.add(recvIDPair);
					mList.add(batchNumPair);
					mList.add(cidNamePair2);
					mList.add(oauth_tokenPair);
					String results = HttpUtils.httpPost( sportGoalrecv_handle, mList,
							appContext);
					JSONObject mJson = new JSONObject(results);
					// "records" is read as a string and parsed again into an array; each entry
					// gives uid, fitness, pregnant and hour in epoch seconds.
					String mObject = mJson.getString("records");
					JSONArray mArray = new JSONArray(mObject);
					for(int n= 0 ;n<mArray.length();n++){
						GoalInfo mGoalInfosave = new GoalInfo();
						JSONObject mObjectgoals = new JSONObject(mArray.getJSONObject(n).toString());
						// The adding id comes from the server's uid field, not from the
						// mIadding_id argument.
						mGoalInfosave.setIadding_id(mObjectgoals.getInt("uid"));
						mGoalInfosave.setfitnessgoal(mObjectgoals.getInt("fitness"));
						mGoalInfosave.setpregnantgoal(mObjectgoals.getInt("pregnant"));
						
						// hour is multiplied by 1000 as a long, so the millisecond value cannot
						// overflow int, and is formatted back to a "yyyy-MM-dd HH:mm:ss" start
						// time.
						long ihour = mObjectgoals.getInt("hour");
						String starttime = TimeTransfer.longToString(ihour*1000,
								"yyyy-MM-dd HH:mm:ss");
						mGoalInfosave.setStarttime(starttime);
						//目标不用进入数据库DataInfo，直接保存到目标属性中
						dbu.addGoalInfo(mGoalInfosave);
					}
				}
				// recv_commit is posted once after every batch is stored; an error there is only
				// logged, and the new goal mark below is still saved.
				List<NameValuePair> mNameValuePairs = new ArrayList<NameValuePair>();
				NameValuePair recvIDPair = new BasicNameValuePair("recvId", recvID);
				NameValuePair cidNamePair2 = new BasicNameValuePair( "cid", cid);
				NameValuePair oauth_tokenPair = new BasicNameValuePair("oauth_token",mAdding_Token );
				mNameValuePairs.add(recvIDPair);
				mNameValuePairs.add(cidNamePair2);
				mNameValuePairs.add(oauth_tokenPair);
				String resultrecv_commit = HttpUtils.httpPost(sportGoalrecv_commit, mNameValuePairs,
						appContext);
				JSONObject resultJson = new JSONObject(resultrecv_commit);
				if(resultJson.has("error_code")){
					Log.d("同步重写提交时异常","同步重写提交时异常");
				}
			}
			// The saved value becomes startTime for the next goal commit; any exception thrown
			// before this line leaves the previous mark in place.
			dbu.updateUserInfoGoaltime(syncGoaltime);
		} 
	}
	
	
	/**
	 * 
	 * @MethodName:  syncDueData
	 * @Description: duedate同步
	 */
	public void syncDueData() {
		// Same opening as the goal sync: two posts, and both replies must be non-empty before
		// anything is sent.
		DataBaseUtil dbu = DataBaseUtil.newInstance(this.appContext);
		if (dbu != null) {
			UserInfo mUserInfo = dbu.findLoginUserInfo();
			Integer mIadding_id = mUserInfo.getIadding_id();
			String mAdding_Token = mUserInfo.getCadding_token();
			List<NameValuePair> mList = new ArrayList<NameValuePair>();
			NameValuePair oauth_token = new BasicNameValuePair("oauth_token",
					mAdding_Token);
			mList.add(new BasicNameValuePair("cid", cid));
			mList.add(oauth_token);
			String syncTime = HttpUtils.httpPost(pregnantInfoUrl, mList,
					appContext);
			// 获取sendID
			String SendIdJson = HttpUtils.httpPost(pregnantInfoSendBegin,
					mList, appContext);
			try {
				if (!TextUtils.isEmpty(syncTime)
						&& !TextUtils.isEmpty(SendIdJson)) {
					JSONObject jsonObjectSyncTime = new JSONObject(syncTime);
					Integer mjsonObjectSyncTime = jsonObjectSyncTime.getInt("synctime");
					
					JSONObject mSendIdJson = new JSONObject(SendIdJson);
					String mSendId = (String) mSendIdJson.get("sendId");
					List<NameValuePair> mListHandle = new ArrayList<NameValuePair>();
					NameValuePair oauth_tokenHandle = new BasicNameValuePair(
							"oauth_token", mAdding_Token);
					NameValuePair cidNamePair2 = new BasicNameValuePair(
							"cid", cid);
					mListHandle.add(new BasicNameValuePair("sendId", mSendId));
					mListHandle.add(cidNamePair2);
					mListHandle.add(oauth_tokenHandle);
					// The single record sent is the user's due date, turned from "yyyy-MM-dd" into
					// epoch seconds together with the mode; unlike goals it is sent on every run,
					// with no comparison against synctime.
					String duedate = mUserInfo.getDuedate();
					try {
						long  longtime =TimeTransfer.stringToLong(duedate, "yyyy-MM-dd")/1000;
						Integer mode = mUserInfo.getImode();
						JSONArray newmJsonArray = new JSONArray();
						JSONObject newobj = new JSONObject();
						newobj.put("expected_date", longtime);
						//判断一下mode，如果默认为0，需要改为1
						if(mode ==0){
							mode= 1;
						}
						newobj.put("mode",mode);
						newmJsonArray.put(newobj );
						mListHandle.add(new BasicNameValuePair("records",
								newmJsonArray.toString()));
						String resultHandle = HttpUtils.httpPost(
								pregnantInfoSendHadle, mListHandle, appContext);
						// The reply is checked by a substring search, not parsed, so any reply
						// text containing "error_code" stops before the commit, and the commit is
						// skipped with only a log line.
						if (resultHandle.contains("error_code")) {
							Log.d( "上传时出错","上传时出错");
						}else{
							commitDuedate(mjsonObjectSyncTime, mSendId,dbu,cid,mAdding_Token,mIadding_id); 
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Sends send_commit with startTime taken from the stored due-date sync time and endTime as now
	 * in whole seconds, then applies any downloaded records to the user row before saving the
	 * server's synctime.
	 */
	private void commitDuedate(Integer mjsonObjectSyncTime, String mSendId,
			DataBaseUtil dbu,String cid, String mAdding_Token,Integer mIadding_id) throws ParseException, JSONException {

		List<NameValuePair> mListCommitNamePairs = new ArrayList<NameValuePair>();
		NameValuePair NamePair1 = new BasicNameValuePair("sendId", mSendId);
		// The token for the commit and download posts is read again from the logged-in user.
		UserInfo mUserInfo = dbu.findLoginUserInfo();
		String oauth_token = mUserInfo.getCadding_token();
		long duedatesynctime = mUserInfo.getLduedate_sync_time();
		long mEndtime = 0;//最后的上传时间
		long time = System.currentTimeMillis();//当前时间
		String  mtime = TimeTransfer.longToString(time,
				"yyyy-MM-dd HH:mm:ss");
		mEndtime = TimeTransfer.stringToLong(mtime, "yyyy-MM-dd HH:mm:ss")/1000;
		NameValuePair NamePair2 = new BasicNameValuePair(
				"currentRemoteSynctime", String.valueOf(mjsonObjectSyncTime));
		NameValuePair NamePair3 = new BasicNameValuePair(
				"startTime", String.valueOf(duedatesynctime));
		NameValuePair NamePair4 = new BasicNameValuePair(
				"endTime", String.valueOf(mEndtime));
		NameValuePair NamePair5 = new BasicNameValuePair("cid", cid);
		NameValuePair NamePair6 = new BasicNameValuePair("oauth_token",
				oauth_token);
		mListCommitNamePairs.add(NamePair2);
		mListCommitNamePairs.add(NamePair4);
		mListCommitNamePairs.add(NamePair3);
		mListCommitNamePairs.add(NamePair1);
		mListCommitNamePairs.add(NamePair6);
		mListCommitNamePairs.add(NamePair5);
		String result = HttpUtils.httpPost(pregnantInfoSendCommit,
				mListCommitNamePairs, appContext);
		JSONObject mJsonObject = new JSONObject(result);
		if (!mJsonObject.has("error_code")) {
			// As with goals, synctime is captured before the download so it can be saved after it.
			Integer syncDuteDate = (Integer) mJsonObject.get("synctime");
			if ("null" != mJsonObject.get("recvId").toString()) {
				String recvID = (String) mJsonObject.get("recvId");
				Integer batchCount = mJsonObject.getInt("batchCount");
				for(int i = 0;i<batchCount;i++){
					List<NameValuePair> mList = new ArrayList<NameValuePair>();
					NameValuePair recvIDPair = new BasicNameValuePair("recvId", recvID);
					NameValuePair batchNumPair = new BasicNameValuePair("batchNum", String.valueOf(i));
					NameValuePair cidNamePair2 = new BasicNameValuePair(
							"cid", cid);
					NameValuePair oauth_tokenPair = new BasicNameValuePair("oauth_token",oauth_token );
					mList.add(recvIDPair);
					mList.add(batchNumPair);
					mList.add(cidNamePair2);
					mList.add(oauth_tokenPair);
					String results = HttpUtils.httpPost( pregnantInforecv_handle, mList,
							appContext);
					JSONObject mJson = new JSONObject(results);
					String mObject = mJson.getString("records");
					JSONArray mArray = new JSONArray(mObject);
					// Each record's expected_date (epoch seconds) is multiplied by the long 1000L,
					// which keeps a value such as 1700000000 from overflowing int (1700000000000
					// ms), and is formatted as "yyyy-MM-dd".
					for(int m = 0 ;m<mArray.length();m++){
						JSONObject mJsonObjectfordueInfo = (JSONObject) mArray.get(m);
						Integer expected_date = mJsonObjectfordueInfo.getInt("expected_date");
						Integer update_time = mJsonObjectfordueInfo.getInt("update_time");
						Integer mode  = mJsonObjectfordueInfo.getInt("mode");
						// A fresh UserInfo carrying only duedate and mode goes to
						// updateUserInfoDueinfo, one call per record in reply order, and the
						// server's mode is stored as given.
						UserInfo mUserInfoforDuedate = new UserInfo();
						String duedate = TimeTransfer.longToString(expected_date*1000L,
								"yyyy-MM-dd"); 
						mUserInfoforDuedate.setDuedate(duedate);
						mUserInfoforDuedate.setImode(mode);
						dbu.updateUserInfoDueinfo(mUserInfoforDuedate );
					}
				}
				// recv_commit is posted once after all batches.
				List<NameValuePair> mNameValuePairs = new ArrayList<NameValuePair>();
				NameValuePair recvIDPairs = new BasicNameValuePair("recvId", recvID);
				NameValuePair oauth_tokenPairs = new BasicNameValuePair("oauth_token",oauth_token);
				mNameValuePairs.add(recvIDPairs);
				mNameValuePairs.add(new BasicNameValuePair("cid", cid));
				mNameValuePairs.add(oauth_tokenPairs);
				String resultrecv_commit = HttpUtils.httpPost(pregnantInforecv_commit, mNameValuePairs,
						appContext);
				JSONObject resultJson = new JSONObject(resultrecv_commit);
				if(resultJson.has("error_code")){
					Log.d("同步重写提交时异常","同步重写提交时异常");
				}
			}
			// The due-date sync time is saved only after the download, so a failure there leaves
			// the old value for the next run.
			dbu.updateUserInfoDuedateSyncTime(syncDuteDate);
		} 
	}
	
	
	
	/**
	 * 
	 * @MethodName:  syncShaping
	 * @Description: 同步运动的数据
	 */
	public void syncShaping() {
		// Uploads hourly step totals: local sport rows (type 2) are grouped by clock hour, summed,
		// split into posts of at most batchSize records, and then committed.
		DataBaseUtil dbu = DataBaseUtil.newInstance(this.appContext);
		if (dbu != null) {
			UserInfo mUserInfo = dbu.findLoginUserInfo();
			Integer mIadding_id = mUserInfo.getIadding_id();
			String mAdding_Token = mUserInfo.getCadding_token();
			List<NameValuePair> mList = new ArrayList<NameValuePair>();
			NameValuePair oauth_token = new BasicNameValuePair("oauth_token",
					mAdding_Token);
			mList.add(new BasicNameValuePair("cid", cid));
			mList.add(oauth_token);
			//同步运动的时间
			String syncTime = HttpUtils.httpPost( UrlSportSyncTime, mList,
					appContext);
			//获取sendId
			String SendIdJson = HttpUtils.httpPost(UrlSportsendID,
					mList, appContext);
			
			try {
				if (!TextUtils.isEmpty(syncTime)
						&& !TextUtils.isEmpty(SendIdJson)) {
					JSONObject jsonObjectSyncTime = new JSONObject(syncTime);
					Integer mjsonObjectSyncTime = jsonObjectSyncTime.getInt("synctime");
					
					JSONObject mSendIdJson = new JSONObject(SendIdJson);
					String mSendId = (String) mSendIdJson.get("sendId");
					// batchSize caps the records per send_handle post and is used as a divisor
					// below, so it has to arrive as a positive number.
					Integer mBatchSize = mSendIdJson.getInt("batchSize");
					List<NameValuePair> mListHandle = new ArrayList<NameValuePair>();
					NameValuePair oauth_tokenHandle = new BasicNameValuePair(
							"oauth_token", mAdding_Token);
					NameValuePair cidNamePair2 = new BasicNameValuePair(
							"cid", cid);
					mListHandle.add(new BasicNameValuePair("sendId", mSendId));
					mListHandle.add(cidNamePair2);
					mListHandle.add(oauth_tokenHandle);
					
					ArrayList<DataInfo> mDataInfos = dbu.findDataInfo(mIadding_id,2);//拿运动
					JSONObject mJsonObjectSyncTime = new JSONObject(syncTime);
					// This reads the same reply's synctime a second time; it equals
					// mjsonObjectSyncTime and is the value used for the hour filter.
					Integer synctime = (Integer) mJsonObjectSyncTime.get("synctime");
					List<SendDuedatePojo> mListSendDuedatePojo = new ArrayList<SendDuedatePojo>();
					// mListHours mirrors the map's keys and serves as the membership test;
					// mHashMap maps each hour start in seconds, as text, to that hour's total, as
					// text.
					List<String> mListHours = new ArrayList<String>();
					HashMap<String, String> mHashMap = new HashMap<String, String>(); 
					for (int i = 0; i < mDataInfos.size(); i++) {
						DataInfo mDataInfo = mDataInfos.get(i);
						String mTime = mDataInfo.getLtime();
						Integer integer = mDataInfo.getIvalue();
						// A row whose time fails to parse is skipped without any log.
						try {
							String data = String.valueOf(integer);
							// 按整点小时统计
							String timeHour = mTime.substring(0, 14) + "00:00";
							// The first 14 characters keep "yyyy-MM-dd HH:", so a row at 10:37:12
							// lands in 10:00:00. The filter compares that hour start with synctime
							// using >=, so with synctime at 10:20 a row at 10:37 is left out,
							// while with synctime exactly on 10:00 it is kept.
							long timehour = TimeTransfer.stringToLong(timeHour, "yyyy-MM-dd HH:mm:ss")/1000;
							if(timehour >=synctime){
								String hour = String.valueOf(timehour);
								if(mListHours.contains(hour)){
									// Values in the same hour are parsed as int and added; e.g.
									// rows of 30 and 45 in one hour leave "75" in the map.
									String value = mHashMap.get(hour);
									//时间重复了，将相同时间的步数合并在一起进行保存
									Integer expendcount = Integer.parseInt(data)+Integer.parseInt(value);
									mHashMap.remove(hour);
									mHashMap.put(hour, String.valueOf(expendcount));
								}else{
									mListHours.add(hour);
									mHashMap.put(hour, data);
								}
							}
						} catch (ParseException e) {
						}
					}
					// When no hour passes the filter, the method logs and ends here, so neither
					// the commit nor the download runs in this call.
					if(mHashMap.size()>0){
						JSONArray mJsonArray = new JSONArray();
						Iterator<Map.Entry<String, String>> it = mHashMap.entrySet()
								.iterator();
						while (it.hasNext()) {
							Map.Entry entry = (Map.Entry) it.next();
							SendDuedatePojo mDuedatePojo = new SendDuedatePojo();
							mDuedatePojo.setHour(entry.getKey().toString());
							mDuedatePojo.setData(entry.getValue().toString());
							mListSendDuedatePojo.add(mDuedatePojo);
						}
						int mpojoSize = mListSendDuedatePojo.size();
						// sub is the number of full batches plus one; e.g. 250 hours with
						// batchSize 100 gives sub 3. The passes send indices 0-99, 100-199 and
						// 200-249, and the ming check stops the last pass at the list end.
						int sub = mpojoSize/mBatchSize+1;
						// 按batchSize分批上传
						for (int m = 0; m < sub; m++) {
							// HashMap iteration order decides which hours fall into which pass;
							// the order is not by time. Each pass starts a new array.
							mJsonArray = new JSONArray();
							for (int n = 0; n < mBatchSize; n++) {
								// This break fires only when batchSize exceeds the list size; the
								// ming check below already skips any index past the end.
								if(n>mpojoSize){
									break;
								}else{
									int ming = mBatchSize*m+n;
									if(ming <= mpojoSize-1 ){
										SendDuedatePojo mSendDuedatePojo = mListSendDuedatePojo.get(mBatchSize*m+n);
										JSONObject mJsonObject = new JSONObject();
										try {
											mJsonObject.put("hour", mSendDuedatePojo.getHour());
											mJsonObject.put("data", mSendDuedatePojo.getData());
											// Entries are put at their index in this pass, so
											// each post holds this batch alone.
											mJsonArray.put(n, mJsonObject);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							}
							String recordsJSON = mJsonArray.toString();
							NameValuePair recordsNamePair = new BasicNameValuePair("records",recordsJSON);
							Log.e("sss","recordsJSON----->"+recordsJSON);
							
							// mListHandle is reused across passes, so this pass's "records" pair
							// is taken out again once it is posted.
							mListHandle.add(recordsNamePair);
							// Each pass posts sendId, cid, token and this pass's records. An
							// "error_code" reply shows a toast and returns, so later batches and
							// the commit are skipped and the stored sport mark stays as it was.
							String result = HttpUtils.httpPost(UrlSendHandleSport, mListHandle,appContext);
							mListHandle.remove(recordsNamePair);
							JSONObject mJsonObject = new JSONObject(result);
							if (mJsonObject.has("error_code")) {
								Log.d("同步数据时发生异常", "同步数据时发生异常");
								ToastUtils.showMytoast(getApplicationContext(), "同步时出错了");
								return;
							}
						}
						try {
							// Runs only after every batch has been accepted; a ParseException from
							// it is logged, and a JSONException reaches the outer handler.
							commitShaping(mjsonObjectSyncTime, mSendId,dbu,cid,mAdding_Token,mIadding_id);
						} catch (ParseException e) {
							e.printStackTrace();
							Log.d("时间转换时出现异常","时间转换时出现异常");
						}
					}else{
						Log.e("sss","sync_运动_size<0____________________Stop");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns the constructor's context; it is used for the two toast calls.
	 */
	private Context getApplicationContext() {
		return appContext;
	}
	/**
	 * Commits the sport upload. startTime is the stored sport sync time, and endTime is
	 * dbu.getLastSyncTime(2) divided by 1000 rather than the current clock. Downloaded hourly
	 * totals are stored as new type-2 rows.
	 */
	private void commitShaping(Integer mjsonObjectSyncTime, String mSendId,
			DataBaseUtil dbu, String cid, String oauth_token, Integer mIadding_id) throws ParseException, JSONException {
		List<NameValuePair> mListCommitNamePairs = new ArrayList<NameValuePair>();
		NameValuePair NamePair1 = new BasicNameValuePair("sendId", mSendId);
		long sportsynctime = dbu.findLoginUserInfo().getLsport_sync_time();
		long time = dbu.getLastSyncTime(2);
		long mEndtime = time/1000;
		NameValuePair NamePair2 = new BasicNameValuePair(
				"currentRemoteSynctime", String.valueOf(mjsonObjectSyncTime));
		NameValuePair NamePair3 = new BasicNameValuePair(
				"startTime", String.valueOf(sportsynctime));
		NameValuePair NamePair4 = new BasicNameValuePair(
				"endTime", String.valueOf(mEndtime));
		NameValuePair NamePair5 = new BasicNameValuePair("cid", cid);
		NameValuePair NamePair6 = new BasicNameValuePair("oauth_token",
				oauth_token);
		mListCommitNamePairs.add(NamePair2);
		mListCommitNamePairs.add(NamePair4);
		mListCommitNamePairs.add(NamePair3);
		mListCommitNamePairs.add(NamePair1);
		mListCommitNamePairs.add(NamePair6);
		mListCommitNamePairs.add(NamePair5);
		String result = HttpUtils.httpPost(UrlSendSportCommit, mListCommitNamePairs, appContext);
		JSONObject mJsonObject = new JSONObject(result);
		if (!mJsonObject.has("error_code")) {
			Integer syncSporttime = (Integer) mJsonObject.get("synctime");
			
			Log.e("sss","sync运动"+"Date"+syncSporttime+"---mJsonObject--"+mJsonObject.toString());
			if ("null" != mJsonObject.get("recvId").toString()) {
				String recvID = (String) mJsonObject.get("recvId");
				Integer batchCount = mJsonObject.getInt("batchCount");
				for(int i = 0;i<batchCount;i++){
					List<NameValuePair> mList = new ArrayList<NameValuePair>();
					NameValuePair recvIDPair = new BasicNameValuePair("recvId", recvID);
					NameValuePair batchNumPair = new BasicNameValuePair("batchNum", String.valueOf(i));
					NameValuePair cidNamePair2 = new BasicNameValuePair(
							"cid", cid);
					NameValuePair oauth_tokenPair = new BasicNameValuePair("oauth_token",oauth_token );
					mList.add(recvIDPair);
					mList.add(batchNumPair);
					mList.add(cidNamePair2);
					mList.add(oauth_tokenPair);
					String results = HttpUtils.httpPost(UrlSportSync, mList,
							appContext);
					
					Log.e("sss", "results----->"+results);
					
					JSONObject mJson = new JSONObject(results);
					String mObject = mJson.getString("records");
					
					List<DataInfo> dataList = new ArrayList<DataInfo>();
					JSONArray mArray = new JSONArray(mObject);
					for(int n= 0 ;n<mArray.length();n++){
						// Each record gives hour (hour-start epoch seconds) and data (that hour's
						// total as text). A non-integer total throws NumberFormatException from
						// parseInt, which is not a JSONException and so leaves syncShaping.
						JSONObject jsb = mArray.getJSONObject(n);
						String hour = jsb.getString("hour");
						String data = jsb.getString("data");
							DataInfo datainfo = new DataInfo();
							datainfo.setIvalue(Integer.parseInt(data));
							datainfo.setIadding_id(mIadding_id);
							datainfo.setItype(2);
							
							datainfo.setItimezone(8);
							//首先需要转换成当前的时区，再最终转成格林威治时间保存到数据库
							long datas= Long.valueOf(hour)*1000;
							//时区统一都为格林威治时区
							String gmtTimeString = CommonUtil.LocalTime2GMT0(TimeTransfer.longToString(datas,
									"yyyy-MM-dd HH:mm:ss"),
									TimeZone.getDefault());
							datainfo.setLtime(gmtTimeString);
							dataList.add(datainfo);
							// Rows are stored through addDataInfoSync, while the fetal download
							// uses addDataInfo.
							dbu.addDataInfoSync(datainfo);
					}
				}
				// recv_commit follows the last batch; an error reply is only logged.
				List<NameValuePair> mNameValuePairs = new ArrayList<NameValuePair>();
				NameValuePair recvIDPairs = new BasicNameValuePair("recvId", recvID);
				NameValuePair cidNamePair3 = new BasicNameValuePair(
						"cid", cid);
				NameValuePair oauth_tokenPairs = new BasicNameValuePair("oauth_token",oauth_token);
				mNameValuePairs.add(recvIDPairs);
				mNameValuePairs.add(cidNamePair3);
				mNameValuePairs.add(oauth_tokenPairs);
				String resultrecv_commit = HttpUtils.httpPost(UrlSport_commit, mNameValuePairs,
						appContext);
				JSONObject resultJson = new JSONObject(resultrecv_commit);
				if(resultJson.has("error_code")){
					Log.d("同步重写提交时异常","同步重写提交时异常");
				}
			}
			// The new sport mark is saved even when no recvId came back, as for goals and due
			// date.
			dbu.updateUserInfoSportSyncTime(syncSporttime);
		} 
		
	}
	
	/**
	 * Diagnostic call: posts cid and token to the fetal-movement get_remote_synctime endpoint and
	 * only logs the reply, changing no data.
	 */
	public void test(){
		Log.e("sss","start test");
		DataBaseUtil dbu = DataBaseUtil.newInstance(this.appContext);
		if (dbu == null) {
			Log.e("sss","dbu---null");
			return ;
		}else{
			UserInfo mUserInfo = dbu.findLoginUserInfo();
			String mAdding_Token = mUserInfo.getCadding_token();
			Log.e("sss","start test1");
			List<NameValuePair> mList = new ArrayList<NameValuePair>();
			NameValuePair oauth_token = new BasicNameValuePair("oauth_token",
					mAdding_Token);
			mList.add(new BasicNameValuePair("cid", cid));
			mList.add(oauth_token);
			Log.e("sss","start test2");
			// UrlSyncTime is declared below this method, but all field initializers run at
			// construction, so it is already set here.
			String syncTimePregnancy = HttpUtils.httpPost(UrlSyncTime, mList,
					appContext);
			Log.e("sss", "syncTimePregnancy----"+syncTimePregnancy);
		}
	}
	/**
	 * 同步胎动的接口
	 */
	private String UrlSyncTime = "https://api.sync-host.example/sync/fetalMovement/get_remote_synctime";
	/**
	 * Fetal-movement endpoints, called in the same order as the sport ones by syncPregnancy and
	 * commitPregnancy.
	 */
	private String UrlgetSendId = "https://api.sync-host.example/sync/fetalMovement/send_begin";
	private String UrlSendHandle = "https://api.sync-host.example/sync/fetalMovement/send_handle";
	private String UrlCommit = "https://api.sync-host.example/sync/fetalMovement/send_commit";
	private String UrlFetalrecv_handle = "https://api.sync-host.example/sync/fetalMovement/recv_handle";
	private String UrlFetalrecv_commit = "https://api.sync-host.example/sync/fetalMovement/recv_commit";
	/**
	 * Uploads fetal-movement events, the local type-1 rows. Events strictly newer than synctime
	 * are grouped by clock hour, and each hour's value is the event times in epoch seconds joined
	 * by spaces. The hours are then batched and committed exactly as in the sport upload.
	 */
	public void syncPregnancy(){
	DataBaseUtil dbu = DataBaseUtil.newInstance(this.appContext);
	if (dbu != null) {
			UserInfo mUserInfo = dbu.findLoginUserInfo();
			Integer mIadding_id = mUserInfo.getIadding_id();
			String mAdding_Token = mUserInfo.getCadding_token();
			List<NameValuePair> mList = new ArrayList<NameValuePair>();
			NameValuePair oauth_token = new BasicNameValuePair("oauth_token",
					mAdding_Token);
			mList.add(new BasicNameValuePair("cid", cid));
			mList.add(oauth_token);
			String syncTime = HttpUtils.httpPost(UrlSyncTime, mList,
					appContext);
			String SendIdJson = HttpUtils.httpPost(UrlgetSendId,
					mList, appContext);
			
			try {
				if (!TextUtils.isEmpty(syncTime)
						&& !TextUtils.isEmpty(SendIdJson)) {
					JSONObject jsonObjectSyncTime = new JSONObject(syncTime);
					Integer mjsonObjectSyncTime = jsonObjectSyncTime.getInt("synctime");
					
					JSONObject mSendIdJson = new JSONObject(SendIdJson);
					String mSendId = (String) mSendIdJson.get("sendId");
					Integer mBatchSize = mSendIdJson.getInt("batchSize");
					List<NameValuePair> mListHandle = new ArrayList<NameValuePair>();
					NameValuePair oauth_tokenHandle = new BasicNameValuePair(
							"oauth_token", mAdding_Token);
					NameValuePair cidNamePair2 = new BasicNameValuePair(
							"cid", cid);
					mListHandle.add(new BasicNameValuePair("sendId", mSendId));
					mListHandle.add(cidNamePair2);
					mListHandle.add(oauth_tokenHandle);
					
					//从dataInfo中获取
					ArrayList<DataInfo> mDataInfos = dbu.findDataInfo(mIadding_id,1);
					Log.e("sss","mDataInfos---->"+mDataInfos.size());
					List<SendDuedatePojo> mListSendDuedatePojo = new ArrayList<SendDuedatePojo>();
					List<String> mListHours = new ArrayList<String>();
					HashMap<String, String> mHashMap = new HashMap<String, String>(); 
					for (int i = 0; i < mDataInfos.size(); i++) {
						DataInfo mDataInfo = mDataInfos.get(i);
						String mTime = mDataInfo.getLtime();
						try {
							// The event's own second is compared here, not its hour start, so with
							// synctime at 10:20 an event at 10:37 is sent, and one exactly at
							// synctime is not.
							long time = TimeTransfer.stringToLong(mTime, "yyyy-MM-dd HH:mm:ss") / 1000;
							Log.e("sss", "mTime---->"+mTime+"--mjsonObjectSyncTime--->"+"-----time--->"+time +TimeTransfer.longToString(mjsonObjectSyncTime*1000L,"yyyy-MM-dd HH:mm:ss")+ "-----mjsonObjectSyncTime-->"+mjsonObjectSyncTime);
							if(time >mjsonObjectSyncTime){
								// The value kept per event is its time in seconds, not the row's
								// stored value; each uploaded hour therefore lists when the
								// movements happened.
								String data = String.valueOf(time);
								String timeHour = mTime.substring(0, 14)+ "00:00";
								long timehour = TimeTransfer.stringToLong(timeHour, "yyyy-MM-dd HH:mm:ss")/1000;
								
								String hour = String.valueOf(timehour);
								if(mListHours.contains(hour)){
									Log.e("sss", "aaa");
									String value = mHashMap.get(hour);
									//同一小时的胎动时间以空格拼接在一起进行保存
									String expenddate = data+" "+value;
									mHashMap.remove(hour);
									mHashMap.put(hour, expenddate);
								}else{
									Log.e("sss", "bbb");
									mListHours.add(hour);
									mHashMap.put(hour, data);
								}
							}
						} catch (ParseException e) {
							Log.d("时间转换异常", "时间转换异常");
						}
					}
					if(mHashMap.size()>0){
						JSONArray mJsonArray = new JSONArray();
						Iterator<Map.Entry<String, String>> it = mHashMap.entrySet()
								.iterator();
						while (it.hasNext()) {
							Map.Entry entry = (Map.Entry) it.next();
							SendDuedatePojo mDuedatePojo = new SendDuedatePojo();
							mDuedatePojo.setHour(entry.getKey().toString());
							mDuedatePojo.setData(entry.getValue().toString());
							mListSendDuedatePojo.add(mDuedatePojo);
						}
						int mpojoSize = mListSendDuedatePojo.size();
						// Same batch arithmetic as the sport upload: sub is one more than the
						// count of full batches, and ming bounds the last pass.
						int sub = mpojoSize/mBatchSize+1;
						// 按batchSize分批上传
						for (int m = 0; m < sub; m++) {
							mJsonArray = new JSONArray();
							for (int n = 0; n < mBatchSize; n++) {
								if(n>mpojoSize){
									break;
								}else{
									int ming = mBatchSize*m+n;
									if(ming <= mpojoSize-1 ){
										SendDuedatePojo mSendDuedatePojo = mListSendDuedatePojo.get(mBatchSize*m+n);
										JSONObject mJsonObject = new JSONObject();
										try {
											mJsonObject.put("hour", mSendDuedatePojo.getHour());
											mJsonObject.put("data", mSendDuedatePojo.getData());
											mJsonArray.put(n, mJsonObject);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							}
							String recordsJSON = mJsonArray.toString();
							NameValuePair recordsNamePair = new BasicNameValuePair("records",recordsJSON);
							Log.e("sss","recordsJSON----->"+recordsJSON);
							
							mListHandle.add(recordsNamePair);
							String result = HttpUtils.httpPost(UrlSendHandle, mListHandle,appContext);
							mListHandle.remove(recordsNamePair);
							JSONObject mJsonObject = new JSONObject(result);
							// An "error_code" reply shows the toast and returns before the commit,
							// leaving the stored fetal mark unchanged.
							if (mJsonObject.has("error_code")) {
								Log.d("同步数据时发生异常", "同步数据时发生异常");
								ToastUtils.showMytoast(getApplicationContext(), "同步时出错了");
								return;
							}
						}
						try {
							commitPregnancy(mjsonObjectSyncTime, mSendId,dbu,cid,mAdding_Token,mIadding_id);
						} catch (ParseException e) {
							e.printStackTrace();
							Log.d("时间转换时出现异常","时间转换时出现异常");
						}
					}else{
						Log.e("sss","sync_胎动_size<0____________________Stop");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Commits the fetal upload with startTime from the stored base-due sync time and endTime from
	 * dbu.getLastSyncTime(1) divided by 1000. Each downloaded hour is split back into single
	 * events.
	 */
	private void commitPregnancy(Integer mjsonObjectSyncTime, String mSendId,
			DataBaseUtil dbu,String cid, String oauth_token, Integer mIadding_id) throws ParseException, JSONException {
		List<NameValuePair> mListCommitNamePairs = new ArrayList<NameValuePair>();
		NameValuePair NamePair1 = new BasicNameValuePair("sendId", mSendId);
		long fetalsynctime = dbu.findLoginUserInfo().getLbasedue_sync_time();
		long mEndtime = 0;//最后的上传时间
		
		long time = dbu.getLastSyncTime(1);//获取最近的时间
		mEndtime = time/1000;
		NameValuePair NamePair2 = new BasicNameValuePair(
				"currentRemoteSynctime", String.valueOf(mjsonObjectSyncTime));
		NameValuePair NamePair3 = new BasicNameValuePair(
				"startTime", String.valueOf(fetalsynctime));
		NameValuePair NamePair4 = new BasicNameValuePair(
				"endTime", String.valueOf(mEndtime));
		NameValuePair NamePair5 = new BasicNameValuePair("cid", cid);
		NameValuePair NamePair6 = new BasicNameValuePair("oauth_token",
				oauth_token);
		mListCommitNamePairs.add(NamePair2);
		mListCommitNamePairs.add(NamePair4);
		mListCommitNamePairs.add(NamePair3);
		mListCommitNamePairs.add(NamePair1);
		mListCommitNamePairs.add(NamePair6);
		mListCommitNamePairs.add(NamePair5);
		String result = HttpUtils.httpPost(UrlCommit,mListCommitNamePairs, appContext);
		JSONObject mJsonObject = new JSONObject(result);
		if (!mJsonObject.has("error_code")) {
			Integer syncFetaltime = (Integer) mJsonObject.get("synctime");
			
			Log.e("sss","sync胎动"+"Date"+syncFetaltime);
			if ("null" != mJsonObject.get("recvId").toString()) {
				String recvID = (String) mJsonObject.get("recvId");
				Integer batchCount = mJsonObject.getInt("batchCount");
				for(int i = 0;i<batchCount;i++){
					List<NameValuePair> mList = new ArrayList<NameValuePair>();
					NameValuePair recvIDPair = new BasicNameValuePair("recvId", recvID);
					NameValuePair batchNumPair = new BasicNameValuePair("batchNum", String.valueOf(i));
					NameValuePair cidNamePair2 = new BasicNameValuePair(
							"cid", cid);
					NameValuePair oauth_tokenPair = new BasicNameValuePair("oauth_token",oauth_token );
					mList.add(recvIDPair);
					mList.add(batchNumPair);
					mList.add(cidNamePair2);
					mList.add(oauth_tokenPair);
					String results = HttpUtils.httpPost(UrlFetalrecv_handle, mList,appContext);
					
					JSONObject mJson = new JSONObject(results);
					String mObject = mJson.getString("records");
					
					List<DataInfo> dataList = new ArrayList<DataInfo>();
					JSONArray mArray = new JSONArray(mObject);
					for(int n= 0 ;n<mArray.length();n++){
						JSONObject jsb = mArray.getJSONObject(n);
						// data holds one or more epoch-second times separated by spaces. Each
						// becomes its own type-1 row with value 1, so an hour holding "t2 t1"
						// restores two rows. The split and single branches build identical rows.
						String data = jsb.getString("data");
						//多个时间以空格分隔，所以需要进行分割处理
						if(data.contains(" ")){
							//将数据做分割
							String[] datas = data.split(" ");
							for(int j= 0;j<datas.length;j++){
								DataInfo datainfo = new DataInfo();
								datainfo.setIvalue(1);
								datainfo.setIadding_id(mIadding_id);
								datainfo.setItype(1);
								
								datainfo.setItimezone(8);
								//首先需要转换成当前的时区，再最终转成格林威治时间保存到数据库
								long dataone = Long.valueOf(datas[j])*1000;
								//时区统一都为格林威治时区
								String gmtTimeString = CommonUtil.LocalTime2GMT0(TimeTransfer.longToString(dataone,
										"yyyy-MM-dd HH:mm:ss"),
										TimeZone.getDefault());
								datainfo.setLtime(gmtTimeString);
								dataList.add(datainfo);
								dbu.addDataInfo(datainfo);
							}
						}else{
							DataInfo datainfo = new DataInfo();
							datainfo.setIvalue(1);
							datainfo.setIadding_id(mIadding_id);
							datainfo.setItype(1);
							
							datainfo.setItimezone(8);
							//首先需要转换成当前的时区，再最终转成格林威治时间保存到数据库
							long datas= Long.valueOf(data)*1000;
							//时区统一都为格林威治时区
							String gmtTimeString = CommonUtil.LocalTime2GMT0(TimeTransfer.longToString(datas,
									"yyyy-MM-dd HH:mm:ss"),
									TimeZone.getDefault());
							datainfo.setLtime(gmtTimeString);
							dataList.add(datainfo);
							dbu.addDataInfo(datainfo);
						}
					}
				}
				// Posted once after all batches; an error reply is only logged, and the fetal mark
				// below is still saved.
				List<NameValuePair> mNameValuePairs = new ArrayList<NameValuePair>();
				NameValuePair recvIDPairs = new BasicNameValuePair("recvId", recvID);
				NameValuePair cidNamePair3 = new BasicNameValuePair(
							"cid", cid);
				NameValuePair oauth_tokenPairs = new BasicNameValuePair("oauth_token",oauth_token);
				mNameValuePairs.add(recvIDPairs);
				mNameValuePairs.add(cidNamePair3);
				mNameValuePairs.add(oauth_tokenPairs);
				String resultrecv_commit = HttpUtils.httpPost(UrlFetalrecv_commit, mNameValuePairs,
						appContext);
				JSONObject resultJson = new JSONObject(resultrecv_commit);
				if(resultJson.has("error_code")){
					Log.d("同步重写提交时异常","同步重写提交时异常");
				}
			}
			// Like the sport commit, the sync time is saved only after the download, so a failure
			// there leaves the old value for the next run.
			dbu.updateUserInfoBaseDueSyncTime(syncFetaltime);
		} 
	}
	
}
