/*
 * Draws a double-size battery widget showing the charge level in a large circle, with battery
 * temperature and voltage in two smaller circles below it. BatteryWidgetProviderLarge starts
 * BatteryUpdateServiceLarge, whose receiver handles battery changes and the _LARGE update action,
 * sends at most one low-charge alert per discharge, stores the last battery intent and redraws.
 * Its static fields are separate from BatteryWidgetProvider's, so the two widgets load settings,
 * track alerts and draw independently. loadSettings must run before any render, and each redraw
 * reaches every instance of this widget along with a tap that opens BatteryInfoActivity through
 * the service.
 */
package com.valneno.android.widget.battery;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import app.battery.BatteryMonitor;
import app.battery.BatteryNotifier;

import app.model.BatteryRecord;

import util.ColorMapper;
import util.MemoryMonitor;
import util.TemperatureConverter;

import settings.SettingsPreferences;

import java.util.Locale;

public class BatteryWidgetProviderLarge extends AppWidgetProvider {

	// Last broadcast intent
	public static Intent lastIntent;

	public static class BatteryUpdateServiceLarge extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * One filter for the system battery broadcast and the _LARGE update action, so the refresh
		 * sent from onSharedPreferenceChanged reaches the same receiver.
		 */
		public static final IntentFilter actionFilter;

