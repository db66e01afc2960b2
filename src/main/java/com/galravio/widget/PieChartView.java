/*
 * Builds a pie chart inside an AChartEngine GraphicalView. The factory fixes a 12sp text size, and
 * draw fits the pie into the rectangle it is given. Each slice is sized by its share of the summed
 * values and gets a leader line and label at its middle angle. values, names and colors are read
 * by the same index, so names and colors need at least as many entries as values.
 */
package com.galravio.widget;

import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * 饼状图：扇形大小按数值占总和的比例，从3点钟方向顺时针依次画出，颜色依次取colors，名称标在扇形外侧
 */
public class PieChartView {
	private static final int LABEL_COLOR = 0xff333333;

	public static GraphicalView setPieChart(Context context, double[] values, String[] names, int[] colors) {
		return new GraphicalView(context, new PieChart(values, names, colors, context.getResources().getDisplayMetrics()));
	}

	private static class PieChart extends AbstractChart {
		private final double[] values;
		private final String[] names;
		private final int[] colors;
		private final float textSize;

		PieChart(double[] values, String[] names, int[] colors, DisplayMetrics metrics) {
			this.values = values;
			this.names = names;
			this.colors = colors;
			textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);
		}

		@Override
		public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
			double total = 0;
			for (double value : values) {
				total += value;
			}
			// 上下各留两行字的高度给名称
			float radius = Math.min(width, height) / 2f - textSize * 2;
			float cx = x + width / 2f;
			float cy = y + height / 2f;
			RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
			paint.setTextSize(textSize);
			float start = 0;
			for (int i = 0; i < values.length; i++) {
				// Angles are in degrees, clockwise from 3 o'clock as drawArc takes them; values 1,
				// 1, 2 give sweeps of 90, 90 and 180. When the total is 0, every sweep is NaN.
				float sweep = (float) (values[i] / total * 360);
				paint.setColor(colors[i]);
				// useCenter true fills a wedge to the centre; the fill or stroke style is whatever
				// the caller's paint has.
				canvas.drawArc(oval, start, sweep, true, paint);
				// 名称：沿扇形中线向外引一条短线，写在线的外端
				double middle = Math.toRadians(start + sweep / 2);
				float cos = (float) Math.cos(middle);
				float sin = (float) Math.sin(middle);
				paint.setColor(LABEL_COLOR);
				canvas.drawLine(cx + cos * radius, cy + sin * radius, cx + cos * (radius + textSize), cy + sin * (radius + textSize), paint);
				// Labels on the right half start at the line's end and labels on the left half end
				// there, so text always runs away from the pie.
				paint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
				float labelRadius = radius + textSize * 1.2f;
				// The label sits 0.2 of a text size past the leader line's end, and textSize / 3
				// lowers the baseline so the text roughly centres on the line's direction.
				canvas.drawText(names[i], cx + cos * labelRadius, cy + sin * labelRadius + textSize / 3, paint);
				start += sweep;
			}
		}
	}
}
