/*
 * Builds a pregnancy timeline: a list of day cards loaded from the local database one week at a
 * time, with a guidance screen of images that can be shown first. Every load goes through upDate,
 * which starts an UpdateAsyncTask. Its background step reads and moves the shared week window
 * (startTime/endTime and their millisecond copies) and the isFirst, lastTime and sIsEnd flags,
 * then queries DataBaseUtil. On the main thread the result is appended to pregnancyList or
 * replaces it. Pulling the list footer moves the window one week back and loads again until
 * checkIsEnd sets sIsEnd. MyAdapter draws pregnancyList by each entry's data type and records, per
 * position, the time-of-day type that a tap passes to PregnancyDetailActivity.
 */
package com.selvebex.blewatch.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.activity.PregnancyDetailActivity;
import com.selvebex.blewatch.database.DataBaseUtil;
import com.selvebex.blewatch.database.DataInfo;
import com.selvebex.blewatch.database.DataInfoByDay;
import com.selvebex.blewatch.database.UserInfo;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.utils.CommonUtil;
import com.selvebex.blewatch.utils.TimeTransfer;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Both pull-to-refresh views report footer pulls to this fragment through onFooterRefresh, which
 * tells them apart by view id.
 */
public class PregnancyListFragment extends Fragment implements GuidancePullToRefreshView.OnFooterRefreshListener {

    /**
     * How a finished load is merged: NORMAL appends the week, FOOTER appends it and releases the
     * footer, and UPDATE resets the window to the current week and replaces the whole list.
     */
    public static final int REFRESHTYPE_NORMAL = 12001;
    public static final int REFRESHTYPE_FOOTER = 12002;
    public static final int REFRESHTYPE_UPDATE = 12003;

    /**
     * DataInfoByDay.getDatatype returns these values, and the adapter also uses them directly as
     * view types, so they must stay within 0..4 to match getViewTypeCount.
     */
    public static final int CARDTYPE_FIRST_EMPTY = 0;
    public static final int CARDTYPE_FIRST = 1;
    public static final int CARDTYPE_NORMAL = 2;
    public static final int CARDTYPE_NORMAL_EMPTY = 3;
    public static final int CARDTYPE_END = 4;
    /**
     * getView picks one of these types for each FIRST or NORMAL card and stores it in typeMap. A
     * tap sends it as the "type" extra. TODAY is used for the first card; the others depend on
     * which part of the day has the largest sum.
     */
    public static final int TYPE_TODAY = 100001;
    public static final int TYPE_FORE = 100002;
    public static final int TYPE_AFTER = 100003;
    public static final int TYPE_NIGHT = 100004;

    /**
     * Set to true once the window reaches lastTime or no last time exists, and from then on a
     * footer pull only releases the footer. It is static, so onCreate and every UPDATE load reset
     * it before use.
     */
    public static boolean sIsEnd = false;

    private GuidancePullToRefreshView guidance_pull_refresh_view;
    private GuidancePullToRefreshView fragment_pull_refresh_view;
    private ImageView fragment_guidance_iv, fragment_guidance_iv1, imageView;
    /**
     * Type most recently chosen in getView, written just before it is stored in typeMap for that
     * position.
     */
    private int type;
    /**
     * Set only by newInstance. The adapter inflates every card layout with it.
     */
    private static Context mContext;
    private DataBaseUtil mDataBaseUtil;
    /**
     * Chooses between the guidance view and the list in onCreateView. It is cleared once the
     * guidance is dismissed.
     */
    private static boolean mShowGuidance;

    /**
     * Stays true until a background load completes. While true, the load reads lastTime from the
     * database and passes true to getPregnancyWeekInfo for the first week it requests.
     */
    private boolean isFirst = true;

    private ScrollView scrollView;
    private ListView mListView;
    private MyAdapter adapter;
    /**
     * Maps a list position to a TYPE_ value. An entry exists only after getView has drawn a FIRST
     * or NORMAL card at that position, and the click handler reads it from here.
     */
    private HashMap<Integer, Integer> typeMap = new HashMap<Integer, Integer>();
    /**
     * Time string from getLastTime, or the current time when that is empty. checkIsEnd compares it
     * against the window.
     */
    private String lastTime;
    /**
     * Current week window as date plus time of day, from Monday 00:00:00 to Sunday 23:59:59. The
     * long fields hold the same bounds in milliseconds; footer paging shifts the longs and
     * rebuilds the strings from them.
     */
    private String startTime, endTime;
    private long startTimeL, endTimeL;

    /**
     * Most recent load, kept so that upDate can cancel it when a new load starts.
     */
    private UpdateAsyncTask asyncTask;

    ArrayList<DataInfo> arrayList;
    /**
     * Rows the adapter shows, newest week first. A background load builds a new list, and this one
     * changes only in onPostExecute on the main thread.
     */
    ArrayList<DataInfoByDay> pregnancyList = new ArrayList<DataInfoByDay>();
    /**
     * Null until the first load finishes, then set from the task's user. The adapter and the click
     * handler read the due date from it.
     */
    UserInfo mUserInfo = null;
    /**
     * Page name reported to MobclickAgent in onResume and onPause, so every start has a matching
     * end.
     */
    private final String mPageName = "TimeLine";

