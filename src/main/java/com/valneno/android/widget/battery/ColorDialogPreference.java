/*
 * Lets the user pick two colors, coarse and fine, in a dialog and stores them as ints under
 * "colorCoarse" and "colorFine". When the dialog is built, it reads both stored values, defaulting
 * to opaque red, and hands them to a new ColorPickerView. The view draws a vertical hue strip and
 * a ring whose gradient runs from the coarse color through black and white, with the fine color
 * filling the center. A touch reads the rendered pixel under the finger from the drawing cache. On
 * finger lift the picked color is copied into the outer fields, and only a positive dialog close
 * writes those fields to shared preferences.
 */
package com.valneno.android.widget.battery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Preference that lets the user pick a coarse and a fine color.
 */
public class ColorDialogPreference extends DialogPreference {
    /**
     * Pixels per dp, taken from the display metrics in the constructor; the inner view multiplies
     * all its sizes by it.
     */
    public float density = 1.0f;
    /**
     * Picked colors that a positive close saves; refilled from preferences each time the dialog is
     * built and updated by the view on finger lift.
     */
    public int coarseColor = 0;
    public int fineColor = 0;
    public ColorChangeListener colorChangeListener = null;

    public ColorDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
    }

    public interface ColorChangeListener {
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        colorChangeListener = new ColorChangeListener() {
        };
        // Both colors default to opaque red, the same default the picker view starts from.
        coarseColor = getSharedPreferences().getInt("colorCoarse", 0xFFFF0000);
        fineColor = getSharedPreferences().getInt("colorFine", 0xFFFF0000);
        // Each showing gets a new view seeded with the stored colors, so unsaved picks from an
        // earlier cancel are not carried over.
        builder.setView(new ColorPickerView(getContext(), colorChangeListener, coarseColor, fineColor));
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A cancel writes nothing; the outer fields keep the discarded picks only until the next
        // build reloads them.
        if (positiveResult) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putInt("colorCoarse", coarseColor);
            editor.putInt("colorFine", fineColor);
            editor.apply();
        }
        super.onDialogClosed(positiveResult);
    }

    public class ColorPickerView extends View {
        public final Paint ringPaint;
        public final Paint centerPaint;
        public final Paint linePaint;
        /**
         * Seven stops starting and ending at red, so both ends of the strip match.
         */
        public final int[] hueColors = new int[]{
                0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
                0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
        /**
         * Scaled to 100 dp in the constructor; used as the ring's center rather than as the view
         * size.
         */
        public int width = 100, height = 100;
        public float radius = 0;
        /**
         * These initializers read the outer density, which the outer constructor has already set
         * before any view is created.
         */
        public final float margin = 20.0f * density;
        public final float circleRadius = 32.0f * density;
        public final float strokeWidth;
        public int coarseColor = 0xFFFF0000;
        public int fineColor = 0xFFFF0000;
        public int[] sweepColors = null;

        public ColorPickerView(Context context, ColorChangeListener listener, int coarse, int fine) {
            super(context);
            width = (int) (width * density);
            height = (int) (height * density);
            strokeWidth = 40.0f * density;
            coarseColor = coarse;
            fineColor = fine;
            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setAlpha(128);
            centerPaint.setColor(fineColor);
            centerPaint.setStrokeWidth(5);
            centerPaint.setStyle(Paint.Style.FILL);
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(strokeWidth);
            ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(strokeWidth);
            // onTouchEvent reads colors back from this cache, so picking depends on it staying
            // enabled.
            setDrawingCacheEnabled(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // With density 1, (100 + 20) / 2 = 60, so a 40 px stroke covers radii 40 to 80 around
            // (100, 100).
            radius = ((height + margin) / 2);
            canvas.translate(width, height);
            // Rebuilt on every draw so the ring follows the latest coarse pick.
            sweepColors = new int[]{coarseColor, 0xFF000000, 0xFFFFFFFF, coarseColor};
            Shader s = new SweepGradient(0, 0, sweepColors, null);
            ringPaint.setShader(s);
            canvas.drawOval(new RectF(-radius, -radius, radius, radius), ringPaint);
            centerPaint.setColor(fineColor);
            canvas.drawCircle(0, 0, circleRadius, centerPaint);
            canvas.translate(-width, -height);
            // Undoes the ring offset, then moves to the strip's x: with density 1, 275 - 40 = 235,
            // a 40 px stroke spanning 215 to 255.
            canvas.translate((275 * density) - (2 * margin), margin);
            Shader grad = new LinearGradient(0, 0, 0, this.getHeight() - (margin * 2), hueColors, null, Shader.TileMode.CLAMP);
            linePaint.setShader(grad);
            canvas.drawLine(0, 0, 0, this.getHeight() - (margin * 2), linePaint);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Always 275 x 200 dp, whatever the parent's specs allow; the hit tests below assume
            // this size.
            setMeasuredDimension((int) (275 * density), (int) (200 * density));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            invalidate();
            // Matches the strip: with density 1, getWidth() 275 gives x from 215 to 255, the
            // stroke drawn around 235.
            if ((x >= (getWidth() - margin - strokeWidth)) && (x < (getWidth() - margin)) && (y >= margin) && (y < (getHeight() - margin))) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_DOWN:
                        coarseColor = getDrawingCache().getPixel((int) x, (int) y);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        // The outer field changes only when the finger lifts, so only the final
                        // position counts.
                        ColorDialogPreference.this.coarseColor = coarseColor;
                        break;
                }
            } else {
                // This is the squared distance from the ring center; it is compared against
                // squared radii, so no square root is needed. The stroke reaches half its width
                // beyond the radius.
                double distance = Math.pow(width - x, 2) + Math.pow(height - y, 2);
                // With density 1 this accepts 40 < d ≤ 80 px, the drawn ring; the center circle
                // (radius 32) lies inside the excluded 40.
                if ((distance <= (radius + strokeWidth / 2) * (radius + strokeWidth / 2)) && (distance > strokeWidth * strokeWidth)) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_DOWN:
                            fineColor = getDrawingCache().getPixel((int) x, (int) y);
                            invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            ColorDialogPreference.this.fineColor = fineColor;
                            break;
                    }
                }
            }
            // Consuming every event, even outside both areas, keeps move and up events coming to
            // this view.
            return true;
        }
    }
}
