/*
 * Launches the app the way a device launcher would and reports what its first screen holds.
 * StandInSite.start() runs before anything else, so the JVM's HTTP proxy points at the local
 * BusSite server before the app makes any request. The launch intent from the package manager
 * gives the class name of the activity to build, and setup() takes that activity through its full
 * start lifecycle. Draining the main looper then lets posted work finish before the recursive
 * print walks the decor view tree and the same view is drawn into a bitmap.
 */
package idv.guillaume;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on its host (the README's start command): opens the launcher activity that the
 * manifest names under Robolectric, with the stand-in site as its network, prints the texts its
 * screen shows and writes a PNG of its window to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInSite.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs what the activity posted to the main looper during setup, so the texts printed and
		// the picture drawn include that work.
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		System.out.println("== " + launcher.getName() + " shows:");
		print(window);
		// The bitmap takes the decor view's laid-out size; createBitmap throws on a zero width or
		// height, so the window must already be measured by setup().
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and FileOutputStream throws
		// FileNotFoundException if the target directory is not there.
		File png = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== window written to " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// isShown() is false when the view or any ancestor is not visible, so a hidden container's
		// whole subtree is skipped.
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint instead; a view with neither text nor hint prints
			// nothing.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) System.out.println(shown);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
