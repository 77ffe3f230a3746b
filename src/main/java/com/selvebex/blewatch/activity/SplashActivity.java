/*
 * Entry screen. When UiConfig says the intro is still due, it pages through four image fragments,
 * the last of type SPLASH_TYPE_LAST; otherwise it opens the login screen and closes. Back needs a
 * second press within two seconds to stop the BLE service and leave through ExitActivity.
 */
package com.selvebex.blewatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.selvebex.blewatch.R;
import com.selvebex.blewatch.service.BleService;
import com.selvebex.blewatch.settings.UiConfig;
import com.selvebex.blewatch.views.MyFragmentPagerAdapter;
import com.selvebex.blewatch.views.SplashFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class SplashActivity extends FragmentActivity{
	
	/**
	 * Time of the last back press that showed the exit toast; at 0 the first press always shows
	 * the toast.
	 */
	long exitTime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		// finish() does not end onCreate, so the pager below is still built before the screen
		// closes.
		if (!UiConfig.isFirstShowSplash()) {
			Intent intent = new Intent(SplashActivity.this, LoginMainActivity.class);
	    	startActivity(intent);
	    	finish();
		}
		ViewPager mViewPager = (ViewPager) findViewById(R.id.splash_viewpager);
		ArrayList<Fragment> fragmnets=new ArrayList<Fragment>();
		fragmnets.add(SplashFragment.newInstance(R.drawable.splash_1, SplashFragment.SPLASH_TYPE_NORMAL));
		fragmnets.add(SplashFragment.newInstance(R.drawable.splash_2, SplashFragment.SPLASH_TYPE_NORMAL));
		fragmnets.add(SplashFragment.newInstance(R.drawable.splash_3, SplashFragment.SPLASH_TYPE_NORMAL));
		fragmnets.add(SplashFragment.newInstance(R.drawable.splash_4_1, SplashFragment.SPLASH_TYPE_LAST));
		MyFragmentPagerAdapter adapter=new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmnets);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(0);
	}

	@Override
    public void onBackPressed() {
    	exitApp();
    }
	
	public void exitApp(){
		// Example: two presses 1.5 s apart exit; two presses 3 s apart show the toast again and
		// start a new two-second window.
		if((System.currentTimeMillis()-exitTime) > 2000){
            Toast.makeText(this, getString(R.string.exit_toast), Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
        	// The BLE service is stopped first, then ExitActivity starts in a new, cleared task so
        	// no earlier screens stay on the back stack.
        	stopService(new Intent(this, BleService.class));
        	Intent finishIntent = new Intent(SplashActivity.this, ExitActivity.class);
    		finishIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK); 
    		startActivity(finishIntent);
            finish();
        }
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

}
