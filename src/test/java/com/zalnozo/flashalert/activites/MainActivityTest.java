/*
 * Drives the main settings screen under Robolectric on a phone with two cameras and both
 * permissions granted. Each test launches a fresh MainActivity, clicks rows, switches and dialog
 * buttons, then checks three things: the saved preferences, the view state and any intents or
 * toasts that result. Phone.reset in setUp clears the process-wide singletons, so preferences
 * written before launch are what the screen reads. The dialog Test buttons start a real blinking
 * loop, so tearDown waits for it to end before the next test.
 */
package com.zalnozo.flashalert.activites;

import static com.zalnozo.flashalert.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnozo.flashalert.Phone;
import com.zalnozo.flashalert.alert.FlashManager;
import com.zalnozo.flashalert.dialog.BaterySettingDialog;
import com.zalnozo.flashalert.dialog.CallSettingDialog;
import com.zalnozo.flashalert.dialog.SmsSettingDialog;
import com.zalnozo.premium.flashnotification.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Switches that are disabled while the master flash switch is off; assertDependentRows expects
	 * every one to follow the master state.
	 */
	private static final int[] DEPENDENT_SWITCHES = {R.id.ivCallOnOff, R.id.ivNormalMode, R.id.ivVibrateMode,
			R.id.ivSilentMode, R.id.ivAppSetting};
	/**
	 * Rows whose clickability follows the master switch, checked alongside DEPENDENT_SWITCHES.
	 */
	private static final int[] DEPENDENT_ROWS = {R.id.rlCallOnOff, R.id.rlSMSOnOff, R.id.rlNomarlMode,
			R.id.rlVibrateMode, R.id.rlSilentMode, R.id.rlAppSetting, R.id.rlBattery};

	/**
	 * Kept so a test can remove a camera before launch, as flashModuleRowHiddenWithOneCamera does
	 * with camera "1".
	 */
	private CameraManager cameraManager;

	@Before
	public void setUp() {
		Phone.reset();
		cameraManager = cameras(2);
		grant();
	}

	@After
	public void tearDown() {
		// A Test button can leave a blink thread running; stopping it here keeps a lit torch or a
		// live FlashManager from reaching the next test.
		stopFlash();
	}

	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static int color(int id) {
		return app().getResources().getColor(id);
	}

	private static Intent started(MainActivity activity) {
		// Pops the oldest intent the activity started and not yet read, or null when none is left,
		// so repeated calls walk the intents one at a time.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensWithTheSavedState() {
		// The flash switch is never set here but is expected on, as are normal and silent mode, so
		// those are the saved defaults. The times are saved as hhmm integers: 2230 shows as
		// "22:30" and 705 as "07:05".
		prefs().setCall(false);
		prefs().setVibrateMode(false);
		prefs().setBattery(35);
		prefs().setDNDOnOff(true);
		prefs().setDNDStartTime(2230);
		prefs().setDNDStopTime(705);
		prefs().setFlashModule(1);
		MainActivity a = launch();

		assertTrue(((SwitchCompat) a.findViewById(R.id.ivFlashOnOff)).isChecked());
		assertFalse(((SwitchCompat) a.findViewById(R.id.ivCallOnOff)).isChecked());
		assertTrue(((SwitchCompat) a.findViewById(R.id.ivNormalMode)).isChecked());
		assertFalse(((SwitchCompat) a.findViewById(R.id.ivVibrateMode)).isChecked());
		assertTrue(((SwitchCompat) a.findViewById(R.id.ivSilentMode)).isChecked());
		assertTrue(((SwitchCompat) a.findViewById(R.id.ivDND_title)).isChecked());
		assertEquals("35%", text(a.findViewById(R.id.tvBatteryPercent)));
		assertEquals("22:30", text(a.findViewById(R.id.tv_DND_start_time)));
		assertEquals("07:05", text(a.findViewById(R.id.tv_DND_stop_time)));
		assertEquals(View.VISIBLE, ((View) a.findViewById(R.id.rlFlashModule).getParent()).getVisibility());
		// Module 1 is shown as "Second camera"; flashModuleChoiceSavesItsIndex shows index 2 as
		// "Both cameras".
		assertEquals("Second camera", text(a.findViewById(R.id.tvFlashModule_2nd)));
		// the call row follows the saved call switch
		assertFalse(a.findViewById(R.id.rlCallOnOff).isClickable());
		assertEquals(color(R.color.lollipop_light_text_disable),
				((TextView) a.findViewById(R.id.tvCallOnOff)).getCurrentTextColor());
	}

	@Test
	public void flashModuleRowHiddenWithOneCamera() {
		// Leaves only camera "0", and the screen hides the module row's parent, not just the row.
		shadowOf(cameraManager).removeCamera("1");
		MainActivity a = launch();
		assertEquals(View.GONE, ((View) a.findViewById(R.id.rlFlashModule).getParent()).getVisibility());
	}

	private static void assertDependentRows(MainActivity a, boolean enabled) {
		for (int id : DEPENDENT_SWITCHES) {
			assertEquals(enabled, a.findViewById(id).isEnabled());
		}
		for (int id : DEPENDENT_ROWS) {
			assertEquals(enabled, a.findViewById(id).isClickable());
		}
		// The normal-mode label stands in for all row labels: normal colour when enabled, the
		// disable colour otherwise.
		assertEquals(color(enabled ? R.color.lollipop_light_text_normal : R.color.lollipop_light_text_disable),
				((TextView) a.findViewById(R.id.tvNormalMode)).getCurrentTextColor());
	}

	@Test
	public void masterSwitchGreysAndRestoresTheDependentRows() {
		MainActivity a = launch();
		assertDependentRows(a, true);

		// The master switch can be toggled through its container as well as through the switch
		// itself; both paths are covered.
		a.findViewById(R.id.linearLayout1).performClick();
		assertFalse(prefs().isFlashOnOff());
		assertDependentRows(a, false);

		a.findViewById(R.id.ivFlashOnOff).performClick();
		assertTrue(prefs().isFlashOnOff());
		assertDependentRows(a, true);
	}

	@Test
	public void masterSwitchAsksForPermissions() {
		prefs().setFlashOnOff(false);
		// Both permissions start denied, so turning the master switch on must first request them
		// together, in this order.
		shadowOf(app()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
		MainActivity a = launch();
		SwitchCompat flash = (SwitchCompat) a.findViewById(R.id.ivFlashOnOff);

		flash.performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE},
				request.requestedPermissions);
		// One grant and one denial is enough to refuse: the switch and the saved flag stay off and
		// the rows stay grey.
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
		assertFalse(flash.isChecked());
		assertFalse(prefs().isFlashOnOff());
		assertDependentRows(a, false);

		// A second launch starts from the saved off state, and granting both permissions turns the
		// switch, the preference and the rows on.
		MainActivity b = launch();
		flash = (SwitchCompat) b.findViewById(R.id.ivFlashOnOff);
		flash.performClick();
		request = shadowOf(b).getLastRequestedPermission();
		b.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertTrue(flash.isChecked());
		assertTrue(prefs().isFlashOnOff());
		assertDependentRows(b, true);
	}

	private static SeekBar seekBar(Dialog dialog, int id) {
		return (SeekBar) dialog.findViewById(id);
	}

	/** Test lights the torch with the dialog's lengths until it is pressed again. */
	private static void assertTestBlinks(Dialog dialog, int testId, int onLength) {
		// At least two lit events prove the loop cycled rather than lit once. The live
		// FlashManager must carry the dialog's on-length, and a second press must end the thread
		// with the torch dark.
		TextView test = (TextView) dialog.findViewById(testId);
		test.performClick();
		await(() -> lit.size() >= 2);
		assertEquals("Stop", text(test));
		assertEquals(onLength, FlashManager.instance.getTime_on());
		test.performClick();
		await(() -> !blinking());
		assertFalse(torch("0"));
		assertEquals("Test", text(test));
	}

	@Test
	public void callSwitchAndCallSettingDialog() {
		MainActivity a = launch();
		View callRow = a.findViewById(R.id.rlCallOnOff);
		// The switch toggles the call preference and the clickability of its own settings row.
		a.findViewById(R.id.ivCallOnOff).performClick();
		assertFalse(prefs().isCall());
		assertFalse(callRow.isClickable());
		a.findViewById(R.id.ivCallOnOff).performClick();
		assertTrue(prefs().isCall());
		assertTrue(callRow.isClickable());

		callRow.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CallSettingDialog && dialog.isShowing());
		// The on-length bar opens at 9 by default. The asserts pair bar 3 with 200 ms and bar 5
		// with 300 ms.
		assertEquals(9, seekBar(dialog, R.id.call_setting_onlength_seekbar).getProgress());
		seekBar(dialog, R.id.call_setting_onlength_seekbar).setProgress(3);
		seekBar(dialog, R.id.call_setting_offlength_seekbar).setProgress(5);
		assertEquals("200 ms", text(dialog.findViewById(R.id.call_setting_onlength_count)));
		assertTestBlinks(dialog, R.id.call_setting_bt_test, 200);
		dialog.findViewById(R.id.call_setting_bt_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(200, prefs().getCallOnLength());
		assertEquals(300, prefs().getCallOffLength());

		callRow.performClick();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(3, seekBar(dialog, R.id.call_setting_onlength_seekbar).getProgress());
		// Cancel discards the moved bar: the saved on-length stays 200.
		seekBar(dialog, R.id.call_setting_onlength_seekbar).setProgress(0);
		dialog.findViewById(R.id.call_setting_bt_cancel).performClick();
		assertEquals(200, prefs().getCallOnLength());
	}

	@Test
	public void smsSettingDialog() {
		MainActivity a = launch();
		a.findViewById(R.id.rlFlashSetting).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SmsSettingDialog && dialog.isShowing());
		// The times bar opens at 2. Bar 4 shows and saves 5 times, bar 1 saves 100 ms on, and bar
		// 7 saves 400 ms off.
		assertEquals(2, seekBar(dialog, R.id.sms_setting_times_seekbar).getProgress());
		seekBar(dialog, R.id.sms_setting_onlength_seekbar).setProgress(1);
		seekBar(dialog, R.id.sms_setting_offlength_seekbar).setProgress(7);
		seekBar(dialog, R.id.sms_setting_times_seekbar).setProgress(4);
		assertEquals("5 time(s)", text(dialog.findViewById(R.id.sms_setting_times_count)));
		assertTestBlinks(dialog, R.id.sms_setting_bt_test, 100);
		dialog.findViewById(R.id.sms_setting_bt_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(100, prefs().getSMSOnLength());
		assertEquals(400, prefs().getSMSOffLength());
		assertEquals(5, prefs().getTimes());

		a.findViewById(R.id.rlFlashSetting).performClick();
		dialog = ShadowDialog.getLatestDialog();
		// Reopening restores the saved off-length to the bar, and cancel then keeps the times at
		// 5.
		assertEquals(7, seekBar(dialog, R.id.sms_setting_offlength_seekbar).getProgress());
		seekBar(dialog, R.id.sms_setting_times_seekbar).setProgress(0);
		dialog.findViewById(R.id.sms_setting_bt_cancel).performClick();
		assertEquals(5, prefs().getTimes());
	}

	@Test
	public void ringerModeRowsToggleTheirSwitches() {
		MainActivity a = launch();
		// All three modes start on, so one click on each row turns all of them off.
		a.findViewById(R.id.rlNomarlMode).performClick();
		a.findViewById(R.id.rlVibrateMode).performClick();
		a.findViewById(R.id.rlSilentMode).performClick();
		assertFalse(((SwitchCompat) a.findViewById(R.id.ivNormalMode)).isChecked());
		assertFalse(prefs().isNormalMode());
		assertFalse(prefs().isVibrateMode());
		assertFalse(prefs().isSilentMode());

		a.findViewById(R.id.rlVibrateMode).performClick();
		assertTrue(((SwitchCompat) a.findViewById(R.id.ivVibrateMode)).isChecked());
		assertTrue(prefs().isVibrateMode());
		assertFalse(prefs().isNormalMode());
	}

	@Test
	public void batteryDialogSavesFivePercentSteps() {
		MainActivity a = launch();
		a.findViewById(R.id.rlBattery).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof BaterySettingDialog);
		// Each bar step is five percent: step 7 shows and saves 35, and reopening puts the bar
		// back at 35 / 5 = 7.
		seekBar(dialog, R.id.battery_setting_onlength_seekbar).setProgress(7);
		assertEquals("35 %", text(dialog.findViewById(R.id.battery_setting_onlength_count)));
		dialog.findViewById(R.id.battery_setting_bt_ok).performClick();
		assertEquals(35, prefs().getBattery());
		assertEquals("35 %", text(a.findViewById(R.id.tvBatteryPercent)));

		a.findViewById(R.id.rlBattery).performClick();
		assertEquals(7, seekBar(ShadowDialog.getLatestDialog(), R.id.battery_setting_onlength_seekbar).getProgress());
	}

	private static void pickTime(MainActivity a, int rowId, int hour, int minute) {
		a.findViewById(rowId).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picker must use the 24-hour view. The positive button then saves hour*100+minute, so
		// 7:05 becomes 705.
		assertTrue(shadowOf(picker).getIs24HourView());
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void doNotDisturbSwitchAndTimePickers() {
		MainActivity a = launch();
		// The time rows stay disabled until do-not-disturb is switched on, and turning it off
		// disables them again.
		assertFalse(a.findViewById(R.id.rl_DND_start).isEnabled());
		a.findViewById(R.id.ivDND_title).performClick();
		assertTrue(prefs().isDNDOnOff());
		assertTrue(a.findViewById(R.id.rl_DND_start).isEnabled());
		assertTrue(a.findViewById(R.id.rl_DND_stop).isEnabled());

		pickTime(a, R.id.rl_DND_start, 7, 5);
		assertEquals(705, prefs().getDNDStartTime());
		assertEquals("07:05", text(a.findViewById(R.id.tv_DND_start_time)));
		pickTime(a, R.id.rl_DND_stop, 22, 30);
		assertEquals(2230, prefs().getDNDStopTime());
		assertEquals("22:30", text(a.findViewById(R.id.tv_DND_stop_time)));

		a.findViewById(R.id.ivDND_title).performClick();
		assertFalse(prefs().isDNDOnOff());
		assertFalse(a.findViewById(R.id.rl_DND_stop).isEnabled());
	}

	@Test
	public void flashModuleChoiceSavesItsIndex() {
		MainActivity a = launch();
		a.findViewById(R.id.rlFlashModule).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The list position is saved as the module index.
		shadowOf(dialog).clickOnItem(2);
		assertEquals(2, prefs().getFlashModule());
		assertEquals("Both cameras", text(a.findViewById(R.id.tvFlashModule_2nd)));
	}

	@Test
	public void rowsStartTheirIntents() {
		MainActivity a = launch();
		a.findViewById(R.id.rlRate).performClick();
		Intent rate = started(a);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.zalnozo.premium.flashnotification",
				rate.getDataString());

		// Share is wrapped in a chooser, so the send intent is read from its EXTRA_INTENT.
		a.findViewById(R.id.rlShare).performClick();
		Intent chooser = started(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.zalnozo.premium.flashnotification"));

		a.findViewById(R.id.rlPolicy).performClick();
		assertEquals("https://policy.example/privacy-policy", started(a).getDataString());

		// The row and its icon open the same app list screen, each with a separate intent.
		a.findViewById(R.id.rlAppSetting).performClick();
		assertEquals(ManageAppActivity.class.getName(), started(a).getComponent().getClassName());
		a.findViewById(R.id.ivAppSetting).performClick();
		assertEquals(ManageAppActivity.class.getName(), started(a).getComponent().getClassName());
	}

	@Test
	public void backShowsTheRateDialogUntilRated() {
		MainActivity a = launch();
		a.onBackPressed();
		// Exit finishes the screen without setting rate_key, so the next back press shows the
		// dialog again.
		ShadowDialog.getLatestDialog().findViewById(R.id.btExit).performClick();
		assertTrue(a.isFinishing());
		assertFalse(prefs().getBoolean("rate_key", false));

		MainActivity b = launch();
		b.onBackPressed();
		// Rate opens the store page, records rate_key and finishes.
		ShadowDialog.getLatestDialog().findViewById(R.id.btRate).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.zalnozo.premium.flashnotification",
				started(b).getDataString());
		assertTrue(prefs().getBoolean("rate_key", false));
		assertTrue(b.isFinishing());
	}

	@Test
	public void onceRatedBackTwiceWithinTwoSecondsExits() {
		prefs().setBoolean("rate_key", true);
		MainActivity a = launch();
		// Once rated, the first back only shows a toast. After 2001 ms the window has passed, so
		// the next back counts as a first press again, and only the third, inside the window,
		// finishes.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(2001, TimeUnit.MILLISECONDS);
		a.onBackPressed();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	/** Launches the screen, presses Uninstall and checks one delete request a package, in order. */
	private static void assertUninstallOffered(String... packages) {
		MainActivity a = launch();
		// With a free version installed, the uninstall dialog is already showing at launch.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btUninstall).performClick();
		assertFalse(dialog.isShowing());
		// the latest started intent comes first
		for (int i = packages.length - 1; i >= 0; i--) {
			Intent delete = started(a);
			assertEquals(Intent.ACTION_DELETE, delete.getAction());
			assertEquals("package:" + packages[i], delete.getDataString());
		}
		assertNull(started(a));
	}

	@Test
	public void installedFreeVersionsAreOfferedForUninstall() {
		// Each launch offers every free version still installed. Deleting one package drops it
		// from the next offer.
		install("com.zalnozo.flashnotification", "Free");
		assertUninstallOffered("com.zalnozo.flashnotification");
		install("com.zalnozo.flashalert", "Free");
		assertUninstallOffered("com.zalnozo.flashalert", "com.zalnozo.flashnotification");
		shadowOf(app().getPackageManager()).deletePackage("com.zalnozo.flashnotification");
		assertUninstallOffered("com.zalnozo.flashalert");
	}
}
