/*
 * Shows a scrolling timeline of activity cards for one sport type, loaded week by week from the
 * local database. On creation the fragment sets its window to the current Monday through Sunday.
 * UpdateAsyncTask queries that window on a background thread and merges the result into
 * shapingList. MyAdapter then binds each item by its data type as a first, target, weekly summary,
 * normal day, empty or end card. Pulling the footer shifts the window back one week and appends
 * the older cards, until the window contains the last sync time. On first launch a two-step
 * guidance view takes those pulls before the timeline appears.
 */
package com.selvebex.blewatch.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.activity.SettingGoalInfoActivity;
import com.selvebex.blewatch.activity.ShapingDetailActivity;
import com.selvebex.blewatch.activity.SummarycardWeekDetailActivity;
import com.selvebex.blewatch.activity.TimeLineActivity;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.database.DataInfoByDay;
import com.selvebex.blewatch.database.DataInfoByWeek;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.utils.TimeTransfer;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the footer-refresh listener for both pull views; onFooterRefresh tells them apart by
 * view id.
 */
public class ShapingListFragment extends Fragment implements GuidancePullToRefreshView.OnFooterRefreshListener{
	private final String TAG = "ShapingListFragment";

	/**
	 * Static, so every instance shares the context, sport type and guidance flag passed to the
	 * latest newInstance call; the adapter inflates all row layouts with this context.
	 */
	private static Context mContext;

	/**
	 * Card type values come from getDatatype and double as adapter view types, so they must stay
	 * in 0..6 to fit getViewTypeCount.
	 */
	public final static int CARDTYPE_FIRST_EMPTY = 0;
	public final static int CARDTYPE_FIRST = 1; // 首卡片
	public final static int CARDTYPE_TARGET = 2; // 目标卡片
	public final static int CARDTYPE_SUMMARY = 3; // 周总结卡片
	public final static int CARDTYPE_NORMAL = 4; // 普通卡片
	public final static int CARDTYPE_NORMAL_EMPTY = 5;
	public final static int CARDTYPE_END = 6; // 尾卡片
	/**
	 * The TYPE_ values are stored in the scratch field type while a card is bound; normal cards
	 * also record theirs in typeMap for the "type" extra sent to the detail screen.
	 */
	public final static int TYPE_TODAY = 11001; // 首页

	/**
	 * Chosen for a normal card from its goal percentage: below 34 is low, 34 to 66 moderate, 67
	 * and above high.
	 */
	public final static int TYPE_HIGH = 11002; // 多
	public final static int TYPE_MODERATE = 11003; // 中
	public final static int TYPE_LOW = 11004; // 少
	
	/**
	 * Selects the guidance images and whether setSportValue converts the total into running or
	 * walking time.
	 */
	public final static int SPORTTYPE_SHAPING = 13001;
	public final static int SPORTTYPE_PREGNANCY = 13002;
	
	private static int mSportType;
	
	/**
	 * onActivityResult checks only the result code, so any screen returning SETTINGGOAL_RESULTCODE
	 * triggers a full reload.
	 */
	public final static int SETTINGGOAL_REQUESTCODE = 14001;
	public final static int SETTINGGOAL_RESULTCODE = 14002;
	private static boolean mShowGuidance = false;
	
	/**
	 * Written by getView while binding first and normal cards; it only matters when copied into
	 * typeMap.
	 */
	private int type;
	/**
	 * NORMAL appends the first load, FOOTER appends one older week, and UPDATE replaces the list,
	 * reloading back to the week of the item that was on screen.
	 */
	public final static int REFRESHTYPE_FOOTER = 12002;
	public final static int REFRESHTYPE_NORMAL = 12001;
	public final static int REFRESHTYPE_UPDATE = 12003;
	public final static int REFRESHTYPE_GOAL = 12004; // 设置了目标，更新

	private GuidancePullToRefreshView fragment_pull_refresh_view;
	private GuidancePullToRefreshView guidance_pull_refresh_view;
	/**
	 * Maps list position to a TYPE_ category; it is written only when a normal card is bound, so
	 * positions never bound that way have no entry.
	 */
	private Map<Integer, Integer> typeMap;
	/**
	 * Once true, footer pulls stop loading older weeks; only onCreate and an UPDATE load set it
	 * back to false.
	 */
	public static boolean sIsEnd = false;

	private ImageView fragment_guidance_iv;
	private ImageView fragment_guidance_iv1;
	private ListView mListView;
	private MyAdapter adapter;
	ArrayList<DataInfo> arrayList;
	private DataBaseUtil baseUtil;
	/**
	 * Second guidance image; the first guidance footer pull reveals it, and its visibility tells
	 * the second pull to dismiss guidance.
	 */
	private ImageView imageView;
	private ScrollView scrollView;
	/**
	 * The string and millisecond forms of the window bounds are kept in step; footer paging and
	 * the UPDATE loop both move each pair back by one week.
	 */
	private String startTime;
	private long startTimeL;
	private String endTime;
	private long endTimeL;
	/**
	 * True until the first database query runs; it is passed to getShapingWeekInfo and reset by an
	 * UPDATE load.
	 */
	private boolean isFirst = true;
	/**
	 * Last sync time read from the database on a first load; when none is found, the current time
	 * is used instead.
	 */
	private String lastTime;
	/**
	 * Cards in display order; setData replaces it and an UPDATE load swaps in a new list.
	 */
	ArrayList<DataInfoByDay> shapingList;
	UserInfo mUserInfo = null;
	/**
	 * Holds only the most recent load; upDate cancels the previous task when that task is still
	 * running.
	 */
	private UpdateAsyncTask updateAsyncTask;
	/**
	 * Goal for the card bound most recently; getView writes it and the animation handler reads it.
	 */
	private int targetValue;
	/**
	 * Goal value for each list position, rebuilt in onPostExecute; positions after the last target
	 * card have no entry.
	 */
	private ArrayList<Integer> mGoalValueArray;
	
	private final String mPageName = "TimeLine";