    /**
     * Writes the context and guidance flag to static fields instead of fragment arguments. Every
     * instance therefore sees the values from the latest call.
     */
    public static PregnancyListFragment newInstance(Context context, boolean showGuidance) {
        mContext = context;
        PregnancyListFragment timeLineListFragment = new PregnancyListFragment();
        mShowGuidance = showGuidance;
        return timeLineListFragment;
    }

    /**
     * Points the window at the current week using the Monday and Sunday from CommonUtil. If
     * parsing fails, the stack trace is printed, and any field not yet assigned keeps its earlier
     * value.
     */
    private void getTimeValues() {
        try {
            startTime = CommonUtil.getMondayOfThisWeek() + " 00:00:00";
            startTimeL = CommonUtil.StringTime2Date(startTime).getTime();
            endTime = CommonUtil.getSundayOfThisWeek() + " 23:59:59";
            endTimeL = CommonUtil.StringTime2Date(endTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one load runs at a time. A running task is cancelled; what it loaded is still shown
     * through onCancelled. Its background step writes fragment fields such as isFirst, sIsEnd,
     * lastTime and endTime directly, so those may already have changed.
     */
    public void upDate(int type) {
        // Only a RUNNING task is cancelled. A finished task needs nothing, and the new task
        // replaces the field either way.
        if (asyncTask != null) {
            if (asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                asyncTask.cancel(true);
            }
        }
        asyncTask = new UpdateAsyncTask(type);
        asyncTask.execute();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // sIsEnd is static, so an earlier instance may have left it true. Clearing it here lets
        // this instance page from the start.
        sIsEnd = false;
        // The application context keeps the database helper independent of this activity's
        // lifetime.
        mDataBaseUtil = DataBaseUtil.getInstance(this.getActivity()
                .getApplicationContext());
        getTimeValues();
        // Created before onCreateView, which attaches it to the ListView.
        adapter = new MyAdapter();
    }

    /**
     * Sets sIsEnd only when lastTime lies strictly inside the window, and never sets it back to
     * false; callers reset it. Example: window Monday 00:00:00 to Sunday 23:59:59 with lastTime
     * Wednesday noon gives true, while lastTime exactly Monday 00:00:00 fails the strict test and
     * leaves the flag unchanged. On a parse error the flag also stays as it was.
     */
    private void checkIsEnd() {
        try {
            Date lastDate = CommonUtil.StringTime2Date(lastTime);
            Date startDate = CommonUtil.StringTime2Date(startTime);
            Date endDate = CommonUtil.StringTime2Date(endTime);

            if (startDate.getTime() < lastDate.getTime() && (endDate.getTime() > lastDate.getTime())) {
                sIsEnd = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause for the same page name.
        MobclickAgent.onPageStart(mPageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout holds both pull-to-refresh views. The guidance one contains a scroll view of
        // images, and the other contains the timeline ListView.
        View rootView = inflater.inflate(R.layout.fragment_listview, container,
                false);
        fragment_guidance_iv = (ImageView) rootView.findViewById(R.id.fragment_guidance_iv);
        fragment_guidance_iv1 = (ImageView) rootView.findViewById(R.id.fragment_guidance_iv1);
        imageView = (ImageView) rootView.findViewById(R.id.tv111);
        scrollView = (ScrollView) rootView.findViewById(R.id.sc1);
        mListView = (ListView) rootView.findViewById(R.id.fragment_list);
        mListView.setAdapter(adapter);

        guidance_pull_refresh_view = (GuidancePullToRefreshView) rootView.findViewById(R.id.guidance_pull_refresh_view);
        guidance_pull_refresh_view.setOnFooterRefreshListener(this);
        fragment_pull_refresh_view = (GuidancePullToRefreshView) rootView.findViewById(R.id.fragment_pull_refresh_view);
        fragment_pull_refresh_view.setOnFooterRefreshListener(this);
        // Only FIRST and NORMAL cards open the detail screen, so taps on empty and end cards do
        // nothing. The extras are the due date, the day's total count, its day string, its infos
        // and max lists, and the typeMap entry for the position.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), PregnancyDetailActivity.class);
                intent.putExtra("duedate", mUserInfo.getDuedate());
                switch (pregnancyList.get(position).getDatatype()) {
                    case CARDTYPE_FIRST:

                        intent.putExtra("totlecount", pregnancyList.get(position).getTotleCount());
                        intent.putExtra("timebyday", pregnancyList.get(position).getTimeByday());
                        intent.putExtra("infos", pregnancyList.get(position).getInfos());
                        intent.putExtra("max", pregnancyList.get(position).getMaxArrayList());
                        intent.putExtra("type", typeMap.get(position));
                        getActivity().startActivity(intent);
                        break;
                    case CARDTYPE_NORMAL:
                        intent.putExtra("totlecount", pregnancyList.get(position).getTotleCount());
                        intent.putExtra("timebyday", pregnancyList.get(position).getTimeByday());
                        intent.putExtra("infos", pregnancyList.get(position).getInfos());
                        intent.putExtra("max", pregnancyList.get(position).getMaxArrayList());
                        intent.putExtra("type", typeMap.get(position));
                        getActivity().startActivity(intent);
                        break;
                }
            }
        });
        // With guidance showing, no load starts here; the first load starts when the guidance is
        // dismissed in onFooterRefresh. Without guidance, the current week loads now.
        if (mShowGuidance) {
            guidance_pull_refresh_view.setVisibility(View.VISIBLE);
            fragment_pull_refresh_view.setVisibility(View.GONE);
            fragment_guidance_iv.setImageResource(R.drawable.guidance_td_1);
            fragment_guidance_iv1.setImageResource(R.drawable.guidance_td_2);
        } else {
            guidance_pull_refresh_view.setVisibility(View.GONE);
            fragment_pull_refresh_view.setVisibility(View.VISIBLE);

            upDate(REFRESHTYPE_NORMAL);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads weeks for one refresh type. The execute parameters are ignored, and the type given to
     * the constructor decides how onPostExecute merges the result.
     */
    class UpdateAsyncTask extends AsyncTask<Integer, Void, ArrayList<DataInfoByDay>> {

        private int updateType = -1;
        private UserInfo userinfo;
        private String focusedItemTime;

        public UpdateAsyncTask(int type) {
            this.updateType = type;
            // Captures the user on the main thread. If it is still null, doInBackground looks it
            // up from the database.
            userinfo = mUserInfo;
        }

        @Override
        protected void onPreExecute() {
            // Before a reload, records the date string of the last visible card so the reload can
            // go back far enough to include that card's week. The bounds check skips this when the
            // list is empty or nothing is visible.
            if (updateType == REFRESHTYPE_UPDATE) {
                int positionBefore = mListView.getLastVisiblePosition();
                Log.e("sss","positionBefore-------"+positionBefore+"------ pregnancyList"+pregnancyList.size()+"-----pregnancy");
                if (positionBefore < pregnancyList.size()
                        && pregnancyList.size() > 0 && positionBefore >= 0) {
                    focusedItemTime = pregnancyList.get(positionBefore).getDateString();
                }
            }
        }

        @Override
        protected ArrayList<DataInfoByDay> doInBackground(Integer... params) {
            // The first load has no user yet, so the logged-in user is read here. onPostExecute
            // then publishes it to mUserInfo.
            if (userinfo == null) {
                userinfo = mDataBaseUtil.findLoginUserInfo();
            }
            // A reload starts over: the window goes back to the current week, and both flags are
            // reset so the code below behaves like a first load.
            if (updateType == REFRESHTYPE_UPDATE) {
                getTimeValues();
                isFirst = true;
                sIsEnd = false;
            }
            // Only the first load reads lastTime. When the database returns nothing, the current
            // time is used and sIsEnd is set, so footer pulls will not page back.
            if (isFirst) {
                lastTime = mDataBaseUtil.getLastTime(userinfo.getIadding_id(), 1);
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

            // Checked against the window before loading. If the current week already contains
            // lastTime, paging ends at once.
            checkIsEnd();

            // Weeks are loaded newest first until the window start passes the Monday of the
            // focused card's week. If that card was two weeks back, three weeks are loaded. Only
            // the first week is requested with isFirst true.
            if (!TextUtils.isEmpty(focusedItemTime)) {
                try {
                    // The walk starts at the current week's bounds. startL is read from startTime,
                    // which getTimeValues has just reset to the current Monday, and thistime is
                    // the Monday of the focused card's week.
                    String endTimeTemp = CommonUtil.getMondayOfThisWeek() + " 00:00:00";
                    String weekEndTime = CommonUtil.getSundayOfThisWeek() + " 23:59:59";
                    long startL = CommonUtil.StringTime2Date(startTime).getTime();
                    long focusedL = CommonUtil.StringTime2Date(focusedItemTime + " 00:00:00").getTime();
                    String thisItemTimeTemp = CommonUtil.getMondayOfWeek(focusedL) + " 00:00:00";
                    long thistime = CommonUtil.StringTime2Date(thisItemTimeTemp + " 00:00:00").getTime();
                    // Load week by week back to the week of the previously focused item
                    while (startL >= thistime) {
                        // Each pass appends one week, and only the first pass can send isFirst as
                        // true.
                        week.addAll(mDataBaseUtil.getPregnancyWeekInfo(userinfo.getIadding_id(), endTimeTemp, weekEndTime, isFirst));
                        isFirst = false;
                        startL -= CommonUtil.weekTimeInMillis;
                        // The loop stops before the window moves, so the window stays on the
                        // oldest week loaded. Example with the focused card two weeks back: the
                        // passes load weeks 0, -1 and -2, the window ends on week -2, and startL
                        // stops at week -3.
                        if (startL < thistime) break;
                        endTimeTemp = CommonUtil.getMondayOfWeek(startL) + " 00:00:00";
                        weekEndTime = CommonUtil.getSundayOfWeek(startL) + " 23:59:59";
                        // The window follows the weeks loaded here, so that later paging
                        // continues from the oldest and its end check decides the end card.
                        startTime = endTimeTemp;
                        endTime = weekEndTime;
                        // The millisecond bounds move by the same step as the strings, so footer
                        // paging continues from the oldest loaded week.
                        startTimeL -= CommonUtil.weekTimeInMillis;
                        endTimeL -= CommonUtil.weekTimeInMillis;
                        checkIsEnd();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    // On a parse error, the weeks already loaded are returned as they are.
                    return week;
                }
            } else {
                // Without a focused card, exactly one week is loaded: the current window.
                week = mDataBaseUtil.getPregnancyWeekInfo(userinfo.getIadding_id(),
                        startTime, endTime, isFirst);
            }
            // Any later load skips reading lastTime and asks for non-first weeks.
            isFirst = false;
            return week;
        }

        /**
         * A load cancelled by a newer one still shows the weeks it loaded, and a footer load still
         * releases its footer.
         */
        @Override
        protected void onCancelled(ArrayList<DataInfoByDay> result) {
            if (result != null) {
                onPostExecute(result);
            } else if (updateType == REFRESHTYPE_FOOTER) {
                fragment_pull_refresh_view.onFooterRefreshComplete();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<DataInfoByDay> result) {
            super.onPostExecute(result);
            // Published before notifyDataSetChanged, because getView reads the due date from
            // mUserInfo.
            mUserInfo = userinfo;
            if (updateType == REFRESHTYPE_FOOTER) {
                // The footer is released before appending, so the pull view resets even when the
                // week is empty.
                fragment_pull_refresh_view.onFooterRefreshComplete();
                pregnancyList.addAll(result);
            } else if (updateType == REFRESHTYPE_NORMAL) {
                // A NORMAL load after the guidance is dismissed appends to the list, which is
                // empty at that point.
                pregnancyList.addAll(result);

            } else if (updateType == REFRESHTYPE_UPDATE) {
                pregnancyList = null;
                pregnancyList = new ArrayList<DataInfoByDay>();
                // The adapter reads the pregnancyList field on every call, so putting the task's
                // list in its place is enough for the list view to show it.
                pregnancyList = result;

            }
            adapter.notifyDataSetChanged();
            if (updateType == REFRESHTYPE_FOOTER) {
                // After a footer page, the list scrolls one row past the last visible card so the
                // first new card comes into view.
                int position = mListView.getLastVisiblePosition();
                mListView.smoothScrollToPosition(position + 1);
            }
        }
    }

    @Override
    public void onFooterRefresh(GuidancePullToRefreshView view) {
        // Tells the two footer views apart by id; footer pulls from any other view are ignored.
        switch (view.getId()) {
            case R.id.guidance_pull_refresh_view:
                // The first pull on the guidance shows the third image and scrolls to it. The
                // scroll is posted so that it runs after layout has measured the newly visible
                // image. The next pull dismisses the guidance, shows the list and starts the first
                // load.
                if (imageView.getVisibility() != View.VISIBLE) {
                    imageView.setVisibility(View.VISIBLE);
                    guidance_pull_refresh_view.onFooterRefreshComplete();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {
                    upDate(REFRESHTYPE_NORMAL);
                    guidance_pull_refresh_view.setVisibility(View.GONE);
                    fragment_pull_refresh_view.setVisibility(View.VISIBLE);
                    mShowGuidance = false;
                    guidance_pull_refresh_view.onFooterRefreshComplete();
                }
                break;
            case R.id.fragment_pull_refresh_view:
                // Before loading the next page, the window moves back by
                // CommonUtil.weekTimeInMillis, keeping Monday 00:00:00 and Sunday 23:59:59 as the
                // bounds of the earlier week. The string bounds are rebuilt from the longs because
                // the background query uses the strings.
                if (!sIsEnd) {
                    startTimeL -= CommonUtil.weekTimeInMillis;
                    endTimeL -= CommonUtil.weekTimeInMillis;

                    startTime = CommonUtil.Long2StringTime(startTimeL);
                    endTime = CommonUtil.Long2StringTime(endTimeL);
                    upDate(REFRESHTYPE_FOOTER);
                } else {
                    // Once paging has ended, the pull only releases the footer, so it does not
                    // stay stuck.
                    fragment_pull_refresh_view.onFooterRefreshComplete();
                }
                break;
        }

    }

    /**
     * Draws pregnancyList by each entry's data type. Every method reads the field directly, so
     * after a reload the adapter sees the new list.
     */
    private class MyAdapter extends BaseAdapter {

        /**
         * Per-card sums for morning, afternoon and night, built for one NORMAL card and zeroed
         * after use so the next card starts from zero.
         */
        private int forenoonValue = 0;
        private int afternoonValue = 0;
        private int nightnoonValue = 0;

        private int max1 = 0, max2 = -1, max3 = -2;
        private String now2duedate = "";

        @Override
        public int getCount() {
            return pregnancyList.size();
        }

        @Override
        public Object getItem(int position) {
            return pregnancyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the entry's hashCode, so two rows can share an id.
            return pregnancyList.get(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            // One view type per card type 0..4. getItemViewType returns the entry's data type, and
            // that must stay in this range.
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            return pregnancyList.get(position).getDatatype();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int cardtype = getItemViewType(position);

            ViewHolderFE viewHolderFE = null;
            ViewHolderF viewHolderF = null;
            ViewHolderN viewHolderN = null;
            ViewHolderNE viewHolderNE = null;
            // The screen width is used to make cards square, width by width.
            final DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // A new view is inflated for the card's type, and its holder is stored in the tag. The
            // end card gets no holder because only its layout params change later.
            if (convertView == null) {
                switch (cardtype) {
                    case CARDTYPE_FIRST_EMPTY:
                        convertView = View.inflate(mContext,
                                R.layout.timeline_shaping_item_fe, null);

                        viewHolderFE = new ViewHolderFE();
                        viewHolderFE.shapingtimelinefe_pregnancydate_tv = (TextView) convertView.findViewById(R.id.shapingtimelinefe_pregnancydate_tv);
                        viewHolderFE.shapingtimelinefe_bottom_tv = (TextView) convertView.findViewById(R.id.shapingtimelinefe_bottom_tv);
                        viewHolderFE.shapingtimelinefe_lastsync_tv = (TextView) convertView.findViewById(R.id.shapingtimelinefe_lasttime_tv);


                        convertView.setTag(viewHolderFE);
                        break;
                    case CARDTYPE_FIRST:
                        convertView = View.inflate(mContext,
                                R.layout.timeline_pregnancy_item, null);

                        viewHolderF = new ViewHolderF();
                        viewHolderF.pregnancytimeline_ly0 = (RelativeLayout) convertView.findViewById(R.id.pregnancytimeline_ly0);
                        viewHolderF.pregnancytimeline_date_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_date_tv);
                        viewHolderF.pregnancytimeline_pregnancydate_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_pregnancydate_tv);

                        viewHolderF.pregnancytimeline_record_icon = (ImageView) convertView.findViewById(R.id.pregnancytimeline_record_icon);
                        viewHolderF.pregnancytimeline_record_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_record_tv);
                        viewHolderF.pregnancytimeline_calculate_icon = (ImageView) convertView.findViewById(R.id.pregnancytimeline_calculate_icon);
                        viewHolderF.pregnancytimeline_calculate_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_calculate_tv);

                        viewHolderF.kLineView = (KLineView) convertView.findViewById(R.id.pregnancytimeline_klineview);
                        viewHolderF.leftRoundProgressBar = (RoundProgressBar) convertView.findViewById(R.id.pregnancytimeline_left_rpb);
                        viewHolderF.rightRoundProgressBar = (RoundProgressBar) convertView.findViewById(R.id.pregnancytimeline_right_rpb);

                        viewHolderF.pregnancytimeline_leftcount_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_leftcount_tv);
                        viewHolderF.pregnancytimeline_leftunit_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_leftunit_tv);
                        viewHolderF.pregnancytimeline_rightallday_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_rightallday_tv);
                        viewHolderF.pregnancytimeline_rightcount_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_rightcount_tv);
                        viewHolderF.pregnancytimeline_rightunit_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_rightunit_tv);

                        viewHolderF.pregnancytimeline_bottonleft_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_bottonleft_tv);
                        viewHolderF.pregnancytimeline_bottoncenter_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_bottoncenter_tv);

                        viewHolderF.pregnancytimeline_bottonright_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_bottonright_tv);

                        convertView.setTag(viewHolderF);
                        break;
                    case CARDTYPE_NORMAL:
                        convertView = View.inflate(mContext,
                                R.layout.timeline_pregnancy_item_n, null);

                        viewHolderN = new ViewHolderN();

                        viewHolderN.pregnancytimeline_ly0 = (RelativeLayout) convertView.findViewById(R.id.pregnancytimeline_ly0);
                        viewHolderN.pregnancytimeline_date_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_date_tv);
                        viewHolderN.pregnancytimeline_pregnancydate_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_pregnancydate_tv);

