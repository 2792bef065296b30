/*
 * Main screen showing the content layout over a black sliding side menu. On creation it registers
 * itself with xxhhApp, reads the config the splash screen stored there and offers an update when
 * that config names a newer version. Back presses go first to the newest listener held by xxhhApp.
 * With none, a first press only warns and a second press within the window finishes the activity.
 * Portrait is forced on configuration changes while orientation catching is on.
 */
package com.rensavan.joke.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.widget.Toast;

import cn.uue.AdView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;
import com.rensavan.joke.R;
import com.rensavan.joke.base.ComFunc;
import com.rensavan.joke.intf.IOnBackPressListener;

public class RootActivity extends SlidingFragmentActivity{
	private static final String TAG = "RootActiivty:";
	private xxhhApp app;
	private boolean isCaughtOrient;
	/**
	 * True for the 3 seconds after a warned back press, during which another press exits.
	 */
	private boolean exitMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_root);
		setBehindContentView(R.layout.menu);
		SlidingMenu menu = getSlidingMenu();
		menu.setBackgroundColor(Color.BLACK);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// The content stays 80dp visible at the edge while the menu is open.
		menu.setBehindOffset(ComFunc.dpToPx(80, this));
		menu.setShadowDrawable(R.drawable.switch_on);
		menu.setFadeEnabled(false);
		menu.getMenu().setBackgroundColor(Color.BLACK);
		
		
		isCaughtOrient = true;
		exitMode = false;
		
		app = (xxhhApp) getApplicationContext();
		app.setRootActivity(this);
		// StartActivity put this config into the app before starting this screen; the comparison
		// below goes character by character, so "2.1" beats "2.0" because '1' sorts after '0'.
		String verConfig = app.mConfigInfo.version;
		Log.v(TAG,"version:"+verConfig+"    AppVer:"+ ComFunc.getAppVer(this, verConfig));
		// offer an update when the configured version is newer than the installed one
		if (verConfig.compareToIgnoreCase(ComFunc.getAppVer(this, verConfig)) > 0)
			showUpVerDialog();
		new AdView(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if (isCaughtOrient)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override 
	protected void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
		final IOnBackPressListener listener;
		// Listeners are kept newest first, so only the most recently added one gets the press.
		if ((listener = app.getFirstBackPressListener()) == null){
			// a second press within 3 seconds exits
			if (!exitMode){
				Toast.makeText(getApplication(), R.string.ask_for_exit, Toast.LENGTH_SHORT).show();
				exitMode=true;
				// The Handler binds to the main looper, so the reset runs on the UI thread
				// alongside the presses that read exitMode.
				Handler h = new Handler();
				h.postDelayed(new Runnable(){
					@Override
					public void run() {
						exitMode = false;	
					}
					
				}, 3000);
			}else
				super.onBackPressed();
		}else{
			listener.onBackPress();
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Turning this off leaves the current requested orientation in place; only later configuration
	 * changes stop forcing portrait.
	 */
	public void setCaughtOrient(boolean b){
		isCaughtOrient = b;
		if (isCaughtOrient)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private void showUpVerDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.new_version);
        builder.setMessage(R.string.update_message);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }});
        // Confirming opens the config's update link with whatever app handles a view intent;
        // cancelling lets the dialog return the next time this activity is created.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
 
            public void onClick(DialogInterface dialog, int which) {
 
            	Intent openBro = new Intent(
    					Intent.ACTION_VIEW,Uri.parse(app.mConfigInfo.vurl));
    			startActivity(openBro);
            }
        });
        builder.show();
	}
	/**
	 * The menu key toggles the side menu; returning false keeps the system options menu from
	 * showing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		SlidingMenu m = getSlidingMenu();
		if (m.isMenuShowing())
			m.showContent();
		else
			m.showMenu();
		return false;
	}	
}