	/**
	 * Starting with an empty list gives the adapter a count of zero before the first load.
	 */
	public ShapingListFragment() {
		shapingList = new ArrayList<DataInfoByDay>();
		typeMap = new HashMap<Integer, Integer>();
	}

	/**
	 * cancel(true) may interrupt the running query; its onCancelled can still hand finished weeks
	 * to onPostExecute, so a cancelled load does not drop data.
	 */
	public void upDate(int type) {
		if (updateAsyncTask != null
				&& updateAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			updateAsyncTask.cancel(true);
		}
		updateAsyncTask = new UpdateAsyncTask(type);
		updateAsyncTask.execute();

	}

	/**
	 * The arguments are written to static fields, not to the returned instance, so they also
	 * change any fragment already showing.
	 */
	public static ShapingListFragment newInstance(Context context, int type, boolean showGuidance) {
		mContext = context;
		mSportType = type;
		ShapingListFragment newFragment = new ShapingListFragment();
		mShowGuidance = showGuidance;
		return newFragment;
	}

	/**
	 * Needs the adapter created in onCreate; mGoalValueArray is left as the last load built it.
	 */
	public void setData(ArrayList<DataInfoByDay> datas) {
		shapingList = datas;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sIsEnd = false;
		baseUtil = DataBaseUtil.getInstance(getActivity()
				.getApplicationContext());

		getTimeValues();

		adapter = new MyAdapter();

	}

