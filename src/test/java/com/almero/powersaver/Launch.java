/*
 * Opens MainActivity on the device that Device.setUp builds from -Ddevice and -Dmodel. It prints
 * the model, the title and the visible rows, then renders the whole window to a PNG.
 */
package com.almero.powersaver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.almero.powersaver.ui.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -B test -Dtest=Launch [-Ddevice=FILE] [-Dmodel=NAME]` opens the app's screen on
 * the stand-in device, prints the rows it shows and saves a screenshot as target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
	@Test
	public void launch() throws Exception {
		Device.setUp();
		// setup runs create through resume and makes the window visible, so the rows are laid out
		// before they are read.
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		System.out.println("Power saver screen, model " + android.os.Build.MODEL + ", title: " + activity.getActionBar().getTitle());
		for (String row : Device.rows(activity)) {
			System.out.println("  " + row);
		}
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode is what lets draw put real pixels into the bitmap.
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working folder, which the printed message names as target/.
		try (FileOutputStream out = new FileOutputStream("launch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/launch.png");
	}
}
