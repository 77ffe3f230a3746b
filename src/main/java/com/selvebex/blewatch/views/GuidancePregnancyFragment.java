/*
 * Shows a guidance page with two images, given as drawable resource ids, and moves on to the
 * timeline screen through a pull-up at the bottom. newInstance packs the ids into the arguments
 * bundle, which onCreateView reads back; the fragment then registers itself as the footer-refresh
 * listener. The first pull reveals a hidden image, and the second starts TimeLineActivity and
 * finishes the host. onResume and onPause report page start and end to the Umeng analytics agent.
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

public class GuidancePregnancyFragment extends Fragment implements
        GuidancePullToRefreshView.OnFooterRefreshListener {
    private ImageView fragment_guidance_iv, fragment_guidance_iv1;
    private static Context mContext;
    private ImageView imageView;
    private ScrollView scrollView;
    private GuidancePullToRefreshView pullToRefreshView;
    /**
     * onPageStart and onPageEnd both use this one name, so each start is paired with a matching
     * end.
     */
    private final String mPageName = "Guidance";
    /**
     * res and res2 must be drawable ids, because onCreateView passes them straight to
     * setImageResource.
     */
    public static GuidancePregnancyFragment newInstance(Context context, int res,
                                                        int res2) {
        mContext = context;
        GuidancePregnancyFragment fragment = new GuidancePregnancyFragment();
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
        // getArguments is non-null here only when the fragment was built through newInstance.
        fragment_guidance_iv.setImageResource(getArguments().getInt("res"));
        fragment_guidance_iv1.setImageResource(getArguments().getInt("res2"));
        // The image revealed by the first footer pull; its visibility decides which branch a pull
        // takes.
        imageView = (ImageView) view.findViewById(R.id.tv111);
        scrollView = (ScrollView) view.findViewById(R.id.sc1);
        pullToRefreshView = (GuidancePullToRefreshView) view
                .findViewById(R.id.guidance_pull_refresh_view);
        pullToRefreshView.setOnFooterRefreshListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does the same hand-off as the second pull: opens the timeline with the guidance state as its
     * type extra, then finishes the host activity so it leaves the back stack.
     */
    public void upDate() {
        Intent intent = new Intent(this.getActivity(), TimeLineActivity.class);
        intent.putExtra("type", GuidanceActivity.guidance_state);
        this.getActivity().startActivity(intent);
        this.getActivity().finish();
    }

    @Override
    public void onFooterRefresh(GuidancePullToRefreshView view) {
        // Runs 100 ms later on the UI thread, through the pull view's message queue.
        pullToRefreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // First pull reveals the hidden image, the next one moves on to the timeline.
                if (imageView.getVisibility() != View.VISIBLE) {
                    imageView.setVisibility(View.VISIBLE);
                    // Completing the refresh first lets the footer return to its idle state before
                    // the content changes.
                    pullToRefreshView.onFooterRefreshComplete();
                    // Posting defers fullScroll until the newly visible image has been laid out,
                    // so the scroll reaches the new bottom.
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            scrollView
                                    .fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else {
                    // Reset the footer before leaving, then launch the timeline and finish the
                    // host so back does not return here.
                    pullToRefreshView.onFooterRefreshComplete();
                    Intent intent = new Intent(
                            GuidancePregnancyFragment.this.getActivity(),
                            TimeLineActivity.class);
                    intent.putExtra("type",
                            GuidanceActivity.guidance_state);
                    GuidancePregnancyFragment.this.getActivity().startActivity(
                            intent);
                    GuidancePregnancyFragment.this.getActivity().finish();

                }
            }
        }, 100);

    }
}
