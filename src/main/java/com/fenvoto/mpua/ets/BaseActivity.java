/*
 * Base for the screens of this package: onCreate locks portrait orientation, registers the
 * activity with ActivityCollector (removed again in onDestroy), then runs the four subclass hooks
 * in a fixed order.
 */
package com.fenvoto.mpua.ets;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {
	
	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //强制为竖屏
  		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mContext = this;
        ActivityCollector.addActivity(this);
		try {
			// Order matters: the layout comes first so initViews can find views, then listeners,
			// then initData once views are bound. An exception in any hook skips the rest and
			// shows as a toast without its "java.lang.Exception:" prefix.
			setContentView();
			
			initViews();
			
			initListeners();
			
			initData();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, e.toString().replaceAll("java.lang.Exception:", "").trim(), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }

	public abstract void setContentView();
	
	public abstract void initViews();
	
	public abstract void initData();
	
	public abstract void initListeners();
	
}
