/*
 * Posts a tappable battery alert notification and builds an ongoing service-category notification,
 * both on the channel "BatteryWidgetChannelId". The constructor reads the feedback mode from
 * default shared preferences once. showNotification then applies it as the alert's defaults, so a
 * preference change needs another loadFeedbackMode call to take effect.
 */
package app.battery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.valneno.android.widget.battery.BatteryInfoActivity;
import com.valneno.android.widget.battery.R;

import java.util.Locale;

public class BatteryNotifier {

	/**
	 * Passed to setDefaults as a bitmask of the Notification DEFAULT_* flags, so 0 asks for no
	 * default sound, vibration or lights.
	 */
	public int feedbackMode = 0;

	public BatteryNotifier(Context context) {
		// Load informations from preferences
		loadFeedbackMode(context);
	}

	public void showNotification(Context context, int batteryLevel) {

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context, "BatteryWidgetChannelId");
				mBuilder.setContentTitle(String.format(Locale.getDefault(), "%s %d",
						context.getString(R.string.battery_level), batteryLevel));
				mBuilder.setAutoCancel(true);
				mBuilder.setContentText(context.getText(R.string.notificationText));
				mBuilder.setDefaults(feedbackMode);

				mBuilder.setSmallIcon(R.drawable.baseline_battery_alert_24);
				mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

		// Channels exist only from API 26 on. Creating a channel whose ID already exists does not
		// add a second one, so calling this before every alert is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			final int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel notificationChannel = new NotificationChannel(
					"BatteryWidgetChannelId",
					context.getString(R.string.batteryTitle), importance);

			mNotificationManager.createNotificationChannel(notificationChannel);
		}

		// Show alert notification
		Intent resultIntent = new Intent(context,
				BatteryInfoActivity.class);

		// The built back stack makes Back from BatteryInfoActivity return to its declared parent
		// rather than leaving the app.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adds the back stack
		stackBuilder.addParentStack(BatteryInfoActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);

		// FLAG_UPDATE_CURRENT reuses the one PendingIntent for request code 0, and a mutability
		// flag is required when targeting Android 12 and higher.
		int intentflag = PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_IMMUTABLE;

		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				intentflag);
		mBuilder.setContentIntent(resultPendingIntent);
		Notification notification = mBuilder.build();

		// The fixed ID 1 makes a repeated alert replace the one already shown instead of stacking
		// a new one.
		mNotificationManager.notify(1, notification);
	}

	/**
	 * Builds an ongoing notification with the service category.
	 * 
	 * @param context
	 * @return the built Notification object
	 */
	public Notification buildNotification(Context context) {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		final int importance = NotificationManager.IMPORTANCE_DEFAULT;
		NotificationChannel notificationChannel = new NotificationChannel(
				"BatteryWidgetChannelId",
				context.getString(R.string.batteryTitle), importance);

		notificationManager.createNotificationChannel(notificationChannel);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context, "BatteryWidgetChannelId").setOngoing(true)
				.setSmallIcon(R.drawable.baseline_battery_alert_24)
				.setPriority(NotificationCompat.PRIORITY_LOW).setCategory(NotificationCompat.CATEGORY_SERVICE);
		return mBuilder.build();
	}

	public final void loadFeedbackMode(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String notificationFeedbackPref = prefs.getString(
				"notificationFeedback", "0");
		// The preference holds the mode as a string, default "0"; a value that is not an integer
		// makes parseInt throw NumberFormatException, including from the constructor.
		feedbackMode = Integer.parseInt(notificationFeedbackPref);
	}

}
