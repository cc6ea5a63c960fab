/*
 * Builds MainActivity as the launcher would and, if it started another activity, builds that one
 * from the same intent, since that is the screen the user would see. It then draws the front
 * window's decor view into an ARGB_8888 bitmap, with Robolectric's native graphics mode so real
 * pixels are drawn, and writes it as a PNG to target/screen.png. It asserts nothing and prints
 * which activity was in front.
 */
package com.m2o.mp3.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as Android would (launcher activity, then the activity it asks for) and saves the screen in front. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity front = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(front).getNextStartedActivity();
		if (next != null)
			front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		View screen = front.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(front.getClass().getSimpleName() + " is in front: " + png);
	}
}
