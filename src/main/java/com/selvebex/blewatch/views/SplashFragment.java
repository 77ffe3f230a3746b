/*
 * One page of a splash sequence: it shows an image from its arguments, and on the last page it
 * shows a button that clears the first-launch flag and opens the login screen. newInstance stores
 * the image and page type in the arguments bundle, and onCreateView reads them back.
 */
package com.selvebex.blewatch.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.activity.LoginMainActivity;
import com.selvebex.blewatch.settings.UiConfig;

public class SplashFragment extends Fragment {

	public static int SPLASH_TYPE_NORMAL = 100001;
	public static int SPLASH_TYPE_LAST = 100002;

	/**
	 * res is the drawable resource shown in the image. type is SPLASH_TYPE_NORMAL or
	 * SPLASH_TYPE_LAST.
	 */
	public static SplashFragment newInstance(int res, int type) {
		SplashFragment newFragment = new SplashFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("res", res);
		bundle.putInt("type", type);
		// The values go through the arguments bundle rather than fields, so they are still there
		// when the system re-creates the fragment.
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int type = getArguments().getInt("type");
		View view = inflater.inflate(R.layout.splash_fragment, container, false);		
		RelativeLayout splash_rl = (RelativeLayout) view
				.findViewById(R.id.splash_rl);
		ImageButton splash_ib = (ImageButton) view
				.findViewById(R.id.splash_ib);
		ImageView splash_iv = (ImageView) view.findViewById(R.id.splash_iv);
		splash_iv.setImageResource(getArguments().getInt("res"));

		// A type matching neither constant keeps the layout's own background and button
		// visibility.
		if (type == SPLASH_TYPE_NORMAL) {
			splash_rl.setBackgroundResource(android.R.color.white);
			splash_ib.setVisibility(View.GONE);
		} else if (type == SPLASH_TYPE_LAST) {
			splash_rl.setBackgroundResource(R.drawable.splash_4_2);
			splash_ib.setVisibility(View.VISIBLE);
		}

		splash_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks the splash as shown through UiConfig before starting login.
				UiConfig.setFirstShowSplash(false);
				Intent intent = new Intent(getActivity(), LoginMainActivity.class);
				// NEW_TASK with CLEAR_TASK ends the current task, so Back from the login screen
				// does not return to the splash pages.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
		return view;
	}

}
