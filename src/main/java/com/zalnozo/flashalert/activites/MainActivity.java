/*
 * Settings screen for a flash alert feature. It loads stored preferences through
 * SharePreferenceUtils, mirrors them into switches and rows, and writes each user change back
 * through the same object. Two shared listeners, one for clicks and one for switch changes,
 * dispatch on view id: clicks open setting dialogs, time pickers and store or share intents, while
 * switch changes persist flags and grey out dependent rows through setViewEnable and
 * setViewDNDEnable. From API 23, turning the master flash switch on first requests camera and
 * phone-state permissions, and onRequestPermissionsResult completes or reverts that change using
 * the list checkPermission built. At start the activity also looks for two other packages and
 * offers to uninstall them, and back presses either prompt for a rating or require a second press
 * within two seconds.
 */
package com.zalnozo.flashalert.activites;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zalnozo.flashalert.dialog.BaterySettingDialog;
import com.zalnozo.flashalert.dialog.CallSettingDialog;
import com.zalnozo.flashalert.dialog.SmsSettingDialog;
import com.zalnozo.flashalert.service.AccessService;
import com.zalnozo.flashalert.service.NotificationService;
import com.zalnozo.flashalert.ultis.AppUtils;
import com.zalnozo.flashalert.ultis.SharePreferenceUtils;
import com.zalnozo.premium.flashnotification.R;

import java.util.ArrayList;

/**
 * Holds every view reference as a field filled by initView and initDNDMode, so each handler below
 * assumes onCreate has already run.
 */
public class MainActivity extends Activity {
    public static final String KEY_MORE = "more_app2";
    /**
     * Shared typefaces loaded from assets in initView; they stay null until the first initView
     * call, after which initDNDMode and the dialog builders read them.
     */
    public static Typeface type_Roboto_Bold;
    public static Typeface type_Roboto_Medium;
    public static Typeface type_Roboto_Regular;
    /**
     * Request code matched in onRequestPermissionsResult; results arriving with any other code are
     * ignored.
     */
    private static final int MY_PERMISSIONS_REQUEST_CODE = 12;
    /**
     * Preference key set to true once the user taps rate in the exit dialog; while it is false,
     * every back press shows that dialog instead of exiting.
     */
    private static final String KEY_RATE = "rate_key";
    private SharePreferenceUtils sharePreferenceUtils;
    private SwitchCompat ivFlashOnOff, ivCallOnOff, ivNormalMode, ivVibrateMode, ivSilentMode, ivManageApp;
    private TextView tvCallOnOff, tvNormalMode, tvVibrateMode, tvSilentMode, tvManageApp, tvBattery, tvBatteryPercent;
    private RelativeLayout rlCallOnOff, rlSMSOnOff, rlNormalMode, rlVibrateMode, rlSilentMode, rlManageApp, rlBattery;
    private SharedPreferences.Editor editor;
    /**
     * Read once in onCreate, so saving the rate flag later in this session does not update this
     * field; the rate path finishes the activity right after saving anyway.
     */
    private boolean isRate;
    /**
     * Most recent settings dialog opened from onClick; it is checked before opening another, so
     * only one call, SMS or battery dialog shows at a time.
     */
    private Dialog dialog;
    /**
     * True for two seconds after a first back press once rating is done; a second press inside
     * that window exits.
     */
    private boolean doubleBackToExitPressedOnce;
    private LinearLayout rlBack;
    /**
     * Permissions still missing at the last checkPermission call; onRequestPermissionsResult
     * compares the granted count against its size, so it must be filled before the request result
     * arrives.
     */
    private ArrayList<String> arrPermission;
    /**
     * Labels for the flash module choices, indexed by the value read with getFlashModule and
     * written with setFlashModule.
     */
    private String[] listFlashModule;
    private TextView tvFlashModule;
    /**
     * Package names probed by isFreeVersionInstalled and passed to the uninstall intents in
     * uninstallApp.
     */
    private static final String PACKAGE_FREE_ALERT = "com.zalnozo.flashalert";
    private static final String PACKAGE_FREE_NOTIFICATION = "com.zalnozo.flashnotification";

