/*
 * Reacts to phone state broadcasts by registering a call state listener. When the phone rings and
 * the settings allow it, the listener starts a FlashManager run on its own thread, and it stops
 * the run when the call is answered or ends. Each broadcast stores the context, audio manager,
 * preferences and battery level in the receiver's fields, and the inner listener reads them later
 * when the call state changes. Ringing flashes only if the current ringer mode is enabled, the
 * time is outside an active do-not-disturb window, flash and call alerts are on, and battery is
 * above the threshold.
 */
package com.zalnozo.flashalert.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalnozo.flashalert.alert.FlashManager;
import com.zalnozo.flashalert.ultis.Logcat;
import com.zalnozo.flashalert.ultis.SharePreferenceUtils;

import java.util.Calendar;

public class CallEvent extends BroadcastReceiver {
	public static final String  TAG    = "Broadcast_Headset";

	private Context             mContext;
	private SharePreferenceUtils sharePreferenceUtils;
	private FlashManager        flashManager;

	private AudioManager        am;
	/**
	 * Battery percent is sampled when the broadcast arrives, not when the phone starts ringing.
	 */
	private int mBattery;
	/** The listener of the latest broadcast; each broadcast replaces the one before. */
	private static PhoneStateListener phoneStateListener;

	@Override
	public void onReceive(final Context context, Intent intent) {
		sharePreferenceUtils = SharePreferenceUtils.getInstance(context);
		mContext = context;
		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			mBattery = getBatteryLevel(context);
			Log.d("TEST", "PHONE batery: " + mBattery + " " + sharePreferenceUtils.getBattery());
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Each phone state broadcast registers a new listener in place of the last one.
			if (phoneStateListener != null) {
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
			phoneStateListener = new MyPhoneStateListener();
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	/**
	 * Passing a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent without
	 * registering anything. Level 45 of scale 100 gives 45, and if either extra is missing the
	 * method returns 50.
	 */
	public int getBatteryLevel(Context context) {
		Intent intent = context.getApplicationContext().registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int level = intent.getIntExtra("level", -1);
		int scale = intent.getIntExtra("scale", -1);
		Log.d("TEST", "Get battery " + level + " / " + scale);
		if ((level == -1) || (scale == -1)) {
			return 50;
		}
		return (int)(((float) level / (float) scale) * 100.0f);
	}

	private class MyPhoneStateListener extends PhoneStateListener {
		public void onCallStateChanged(int state, String incomingNumber) {
			// Starts true, but only the ringing branch reads it, after the switch has set it. An
			// unknown ringer mode sets it to false.
			boolean ringerMode = true;
			// Only true when the phone rings in normal mode and that mode is enabled
			boolean normalMode = false;
			switch (state) {
				case TelephonyManager.CALL_STATE_RINGING :
					switch (am.getRingerMode()) {
						case AudioManager.RINGER_MODE_NORMAL :
							Logcat.v("Phone normal mode");
							ringerMode = sharePreferenceUtils.isNormalMode();
							normalMode = ringerMode;
							break;
						case AudioManager.RINGER_MODE_SILENT :
							Logcat.v("Phone slient mode");
							ringerMode = sharePreferenceUtils.isSilentMode();
							break;

						case AudioManager.RINGER_MODE_VIBRATE :
							Logcat.v("Phone vibrate mode");
							ringerMode = sharePreferenceUtils.isVibrateMode();
							break;
						default :
							ringerMode = false;
					}
					Calendar c = Calendar.getInstance();
					// The time becomes an HHMM number, e.g. 22:30 becomes 2230.
					int now = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
					int dndStartTime = sharePreferenceUtils.getDNDStartTime();
					int dndStopTime = sharePreferenceUtils.getDNDStopTime();
					// A window that crosses midnight, such as 2200 to 600, gets its end moved to
					// 3000, and a time before the start moves a day ahead, so 01:30 becomes 2530
					// and falls inside. For a same-day window of 900 to 1700, 08:00 becomes 3200
					// and falls outside.
					if (dndStopTime < dndStartTime) {
						dndStopTime += 2400;
					}

					if (now < dndStartTime) {
						now = now + 2400;
					}

					if (!(sharePreferenceUtils.isDNDOnOff() && (now >= dndStartTime) && (now < dndStopTime))) {
						if (sharePreferenceUtils.isFlashOnOff() && sharePreferenceUtils.isCall() && ringerMode
							&& (mBattery > sharePreferenceUtils.getBattery())) {
							startSceenOffService();

							// Uses the call on and off lengths. The count argument is 0 here,
							// while the SMS receiver passes its stored repeat count, and
							// normalMode is passed through.
							flashManager = FlashManager.getInstance(mContext, sharePreferenceUtils.getCallOnLength(),
								sharePreferenceUtils.getCallOffLength(), 0, normalMode);
							new Thread(flashManager).start();

						}
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK :
					Log.e("TEST", "CALL_STATE_OFFHOOK " + (flashManager != null));
					// Answering stops the run only if it is running, while going idle below calls
					// stop unconditionally.
					if (FlashManager.getInstance(mContext).isRunning()) {
						FlashManager.getInstance(mContext).stop();
						stopSceenOffService();
					}

					break;
				case TelephonyManager.CALL_STATE_IDLE :
					Log.e("TEST", "CALL_STATE_IDLE " + (flashManager != null));
					FlashManager.getInstance(mContext).stop();
					stopSceenOffService();
					break;
			}
		}
	}

	private void startSceenOffService() {
	}

	private void stopSceenOffService() {
	}

}
