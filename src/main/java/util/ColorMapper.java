package util;

import android.graphics.Color;

/**
 * Maps a battery level to a colour: red when empty, yellow at half, green when full.
 */
public class ColorMapper {

	public static int getColor(float level) {
		// Levels outside 0..100 are clamped first; 30 gives hue 36, between red and yellow.
		float clamped = Math.max(0f, Math.min(100f, level));
		// Hue 0 (red) through 60 (yellow) to 120 (green)
		return Color.HSVToColor(new float[] { clamped * 1.2f, 1f, 1f });
	}
}
