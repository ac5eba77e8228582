/*
 * Keys and action strings shared by the preferences helper and other parts of the app. Changing a
 * key's string means values already saved under the old key are no longer read.
 */
package com.zalnozo.flashalert.ultis;

public class SharePreferenceConstant {
	//=====================ANOUNCING===========
	public static final String KEY_FINISH_SERVICE = "service_finish";
	//=========================================
	public final static String TAG = "MainActivity";
	//=======================SHAREPREFERENCE=====================

	public static final String KEY_FLASH_ALERT = "flash_alert";
	/**
	 * The name of the preferences file that SharePreferenceUtils opens.
	 */
	public static final String KEY_DATA = "data1";
	public static final String KEY_COUNT = "count";
	public static final String KEY_RATE = "rate_me";

	/**
	 * These keys hold the do-not-disturb switch and its start and stop times. The times are ints
	 * in HHMM form, such as 2230.
	 */
	public static final String KEY_DND = "dnd";
	public static final String KEY_DND_START = "dnd_start";
	public static final String KEY_DND_STOP = "dnd_stop";

	public static final String KEY_CALL = "call";
	public static final String KEY_SMS = "sms";
	public static final String KEY_SILENT_MODE = "silent";
	/**
	 * The stored string must stay exactly as written, or saved ringer-mode choices are lost.
	 */
	public static final String KEY_NORMAL_MODE = "nomal";
	public static final String KEY_VIBRATE_MODE = "vibrate";
	/**
	 * These keys store the on and off lengths for the call and SMS flash patterns, and the repeat
	 * count used by the notification services.
	 */
	public static final String KEY_CALL_ON_LENGTH = "call_on";
	public static final String KEY_CALL_OFF_LENGTH = "call_off";
	public static final String KEY_SMS_ON_LENGTH = "sms_on";
	public static final String KEY_SMS_OFF_LENGTH = "sms_off";
	public static final String KEY_TIME = "times";
	/**
	 * The minimum battery percentage; the services flash only when the level is strictly above it.
	 */
	public static final String KEY_BATTERY = "battery";

	//Notification
	public static final String KEY_APPS_LIST = "apps_list_2";

	/**
	 * The suffix on this key and the app list key means a change of key also drops values saved
	 * under the earlier one.
	 */
	public static final String FLASH_MODULE_KEY = "flash_module_2";

	//Broadcast message
	public final static String ACTION_CATCH_TOAST = "com.mytest.accessibility.CATCH_TOAST";
	/**
	 * Intent action and extra names for broadcasts that carry a message and the package it came
	 * from.
	 */
	public final static String ACTION_CATCH_NOTIFICATION = "com.mytest.accessibility.CATCH_NOTIFICATION";

	public final static String EXTRA_MESSAGE = "extra_message";
	public final static String EXTRA_PACKAGE = "extra_package";

}
