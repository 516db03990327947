package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsPreferences {

	/**
	 * The app's default preferences, shared with the activities and the notifier.
	 */
	public static SharedPreferences getPreferences(Context context) {
		// The same store that PreferenceManager writes, so values set through preference screens
		// are read here.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
