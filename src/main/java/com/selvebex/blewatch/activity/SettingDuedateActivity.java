/*
 * Lets the user pick and save a due date. onCreate starts GetDueDateAsyncTask, which reads the
 * logged-in user's stored due date and passes it to setDateTime, which fills mYear, mMonth, mDay
 * and the date text. Tapping the text sends a handler message that opens the date dialog built in
 * onCreateDialog and refreshed in onPrepareDialog; choosing a date updates the fields and the
 * text. The confirm button runs DuedateAsyncTask with the shown text. That task stores the date,
 * records a sync time, then either starts an upload or sets the due-date sync state, and closes
 * the screen with RESULT_OK; the back button closes it with RESULT_CANCELED.
 */
package com.selvebex.blewatch.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.utils.MyDateDialog;
import com.selvebex.blewatch.utils.SyncUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

/**
 * 预产期设置
 *
 */

public class SettingDuedateActivity extends Activity implements View.OnClickListener {
	private TextView settinglogin_center_l1_et_date;
	private String updateDuedate;
	private DataBaseUtil dbu;
	private Calendar now = Calendar.getInstance();
	private SyncUtils syncUtils;
	
	private ImageButton settinglogin_center_l1_ib, settingduedate_top_ib;
	
	/**
	 * Kept so that a save still running can be cancelled before a new one starts.
	 */
	private DuedateAsyncTask duedateAsyncTask;
	
	private ProgressDialog mProgressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settingduedate);
		syncUtils = new SyncUtils(getApplicationContext());
		initViews();
		dbu = DataBaseUtil.getInstance(getApplicationContext());
		new GetDueDateAsyncTask().execute();
		settinglogin_center_l1_et_date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message msg=new Message();
				// Message.what defaults to 0, which equals SHOW_DATAPICK, so the handler opens the
				// dialog whatever this comparison returns.
				if(settinglogin_center_l1_et_date.equals((TextView)v)){
					msg.what=SHOW_DATAPICK;
				}
				dateandtimehandler.sendMessage(msg);
			}
		});
	}


	private void initViews() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.settingduedate_progressbar_message));
		// Not cancellable, so the user cannot close the progress dialog while the save runs; only
		// the task callbacks dismiss it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		settingduedate_top_ib = (ImageButton) findViewById(R.id.settingduedate_top_ib);
		settingduedate_top_ib.setOnClickListener(this);
		settinglogin_center_l1_et_date = (TextView) findViewById(R.id.settinglogin_center_l1_et_date);
		settinglogin_center_l1_ib = (ImageButton) findViewById(R.id.settinglogin_center_l1_ib);
		settinglogin_center_l1_ib.setOnClickListener(this);
	}

	// 构建显示日期的处理函数
	protected void updateDateDisplay() {
		// 显示日期
		StringBuilder builder = new StringBuilder();
		// mMonth is 0-based, so it is shifted by one and single digits are zero-padded: mMonth 2
		// and mDay 5 give "<year>-03-05". setDateTime parses this same form and DuedateOk saves
		// the text as shown.
		builder.append(mYear).append("-");
		if (mMonth + 1 < 10) {
			builder.append("0" + (mMonth + 1));
		} else {
			builder.append(mMonth + 1);
		}
		builder.append("-");
		if (mDay < 10) {
			builder.append("0" + mDay);
		} else {
			builder.append(mDay);
		}
		settinglogin_center_l1_et_date.setText(builder);
	}

	// 初始化年月日数值
	private void setDateTime(String dueDate) {
		// Expects "yyyy-MM-dd": "<year>-03-05" splits into three parts and gives mMonth 2 and mDay
		// 5. Null, empty or not three parts falls back to today's date. Each part must be an
		// integer, or parseInt throws NumberFormatException.
		if (!TextUtils.isEmpty(dueDate)) {
			String[] date = dueDate.split("-");
			if (date != null && date.length == 3) {
				mYear = Integer.parseInt(date[0]);
				mMonth = Integer.parseInt(date[1]) - 1;
				mDay = Integer.parseInt(date[2]);

				updateDateDisplay();
				return;
			}
		}
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		updateDateDisplay();
	}

	// 定义我们需要显示的日期
	private int mYear;
	private int mMonth;
	private int mDay;

	// 定义Handler的常量
	private static final int DATE_DIALOG_ID = 1;
	private static final int SHOW_DATAPICK = 0;
	// 显示日期选择对话框的handler
	Handler dateandtimehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DATAPICK:
				showDialog(DATE_DIALOG_ID);
			}
		}
	};

	// 更新日期的显示
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			view.setMinDate(now.getTime().getTime());
			String yearValue = "31536000000";
			view.setMaxDate(now.getTime().getTime() + Long.valueOf(yearValue));
			updateDateDisplay();
		}
	};

	
	// 显示对话框的回调
	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is not checked, so any id builds a date dialog seeded with the current fields.
		// The Activity caches the result per id, so this runs only on the first showDialog.
		MyDateDialog dialog = new MyDateDialog(this, mDateSetListener,
				mYear, mMonth, mDay, getResources().getString(
						R.string.settingduedatechoice));
		return dialog;
	}

	// 更新对话框的回调
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settinglogin_center_l1_ib:
			/**
			 * 预产期设置
			 */
			DuedateOk();
			break;
		case R.id.settingduedate_top_ib:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}

	private void DuedateOk() {
		// The displayed text is exactly what gets stored, so it must stay in updateDateDisplay's
		// format.
		String duedate = settinglogin_center_l1_et_date.getText().toString();
		if (!TextUtils.isEmpty(duedate)) {
			// Cancels a save that is still running so that only the newest text is processed.
			if(duedateAsyncTask != null && duedateAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
				duedateAsyncTask.cancel(true);
			}
			duedateAsyncTask = new DuedateAsyncTask();
			duedateAsyncTask.execute(duedate);
		} else {
			// Empty text closes the screen without saving, reported as a cancel.
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	class DuedateAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Dismissing before showing keeps at most one progress dialog on screen.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog.show();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			dbu.updateDueDate(params[0]);
			// Seconds since the epoch, cast to int.
			int duedateSyncTime = (int) (System.currentTimeMillis() / 1000);
			dbu.updateUserInfoDuedateSyncTime(duedateSyncTime);
			if(CommonUtil.isNetworkAvailable(getApplicationContext())) {
				// The upload runs on its own thread and is not awaited; onPostExecute finishes the
				// screen whether or not it has completed.
				new Thread(new Runnable() {
					@Override
					public void run() {
						syncUtils.syncDueData();
					}
				}).start();
			}
			else {
				// With no network, the due-date sync state is set to true instead of uploading.
				UiConfig.setSyncDuedateState(true);
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			setResult(RESULT_OK);
			finish();
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private class GetDueDateAsyncTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			DataBaseUtil db = DataBaseUtil.getInstance(getApplicationContext());
			UserInfo userinfo = db.findLoginUserInfo();
			// The stored due date string goes to setDateTime, which falls back to today when it is
			// null or empty.
			return userinfo.getDuedate();
		}
		
		@Override
		protected void onPostExecute(String duedate) {
			setDateTime(duedate);
		};
	}
}
