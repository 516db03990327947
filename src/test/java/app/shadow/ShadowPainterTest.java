package app.shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics, so the pixels read back were really drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadowPainterTest {

    private final Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(bitmap);
    private final ShadowPainter painter = new ShadowPainter(Color.RED);

    private int alpha(int x, int y) {
        return Color.alpha(bitmap.getPixel(x, y));
    }

    @Test
    public void linearShadowGoesFromLightToDark() {
        painter.drawLinearShadow(canvas, new Matrix(), new RectF(0, 100, 200, 180), 20);
        // stretched to 80..180: light at the top, middle shade half way, dark at the bottom
        assertEquals(0, alpha(100, 79));
        // A tolerance of 2 allows for rounding in the gradient.
        assertEquals(0, alpha(100, 80), 2);
        assertEquals(20, alpha(100, 130), 2);
        assertEquals(68, alpha(100, 179), 2);
        // Setting the alpha bits to full compares only the colour.
        assertEquals(Color.RED, bitmap.getPixel(100, 179) | 0xFF000000);
    }

    @Test
    public void radialShadowDrawsOutsideTheArcAndTheCornerOnlyWhenSweepIsNegative() {
        // arc of 0..90 degrees (lower right) on a circle of radius 50 around (100, 100), shadow 10
        painter.drawRadialShadow(canvas, new Matrix(), new RectF(50, 50, 150, 150), 10, 0, 90);
        // Inside the arc stays clear; just past the rim at the bottom (90 degrees) is dark; past
        // the rim plus the shadow width of 10 is clear again; the top lies outside the swept arc.
        assertEquals(0, alpha(125, 125));
        assertTrue(alpha(100, 151) > 50);
        assertEquals(0, alpha(100, 161));
        assertEquals(0, alpha(100, 49));

        // Erased so the first shadow does not count in the second check.
        bitmap.eraseColor(0);
        painter.drawRadialShadow(canvas, new Matrix(), new RectF(50, 50, 150, 150), 10, 0, -90);
        // corner only: the upper right quarter, dark at its rim, clear at its centre
        assertTrue(alpha(100, 51) > 50);
        assertEquals(0, alpha(100, 70));
        assertEquals(0, alpha(100, 149));
    }
}
