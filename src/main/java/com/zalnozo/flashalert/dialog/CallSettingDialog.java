/*
 * Shows a dialog that edits how long the flash stays on and off during a call and can preview
 * those timings. The two seek bars are loaded from the stored lengths, their labels follow them,
 * and OK writes both back to the preferences. The Test button toggles a blink loop on the shared
 * FlashManager in a new thread, and moving a bar while it runs changes that loop's timing. OK,
 * Cancel, back and dismissing all stop the loop.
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

public class CallSettingDialog extends Dialog {

	private MainActivity settingActivity;
	private TextView tvOnLength;
	private TextView tvOffLength;
	private TextView btOK;
	private TextView btCancle;
	private TextView btTest;

	private SeekBar sbOnLength;
	private SeekBar sbOffLength;

	/**
	 * Non-null only from a Test press that starts a loop until the next press; it points at the
	 * shared FlashManager instance that other callers of getInstance also get.
	 */
	private FlashManager flashManager;

	public CallSettingDialog(MainActivity activity, int theme) {
		super(activity, theme);

		this.settingActivity = activity;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		// Back cancels the dialog; a tap outside does not close it.
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_call_setting);

		tvOnLength = (TextView) findViewById(R.id.call_setting_onlength_count);
		tvOffLength = (TextView) findViewById(R.id.call_setting_offlength_count);
		btOK = (TextView) findViewById(R.id.call_setting_bt_ok);
		btCancle = (TextView) findViewById(R.id.call_setting_bt_cancel);
		btTest = (TextView) findViewById(R.id.call_setting_bt_test);

		btOK.setTypeface(MainActivity.type_Roboto_Medium);
		btCancle.setTypeface(MainActivity.type_Roboto_Medium);
		btTest.setTypeface(MainActivity.type_Roboto_Medium);

		((TextView) findViewById(R.id.call_setting_title))
				.setTypeface(MainActivity.type_Roboto_Medium);
		((TextView) findViewById(R.id.call_setting_onlength_title))
				.setTypeface(MainActivity.type_Roboto_Regular);
		((TextView) findViewById(R.id.call_setting_onlength_count))
				.setTypeface(MainActivity.type_Roboto_Regular);
		((TextView) findViewById(R.id.call_setting_offlength_title))
				.setTypeface(MainActivity.type_Roboto_Regular);
		((TextView) findViewById(R.id.call_setting_offlength_count))
				.setTypeface(MainActivity.type_Roboto_Regular);

		sbOnLength = (SeekBar) findViewById(R.id.call_setting_onlength_seekbar);
		sbOffLength = (SeekBar) findViewById(R.id.call_setting_offlength_seekbar);

		sbOnLength.setOnSeekBarChangeListener(onSeekBar);
		sbOffLength.setOnSeekBarChangeListener(onSeekBar);
		btOK.setOnClickListener(onClickListener);
		btCancle.setOnClickListener(onClickListener);
		btTest.setOnClickListener(onClickListener);

		// each seek bar step is 50 ms, progress 0 meaning 50 ms
		sbOnLength.setProgress((settingActivity.getSharePreferenceUtils()
				.getCallOnLength() / 50) - 1);
		sbOffLength.setProgress((settingActivity.getSharePreferenceUtils()
				.getCallOffLength() / 50) - 1);

		// The labels are set after the bars so they show the stored lengths exactly; a stored 320
		// puts the bar at 5, which is 300 ms, while the label reads 320 ms.
		tvOnLength.setText(settingActivity.getSharePreferenceUtils()
				.getCallOnLength() + " ms");
		tvOffLength.setText(settingActivity.getSharePreferenceUtils()
				.getCallOffLength() + " ms");

		// Both listeners stop a running test so the blink loop does not outlive the dialog; the
		// loop switches the torch off itself once it sees the stop.
		setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				if (flashManager != null)
					flashManager.stop();

			}
		});
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (flashManager != null)
					flashManager.stop();
			}
		});

	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Progress is turned back into milliseconds, e.g. progress 5 saves 300 ms, so the
			// smallest length is 50 ms.
			case R.id.call_setting_bt_ok:
				settingActivity.getSharePreferenceUtils().setCallOnLength(
						50 * (sbOnLength.getProgress()+1));
				settingActivity.getSharePreferenceUtils().setCallOffLength(
						50 * (sbOffLength.getProgress()+1));
				// The dismiss listener also stops the test; stop() only sets flags, so stopping
				// twice has the same effect as once.
				dismiss();
				if (flashManager != null)
					flashManager.stop();
				break;
			case R.id.call_setting_bt_cancel:
				dismiss();
				if (flashManager != null)
					flashManager.stop();
				break;
			case R.id.call_setting_bt_test:

				// flashManager doubles as the toggle state. When it is non-null a test blink is
				// running, and 0 repeats makes it blink until stopped.
				if (flashManager == null) {
					// The test takes the bars' current positions, not the stored values, so it
					// previews unsaved settings.
					btTest.setText(settingActivity.getResources().getString(R.string.test_off));
					flashManager = FlashManager.getInstance(settingActivity,
							(sbOnLength.getProgress() +1)* 50,
							(sbOffLength.getProgress() +1)* 50, 0, false);
					new Thread(flashManager).start();
				} else {
					
					btTest.setText(settingActivity.getResources().getString(R.string.test_on));
					
					if (flashManager.isRunning()) {
						flashManager.stop();
					}
					// Clearing flashManager makes the next press start a fresh test, and seek bar
					// moves then stop updating the running loop.
					flashManager = null;
					
				}

				break;
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener onSeekBar = new SeekBar.OnSeekBarChangeListener() {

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
			case R.id.call_setting_onlength_seekbar:
				// While a test runs, the new on time goes straight into its FlashManager, which
				// sleeps for time_on on each cycle.
				if (flashManager != null)
					flashManager.setTime_on((progress + 1)
							* 50);
				tvOnLength.setText((progress + 1)	* 50
						+ " ms");
				break;
			case R.id.call_setting_offlength_seekbar:
				// Same for the off time, which the loop sleeps for after each off call.
				if (flashManager != null)
					flashManager.setTime_off((progress + 1)
							* 50);
				tvOffLength.setText((progress + 1) * 50
						+ " ms");
				break;
			default:
				break;
			}
		}
	};
}
