/*
 * Draws a battery-level widget into a bitmap and keeps it current through a started service. The
 * provider's callbacks start BatteryUpdateService, which loads settings and registers one receiver
 * for battery changes and its own update action. On each broadcast the receiver may raise one
 * low-charge notification, stores the latest battery intent and redraws. Provider and service
 * share all state through static fields, so loadSettings must run before anything renders. Each
 * redraw paints a gradient circle with the level text, adds a tap that opens BatteryInfoActivity
 * through the service, and pushes the result to every instance of this widget.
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

import settings.SettingsPreferences;

public class BatteryWidgetProvider extends AppWidgetProvider {

	public static class BatteryUpdateService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * One filter covers both the system battery broadcast and this service's own update
		 * action, so the refresh broadcast sent from onSharedPreferenceChanged reaches the same
		 * receiver.
		 */
		public static final IntentFilter actionFilter;

		static {
			actionFilter = new IntentFilter();
			actionFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			actionFilter.addAction("com.valneno.android.widget.battery.action.UPDATE");
		}

        @Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// START_STICKY restarts can deliver a null intent, and an intent may carry no action,
			// so both are checked before comparing.
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals("com.valneno.android.widget.battery.action.UPDATE")) {
					// This intent has no EXTRA_LEVEL, so renderBatteryIcon reads -1 and redraws
					// with the level already kept in batteryLevel.
					refreshWidget(this, intent);
				} else if (intent.getAction().equals("com.valneno.android.widget.battery.action.INFO")) {
					// Starts display info activity
					Intent infoIntent = new Intent(BatteryUpdateService.this, BatteryInfoActivity.class);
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
			// From Android O the provider starts this service with startForegroundService, which
			// requires a startForeground call soon after or the system stops the service.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForeground(1, getNotifier().buildNotification(this));
			}

			MemoryMonitor.init(this);
			setBatteryStatusReader(new BatteryMonitor(this));
			// Must precede the two registrations below: it sets preferences, sizes and paints,
			// getPreferences() is null until then, and the sticky battery broadcast lets the
			// receiver render as soon as it is registered.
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
				// Both filter actions arrive here; only a battery change updates state, but every
				// broadcast ends in a redraw from the last stored battery intent.
				String action = intent.getAction();
				if (action != null) {
					if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
						BatteryRecord batteryUpdate = getBatteryStatusReader().parseIntent(intent);
						// When alert is not sent, show the low charge alert
						if (!isAlertSent() && batteryUpdate.getPlugged() == 0 && batteryUpdate.getLevel() < getAlertLevel()) {
							// With alertLevel 20, an unplugged reading of 19 notifies and sets the
							// flag, 18 stays silent, and any plugged reading clears the flag so
							// the next discharge can notify again.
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
		 * Runs on any preference change: loadSettings re-reads alertLevel and rebuilds sizes and
		 * paints, then this service's own receiver catches the update broadcast and redraws.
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
			sendBroadcast(new Intent("com.valneno.android.widget.battery.action.UPDATE"));
		}

	}

	/**
	 * Assigned once by initResources and null before its first run.
	 */
	public static SharedPreferences preferences;

	/**
	 * Charge below which an unplugged battery notifies; read from the alertLevel preference,
	 * default 20.
	 */
	public static int alertLevel;

	/**
	 * Last level drawn, kept when an intent has no level extra; 0 before any reading.
	 */
	public static float batteryLevel;

	/**
	 * True from the low-charge notification until the device is plugged in or the alertLevel
	 * preference changes.
	 */
	public static boolean alertSent;

	// Last broadcast intent
	public static Intent lastIntent;

	public static BatteryMonitor batteryStatusReader;
	
	public static BatteryNotifier notifier;
	
	// Sizes
	public static int widgetWidth;
	public static int widgetHeight;
	public static float textSize;
	
	public static Paint circlePaint;
	public static TextPaint textPaint;
	
	/**
	 * Stays 1 until computeSizes reads the display density.
	 */
	public static float displayDensity = 1;

    public static BatteryMonitor getBatteryStatusReader() {
		return batteryStatusReader;
	}

	/**
	 * Stores the argument and returns it; the other setters here follow the same pattern.
	 */
	public static BatteryMonitor setBatteryStatusReader(BatteryMonitor batteryStatusReader) {
        BatteryWidgetProvider.batteryStatusReader = batteryStatusReader;
		return batteryStatusReader;
	}

	public static boolean isAlertSent() {
		return alertSent;
	}

	public static boolean setAlertSent(boolean alertSent) {
        BatteryWidgetProvider.alertSent = alertSent;
		return alertSent;
	}

	public static int getAlertLevel() {
		return alertLevel;
	}

	public static BatteryNotifier getNotifier() {
		return notifier;
	}

	public static BatteryNotifier setNotifier(BatteryNotifier notifier) {
        BatteryWidgetProvider.notifier = notifier;
		return notifier;
	}

	public static Intent getLastIntent() {
		return lastIntent;
	}

	public static Intent setLastIntent(Intent lastIntent) {
        BatteryWidgetProvider.lastIntent = lastIntent;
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

	/**
	 * Builds the resources for a RemoteViews and returns them to be later applied with appWidgetManager.updateAppWidget
	 * @return A RemoteViews representing the widget's new state
	 */
	public static RemoteViews renderBatteryIcon(Context context, Intent intent) {
		// Remote views that will be rendered in the widget
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		
		// Target bitmap
		Bitmap bitmap = Bitmap.createBitmap(widgetWidth, widgetHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		
		if (level != -1)
			batteryLevel = level;
		
		int color = ColorMapper.getColor(batteryLevel);
		// At density 2 the bitmap is 160 by 200, so the centre is (80, 100), the circle radius is
		// 50, and the gradient fades to black at radius 75, so the circle shows two thirds of the
		// fade.
		float centerX = widgetWidth / 2f;
		float centerY = widgetHeight / 2f;
						
		// Draw circle with gradient fill
		final RadialGradient radialGradient = new RadialGradient(centerX, centerY,
																 3*centerY/4, color, 0xFF000000, Shader.TileMode.CLAMP);
		circlePaint.setShader(radialGradient);
		canvas.drawCircle(centerX, centerY, centerY/2, circlePaint);
		
		// Text size for the battery level
		textPaint.setTextSize(textSize);
		
		// The level is drawn as a whole number, 57.0 becoming "57", in a layout as wide as the
		// bitmap.
		StaticLayout layout = new StaticLayout(String.valueOf((int)batteryLevel),
											   textPaint, widgetWidth, Layout.Alignment.ALIGN_CENTER,
											   1, 0, true);
		// Translate origin to the middle of the rendered area
		canvas.translate(centerX - (layout.getWidth()/2f), centerY - (layout.getHeight()/2f));
		// As the layout is as wide as the bitmap, the horizontal shift is 0 and ALIGN_CENTER
		// centres the text; the vertical shift centres its height on centerY. Nothing is drawn
		// afterwards, so the shift is left in place.
		layout.draw(canvas);
		
		remoteViews.setBitmap(R.id.battery, "setImageBitmap", bitmap);
		
		return remoteViews;
	}

	/**
	 * Converts a base size of 80 by 100 dp, times the scale factors, to pixels: density 2 with
	 * scale 1 gives 160 by 200.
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
        computeSizes(context, 1, 1);

		alertLevel = getPreferences().getInt("alertLevel", 20);

		textSize = 25 * displayDensity;
		
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.FILL);
		
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(0xFFFFFFFF);
	}
	
	/**
	 * A tap starts this service with the info action, which opens BatteryInfoActivity;
	 * FLAG_UPDATE_CURRENT reuses one pending intent and FLAG_IMMUTABLE is required from Android
	 * 12.
	 */
	public static void bindClickIntent(Context context, RemoteViews remoteViews) {
	   Intent defineIntent = new Intent(context, BatteryUpdateService.class);
       defineIntent.setAction("com.valneno.android.widget.battery.action.INFO");
       remoteViews.setOnClickPendingIntent(R.id.battery,
    		   					  		   PendingIntent.getService(context, 0, defineIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}
	
	/**
	 * Builds the views and pushes them, by component name, to every placed instance of this widget
	 * at once.
	 */
	public static void updateWidget(Context context, Intent intent) {
		RemoteViews remoteViews = renderBatteryIcon(context, intent);

        bindClickIntent(context, remoteViews);
		
		ComponentName widget = new ComponentName(context, BatteryWidgetProvider.class);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		widgetManager.updateAppWidget(widget, remoteViews);
	}
	
	/**
	 * Called when the last instance of this widget is removed, so the service is stopped.
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
		context.stopService(new Intent(context, BatteryUpdateService.class));
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		startUpdateService(context);
	}
	
	/**
	 * Starting an already running service only delivers another start command, so each update
	 * request just triggers a redraw.
	 */
	@Override
	public void onUpdate(Context context,
						 AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		startUpdateService(context);
	}
	
	/**
	 * From Android O a background app must use startForegroundService, which pairs with
	 * startForeground in the service's onCreate.
	 */
	public final void startUpdateService(Context context) {
		Intent updateIntent = new Intent(context, BatteryUpdateService.class);
		updateIntent.setAction("com.valneno.android.widget.battery.action.UPDATE");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(updateIntent);
		} else {
			context.startService(updateIntent);
		}
	}

}
