/*
 * Blinks the camera flash on a worker thread through one shared instance: getInstance stores the
 * context and timing, a Thread runs run(), and stop() ends the loop after its current cycle. run()
 * alternates turnOnFlash and turnOffFlash, sleeping time_on and time_off milliseconds between
 * them, for repeat cycles or, when repeat is 0, until stopped. When AppUtils.isNewFlash() is
 * false, getCamera opens the legacy Camera and the torch is set through its parameters; otherwise
 * the torch of one or two camera ids is switched through CameraManager. isFlashOn makes repeated
 * on or off calls do nothing, and mRunId lets a newer run() retire an older loop.
 */
package com.zalnozo.flashalert.alert;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.SystemClock;

import com.zalnozo.flashalert.ultis.AppUtils;
import com.zalnozo.flashalert.ultis.Logcat;
import com.zalnozo.flashalert.ultis.SharePreferenceUtils;

import java.io.IOException;

public class FlashManager implements Runnable {

	/**
	 * Legacy camera opened by getCamera and released at the end of the run that owns it.
	 */
	private Camera camera;
	private Parameters params;
	/**
	 * Last state set on the flash; on and off calls return at once when it already matches.
	 */
	private boolean isFlashOn = false;
	public static FlashManager instance;
	/**
	 * True when no loop is active. stop() sets it, and the loop notices only after a full cycle,
	 * up to time_on + time_off ms later.
	 */
	private volatile boolean mFinished = true;
	/** Counts the runs, so a loop that a newer run() has replaced ends on its next check. */
	private volatile int mRunId;
	public volatile boolean done = true;
	private int time_on = 200;
	private int time_off = 200;
	private int repeat = 0;
	private boolean isNormalMode;

	private int countNormalMode;
	private static Context mContext;

	/**
	 * Camera choice for the CameraManager path, read from preferences by the five-argument
	 * getInstance and passed into each on and off call.
	 */
	private int flashModule;

	private FlashManager() {
		time_on = 500;
		time_off = 500;
		repeat = 0;
	}

	private FlashManager(int time_on, int time_off, int repeat) {
		Logcat.v("Flash: on " + time_on + " off " + time_off + " repeat "
				+ repeat);
		this.time_on = time_on;
		this.time_off = time_off;
		this.repeat = repeat;
	}

	public int getFlashModule() {
		return flashModule;
	}

	public void setFlashModule(int flashModule) {
		this.flashModule = flashModule;
	}

	public int getTime_on() {
		return time_on;
	}

	public void setTime_on(int time_on) {
		this.time_on = time_on;
	}

	public int getTime_off() {
		return time_off;
	}

