/*
 * A guidance page shows two drawable images passed as resource ids and leads on to the timeline
 * screen through a pull-up at the bottom. newInstance stores the ids in the arguments bundle, and
 * onCreateView applies them and registers the fragment as the footer-refresh listener. Each pull
 * is handled 100 ms later: the first reveals a hidden image, and the next opens TimeLineActivity
 * and finishes the host. Page start and end are reported to Umeng analytics in onResume and
 * onPause.
 */
package com.selvebex.blewatch.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.activity.GuidanceActivity;
import com.selvebex.blewatch.activity.TimeLineActivity;
import com.umeng.analytics.MobclickAgent;

public class GuidanceShapingFragment extends Fragment implements
        GuidancePullToRefreshView.OnFooterRefreshListener {

    private ImageView fragment_guidance_iv, fragment_guidance_iv1;

    private static Context mContext;
    private ImageView imageView;
    private ScrollView scrollView;
    private GuidancePullToRefreshView pullToRefreshView;
    /**
     * Used for both onPageStart and onPageEnd, which keeps the analytics calls paired.
     */
    private final String mPageName = "Guidance";
    /**
     * The two ids go into the arguments bundle, which survives fragment recreation; res and res2
     * must name drawables.
     */
    public static GuidanceShapingFragment newInstance(Context context, int res,
                                                      int res2) {
        mContext = context;
        GuidanceShapingFragment fragment = new GuidanceShapingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("res", res);
        bundle.putInt("res2", res2);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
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
        View view = inflater.inflate(R.layout.fragment_guidance, container,
                false);
        fragment_guidance_iv = (ImageView) view
                .findViewById(R.id.fragment_guidance_iv);
        fragment_guidance_iv1 = (ImageView) view
                .findViewById(R.id.fragment_guidance_iv1);
        // Reads the ids back from the arguments, which exist only when the fragment came from
        // newInstance.
        fragment_guidance_iv.setImageResource(getArguments().getInt("res"));
        fragment_guidance_iv1.setImageResource(getArguments().getInt("res2"));
        // Hidden until the first pull; its visibility decides what the next pull does.
        imageView = (ImageView) view.findViewById(R.id.tv111);
        scrollView = (ScrollView) view.findViewById(R.id.sc1);
        pullToRefreshView = (GuidancePullToRefreshView) view
                .findViewById(R.id.guidance_pull_refresh_view);
        // From here on, footer pulls on this view call onFooterRefresh.
        pullToRefreshView.setOnFooterRefreshListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens the timeline with the guidance state as the type extra and finishes the host activity,
     * the same hand-off as the second pull.
     */
    public void upDate() {
        Intent intent = new Intent(GuidanceShapingFragment.this.getActivity(),
                TimeLineActivity.class);
        intent.putExtra("type", GuidanceActivity.guidance_state);
        GuidanceShapingFragment.this.getActivity().startActivity(intent);
        GuidanceShapingFragment.this.getActivity().finish();
    }

    @Override
    public void onFooterRefresh(GuidancePullToRefreshView view) {
        // The delay runs the body on the UI thread 100 ms after the pull.
        pullToRefreshView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // First pull reveals the hidden image, the next one moves on to the timeline.
                if (imageView.getVisibility() != View.VISIBLE) {
                    imageView.setVisibility(View.VISIBLE);
                    // The refresh is marked complete before the scroll so the footer is reset
                    // first.
                    pullToRefreshView.onFooterRefreshComplete();
                    // Posting lets layout account for the now-visible image before fullScroll
                    // moves to the bottom.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView
                                    .fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {
                    // The footer is reset before leaving; finish then removes the host activity so
                    // back skips it.
                    pullToRefreshView.onFooterRefreshComplete();
                    Intent i = new Intent(GuidanceShapingFragment.this.getActivity(),
                            TimeLineActivity.class);
                    i.putExtra("type", GuidanceActivity.guidance_state);
                    GuidanceShapingFragment.this.getActivity().startActivity(i);
                    GuidanceShapingFragment.this.getActivity().finish();
                }
            }
        }, 100);


    }
}
