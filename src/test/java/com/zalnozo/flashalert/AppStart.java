package com.zalnozo.flashalert;

import static com.zalnozo.flashalert.Phone.battery;
import static com.zalnozo.flashalert.Phone.cameras;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalnozo.flashalert.activites.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as the phone: two cameras and a charged battery, then writes
 * the main screen to target/screen.png. Not a test; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1040dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		// Cameras are added before the activity is built, because the flash module row is shown
		// only when a second camera exists at launch.
		cameras(2);
		battery(80);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		// setup() has laid the decor view out to the w400dp-h1040dp qualifiers. A zero width or
		// height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target/ must already exist or this
		// throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
