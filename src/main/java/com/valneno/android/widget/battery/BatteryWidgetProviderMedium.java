/*
 * Draws the battery level, temperature and voltage as three shaded circles on a bitmap and pushes
 * it to every widget of this provider. A nested foreground-capable service registers for
 * battery-changed broadcasts, raises a one-time low-battery notification, caches the last battery
 * intent and redraws the widget from it. Size, paints, settings, alert flag and cached intent live
 * in static fields shared by the provider, the service and the receiver. `loadSettings` (called
 * from the service's `onCreate`) must run before `buildViews`, because it sets the size, paints
 * and temperature type that drawing reads. A tap on the widget is routed back to the service,
 * which opens `BatteryInfoActivity`.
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
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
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

public class BatteryWidgetProviderMedium extends AppWidgetProvider {
    /**
     * Bitmap size in pixels, set by `computeSize` from cell counts and screen density; zero until
     * settings are first loaded.
     */
    public static int width;
    public static int height;
    /**
     * Stays 1.0 until `computeSize` reads the display metrics; it scales both the bitmap size and
     * the text size.
     */
    public static float density = 1.0f;

    /**
     * True once the low-battery notification has fired for the current discharge. It is cleared
     * when power is plugged in or the alert level setting changes.
     */
    public static boolean alerted;
    public static int alertLevel;
    public static String temperatureType;
    public static String temperatureUnits;

    public static Paint paint;
    public static TextPaint textPaint;

    /**
     * Last known charge level, kept across redraws so an intent without a "level" extra still
     * shows the previous value.
     */
    public static float level;
    public static float textSize;

    /**
     * Loaded lazily on the first `loadSettings` call; the service relies on it being non-null
     * after `reloadSettings` when it registers its change listener.
     */
    public static SharedPreferences preferences;
    public static BatteryMonitor monitor;
    public static BatteryNotifier notifier;

    /**
     * Most recent `ACTION_BATTERY_CHANGED` intent; every redraw re-reads level, temperature and
     * voltage from it.
     */
    public static Intent lastIntent;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Starting a service that is already running only delivers another `onStartCommand`, so
        // each periodic update becomes a redraw from the cached intent.
        startUpdateService(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        startUpdateService(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Runs when the last widget of this provider is removed, so the battery listener stops
        // with it.
        Intent intent = new Intent(context, BatteryUpdateServiceMedium.class);
        context.stopService(intent);
    }

    public final void startUpdateService(Context context) {
        Intent intent = new Intent(context, BatteryUpdateServiceMedium.class);
        intent.setAction(BatteryUpdateServiceMedium.UPDATE_INTENT_MEDIUM);
        // From Android O a service started in the background must use `startForegroundService` and
        // then call `startForeground`, which the service's `onCreate` does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    // Each widget cell is sized as 80 x 100 dp
    public static void computeSize(Context context, int widthCells, int heightCells) {
        // Default-display metrics supply the density that converts the 80 x 100 dp cell size into
        // pixels.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        density = metrics.density;

        // Example: 2 x 1 cells at density 2.0 gives 2*80*2 = 320 by 1*100*2 = 200 pixels; the cast
        // truncates any fraction.
        width = (int) (widthCells * 80 * density);
        height = (int) (heightCells * 100 * density);
    }

    public static void pushUpdate(Context context, Intent intent) {
        RemoteViews views = buildViews(context, intent);
        bindInfoIntent(context, views);
        // A `ComponentName` update replaces the views of all widget instances of this provider at
        // once.
        ComponentName name = new ComponentName(context, BatteryWidgetProviderMedium.class);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(name, views);
    }

    public static void bindInfoIntent(Context context, RemoteViews views) {
        Intent intent = new Intent(context, BatteryUpdateServiceMedium.class);
        intent.setAction(BatteryUpdateServiceMedium.INFO_INTENT_MEDIUM);
        // `FLAG_UPDATE_CURRENT` with request code 0 reuses one pending intent across redraws;
        // `FLAG_IMMUTABLE` is required for pending intents on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.battery, pendingIntent);
    }

    public static void reloadSettings(Context context) {
        loadSettings(context);
    }

    public static RemoteViews buildViews(Context context, Intent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // A missing extra yields -1. Temperature arrives in tenths of a degree, so 315 becomes
        // 31.5, and a missing value shows as -0.1.
        int levelValue = intent.getIntExtra("level", -1);
        float temperature = intent.getIntExtra("temperature", -1) / 10f;
        int voltage = intent.getIntExtra("voltage", -1);
        // Only a real level overwrites the cached one; otherwise the previous level is drawn
        // again.
        if (levelValue != -1) {
            level = levelValue;
        }
        if (temperatureType.equals("F")) {
            temperature = TemperatureConverter.toFahrenheit(temperature);
        }

        int color = ColorMapper.getColor(level);

        float cx = width / 2f;
        float cy = height / 2f;

        int offset = width / 3;

        // The gradient radius (9/8 of cy) exceeds the circle radius (2/3 of cy), so the rim
        // darkens without reaching black. At 320 x 200: centre (160, 100), circle radius 66.7,
        // gradient radius 112.5.
        paint.setShader(new RadialGradient(cx, cy, 9f * cy / 8f, color, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, 2f * cy / 3f, paint);

        // Side circles sit a third of the width either side of centre. At width 320 the offset is
        // 106, giving centres at x 54 and 266 with radius 50.
        paint.setShader(new RadialGradient(cx - offset, cy, 3f * cy / 4f, color, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx - offset, cy, cy / 2f, paint);
        paint.setShader(new RadialGradient(cx + offset, cy, 3f * cy / 4f, color, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx + offset, cy, cy / 2f, paint);

        textPaint.setTextSize(3f * textSize / 2f);
        // The local layout is also named `level`, so the static field must be qualified with the
        // class name here.
        StaticLayout level = new StaticLayout(String.valueOf((int) BatteryWidgetProviderMedium.level), textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true);
        // The layout spans the full width with centred alignment, so tx works out to 0 and only
        // the vertical centring has an effect.
        float tx = cx - level.getWidth() / 2f;
        float ty = cy - level.getHeight() / 2f;
        canvas.translate(tx, ty);
        level.draw(canvas);
        // Undoing the translation restores the origin, so the next layout's coordinates stay
        // relative to the bitmap.
        canvas.translate(-tx, -ty);

        textPaint.setTextSize(textSize / 2f);
        // Two lines, value then units, in a half-width layout centred on the left circle.
        StaticLayout temperatureLayout = new StaticLayout(temperature + "\n" + temperatureUnits, textPaint, width / 2, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true);
        tx = cx - offset - temperatureLayout.getWidth() / 2f;
        ty = cy - temperatureLayout.getHeight() / 2f;
        canvas.translate(tx, ty);
        temperatureLayout.draw(canvas);
        canvas.translate(-tx, -ty);

        textPaint.setTextSize(textSize / 2f);
        // Voltage in millivolts, centred on the right circle in the same way as the temperature.
        StaticLayout voltageLayout = new StaticLayout(voltage + "\nmV", textPaint, width / 2, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true);
        tx = cx + offset - voltageLayout.getWidth() / 2f;
        ty = cy - voltageLayout.getHeight() / 2f;
        canvas.translate(tx, ty);
        // This translation is left in place because the canvas is discarded after this point.
        voltageLayout.draw(canvas);

        // The bitmap is applied by method name on the `R.id.battery` view, so that view must offer
        // `setImageBitmap`.
        views.setBitmap(R.id.battery, "setImageBitmap", bitmap);
        return views;
    }

    public static void loadSettings(Context context) {
        if (preferences == null) {
            preferences = SettingsPreferences.getPreferences(context);
        }
        // The medium widget is two cells wide and one cell high, which is 160 x 100 dp.
        computeSize(context, 2, 1);
        alertLevel = preferences.getInt("alertLevel", 20);
        temperatureType = preferences.getString("temperatureType", "C");
        // Units are Celsius only for "C" and Fahrenheit for any other value. Conversion in
        // `buildViews` happens only when the type is "F".
        temperatureUnits = context.getString(temperatureType.equals("C") ? R.string.temperatureCelsiusUnits : R.string.temperatureFahrenheitUnits);

        // 25 dp in pixels. The level text is drawn at 1.5 times this size and the side texts at
        // half of it.
        textSize = 25f * density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(1f, 1f, 1f, Color.BLACK);
    }

    public static class BatteryUpdateServiceMedium extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Private, but reachable from the outer provider because the service is nested inside it.
         */
        private static final String UPDATE_INTENT_MEDIUM = "com.valneno.android.widget.battery.action.UPDATE_MEDIUM";
        private static final String INFO_INTENT_MEDIUM = "com.valneno.android.widget.battery.action.INFO_MEDIUM";

        /**
         * Handles both battery broadcasts and the update action, and redraws after either one.
         * Only battery broadcasts change the alert state or the cached intent.
         */
        public final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                        BatteryRecord record = BatteryWidgetProviderMedium.getMonitor().parseIntent(intent);
                        // Warn when unplugged and below the alert level
                        if (!isAlerted()) {
                            // Example with alert level 20: unplugged at 19 notifies and sets the
                            // flag, and 18 does not notify again until the flag is cleared.
                            if (record.getPlugged() == 0 && record.getLevel() < getAlertLevel()) {
                                BatteryWidgetProviderMedium.getNotifier().showNotification(context, record.getLevel());
                                setAlerted(true);
                            }
                        }
                        // Any non-zero plug state re-arms the alert for the next discharge.
                        if (record.getPlugged() != 0) {
                            setAlerted(false);
                        }
                        setLastIntent(intent);
                    }
                }
                // Also runs for the update action, redrawing the cached intent with freshly loaded
                // settings.
                refreshWidget(context, getLastIntent());
            }
        };

        /**
         * The update action is included so the broadcast sent after a settings change reaches this
         * receiver.
         */
        public static final IntentFilter filter = new IntentFilter();

        static {
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(BatteryUpdateServiceMedium.UPDATE_INTENT_MEDIUM);
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Started-only service; binding is not supported.
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // The notifier must exist before `startForeground`, which needs its notification.
            BatteryWidgetProviderMedium.setNotifier(new BatteryNotifier(this));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(1, BatteryWidgetProviderMedium.getNotifier().buildNotification(this));
            }

            MemoryMonitor.init(this);
            // The monitor must be set before registering, because the receiver parses every
            // battery intent through it.
            BatteryWidgetProviderMedium.setMonitor(new BatteryMonitor(this));

            // Settings load before registration, since the sticky battery broadcast can trigger a
            // redraw that needs size, paints and temperature type. It also creates the preferences
            // that the listener below is attached to.
            reloadSettings(this);
            registerReceiver(this.batteryReceiver, filter);
            BatteryWidgetProviderMedium.getPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            unregisterReceiver(this.batteryReceiver);
            BatteryWidgetProviderMedium.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A new threshold gets a fresh chance to alert, even mid-discharge.
            if (key.equals("alertLevel")) {
                setAlerted(false);
            }
            reloadSettings(this);
            // Sent as a broadcast, not a service start, so it goes through the receiver's redraw
            // path.
            sendBroadcast(new Intent(UPDATE_INTENT_MEDIUM));
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // `START_STICKY` restarts can deliver a null intent, so it is checked before reading
            // its action.
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(UPDATE_INTENT_MEDIUM)) {
                    refreshWidget(this, getLastIntent());
                } else if (intent.getAction().equals(INFO_INTENT_MEDIUM)) {
                    Intent infoIntent = new Intent(this, BatteryInfoActivity.class);
                    // The activity is started from a service context, which has no task of its
                    // own.
                    infoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(infoIntent);
                }
            }
            return START_STICKY;
        }
    }

    // GETTERS x SETTERS

    public static BatteryMonitor getMonitor() {
        return monitor;
    }

    /**
     * Each setter returns the value it just stored.
     */
    public static BatteryMonitor setMonitor(BatteryMonitor monitor) {
        BatteryWidgetProviderMedium.monitor = monitor;
        return BatteryWidgetProviderMedium.monitor;
    }

    public static Intent getLastIntent() {
        return lastIntent;
    }

    public static Intent setLastIntent(Intent lastIntent) {
        BatteryWidgetProviderMedium.lastIntent = lastIntent;
        return BatteryWidgetProviderMedium.lastIntent;
    }

    public static BatteryNotifier getNotifier() {
        return notifier;
    }

    public static BatteryNotifier setNotifier(BatteryNotifier notifier) {
        BatteryWidgetProviderMedium.notifier = notifier;
        return BatteryWidgetProviderMedium.notifier;
    }

    public static boolean isAlerted() {
        return alerted;
    }

    public static boolean setAlerted(boolean alerted) {
        BatteryWidgetProviderMedium.alerted = alerted;
        return BatteryWidgetProviderMedium.alerted;
    }

    /**
     * The single entry point the service uses to redraw.
     */
    public static void refreshWidget(Context context, Intent intent) {
        pushUpdate(context, intent);
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static int getAlertLevel() {
        return alertLevel;
    }
}
