package com.zalnozo.flashalert.alert;

import static com.zalnozo.flashalert.Phone.*;
import static org.junit.Assert.*;

import com.zalnozo.flashalert.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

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

	private FlashManager flash(int module, int repeat) {
		prefs().setFlashModule(module);
		return FlashManager.getInstance(app(), 100, 100, repeat, false);
	}

	@Test
	public void blinksUntilStopped() {
		cameras(1);
		FlashManager flashManager = flash(0, 0);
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
		flash(0, 3).run();
		assertEquals(Arrays.asList("0", "0", "0"), lit);
		assertFalse(torch("0"));
		assertFalse(FlashManager.getInstance(app()).isRunning());
	}

	@Test
	public void moduleChoosesTheCameras() {
		cameras(2);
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
	public void secondCameraMissingLightsNothing() {
		cameras(1);
		flash(1, 2).run();
		assertTrue(lit.isEmpty());
	}
}