    /**
     * The preference helper and the module labels are loaded before initView because initView
     * reads both, and setContentView must precede initView so findViewById finds the views. A
     * nonzero result from isFreeVersionInstalled, which is 1, 2 or 3, opens the uninstall prompt
     * for the matching packages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later read and write of settings in this activity goes through this instance.
        sharePreferenceUtils = SharePreferenceUtils.getInstance(this);
        listFlashModule = getResources().getStringArray(R.array.flash_module_arr);
        isRate = sharePreferenceUtils.getBoolean(KEY_RATE, false);
        setContentView(R.layout.activity_setting);
        initView();
        int result = isFreeVersionInstalled();
        if (result > 0) {
            showUninstallDialog(result);
        }
    }

    /**
     * Runs on every resume, so returning from ManageAppActivity or a system settings screen
     * refreshes the manage-app switch. From API 18, either AccessService or NotificationService
     * being active counts as on; below that only AccessService is checked. The label colour is
     * then set from the switch, because ivManageApp has no change listener that would do it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (AccessService.isActive() || NotificationService.isActive()) {
                ivManageApp.setChecked(true);
            } else {
                ivManageApp.setChecked(false);
            }
        } else {
            if (!AccessService.isActive()) {
                ivManageApp.setChecked(false);
            } else {
                ivManageApp.setChecked(true);
            }
        }
        if (!ivManageApp.isChecked()) {
            tvManageApp.setTextColor(getResources().getColor(R.color.lollipop_light_text_disable));
        } else {
            tvManageApp.setTextColor(getResources().getColor(R.color.lollipop_light_text_normal));
        }
    }

    /**
     * Loads typefaces, binds every row and switch to the shared listeners, fills the switches from
     * stored preferences and ends with initDNDMode. The typefaces are created first because the
     * setTypeface calls below read the static fields.
     */
    public void initView() {
        type_Roboto_Bold = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Bold.ttf");
        type_Roboto_Medium = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Medium.ttf");
        type_Roboto_Regular = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Regular.ttf");

        rlBack = (LinearLayout) findViewById(R.id.container_up);
        rlCallOnOff = (RelativeLayout) findViewById(R.id.rlCallOnOff);
        rlSMSOnOff = (RelativeLayout) findViewById(R.id.rlSMSOnOff);
        rlNormalMode = (RelativeLayout) findViewById(R.id.rlNomarlMode);
        rlVibrateMode = (RelativeLayout) findViewById(R.id.rlVibrateMode);
        rlSilentMode = (RelativeLayout) findViewById(R.id.rlSilentMode);
        rlManageApp = (RelativeLayout) findViewById(R.id.rlAppSetting);
        rlBattery = (RelativeLayout) findViewById(R.id.rlBattery);
        rlCallOnOff.setOnClickListener(onClick);
        rlSMSOnOff.setOnClickListener(onClick);
        rlNormalMode.setOnClickListener(onClick);
        rlVibrateMode.setOnClickListener(onClick);
        rlSilentMode.setOnClickListener(onClick);
        rlManageApp.setOnClickListener(onClick);
        rlBattery.setOnClickListener(onClick);
        RelativeLayout rlRate = (RelativeLayout) findViewById(R.id.rlRate);
        rlRate.setOnClickListener(onClick);
        RelativeLayout rlShare = (RelativeLayout) findViewById(R.id.rlShare);
        rlShare.setOnClickListener(onClick);
        RelativeLayout rlPolicy = (RelativeLayout) findViewById(R.id.rlPolicy);
        rlPolicy.setOnClickListener(onClick);
        findViewById(R.id.linearLayout1).setOnClickListener(onClick);
        findViewById(R.id.rlFlashSetting).setOnClickListener(onClick);

        // The flash module row is shown only when AppUtils.isNewFlash is true and the camera
        // manager lists more than one camera id; a device listing ids 0 and 1 shows the row, while
        // one listing only 0 hides it.
        if (AppUtils.isNewFlash()) {
            try {
                CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                if (manager.getCameraIdList().length > 1) {
                    // Any exception from getCameraIdList or setTorchMode, for example when the
                    // second id has no flash unit, is caught below and hides the row instead of
                    // showing it.
                    manager.setTorchMode(manager.getCameraIdList()[1], false);
                    ((View) findViewById(R.id.rlFlashModule).getParent()).setVisibility(View
                            .VISIBLE);
                    findViewById(R.id.rlFlashModule).setOnClickListener(onClick);

                } else {
                    ((View) findViewById(R.id.rlFlashModule).getParent()).setVisibility(View
                            .GONE);
                }
            } catch (Exception e) {
                ((View) findViewById(R.id.rlFlashModule).getParent()).setVisibility(View.GONE);
            }
        } else {
            ((View) findViewById(R.id.rlFlashModule).getParent()).setVisibility(View.GONE);
        }

        findViewById(R.id.rlFlashModule).setOnClickListener(onClick);

        tvFlashModule = (TextView) findViewById(R.id.tvFlashModule_2nd);
        // The stored module index selects the label directly, so it must lie within the bounds of
        // flash_module_arr or this line throws.
        tvFlashModule.setText(listFlashModule[SharePreferenceUtils.getInstance(this)
                .getFlashModule()]);

        tvCallOnOff = (TextView) findViewById(R.id.tvCallOnOff);
        tvNormalMode = (TextView) findViewById(R.id.tvNormalMode);
        tvVibrateMode = (TextView) findViewById(R.id.tvVibrateMode);
        tvSilentMode = (TextView) findViewById(R.id.tvSilentMode);
        tvManageApp = (TextView) findViewById(R.id.tvAppSetting);
        tvBattery = (TextView) findViewById(R.id.tvBattery);
        tvBatteryPercent = (TextView) findViewById(R.id.tvBatteryPercent);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setTypeface(type_Roboto_Medium);
        TextView tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvStatus.setTypeface(type_Roboto_Medium);
        TextView tvModeSetting = (TextView) findViewById(R.id.tvModeSetting);
        tvModeSetting.setTypeface(type_Roboto_Medium);
        TextView tvBatteryTitle = (TextView) findViewById(R.id.tvBatteryTitle);
        tvBatteryTitle.setTypeface(type_Roboto_Medium);
        TextView tvAppSettingTitle = (TextView) findViewById(R.id.tvAppSettingTitle);
        tvAppSettingTitle.setTypeface(type_Roboto_Medium);
        TextView tvOtherTitle = (TextView) findViewById(R.id.tvOtherTitle);
        tvOtherTitle.setTypeface(type_Roboto_Medium);
        TextView tvRate = (TextView) findViewById(R.id.tvRate);
        tvRate.setTypeface(type_Roboto_Regular);
        TextView tvShare = (TextView) findViewById(R.id.tvShare);
        tvShare.setTypeface(type_Roboto_Regular);
        TextView tvPolicy = (TextView) findViewById(R.id.tvPolicy);
        tvPolicy.setTypeface(type_Roboto_Regular);

        tvCallOnOff.setTypeface(type_Roboto_Regular);
        tvNormalMode.setTypeface(type_Roboto_Regular);
        tvVibrateMode.setTypeface(type_Roboto_Regular);
        tvSilentMode.setTypeface(type_Roboto_Regular);
        tvManageApp.setTypeface(type_Roboto_Regular);
        tvBattery.setTypeface(type_Roboto_Regular);
        tvBatteryPercent.setTypeface(type_Roboto_Regular);

        ivFlashOnOff = (SwitchCompat) findViewById(R.id.ivFlashOnOff);
        ivCallOnOff = (SwitchCompat) findViewById(R.id.ivCallOnOff);
        ivNormalMode = (SwitchCompat) findViewById(R.id.ivNormalMode);
        ivVibrateMode = (SwitchCompat) findViewById(R.id.ivVibrateMode);
        ivSilentMode = (SwitchCompat) findViewById(R.id.ivSilentMode);
        ivManageApp = (SwitchCompat) findViewById(R.id.ivAppSetting);

        // All mode switches share one change listener that dispatches by view id; the manage-app
        // switch gets the click listener instead, so tapping it opens ManageAppActivity rather
        // than toggling a stored flag.
        ivFlashOnOff.setOnCheckedChangeListener(onCheckedChangeListener);
        ivCallOnOff.setOnCheckedChangeListener(onCheckedChangeListener);
        ivNormalMode.setOnCheckedChangeListener(onCheckedChangeListener);
        ivVibrateMode.setOnCheckedChangeListener(onCheckedChangeListener);
        ivSilentMode.setOnCheckedChangeListener(onCheckedChangeListener);
        ivManageApp.setOnClickListener(onClick);

        // The listeners are already attached, so each of these calls that actually changes a
        // switch's state runs onCheckedChangeListener and writes the same value back; for the
        // flash switch on API 23 and above, that path calls checkPermission and can request
        // permissions at startup.
        ivFlashOnOff.setChecked(sharePreferenceUtils.isFlashOnOff());
        ivCallOnOff.setChecked(sharePreferenceUtils.isCall());
        ivNormalMode.setChecked(sharePreferenceUtils.isNormalMode());
        ivVibrateMode.setChecked(sharePreferenceUtils.isVibrateMode());
        ivSilentMode.setChecked(sharePreferenceUtils.isSilentMode());

        // Greys out and locks the dependent rows when the master flash switch is stored as off.
        setViewEnable(sharePreferenceUtils.isFlashOnOff());

        sharePreferenceUtils.getSMSOnLength();
        sharePreferenceUtils.getSMSOffLength();

        sharePreferenceUtils.getTimes();
        // Shows the stored battery value with a percent sign appended, so 15 is displayed as
        // "15%".
        int battery = sharePreferenceUtils.getBattery();
        tvBatteryPercent.setText(battery + "%");

        // Every icon is tinted with the same colour in MULTIPLY mode, which scales each colour
        // channel of the icon by the tint.
        ImageView ivSMS = (ImageView) findViewById(R.id.ivSMS);
        ivSMS.setColorFilter(getResources().getColor(R.color.lollipop_light_icon_2), android.graphics
                .PorterDuff.Mode.MULTIPLY);
        ImageView ivApp = (ImageView) findViewById(R.id.ivApp);
        ivApp.setColorFilter(getResources().getColor(R.color.lollipop_light_icon_2), android.graphics
                .PorterDuff.Mode.MULTIPLY);
        ImageView ivRate = (ImageView) findViewById(R.id.ivRate);
        ivRate.setColorFilter(getResources().getColor(R.color.lollipop_light_icon_2), android.graphics
                .PorterDuff.Mode.MULTIPLY);
        ImageView ivShare = (ImageView) findViewById(R.id.ivShare);
        ivShare.setColorFilter(getResources().getColor(R.color.lollipop_light_icon_2), android.graphics
                .PorterDuff.Mode.MULTIPLY);
        ImageView ivPolicy = (ImageView) findViewById(R.id.ivPolicy);
        ivPolicy.setColorFilter(getResources().getColor(R.color.lollipop_light_icon_2), android.graphics
                .PorterDuff.Mode.MULTIPLY);
        initDNDMode();
    }

