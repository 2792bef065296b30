/*
 * Splash screen that loads the cached config, refreshes it from the server on a worker thread and
 * then moves on to RootActivity. The worker posts a close message timed no earlier than 3 seconds
 * after it starts. The main-thread handler stores the filled config in xxhhApp and finishes the
 * splash. On destroy the config is written back to the cache, so the next launch begins from the
 * last server values.
 */
package com.rensavan.joke.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rensavan.joke.R;
import com.rensavan.joke.api.RequestDataUtil;
import com.rensavan.joke.base.ComFunc;
import com.rensavan.joke.base.FileUtil;
import com.rensavan.joke.data.ConfigInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class StartActivity extends Activity {
	private static final int MSG_CLOSE_SPLASH_SCREEN = 0x0001000;
	private static final String CONFIG_URL = "http://config.example/android/config";
	private static final String CHANNEL_ID = "official-android";
	/**
	 * Cleared in onDestroy, so a close message arriving after the splash is gone finishes without
	 * starting RootActivity.
	 */
	private boolean mRunning;
	/**
	 * Set only once the handler has stored the fetched config in the app.
	 */
	private boolean mConfigTaken;
	private xxhhApp app;
	
	/**
	 * Created on the main thread with the activity, so messages from SetupThread are handled on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_CLOSE_SPLASH_SCREEN:
				app.mConfigInfo = (ConfigInfo) msg.obj;
				mConfigTaken = true;
				finishSelf();
				break;
			default:
				break;
			}
		}
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ImageView iv = new ImageView(this);
		iv.setBackgroundResource(R.drawable.start_bg);
		setContentView(iv,new ViewGroup.LayoutParams
				(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mRunning = true;
		app = (xxhhApp) getApplication();
		// The version parameter comes from the app's current config, which holds the default built
		// in xxhhApp until a splash has handed on its config.
		String url = null;
		url = String.format("%s?cellid=%s&channelid=%s&celltype=android&version=%s", 
    			CONFIG_URL, 
				app.getDeviceUuid(), 
				CHANNEL_ID, ComFunc.getAppVer(app,app.mConfigInfo.version));
		try {
			// the cached config is stored under the encoded config url
			ConfigInfo info = (ConfigInfo) FileUtil.readObjFromFile
			(this,URLEncoder.encode(CONFIG_URL,"UTF-8"));
			if (info == null)
				info = new ConfigInfo();
			Log.v("StartActivity","url:"+url);
			// The token is the device id without dashes, the same form xxhhApp registers as its
			// push alias.
			new SetupThread(url, info, app.getDeviceUuid().replaceAll("-", "")).start();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		ConfigInfo info = app.mConfigInfo;
		try {
			// before the splash hands on its config, the app holds only the default one
			if (mConfigTaken)
				FileUtil.writeObjToFile(this, info, 
					URLEncoder.encode(CONFIG_URL,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mRunning = false;
	}
	
	private void finishSelf(){
		if (mRunning){
			Intent intent = new Intent(StartActivity.this, RootActivity.class);
			startActivity(intent);
		}
		finish();
	}
	
	private class SetupThread extends Thread{
		private String url;
		private ConfigInfo info;
		private String token;
		
		public SetupThread(String url,ConfigInfo info,String s){
			this.url = url;
			this.info = info;
			this.token = s;
		}
		
		@Override
		public void run() {
			
			// the splash screen stays for at least 3 seconds
		    long minTimeMillis = SystemClock.uptimeMillis() + 3000;
		    // The target time is in uptime because sendMessageAtTime uses that base. Starting at
		    // 10000, a 1-second request still waits until 13000, while a 5-second request posts at
		    // 15000 with a past time and runs at once.
		    Message msg = mHandler.obtainMessage(MSG_CLOSE_SPLASH_SCREEN,info);
		    
			RequestDataUtil.requestConfig(url, info);
			// the config is handed on only once it is filled
		    mHandler.sendMessageAtTime(msg, minTimeMillis);
			
			Log.v("StartActivity","version:"+info.version);
			
		    // The startup report runs after the close message is queued, so its request never
		    // holds back the splash.
		    HashMap<String,Object> postSet = new HashMap<String, Object>();
		    postSet.put("devicetoken", token);
		    postSet.put("type", "android");
		    RequestDataUtil.requestResultMessage(info.appstart,
		    		null,postSet);
			
			if (mHandler.hasMessages(MSG_CLOSE_SPLASH_SCREEN, msg)) {
		        mHandler.removeMessages(MSG_CLOSE_SPLASH_SCREEN);
		        msg.obj = info;
		        mHandler.sendMessageAtTime(msg, minTimeMillis);
		    }
		}
	}
}
