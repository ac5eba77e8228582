/*
 * Lets the user set the SMS flash on length, off length and repeat count with three seek bars.
 * Each slider moves in 50 ms steps, or single counts for the repeat count. The constructor loads
 * the stored values into the sliders and labels, and OK writes the slider values back to the
 * activity's preference helper. The Test button starts or stops a FlashManager run on a background
 * thread using the current slider lengths. The slider listener changes that run's on and off times
 * while it moves, and every way of closing the dialog calls stop on the run.
 */
package com.zalnozo.flashalert.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnozo.flashalert.activites.MainActivity;
import com.zalnozo.flashalert.alert.FlashManager;
import com.zalnozo.premium.flashnotification.R;

public class SmsSettingDialog extends Dialog {

	/**
	 * Host activity. Its preference helper is read when the dialog is built and written when OK is
	 * pressed, and its resources supply the Test button labels.
	 */
	private MainActivity      settingActivity;

	private TextView          tvOnLength;
	private TextView          tvOffLength;
	private TextView          tvTimes;
	private TextView          btOK;
	private TextView          btCancle;
	private TextView          btTest;

	private SeekBar           sbOnLength;
	private SeekBar           sbOffLength;
	private SeekBar           sbTimes;

	/**
	 * Holds the test run started by the Test button. Null means no test is running, so the Test
	 * handler uses it as its on/off toggle, and the slider handler only pushes new timings while
	 * it is set.
	 */
	private FlashManager      flashManager;

	/**
	 * One click listener serves OK, Cancel and Test, telling them apart by view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		                                          @Override
		                                          public void onClick(View v) {
			                                          switch (v.getId()) {
				                                          case R.id.sms_setting_bt_ok:
					                                          // Slider positions map to 50 ms steps: progress p is
					                                          // stored as (p + 1) * 50, so progress 0 saves 50 ms
					                                          // and progress 5 saves 300 ms. The +1 keeps the
					                                          // shortest length above zero.
					                                          settingActivity.getSharePreferenceUtils().setSMSOnLength((sbOnLength.getProgress() + 1) * 50);
					                                          settingActivity.getSharePreferenceUtils().setSMSOffLength((sbOffLength.getProgress() + 1) * 50);
					                                          // The repeat count is progress + 1, so the lowest
					                                          // slider position saves one time.
					                                          settingActivity.getSharePreferenceUtils().setTimes(sbTimes.getProgress() + 1);
					                                          // Dismissing also fires the dismiss listener set in
					                                          // the constructor, which calls stop on any test run
					                                          // as well.
					                                          dismiss();
					                                          if (flashManager != null) {
						                                          flashManager.stop();
					                                          }
					                                          break;

				                                          case R.id.sms_setting_bt_cancel:
					                                          dismiss();
					                                          if (flashManager != null) {
						                                          flashManager.stop();
					                                          }
					                                          break;

				                                          case R.id.sms_setting_bt_test:
					                                          // On the first press the label switches to its stop
					                                          // text and a run starts with the sliders' current on
					                                          // and off lengths. The repeat slider is not used for
					                                          // the test.
					                                          if (flashManager == null) {
						                                          btTest.setText(settingActivity.getResources().getString(R.string.test_off));
						                              
						                                          flashManager = FlashManager.getInstance(settingActivity, (sbOnLength.getProgress() + 1) * 50,
								                                                                          (sbOffLength.getProgress() + 1) * 50, 0, false);
						                                          // The run executes on its own thread, so the
						                                          // dialog's UI thread keeps handling clicks and
						                                          // slider moves.
						                                          new Thread(flashManager).start();
					                                          }
					                                          else {
						                                          btTest.setText(settingActivity.getResources().getString(R.string.test_on));
						                              
						                                          // On the second press the label returns to its start
						                                          // text and the run is stopped only if it is still
						                                          // running. The field is then cleared so the next
						                                          // press starts a fresh run.
						                                          if (flashManager.isRunning()) {
							                                          flashManager.stop();
						                                          }
						                                          flashManager = null;
					                                          }
					                                          break;
				                                          default :
			                                          }
		                                          }
	                                          };

	/**
	 * Keeps each value label in step with its slider. While a test run exists, it also gives that
	 * run the new on or off length, so the running flash changes live.
	 */
	private SeekBar.OnSeekBarChangeListener onSeekBar   = new SeekBar.OnSeekBarChangeListener() {

		                                                    @Override
		                                                    public void onStopTrackingTouch(SeekBar seekBar) {

		                                                    }

		                                                    @Override
		                                                    public void onStartTrackingTouch(SeekBar seekBar) {

		                                                    }

		                                                    @Override
		                                                    public void onProgressChanged(SeekBar seekBar, int progress,
		                                                    		boolean fromUser) {
			                                                    switch (seekBar.getId()) {
				                                                    case R.id.sms_setting_onlength_seekbar:
					                                                    if (flashManager != null) {
						                                                    // Uses the same (progress + 1) * 50 mapping as the
						                                                    // OK handler, e.g. progress 3 gives 200 ms.
						                                                    flashManager.setTime_on((progress + 1) * 50);
					                                                    }
					                                                    tvOnLength.setText((((progress + 1) * 50) + " ms"));
					                                                    break;
				                                                    case R.id.sms_setting_offlength_seekbar:
					                                                    if (flashManager != null) {
						                                                    flashManager.setTime_off((progress + 1) * 50);
					                                                    }
					                                                    tvOffLength.setText((((progress + 1) * 50) + " ms"));
					                                                    break;
				                                                    case R.id.sms_setting_times_seekbar:
					                                                    // The repeat count only updates its label; it never
					                                                    // reaches the test run.
					                                                    tvTimes.setText((((progress + 1)) + " time(s)"));
					                                                    break;

				                                                    default :
			                                                    }
		                                                    }
	                                                    };