                        viewHolderN.pregnancytimeline_cardtype_iv = (ImageView) convertView.findViewById(R.id.pregnancytimeline_cardtype_iv);
                        viewHolderN.pregnancytimeline_record_icon = (ImageView) convertView.findViewById(R.id.pregnancytimeline_record_icon);
                        viewHolderN.pregnancytimeline_record_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_record_tv);
                        viewHolderN.pregnancytimeline_calculate_icon = (ImageView) convertView.findViewById(R.id.pregnancytimeline_calculate_icon);
                        viewHolderN.pregnancytimeline_calculate_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_calculate_tv);

                        viewHolderN.pregnancytimeline_leftcount_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_leftcount_tv);
                        viewHolderN.pregnancytimeline_leftunit_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_leftunit_tv);
                        viewHolderN.pregnancytimeline_rightcount_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_rightcount_tv);
                        viewHolderN.pregnancytimeline_rightunit_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_rightunit_tv);


                        viewHolderN.pregnancytimeline_bottonleft_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_bottonleft_tv);
                        viewHolderN.pregnancytimeline_bottoncenter_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_bottoncenter_tv);
                        viewHolderN.pregnancytimeline_bottonright_tv = (TextView) convertView.findViewById(R.id.pregnancytimeline_bottonright_tv);

                        convertView.setTag(viewHolderN);
                        break;
                    case CARDTYPE_NORMAL_EMPTY:
                        convertView = View.inflate(mContext,
                                R.layout.timeline_item_ne, null);

                        viewHolderNE = new ViewHolderNE();
                        viewHolderNE.shapingtimelinene_date_tv = (TextView) convertView.findViewById(R.id.shapingtimelinene_date_tv);

                        convertView.setTag(viewHolderNE);
                        break;
                    case CARDTYPE_END:
                        convertView = View.inflate(mContext, R.layout.timeline_endcard, null);
                        break;
                }
            } else {
                // ListView only passes back a view of the same view type, so the holder cast
                // matches. The end card has no holder to read.
                switch (cardtype) {
                    case CARDTYPE_FIRST_EMPTY:
                        viewHolderFE = (ViewHolderFE) convertView.getTag();
                        break;
                    case CARDTYPE_FIRST:
                        viewHolderF = (ViewHolderF) convertView.getTag();
                        break;
                    case CARDTYPE_NORMAL:
                        viewHolderN = (ViewHolderN) convertView.getTag();
                        break;
                    case CARDTYPE_NORMAL_EMPTY:
                        viewHolderNE = (ViewHolderNE) convertView.getTag();
                        break;
                }
            }
            // Default size is a square as wide as the screen. The first card and the end card
            // replace this below.
            convertView.setLayoutParams(new AbsListView.LayoutParams(dm.widthPixels, dm.widthPixels));

            switch (cardtype) {
                case CARDTYPE_FIRST_EMPTY:
                    // The empty first card shows the last Bluetooth sync time stored in UiConfig.
                    String lastSyncTime = CommonUtil.getLastBleSyncTime(UiConfig.getLastBleSyncTime());
                    viewHolderFE.shapingtimelinefe_lastsync_tv.setText(getString(R.string.lastupdatetime, lastSyncTime));
                    break;
                case CARDTYPE_FIRST:
                    ArrayList<DataInfo> maxList = pregnancyList.get(position).getMaxArrayList();
                    // The first card takes its natural height instead of the square size.
                    convertView.setLayoutParams(new AbsListView.LayoutParams(dm.widthPixels, AbsListView.LayoutParams.WRAP_CONTENT));

                    type = TYPE_TODAY;
                    // The chart is sized to the screen width before it receives data.
                    viewHolderF.kLineView.init(dm.widthPixels);

                    viewHolderF.kLineView.setData(pregnancyList.get(0).getInfos());
                    viewHolderF.pregnancytimeline_record_icon.setImageResource(R.drawable.pregnancy_record);
                    viewHolderF.pregnancytimeline_calculate_icon.setImageResource(R.drawable.pregnancy_calculate);
                    typeMap.put(position, type);

                    // Clears the per-card sums so the next NORMAL card starts from zero.
                    forenoonValue = 0;
                    afternoonValue = 0;
                    nightnoonValue = 0;
                    max1 = 0;
                    max2 = -1;
                    max3 = -2;

                    viewHolderF.pregnancytimeline_date_tv.setText(pregnancyList.get(position).getTimeByday());
                    viewHolderF.pregnancytimeline_pregnancydate_tv.setText(
                            CommonUtil.getDueDate(pregnancyList.get(position).getTimeByday(), mUserInfo.getDuedate()));

                    viewHolderF.pregnancytimeline_leftcount_tv.setText(pregnancyList.get(position).getTotleCount() + "");

                    // maxIndex is first the index of the max entry shown and then reused as the
                    // sum of all max values. The average is rounded and multiplied by 12. Example:
                    // values 3 and 4 give 7 / 2 = 3.5, which rounds to 4, so 48 is shown.
                    int maxIndex = 0;
                    if (maxList != null && maxList.size() > 0) {
                        viewHolderF.pregnancytimeline_bottoncenter_tv.setText(maxList.get(maxIndex).getLtime());
                        viewHolderF.pregnancytimeline_bottonright_tv.setText(
                                maxList.get(maxIndex).getIvalue() + "次");
                        for (int i = 0; i < maxList.size(); i++) {
                            maxIndex += maxList.get(i).getIvalue();
                        }
                        maxIndex = Math.round(maxIndex / (float) maxList.size()) * 12;
                        viewHolderF.pregnancytimeline_rightcount_tv.setText(maxIndex + "");
                        // A recycled card that had none shows them again.
                        convertView.findViewById(R.id.pregnancytimeline_right_rpb).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.l_l3).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.l_l4).setVisibility(View.GONE);
                    } else {
                        viewHolderF.pregnancytimeline_bottoncenter_tv.setText(getString(R.string.record_notenough_onehour));
                        convertView.findViewById(R.id.pregnancytimeline_right_rpb).setVisibility(View.GONE);
                        convertView.findViewById(R.id.l_l3).setVisibility(View.GONE);
                        convertView.findViewById(R.id.l_l4).setVisibility(View.VISIBLE);
                    }

                    break;
                case CARDTYPE_NORMAL:
                    // Buckets each reading by the two hour digits at positions 11-12 of getLtime.
                    // Hours 6-11 go to morning, 12-17 to afternoon, and all others to night. A
                    // reading at 07:30 adds to the morning sum. Readings whose hour digits do not
                    // parse are skipped.
                    ArrayList<DataInfo> arrayList1 = pregnancyList.get(position).getInfos();
                    ArrayList<DataInfo> maxList1 = pregnancyList.get(position).getMaxArrayList();
                    for (int i = 0; i < arrayList1.size(); i++) {
                        try {
                            int hour = Integer.valueOf(arrayList1.get(i).getLtime().substring(11, 13));
                            if (hour < 12 && hour >= 6) {
                                forenoonValue += arrayList1.get(i).getIvalue();
                            } else if (hour < 18 && hour >= 12) {
                                afternoonValue += arrayList1.get(i).getIvalue();
                            } else {
                                nightnoonValue += arrayList1.get(i).getIvalue();
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // Ties go to morning, then afternoon, so equal sums such as 5, 5 and 2, or all
                    // zeros, pick the morning colors. Each branch sets every text color and icon,
                    // so a recycled card never keeps another palette.
                    if (forenoonValue >= afternoonValue && forenoonValue >= nightnoonValue) {
                        type = TYPE_FORE;
                        viewHolderN.pregnancytimeline_ly0.setBackgroundColor(0xff66b9f1);
                        viewHolderN.pregnancytimeline_date_tv.setTextColor(0xff2b74a2);
                        viewHolderN.pregnancytimeline_pregnancydate_tv.setTextColor(0xff2b74a2);
                        viewHolderN.pregnancytimeline_record_tv.setTextColor(0xff2b74a2);
                        viewHolderN.pregnancytimeline_calculate_tv.setTextColor(0xff2b74a2);
                        viewHolderN.pregnancytimeline_leftcount_tv.setTextColor(0xff2b74a2);
                        viewHolderN.pregnancytimeline_leftunit_tv.setTextColor(0xff2b74a2);
                        viewHolderN.pregnancytimeline_rightcount_tv.setTextColor(0xff2b74a2);
                        viewHolderN.pregnancytimeline_rightunit_tv.setTextColor(0xff2b74a2);
                        viewHolderN.pregnancytimeline_bottonleft_tv.setTextColor(0xff2b74a2);
                        viewHolderN.pregnancytimeline_bottoncenter_tv.setTextColor(0xff2b74a2);
                        viewHolderN.pregnancytimeline_bottonright_tv.setTextColor(0xff2b74a2);
                        viewHolderN.pregnancytimeline_cardtype_iv.setImageResource(R.drawable.pregnancy_card_forenoon);
                        viewHolderN.pregnancytimeline_record_icon.setImageResource(R.drawable.pregnancy_record_forenoon);
                        viewHolderN.pregnancytimeline_calculate_icon.setImageResource(R.drawable.pregnancy_calculate_forenoon);
                    } else if (afternoonValue >= forenoonValue && afternoonValue >= nightnoonValue) {
                        type = TYPE_AFTER;
                        viewHolderN.pregnancytimeline_ly0.setBackgroundColor(0xffffdf50);
                        viewHolderN.pregnancytimeline_date_tv.setTextColor(0xffc99434);
                        viewHolderN.pregnancytimeline_pregnancydate_tv.setTextColor(0xffc99434);
                        viewHolderN.pregnancytimeline_record_tv.setTextColor(0xffc99434);
                        viewHolderN.pregnancytimeline_calculate_tv.setTextColor(0xffc99434);
                        viewHolderN.pregnancytimeline_leftcount_tv.setTextColor(0xffc99434);
                        viewHolderN.pregnancytimeline_leftunit_tv.setTextColor(0xffc99434);
                        viewHolderN.pregnancytimeline_rightcount_tv.setTextColor(0xffc99434);
                        viewHolderN.pregnancytimeline_rightunit_tv.setTextColor(0xffc99434);
                        viewHolderN.pregnancytimeline_bottonleft_tv.setTextColor(0xffc99434);
                        viewHolderN.pregnancytimeline_bottoncenter_tv.setTextColor(0xffc99434);
                        viewHolderN.pregnancytimeline_bottonright_tv.setTextColor(0xffc99434);
                        viewHolderN.pregnancytimeline_cardtype_iv.setImageResource(R.drawable.pregnancy_card_afternoon);
                        viewHolderN.pregnancytimeline_record_icon.setImageResource(R.drawable.pregnancy_record_afternoon);
                        viewHolderN.pregnancytimeline_calculate_icon.setImageResource(R.drawable.pregnancy_calculate_afternoon);
                    } else {
                        type = TYPE_NIGHT;
                        viewHolderN.pregnancytimeline_ly0.setBackgroundColor(0xff748ea4);
                        viewHolderN.pregnancytimeline_date_tv.setTextColor(0xff354d6b);
                        viewHolderN.pregnancytimeline_pregnancydate_tv.setTextColor(0xff354d6b);
                        viewHolderN.pregnancytimeline_record_tv.setTextColor(0xff354d6b);
                        viewHolderN.pregnancytimeline_calculate_tv.setTextColor(0xff354d6b);
                        viewHolderN.pregnancytimeline_leftcount_tv.setTextColor(0xff354d6b);
                        viewHolderN.pregnancytimeline_leftunit_tv.setTextColor(0xff354d6b);
                        viewHolderN.pregnancytimeline_rightcount_tv.setTextColor(0xff354d6b);
                        viewHolderN.pregnancytimeline_rightunit_tv.setTextColor(0xff354d6b);
                        viewHolderN.pregnancytimeline_bottonleft_tv.setTextColor(0xff354d6b);
                        viewHolderN.pregnancytimeline_bottoncenter_tv.setTextColor(0xff354d6b);
                        viewHolderN.pregnancytimeline_bottonright_tv.setTextColor(0xff354d6b);
                        viewHolderN.pregnancytimeline_cardtype_iv.setImageResource(R.drawable.pregnancy_card_night);
                        viewHolderN.pregnancytimeline_record_icon.setImageResource(R.drawable.pregnancy_record_night);
                        viewHolderN.pregnancytimeline_calculate_icon.setImageResource(R.drawable.pregnancy_calculate_night);
                    }
                    // Stores the chosen type so a tap on this position can pass it to the detail
                    // screen.
                    typeMap.put(position, type);

                    // Cleared after use because these fields belong to the adapter and are shared
                    // across cards.
                    forenoonValue = 0;
                    afternoonValue = 0;
                    nightnoonValue = 0;
                    max1 = 0;
                    max2 = -1;
                    max3 = -2;

                    viewHolderN.pregnancytimeline_date_tv.setText(pregnancyList.get(position).getTimeByday());
                    viewHolderN.pregnancytimeline_pregnancydate_tv.setText(
                            CommonUtil.getDueDate(pregnancyList.get(position).getTimeByday(), mUserInfo.getDuedate()));


                    viewHolderN.pregnancytimeline_leftcount_tv.setText(pregnancyList.get(position).getTotleCount() + "");
                    // Uses the same average-times-12 figure as the first card. Example: max values
                    // 2, 2 and 3 give 7 / 3 ≈ 2.33, which rounds to 2, so 24 is shown.
                    int maxIndex1 = 0;
                    // When this day has no max entries, the views say so instead of keeping what the
                    // recycled view last showed.
                    if (maxList1 != null && maxList1.size() > 0) {
                        viewHolderN.pregnancytimeline_bottoncenter_tv.setText(maxList1.get(maxIndex1).getLtime());
                        viewHolderN.pregnancytimeline_bottonright_tv.setText(
                                maxList1.get(maxIndex1).getIvalue() + "次");
                        for (int i = 0; i < maxList1.size(); i++) {
                            maxIndex1 += maxList1.get(i).getIvalue();
                        }
                        maxIndex1 = Math.round(maxIndex1 / (float) maxList1.size()) * 12;
                        viewHolderN.pregnancytimeline_rightcount_tv.setText(maxIndex1 + "");
                    } else {
                        viewHolderN.pregnancytimeline_bottoncenter_tv.setText(getString(R.string.record_notenough_onehour));
                        viewHolderN.pregnancytimeline_bottonright_tv.setText("");
                        viewHolderN.pregnancytimeline_rightcount_tv.setText("");
                    }

                    break;
                case CARDTYPE_NORMAL_EMPTY:

                    // The empty day card shows only the day string.
                    viewHolderNE.shapingtimelinene_date_tv.setText(pregnancyList.get(position).getTimeByday());
                    break;
                case CARDTYPE_END:
                    // The end card fills the width and wraps its height instead of using the
                    // square size.
                    convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                    break;
            }
            return convertView;
        }

        /**
         * Each card layout has its own holder, stored as the view's tag so a recycled view skips
         * the findViewById lookups.
         */
        private class ViewHolderFE {
            TextView shapingtimelinefe_pregnancydate_tv;
            TextView shapingtimelinefe_bottom_tv;
            TextView shapingtimelinefe_lastsync_tv;
        }

        private class ViewHolderF {
            RelativeLayout pregnancytimeline_ly0;
            TextView pregnancytimeline_date_tv;
            TextView pregnancytimeline_pregnancydate_tv;
            ImageView pregnancytimeline_record_icon;
            TextView pregnancytimeline_record_tv;
            ImageView pregnancytimeline_calculate_icon;
            TextView pregnancytimeline_calculate_tv;

            KLineView kLineView;
            RoundProgressBar leftRoundProgressBar;
            RoundProgressBar rightRoundProgressBar;

            TextView pregnancytimeline_leftcount_tv;
            TextView pregnancytimeline_leftunit_tv;
            TextView pregnancytimeline_rightallday_tv;
            TextView pregnancytimeline_rightcount_tv;
            TextView pregnancytimeline_rightunit_tv;
            TextView pregnancytimeline_bottonleft_tv;
            TextView pregnancytimeline_bottoncenter_tv;
            TextView pregnancytimeline_bottonright_tv;
        }

        private class ViewHolderN {
            RelativeLayout pregnancytimeline_ly0;
            TextView pregnancytimeline_date_tv;
            TextView pregnancytimeline_pregnancydate_tv;
            ImageView pregnancytimeline_cardtype_iv;
            ImageView pregnancytimeline_record_icon;
            TextView pregnancytimeline_record_tv;
            ImageView pregnancytimeline_calculate_icon;
            TextView pregnancytimeline_calculate_tv;

            TextView pregnancytimeline_leftcount_tv;
            TextView pregnancytimeline_leftunit_tv;
            TextView pregnancytimeline_rightcount_tv;
            TextView pregnancytimeline_rightunit_tv;

            TextView pregnancytimeline_bottonleft_tv;
            TextView pregnancytimeline_bottoncenter_tv;
            TextView pregnancytimeline_bottonright_tv;
        }

        /**
         * Holder for the empty day card, which binds only its date text.
         */
        private class ViewHolderNE {
            TextView shapingtimelinene_date_tv;
        }
    }

}