	public void setTime_off(int time_off) {
		this.time_off = time_off;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public boolean isNormalMode() {
		return isNormalMode;
	}

	public void setNormalMode(boolean isNormalMode) {
		this.isNormalMode = isNormalMode;
	}

	public void increaseCoundNormalMode() {
		countNormalMode++;
	}

	public int getCountNormalMode() {
		return countNormalMode;
	}

	/**
	 * Reconfigures the one shared instance, so settings from an earlier caller are overwritten,
	 * including for a loop already running on it. The context goes into a static field that the
	 * CameraManager path uses to reach the camera service.
	 */
	public static FlashManager getInstance(Context context, int mTimeOn,
			int mTimeOff, int mRepeat, boolean mIsNormalMode) {
		mContext = context;
		if (instance == null) {
			instance = new FlashManager();
		}
		instance.setFlashModule(SharePreferenceUtils.getInstance(context)
				.getFlashModule());
		instance.setNormalMode(mIsNormalMode);
		instance.setTime_on(mTimeOn);
		instance.setTime_off(mTimeOff);
		instance.setRepeat(mRepeat);
		return instance;
	}

	/**
	 * Returns the shared instance with whatever timing it last received; a first call leaves the
	 * constructor defaults of 500 ms on, 500 ms off and repeat 0, meaning endless.
	 */
	public static FlashManager getInstance(Context context) {
		mContext = context;
		if (instance == null) {
			instance = new FlashManager();
		}
		return instance;
	}

	@Override
	public void run() {
		// A second run() while one is already blinking returns at once, so only one loop drives
		// the flash. A run() after stop() replaces a stopped loop that still sleeps.
		if (mFinished) {
			int i = 0;
			final int runId = ++mRunId;
			mFinished = false;
			Logcat.v("Flash run: on " + time_on + " off " + time_off
					+ " repeat " + repeat);
			// The legacy camera must be open before the loop, because the on and off calls only
			// log and return while it is null.
			if (!AppUtils.isNewFlash()) {
				getCamera();
			}
			// Each cycle takes about time_on + time_off ms; with 200, 200 and repeat 3 the flash
			// blinks three times over roughly 1200 ms.
			if (repeat == 0) {
				while (!mFinished && runId == mRunId) {
					turnOnFlash(flashModule);
					SystemClock.sleep(time_on);
					turnOffFlash(flashModule);
					SystemClock.sleep(time_off);
				}
			} else {
				for (; i < repeat && !mFinished && runId == mRunId; i++) {
					turnOnFlash(flashModule);
					SystemClock.sleep(time_on);
					turnOffFlash(flashModule);
					SystemClock.sleep(time_off);
				}
			}
			// A replaced loop leaves the torch and the camera to the newer one.
			if (runId != mRunId) {
				return;
			}
			// Covers an off call that failed inside the loop; with isFlashOn already false it
			// returns at once.
			turnOffFlash(flashModule);
			// A stopPreview failure is ignored so that release still runs.
			if (camera != null) {
				try {
					camera.stopPreview();
				} catch (RuntimeException re) {
				}
				try {
					camera.release();
					camera = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A run() that began during this cleanup owns the flag.
			if (runId == mRunId) {
				mFinished = true;
			}
		}
	}

	/**
	 * On the legacy path this sets the torch parameter on the open camera; on the CameraManager
	 * path it calls setTorchMode on the ids chosen by flashModule. A failure is printed and leaves
	 * isFlashOn false, so the next cycle tries again.
	 */
	public void turnOnFlash(int flashModule) {
		if (isFlashOn) {
			return;
		}

		if (!AppUtils.isNewFlash()) {

			if (camera == null || params == null) {
				Logcat.v("camera on == null");
				return;
			}

			try {
				params.setFlashMode(Parameters.FLASH_MODE_TORCH);
				camera.setParameters(params);
				isFlashOn = true;
			} catch (RuntimeException re) {
				re.printStackTrace();
			}
		} else {
			try {

				CameraManager mCameraManager = (CameraManager) mContext
						.getSystemService(Context.CAMERA_SERVICE);

				String cameraBackId, cameraFrontId;

				// Module 2 drives both cameras, 1 the second id in the list, and any other value
				// the first id. The second id throws on devices with a single camera; that is
				// caught below and the flash state stays unchanged. With module 2 the state is
				// on once the back torch is lit, even if the second camera has no flash.
				if (flashModule == 2) {
					cameraBackId = mCameraManager.getCameraIdList()[0];
					cameraFrontId = mCameraManager.getCameraIdList()[1];
					mCameraManager.setTorchMode(cameraBackId, true);
					isFlashOn = true;
					mCameraManager.setTorchMode(cameraFrontId, true);
				} else if (flashModule == 1) {
					cameraFrontId = mCameraManager.getCameraIdList()[1];
					mCameraManager.setTorchMode(cameraFrontId, true);
				} else {
					cameraBackId = mCameraManager.getCameraIdList()[0];
					mCameraManager.setTorchMode(cameraBackId, true);
				}

				isFlashOn = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Must receive the same flashModule as the on call, since it switches off only the ids that
	 * value selects while clearing isFlashOn.
	 */
	public void turnOffFlash(int flashModule) {
		if (!isFlashOn) {
			return;
		}

		if (!AppUtils.isNewFlash()) {

			if (camera == null || params == null) {
				Logcat.v("camera off == null");
				return;
			}

			try {
				params.setFlashMode(Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
				isFlashOn = false;
			} catch (RuntimeException re) {
				re.printStackTrace();
			}
		} else {
			try {

				CameraManager mCameraManager = (CameraManager) mContext
						.getSystemService(Context.CAMERA_SERVICE);

				String cameraBackId, cameraFrontId;
				if (flashModule == 2) {
					cameraBackId = mCameraManager.getCameraIdList()[0];
					cameraFrontId = mCameraManager.getCameraIdList()[1];
					mCameraManager.setTorchMode(cameraBackId, false);
					isFlashOn = false;
					mCameraManager.setTorchMode(cameraFrontId, false);
				} else if (flashModule == 1) {
					cameraFrontId = mCameraManager.getCameraIdList()[1];
					mCameraManager.setTorchMode(cameraFrontId, false);
				} else {
					cameraBackId = mCameraManager.getCameraIdList()[0];
					mCameraManager.setTorchMode(cameraBackId, false);
				}

				isFlashOn = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Releases any camera still held, then opens the default one and starts a preview; on Nexus
	 * models a placeholder SurfaceTexture is set as preview target first. If opening fails the
	 * exception is printed, camera stays null, and the flash calls then skip.
	 */
	private void getCamera() {
		Logcat.v("Get camera");
		if (camera != null) {
			try {
				camera.release();
				camera = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (camera == null) {
			try {
				camera = Camera.open();
				params = camera.getParameters();

				if (Build.MODEL.contains("Nexus")) {
					try {
						camera.setPreviewTexture(new SurfaceTexture(0));
					} catch (IOException ex) {
					}
				}

				camera.startPreview();
			} catch (RuntimeException re) {
				re.printStackTrace();
			}
		}
	}

	/**
	 * Only raises the flag and clears the counter; the loop turns the flash off and releases the
	 * camera itself, so a lit flash can stay on for up to time_on ms.
	 */
	public void stop() {
		Logcat.v("Flash stop");
		mFinished = true;
		countNormalMode = 0;
	}

	public boolean isRunning() {
		return !mFinished;
	}

}