	/**
	 * Builds the layout, attaches the listeners, then loads the stored values into the sliders and
	 * labels. The theme is passed straight to Dialog.
	 */
	public SmsSettingDialog(MainActivity settingActivity, int theme) {
		super(settingActivity, theme);
		this.settingActivity = settingActivity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		// The back key cancels the dialog but a touch outside does not, so it closes only through
		// the buttons or the back key.
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_sms_setting);
		tvOnLength = (TextView) findViewById(R.id.sms_setting_onlength_count);
		tvOffLength = (TextView) findViewById(R.id.sms_setting_offlength_count);
		tvTimes = (TextView) findViewById(R.id.sms_setting_times_count);

		btOK = (TextView) findViewById(R.id.sms_setting_bt_ok);
		btCancle = (TextView) findViewById(R.id.sms_setting_bt_cancel);
		btTest = (TextView) findViewById(R.id.sms_setting_bt_test);

		btOK.setTypeface(MainActivity.type_Roboto_Medium);
		btCancle.setTypeface(MainActivity.type_Roboto_Medium);
		btTest.setTypeface(MainActivity.type_Roboto_Medium);

		((TextView) findViewById(R.id.sms_setting_title)).setTypeface(MainActivity.type_Roboto_Medium);

		((TextView) findViewById(R.id.sms_setting_onlength_title)).setTypeface(MainActivity.type_Roboto_Regular);
		((TextView) findViewById(R.id.sms_setting_onlength_count)).setTypeface(MainActivity.type_Roboto_Regular);
		((TextView) findViewById(R.id.sms_setting_offlength_title)).setTypeface(MainActivity.type_Roboto_Regular);
		((TextView) findViewById(R.id.sms_setting_offlength_count)).setTypeface(MainActivity.type_Roboto_Regular);
		((TextView) findViewById(R.id.sms_setting_times_title)).setTypeface(MainActivity.type_Roboto_Regular);
		((TextView) findViewById(R.id.sms_setting_times_count)).setTypeface(MainActivity.type_Roboto_Regular);

		sbOnLength = (SeekBar) findViewById(R.id.sms_setting_onlength_seekbar);
		sbOffLength = (SeekBar) findViewById(R.id.sms_setting_offlength_seekbar);
		sbTimes = (SeekBar) findViewById(R.id.sms_setting_times_seekbar);

		// Listeners are attached before the setProgress calls below, so those programmatic changes
		// also run onProgressChanged. The flashManager field is still null then, so only the
		// labels change.
		sbOnLength.setOnSeekBarChangeListener(onSeekBar);
		sbOffLength.setOnSeekBarChangeListener(onSeekBar);
		sbTimes.setOnSeekBarChangeListener(onSeekBar);

		btOK.setOnClickListener(onClickListener);
		btCancle.setOnClickListener(onClickListener);
		btTest.setOnClickListener(onClickListener);

		// This is the inverse of the save mapping: a stored 300 ms gives 300 / 50 - 1 = 5. Integer
		// division rounds down, so a stored 275 lands on progress 4, which is the 250 ms position.
		sbOnLength.setProgress((settingActivity.getSharePreferenceUtils().getSMSOnLength() / 50) - 1);

		sbOffLength.setProgress((settingActivity.getSharePreferenceUtils().getSMSOffLength() / 50) - 1);

		sbTimes.setProgress(settingActivity.getSharePreferenceUtils().getTimes() - 1);

		// Labels are set from the stored values rather than from the sliders. For a stored 275 the
		// label reads 275 ms while the slider sits at the 250 ms position until it is moved.
		tvOnLength.setText(settingActivity.getSharePreferenceUtils().getSMSOnLength() + " ms");
		tvOffLength.setText(settingActivity.getSharePreferenceUtils().getSMSOffLength() + " ms");
		tvTimes.setText(settingActivity.getSharePreferenceUtils().getTimes() + " time(s)");

		// Cancelling a dialog also dismisses it, so after the back key both this listener and the
		// dismiss listener below call stop.
		setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (flashManager != null) {
					flashManager.stop();
				}
			}
		});
		// Runs on every close path, including OK and Cancel, so stop is called whichever way the
		// dialog closes. The field itself is not cleared here.
		setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (flashManager != null) {
					flashManager.stop();
				}
			}
		});
	}
}
