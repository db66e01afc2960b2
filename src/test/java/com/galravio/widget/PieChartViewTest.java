/*
 * Draws a 25/50/25 pie into a 400×400 bitmap and samples pixels 80 px from the centre to check
 * each slice's colour and angular span.
 */
package com.galravio.widget;

import static org.junit.Assert.assertEquals;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PieChartViewTest {

	@Test
	public void slicesFollowTheValues() {
		GraphicalView view = PieChartView.setPieChart(RuntimeEnvironment.getApplication(), new double[] { 25, 50, 25 },
				new String[] { "加油25%", "停车50%", "洗车25%" }, new int[] { Color.RED, Color.GREEN, Color.BLUE });
		view.layout(0, 0, 400, 400);
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// clockwise from 3 o'clock: red 0°-90°, green 90°-270°, blue 270°-360°
		assertEquals(Color.RED, colorAt(bitmap, 45));
		assertEquals(Color.GREEN, colorAt(bitmap, 100));
		assertEquals(Color.GREEN, colorAt(bitmap, 260));
		assertEquals(Color.BLUE, colorAt(bitmap, 315));
	}

	/** The pixel 80 px from the centre at the given angle. */
	private static int colorAt(Bitmap bitmap, double degrees) {
		double angle = Math.toRadians(degrees);
		// Screen y grows downward, so increasing angles run clockwise. For 45° the point is
		// (200+56.6, 200+56.6), which is truncated to pixel (256, 256).
		return bitmap.getPixel((int) (200 + 80 * Math.cos(angle)), (int) (200 + 80 * Math.sin(angle)));
	}
}
