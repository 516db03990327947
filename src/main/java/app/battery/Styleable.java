package app.battery;

import com.valneno.android.widget.battery.R;

/**
 * Attribute arrays of the app's custom views, as declared in res/values/attrs.xml.
 */
public final class Styleable {

	/** maxValue, minValue, step, unit, in this order. */
	public static final int[] SeekBarDialogPreference = R.styleable.SeekBarDialogPreference;
}
