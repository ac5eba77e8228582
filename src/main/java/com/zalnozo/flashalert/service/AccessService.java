/*
 * Flashes the camera light when a notification comes from a package the user picked, using
 * accessibility events to see notifications. onServiceConnected must run first: it loads the
 * preferences helper and the static app list that onAccessibilityEvent reads. For each event whose
 * package is in the list, the handler checks four things in order: the setting for the current
 * ringer mode, the do-not-disturb window, the flash switch, and the battery threshold. If all
 * pass, it starts a FlashManager on a new thread. Screens can edit the shared list through
 * addAppList and removeAppList, and they can read isActive or isAccessibilitySettingsOn to tell
 * whether the service is running or enabled.
 */
package com.zalnozo.flashalert.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.zalnozo.flashalert.alert.FlashManager;
import com.zalnozo.flashalert.datamodel.ApplicationInfo;
import com.zalnozo.flashalert.datamodel.ApplicationInfoToShow;
import com.zalnozo.flashalert.ultis.Logcat;
import com.zalnozo.flashalert.ultis.SharePreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class AccessService extends AccessibilityService{

    private final static String TAG = "TEST";
    /**
     * Set true on connect and on every notification event; set false on unbind and destroy.
     * Because it is static, screens can read it through isActive().
     */
    private static boolean isActive = false;
    /**
     * One configuration object, filled in and applied once in onServiceConnected.
     */
    private final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
    private AudioManager am;

    public static boolean isActive() {
        return isActive;
    }

    private FlashManager flashManager;

    private SharePreferenceUtils sharePreferenceUtils;
    /**
     * Static and shared with callers of addAppList and removeAppList. It stays null until
     * onServiceConnected loads it from preferences.
     */
    public static ArrayList<ApplicationInfo> appList;

    /**
     * Does nothing before the service has connected. Changes here stay in memory and are not saved
     * to preferences.
     */
    public static void addAppList(ApplicationInfoToShow applicationInfoToShow) {
        if(appList == null) return;

        appList.add(applicationInfoToShow.toApplicationInfo());
        Logcat.v("Add applist: " + appList.size());
    }

    public static void removeAppList(ApplicationInfoToShow applicationInfoToShow) {
        if(appList == null) return;

        // ArrayList.remove drops the first element that equals the converted entry by
        // ApplicationInfo.equals; if none matches, the list is unchanged.
        appList.remove(applicationInfoToShow.toApplicationInfo());

    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        final int eventType = event.getEventType();

        // onServiceConnected limits the delivered events to this type, so other types fall through
        // without effect.
        if (eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {

            String packageName = (String) event.getPackageName();

            // The flag is set even for events that are ignored below.
            isActive = true;

            final Parcelable parcelable = event.getParcelableData();
            try {
                // Events of this type whose payload is not a Notification are ignored.
                if (!(parcelable instanceof Notification)) {
                    return;
                }

                Log.d(TAG, "Access from " + packageName);

                // Every entry whose package matches runs the full check, so a package listed twice
                // starts two flash threads.
                for (ApplicationInfo applicationInfo : appList) {
                    if(packageName.equals(applicationInfo.getPackageName())) {
                        am = (AudioManager) getSystemService(AUDIO_SERVICE);
                        boolean isRing = false;
                        // Each ringer mode maps to its own preference. Any other mode leaves
                        // isRing false and no flash follows.
                        switch (am.getRingerMode()) {
                            case AudioManager.RINGER_MODE_SILENT:
                                isRing = sharePreferenceUtils.isSilentMode();
                                break;
                            case AudioManager.RINGER_MODE_VIBRATE:
                                isRing = sharePreferenceUtils.isVibrateMode();
                                break;
                            case AudioManager.RINGER_MODE_NORMAL:
                                isRing = sharePreferenceUtils.isNormalMode();
                                break;
                        }
                        //skip while inside the do-not-disturb window (times as HHMM, may wrap past midnight)
                        Calendar calendar = Calendar.getInstance();
                        int h = calendar.get(Calendar.HOUR_OF_DAY);
                        int m = calendar.get(Calendar.MINUTE);
                        // Encodes the clock as HHMM, for example 21:05 becomes 2105, the same form
                        // the stored start and stop times use.
                        int time = h * 100 + m;
                        int start = sharePreferenceUtils.getDNDStartTime();
                        int end = sharePreferenceUtils.getDNDStopTime();
                        // A window that crosses midnight, such as start 2200 and stop 600, moves
                        // its end to the next day: 600 becomes 3000.
                        if (end < start) {
                            end = end + 2400;
                        }
                        // Times before the start move into the next day too. At 01:30, 130 becomes
                        // 2530, which is inside [2200, 3000) and returns early. At 12:00, 1200
                        // becomes 3600, which is past the end, so the flash goes ahead.
                        if (time < start) {
                            time = time + 2400;
                        }
                        // This return leaves the whole handler, so no later matching entry is
                        // tried either. With both times at the default 0, the window is empty.
                        if (sharePreferenceUtils.isDNDOnOff() && time >= start && time < end) {
                            return;
                        }
                        if (isRing) {
                            if(sharePreferenceUtils.isFlashOnOff()) {
                                int level = getBatteryLevel(this);
                                // A strict comparison: at the default threshold of 0, any reading
                                // of 1 or more passes.
                                if(level > sharePreferenceUtils.getBattery()) {
                                    // Uses the SMS on/off lengths and repeat count from
                                    // preferences. The Runnable runs on its own thread so the
                                    // event callback returns without waiting for the flash
                                    // sequence.
                                    flashManager = FlashManager.getInstance(this,
                                            sharePreferenceUtils.getSMSOnLength(),
                                            sharePreferenceUtils.getSMSOffLength(),
                                            sharePreferenceUtils.getTimes(), false);
                                    new Thread(flashManager).start();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public int getBatteryLevel(Context c) {
        // Registering a null receiver for this sticky broadcast only returns the last battery
        // intent and registers nothing.
        Intent batteryIntent = c.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryIntent.getIntExtra("level", -1);
        int scale = batteryIntent.getIntExtra("scale", -1);

        Log.d(TAG, "Get battery " + level + " / " + scale);

        // If the extras are missing, it reports 50 so the threshold check can still decide.
        if (level == -1 || scale == -1) {
            return 50;
        }

        // Returns a percentage, for example level 45 with scale 100 gives 45, and level 3 with
        // scale 4 gives 75.
        return (int) (((float) level / (float) scale) * 100.0f);
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        isActive = false;
        return super.onUnbind(intent);
    }

    @Override
    protected void onServiceConnected() {
        // Loads the preferences helper and the app list before any event can reach
        // onAccessibilityEvent, which depends on both.
        isActive = true;
        sharePreferenceUtils = SharePreferenceUtils.getInstance(this);
        appList = sharePreferenceUtils.getAppList();

        // Setting the service info at runtime replaces what the system had, so only notification
        // state events arrive. They come at most once per 100 ms per event type.
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_HAPTIC;
        info.notificationTimeout = 100;

        this.setServiceInfo(info);

    }

    /**
     * True only if accessibility is on and the enabled-service list, split on ':', contains the
     * component name of this service, compared case-insensitively.
     */
    public static boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        boolean aps=false;
        try
        {
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v(TAG, "accessibilityEnabled = " + accessibilityEnabled);
        }
        catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }

        // Only the value 1 counts as enabled; a missing setting leaves it at 0.
        if (accessibilityEnabled == 1)
        {

            Log.v(TAG, "***ACCESSIBILIY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                splitter.setString(settingValue);
                // The flattened package/class form, the same form that entries in the
                // colon-separated setting use.
                String thisService = new ComponentName(mContext, AccessService.class).flattenToString();
                while (splitter.hasNext()) {
                    String accessabilityService = splitter.next();

                    Log.v(TAG, "-------------- > accessabilityService :: " + accessabilityService);
                    if (accessabilityService.equalsIgnoreCase(thisService))
                    {
                        Log.v(TAG, "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }

        }
        else
        {
            Log.v(TAG, "***ACCESSIBILIY IS DISABLED***");
        }

        return aps;
    }

    @Override
    public void onDestroy() {
        isActive = false;
        super.onDestroy();
    }
}
