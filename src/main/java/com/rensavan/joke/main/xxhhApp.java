/*
 * Application object holding state shared across screens: the current config, image loader,
 * database helper, location helper, current user and a device id. It keeps two listener stacks,
 * for image resources and for back presses, and asks the newest listener first. On first launch it
 * derives the device id from phone and Android identifiers and stores it. It then registers that
 * id as the push alias on every launch until one registration succeeds.
 */
package com.rensavan.joke.main;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.rensavan.joke.base.DataBaseUtil;
import com.rensavan.joke.base.ImageLoader;
import com.rensavan.joke.base.LocUtil;
import com.rensavan.joke.base.SharedPrefUtil;
import com.rensavan.joke.data.ConfigInfo;
import com.rensavan.joke.data.UserInfo;
import com.rensavan.joke.intf.IOnBackPressListener;
import com.rensavan.joke.intf.IResLoadedListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

public class xxhhApp extends Application implements ImageLoader.ResourceCallBack{
	/**
	 * Set by RootActivity when it is created.
	 */
	public RootActivity rootActivity;
	/**
	 * Starts as a default config and is replaced by the one StartActivity fetches.
	 */
	public ConfigInfo mConfigInfo;
	private LinkedList<IResLoadedListener> resLoadedContainer = new LinkedList<IResLoadedListener>();
	private LinkedList<IOnBackPressListener> backPressContainer = new LinkedList<IOnBackPressListener>();
	private ImageLoader imageLoader;
	private DataBaseUtil dbUtil;
	private LocUtil locUtil;
	private UserInfo user;
	private String deviceId;
	
	@Override
	public void onCreate(){
		super.onCreate();
		mConfigInfo = new ConfigInfo();
		imageLoader = new ImageLoader(this, this);
		user = new UserInfo();
		dbUtil = new DataBaseUtil(getApplicationContext());
		locUtil = new LocUtil(this);
		locUtil.setLocationOption();
		locUtil.setmVibrator((Vibrator)getSystemService(VIBRATOR_SERVICE));

		// Mode 0 is private access; these preferences hold the init, device_id and submitid
		// entries.
		final SharedPreferences pref = getSharedPreferences("com.rensavan.joke_preferences", 0);
		
		// the device id is generated once and then kept in the preferences
		if (!pref.getBoolean("init", false)){
			SharedPreferences.Editor editor = pref.edit();
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);                  

			// These sources can return null, for example without a SIM, so each falls back to an
			// empty string before hashing.
			String tmDevice = "", tmSerial = "", androidId = "";
			tmDevice = tm.getDeviceId();
			tmSerial = tm.getSimSerialNumber();
			androidId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
			if (tmSerial == null)
				tmSerial = "";
			if (tmDevice == null)
				tmDevice = "";
			if (androidId == null)
				androidId = "";
			// The high half holds the android id hash. The low half packs the device hash above
			// the serial hash, which is masked so that a negative serial hash such as -1 adds
			// 0x00000000ffffffff instead of setting all 64 bits.
			UUID deviceUuid = new UUID((long)androidId.hashCode(), ((long)tmDevice.hashCode() << 32)| (tmSerial.hashCode() & 0xffffffffL));	
			deviceId = deviceUuid.toString();
			
			editor.putString("device_id", deviceId);
			editor.putBoolean("init", true);
			editor.commit();
		}else{
			deviceId = pref.getString("device_id", "");
		}
		
		JPushInterface.setDebugMode(true); 	
		JPushInterface.init(this);
		// The flag is set only when the callback reports code 0, so a failed registration is
		// retried on the next launch.
		if (!pref.getBoolean("submitid", false)){
			JPushInterface.setAlias(this, deviceId.replaceAll("-", ""), new TagAliasCallback() {

				@Override
				public void gotResult(int arg0, String arg1, Set<String> arg2) {
					if (arg0 == 0){
						pref.edit().putBoolean("submitid", true).commit();
					}
				}
			});
		}
		
	}
	
	@Override
	public void resourceChanged(ImageLoader.ImageSource s) {
		// With listener A added before B, B sees the source first and A is skipped if B returns
		// true.
		for (IResLoadedListener l : resLoadedContainer){
			if (l.catchToDispose(s))
				break;
		}
	}
	public ImageLoader getImageLoader(){
		return imageLoader;
	}
	public void addResLoadedListener(IResLoadedListener l){
		resLoadedContainer.addFirst(l);
	}
	public void removeResLoadedListener(IResLoadedListener l){
		resLoadedContainer.remove(l);
	}
	public IOnBackPressListener getFirstBackPressListener(){
		// Null when empty, which RootActivity reads as no listener and falls back to its own exit
		// handling.
		return backPressContainer.isEmpty() ? null : backPressContainer.getFirst();
	}
	public void addBackPressListener(IOnBackPressListener l){
		backPressContainer.addFirst(l);
	}
	public void removeBackPressListener(IOnBackPressListener l){
		backPressContainer.remove(l);
	}
	public LocUtil getLocUtil() {
		return locUtil;
	}
	public void setLocUtil(LocUtil locUtil) {
		this.locUtil = locUtil;
	}
	public RootActivity getRootActivity() {
		return rootActivity;
	}
	public void setRootActivity(RootActivity rootActivity) {
		this.rootActivity = rootActivity;
	}
	public void setUser(UserInfo user){
		boolean changed;
		// Compared before the replacement, so the database is reopened only on a real id change;
		// openDB runs after the assignment and so opens with the new user's id.
		changed = (this.user.getuId() != user.getuId());
		this.user = user;
		HashMap<String,Object> prefValue = new HashMap<String, Object>();
		prefValue.put("last_user_id", user.getuId());
		prefValue.put("last_user_icon", user.getuAvatarUrl());
		SharedPrefUtil.putMap(this, prefValue);
		if (changed)
			openDB();
	}
	
	public UserInfo getUserInfo(){
		return user;
	}
	
	public String getDeviceUuid(){
		return deviceId;
	}
	
	public void openDB(){
		dbUtil.open(user.getuId());
	}
	public void closeDB(){
		dbUtil.close();
	}
	public DataBaseUtil getDB(){
		return dbUtil;
	}
}
