package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Stand-in for achartengine's AbstractChart (achartengine is not served by any registry): a chart
 * that draws itself into the given area of a canvas. GraphicalView calls it.
 */
public abstract class AbstractChart {

	public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);
}
