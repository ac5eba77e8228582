/*
 * Wraps one SharedPreferences file in a process-wide singleton, with a typed getter and setter for
 * each setting the flash services and screens use. The selected app list is stored as one JSON
 * string through Gson. Every setter commits at once on the calling thread. Getters return fixed
 * defaults when nothing has been saved yet.
 */
package com.zalnozo.flashalert.ultis;

import static com.zalnozo.flashalert.ultis.SharePreferenceConstant.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnozo.flashalert.datamodel.ApplicationInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SharePreferenceUtils {
	private Context mContext;
	private SharedPreferences pre;
	private SharedPreferences.Editor editor;
	/**
	 * Created on the first getInstance call, keeping the Context passed then. Later calls ignore
	 * their Context argument.
	 */
	private static SharePreferenceUtils instance;

	private SharePreferenceUtils(Context context) {
		this.mContext = context;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// MODE_MULTI_PROCESS on API 11 and above, so another process reading the same file can
			// pick up changes.
			pre = mContext.getSharedPreferences(KEY_DATA, Context.MODE_MULTI_PROCESS);
		} else {
			pre = mContext.getSharedPreferences(KEY_DATA, Context.MODE_PRIVATE);
		}
		// One editor is made here and reused by every setter.
		editor = pre.edit();
	}
	
	public static SharePreferenceUtils getInstance(Context context) {
		if (instance == null) {
			instance = new SharePreferenceUtils(context);
		}
		return instance;
	}

	public void saveAppList(ArrayList<ApplicationInfo> applicationInfos) {
		//convert to json
		Gson gson = new Gson();
		// Replaces the whole stored list with the JSON of the list given; nothing is merged.
		String json = gson.toJson(applicationInfos);
		editor.putString(KEY_APPS_LIST, json);
		editor.commit();
	}

	public ArrayList<ApplicationInfo> getAppList() {
		ArrayList<ApplicationInfo> applicationInfos = new ArrayList<>();
		Type type = new TypeToken<ArrayList<ApplicationInfo>>() {}.getType();
		// With no saved value, the empty list made above is returned, never null.
		String json = pre.getString(KEY_APPS_LIST, null);
		if(json != null) {
			// The TypeToken gives Gson the generic element type, so the items come back as
			// ApplicationInfo and not as maps.
			applicationInfos = new Gson().fromJson(json, type);
		}
		return applicationInfos;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return pre.getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean b) {
		editor.putBoolean(key, b);
		editor.commit();
	}

	public void setFlashOnOff(boolean key) {
		Log.d("TEST", "set on off: " + key);
		editor.putBoolean(KEY_FLASH_ALERT, key);
		editor.commit();
	}

	public boolean isFlashOnOff() {
		// The flash defaults to on until the user turns it off.
		return pre.getBoolean(KEY_FLASH_ALERT, true);
	}
	
	public boolean isCall() {
		return pre.getBoolean(KEY_CALL, true);
	}

	public void setCall(boolean isCall) {
		editor.putBoolean(KEY_CALL, isCall);
		editor.commit();
	}
	
	public boolean isSMS() {
		return pre.getBoolean(KEY_SMS, true);
	}

	public void setSMS(boolean isSMS) {
		editor.putBoolean(KEY_SMS, isSMS);
		editor.commit();
	}
	
	public boolean isNormalMode() {
		// All three ringer-mode settings default to true, so a fresh install flashes in every
		// mode.
		return pre.getBoolean(KEY_NORMAL_MODE, true);
	}

	public void setNormalMode(boolean isNormal) {
		editor.putBoolean(KEY_NORMAL_MODE, isNormal);
		editor.commit();
	}
	
	public boolean isVibrateMode() {
		return pre.getBoolean(KEY_VIBRATE_MODE, true);
	}
	
	public void setVibrateMode(boolean isVibrate) {
		editor.putBoolean(KEY_VIBRATE_MODE, isVibrate);
		editor.commit();
	}

	public boolean isSilentMode() {
		return pre.getBoolean(KEY_SILENT_MODE, true);
	}

	public void setSilentMode(boolean isSilent) {
		editor.putBoolean(KEY_SILENT_MODE, isSilent);
		editor.commit();
	}

	public int getCallOnLength() {
		// All four pattern lengths default to 500.
		return pre.getInt(KEY_CALL_ON_LENGTH, 500);
	}
	
	public void setCallOnLength(int callOnLength) {
		editor.putInt(KEY_CALL_ON_LENGTH, callOnLength);
		editor.commit();
	}

	public int getCallOffLength() {
		return pre.getInt(KEY_CALL_OFF_LENGTH, 500);
	}
	
	public void setCallOffLength(int callOffLength) {
		editor.putInt(KEY_CALL_OFF_LENGTH, callOffLength);
		editor.commit();
	}

	public int getSMSOnLength() {
		return pre.getInt(KEY_SMS_ON_LENGTH, 500);
	}
	
	public void setSMSOnLength(int smsOnLength) {
		editor.putInt(KEY_SMS_ON_LENGTH, smsOnLength);
		editor.commit();
	}

	public int getSMSOffLength() {
		return pre.getInt(KEY_SMS_OFF_LENGTH, 500);
	}
	
	public void setSMSOffLength(int smsOffLength) {
		editor.putInt(KEY_SMS_OFF_LENGTH, smsOffLength);
		editor.commit();
	}

	public int getTimes() {
		// The pattern repeats 3 times by default.
		return pre.getInt(KEY_TIME, 3);
	}
	
	public void setTimes(int times) {
		editor.putInt(KEY_TIME, times);
		editor.commit();
	}
	
	public int getBattery() {
		// A default of 0 lets any battery level above 0 pass the services' check.
		return pre.getInt(KEY_BATTERY, 0);
	}
	
	public void setBattery(int battery) {
		editor.putInt(KEY_BATTERY, battery);
		editor.commit();
	}

	public boolean isDNDOnOff() {
		// Do-not-disturb is off by default. Both times default to 0, which makes an empty window
		// in the services' check.
		return pre.getBoolean(KEY_DND, false);
	}

	public void setDNDOnOff(boolean isDNDOnOff) {
		editor.putBoolean(KEY_DND, isDNDOnOff);
		editor.commit();
	}

	public int getDNDStartTime() {
		return pre.getInt(KEY_DND_START, 0);
	}

	public void setDNDStartTime(int startTime) {
		editor.putInt(KEY_DND_START, startTime);
		editor.commit();
	}

	public int getDNDStopTime() {
		return pre.getInt(KEY_DND_STOP, 0);
	}

	public void setDNDStopTime(int stopTime) {
		editor.putInt(KEY_DND_STOP, stopTime);
		editor.commit();
	}

	public void setFlashModule(int index) {
		editor.putInt(FLASH_MODULE_KEY, index);
		editor.commit();
	}

	public int getFlashModule() {
		// The flash module index defaults to 0.
		return pre.getInt(FLASH_MODULE_KEY,0);
	}

}
