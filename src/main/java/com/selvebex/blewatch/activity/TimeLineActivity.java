/*
 * Hosts the timeline screen and drives each sync with the watch over Bluetooth LE. onCreate binds
 * BleService and registers BleBroadcastReceiver. startUpdate can be reached from the refresh
 * button, from onResume or from the five-minute handler message; it either connects to the stored
 * address or looks up the login user's serial through SNAsyncTask. Service broadcasts then step
 * the watch through setup, after which header and body packets build DataInfo records in infos.
 * UpdateAsyncTask writes those records to the database and then either refreshes the list
 * fragments or starts another attempt, with mIsUpdateStarted and three handler timers coordinating
 * the steps on the main thread.
 */
package com.selvebex.blewatch.activity;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.service.BleService;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.utils.GattAttributes;
import com.selvebex.blewatch.utils.HttpUtils;
import com.selvebex.blewatch.utils.ToastUtils;
import com.selvebex.blewatch.views.GuidancePregnancyFragment;
import com.selvebex.blewatch.views.GuidanceShapingFragment;
import com.selvebex.blewatch.views.MyFragmentPagerAdapter;
import com.selvebex.blewatch.views.PregnancyListFragment;
import com.selvebex.blewatch.views.ShapingListFragment;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 时间轴界面
 */

