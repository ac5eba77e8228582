/*
 * Robolectric tests drive the four alert sources (a call-state change, an SMS broadcast, a posted
 * status-bar notification and an accessibility notification event) and check whether the camera
 * flash blinks. Each test starts from Phone's reset state with one camera, granted permissions,
 * normal ringer mode and an app list holding only PICKED. followsRules runs one shared set of
 * preference checks against whichever source it is given. The static FlashManager.instance carries
 * across alerts, and tearDown stops any blinking left running.
 */
package com.zalnozo.flashalert.service;

import static com.zalnozo.flashalert.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import com.zalnozo.flashalert.Phone;
import com.zalnozo.flashalert.alert.FlashManager;
import com.zalnozo.flashalert.datamodel.ApplicationInfo;
import com.zalnozo.flashalert.listener.CallEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** The four alert sources: a call, an SMS, a notification seen by either service. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	/**
	 * The only package in the saved app list, so its notifications should flash while "com.other"
	 * should not.
	 */
	private static final String PICKED = "com.chat";

	private ShadowTelephonyManager telephony;
	private AudioManager audio;

	@Before
	public void setUp() {
		Phone.reset();
		cameras(1);
		grant();
		telephony = shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
		audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// The first baseline check in followsRules runs under this mode.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		prefs().saveAppList(new ArrayList<>(Arrays.asList(new ApplicationInfo("Chat", PICKED))));
	}

	@After
	public void tearDown() {
		stopFlash();
	}

	/**
	 * Sets the call state with number "555", then calls idle() so the change is delivered before
	 * the caller checks anything.
	 */
	private void ring(int state) {
		telephony.setCallState(state, "555");
		idle();
	}

	/** Registers CallEvent's call-state listener in place of any earlier one. */
	private void phoneState() {
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
	}

	/**
	 * Going idle first makes the following RINGING a fresh transition, and clearing the static
	 * instance means any FlashManager seen afterwards came from this ring.
	 */
	private final Runnable call = () -> {
		ring(TelephonyManager.CALL_STATE_IDLE);
		FlashManager.instance = null;
		ring(TelephonyManager.CALL_STATE_RINGING);
	};

	/**
	 * Sends the SMS action with no extras.
	 */
	private final Runnable sms = () -> {
		app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		idle();
	};

	private NotificationService notificationService() {
		return Robolectric.buildService(NotificationService.class).create().bind().get();
	}

	private static StatusBarNotification posted(String packageName) {
		return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, new Notification(),
				Process.myUserHandle(), null, 0);
	}

	/**
	 * Building the service only runs onCreate, so onServiceConnected is called here by hand.
	 */
	private AccessService accessService() {
		AccessService service = Robolectric.buildService(AccessService.class).create().get();
		service.onServiceConnected();
		return service;
	}

	/**
	 * A null notification is passed in one test to check that an event without a Notification does
	 * not flash.
	 */
	private static AccessibilityEvent event(String packageName, Notification notification) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(packageName);
		event.setParcelableData(notification);
		return event;
	}

	@Test
	public void callBlinksWhileRingingUntilAnsweredOrIdle() {
		phoneState();
		// Two passes: the ringing ends once by answering (OFFHOOK) and once by hanging up (IDLE),
		// and the torch must be off after each.
		for (int end : new int[] {TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE}) {
			// Cleared so the count of three lights belongs to this pass only.
			lit.clear();
			ring(TelephonyManager.CALL_STATE_RINGING);
			await(() -> lit.size() >= 3);
			assertTrue(FlashManager.instance.isRunning());
			ring(end);
			await(() -> !blinking());
			assertFalse(torch("0"));
		}
	}

	@Test
	public void smsBlinksItsTimesWithTheSmsLengths() {
		// With times 2 and an on length of 300, exactly two lightings of camera "0" are expected,
		// after which blinking stops.
		prefs().setTimes(2);
		prefs().setSMSOnLength(300);
		sms.run();
		await(() -> lit.size() == 2 && !blinking());
		assertEquals(Arrays.asList("0", "0"), lit);
		assertEquals(300, FlashManager.instance.getTime_on());
		assertFalse(torch("0"));
	}

	@Test
	public void notificationFromPickedAppBlinks() {
		NotificationService service = notificationService();
		assertTrue(flashes(() -> service.onNotificationPosted(posted(PICKED))));
		// The notification alert repeats as many times as the saved times setting.
		assertEquals(prefs().getTimes(), FlashManager.instance.getRepeat());
		assertFalse(flashes(() -> service.onNotificationPosted(posted("com.other"))));
	}

	@Test
	public void accessibilityNotificationFromPickedAppBlinks() {
		AccessService service = accessService();
		assertTrue(flashes(() -> service.onAccessibilityEvent(event(PICKED, new Notification()))));
		assertFalse(flashes(() -> service.onAccessibilityEvent(event(PICKED, null))));
		assertFalse(flashes(() -> service.onAccessibilityEvent(event("com.other", new Notification()))));
	}

	/**
	 * Maps a ringer mode to its own switch; any mode other than normal or vibrate sets the silent
	 * switch.
	 */
	private void setMode(int mode, boolean on) {
		if (mode == AudioManager.RINGER_MODE_NORMAL) {
			prefs().setNormalMode(on);
		} else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
			prefs().setVibrateMode(on);
		} else {
			prefs().setSilentMode(on);
		}
	}

	/** Master switch, each ringer mode's switch, the battery floor and the do-not-disturb window. */
	private void followsRules(Runnable alert) {
		assertTrue(flashes(alert));
		prefs().setFlashOnOff(false);
		assertFalse(flashes(alert));
		prefs().setFlashOnOff(true);

		for (int mode : new int[] {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE,
				AudioManager.RINGER_MODE_SILENT}) {
			audio.setRingerMode(mode);
			setMode(mode, false);
			assertFalse("mode " + mode, flashes(alert));
			setMode(mode, true);
			assertTrue("mode " + mode, flashes(alert));
		}
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		// the battery (80 %) must be strictly above the floor
		prefs().setBattery(80);
		assertFalse(flashes(alert));
		prefs().setBattery(75);
		assertTrue(flashes(alert));

		// Times are hour * 100 + minute; with hour 14 the first window is 1200 to 1600, which
		// holds now, and the second, 1700 to 1900, does not.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		prefs().setDNDOnOff(true);
		dnd((hour + 22) % 24 * 100, (hour + 2) % 24 * 100);
		assertFalse("inside", flashes(alert));
		dnd((hour + 3) % 24 * 100, (hour + 5) % 24 * 100);
		assertTrue("outside", flashes(alert));
		// from half past (hour + 2) round midnight to (hour + 2) o'clock
		dnd((hour + 2) % 24 * 100 + 30, (hour + 2) % 24 * 100);
		assertFalse("past midnight", flashes(alert));
		prefs().setDNDOnOff(false);
		assertTrue("switched off", flashes(alert));
	}

	private static void dnd(int start, int stop) {
		prefs().setDNDStartTime(start);
		prefs().setDNDStopTime(stop);
	}

	@Test
	public void callFollowsRulesAndCallSwitch() {
		// Registers CallEvent's listener before any call is simulated.
		phoneState();
		followsRules(call);
		prefs().setCall(false);
		assertFalse(flashes(call));

		// as on a phone, a later broadcast reaches a new receiver, whose listener and battery
		// reading replace the earlier ones
		prefs().setCall(true);
		// The new receiver reads 20, which is not above the floor of 75 left by followsRules, so
		// the call must not flash.
		battery(20);
		new CallEvent().onReceive(app(), new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		assertFalse(flashes(call));
	}

	@Test
	public void smsFollowsRulesAndSmsSwitch() {
		followsRules(sms);
		prefs().setSMS(false);
		assertFalse(flashes(sms));
	}

	@Test
	public void notificationServiceFollowsRules() {
		NotificationService service = notificationService();
		followsRules(() -> service.onNotificationPosted(posted(PICKED)));
	}

	@Test
	public void accessibilitySettingListsThisService() {
		ContentResolver resolver = app().getContentResolver();
		Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		// A colon-separated list with another service ahead of this one, so the check must find
		// this entry in the middle of the list.
		Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.other/com.other.Reader:" + app().getPackageName() + "/" + AccessService.class.getName());
		assertTrue(AccessService.isAccessibilitySettingsOn(app()));
		// With the master accessibility flag off, the listed service no longer counts.
		Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
		assertFalse(AccessService.isAccessibilitySettingsOn(app()));
	}

	@Test
	public void accessServiceFollowsRules() {
		AccessService service = accessService();
		followsRules(() -> service.onAccessibilityEvent(event(PICKED, new Notification())));
	}
}
