package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.TrackingServer;

/**
 * Starts one of the two apps under Robolectric against the stand-in server, lets the splash time
 * pass, follows the screens it opens, then prints the open screen with its visible texts and saves
 * a picture of it as target/&lt;app&gt;-screen.png. Not part of the test run: start it with
 * {@code mvn -B test -Dtest=Launcher -Dapp=galravio} (or {@code -Dapp=cloud}).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		TrackingServer server = TrackingServer.start();
		server.pointConfig();
		String app = System.getProperty("app", "galravio");
		String start = app.equals("cloud") ? "com.aldetia.company.main.CloudStartActivity"
				: "com.galravio.main.StartActivity";
		Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(start)).setup().get();
		for (int step = 0; step < 10; step++) {
			// Time passes in steps, so a splash timer fires and network answers come back.
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
				Thread.sleep(25);
			}
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null || next.getComponent() == null) {
				break;
			}
			activity = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next)
					.setup().get();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Open screen: " + activity.getClass().getName());
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", app + "-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
		server.stop();
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
