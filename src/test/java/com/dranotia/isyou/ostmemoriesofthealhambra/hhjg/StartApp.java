/*
 * Launches one screen of the app in Robolectric the way the launcher would, with native graphics
 * at xhdpi. It waits on the host while the screen loads, lays out the window at a fixed phone
 * size, prints every visible text and renders the window into a PNG. The host must know the
 * service before the activity is built, and layout must come before the text dump and the drawing.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does: launches a screen the way the launcher does (-Dscreen=Audio470099,
 * Audio470106 or Audio470107), lets its playlist load, prints the texts it shows and saves a PNG of its
 * window to target/<screen>.png. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		// Without -Dscreen the first screen, Audio470099, is started.
		String screen = System.getProperty("screen", "Audio470099");
		AppHost host = new AppHost();
		// This comes before setup(), because setup() takes the activity through create, start and
		// resume, and those steps can already bind the service.
		host.bindable(AudioService.class);
		// The package is fixed and only the class name varies, so an unknown screen makes
		// Class.forName throw, and a class that is not an Activity fails in asSubclass.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg",
						"com.dranotia.isyou.ostmemoriesofthealhambra.hhjg." + screen));
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		View window = activity.getWindow().getDecorView();
		// The condition is never true, so only the 3000 limit ends this wait.
		host.runUntil(() -> false, 3000);
		// At xhdpi (scale 2) these 720 by 1280 pixels are 360 by 640 dp.
		window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 720, 1280);
		// Runs whatever the layout posted to the main looper before texts are read and pixels
		// drawn.
		shadowOf(Looper.getMainLooper()).idle();
		printTexts(window);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target", screen + ".png");
		// Creates target under the working directory if it is missing.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window saved to " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first and in child order; a view that is INVISIBLE or GONE hides its
	 * whole subtree, and empty texts are not printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