	/**
	 * The window runs from this Monday 00:00:00 to this Sunday 23:59:59; if parsing fails, the
	 * fields keep whatever was set before the failure.
	 */
	private void getTimeValues() {
		try {
			startTime = CommonUtil.getMondayOfThisWeek() + " 00:00:00";
			// 将String转换为long
			startTimeL = CommonUtil.StringTime2Date(startTime).getTime();
			endTime = CommonUtil.getSundayOfThisWeek() + " 23:59:59";
			endTimeL = CommonUtil.StringTime2Date(endTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 若取得的最近同步时间在当前一周区间内，则sIsEnd置为true;
	 */
	private void checkIsEnd() {
		try {

			Date lastDate = CommonUtil.StringTime2Date(lastTime);
			Date startDate = CommonUtil.StringTime2Date(startTime);
			Date endDate = CommonUtil.StringTime2Date(endTime);
			if (startDate.getTime() < lastDate.getTime()
					&& endDate.getTime() > lastDate.getTime()) {
				sIsEnd = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		/*
		 *  页面开始
		 */
		MobclickAgent.onPageStart(mPageName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		/*
		 *  页面结束
		 */
		MobclickAgent.onPageEnd(mPageName);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listview, container,
				false);
		fragment_guidance_iv = (ImageView) view
				.findViewById(R.id.fragment_guidance_iv);
		fragment_guidance_iv1 = (ImageView) view
				.findViewById(R.id.fragment_guidance_iv1);
		mListView = (ListView) view.findViewById(R.id.fragment_list);
		imageView = (ImageView) view.findViewById(R.id.tv111);
		scrollView = (ScrollView) view.findViewById(R.id.sc1);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Fallback goal of 300 for positions with no entry in mGoalValueArray.
				int golaValue = 300;
				
				Log.e("sss", mGoalValueArray.size() + "----size-------------pos---" + position);
				if (mGoalValueArray.size() > position) {
					golaValue = mGoalValueArray.get(position);
				}
				
				// Other card types do not react to a click.
				switch (shapingList.get(position).getDatatype()) {
				case CARDTYPE_FIRST:
					intent.setClass(getActivity(), ShapingDetailActivity.class);
					intent.putExtra("totlecount", shapingList.get(position)
							.getTotleCount());
					intent.putExtra("timebyday", shapingList.get(position)
							.getTimeByday());
					intent.putExtra("infos", shapingList.get(position)
							.getInfos());
					// typeMap is filled only by normal-card binding, so this extra holds what such
					// a binding stored for this position, or null if it never did.
					intent.putExtra("type", (Serializable) typeMap.get(position));
					intent.putExtra("sporttype", mSportType);
					intent.putExtra("golaValue", golaValue);
					getActivity().startActivity(intent);
					break;

				case CARDTYPE_SUMMARY:
					// The summary case depends on summary items being DataInfoByWeek instances;
					// the cast fails for any other class.
					DataInfoByWeek dataInfoByWeek = (DataInfoByWeek) shapingList
							.get(position);
					intent.setClass(getActivity(),
							SummarycardWeekDetailActivity.class);
					intent.putExtra("sporttype", mSportType);
					intent.putExtra("times",
							dataInfoByWeek.getTimes());
					intent.putExtra("counts",
							dataInfoByWeek.getCounts());
					intent.putExtra("timebucket",
							dataInfoByWeek.getTimeBucket());
					intent.putExtra("totlecount",
							dataInfoByWeek.getTotleCount());
					intent.putExtra("golaValue", golaValue);
					getActivity().startActivity(intent);
					break;
				case CARDTYPE_NORMAL:
					intent.setClass(getActivity(), ShapingDetailActivity.class);
					intent.putExtra("totlecount", shapingList.get(position)
							.getTotleCount());
					intent.putExtra("timebyday", shapingList.get(position)
							.getTimeByday());
					intent.putExtra("infos", shapingList.get(position)
							.getInfos());
					intent.putExtra("type", (Serializable) typeMap.get(position));
					intent.putExtra("sporttype", mSportType);
					intent.putExtra("golaValue", golaValue);
					getActivity().startActivity(intent);
					break;
				}
			};
		});
		// Both pull views report footer pulls to this fragment, and only one of them is visible at
		// a time.
		guidance_pull_refresh_view = (GuidancePullToRefreshView) view
				.findViewById(R.id.guidance_pull_refresh_view);
		guidance_pull_refresh_view.setOnFooterRefreshListener(this);
		fragment_pull_refresh_view = (GuidancePullToRefreshView) view
				.findViewById(R.id.fragment_pull_refresh_view);
		fragment_pull_refresh_view.setOnFooterRefreshListener(this);
		
		// 首次启动引导
		if (mShowGuidance) {
			guidance_pull_refresh_view.setVisibility(View.VISIBLE);
			fragment_pull_refresh_view.setVisibility(View.GONE);
			switch (mSportType) {
			case SPORTTYPE_SHAPING:
				fragment_guidance_iv.setImageResource(R.drawable.guidance_shaping_1);
				fragment_guidance_iv1.setImageResource(R.drawable.guidance_shaping_2);
				break;
			case SPORTTYPE_PREGNANCY:
				fragment_guidance_iv.setImageResource(R.drawable.guidance_pregnancy_1);
				fragment_guidance_iv1.setImageResource(R.drawable.guidance_pregnancy_2);
				break;
			default:
				break;
			}
			
		} else {
			guidance_pull_refresh_view.setVisibility(View.GONE);
			fragment_pull_refresh_view.setVisibility(View.VISIBLE);
			// A NORMAL load appends to the list built in the constructor, which is still empty
			// here.
			upDate(REFRESHTYPE_NORMAL);
		}

		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == SETTINGGOAL_RESULTCODE) {
			upDate(REFRESHTYPE_UPDATE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onFooterRefresh(GuidancePullToRefreshView view) {
		switch (view.getId()) {
		case R.id.guidance_pull_refresh_view:
			if (imageView.getVisibility() != View.VISIBLE) {
				Log.e("sss", "ccc");
				imageView.setVisibility(View.VISIBLE);
				guidance_pull_refresh_view.onFooterRefreshComplete();
				// Posting the scroll lets the newly visible image be laid out before fullScroll
				// measures the content.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			} else {
				Log.e("sss", "ddd");
				upDate(REFRESHTYPE_NORMAL);
				guidance_pull_refresh_view.setVisibility(View.GONE);
				fragment_pull_refresh_view.setVisibility(View.VISIBLE);
				// The static flag also keeps later instances from showing guidance.
				mShowGuidance = false;
				guidance_pull_refresh_view.onFooterRefreshComplete();
			}
			break;

		case R.id.fragment_pull_refresh_view:
			if (!sIsEnd) {
				Log.e("sss", "aaa");
				// For example, a window of one Monday 00:00:00 to Sunday 23:59:59 moves back to
				// the previous Monday and Sunday, and the strings are rebuilt from the shifted
				// milliseconds.
				startTimeL = startTimeL - CommonUtil.weekTimeInMillis;
				endTimeL = endTimeL - CommonUtil.weekTimeInMillis;
				startTime = CommonUtil.Long2StringTime(startTimeL);
				endTime = CommonUtil.Long2StringTime(endTimeL);
				upDate(REFRESHTYPE_FOOTER);
			} else {
				Log.e("sss", "bbb");
				fragment_pull_refresh_view.onFooterRefreshComplete();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Holders cache the child views of one card layout and are stored as the row view's tag. The
	 * first-empty card shows only the pregnancy date, a bottom text and the last sync time.
	 */
	private class ViewHolderFE {
		TextView shapingtimelinefe_pregnancydate_tv;
		TextView shapingtimelinefe_bottom_tv;
		TextView shapingtimelinefe_lastsync_tv;
		
	}
	
	/**
	 * Holder for the first card; besides the fields it shares with a normal card, it has the
	 * progress ring, the chart and the goal text used by the animation.
	 */
	private class ViewHolderF {
		RelativeLayout shapingtimeline_ly0;
		TextView shapingtimeline_date_tv;
		TextView shapingtimeline_pregnancydate_tv;
		ImageView shapingtimeline_kaluliicon_iv;
		TextView shapingtimeline_kaluliicon_tv;
		TextView shapingtimeline_kalulipercent_tv;
		TextView shapingtimeline_kaluli_tv;
		TextView shapingtimeline_kaluliunit_tv;
		TextView shapingtimeline_bottomleft_tv;
		TextView shapingtimeline_bottomright_tv;
		RoundProgressBar shapingtimeline_kaluli_rpb;
		ChartView shapingtimeline_chartview;
		TextView shapingtimeline_goalvalue_tv;
		
	}

	/**
	 * Holder for a normal day card: the first card's texts and icon without the ring, chart or
	 * goal text.
	 */
	private class ViewHolderN {
		RelativeLayout shapingtimeline_ly0;
		TextView shapingtimeline_date_tv;
		TextView shapingtimeline_pregnancydate_tv;
		ImageView shapingtimeline_kaluliicon_iv;
		TextView shapingtimeline_kaluliicon_tv;
		TextView shapingtimeline_kalulipercent_tv;
		TextView shapingtimeline_kaluli_tv;
		TextView shapingtimeline_kaluliunit_tv;
		TextView shapingtimeline_bottomleft_tv;
		TextView shapingtimeline_bottomright_tv;
	}

	private class ViewHolderNE {
		TextView shapingtimelinene_date_tv;
	}

	/**
	 * Holder for the weekly summary card, with a ring and a seven-day chart.
	 */
	private class ViewHolderSM {
		TextView shapingtimelinesm_date_tv;
		RoundProgressBar shapingtimelinesm_kaluli_rpb;
		TextView shapingtimelinesm_kalulipercent_tv;
		TextView shapingtimelinesm_kaluli_tv;
		ChartView7Days shapingtimelinesm_chartview;
	}

	/**
	 * Holder for the target card, whose button opens the goal settings for this week.
	 */
	private class ViewHolderTG {
		TextView goal_top_tv;
		TextView timeline_targetcard_suggest_tv;
		TextView timeline_targetcard_calorie_tv;
		ImageButton timeline_targetcard_set_bt;
	}

	/**
	 * Each holder field keeps the holder of the last bound row of its type. Through viewHolderF,
	 * the percentage animation updates the first card after getView has returned.
	 */
	private class MyAdapter extends BaseAdapter {
		ViewHolderF viewHolderF = null;
		ViewHolderFE viewHolderFE = null;
		ViewHolderN viewHolderN = null;
		ViewHolderNE viewHolderNE = null;
		ViewHolderSM viewHolderSM = null;
		ViewHolderTG viewHolderTG = null;
		boolean isShowing = false;
		private final int MSG_ID_ANIMATION = 1;
		private int mAnimationProgress = 0;
		private int mAnimationTargetProgress;
		
		/**
		 * Resets the ring and texts to zero, then starts ticking after 300 ms. Each tick adds 2,
		 * so a target of 37 shows 2, 4, …, 36, and the tick that reaches 38 snaps to 37.
		 */
		private void setPercentWithAnimation(int percent) {
			stopSetPercentAnimation();
			mAnimationTargetProgress = percent;
			mAnimationProgress = 0;
			viewHolderF.shapingtimeline_kaluli_rpb.setProgress(mAnimationProgress);
			viewHolderF.shapingtimeline_kalulipercent_tv.setText("完成" + mAnimationProgress + "%");
			viewHolderF.shapingtimeline_kaluli_tv.setText("0" + ".0");
			mAnimationHandler.sendEmptyMessageDelayed(MSG_ID_ANIMATION, 300);
		}
		
		private void continueSetPercentAnimation() {
			mAnimationHandler.sendEmptyMessageDelayed(MSG_ID_ANIMATION, 10);
		}
		
		private void stopSetPercentAnimation() {
			mAnimationHandler.removeMessages(MSG_ID_ANIMATION);
		}
		
		/**
		 * Created with the no-argument constructor while the adapter is built in onCreate, so it
		 * runs its messages on the main thread.
		 */
		Handler mAnimationHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_ID_ANIMATION) {
					mAnimationProgress = mAnimationProgress + 2;
					if (mAnimationProgress <= mAnimationTargetProgress) {
						if (viewHolderF != null) {
							viewHolderF.shapingtimeline_kaluli_rpb.setProgress(mAnimationProgress);
							// The displayed percentage is capped at 999, but the ring gets the
							// full value.
							viewHolderF.shapingtimeline_kalulipercent_tv.setText("完成" + ((mAnimationProgress <= 999) ? mAnimationProgress : 999) + "%");
							// Intermediate calorie text is the goal scaled by progress: a goal of
							// 300 at progress 50 shows 150.0.
							viewHolderF.shapingtimeline_kaluli_tv.setText(CommonUtil.formatDouble((double) targetValue * mAnimationProgress / 100.0));
						}
						continueSetPercentAnimation();
					} else {
						stopSetPercentAnimation();
						if (viewHolderF != null) {
							viewHolderF.shapingtimeline_kaluli_rpb.setProgress(mAnimationTargetProgress);
							viewHolderF.shapingtimeline_kalulipercent_tv.setText("完成" + ((mAnimationTargetProgress <= 999) ? mAnimationTargetProgress : 999) + "%");
							// The last frame replaces the scaled figure with the real total of
							// element 0, the same item the first card's chart reads.
							float calorieTotleTemp = shapingList.get(0)
									.getTotleCount() / TimeLineActivity.calorieCoefficient;
							viewHolderF.shapingtimeline_kaluli_tv.setText(CommonUtil.formatDouble(calorieTotleTemp));
						}
					}
				}
			}
		};

		@Override
		public int getCount() {
			return shapingList.size();
		}

		@Override
		public Object getItem(int position) {
			return shapingList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return shapingList.get(position).hashCode();
		}

		@Override
		public int getItemViewType(int position) {
			// Returning the data type lets ListView recycle rows only between cards of the same
			// layout.
			return shapingList.get(position).getDatatype();
		}

		@Override
		public int getViewTypeCount() {
			// Covers card types 0 through 6.
			return 7;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);

			// A new row gets its layout inflated and its holder stored as the tag; the end card
			// has no holder.
			if (convertView == null) {
				switch (viewType) {
				case CARDTYPE_FIRST:
					convertView = View.inflate(mContext,
							R.layout.timeline_shaping_item, null);
					viewHolderF = new ViewHolderF();
					viewHolderF.shapingtimeline_ly0 = (RelativeLayout) convertView
							.findViewById(R.id.shapingtimeline_ly0);
					viewHolderF.shapingtimeline_date_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_date_tv);
					viewHolderF.shapingtimeline_pregnancydate_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_pregnancydate_tv);
					viewHolderF.shapingtimeline_kaluliicon_iv = (ImageView) convertView
							.findViewById(R.id.shapingtimeline_kaluliicon_iv);
					viewHolderF.shapingtimeline_kaluliicon_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_kaluliicon_tv);
					viewHolderF.shapingtimeline_kalulipercent_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_kalulipercent_tv);
					viewHolderF.shapingtimeline_kaluli_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_kaluli_tv);
					viewHolderF.shapingtimeline_kaluliunit_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_kaluliunit_tv);
					viewHolderF.shapingtimeline_bottomleft_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_bottomleft_tv);
					viewHolderF.shapingtimeline_bottomright_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_bottomright_tv);
					viewHolderF.shapingtimeline_kaluli_rpb = (RoundProgressBar) convertView
							.findViewById(R.id.shapingtimeline_kaluli_rpb);
					viewHolderF.shapingtimeline_chartview = (ChartView) convertView
							.findViewById(R.id.shapingtimeline_chartview);
					viewHolderF.shapingtimeline_goalvalue_tv = (TextView) convertView.findViewById(R.id.shapingtimeline_goalvalue_tv);
					convertView.setTag(viewHolderF);
					break;
				case CARDTYPE_NORMAL:
					convertView = View.inflate(mContext,
							R.layout.timeline_shaping_item_n, null);
					viewHolderN = new ViewHolderN();
					viewHolderN.shapingtimeline_ly0 = (RelativeLayout) convertView
							.findViewById(R.id.shapingtimeline_ly0);
					viewHolderN.shapingtimeline_date_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_date_tv);
					viewHolderN.shapingtimeline_pregnancydate_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_pregnancydate_tv);
					viewHolderN.shapingtimeline_kaluliicon_iv = (ImageView) convertView
							.findViewById(R.id.shapingtimeline_kaluliicon_iv);
					viewHolderN.shapingtimeline_kaluliicon_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_kaluliicon_tv);
					viewHolderN.shapingtimeline_kalulipercent_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_kalulipercent_tv);
					viewHolderN.shapingtimeline_kaluli_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_kaluli_tv);
					viewHolderN.shapingtimeline_kaluliunit_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_kaluliunit_tv);
					viewHolderN.shapingtimeline_bottomleft_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_bottomleft_tv);
					viewHolderN.shapingtimeline_bottomright_tv = (TextView) convertView
							.findViewById(R.id.shapingtimeline_bottomright_tv);
					convertView.setTag(viewHolderN);
					break;
				case CARDTYPE_NORMAL_EMPTY:
					convertView = View.inflate(mContext,
							R.layout.timeline_item_ne, null);
					viewHolderNE = new ViewHolderNE();
					viewHolderNE.shapingtimelinene_date_tv = (TextView) convertView
							.findViewById(R.id.shapingtimelinene_date_tv);
					convertView.setTag(viewHolderNE);
					break;
				case CARDTYPE_FIRST_EMPTY:
					convertView = View.inflate(mContext,
							R.layout.timeline_shaping_item_fe, null);
					viewHolderFE = new ViewHolderFE();
					viewHolderFE.shapingtimelinefe_pregnancydate_tv = (TextView) convertView
							.findViewById(R.id.shapingtimelinefe_pregnancydate_tv);
					viewHolderFE.shapingtimelinefe_bottom_tv = (TextView) convertView
							.findViewById(R.id.shapingtimelinefe_bottom_tv);
					viewHolderFE.shapingtimelinefe_lastsync_tv = (TextView) convertView
							.findViewById(R.id.shapingtimelinefe_lasttime_tv);
					convertView.setTag(viewHolderFE);
					break;
				case CARDTYPE_TARGET:
					convertView = View.inflate(mContext,
							R.layout.timeline_targetcard, null);
					viewHolderTG = new ViewHolderTG();
					viewHolderTG.goal_top_tv = (TextView) convertView
							.findViewById(R.id.timeline_targetcard_title_tv);
					viewHolderTG.timeline_targetcard_suggest_tv = (TextView) convertView
							.findViewById(R.id.timeline_targetcard_suggest_tv);
					viewHolderTG.timeline_targetcard_calorie_tv = (TextView) convertView
							.findViewById(R.id.timeline_targetcard_calorie_tv);
					viewHolderTG.timeline_targetcard_set_bt = (ImageButton) convertView
							.findViewById(R.id.timeline_targetcard_set_bt);
					convertView.setTag(viewHolderTG);
					break;
				case CARDTYPE_SUMMARY:
					convertView = View.inflate(mContext,
							R.layout.timeline_summarycard_week, null);
					viewHolderSM = new ViewHolderSM();
					viewHolderSM.shapingtimelinesm_date_tv = (TextView) convertView
							.findViewById(R.id.shapingtimelinesm_date_tv);
					viewHolderSM.shapingtimelinesm_kaluli_rpb = (RoundProgressBar) convertView
							.findViewById(R.id.shapingtimelinesm_kaluli_rpb);
					viewHolderSM.shapingtimelinesm_kalulipercent_tv = ((TextView) convertView
							.findViewById(R.id.shapingtimelinesm_kalulipercent_tv));
					viewHolderSM.shapingtimelinesm_kaluli_tv = (TextView) convertView
							.findViewById(R.id.shapingtimelinesm_kaluli_tv);
					viewHolderSM.shapingtimelinesm_chartview = (ChartView7Days) convertView
							.findViewById(R.id.shapingtimelinesm_chartview);

					convertView.setTag(viewHolderSM);
					break;
				case CARDTYPE_END:
					convertView = View.inflate(mContext,
							R.layout.timeline_endcard, null);
					break;
				default:
					break;
				}
			} else {
				// ListView only hands back a recycled row of the same view type, so the tag cast
				// matches the card type.
				switch (viewType) {
				case CARDTYPE_FIRST:
					viewHolderF = (ViewHolderF) convertView.getTag();
					break;
				case CARDTYPE_NORMAL:
					viewHolderN = (ViewHolderN) convertView.getTag();
					break;
				case CARDTYPE_NORMAL_EMPTY:
					viewHolderNE = (ViewHolderNE) convertView.getTag();
					break;
				case CARDTYPE_FIRST_EMPTY:
					viewHolderFE = (ViewHolderFE) convertView.getTag();
					break;
				case CARDTYPE_TARGET:
					viewHolderTG = (ViewHolderTG) convertView.getTag();
					break;
				case CARDTYPE_SUMMARY:
					viewHolderSM = (ViewHolderSM) convertView.getTag();
					break;
				}
			}

			final DisplayMetrics displayMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			// Rows default to width × width pixels; the first and end cards switch to wrap-content
			// height below.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					displayMetrics.widthPixels, displayMetrics.widthPixels));
			// A position with no goal entry keeps the targetValue left by the previous bind.
			if (position < mGoalValueArray.size()) {
				targetValue = mGoalValueArray.get(position);
				
			}
			int totleValue = shapingList.get(position).getTotleCount();
			// percent = round(total / calorieCoefficient / goal × 100). For example, 150 calories
			// against a goal of 300 gives 50.
			int percent = Math.round(((float) totleValue
					/ TimeLineActivity.calorieCoefficient / targetValue) * 100f);

			// A non-zero total that rounds to 0 percent, such as 0.4, is shown as 1 so that some
			// activity never reads as none.
			if (totleValue > 0 && percent == 0) {
				percent = 1;
			}
			switch (viewType) {
			case CARDTYPE_FIRST_EMPTY:
				// This local variable hides the lastTime field; the text comes from the time kept
				// in UiConfig.
				String lastTime = CommonUtil.getLastBleSyncTime(UiConfig.getLastBleSyncTime());
				viewHolderFE.shapingtimelinefe_lastsync_tv.setText(getString(R.string.lastupdatetime, lastTime));
				break;
			case CARDTYPE_FIRST:
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						displayMetrics.widthPixels, AbsListView.LayoutParams.WRAP_CONTENT));
				type = TYPE_TODAY;
				int accent_color = getActivity().getResources().getColor(R.color.theme_accent_color);
				viewHolderF.shapingtimeline_ly0.setBackgroundColor(0xFFFFFFFF);
				viewHolderF.shapingtimeline_date_tv.setTextColor(accent_color);
				viewHolderF.shapingtimeline_pregnancydate_tv.setTextColor(accent_color);
				viewHolderF.shapingtimeline_kaluliicon_tv.setTextColor(accent_color);
				viewHolderF.shapingtimeline_kalulipercent_tv.setTextColor(accent_color);
				viewHolderF.shapingtimeline_kaluli_tv.setTextColor(accent_color);
				viewHolderF.shapingtimeline_kaluliunit_tv.setTextColor(accent_color);
				viewHolderF.shapingtimeline_bottomleft_tv.setTextColor(0xFFAFA9A4);
				viewHolderF.shapingtimeline_bottomright_tv.setTextColor(accent_color);
				viewHolderF.shapingtimeline_chartview.init(displayMetrics.widthPixels);
				viewHolderF.shapingtimeline_kaluliicon_iv.setImageResource(R.drawable.consume);
				
				// Bottom-right text shows the total as running or walking time.
				setSportValue(totleValue, viewHolderF.shapingtimeline_bottomright_tv);
				try {
					viewHolderF.shapingtimeline_chartview.setData(shapingList.get(0).getInfos());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				viewHolderF.shapingtimeline_goalvalue_tv.setText(getString(R.string.target) + targetValue);
				// The count-up restarts each time the first card is bound, including after
				// notifyDataSetChanged or scrolling back to it.
				setPercentWithAnimation(percent);
				break;
			case CARDTYPE_NORMAL:
				// With these bounds, 33 is low, 34 and 66 are moderate, and 67 or more, including
				// over 100, is high.
				if (percent < 34) {
					type = TYPE_LOW;
					viewHolderN.shapingtimeline_ly0.setBackgroundColor(0xFFFF99AA);
					viewHolderN.shapingtimeline_date_tv.setTextColor(0xFFD4546F);
					viewHolderN.shapingtimeline_pregnancydate_tv.setTextColor(0xFFD4546F);
					viewHolderN.shapingtimeline_kaluliicon_tv.setTextColor(0xFFD4546F);
					viewHolderN.shapingtimeline_kalulipercent_tv.setTextColor(0xFFD4546F);
					viewHolderN.shapingtimeline_kaluli_tv.setTextColor(0xFFD4546F);
					viewHolderN.shapingtimeline_kaluliunit_tv.setTextColor(0xFFD4546F);
					viewHolderN.shapingtimeline_bottomleft_tv.setTextColor(0xFFD4546F);
					viewHolderN.shapingtimeline_bottomright_tv.setTextColor(0xFFD4546F);
					viewHolderN.shapingtimeline_kaluliicon_iv.setImageResource(R.drawable.consume_low);
				} else if (percent < 67) {
					type = TYPE_MODERATE;
					viewHolderN.shapingtimeline_ly0.setBackgroundColor(0xFFFFE050);
					viewHolderN.shapingtimeline_date_tv.setTextColor(0xFFD09434);
					viewHolderN.shapingtimeline_pregnancydate_tv.setTextColor(0xFFD09434);
					viewHolderN.shapingtimeline_kaluliicon_tv.setTextColor(0xFFD09434);
					viewHolderN.shapingtimeline_kalulipercent_tv.setTextColor(0xFFD09434);
					viewHolderN.shapingtimeline_kaluli_tv.setTextColor(0xFFD09434);
					viewHolderN.shapingtimeline_kaluliunit_tv.setTextColor(0xFFD09434);
					viewHolderN.shapingtimeline_bottomleft_tv.setTextColor(0xFFD09434);
					viewHolderN.shapingtimeline_bottomright_tv.setTextColor(0xFFD09434);
					viewHolderN.shapingtimeline_kaluliicon_iv.setImageResource(R.drawable.consume_middle);
				} else {
					type = TYPE_HIGH;
					viewHolderN.shapingtimeline_ly0.setBackgroundColor(0xFF16D9C2);
					viewHolderN.shapingtimeline_date_tv.setTextColor(0xFF009096);
					viewHolderN.shapingtimeline_pregnancydate_tv.setTextColor(0xFF009096);
					viewHolderN.shapingtimeline_kaluliicon_tv.setTextColor(0xFF009096);
					viewHolderN.shapingtimeline_kalulipercent_tv.setTextColor(0xFF009096);
					viewHolderN.shapingtimeline_kaluli_tv.setTextColor(0xFF009096);
					viewHolderN.shapingtimeline_kaluliunit_tv.setTextColor(0xFF009096);
					viewHolderN.shapingtimeline_bottomleft_tv.setTextColor(0xFF009096);
					viewHolderN.shapingtimeline_bottomright_tv.setTextColor(0xFF009096);
					viewHolderN.shapingtimeline_kaluliicon_iv.setImageResource(R.drawable.consume_high);
				}
				// Read by the list click handler for the detail screen's "type" extra.
				typeMap.put(position, type);

				viewHolderN.shapingtimeline_date_tv.setText(shapingList.get(
						position).getTimeByday());
				viewHolderN.shapingtimeline_kalulipercent_tv.setText("完成" + ((percent > 999) ? 999 : percent) + "%");
				// The percentage text is capped at 999 as on the first card.
				viewHolderN.shapingtimeline_kaluli_tv.setText(CommonUtil.formatDouble(totleValue / TimeLineActivity.calorieCoefficient));
				setSportValue(totleValue, viewHolderN.shapingtimeline_bottomright_tv);
				break;
			case CARDTYPE_NORMAL_EMPTY:
				viewHolderNE.shapingtimelinene_date_tv.setText(shapingList
						.get(position).getTimeByday());
				break;
			case CARDTYPE_TARGET:
				final DataInfoByWeek dataInfoByWeek = (DataInfoByWeek) shapingList
						.get(position);
				viewHolderTG.goal_top_tv.setText(dataInfoByWeek.getTimeByday());
				viewHolderTG.timeline_targetcard_calorie_tv.setText(shapingList
						.get(position).getGoalValue() + "");
				// 判断是否是本周，判断是否已经设置过，未设置过，按钮正常可点击
				if (dataInfoByWeek.getTimeByday().equals(
						CommonUtil.getThisWeekTimeBucket())
						&& dataInfoByWeek.getIsAleardySet() == 0) {
					viewHolderTG.timeline_targetcard_suggest_tv
							.setText(getString(R.string.goal_top));
					viewHolderTG.timeline_targetcard_set_bt.setEnabled(true);
					viewHolderTG.timeline_targetcard_set_bt
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(
									getActivity(),
									SettingGoalInfoActivity.class);
							intent.putExtra("bucket",
									dataInfoByWeek.getTimeByday());
							intent.putExtra("sporttype", mSportType);
							intent.putExtra("uuid", dataInfoByWeek.getUuid());
							// The result comes back to this fragment's onActivityResult, which
							// reloads with UPDATE.
							startActivityForResult(intent, SETTINGGOAL_REQUESTCODE);
						}
					});
				} else { // 设置过，按钮不可点击。
					viewHolderTG.timeline_targetcard_suggest_tv
							.setText(R.string.goal_top_hasset);
					viewHolderTG.timeline_targetcard_set_bt.setEnabled(false);
				}
				
				break;
			case CARDTYPE_SUMMARY:
				DataInfoByWeek byWeek = (DataInfoByWeek) shapingList
						.get(position);
				viewHolderSM.shapingtimelinesm_date_tv.setText(byWeek
						.getTimeBucket());
				
				// The weekly goal is seven times the daily goal: 1050 calories against a daily
				// goal of 300 gives 1050 / 2100 = 50 percent.
				int percent1 = Math.round(((float)byWeek.getTotleCount() / TimeLineActivity.calorieCoefficient) / (targetValue * 7) * 100f);
				
				// Same rule as daily cards: some activity shows at least 1 percent.
				if (byWeek.getTotleCount() > 0 && percent1 == 0) {
					percent1 = 1;
				}
				viewHolderSM.shapingtimelinesm_kaluli_rpb.setProgress(percent1);
				viewHolderSM.shapingtimelinesm_kalulipercent_tv.setText("完成" + ((percent1 > 999) ? 999 : percent1) + "%");
				viewHolderSM.shapingtimelinesm_kaluli_tv.setText(Math.round(byWeek.getTotleCount()/TimeLineActivity.calorieCoefficient)
						+ "");
				viewHolderSM.shapingtimelinesm_chartview.init(displayMetrics.widthPixels);
				viewHolderSM.shapingtimelinesm_chartview.setTimeValue(byWeek.getTimes());
				try {
					viewHolderSM.shapingtimelinesm_chartview.setData(byWeek
							.getCounts());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;

			case CARDTYPE_END:
				// -1 is MATCH_PARENT, so the end card spans the list width with its natural
				// height.
				convertView.setLayoutParams(new AbsListView.LayoutParams(-1,
						AbsListView.LayoutParams.WRAP_CONTENT));

				break;
			}

			return convertView;
		}
		
		/**
		 * Multiplies the total by a sport coefficient to get hours. Under one hour it shows
		 * minutes, rounded and at least 1 when the total is non-zero: 0.25 h shows 15 and 0.005 h
		 * shows 1. Other sport types leave the text unchanged.
		 */
		private void setSportValue(int totleValue, TextView textview) {
			switch (mSportType) {
			case SPORTTYPE_SHAPING:
				float runTime = totleValue * TimeLineActivity.runCoefficient;
				String sportRunTime = "";
				if (runTime < 1) {
					runTime = runTime * 60;
					if (totleValue > 0 && runTime < 1) {
						runTime = 1;
					}
					sportRunTime = Math.round(runTime) + getResources().getString(R.string.minute);
				} else {
					sportRunTime = CommonUtil.formatDouble(runTime) + getResources().getString(R.string.hour);
				}
				textview.setText(getResources().getString(R.string.timelinedetail_run) + sportRunTime);
				
				break;
			case SPORTTYPE_PREGNANCY:
				float walkTime = totleValue * TimeLineActivity.walkCoefficient;
				String sportWalkTime = "";
				if (walkTime < 1) {
					walkTime = walkTime * 60;
					if (totleValue > 0 && walkTime < 1) {
						walkTime = 1;
					}
					sportWalkTime = Math.round(walkTime) + getResources().getString(R.string.minute);
				} else {
					sportWalkTime = CommonUtil.formatDouble(walkTime) + getResources().getString(R.string.hour);
				}
				textview.setText(getResources().getString(R.string.timelinedetail_walk) + sportWalkTime);
				
				break;
				default:
					break;
			}
		}
	}

	/**
	 * Loads card data for the current window off the main thread. onPreExecute records an anchor
	 * date for UPDATE loads, doInBackground queries one or more weeks, and onPostExecute merges
	 * the result and rebuilds the goal array.
	 */
	class UpdateAsyncTask extends
			AsyncTask<Integer, Void, ArrayList<DataInfoByDay>> {
		/**
		 * Date of the last visible item before an UPDATE; when set, the reload fetches every week
		 * back to that item's week so it stays in the list.
		 */
		private String focusedItemTime;
		private int updateType;
		private UserInfo userinfo;

		public UpdateAsyncTask(int type) {
			updateType = type;
			// Starts from the cached user so that only the first load queries it; onPostExecute
			// caches what was used.
			userinfo = mUserInfo;
		}

		@Override
		protected void onPreExecute() {
			if (updateType == REFRESHTYPE_UPDATE) {
				// Read on the main thread because the ListView and the list may change while the
				// background query runs.
				int positionBefore = mListView.getLastVisiblePosition();
				Log.e("sss", "positionBefore------>" + positionBefore + "----shapingList.size()-----" + shapingList.size() + "----------shaping");
				if (positionBefore < shapingList.size() && shapingList.size() > 0 && positionBefore >= 0) {
					focusedItemTime = shapingList.get(positionBefore).getDateString();
				}
			}
		}

		@Override
		protected ArrayList<DataInfoByDay> doInBackground(Integer... params) {

			if (userinfo == null) {
				userinfo = baseUtil.findLoginUserInfo();
			}

			// Resets the window, isFirst and the end flag for a full reload from the current week;
			// these fragment fields are written from the background thread.
			if (updateType == REFRESHTYPE_UPDATE) {
				getTimeValues();
				isFirst = true;
				sIsEnd = false;
			}
			if (isFirst) {
				// With no recorded sync time, lastTime becomes now and sIsEnd is set, so footer
				// pulls never page back.
				lastTime = baseUtil.getLastTime(userinfo.getIadding_id(), 2);
				if (TextUtils.isEmpty(lastTime)) {
					try {
						lastTime = TimeTransfer.longToString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
					} catch (ParseException e) {
						e.printStackTrace();
					}
					sIsEnd = true;
				}
			}
			ArrayList<DataInfoByDay> week = new ArrayList<DataInfoByDay>();

			checkIsEnd();

			if (!TextUtils.isEmpty(focusedItemTime)) {
				String weekStartTime;
				String weekEndTime;
				long weekStartTimeL;// 用于while循环，从当前周往回获取
				long focusedTimeL;
				long focusedWeekStartTimeL;
				String focusedWeekStartTime;// 被顶部冲掉了的那个项目的周的开始时间
				try {
					weekStartTime = CommonUtil.getMondayOfThisWeek()
							+ " 00:00:00"; // 重新赋值本周的开始时间和结束时间
					weekEndTime = CommonUtil.getSundayOfThisWeek()
							+ " 23:59:59";
					// After an UPDATE reset, startTime is this week's Monday, which matches
					// weekStartTime.
					weekStartTimeL = CommonUtil.StringTime2Date(startTime)
							.getTime();
					focusedTimeL = CommonUtil.StringTime2Date(
							focusedItemTime + " 00:00:00").getTime();

					focusedWeekStartTime = CommonUtil.getMondayOfWeek(focusedTimeL) + " 00:00:00";
					focusedWeekStartTimeL = CommonUtil.StringTime2Date(
							focusedWeekStartTime + " 00:00:00").getTime();
				} catch (ParseException e) {
					e.printStackTrace();
					return week;
				}
				// Example: with the focused item two weeks back, the loop loads this week, last
				// week and that week, then stepping back once more falls below its Monday and ends
				// the loop.
				while (weekStartTimeL >= focusedWeekStartTimeL) {// 当前一周的星期一大于或等于被顶部冲掉了的那个项目的一周的星期一
					week.addAll(baseUtil.getShapingWeekInfo(userinfo.getIadding_id(),
									weekStartTime, weekEndTime, isFirst, mSportType));
					// Only the first week queried gets the first-load flag.
					isFirst = false;
					weekStartTimeL -= CommonUtil.weekTimeInMillis; // 退一周
					if (weekStartTimeL < focusedWeekStartTimeL) {
						break;
					}
					weekStartTime = CommonUtil.getMondayOfWeek(weekStartTimeL) + " 00:00:00"; // 重新赋一周的起始时间
					weekEndTime = CommonUtil.getSundayOfWeek(weekStartTimeL) + " 23:59:59";
					// The window follows the oldest week loaded, so that later paging continues from
					// there and the end card comes after the week of the last sync time.
					startTime = weekStartTime;
					endTime = weekEndTime;
					startTimeL -= CommonUtil.weekTimeInMillis;
					endTimeL -= CommonUtil.weekTimeInMillis;
					// Rechecked for each older week, so the end flag turns on once the loop
					// reaches the week of the last sync time.
					checkIsEnd();
				}

			} else {
				// Without an anchor, only the current window is queried.
				week = baseUtil.getShapingWeekInfo(
						userinfo.getIadding_id(), startTime, endTime, isFirst, mSportType);
			}
			isFirst = false;

			return week;
		}

		/**
		 * A load cancelled by a newer one still shows the weeks it loaded, and a footer load still
		 * releases its footer.
		 */
		@Override
		protected void onCancelled(ArrayList<DataInfoByDay> result) {
			// result is null when the background work did not return a list, which leaves only the
			// footer release to do.
			if (result != null) {
				onPostExecute(result);
			} else if (updateType == REFRESHTYPE_FOOTER) {
				fragment_pull_refresh_view.onFooterRefreshComplete();
			}
		}

		@Override
		protected void onPostExecute(ArrayList<DataInfoByDay> result) {
			// FOOTER and NORMAL append the result and UPDATE replaces the list; any other type
			// leaves the list as it is.
			super.onPostExecute(result);
			mUserInfo = userinfo;
			if (updateType == REFRESHTYPE_FOOTER) {
				fragment_pull_refresh_view.onFooterRefreshComplete();
				shapingList.addAll(result);
			} else if (updateType == REFRESHTYPE_NORMAL) {
				shapingList.addAll(result);
			} else if (updateType == REFRESHTYPE_UPDATE) {
				shapingList = new ArrayList<DataInfoByDay>();
				shapingList = result;
			}

			// Each target card's goal covers itself and every card back to the previous target
			// card. For [first, normal, target 400, summary, normal, target 350, normal] this
			// gives [400, 400, 400, 350, 350, 350], and the last position has no entry.
			mGoalValueArray = new ArrayList<Integer>();
			int tempi = 0;
			for (int i = 0; i < shapingList.size(); i++) {
				if (shapingList.get(i) instanceof DataInfoByWeek) {
					if (shapingList.get(i).getDatatype() == CARDTYPE_TARGET) {
						DataInfoByWeek byWeek = (DataInfoByWeek) shapingList.get(i);
						int getGoalValue = byWeek.getGoalValue();
						for (int j = tempi; j <= i; j++) {
							mGoalValueArray.add(getGoalValue);
						}
						tempi = i + 1;
					}
				}
			}

			int position = 0;
			adapter.notifyDataSetChanged();
			// After a footer load, scrolling one past the last visible row brings the newly
			// appended week into view.
			if (updateType == REFRESHTYPE_FOOTER) {
				position = mListView.getLastVisiblePosition();
				mListView.smoothScrollToPosition(position + 1);
			}
		}
	}
}
