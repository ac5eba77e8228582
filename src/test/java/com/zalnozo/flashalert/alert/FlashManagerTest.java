/*
 * Runs the torch-blinking loop of FlashManager, and in one test FlashManagerV1, against
 * Robolectric cameras whose torch-on events Phone.lit records. It checks four things: endless
 * blinking until stop, a counted repeat, which cameras each module lights, and a camera that
 * fails. A restart race is also covered: stopping a loop while it is held inside a torch change
 * and then starting another must leave exactly one loop.
 */
package com.zalnozo.flashalert.alert;

import static com.zalnozo.flashalert.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraManager;

import com.zalnozo.flashalert.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FlashManagerTest {

	@Before
	public void setUp() {
		Phone.reset();
	}

	@After
	public void tearDown() {
		stopFlash();
	}

	/**
	 * Saves the module before getInstance so the instance picks up the cameras it selects; on and
	 * off are both 100 ms.
	 */
	private FlashManager flash(int module, int repeat) {
		prefs().setFlashModule(module);
		return FlashManager.getInstance(app(), 100, 100, repeat, false);
	}

	@Test
	public void blinksUntilStopped() {
		cameras(1);
		FlashManager flashManager = flash(0, 0);
		// Repeat 0 never ends by itself, so the loop runs on its own thread and is ended by
		// stop().
		new Thread(flashManager).start();
		await(() -> lit.size() >= 3);
		assertTrue(flashManager.isRunning());

		flashManager.stop();
		await(() -> !blinking());
		assertFalse(torch("0"));
	}

	@Test
	public void stopsAfterItsCount() {
		cameras(1);
		// Repeat 3 lights camera "0" three times and returns, running inline, with the torch dark
		// and the instance no longer running.
		flash(0, 3).run();
		assertEquals(Arrays.asList("0", "0", "0"), lit);
		assertFalse(torch("0"));
		assertFalse(FlashManager.getInstance(app()).isRunning());
	}

	@Test
	public void moduleChoosesTheCameras() {
		cameras(2);
		// Module 0 lights camera "0", module 1 camera "1", and module 2 both, in id order.
		flash(0, 1).run();
		assertEquals(Arrays.asList("0"), lit);
		lit.clear();
		flash(1, 1).run();
		assertEquals(Arrays.asList("1"), lit);
		lit.clear();
		flash(2, 1).run();
		assertEquals(Arrays.asList("0", "1"), lit);
		assertFalse(torch("0") || torch("1"));
	}

	@Test
	public void secondCameraMissingLightsNothingAndWithoutFlashLeavesTheBackDark() {
		CameraManager cameraManager = cameras(1);
		// Module 1 with only one camera lights nothing.
		flash(1, 2).run();
		assertTrue(lit.isEmpty());

		// a second camera without a flash unit: setting its torch throws
		shadowOf(cameraManager).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
		cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
			@Override
			public void onTorchModeChanged(String cameraId, boolean enabled) {
				if (cameraId.equals("1")) {
					throw new IllegalArgumentException("no flash unit");
				}
			}
		}, null);
		flash(2, 2).run();
		assertTrue(lit.contains("0"));
		assertFalse(torch("0"));
	}

	/** stop(), then a new run while the stopped loop is held inside its cycle, leaves one loop. */
	private static void restart(CameraManager cameraManager, Runnable flash, Runnable stop, BooleanSupplier running)
			throws InterruptedException {
		// held opens once the first thread is inside a torch callback; release lets it go on. The
		// check in the callback relies on the callback running on the thread that changed the
		// torch.
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		Thread first = new Thread(flash);
		cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
			@Override
			public void onTorchModeChanged(String cameraId, boolean enabled) {
				if (Thread.currentThread() == first) {
					held.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}, null);
		first.start();
		held.await();
		stop.run();
		Thread second = new Thread(flash);
		second.start();
		await(running);
		release.countDown();
		// The old loop, released after the new one started, must exit within two seconds while the
		// new one keeps running.
		first.join(2000);
		assertFalse("the stopped loop goes on", first.isAlive());
		assertTrue(second.isAlive() && running.getAsBoolean());
		stop.run();
		second.join(2000);
		assertFalse(torch("0"));
	}

	@Test
	public void startRightAfterStopRunsOneLoop() throws InterruptedException {
		CameraManager cameraManager = cameras(1);
		FlashManager flashManager = flash(0, 0);
		restart(cameraManager, flashManager, flashManager::stop, flashManager::isRunning);
		FlashManagerV1 flashManagerV1 = FlashManagerV1.getInstance(app(), 100, 100, 0, false);
		// A second restart adds another callback to the same cameras. The earlier one matches only
		// its own finished thread, so it no longer blocks.
		restart(cameraManager, flashManagerV1, flashManagerV1::stop, flashManagerV1::isRunning);
	}
}
