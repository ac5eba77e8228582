/*
 * Starts a FlashManager run on its own thread when an SMS_RECEIVED broadcast arrives, using the
 * stored SMS on length, off length and repeat count. The checks run in order: flash and SMS alerts
 * enabled, outside the do-not-disturb window, current ringer mode enabled, then battery above the
 * threshold. Any failing check ends with no flash.
 */
package com.zalnozo.flashalert.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.zalnozo.flashalert.alert.FlashManager;
import com.zalnozo.flashalert.ultis.SharePreferenceUtils;

import java.util.Calendar;

public class SMSEvent extends BroadcastReceiver {
	public static final String  TAG = "Broadcast_Headset";

	private SharePreferenceUtils sharePreferenceUtils;
	private FlashManager        flashManager;
	private int mBattery;

	@Override
	public void onReceive(Context context, Intent intent) {
		sharePreferenceUtils = SharePreferenceUtils.getInstance(context);
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			if (sharePreferenceUtils.isFlashOnOff() && sharePreferenceUtils.isSMS()) {
				Calendar c = Calendar.getInstance();
				int now = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
				int dndStartTime = sharePreferenceUtils.getDNDStartTime();
				int dndStopTime = sharePreferenceUtils.getDNDStopTime();
				// Uses the same HHMM overnight handling as the call receiver: a 2200 to 600 window
				// becomes 2200 to 3000, and 01:30 becomes 2530.
				if (dndStopTime < dndStartTime) {
					dndStopTime += 2400;
				}
				
				if (now < dndStartTime) {
					now = now + 2400;
				}
				
				// Returns before the battery is read, so a message during quiet hours does no
				// further work.
				if (sharePreferenceUtils.isDNDOnOff() && (now >= dndStartTime) && (now < dndStopTime)) {
					return;
				}
				mBattery = getBatteryLevel(context);
				// Starts false, so an unknown ringer mode never flashes.
				boolean ringerMode = false;
				switch (am.getRingerMode()) {
					case AudioManager.RINGER_MODE_NORMAL :
						ringerMode = sharePreferenceUtils.isNormalMode();
						if (ringerMode) {
							Log.d("TEST", "Normal");
						}
						break;
					case AudioManager.RINGER_MODE_SILENT :
						ringerMode = sharePreferenceUtils.isSilentMode();
						if (ringerMode) {
							Log.d("TEST", "Silent");
						}
						break;
					case AudioManager.RINGER_MODE_VIBRATE :
						ringerMode = sharePreferenceUtils.isVibrateMode();
						if (ringerMode) {
							Log.d("TEST", "Vibrate");
						}
						break;
					default :
				}
				
				if (ringerMode && (mBattery > sharePreferenceUtils.getBattery())) {
					Log.d("TEST", "Start Flash SMS");
					// Unlike the call path, the stored repeat count is passed here, and the last
					// argument is false.
					flashManager = FlashManager.getInstance(context, sharePreferenceUtils.getSMSOnLength(),
							sharePreferenceUtils.getSMSOffLength(), sharePreferenceUtils.getTimes(), false);
					new Thread(flashManager).start();
				}
			}
		}
	}

	/**
	 * Gives a percent from level and scale, e.g. 45 of 100 gives 45, and returns 50 when either
	 * extra is missing.
	 */
	public int getBatteryLevel(Context context) {
		Intent intent = context.getApplicationContext().registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int level = intent.getIntExtra("level", -1);
		int scale = intent.getIntExtra("scale", -1);
		Log.d("TEST", "Get battery "+level+" / "+scale);
		if ((level == -1) || (scale == -1)) {
			return 50;
		}
		return (int)(((float) level / (float) scale) * 100.0f);
	}

}