		static {
			actionFilter = new IntentFilter();
			actionFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			actionFilter.addAction("com.valneno.android.widget.battery.action.UPDATE_LARGE");
		}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// A START_STICKY restart can pass a null intent, and an intent may lack an action, so
			// both are checked.
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals("com.valneno.android.widget.battery.action.UPDATE_LARGE")) {
					// Redraws from the stored battery intent rather than the start intent, which
					// carries no battery extras.
					refreshWidget(this, getLastIntent());
				} else if (intent.getAction().equals("com.valneno.android.widget.battery.action.INFO_LARGE")) {
					Intent infoIntent = new Intent(BatteryUpdateServiceLarge.this, BatteryInfoActivity.class);
					infoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(infoIntent);
				}
			}
			
			return START_STICKY;
		}
		
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
		@Override
		public void onCreate() {
			super.onCreate();
			
			setNotifier(new BatteryNotifier(this));			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// startForegroundService from the provider requires startForeground soon after on
				// Android O and later, or the system stops the service.
				startForeground(1, getNotifier().buildNotification(this));
			}

			MemoryMonitor.init(this);
			setBatteryStatusReader(new BatteryMonitor(this));
			// Must precede the registrations below: it loads preferences, sizes, paints and
			// temperature settings that getPreferences() and the first render need, and the sticky
			// battery broadcast can reach the receiver right after registration.
			loadSettings(this);
			
			registerReceiver(batteryReceiver, actionFilter);
			getPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();

			unregisterReceiver(batteryReceiver);
			getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		/*
		 *  Monitors battery changes and refreshes the widget
		 */
		public final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
				// Both filter actions end in a redraw from the last battery intent; only a battery
				// change updates the alert flag and that intent.
				String action = intent.getAction();
				if (action != null) {
					if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {						
						BatteryRecord batteryUpdate = getBatteryStatusReader().parseIntent(intent);
						// When alert is not sent, show the low charge alert
						if (!isAlertSent() && batteryUpdate.getPlugged() == 0 && batteryUpdate.getLevel() < getAlertLevel()) {
							// Example with alertLevel 20: unplugged at 19 notifies and sets the
							// flag, 18 stays silent, and plugging in clears the flag for the next
							// discharge.
							getNotifier().showNotification(context, batteryUpdate.getLevel());
							setAlertSent(true);
						}
						// Reset alert sent flag when charging
						if (batteryUpdate.getPlugged() != 0)
							setAlertSent(false);
						// Last intent received
						setLastIntent(intent);
					}
				}
				// Refresh widget
				refreshWidget(context, getLastIntent());
            }

        };

		/**
		 * Any preference change re-reads alertLevel, temperature unit and sizes through
		 * loadSettings, then the _LARGE broadcast is caught by this service's receiver, which
		 * redraws.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Reset the alert sent flag, so that the user gets another notification
			if (key.equals("alertLevel")) {
				setAlertSent(false);
			}
			// Reload settings
			loadSettings(this);
			// Force a widget refresh
			sendBroadcast(new Intent("com.valneno.android.widget.battery.action.UPDATE_LARGE"));
		}
		
	}

	public static SharedPreferences preferences;

	public static int alertLevel;

	/**
	 * Last level drawn; kept when a redraw's intent has no level extra, 0 before any reading.
	 */
	public static float batteryLevel;

	/**
	 * True from the low-charge notification until the device is plugged in or alertLevel changes.
	 */
	public static boolean alertSent;

	public static BatteryMonitor batteryStatusReader;

	public static Paint circlePaint;

	public static TextPaint textPaint;
	
	public static BatteryNotifier notifier;
	
	// Sizes
	public static int widgetWidth;
	public static int widgetHeight;
	public static float textSize;
	
	public static float displayDensity = 1;
	
	// Prefs
	public static String temperatureUnit;
	/**
	 * Unit text drawn under the temperature, chosen from string resources by initResources.
	 */
	public static String temperatureLabel;

    public static BatteryMonitor getBatteryStatusReader() {
		return batteryStatusReader;
	}

	public static BatteryMonitor setBatteryStatusReader(BatteryMonitor batteryStatusReader) {
		BatteryWidgetProviderLarge.batteryStatusReader = batteryStatusReader;
		return batteryStatusReader;
	}

	public static boolean isAlertSent() {
		return alertSent;
	}

	public static boolean setAlertSent(boolean alertSent) {
		BatteryWidgetProviderLarge.alertSent = alertSent;
		return alertSent;
	}

	public static int getAlertLevel() {
		return alertLevel;
	}

	public static BatteryNotifier getNotifier() {
		return notifier;
	}

	public static BatteryNotifier setNotifier(BatteryNotifier notifier) {
		BatteryWidgetProviderLarge.notifier = notifier;
		return notifier;
	}

	public static Intent getLastIntent() {
		return lastIntent;
	}

	public static Intent setLastIntent(Intent lastIntent) {
		BatteryWidgetProviderLarge.lastIntent = lastIntent;
		return lastIntent;
	}

	public static void refreshWidget(Context context, Intent intent) {
		updateWidget(context, intent);
	}
	
	/**
	 * Updates global variables from preferences
	 */
	public static void loadSettings(Context context) {
		initResources(context);
	}

	public static SharedPreferences getPreferences() {
		return preferences;
	}
	
	public static RemoteViews renderBatteryIcon(Context context, Intent intent) {
		// Remote views that will be rendered in the widget
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		
		// Draw on a bitmap, then set the bitmap to the remote views
		Bitmap bitmap = Bitmap.createBitmap(widgetWidth, widgetHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		// Voltage is drawn exactly as read, labelled in millivolts.
		int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
		
		if (level != -1)
			batteryLevel = level;

		// The temperature extra is in tenths of a degree Celsius, so 305 becomes 30.5.
		float temp = temperature / 10f;
		// Conversion happens only when the unit is exactly "F"; any other value leaves Celsius.
		if (temperatureUnit.equals("F")) {
			temp = TemperatureConverter.toFahrenheit(temp);
		}
						
		// Draw circle with gradient fill
		int color = ColorMapper.getColor(batteryLevel);
		float centerX = widgetWidth / 2f;
		float centerY = widgetHeight / 2f;
		// Centers of the two small circles below the main one
		float leftX = centerX - (widgetWidth / 4);
		// At density 2 the bitmap is 320 by 400: centre (160, 200), small circles at (80, 300) and
		// (240, 300). widgetWidth / 4 is integer division, so a width not divisible by 4 drops the
		// remainder.
		float rightX = (widgetWidth / 4) + centerX;
		float lowerY = (widgetHeight / 4) + centerY;
		final RadialGradient radialGradient = new RadialGradient(centerX, centerY,
																 centerY*3/4, color, 0xFF000000, Shader.TileMode.CLAMP);
		circlePaint.setShader(radialGradient);
		// In that example the main circle has radius 100; the small ones below have radius 50 with
		// gradients reaching black at 75.
		canvas.drawCircle(centerX, centerY, centerY/2, circlePaint);
		
		RadialGradient radialGradient2 = new RadialGradient(leftX, lowerY,
				                                           centerY*3/8, color, 0xFF000000, Shader.TileMode.CLAMP);
		// The one Paint is reused, so each circle sets its own shader right before it is drawn.
		circlePaint.setShader(radialGradient2);
		canvas.drawCircle(leftX, lowerY, centerY/4, circlePaint);
		
		radialGradient2 = new RadialGradient(rightX, lowerY,
				                                           centerY*3/8, color, 0xFF000000, Shader.TileMode.CLAMP);
		circlePaint.setShader(radialGradient2);
		canvas.drawCircle(rightX, lowerY, centerY/4, circlePaint);
		
		// Text size for the battery level
		textPaint.setTextSize(textSize);
		
		StaticLayout layout = new StaticLayout(String.valueOf((int)batteryLevel),
											   textPaint, widgetWidth, Layout.Alignment.ALIGN_CENTER,
											   1, 0, true);
		// Translate origin to the middle of the rendered area
		float xCoordinate = centerX - (layout.getWidth()/2f);
		float yCoordinate = centerY - (layout.getHeight()/2f);
		canvas.translate(xCoordinate, yCoordinate);
		layout.draw(canvas);
		// Canvas translations add up, so each shift is undone before the next layout is positioned
		// from the bitmap origin.
		canvas.translate(-xCoordinate, -yCoordinate);

		// A quarter of the main size: 100 px at density 2 becomes 25.
		textPaint.setTextSize(textSize/4);
		// Locale.ENGLISH keeps a period as the decimal mark whatever the device locale; the value
		// goes on the first line and the unit label on the second, in a layout half the bitmap
		// wide.
		layout = new StaticLayout(String.format(Locale.ENGLISH, "%.1f", temp) + "\n" + temperatureLabel, textPaint, widgetWidth/2, Layout.Alignment.ALIGN_CENTER,
				                  1, 0, true);

		// With the layout half as wide as the bitmap, its block is centred on leftX: 80 - 160/2
		// gives 0 in the 320-wide example.
		xCoordinate = leftX - (layout.getWidth()/2f);
		yCoordinate = lowerY - (layout.getHeight()/2f);
		canvas.translate(xCoordinate, yCoordinate);
		layout.draw(canvas);
		canvas.translate(-xCoordinate, -yCoordinate);

		textPaint.setTextSize(textSize/4);
		// Built the same way as the temperature text, with the millivolt count over its unit.
		layout = new StaticLayout(String.valueOf(voltage) + "\n" + "mV", textPaint, widgetWidth/2, Layout.Alignment.ALIGN_CENTER,
				1, 0, true);

		xCoordinate = rightX - (layout.getWidth()/2f);
		yCoordinate = lowerY - (layout.getHeight()/2f);
		canvas.translate(xCoordinate, yCoordinate);
		// Last drawing step, so this shift is not undone.
		layout.draw(canvas);

		remoteViews.setBitmap(R.id.battery, "setImageBitmap", bitmap);
		
		return remoteViews;
	}

	/**
	 * Base size 80 by 100 dp times the scale; initResources passes 2 and 2, so density 2 gives 320
	 * by 400 pixels.
	 */
	public static void computeSizes(Context context, int scaleWidth, int scaleHeight) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();

		display.getMetrics(metrics);
		
		displayDensity = metrics.density;
		
		widgetWidth = (int) (scaleWidth*80*displayDensity);
		widgetHeight = (int) (scaleHeight*100*displayDensity);
	}
	
	public static void initResources(Context context) {
		if (getPreferences() == null)
			preferences = SettingsPreferences.getPreferences(context);

		// Get display density in order to compute pixel sizes
        computeSizes(context, 2, 2);

		alertLevel = getPreferences().getInt("alertLevel", 20);

		// Unit preference defaults to "C" when unset.
		temperatureUnit = getPreferences().getString("temperatureType", "C");
		// Only "C" picks the Celsius label; every other value picks the Fahrenheit one.
		temperatureLabel = context.getString(temperatureUnit.equals("C") ?
				     								R.string.temperatureCelsiusUnits : R.string.temperatureFahrenheitUnits);

		// 50 dp in pixels, twice the text size of the small widget's level.
		textSize = 50 * displayDensity;
		
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.FILL);
		
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(0xFFFFFFFF);
		// Draws a black shadow offset by 1 pixel right and down, with radius 1, under the white
		// text.
		textPaint.setShadowLayer(1, 1, 1, 0xFF000000);
	}
	
	/**
	 * Uses the INFO_LARGE action and this file's service, so taps on this widget reach
	 * BatteryUpdateServiceLarge rather than the small widget's service.
	 */
	public static void bindClickIntent(Context context, RemoteViews remoteViews) {
	   Intent defineIntent = new Intent(context, BatteryUpdateServiceLarge.class);
       defineIntent.setAction("com.valneno.android.widget.battery.action.INFO_LARGE");
       remoteViews.setOnClickPendingIntent(R.id.battery,
    		   					  		   PendingIntent.getService(context, 0, defineIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}
	
	/**
	 * Renders, adds the tap, and pushes the views to every instance of this provider's component
	 * at once.
	 */
	public static void updateWidget(Context context, Intent intent) {
		RemoteViews remoteViews = renderBatteryIcon(context, intent);

        bindClickIntent(context, remoteViews);
		
		ComponentName widget = new ComponentName(context, BatteryWidgetProviderLarge.class);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		widgetManager.updateAppWidget(widget, remoteViews);
	}
	
	/**
	 * Called when the last instance of this widget is removed; the service is then stopped.
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
		context.stopService(new Intent(context, BatteryUpdateServiceLarge.class));
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		startUpdateService(context);
	}
	
	/**
	 * Each update request restarts the service, which on a running instance just delivers another
	 * start command and a redraw.
	 */
	@Override
	public void onUpdate(Context context,
						 AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		startUpdateService(context);
	}
	
	/**
	 * From Android O a background app must use startForegroundService, paired with startForeground
	 * in the service's onCreate.
	 */
	public final void startUpdateService(Context context) {
		Intent updateIntent = new Intent(context, BatteryUpdateServiceLarge.class);
		updateIntent.setAction("com.valneno.android.widget.battery.action.UPDATE_LARGE");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(updateIntent);
		} else {
			context.startService(updateIntent);
		}
	}

}
