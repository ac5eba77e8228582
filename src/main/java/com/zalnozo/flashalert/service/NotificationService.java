/*
 * Flashes the camera light for notifications from chosen packages, getting them through the
 * notification listener API; the checks match those in AccessService. onBind loads the static
 * preferences helper and app list that onNotificationPosted reads. Screens can edit the list
 * through addAppList and removeAppList while the listener is bound. The isActive flag follows
 * bind, rebind, unbind and destroy.
 */
package com.zalnozo.flashalert.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.zalnozo.flashalert.alert.FlashManager;
import com.zalnozo.flashalert.datamodel.ApplicationInfo;
import com.zalnozo.flashalert.datamodel.ApplicationInfoToShow;
import com.zalnozo.flashalert.ultis.Logcat;
import com.zalnozo.flashalert.ultis.SharePreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("NewApi") public class NotificationService extends NotificationListenerService {

	/**
	 * Static, and set only in onBind.
	 */
	private static SharePreferenceUtils pre;

	private static boolean isActive = false;

	private AudioManager am;

	private FlashManager flashManager;

	public static boolean isActive() {
		return isActive;
	}


	/**
	 * Null until onBind loads it from preferences. Edits made through addAppList and removeAppList
	 * stay in memory only.
	 */
	public static ArrayList<ApplicationInfo> appList;

	public static void addAppList(ApplicationInfoToShow applicationInfoToShow) {
		if(appList == null) return;

		appList.add(applicationInfoToShow.toApplicationInfo());
		Log.e("TEST","Add applist: " + appList.size());

	}

	public static void removeAppList(ApplicationInfoToShow applicationInfoToShow) {
		if(appList == null) return;
		// Removes the first element equal to the converted entry by ApplicationInfo.equals.
		appList.remove(applicationInfoToShow.toApplicationInfo());
		Log.e("TEST","Remove applist: " + appList.size());
	}
	
	@Override public void onNotificationRemoved(StatusBarNotification sbn) {
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		String packageName = sbn.getPackageName().toString();
		Log.d("TEST", "Noti from " + packageName);

		// Each matching entry runs the ringer, do-not-disturb, switch and battery checks, in the
		// order AccessService uses.
		for (ApplicationInfo applicationInfo : appList) {
			if(packageName.equals(applicationInfo.getPackageName())) {
				am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				boolean isRing = false;
				switch (am.getRingerMode()) {
					case AudioManager.RINGER_MODE_SILENT:
						isRing = pre.isSilentMode();
						break;
					case AudioManager.RINGER_MODE_VIBRATE:
						isRing = pre.isVibrateMode();
						break;
					case AudioManager.RINGER_MODE_NORMAL:
						isRing = pre.isNormalMode();
						break;
				}
				//skip while inside the do-not-disturb window (times as HHMM, may wrap past midnight)
				Calendar c = Calendar.getInstance();
				int h = c.get(Calendar.HOUR_OF_DAY);
				int m = c.get(Calendar.MINUTE);
				// HHMM form. A window crossing midnight (for example 2200 to 600) moves its end,
				// and an earlier clock, into the next day, as below.
				int time = h * 100 + m;
				int start = pre.getDNDStartTime();
				int end = pre.getDNDStopTime();
				if (end < start) {
					end = end + 2400;
				}
				if (time < start) {
					time = time + 2400;
				}
				// This exits the whole callback, so no further entry is tried.
				if (pre.isDNDOnOff() && time >= start && time < end) {
					return;
				}
				if (isRing) {
					if(pre.isFlashOnOff()) {
						int level = getBatteryLevel(this);
						if(level > pre.getBattery()) {
							flashManager = FlashManager.getInstance(this,
									pre.getSMSOnLength(),
									pre.getSMSOffLength(),
									pre.getTimes(), false);
							// Runs the flash sequence off the listener's callback thread.
							new Thread(flashManager).start();
						}
					}
				}
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		isActive = true;
		// Loads the helper and list on bind, ahead of the posted-notification callbacks that read
		// them.
		pre = SharePreferenceUtils.getInstance(this);
		appList = pre.getAppList();
		Logcat.v("Get app list onBind: " + appList.size());
		return super.onBind(intent);
	}
	
	/**
	 * Does not reload the list; the static one from the earlier bind stays in use.
	 */
	@Override public void onRebind(Intent intent) {
		isActive = true;
		super.onRebind(intent);
	}
	
	@Override public boolean onUnbind(Intent intent) {
		isActive = false;
		return super.onUnbind(intent);
	}

	@Override public void onDestroy() {
		isActive = false;
		super.onDestroy();
	}

	public int getBatteryLevel(Context c) {
		Intent batteryIntent = c.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int level = batteryIntent.getIntExtra("level", -1);
		int scale = batteryIntent.getIntExtra("scale", -1);

		Log.d("TEST", "Get battery " + level + " / " + scale);

		if (level == -1 || scale == -1) {
			return 50;
		}

		return (int) (((float) level / (float) scale) * 100.0f);
	}

}
