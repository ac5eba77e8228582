package com.zalnozo.flashalert;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.zalnozo.flashalert.alert.FlashManager;
import com.zalnozo.flashalert.service.AccessService;
import com.zalnozo.flashalert.service.NotificationService;
import com.zalnozo.flashalert.ultis.SharePreferenceUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in the tests: cameras whose torch changes are recorded, the battery, and a
 * clean slate for the app's process-wide singletons, which outlive a Robolectric test.
 */
public final class Phone {

	/** Camera ids in the order the torch was lit. */
	public static final List<String> lit = Collections.synchronizedList(new ArrayList<String>());

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharePreferenceUtils prefs() {
		return SharePreferenceUtils.getInstance(app());
	}

	/** Forgets what an earlier test left: a blinking loop, the preferences singleton, the services. */
	public static void reset() {
		stopFlash();
		// A null instance is how flashes() tells that no alert configured a manager.
		FlashManager.instance = null;
		// The private static fields are reached by name, so renaming one of them makes these calls
		// throw.
		ReflectionHelpers.setStaticField(SharePreferenceUtils.class, "instance", null);
		ReflectionHelpers.setStaticField(NotificationService.class, "isActive", false);
		ReflectionHelpers.setStaticField(AccessService.class, "isActive", false);
		NotificationService.appList = null;
		AccessService.appList = null;
		lit.clear();
		// Restores the sticky 80 % broadcast in case a test left a lower level behind.
		battery(80);
	}

	public static CameraManager cameras(int count) {
		CameraManager cameraManager = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
		for (int i = 0; i < count; i++) {
			// Ids are "0", "1" and so on, in order, so the second camera is "1".
			shadowOf(cameraManager).addCamera("" + i, ShadowCameraCharacteristics.newCameraCharacteristics());
		}
		// Only switch-on events are recorded; turning a torch off adds nothing to lit.
		cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
			@Override
			public void onTorchModeChanged(String cameraId, boolean enabled) {
				if (enabled) {
					lit.add(cameraId);
				}
			}
		}, null);
		return cameraManager;
	}

	public static boolean torch(String cameraId) {
		return shadowOf((CameraManager) app().getSystemService(Context.CAMERA_SERVICE)).getTorchMode(cameraId);
	}

	/**
	 * The level is given out of a scale of 100, so percent is the charge itself. Because the
	 * broadcast is sticky, later receivers read it at once.
	 */
	public static void battery(int percent) {
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", percent).putExtra("scale", 100));
	}

	public static void grant() {
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
	}

	/** Installs an app with one launcher activity labelled with its name. */
	public static void install(String packageName, String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app().getPackageManager()).installPackage(info);

		ResolveInfo launcher = new ResolveInfo();
		launcher.nonLocalizedLabel = name;
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = packageName;
		launcher.activityInfo.name = packageName + ".Main";
		launcher.activityInfo.applicationInfo = info.applicationInfo;
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls the calling thread for up to 5000 ms, then fails with "timed out" instead of hanging.
	 * It never runs the main looper, so another thread has to meet the condition.
	 */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.yield();
		}
	}

	/** True while a thread is inside FlashManager.run(). */
	public static boolean blinking() {
		// Looks at the stacks of all live threads, so a loop counts whether the test started it or
		// the app did.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(FlashManager.class.getName()) && frame.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Ends a blinking loop and waits until its thread has left the torch dark. */
	public static void stopFlash() {
		if (FlashManager.instance != null) {
			FlashManager.instance.stop();
		}
		// Waits even when instance is null, since a loop whose manager is no longer referenced may
		// still be running.
		await(() -> !blinking());
	}

	/**
	 * True when an alert source started the flash: the flash manager is configured only then, and
	 * the torch is seen lit before the loop is stopped again.
	 */
	public static boolean flashes(Runnable alert) {
		// Cleared first, so any instance found afterwards can only come from this alert.
		FlashManager.instance = null;
		lit.clear();
		alert.run();
		if (FlashManager.instance == null) {
			return false;
		}
		// If a manager was configured but the torch never lights, await fails the test instead of
		// this returning false.
		await(() -> !lit.isEmpty());
		stopFlash();
		return true;
	}
}
