/*
 * Static helpers for API-level checks, runtime permission checks and loading Roboto fonts from
 * assets. Each font loader falls back to Typeface.DEFAULT when loading fails, so callers always
 * get a usable typeface.
 */
package com.zalnozo.flashalert.ultis;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class AppUtils {

	/**
	 * True on API 24 (N) and above.
	 */
	public static boolean isNewFlash() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public static Typeface getTypefaceRobotoThin(Context context) {
		// The default is kept when createFromAsset throws, for example when the asset file is
		// missing.
		Typeface tf = Typeface.DEFAULT;
		try {
			tf = Typeface.createFromAsset(context.getAssets(),
					"fonts/Roboto-Thin.ttf");

			if (tf == null) {
				tf = Typeface.DEFAULT;
			}
		} catch (Exception e) {
			tf = Typeface.DEFAULT;
		}
		return tf;
	}

	public static Typeface getTypefaceRobotoRegular(Context context) {
		Typeface tf = Typeface.DEFAULT;
		try {
			tf = Typeface.createFromAsset(context.getAssets(),
					"fonts/Roboto-Regular.ttf");

			if (tf == null) {
				tf = Typeface.DEFAULT;
			}
		} catch (Exception e) {
			tf = Typeface.DEFAULT;
		}
		return tf;
	}

	public static Typeface getTypefaceRobotoMedium(Context context) {
		Typeface tf = Typeface.DEFAULT;
		try {
			tf = Typeface.createFromAsset(context.getAssets(),
					"fonts/Roboto-Medium.ttf");

			if (tf == null) {
				tf = Typeface.DEFAULT;
			}
		} catch (Exception e) {
			tf = Typeface.DEFAULT;
		}
		return tf;
	}

	public static Typeface getTypefaceRobotoLight(Context context) {
		Typeface tf = Typeface.DEFAULT;
		try {
			tf = Typeface.createFromAsset(context.getAssets(),
					"fonts/Roboto-Light.ttf");

			if (tf == null) {
				tf = Typeface.DEFAULT;
			}
		} catch (Exception e) {
			tf = Typeface.DEFAULT;
		}
		return tf;
	}

	/**
	 * Loads the condensed light variant from its own asset file.
	 */
	public static Typeface getTypefaceRobotoCond(Context context) {
		Typeface tf = Typeface.DEFAULT;
		try {
			tf = Typeface.createFromAsset(context.getAssets(),
					"fonts/RobotoCondensed-Light.ttf");

			if (tf == null) {
				tf = Typeface.DEFAULT;
			}
		} catch (Exception e) {
			tf = Typeface.DEFAULT;
		}
		return tf;
	}

	/**
	 * Before API 23, permissions are granted at install, so this returns true without asking.
	 */
	public static boolean checkSelfPermission(Activity activity, String permission) {
		if(isAndroid23()) {
			// ContextCompat does the check, so callers always get one granted/denied answer from
			// the system.
			return (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) ;
		}
		return true;
	}
	
	public static boolean isAndroid23() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * True on API 26 (O) and above.
	 */
	public static boolean isAndroid26() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}
}