    /**
     * The DND views are fields because the time picker callbacks and setViewDNDEnable update them
     * after initDNDMode has run.
     */
    private RelativeLayout rlDNDStart, rlDNDStop;
    private TextView tvDNDStart, tvDNDStartSecond, tvDNDStop, tvDNDStopSecond;
    private SwitchCompat swDND;

    /**
     * Binds the do-not-disturb switch and its start and stop rows, shows the stored times, and
     * enables the rows according to the stored DND flag.
     */
    private void initDNDMode() {
        swDND = (SwitchCompat) findViewById(R.id.ivDND_title);
        rlDNDStart = (RelativeLayout) findViewById(R.id.rl_DND_start);
        rlDNDStop = (RelativeLayout) findViewById(R.id.rl_DND_stop);

        rlDNDStart.setOnClickListener(onClick);
        rlDNDStop.setOnClickListener(onClick);

        tvDNDStart = (TextView) findViewById(R.id.tv_DND_start);
        tvDNDStartSecond = (TextView) findViewById(R.id.tv_DND_start_time);
        tvDNDStop = (TextView) findViewById(R.id.tv_DND_stop);
        tvDNDStopSecond = (TextView) findViewById(R.id.tv_DND_stop_time);

        tvDNDStart.setTypeface(type_Roboto_Regular);
        tvDNDStartSecond.setTypeface(type_Roboto_Regular);
        tvDNDStop.setTypeface(type_Roboto_Regular);
        tvDNDStopSecond.setTypeface(type_Roboto_Regular);

        ((TextView) findViewById(R.id.tvDNDTitle)).setTypeface(type_Roboto_Medium);

        // Times are stored as a single int packed as hour * 100 + minute, so 2230 splits into 22
        // and 30, and 730 splits into 7 and 30, which %02d prints as "07:30".
        int startDnd = sharePreferenceUtils.getDNDStartTime();
        int hourStart = startDnd / 100;
        int minuteStart = startDnd % 100;
        tvDNDStartSecond.setText(String.format("%02d", hourStart) + ":" + String.format("%02d", minuteStart));

        int stopDnd = sharePreferenceUtils.getDNDStopTime();
        int hourStop = stopDnd / 100;
        int minuteStop = stopDnd % 100;
        tvDNDStopSecond.setText(String.format("%02d", hourStop) + ":" + String.format("%02d", minuteStop));

        // The switch is set before its listener is attached, so restoring the stored state does
        // not write it back; setViewDNDEnable is called explicitly for the same reason.
        swDND.setChecked(sharePreferenceUtils.isDNDOnOff());
        setViewDNDEnable(sharePreferenceUtils.isDNDOnOff());
        swDND.setOnCheckedChangeListener(onCheckedChangeListener);
        // set icon color
        ((ImageView) findViewById(R.id.iv_DND_start)).setColorFilter(getResources().getColor(R.color.lollipop_light_icon_2), android.graphics
                .PorterDuff.Mode.MULTIPLY);
        ((ImageView) findViewById(R.id.iv_DND_stop)).setColorFilter(getResources().getColor(R.color.lollipop_light_icon_2), android.graphics
                .PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Until the rate flag is stored, every back press shows the rate dialog, whose two buttons
     * both finish the activity. After that, the first press only arms doubleBackToExitPressedOnce
     * and shows a toast; a second press within 2000 ms reaches super.onBackPressed, and the posted
     * Runnable clears the flag once that window ends.
     */
    @Override
    public void onBackPressed() {
        if (!isRate) {
            showRateDialogExit();
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            // The flag is set before the toast and the delayed reset, so a second press inside the
            // window takes the exit branch above.
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Press back again to exit",
                    Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * One click listener serves all rows and dispatches on view id. Taps on the mode rows flip the
     * matching switch, which in turn runs onCheckedChangeListener to persist the change, so the
     * rows never write preferences themselves.
     */
    View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The manage-app switch and its row share this case, so tapping either one opens
                // ManageAppActivity with the custom transition.
                case R.id.ivAppSetting:
                case R.id.rlAppSetting:
                    Intent intent = new Intent(MainActivity.this, ManageAppActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in, R.anim.main_activity_out);
                    break;
                case R.id.rlSilentMode:
                    if (ivSilentMode.isChecked()) {
                        ivSilentMode.setChecked(false);
                    } else {
                        ivSilentMode.setChecked(true);
                    }
                    break;
                case R.id.rlNomarlMode:
                    if (ivNormalMode.isChecked()) {
                        ivNormalMode.setChecked(false);
                    } else {
                        ivNormalMode.setChecked(true);
                    }
                    break;
                case R.id.rlVibrateMode:
                    if (ivVibrateMode.isChecked()) {
                        ivVibrateMode.setChecked(false);
                    } else {
                        ivVibrateMode.setChecked(true);
                    }
                    break;
                // Tapping the header area toggles the master flash switch and goes through the
                // same permission path as tapping the switch itself.
                case R.id.linearLayout1:
                    ivFlashOnOff.setChecked(!ivFlashOnOff.isChecked());
                    break;
                // Returning early while the shared dialog is still showing stops a second dialog
                // from stacking over the first; HONEYCOMB and above get the Holo no-action-bar
                // theme, while older versions pass 0 as the theme.
                case R.id.rlFlashSetting:
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        dialog = new SmsSettingDialog(MainActivity.this,
                                android.R.style.Theme_Holo_Dialog_NoActionBar);
                    } else {
                        dialog = new SmsSettingDialog(MainActivity.this, 0);
                    }
                    dialog.show();
                    break;
                // Same guard and theme choice as the flash setting case. This row is reached only
                // while it is clickable, which setViewEnable and the call switch tie to the stored
                // call flag.
                case R.id.rlCallOnOff:
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        dialog = new CallSettingDialog(MainActivity.this,
                                android.R.style.Theme_Holo_Dialog_NoActionBar);
                    } else {
                        dialog = new CallSettingDialog(MainActivity.this, 0);
                    }
                    dialog.show();
                    break;
                // Opens the battery setting dialog under the same single-dialog guard and theme
                // choice.
                case R.id.rlBattery:
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        dialog = new BaterySettingDialog(MainActivity.this,
                                android.R.style.Theme_Holo_Dialog_NoActionBar);
                    } else {
                        dialog = new BaterySettingDialog(MainActivity.this, 0);
                    }
                    dialog.show();
                    break;
                // The picker opens at the stored start time, unpacked from the hour * 100 + minute
                // form, and runs in 24-hour mode; choosing 6:05 stores 605 and shows "06:05".
                case R.id.rl_DND_start:
                    int startDnd = sharePreferenceUtils.getDNDStartTime();
                    int hourStart = startDnd / 100;
                    int minuteStart = startDnd % 100;
                    TimePickerDialog mTimePicker = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            sharePreferenceUtils.setDNDStartTime((selectedHour * 100) + selectedMinute);
                            tvDNDStartSecond.setText(String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute));
                        }
                    }, hourStart, minuteStart, true);//Yes 24 hour time
                    mTimePicker.setTitle(getString(R.string.start_time));
                    mTimePicker.show();
                    break;
                // Mirror of the start case for the stop time; the chosen value is packed the same
                // way, so 23:59 is stored as 2359.
                case R.id.rl_DND_stop:
                    int stopDnd = sharePreferenceUtils.getDNDStopTime();
                    int hourStop = stopDnd / 100;
                    int minuteStop = stopDnd % 100;
                    TimePickerDialog mTimePickerStop = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            sharePreferenceUtils.setDNDStopTime((selectedHour * 100) + selectedMinute);
                            tvDNDStopSecond.setText(String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute));
                        }
                    }, hourStop, minuteStop, true);//Yes 24 hour time
                    mTimePickerStop.setTitle(getString(R.string.end_time));
                    mTimePickerStop.show();
                    break;
                // Opens the store page for this app's own package and thanks the user; unlike the
                // exit dialog, this path does not save the rate flag.
                case R.id.rlRate:
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    startActivity(in);
                    Toast.makeText(MainActivity.this, "Thanks for your rating and comment :)", Toast.LENGTH_LONG).show();
                    overridePendingTransition(R.anim.in, R.anim.main_activity_out);
                    break;
                // Sends a plain-text share of the store link through a chooser, so the user picks
                // the target app.
                case R.id.rlShare:
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_TEXT, "#share Good Apps :D https://play.google.com/store/apps/details?id=" + getPackageName());
                    i.setType("text/plain");
                    startActivity(Intent.createChooser(i, "Share via"));
                    Toast.makeText(MainActivity.this, "Thanks for sharing", Toast.LENGTH_LONG).show();
                    break;
                case R.id.rlPolicy:
                    Intent intentPolicy = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy" +
                            ".example/privacy-policy"));
                    startActivity(intentPolicy);
                    break;

                // The single-choice list starts on the stored module index. Choosing an entry
                // stores its index, closes the list and updates the row label from the same array.
                // The DialogInterface parameter shadows the activity's dialog field, so dismiss
                // acts on this list only.
                case R.id.rlFlashModule:
                    new AlertDialog.Builder(MainActivity.this).setTitle(R.string.flash_module)
                            .setSingleChoiceItems(listFlashModule, SharePreferenceUtils.getInstance(MainActivity.this)
                                            .getFlashModule(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SharePreferenceUtils.getInstance(MainActivity.this)
                                                    .setFlashModule(which);
                                            dialog.dismiss();
                                            tvFlashModule.setText(listFlashModule[which]);
                                        }
                                    }).create().show();

                default:
                    break;
            }
        }
    };

    /**
     * Persists each switch change by view id; the flash and call switches also update the state of
     * dependent rows, and the DND switch enables or disables its time rows.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton
            .OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            switch (compoundButton.getId()) {
                // Turning flash off always saves the flag and disables the dependent views at
                // once. Turning it on from API 23 leaves the preference unchanged until
                // checkPermission finds or obtains CAMERA and READ_PHONE_STATE; on older versions
                // it saves and enables immediately.
                case R.id.ivFlashOnOff:
                    if (!b) {
                        sharePreferenceUtils.setFlashOnOff(false);
                        setViewEnable(false);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkPermission();
                        } else {
                            sharePreferenceUtils.setFlashOnOff(true);
                            setViewEnable(true);
                        }

                    }
                    break;
                // Only swDND carries this id, so its isChecked value equals b here.
                case R.id.ivDND_title:
                    setViewDNDEnable(swDND.isChecked());
                    sharePreferenceUtils.setDNDOnOff(swDND.isChecked());
                    break;
                case R.id.ivNormalMode:
                    if (!b) {
                        sharePreferenceUtils.setNormalMode(false);
                    } else {
                        sharePreferenceUtils.setNormalMode(true);
                    }
                    break;
                case R.id.ivVibrateMode:
                    if (!b) {
                        sharePreferenceUtils.setVibrateMode(false);
                    } else {
                        sharePreferenceUtils.setVibrateMode(true);
                    }
                    break;
                case R.id.ivSilentMode:
                    if (!b) {
                        sharePreferenceUtils.setSilentMode(false);
                    } else {
                        sharePreferenceUtils.setSilentMode(true);
                    }
                    break;
                // The call row is clickable only while calls are on, so its dialog cannot open
                // with the feature off; the label colour follows the same flag.
                case R.id.ivCallOnOff:
                    if (!b) {
                        sharePreferenceUtils.setCall(false);
                        rlCallOnOff.setClickable(false);
                        tvCallOnOff.setTextColor(getResources().getColor(R.color
                                .lollipop_light_text_disable));
                    } else {
                        sharePreferenceUtils.setCall(true);
                        rlCallOnOff.setClickable(true);
                        tvCallOnOff.setTextColor(getResources().getColor(R.color
                                .lollipop_light_text_normal));
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Builds the rate prompt shown on back press. Both buttons finish the activity, but only the
     * rate button also opens the store page and saves the rate flag, which makes later launches
     * use the double-press exit instead. A local dialog is used, so the shared dialog field is
     * unaffected.
     */
    public void showRateDialogExit() {
        Dialog dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new Dialog(MainActivity.this,
                    android.R.style.Theme_Holo_Dialog_NoActionBar);
        } else {
            dialog = new Dialog(MainActivity.this);
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);

        TextView btnRate = (TextView) dialog.findViewById(R.id.btRate);
        TextView btnExit = (TextView) dialog.findViewById(R.id.btExit);
        btnRate.setTypeface(type_Roboto_Medium);
        btnExit.setTypeface(type_Roboto_Medium);
        TextView tvRateTitle = (TextView) dialog.findViewById(R.id.tvRateTitle);
        tvRateTitle.setTypeface(type_Roboto_Medium);
        TextView tvRateContent = (TextView) dialog.findViewById(R.id.tvRateContent);
        tvRateContent.setTypeface(type_Roboto_Regular);
        btnRate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String pkgName = getPackageName();
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
                startActivity(in);
                Toast.makeText(MainActivity.this, "Thank for your rating and comment :)", Toast.LENGTH_LONG).show();
                sharePreferenceUtils.setBoolean(KEY_RATE, true);
                finish();
            }
        });
        btnExit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * The prompt is not cancelable, so neither back nor an outside tap closes it and only the two
     * buttons dismiss it. The result code is captured and passed to uninstallApp unchanged.
     */
    public void showUninstallDialog(final int result) {
        Dialog dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new Dialog(MainActivity.this,
                    android.R.style.Theme_Holo_Dialog_NoActionBar);
        } else {
            dialog = new Dialog(MainActivity.this);
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_uninstall);

        TextView btnUninstall = (TextView) dialog.findViewById(R.id.btUninstall);
        TextView btnCancle = (TextView) dialog.findViewById(R.id.btCancle);
        btnUninstall.setTypeface(type_Roboto_Medium);
        btnCancle.setTypeface(type_Roboto_Medium);
        TextView tvRateTitle = (TextView) dialog.findViewById(R.id.tvRateTitle);
        tvRateTitle.setTypeface(type_Roboto_Medium);
        TextView tvRateContent = (TextView) dialog.findViewById(R.id.tvRateContent);
        tvRateContent.setTypeface(type_Roboto_Regular);

        btnUninstall.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                uninstallApp(result);
                dialog.dismiss();
            }
        });
        btnCancle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Launches the system uninstall screen for the packages matching the code: 1 for the first, 2
     * for the second, and 3 for both, which starts two delete intents back to back. Any other
     * code, including 0, does nothing.
     */
    public void uninstallApp(int code) {
        if (code == 1) {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + PACKAGE_FREE_ALERT));
            startActivity(intent);
        } else if (code == 2) {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + PACKAGE_FREE_NOTIFICATION));
            startActivity(intent);
        } else if (code == 3) {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + PACKAGE_FREE_ALERT));
            startActivity(intent);
            Intent intent2 = new Intent(Intent.ACTION_DELETE);
            intent2.setData(Uri.parse("package:" + PACKAGE_FREE_NOTIFICATION));
            startActivity(intent2);
        }
    }

    // 1: free alert app installed, 2: free notification app installed, 3: both
    private int isFreeVersionInstalled() {
        // Builds a bit mask in which the first package adds 1 and the second adds 2, so both
        // present gives 3 and neither gives 0. A missing package throws NameNotFoundException,
        // which is caught and leaves the sum unchanged.
        PackageManager pm = getPackageManager();
        int result = 0;

        try {
            pm.getPackageInfo(PACKAGE_FREE_ALERT, PackageManager.GET_ACTIVITIES);
            result += 1;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        try {
            pm.getPackageInfo(PACKAGE_FREE_NOTIFICATION, PackageManager.GET_ACTIVITIES);
            result += 2;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }

        return result;
    }


    /**
     * Replaces the battery label text exactly as given; unlike initView it appends no percent
     * sign, so the caller passes the full string.
     */
    public void updateBattery(String bat) {
        tvBatteryPercent.setText(bat);
    }

    /**
     * Applies the master flash state to every dependent switch and row: the switches are enabled
     * or disabled with their thumbs tinted or cleared, and the rows become clickable or not.
     */
    private void setViewEnable(boolean isEnable) {
        ivCallOnOff.setEnabled(isEnable);
        ivNormalMode.setEnabled(isEnable);
        ivVibrateMode.setEnabled(isEnable);
        ivSilentMode.setEnabled(isEnable);
        ivManageApp.setEnabled(isEnable);
        int colorDisable = getResources().getColor(R.color.switch_thumb_disable);
        if (!isEnable) {
            ivCallOnOff.getThumbDrawable().setColorFilter(colorDisable, android.graphics
                    .PorterDuff.Mode.MULTIPLY);
            ivNormalMode.getThumbDrawable().setColorFilter(colorDisable, android.graphics
                    .PorterDuff.Mode.MULTIPLY);
            ivVibrateMode.getThumbDrawable().setColorFilter(colorDisable, android.graphics
                    .PorterDuff.Mode.MULTIPLY);
            ivSilentMode.getThumbDrawable().setColorFilter(colorDisable, android.graphics
                    .PorterDuff.Mode.MULTIPLY);
            ivManageApp.getThumbDrawable().setColorFilter(colorDisable, android.graphics
                    .PorterDuff.Mode.MULTIPLY);

        } else {
            ivCallOnOff.getThumbDrawable().clearColorFilter();
            ivNormalMode.getThumbDrawable().clearColorFilter();
            ivVibrateMode.getThumbDrawable().clearColorFilter();
            ivSilentMode.getThumbDrawable().clearColorFilter();
            ivManageApp.getThumbDrawable().clearColorFilter();
        }

        // Every row, including SMS, battery and manage-app, first follows the master flag.
        rlCallOnOff.setClickable(isEnable);
        rlSMSOnOff.setClickable(isEnable);
        rlNormalMode.setClickable(isEnable);
        rlVibrateMode.setClickable(isEnable);
        rlSilentMode.setClickable(isEnable);
        rlManageApp.setClickable(isEnable);
        rlBattery.setClickable(isEnable);


        // When enabled, the call and SMS rows are narrowed further by their own stored flags, so
        // the row for a feature that is off stays unclickable even with flash on.
        if (isEnable) {
            rlCallOnOff.setClickable(sharePreferenceUtils.isCall());
            rlSMSOnOff.setClickable(sharePreferenceUtils.isSMS());

        }

        // Only the mode, manage-app and battery labels follow the master flag directly here; the
        // call label is handled separately below.
        int textColorEnable = getResources().getColor(R.color.lollipop_light_text_normal);
        int textColorDisable = getResources().getColor(R.color.lollipop_light_text_disable);
        if (isEnable) {
            tvNormalMode.setTextColor(textColorEnable);
            tvVibrateMode.setTextColor(textColorEnable);
            tvSilentMode.setTextColor(textColorEnable);
            tvManageApp.setTextColor(textColorEnable);
            tvBattery.setTextColor(textColorEnable);
        } else {
            tvNormalMode.setTextColor(textColorDisable);
            tvVibrateMode.setTextColor(textColorDisable);
            tvSilentMode.setTextColor(textColorDisable);
            tvManageApp.setTextColor(textColorDisable);
            tvBattery.setTextColor(textColorDisable);
        }

        // The call label colour comes from the row's final clickable state, so it reflects both
        // the master switch and the stored call flag.
        if (rlCallOnOff.isClickable()) {
            tvCallOnOff.setTextColor(textColorEnable);
        } else {
            tvCallOnOff.setTextColor(textColorDisable);
        }
    }

    /**
     * Falls back to the singleton when the field is still null, which covers a call made before
     * onCreate assigned it.
     */
    public SharePreferenceUtils getSharePreferenceUtils() {
        if (sharePreferenceUtils != null) {
            return sharePreferenceUtils;
        }
        return SharePreferenceUtils.getInstance(MainActivity.this);
    }

    /**
     * Disabled rows do not deliver clicks, so the start and stop pickers open only while DND is
     * on; when enabled, the time labels use a separate colour from their titles.
     */
    private void setViewDNDEnable(boolean b) {
        rlDNDStart.setEnabled(b);
        rlDNDStop.setEnabled(b);
        if (b) {
            tvDNDStart.setTextColor(getResources().getColor(R.color.lollipop_light_text_normal));
            tvDNDStop.setTextColor(getResources().getColor(R.color.lollipop_light_text_normal));
            tvDNDStartSecond.setTextColor(getResources().getColor(R.color.lollipop_seekbar_text_title));
            tvDNDStopSecond.setTextColor(getResources().getColor(R.color.lollipop_seekbar_text_title));
        } else {
            tvDNDStart.setTextColor(getResources().getColor(R.color.lollipop_light_text_disable));
            tvDNDStop.setTextColor(getResources().getColor(R.color.lollipop_light_text_disable));
            tvDNDStartSecond.setTextColor(getResources().getColor(R.color.lollipop_light_text_disable));
            tvDNDStopSecond.setTextColor(getResources().getColor(R.color.lollipop_light_text_disable));
        }
    }

    /**
     * Collects only the permissions not yet held and requests them together, leaving the outcome
     * to onRequestPermissionsResult. When both are already held, it saves the flag and enables the
     * views directly; setChecked(true) there does not rerun the listener if the switch is already
     * checked.
     */
    private void checkPermission() {
        arrPermission = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!AppUtils.checkSelfPermission(this, Manifest.permission.CAMERA)) {
                arrPermission.add(Manifest.permission.CAMERA);
            }
            if (!AppUtils.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                arrPermission.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (!arrPermission.isEmpty()) {
                requestPermissions(arrPermission.toArray(new String[0]), MY_PERMISSIONS_REQUEST_CODE);
            } else {
                if (ivFlashOnOff != null) {
                    sharePreferenceUtils.setFlashOnOff(true);
                    ivFlashOnOff.setChecked(true);
                    setViewEnable(true);
                }
            }
        }
    }


    /**
     * Counts granted CAMERA and READ_PHONE_STATE entries and compares the count with the size of
     * arrPermission built in checkPermission. If only CAMERA was requested, one grant matches size
     * 1 and flash is turned on; an empty result array counts 0 and is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CODE: {
                int countPermission = 0;
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.CAMERA)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            countPermission++;
                        }
                    } else if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            countPermission++;
                        }
                    }
                }
                // In the granted path the switch is usually already checked, so the views and the
                // preference are updated explicitly rather than through the listener.
                if (countPermission == arrPermission.size()) {
                    if (ivFlashOnOff != null) {
                        ivFlashOnOff.setChecked(true);
                        setViewEnable(true);
                        sharePreferenceUtils.setFlashOnOff(true);
                    }
                } else {
                    // Unchecking the switch runs onCheckedChangeListener with false, which also
                    // saves the flag as off and disables the dependent views.
                    if (ivFlashOnOff != null) {
                        ivFlashOnOff.setChecked(false);
                        sharePreferenceUtils.setFlashOnOff(false);
                    }
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }

        }
    }
}