public class TimeLineActivity extends FragmentActivity implements
		View.OnClickListener {
	/** fragment页面控制器 */
	private ViewPager timeline_viewpager;
	/** fragment的集合 */
	private ArrayList<Fragment> fragmentsList;
	/** 返回按钮 */
	private ImageView timeline_titlebar_left_iv;
	/** 即时更新 */
	private ImageView timeline_titlebar_right_pb;

	/**
	 * Status banner under the title bar. It is hidden when idle and shows the connect, update,
	 * closing or failure text during a sync.
	 */
	private TextView mUpdateStatusTextView;

	/**
	 * Pending lookup of the login user's watch serial; startUpdate cancels a running one before it
	 * starts another.
	 */
	private SNAsyncTask snAsyncTask;

	/**
	 * Set in onServiceConnected; the receiver and handler branches below use it directly and so
	 * rely on the binding having completed.
	 */
	private BleService mBleService;

	/** 顶部运动 */
	private TextView timeline_sport_tv;
	/** 顶部胎动 */
	private TextView timeline_fetalmovement_tv;
	/** 顶部标题 */
	private TextView timeline_titlebar_tv;

	/** 顶部切换块布局 */
	private LinearLayout top_tv_ly;

	/** 塑身Fragment */
	private ShapingListFragment shapingListFragment;

	/** 孕期Fragment */
	private PregnancyListFragment pregnancyListFragment;

	/** 时间轴类型 1孕期，2运动塑身 */
	private int fragmentType;

	/**
	 * True from startUpdate until a batch completes, the connect timeout fires, or an interrupted
	 * save restarts. It stops the automatic paths from starting a second attempt and decides
	 * whether a disconnect retries or resets the button.
	 */
	private boolean mIsUpdateStarted = false;

	/** 程序退出的时间 */
	private long mExitTime = 0;

	/**
	 * Used only by isTypeSelectActivityInHistory to inspect the running task.
	 */
	private ActivityManager mActivityManager;

	// 保存临时更新存储数据
	private ArrayList<DataInfo> infos;

	/**
	 * Database helper shared by the lookup and save tasks; both read the login user through it.
	 */
	private DataBaseUtil baseUtil;

	/** 更新任务 */
	private UpdateAsyncTask updateAsyncTask;

	/**
	 * Runs on the main thread, so its timer branches share fields with the receiver and the task
	 * callbacks without locking. Each delayed message acts as a timer and is cancelled with
	 * removeMessages when the step it guards completes.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case MSG_ID_UPDATE_TIMEOUT:
				// Data timeout: no body packet arrived within UPDATE_TIMEOUT_PERIOD of the last
				// header or body, so the link is dropped.
				mBleService.disconnect();
				break;

			case MSG_ID_AUTO_UPDATE:
				Log.e("sss", "MSG_ID_AUTO_UPDATE----->" + mIsUpdateStarted);
				// When a sync is already running this message is simply consumed, and the next one
				// is scheduled only by a later startUpdate or onResume.
				if (!mIsUpdateStarted) {

					MobclickAgent.onEvent(
							TimeLineActivity.this.getApplicationContext(),
							"startSyncBleData");
					connectString = getString(R.string.bleconnect_connectwatch_auto);
					startUpdate();
					setUpDateValue();
				}
				break;
			case MSG_ID_CONNECT_TIMEOUT:
				Log.e("sss",
						"--------------------------------------connecttimeout--------------------------------------------");
				// Connect timeout: a pending scan and any connection are abandoned, and the flag
				// is cleared so the next trigger can start fresh.
				mBleService.stopSearchDev();
				mBleService.disconnect();
				mIsUpdateStarted = false;
				setFailedUi();
				break;
			}
		};
	};

	private static final String TAG = "TimeLineActivity";

	/**
	 * Activity-private preferences (getPreferences) that keep the sport coefficients between
	 * launches.
	 */
	private SharedPreferences preferences;

	private AlarmManager alarm;

	private Intent bleService;

	private PendingIntent sender;

	/** 自动更新时间轴要求的ＵＩ刷新时间 */
	private static final int AUTO_UPDATE_PERIOD = 1000 * 60 * 5;

	private static final String ALARM_ACTION = "com.selvebex.blewatch.activity.ALARM_ACTION";

	/** 连接超时时间 */
	private static final int CONNECT_TIMEOUT_PERIOD = 1000 * 60;

	/** 更新超时时间 */
	private static final int UPDATE_TIMEOUT_PERIOD = 1000 * 20;

	/**
	 * Handler message ids. MSG_ID_AUTO_UPDATE repeats every AUTO_UPDATE_PERIOD, 5 × 60 × 1000 =
	 * 300000 ms, while the activity is resumed.
	 */
	private static final int MSG_ID_AUTO_UPDATE = 2;

	/**
	 * Posted on each header and body packet with UPDATE_TIMEOUT_PERIOD, 20000 ms.
	 */
	private static final int MSG_ID_UPDATE_TIMEOUT = 1002;

	/**
	 * Armed at the start of an attempt with CONNECT_TIMEOUT_PERIOD, 60000 ms. It is cleared when
	 * the last body packet arrives or when the service turns out not to be bound.
	 */
	private static final int MSG_ID_CONNECT_TIMEOUT = 1005;

	/** 服务器获取公式的URL地址 */
	public static final String FormularUrl = "http://api.vendor.example/aDBLEWatch/get_sport_compute_ratio";

	/**
	 * Coefficients start from stored values or the defaults in initFormula. A background thread
	 * may later replace them with values from the server.
	 */
	public static float walkCoefficient;

	public static float swimCoefficient;

	public static float pregnancy_yogaCoefficient;

	public static float body_building_yogaCoefficient;

	public static float runCoefficient;

	/** 卡路里系数 */
	public static float calorieCoefficient;

	/**
	 * A non-null saved state means the system is recreating the activity. Instead of restoring, it
	 * restarts at LoginMainActivity with a cleared task and finishes; the fields below stay unset
	 * in that case.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			setContentView(R.layout.timeline_activity);
			Intent intent = getIntent();
			// 时间轴的类型
			fragmentType = intent.getIntExtra("type", TypeSelectActivity.TYPE_PREGNANCY);
			// 是否需要引导页
			boolean showGuidance = intent.getBooleanExtra("show", true);
			baseUtil = DataBaseUtil
					.getInstance(TimeLineActivity.this.getApplicationContext());
			infos = new ArrayList<DataInfo>();
			bleService = new Intent(this, BleService.class);
			preferences = getPreferences(Context.MODE_PRIVATE);
			mGattUpdateReceiver = new BleBroadcastReceiver();
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

			// Order matters here. preferences must exist before initFormula reads it,
			// setContentView must precede initCursor's findViewById, and initViews must run before
			// initFragment writes to the title views.
			initFormula();
			bindService();
			initViews();
			// Two tabs, so the cursor is centred under the left half of the screen.
			initCursor(2);
			initFragment(showGuidance);

			mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		} else {
			Intent intent = new Intent(this, LoginMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}

	}

	/**
	 * init引导页fragment图片的跑马灯，所需的偏移量
	 */
	public void initCursor(int tagNum) {
		// The offset centres the cursor bitmap inside one of tagNum equal-width tabs; the bitmap
		// is decoded only to read its width. Example: a 1080-pixel screen, tagNum 2 and a
		// 100-pixel bitmap give offset = (540 - 100) / 2 = 220.
		Bitmap imgSize = BitmapFactory.decodeResource(getResources(),
				R.drawable.timeline_fm_shortline);
		cursorWidth = imgSize.getWidth();
		// 得到手机宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screen_width = dm.widthPixels;
		offset = (screen_width / tagNum - cursorWidth) / 2;
		cursor = (ImageView) findViewById(R.id.ivCursor);
		Matrix matrix = new Matrix();
		// Puts the cursor under the first tab before any page change; later moves animate relative
		// to this position.
		matrix.setTranslate(offset, 0);
		cursor.setImageMatrix(matrix);
	}

	/** 运动系数的初始化 */
	private void initFormula() {
		// Stored values win over these defaults. The defaults apply only until a server response
		// that differs has been saved.
		walkCoefficient = preferences.getFloat("walk", 0.0002f);
		swimCoefficient = preferences.getFloat("swim", 0.000055f);
		pregnancy_yogaCoefficient = preferences
				.getFloat("pregnancy_yoga", 0.0001f);
		body_building_yogaCoefficient = preferences.getFloat(
				"body_building_yoga", 0.000075f);
		runCoefficient = preferences.getFloat("run", 0.0001f);
		calorieCoefficient = preferences.getFloat("calorie", 33f);
		// Returns at once. Anything computed before the network reply arrives uses the stored or
		// default values.
		updateFormulaInBackground();
	}

	/** 更新运动系数 */
	private void updateFormulaInBackground() {
		// Without a network nothing is requested and the current values stay.
		if (CommonUtil.isNetworkAvailable(getApplicationContext())) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Posted with an empty parameter list; an empty or null response leaves
					// everything unchanged.
					String formularResult = HttpUtils.httpPost(FormularUrl,
							new ArrayList<>(),
							getApplicationContext());

					if (!TextUtils.isEmpty(formularResult)) {
						JSONObject jsonObject;
						try {
							// All five keys are read before anything is assigned. A missing key
							// therefore throws JSONException and no coefficient changes, so old
							// and new values are never mixed.
							jsonObject = new JSONObject(formularResult);
							// 步行公式
							float tempWalkCoefficien = (float) jsonObject
									.getDouble("walk");
							float tempSwimCoefficient = (float) jsonObject
									.getDouble("swim");// 游泳公式
							// 瑜伽
							float tempYogaCoefficient = (float) jsonObject
									.getDouble("pregnancy_yoga");
							// 塑身
							float tempBody_building_yogaCoefficient = (float) jsonObject
									.getDouble("body_building_yoga");
							float tempRunCoefficient = (float) jsonObject
									.getDouble("run"); // 跑步公式
							// Writes only when at least one of the five values differs. calorie is
							// not read from the response and is always stored back as 33.
							if (tempWalkCoefficien != walkCoefficient
									|| tempSwimCoefficient != swimCoefficient
									|| tempYogaCoefficient != pregnancy_yogaCoefficient
									|| tempBody_building_yogaCoefficient != body_building_yogaCoefficient
									|| tempRunCoefficient != runCoefficient) {
								walkCoefficient = tempWalkCoefficien;
								swimCoefficient = tempSwimCoefficient;
								pregnancy_yogaCoefficient = tempYogaCoefficient;
								body_building_yogaCoefficient = tempBody_building_yogaCoefficient;
								runCoefficient = tempRunCoefficient;

								SharedPreferences.Editor editor = preferences.edit();
								editor.putFloat("walk", walkCoefficient);
								editor.putFloat("swim", swimCoefficient);
								editor.putFloat("pregnancy_yoga",
										pregnancy_yogaCoefficient);
								editor.putFloat("body_building_yoga",
										body_building_yogaCoefficient);
								editor.putFloat("run", runCoefficient);
								editor.putFloat("calorie", 33f);
								// commit blocks until the values are written; it runs on the
								// worker thread, not the UI thread.
								editor.commit();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}

	private void bindService() {
		// Binding is asynchronous; mBleService and hasBind are set later in onServiceConnected.
		bindService(bleService, conn, BIND_AUTO_CREATE);
	}

	/**
	 * 解除绑定
	 */
	private void unBindService() {
		// hasBind prevents a second unbindService, which Android rejects with
		// IllegalArgumentException.
		if (hasBind) {
			hasBind = false;
			unbindService(conn);
		}
	}

	// 判断对象是否绑定
	private boolean hasBind = false;
	ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// If initialize fails, the blenotsupport message is shown and the activity unbinds and
			// closes. hasBind stays false, so onDestroy does not unbind a second time.
			mBleService = ((BleService.BleBinder) service).getService();
			if (!mBleService.initialize()) {
				ToastUtils.showMytoast(TimeLineActivity.this, getResources()
						.getString(R.string.blenotsupport));
				unbindService(conn);
				finish();
			} else {
				hasBind = true;
			}

		}
	};

	/** 判断上一个activity是不是typeselectactivity，而不是bindactivity */
	private boolean isTypeSelectActivityInHistory() {
		// Looks only at the most recent task and compares its base activity, the one at the root
		// of the task, with TypeSelectActivity. An empty task list gives false.
		List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager
				.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			// 应用程序位于堆栈的顶层
			String lastActivityName = tasksInfo.get(0).baseActivity
					.getClassName();
			if (lastActivityName.equalsIgnoreCase(TypeSelectActivity.class
					.getName())) {

				return true;
			}

		}
		return false;
	}

	/**
	 * 初始化fragment
	 */
	private void initFragment(boolean showGuidance) {
		// The pregnancy type gets two pages, a ShapingListFragment in pregnancy mode and a
		// PregnancyListFragment, plus a listener that moves the tab cursor. The shaping type gets
		// one page and hides the tab strip. Any other type leaves the pager without an adapter,
		// and UpdateAsyncTask refreshes the fragments by the same type.
		fragmentsList = new ArrayList<Fragment>();

		switch (fragmentType) {
		case TypeSelectActivity.TYPE_PREGNANCY:
			timeline_titlebar_tv.setText(getResources().getString(
					R.string.pregnancy_tv));
			timeline_titlebar_left_iv.setImageResource(R.drawable.pregnancy_btn);
			shapingListFragment = ShapingListFragment.newInstance(this, ShapingListFragment.SPORTTYPE_PREGNANCY,
					showGuidance);
			pregnancyListFragment = PregnancyListFragment.newInstance(this,
					showGuidance);
			fragmentsList.add(shapingListFragment);
			fragmentsList.add(pregnancyListFragment);
			timeline_viewpager.setAdapter(new MyFragmentPagerAdapter(
					getSupportFragmentManager(), fragmentsList));
			timeline_viewpager.setOnPageChangeListener(new MyOnPageChangeListener());

			break;
		case TypeSelectActivity.TYPE_SHAPING:

			timeline_titlebar_tv.setText(getResources().getString(
					R.string.shaping_tv));
			timeline_titlebar_left_iv.setImageResource(R.drawable.shaping_btn);
			shapingListFragment = ShapingListFragment.newInstance(this, ShapingListFragment.SPORTTYPE_SHAPING,
					showGuidance);
			fragmentsList.add(shapingListFragment);
			timeline_viewpager.setAdapter(new MyFragmentPagerAdapter(
					getSupportFragmentManager(), fragmentsList));
			top_tv_ly.setVisibility(View.GONE);
			break;

		}
	}

	/***
	 * 初始化引导页fragment
	 */
	private void initGuidanceFragment(int state) {
		// Replaces the pager content with guidance images. State 1 shows the pregnancy and td
		// pages with cursor tracking, and state 2 shows a single shaping page. Other values swap
		// in an empty list but leave the pager unchanged.
		fragmentsList = new ArrayList<Fragment>();
		switch (state) {
		case 1:
			Fragment pregnancy_activityfragment = GuidancePregnancyFragment
					.newInstance(this, R.drawable.guidance_pregnancy_1,
							R.drawable.guidance_pregnancy_2);
			Fragment td_activityfragment = GuidanceShapingFragment.newInstance(
					this, R.drawable.guidance_td_1, R.drawable.guidance_td_2);
			fragmentsList.add(pregnancy_activityfragment);
			fragmentsList.add(td_activityfragment);

			timeline_viewpager.setAdapter(new MyFragmentPagerAdapter(
					getSupportFragmentManager(), fragmentsList));
			timeline_viewpager.setOnPageChangeListener(new GuidanceOnPageChangeListener());
			timeline_viewpager.setCurrentItem(0);
			break;
		case 2:
			Fragment shaping_activityfragment = GuidanceShapingFragment
					.newInstance(this, R.drawable.guidance_shaping_1,
							R.drawable.guidance_shaping_2);
			fragmentsList.add(shaping_activityfragment);
			timeline_viewpager.setAdapter(new MyFragmentPagerAdapter(
					getSupportFragmentManager(), fragmentsList));
			timeline_viewpager.setCurrentItem(0);
			break;

		}
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		timeline_viewpager = (ViewPager) findViewById(R.id.timeline_viewpager1);

		timeline_titlebar_left_iv = (ImageView) findViewById(R.id.timeline_titlebar_left_iv);
		timeline_titlebar_left_iv.setOnClickListener(this);
		timeline_titlebar_right_pb = (ImageView) findViewById(R.id.timeline_titlebar_right_pb);
		timeline_titlebar_right_pb.setOnClickListener(this);
		timeline_titlebar_tv = (TextView) findViewById(R.id.timeline_titlebar_tv);

		mUpdateStatusTextView = (TextView) findViewById(R.id.timeline_pop_tv);
		mUpdateStatusTextView.setVisibility(View.GONE);

		timeline_sport_tv = (TextView) findViewById(R.id.timeline_sport_tv);
		timeline_sport_tv.setOnClickListener(this);
		timeline_fetalmovement_tv = (TextView) findViewById(R.id.timeline_fetalmovement_tv);
		timeline_fetalmovement_tv.setOnClickListener(this);
		top_tv_ly = (LinearLayout) findViewById(R.id.top_tv_ly);

	}

	/**
	 * Cursor state shared by both page listeners; originalIndex is the page the cursor currently
	 * sits under.
	 */
	private int originalIndex = 0;
	private ImageView cursor = null;
	private int offset;
	private int cursorWidth;
	private Animation animation = null;

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int index) {
			// one is the width of a tab, which is also the distance between two cursor positions:
			// offset * 2 + cursorWidth, for example 220 * 2 + 100 = 540. Translations are measured
			// from the starting position, so going from page 1 to page 0 animates from one back to
			// 0.
			int one = offset * 2 + cursorWidth;// 图片偏移量
			int two = one * 2;
			switch (originalIndex) {
			case 0:
				if (index == 1) {
					animation = new TranslateAnimation(0, one, 0, 0);
				}
				if (index == 2) {
					animation = new TranslateAnimation(0, two, 0, 0);
				}
				break;
			case 1:
				if (index == 0) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				}
				if (index == 2) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				break;

			default:
				break;
			}
			// setFillAfter keeps the cursor at its end position once the 300 ms animation
			// finishes; without it the cursor would jump back.
			animation.setFillAfter(true);

			animation.setDuration(300);
			cursor.startAnimation(animation);

			// Stored so that the next selection starts its translation from this page.
			originalIndex = index;
			// Swaps the two tab label colours to match the selected page.
			switch (index) {
			case 0:
				sportlyClick();
				break;
			case 1:
				fmClick();
				break;
			}

		}
	}

	public class GuidanceOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int index) {
			// Same cursor and colour handling as MyOnPageChangeListener, used while the guidance
			// pages fill the pager.
			int one = offset * 2 + cursorWidth;// 图片偏移量
			int two = one * 2;
			switch (originalIndex) {
			case 0:
				if (index == 1) {
					animation = new TranslateAnimation(0, one, 0, 0);
				}
				if (index == 2) {
					animation = new TranslateAnimation(0, two, 0, 0);
				}
				break;
			case 1:
				if (index == 0) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				}
				if (index == 2) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				break;

			default:
				break;
			}
			animation.setFillAfter(true);

			animation.setDuration(300);
			cursor.startAnimation(animation);
			originalIndex = index;
			switch (index) {
			case 0:
				sportlyClick();
				break;
			case 1:
				fmClick();
				break;
			}
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.timeline_titlebar_left_iv:
			Intent intent = new Intent();
			intent.putExtra("former_activity",
					TimeLineActivity.class.toString());
			intent.setClass(this, TypeSelectActivity.class);
			// 当有设备连接过并且已经连接上，发送CONNECETSTATE_CONNECT；没有连接过或者连接过未连接上为CONNECETSTATE_DISCONNECT
			if (BleService.deviceHasConnected) {
				intent.putExtra("connectstate", TypeSelectActivity.CONNECETSTATE_CONNECT);
			} else {
				intent.putExtra("connectstate", TypeSelectActivity.CONNECETSTATE_DISCONNECT);
			}
			startActivity(intent);
			// This screen finishes, so coming back creates a new instance that goes through
			// onCreate again.
			finish();
			break;
		case R.id.timeline_sport_tv:
			timeline_viewpager.setCurrentItem(0);
			break;
		case R.id.timeline_fetalmovement_tv:
			timeline_viewpager.setCurrentItem(1);
			break;
		case R.id.timeline_titlebar_right_pb:

			// Manual refresh. The banner and the disabled button come from setUpDateValue, which
			// runs on startUpdate's connect paths or after the serial lookup.
			connectString = getString(R.string.bleconnect_connectwatch_click);
			startUpdate();
			MobclickAgent.onEvent(
					TimeLineActivity.this.getApplicationContext(),
					"startSyncBleData");
			break;
		}
	}

	/**
	 * Returns the button to idle and hides the banner. setFailedUi restores the same button state
	 * but leaves a failure banner visible.
	 */
	private void resetUpdateButton() {
		timeline_titlebar_right_pb.setImageResource(R.drawable.ble_3_update_btn);
		timeline_titlebar_right_pb.setClickable(true);
		dismissPop();
	}

	private void setFailedUi() {
		timeline_titlebar_right_pb.setImageResource(R.drawable.ble_3_update_btn);
		timeline_titlebar_right_pb.setClickable(true);
		mUpdateStatusTextView.setVisibility(View.VISIBLE);
		mUpdateStatusTextView
				.setBackgroundColor(-946791);
		mUpdateStatusTextView.setText(getString(R.string.update_failed));
	}

	private void updateLastSyncTime() {
		// onResume reads this value to decide whether more than AUTO_UPDATE_PERIOD has passed. It
		// is written only after a complete batch has been saved.
		UiConfig.setLastBleSyncTime(System.currentTimeMillis());
	}

	/**
	 * Starts or continues one sync attempt. With a bound service and a known address it reconnects
	 * directly; otherwise it resolves the serial through SNAsyncTask.
	 */
	private void startUpdate() {
		Log.e("sss",
				"---------------------------startupdate----------------------------------");
		// Each call pushes the next automatic attempt five minutes out, so manual and automatic
		// syncs do not stack.
		mHandler.removeMessages(MSG_ID_AUTO_UPDATE);
		mHandler.sendEmptyMessageDelayed(MSG_ID_AUTO_UPDATE,
				AUTO_UPDATE_PERIOD);

		// The connect timeout is armed only when no attempt is running. Retries from a disconnect
		// while the flag is still true keep the original 60-second deadline.
		if (!mIsUpdateStarted) {
			mHandler.removeMessages(MSG_ID_CONNECT_TIMEOUT);
			mHandler.sendEmptyMessageDelayed(MSG_ID_CONNECT_TIMEOUT,
					CONNECT_TIMEOUT_PERIOD);
		}
		mIsUpdateStarted = true;

		// Connects only from state 0; in any other state the current connection is left alone and
		// no banner is shown.
		if (mBleService != null
				&& !TextUtils.isEmpty(BleService.mBluetoothDeviceAddress)) {
			// 0 为未连接状态
			if (mBleService.mConnectionState == 0) {
				setUpDateValue();
				mBleService.connect(BleService.mBluetoothDeviceAddress);
			}
		} else {
			// No bound service or no stored address: the serial is looked up from the database
			// instead.
			if (snAsyncTask != null
					&& snAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
				snAsyncTask.cancel(true);

			snAsyncTask = new SNAsyncTask();
			snAsyncTask.execute();
		}
	}

	/**
	 * The cast requires ble_3_update_am to be an AnimationDrawable. Starting the animation and
	 * disabling the button mark the sync as running, and the banner text comes from connectString.
	 */
	private void setUpDateValue() {
		timeline_titlebar_right_pb
				.setImageResource(R.drawable.ble_3_update_am);
		((AnimationDrawable) timeline_titlebar_right_pb.getDrawable()).start();
		timeline_titlebar_right_pb.setClickable(false);
		mUpdateStatusTextView.setVisibility(View.VISIBLE);
		mUpdateStatusTextView
				.setBackgroundColor(-12861776);
		mUpdateStatusTextView.setText(connectString);
	}

	/**
	 * Banner text for the current attempt; the automatic and manual paths overwrite it with their
	 * resource string before starting.
	 */
	String connectString = "自动同步";

	/**
	 * Reads the login user off the main thread, then chooses how to reach the watch from the
	 * length of its stored serial.
	 */
	class SNAsyncTask extends AsyncTask<Void, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(Void... params) {
			return baseUtil.findLoginUserInfo();
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);

			// Assumes a login user row exists; its serial decides the path below.
			String mCwatch_sn = result.getCwatch_sn();

			if (!TextUtils.isEmpty(mCwatch_sn)) {
				// Before the service is bound nothing can connect yet; the button is back for a
				// later tap.
				if (mBleService == null) {
					mHandler.removeMessages(MSG_ID_CONNECT_TIMEOUT);
					mIsUpdateStarted = false;
					resetUpdateButton();
					return;
				}

				setUpDateValue();

				// A 26-character serial has its first 9 characters dropped and the remaining 17
				// passed to connect. A 9-character serial starts a scan, and ACTION_BLE_SEARCHED
				// connects later. Any other length, or an empty serial, opens BleConnectActivity
				// and closes this screen.
				if (mCwatch_sn.length() == 26) {
					mCwatch_sn = mCwatch_sn.substring(9, mCwatch_sn.length());
					if (mBleService.mConnectionState == 0)
						mBleService.connect(mCwatch_sn);
				} else if (mCwatch_sn.length() == 9) {
					if (mBleService.mConnectionState == 0)
						mBleService.searchDev(mCwatch_sn);
				} else {
					Intent intent = new Intent(TimeLineActivity.this,
							BleConnectActivity.class);
					intent.putExtra("former_activity",
							TimeLineActivity.class.toString());
					startActivity(intent);
					finish();
				}
			} else {
				Intent intent = new Intent(TimeLineActivity.this,
						BleConnectActivity.class);
				intent.putExtra("former_activity",
						TimeLineActivity.class.toString());
				startActivity(intent);
				finish();
			}
		}

	}

	private void dismissPop() {
		mUpdateStatusTextView.setVisibility(View.GONE);
	}

	private BleBroadcastReceiver mGattUpdateReceiver = null;

	/**
	 * Receives BleService broadcasts on the main thread. The success actions chain the setup:
	 * services discovered, then activation when offered, then time zone, clock, battery
	 * notification, header notification, body notification and a battery read. Each step starts
	 * only from the previous step's broadcast, so the order here is the order on the watch.
	 */
	private class BleBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCHED".equals(action)) {
				// The found device is expected in BleService.mBluetoothDeviceAddress; the scan is
				// stopped before connecting.
				mBleService.stopSearchDev();

				mBleService.connect(BleService.mBluetoothDeviceAddress);
			} else if ("com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCH_FAILED".equals(action)) {
				timeline_titlebar_right_pb
						.setImageResource(R.drawable.ble_3_close_am);
				((AnimationDrawable) timeline_titlebar_right_pb.getDrawable())
						.start();
				timeline_titlebar_right_pb.setClickable(false);
				mUpdateStatusTextView.setVisibility(View.VISIBLE);
				mUpdateStatusTextView
						.setBackgroundColor(-946791);
				mUpdateStatusTextView.setText(getString(R.string.close));

				Log.e(TAG, "Search failed, restart search...");
				// Retries the scan with the service's stored device name. This repeats on each
				// failure until a device is found or the connect timeout stops it.
				mBleService.stopSearchDev();
				if (BleService.deviceHasConnected) {
					mBleService.disconnect();
				}
				mBleService.searchDev(mBleService.mDevName);
			} else if ("com.selvebex.blewatch.service.ble.ACTION_GATT_CONNECTED".equals(action)) {
				Log.e("sss",
						"ACTION_GATT_CONNECTED-----------------------------");

			} else if ("com.selvebex.blewatch.service.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
				// The data timer is cleared first so it cannot trigger another disconnect for a
				// link that is already down.
				mHandler.removeMessages(MSG_ID_UPDATE_TIMEOUT);

				timeline_titlebar_right_pb
						.setImageResource(R.drawable.ble_3_close_am);
				((AnimationDrawable) timeline_titlebar_right_pb.getDrawable())
						.start();
				timeline_titlebar_right_pb.setClickable(false);
				mUpdateStatusTextView.setVisibility(View.VISIBLE);
				mUpdateStatusTextView
						.setBackgroundColor(-946791);
				mUpdateStatusTextView.setText(getString(R.string.close));
				Log.e(TAG, "connect failed, restart connect...");

				mBleService.disconnect();

				// 已收到的数据先存入数据库；没有数据时按同步状态重新同步或复位按钮
				if (infos != null && infos.size() > 0) {
					if (updateAsyncTask != null
							&& updateAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
						updateAsyncTask.cancel(true);
					// Partial data is saved with finished set to false. That task's onPostExecute
					// then starts a new attempt on a fresh connection.
					updateAsyncTask = new UpdateAsyncTask(infos, false);
					updateAsyncTask.execute();
				} else {
					// With no data, a running attempt retries the connection, still bounded by the
					// connect timeout armed earlier.
					if (mIsUpdateStarted) {
						startUpdate();
					} else {
						resetUpdateButton();
					}
				}
				Log.e("sss", "disconnect");

			} else if ("com.selvebex.blewatch.service.ble.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// If displayMyGattServices returns false, the setup chain stops here.
				if (mBleService.displayMyGattServices()) {
					if (mBleService.hasActivateCharacteristic()) {
						mBleService.activateDevices();
					} else {
						mBleService.setTimeZone();
					}
				}

			} else if ("com.selvebex.blewatch.service.ble.ACTION_ACTIVATE_SUCCESS".equals(action)) {
				mBleService.setTimeZone();

			} else if ("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_HEAD_SUCCESS".equals(action)) {
				mBleService.registNotificationBody();

			} else if ("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BODY_SUCCESS".equals(action)) {

				// Body notifications are active; the banner switches to the update text while the
				// battery level is read.
				timeline_titlebar_right_pb.setClickable(false);
				mUpdateStatusTextView.setVisibility(View.VISIBLE);
				mUpdateStatusTextView
						.setText(getString(R.string.update));
				mBleService.getBatteryInfo();

			} else if ("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BATTERY_SUCCESS"
					.equals(action)) {
				mBleService.registNotificationHead();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_SET_TIMEZONE_SUCCESS".equals(action)) {
				mBleService.setClock();
			} else if ("com.selvebex.blewatch.service.ble.ACTION_SET_CLOCK_SUCCESS".equals(action)) {
				mBleService.registNotificationBattery();

			} else if ("com.selvebex.blewatch.service.ble.ACTION_DATA_AVAILABLE".equals(action)) {
				String type = intent.getStringExtra("type");
				byte[] data = intent.getByteArrayExtra("data");

				// type names the characteristic and data holds its raw bytes; missing or empty
				// payloads are ignored.
				if (type != null && data != null && data.length > 0) {
					if (type.equals(GattAttributes.UUID_HEALTH_DATA_HEADER)) {
						// 接收数据超时后断开连接
						mHandler.sendEmptyMessageDelayed(MSG_ID_UPDATE_TIMEOUT,
								UPDATE_TIMEOUT_PERIOD);
						// The header gives the number of body packets to expect, and tempCount
						// restarts for this batch.
						tempHead = CommonUtil.ByteArray2Int(data);
						tempCount = 0;
						Log.d(TAG, "head--->" + tempHead);
					} else if (type.equals(GattAttributes.UUID_HEALTH_DATA_BODY)) {
						// Each body packet restarts the 20-second data timer.
						mHandler.removeMessages(MSG_ID_UPDATE_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_ID_UPDATE_TIMEOUT,
								UPDATE_TIMEOUT_PERIOD);
						// Bodies shorter than 8 bytes are dropped before parsing and do not count
						// toward tempHead.
						if (data.length < 8) {
							Log.d(TAG, "body too short--->" + data.length);
							return;
						}
						// 过滤了手表发送mode为3的异常情况
						byte[] time = CommonUtil.subBytes(data, 0, 4);
						// Body layout: bytes 0–3 time, 4–5 count, 6 type, 7 time zone. The time
						// bytes are widened to 8 by appending four zero bytes, and the count bytes
						// to 4 by appending two, before conversion.
						byte[] timeL = { time[0], time[1], time[2], time[3],
								(byte) 0x00, (byte) 0x00, (byte) 0x00,
								(byte) 0x00 };
						byte[] counts = CommonUtil.subBytes(data, 4, 2);
						byte[] count = { counts[0], counts[1], (byte) 0x00,
								(byte) 0x00 };
						byte[] typeI = CommonUtil.subBytes(data, 6, 1);
						byte[] timezone = CommonUtil.subBytes(data, 7, 1);

						try {
							// The decoded time value is added to CommonUtil.Date2000's millisecond
							// time to give an absolute timestamp.
							long time_0_L = new Date(
									CommonUtil.bytes2Long(timeL)
											+ CommonUtil.Date2000.getTime())
									.getTime();

							long failedTimeL = CommonUtil
									.StringTime2Date("2014-08-22 00:00:01")
									.getTime();

							// Only records whose type is not 3, whose count is non-zero and whose
							// time is after the parsed cutoff become DataInfo entries. Rejected
							// records still count toward the packet total.
							if (CommonUtil.ByteArray2Int(typeI) != 3
									&& CommonUtil.ByteArray2Int(count) != 0
									&& time_0_L > failedTimeL) {
								// The stored time is the watch time converted from the phone's
								// current time zone to GMT0 text; the watch's own zone byte is
								// kept separately in dataTimezone.
								String time_0 = CommonUtil.LocalTime2GMT0(
										new Date(CommonUtil.bytes2Long(timeL)
												+ CommonUtil.Date2000.getTime()),
										Calendar.getInstance().getTimeZone());
								int dataType = CommonUtil.ByteArray2Int(typeI);
								int dataCount = CommonUtil.ByteArray2Int(count);
								int dataTimezone = CommonUtil
										.ByteArray2Int(timezone);

								DataInfo info = new DataInfo(
										UiConfig.getLoginUserId(), dataType,
										dataCount, dataTimezone, time_0);

								infos.add(info);
								Log.d("GET_BLE_DATA",
										"Get pregnancy data type " + dataType);
								Log.d("GET_BLE_DATA",
										"Get pregnancy data count "
												+ dataCount);
								Log.d("GET_BLE_DATA",
										"Get pregnancy data timezone "
												+ dataTimezone);
							}

						} catch (ParseException e) {
							e.printStackTrace();
						}
						Log.d(TAG, "body--->");
						// The batch ends when tempCount reaches tempHead. While tempHead is still
						// at its initial -1, the first body ends the batch at once.
						tempCount++;
						if (tempCount >= tempHead) {
							mHandler.removeMessages(MSG_ID_UPDATE_TIMEOUT);
							mHandler.removeMessages(MSG_ID_CONNECT_TIMEOUT);
							MobclickAgent.onEvent(TimeLineActivity.this
									.getApplicationContext(), "syncBleSuccess");
							tempCount = 0;
							Log.d(TAG, "updatefinish--->");
							// Cleared before saving so a later trigger may start a new attempt;
							// both timers have already been cancelled.
							mIsUpdateStarted = false;
							if (updateAsyncTask != null
									&& updateAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
								updateAsyncTask.cancel(true);
							// finished is true, so the save ends with a disconnect, a sync-time
							// update and a fragment refresh.
							updateAsyncTask = new UpdateAsyncTask(infos, true);
							updateAsyncTask.execute();
						}
					} else if (type.equals(GattAttributes.UUID_BATTERY_LEVEL)) {
						// Stores the battery level reported by the watch, then calls update on the
						// service.
						int batteryLevel = CommonUtil.ByteArray2Int(data);
						UiConfig.setLastSyncBattery(batteryLevel);
						mBleService.update();
					}
				}
			}
		}
	}

	/**
	 * 用于保存数据并刷新时间轴
	 * 
	 */
	class UpdateAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Holds the caller's record list. The constructor points infos at a new list, so later
		 * packets do not land in the list being saved.
		 */
		ArrayList<DataInfo> dataInfoList = new ArrayList<DataInfo>();
		private UserInfo info;
		/**
		 * True when all announced packets arrived; false when a disconnect interrupted the batch.
		 */
		private boolean flag;

		public UpdateAsyncTask(ArrayList<DataInfo> dataInfos, boolean finished) {
			dataInfoList = dataInfos;
			flag = finished;
			// Records that arrive while this task saves go into a fresh list.
			infos = new ArrayList<DataInfo>();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Each record takes the login user's Iadding_id before addDataInfo writes it.
			info = baseUtil.findLoginUserInfo();

			if (dataInfoList.size() > 0) {
				for (int i = 0; i < dataInfoList.size(); i++) {
					DataInfo dataInfo = dataInfoList.get(i);
					dataInfo.setIadding_id(info.getIadding_id());
					baseUtil.addDataInfo(dataInfo);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A complete batch binds the serial, disconnects, records the sync time and refreshes
			// the fragments that initFragment created for this type. An interrupted batch starts a
			// new attempt instead.
			if (flag) {

				String sn = info.getCwatch_sn();
				// Serials longer than 9 characters keep only their first 9. A 26-character serial
				// keeps exactly the part that SNAsyncTask drops before connecting.
				if (sn.length() > 9) {
					sn = sn.substring(0, 9);
				}
				CommonUtil.startBindSn(sn, info.getCadding_token());

				mBleService.disconnect();
				updateLastSyncTime();
				switch (fragmentType) {
				case TypeSelectActivity.TYPE_PREGNANCY:
					shapingListFragment.upDate(ShapingListFragment.REFRESHTYPE_UPDATE);
					pregnancyListFragment.upDate(PregnancyListFragment.REFRESHTYPE_UPDATE);
					break;
				case TypeSelectActivity.TYPE_SHAPING:
					shapingListFragment.upDate(ShapingListFragment.REFRESHTYPE_UPDATE);
					break;
				}
			} else {
				// Clearing the flag first lets startUpdate arm a new 60-second connect timeout for
				// this attempt.
				mIsUpdateStarted = false;
				startUpdate();
				setUpDateValue();
			}
		}
	}

	/**
	 * Lists the twelve service actions that onReceive branches on, plus ALARM_ACTION.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCHED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_BLE_SEARCH_FAILED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_SET_CLOCK_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_SET_TIMEZONE_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_HEAD_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BODY_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_REG_NOTI_BATTERY_SUCCESS");
		intentFilter.addAction("com.selvebex.blewatch.service.ble.ACTION_ACTIVATE_SUCCESS");

		intentFilter.addAction(ALARM_ACTION);

		return intentFilter;
	}

	/**
	 * Body packets counted in the current batch, and the total announced by the last header (-1
	 * before any header).
	 */
	private int tempCount = 0;
	private int tempHead = -1;

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
		long last = UiConfig.getLastBleSyncTime();

		// A sync starts at once only if more than AUTO_UPDATE_PERIOD has passed since the last
		// complete one and the service is bound. hasBind is set only in onServiceConnected, so
		// until then this only schedules the timer.
		if ((System.currentTimeMillis() - last) > AUTO_UPDATE_PERIOD
				&& hasBind) {

			Log.e("sss", "onResume  startUpdate-----" + mIsUpdateStarted);
			if (!mIsUpdateStarted) {
				MobclickAgent.onEvent(
						TimeLineActivity.this.getApplicationContext(),
						"startSyncBleData");
				connectString = getString(R.string.bleconnect_connectwatch_auto);
				startUpdate();
				setUpDateValue();
			}
		} else {
			Log.e("sss", "onResume  sendEmptyMessageDelayed-----");
			mHandler.sendEmptyMessageDelayed(MSG_ID_AUTO_UPDATE,
					AUTO_UPDATE_PERIOD);
		}
	}

	@Override
	protected void onPause() {
		// Only the auto-update timer is cancelled; the connect and data timers keep running while
		// the screen is paused.
		super.onPause();

		MobclickAgent.onPause(this);
		// 取消定时循环执行的任务
		mHandler.removeMessages(MSG_ID_AUTO_UPDATE);

	}

	@Override
	public void onBackPressed() {
		ExitApp();
	}

	public void ExitApp() {
		// A first press, or one more than 2000 ms after the last, only shows the toast. A second
		// press within 2000 ms logs out of Tencent, stops BleService and clears the task into
		// ExitActivity.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Toast.makeText(this, getString(R.string.exit_toast),
					Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
					this.getApplicationContext());
			mTencent.logout(this.getApplicationContext());
			stopService(new Intent(this, BleService.class));
			Intent intent = new Intent(this, ExitActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

	/** 切换到胎动页时，执行此方法 */
	private void fmClick() {
		// The two labels swap colours; sportlyClick applies the reverse pair.
		timeline_sport_tv.setTextColor(Color.argb(255, 88, 224, 198));
		timeline_fetalmovement_tv
				.setTextColor(Color.argb(255, 255, 255, 255));
	}

	/** 切换到运动页时，执行此方法 */
	private void sportlyClick() {
		timeline_fetalmovement_tv
				.setTextColor(Color.argb(255, 88, 224, 198));
		timeline_sport_tv.setTextColor(Color.argb(255, 255, 255, 255));
	}

	@Override
	protected void onDestroy() {
		// Unbinding first is fine because mBleService keeps its reference, so the scan is still
		// stopped and the link still dropped. The receiver is unregistered only if onCreate
		// registered it.
		unBindService();
		if (mBleService != null) {
			mBleService.stopSearchDev();
			mBleService.disconnect();
		}
		if (mGattUpdateReceiver != null)
			unregisterReceiver(mGattUpdateReceiver);
		if (alarm != null)
			alarm.cancel(sender);
		super.onDestroy();
	}

}
