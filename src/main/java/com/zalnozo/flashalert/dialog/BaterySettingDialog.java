/*
 * Shows a dialog for a battery percentage setting: the seek bar is loaded from the stored value,
 * its label follows the bar, and OK saves the value and passes the label text to
 * MainActivity.updateBattery. Cancel or back closes the dialog without saving, since only OK
 * writes to the preferences.
 */
package com.zalnozo.flashalert.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnozo.flashalert.activites.MainActivity;
import com.zalnozo.premium.flashnotification.R;

public class BaterySettingDialog extends Dialog {

	private MainActivity settingActivity;
	private TextView tvOnLength;
	private TextView btOK;
	private TextView btCancle;

	private SeekBar sbOnLength;

	public BaterySettingDialog(MainActivity activity, int theme) {
		super(activity, theme);

		this.settingActivity = activity;

		// The window feature has to be requested before setContentView, which Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		// Back closes the dialog; a tap outside it does not.
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_battery_setting);

		tvOnLength = (TextView) findViewById(R.id.battery_setting_onlength_count);

		btOK = (TextView) findViewById(R.id.battery_setting_bt_ok);
		btCancle = (TextView) findViewById(R.id.battery_setting_bt_cancel);

		btOK.setTypeface(MainActivity.type_Roboto_Medium);

		btCancle.setTypeface(MainActivity.type_Roboto_Medium);

		((TextView) findViewById(R.id.battery_setting_title))
				.setTypeface(MainActivity.type_Roboto_Medium);
		((TextView) findViewById(R.id.battery_setting_onlength_title))
				.setTypeface(MainActivity.type_Roboto_Regular);
		((TextView) findViewById(R.id.battery_setting_onlength_count))
				.setTypeface(MainActivity.type_Roboto_Regular);

		sbOnLength = (SeekBar) findViewById(R.id.battery_setting_onlength_seekbar);

		sbOnLength.setOnSeekBarChangeListener(onSeekBar);
		btOK.setOnClickListener(onClickListener);
		btCancle.setOnClickListener(onClickListener);

		// the seek bar moves in steps of 5 percent
		sbOnLength.setProgress(settingActivity.getSharePreferenceUtils()
				.getBattery() / 5);
		// The label shows the stored value itself, so a stored 37 reads 37 % while the bar sits at
		// 7, which is 35 %; pressing OK then saves 35.
		tvOnLength.setText(settingActivity.getSharePreferenceUtils()
				.getBattery() + " %");
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The bar position is turned back into a percentage, e.g. progress 12 saves 60, and
			// the same number with " %" goes to the activity's label.
			case R.id.battery_setting_bt_ok:
				settingActivity.getSharePreferenceUtils().setBattery(
						sbOnLength.getProgress() * 5);
				settingActivity.updateBattery(sbOnLength.getProgress()
						* 5
						+ " %");
				dismiss();
				break;
			case R.id.battery_setting_bt_cancel:
				dismiss();
				break;
			default:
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

			// Updates only the label; nothing is stored until OK.
			if (seekBar.getId() == R.id.battery_setting_onlength_seekbar) {
				tvOnLength.setText(progress * 5
						+ " %");
			}
		}
	};
}
