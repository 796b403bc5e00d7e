/*
 * Custom view that draws a centred top label, a free text value and a right-aligned corner label
 * inside a stroked frame. setLabels stores the labels and colours without redrawing. setText
 * stores the text and invalidates, so onDraw runs again. Each onDraw gets a TextScaler for the
 * current width and height and fits the fill paint to a fraction of the view. It then draws the
 * strings at fixed proportional positions and finishes with a 5-pixel stroked rectangle on the
 * view's bounds.
 */
package com.telnodor.distanceAlarme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.tracking.FittedTextResult;
import app.tracking.TextScaler;
import app.tracking.TrackingController;

public class GenericGraph extends View {
    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();
    private TextScaler renderer;

    /**
     * Reused on every draw: it is passed to fitTextAndMeasure, and its heightRatio is read
     * afterwards to place the baseline.
     */
    private FittedTextResult metrics = new FittedTextResult();

    private String topLabel;
    private String leftLabel;
    private String rightLabel;
    private String bottomLabel;
    private int fillColor = Color.BLACK;
    private int strokeColor = Color.BLACK;
    private String text = "";

    public GenericGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        TrackingController.getInstance(this.getContext());
    }

    /**
     * Labels and colours only show on the next draw, for example after setText, because nothing is
     * invalidated here.
     */
    public void setLabels(String top, String bottom, String left, String right, int fillColor, int strokeColor) {
        this.topLabel = top;
        this.bottomLabel = bottom;
        this.leftLabel = left;
        this.rightLabel = right;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        renderer = TextScaler.getInstance(getWidth(), getHeight());

        fillPaint.setColor(this.fillColor);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setTextAlign(Paint.Align.CENTER);

        renderer.fitTextAndMeasure(fillPaint, 0.90f, 0.4f, topLabel, metrics);
        // The baseline sits at 20% of the height plus half the fitted height ratio; for example,
        // heightRatio 0.2 on a 100-pixel-high view puts it at 30 pixels.
        canvas.drawText(topLabel, getWidth() * 0.5f, getHeight() * (0.2f + metrics.heightRatio / 2f), this.fillPaint);
        renderer.fitTextAndMeasure(fillPaint, 0.76f, 0.56f, bottomLabel, metrics);
        // The text is centred at 38% of the width; for example, heightRatio 0.3 puts its baseline
        // at 0.72 + 0.15, which is 87% of the height.
        canvas.drawText(text, getWidth() * 0.38f, getHeight() * (0.72f + metrics.heightRatio / 2f), this.fillPaint);

        fillPaint.setTextAlign(Paint.Align.RIGHT);
        renderer.fitText(fillPaint, 0.24f, 0.50f, rightLabel);
        // With right alignment, the end of the string is anchored at 98% of the width and 90% of
        // the height.
        canvas.drawText(leftLabel, getWidth() * 0.98f, getHeight() * 0.9f, this.fillPaint);

        strokePaint.setColor(this.strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setStrokeWidth(5f);

        canvas.drawRect(0, 0, getWidth(), getHeight(), this.strokePaint);
    }

    public void setText(String text) {
        this.text = text;

        // Requests a redraw, so the new text appears through onDraw.
        invalidate();
    }
}
