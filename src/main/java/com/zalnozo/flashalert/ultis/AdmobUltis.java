/*
 * Holds an Activity for two ad display calls; as shown, both methods return without doing
 * anything.
 */
package com.zalnozo.flashalert.ultis;

import android.app.Activity;

public class AdmobUltis {

	Activity context;

	public AdmobUltis(Activity context) {
		this.context = context;
	}
	public void loadAdsBanner() {
	}

	public void displayAdsFull() {
	}
}
