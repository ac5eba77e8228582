/*
 * Blinks the flash of the first camera on a worker thread through one shared instance, with timing
 * set by getInstance and the loop in run() lasting for repeat cycles or until stop(). On Android M
 * and older, getCamera opens a legacy Camera and the torch is set through its parameters; on newer
 * versions the torch of the first camera id is switched through CameraManager. isFlashOn keeps on
 * and off calls from repeating a change, and mRunId lets a newer run() retire an older loop.
 * Unlike FlashManager it has no camera-module choice and reads no preferences.
 */
package com.zalnozo.flashalert.alert;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.SystemClock;

import com.zalnozo.flashalert.ultis.Logcat;

import java.io.IOException;

public class FlashManagerV1 implements Runnable {

	private Camera camera;
	private Parameters params;
	private boolean isFlashOn = false;
	public static FlashManagerV1 instance;
	/**
	 * True while no loop runs; stop() sets it, and the loop exits only after finishing its current
	 * on and off cycle.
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

	private FlashManagerV1() {
		time_on = 500;
		time_off = 500;
		repeat = 0;
	}

	private FlashManagerV1(int time_on, int time_off, int repeat) {
		Logcat.v("Flash: on " + time_on + " off " + time_off + " repeat "
				+ repeat);
		this.time_on = time_on;
		this.time_off = time_off;
		this.repeat = repeat;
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
	 * Overwrites the timing of the shared instance for every holder, and stores the context used
	 * to reach the camera service on newer Android versions.
	 */
	public static FlashManagerV1 getInstance(Context context, int mTimeOn,
			int mTimeOff, int mRepeat, boolean mIsNormalMode) {
		mContext = context;
		if (instance == null) {
			instance = new FlashManagerV1();
		}
		instance.setNormalMode(mIsNormalMode);
		instance.setTime_on(mTimeOn);
		instance.setTime_off(mTimeOff);
		instance.setRepeat(mRepeat);
		return instance;
	}

	public static FlashManagerV1 getInstance(Context context) {
		mContext = context;
		if (instance == null) {
			instance = new FlashManagerV1();
		}
		return instance;
	}

	@Override
	public void run() {
		// Only a caller that finds no loop active starts one; a second run() during blinking
		// returns at once.
		if (mFinished) {
			int i = 0;
			final int runId = ++mRunId;
			mFinished = false;
			Logcat.v("Flash run: on " + time_on + " off " + time_off
					+ " repeat " + repeat);
			// On M and older the legacy camera is opened first, since the flash calls skip while
			// it is null; newer versions need no camera handle here.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				getCamera();
			}
			// With on 100, off 400 and repeat 4 the loop runs four cycles of about 500 ms each;
			// repeat 0 goes on until stop() or a newer run().
			if (repeat == 0) {
				while (!mFinished && runId == mRunId) {
					turnOnFlash();
					SystemClock.sleep(time_on);
					turnOffFlash();
					SystemClock.sleep(time_off);
				}
			} else {
				for (; i < repeat && !mFinished && runId == mRunId; i++) {
					turnOnFlash();
					SystemClock.sleep(time_on);
					turnOffFlash();
					SystemClock.sleep(time_off);
				}
			}
			// A replaced loop leaves the torch and the camera to the newer one.
			if (runId != mRunId) {
				return;
			}
			// Leaves the flash off even when the last off call in the loop failed; with isFlashOn
			// false it returns at once.
			turnOffFlash();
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
	 * Does nothing when already on. Failures are printed and leave isFlashOn false so the next
	 * cycle retries; on M and older a missing camera makes it log and return.
	 */
	public void turnOnFlash() {
		if (isFlashOn) {
			return;
		}

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {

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
				// The first id in the list is used; with no camera the index throws, and the catch
				// prints it.
				String cameraId = mCameraManager.getCameraIdList()[0];
				mCameraManager.setTorchMode(cameraId, true);
				isFlashOn = true;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void turnOffFlash() {
		if (!isFlashOn) {
			return;
		}

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {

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
				String cameraId = mCameraManager.getCameraIdList()[0];
				mCameraManager.setTorchMode(cameraId, false);
				isFlashOn = false;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Frees a camera still held, then opens the default one and starts a preview, with a
	 * placeholder SurfaceTexture on Nexus models. If opening fails the exception is printed and
	 * camera stays null.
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
	 * Just sets the flag and clears the counter; the loop does the switching off and the camera
	 * release.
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
