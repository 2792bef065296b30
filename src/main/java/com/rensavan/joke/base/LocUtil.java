/*
 * Listens to the system LocationManager, storing the latest longitude and latitude and writing
 * them into an optional TextView. LocClient starts and stops updates for this listener.
 * setLocationOption must run before start, because the provider is read only when updates are
 * requested. An optional Vibrator gives one short buzz on the first fix after each start.
 */
package com.rensavan.joke.base;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

/**
 * 定位：用系统的 LocationManager 取得经纬度，并显示在 mLocInfo 中
 */
public class LocUtil implements LocationListener {
	private static final long UPDATE_INTERVAL = 5000;

	private final LocationManager locationManager;
	private final LocClient mLocClient = new LocClient();
	/**
	 * Stays GPS when setLocationOption is not called or no provider matches.
	 */
	private String provider = LocationManager.GPS_PROVIDER;
	private Vibrator mVibrator;
	private TextView mLocInfo;
	private boolean located;
	private double longitude;
	private double latitude;

	/**
	 * 开始和停止定位
	 */
	public class LocClient {
		public void start() {
			located = false;
			// Updates come at most every 5000 ms, with no minimum distance. They are delivered on
			// the main looper, so the TextView can be set directly.
			locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, LocUtil.this,
					Looper.getMainLooper());
		}

		public void stop() {
			locationManager.removeUpdates(LocUtil.this);
		}
	}

	public LocUtil(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * 选用精度最高的定位方式
	 */
	public void setLocationOption() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// With enabledOnly false, the chosen provider may be one that is switched off.
		String best = locationManager.getBestProvider(criteria, false);
		if (best != null) {
			provider = best;
		}
	}

	public void setmVibrator(Vibrator vibrator) {
		mVibrator = vibrator;
	}

	public void setmLocInfo(TextView locInfo) {
		mLocInfo = locInfo;
	}

	public LocClient getmLocClient() {
		return mLocClient;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	/**
	 * 每次定位保存经纬度并显示；开始后第一次定位成功时振动提示
	 */
	@Override
	public void onLocationChanged(Location location) {
		longitude = location.getLongitude();
		latitude = location.getLatitude();
		if (mLocInfo != null) {
			// Five decimals, e.g. a longitude of 12.3456789 shows as 12.34568.
			mLocInfo.setText(String.format("经度 %.5f  纬度 %.5f", longitude, latitude));
		}
		if (!located && mVibrator != null) {
			mVibrator.vibrate(100);
		}
		located = true;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
