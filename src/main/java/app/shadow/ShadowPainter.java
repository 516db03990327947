/*
 * Paints soft drop shadows on a Canvas, using radial gradients for arcs and corners and a vertical
 * linear gradient for straight edges. setShadowColor derives three alpha tints of one base color
 * that both draw methods blend between. The stop and color arrays are static, so all instances
 * share them, and each draw call rewrites them before building its shader. Both draw methods
 * change the RectF passed in, and each wraps its drawing in save and restore so the caller's
 * canvas matrix and clip come back unchanged.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowPainter {

  public final Paint radialPaint;
  public final Paint linearPaint;

  public static final float[] linearStops = new float[] {0f, 0.5f, 1.0f};
  public static final int[] linearColors = new int[3];

  /**
   * Entries 0 and 3 stay fixed; entries 1 and 2 are recomputed on every drawRadialShadow call from
   * the shadow offset.
   */
  public static final float[] radialStops = new float[] {0f, 0f, 0.5f, 1.0f};
  public static final int[] radialColors = new int[4];

  public int darkShadow;
  public int midShadow;
  public int lightShadow;
  public final Path arcPath = new Path();

  public Paint clipPaint = new Paint();

  public final Paint colorPaint = new Paint();

  public ShadowPainter() {
    this(0xFF000000);
  }

  public ShadowPainter(int color) {
    setShadowColor(color);
    // Fully transparent, so painting the clipped arc path with it leaves no visible colour.
    clipPaint.setColor(0x00000000);

    radialPaint = new Paint(Paint.DITHER_FLAG);
    radialPaint.setStyle(Paint.Style.FILL);
    // The copy gets the dither flag and FILL style already set on radialPaint.
    linearPaint = new Paint(radialPaint);
  }

  public void drawRadialShadow(final Canvas canvas, final Matrix shadowMatrix,
                               final RectF shadowRect, final int shadowOffset,
                               final float startAngle, final float sweepAngle) {
    // A negative sweep selects corner-only mode, where no arc path is built, the rect is not
    // grown, and the gradient runs light to dark outward.
    final boolean onlyDrawCorner = sweepAngle < 0;

    if (onlyDrawCorner) {
      // corner shadow only: (radial gradient goes from light to dark in arc range)
      radialColors[0] = 0;
      radialColors[1] = lightShadow;
      radialColors[2] = midShadow;
      radialColors[3] = darkShadow;
    } else {
      arcPath.rewind();
      arcPath.moveTo(shadowRect.centerX(), shadowRect.centerY());
      arcPath.arcTo(shadowRect, startAngle, sweepAngle);
      arcPath.close();

      // grow the rect outwards by the shadow offset
      shadowRect.inset(-shadowOffset, -shadowOffset);

      // side/corner shadow: (radial gradient goes from dark to light in arc range)
      radialColors[0] = 0;
      radialColors[1] = darkShadow;
      radialColors[2] = midShadow;
      radialColors[3] = lightShadow;
    }

    final float widthF = shadowRect.width() / 2f;
    // A zero or negative radius returns early, before the division below could produce infinite or
    // NaN stops.
    if (widthF <= 0.0f) {
      return;
    }

    float offsetF = shadowOffset / widthF;
    radialStops[1] = 1.0f - offsetF;
    // With shadowOffset 8 and radius 40, offsetF is 0.2, so stop 1 is 0.8 and stop 2 is 0.8 + 0.1
    // = 0.9. The inner 80% of the radius stays transparent, and the shadow band fills the outer
    // 20%.
    radialStops[2] = 1.0f - offsetF + ((1.0f - (1.0f - offsetF)) / 2.0f);

    RadialGradient radialGradient = new RadialGradient(shadowRect.centerX(), shadowRect.centerY(),
        widthF, radialColors, radialStops, Shader.TileMode.CLAMP);
    radialPaint.setShader(radialGradient);

    canvas.save();
    canvas.concat(shadowMatrix);
    // Scaling y by height/width stretches the circular gradient of radius widthF into the rect's
    // aspect ratio.
    canvas.scale(1f, shadowRect.height() / shadowRect.width());
    if (!onlyDrawCorner) {
      // clip out the arc so only the outside is drawn
      canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
      canvas.drawPath(arcPath, clipPaint);
    }

    canvas.drawArc(shadowRect, startAngle, sweepAngle, true, radialPaint);
    canvas.restore();
  }

  public void drawLinearShadow(final Canvas canvas, final Matrix shadowMatrix,
                               final RectF shadowRect, final int shadowOffset) {
    // extend the shadow stretch area
    shadowRect.bottom += shadowOffset;
    // Net effect is that the top moves up by shadowOffset while the bottom stays put; for top 10,
    // bottom 50 and offset 4 the rect becomes 6 to 50.
    shadowRect.offset(0, -shadowOffset);

    linearColors[0] = lightShadow;
    linearColors[1] = midShadow;
    linearColors[2] = darkShadow;

    // The gradient runs top to bottom, light at the top, mid halfway down, and dark at the bottom
    // edge.
    LinearGradient linearGradient = new LinearGradient(shadowRect.left, shadowRect.top,
        shadowRect.left, shadowRect.bottom, linearColors, linearStops, Shader.TileMode.CLAMP);
    linearPaint.setShader(linearGradient);

    canvas.save();
    canvas.concat(shadowMatrix);

    canvas.drawRect(shadowRect, linearPaint);
    canvas.restore();
  }

  public Paint getColorPaint() {
    return colorPaint;
  }

  public void setShadowColor(int color) {
    // Alphas are 68, 20 and 0 out of 255, so the lightest tint is fully transparent; colorPaint
    // takes the darkest one.
    darkShadow = ColorUtils.setAlphaComponent(color, 68);
    midShadow = ColorUtils.setAlphaComponent(color, 20);
    lightShadow = ColorUtils.setAlphaComponent(color, 0);
    colorPaint.setColor(darkShadow);
  }

}
