/*
 * Draws a line chart: a centred title at the top, vertical labels spaced evenly down the left,
 * horizontal labels across the bottom, and the values joined by segments scaled between min and
 * max. Callers set the data, labels, bounds, title and colour through the setters, and onDraw
 * reads them all on each pass. The setters do not call invalidate, so after a change the caller
 * must request the redraw.
 */
package com.valneno.android.widget.battery.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Line graph with a title, vertical labels from top to bottom and horizontal labels from left to
 * right. Values are scaled between min and max.
 */
public class GraphView extends View {

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float[] values = new float[0];
	private String[] horLabels = new String[0];
	private String[] verLabels = new String[0];
	private String title = "";
	/**
	 * Mapped to the top and bottom of the plot area; both start at 0, and while they are equal no
	 * line is drawn.
	 */
	private float max;
	private float min;

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sizes are scaled by density, so 12 and 2 behave as dp: at density 2 the text is 24 px
		// and the line is 4 px.
		float density = getResources().getDisplayMetrics().density;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(12 * density);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * density);
	}

	public void setGraphColor(int color) {
		linePaint.setColor(color);
	}

	public void setMax(float max) {
		this.max = max;
	}

	public void setMin(float min) {
		this.min = min;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setValues(float[] values) {
		this.values = values;
	}

	public void setHorLabels(String[] horLabels) {
		this.horLabels = horLabels;
	}

	public void setVerLabels(String[] verLabels) {
		this.verLabels = verLabels;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float textHeight = textPaint.getTextSize();
		// Margins of 1.5 text heights at the top and bottom leave room for the title and for the
		// horizontal labels.
		float border = textHeight * 1.5f;
		float labelWidth = 0;
		for (String label : verLabels) {
			labelWidth = Math.max(labelWidth, textPaint.measureText(label));
		}
		float left = labelWidth + textHeight / 2;
		float graphWidth = getWidth() - left - textHeight / 2;
		float graphHeight = getHeight() - 2 * border;

		textPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(title, left + graphWidth / 2, textHeight, textPaint);

		textPaint.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < verLabels.length; i++) {
			// With three labels and a graphHeight of 200, the labels sit at border + 0, 100 and
			// 200; a single label goes at the top.
			float y = border + (verLabels.length > 1 ? graphHeight * i / (verLabels.length - 1) : 0);
			canvas.drawText(verLabels[i], 0, y + textHeight / 3, textPaint);
		}

		textPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < horLabels.length; i++) {
			float x = left + (horLabels.length > 1 ? graphWidth * i / (horLabels.length - 1) : graphWidth / 2);
			// keep the first and last labels inside the view
			float half = textPaint.measureText(horLabels[i]) / 2;
			x = Math.max(half, Math.min(getWidth() - half, x));
			canvas.drawText(horLabels[i], x, getHeight() - textHeight / 3, textPaint);
		}

		float range = max - min;
		// A zero range would divide by zero in the scaling below, so only the title and the labels
		// are drawn.
		if (values.length == 0 || range == 0) {
			return;
		}
		float previousX = 0;
		float previousY = 0;
		for (int i = 0; i < values.length; i++) {
			float x = left + (values.length > 1 ? graphWidth * i / (values.length - 1) : graphWidth / 2);
			// min maps to the bottom and max to the top: with min 2500, max 5000 and a value of
			// 3800, y is border + graphHeight * 0.48.
			float y = border + graphHeight * (1 - (values[i] - min) / range);
			if (i > 0) {
				canvas.drawLine(previousX, previousY, x, y, linePaint);
			} else if (values.length == 1) {
				canvas.drawPoint(x, y, linePaint);
			}
			previousX = x;
			previousY = y;
		}
	}
}
