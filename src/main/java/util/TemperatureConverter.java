/*
 * Converts Celsius to Fahrenheit: 30 gives 30 * 9 / 5 + 32 = 86.
 */
package util;

public class TemperatureConverter {

	public static float toFahrenheit(float celsius) {
		return celsius * 9f / 5f + 32f;
	}
}
