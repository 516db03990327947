/*
 * Draws a round widget: one shaded disc with the battery percentage in the centre, voltage above
 * it and temperature below. It then pushes the bitmap to every widget of this provider. A nested
 * service listens for battery-changed broadcasts, shows a low-battery notification once per
 * discharge, caches the last battery intent and redraws from it. State is shared through static
 * fields across provider, service and receiver. The service's `onCreate` loads settings, the
 * monitor and the notifier before any drawing can use them. Tapping the widget sends an info
 * action to the service, which opens `BatteryInfoActivity`.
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

import java.util.Locale;

public class BatteryWidgetProviderRound extends AppWidgetProvider {

    /**
     * Pixel size of the drawn bitmap, derived in `computeSize` and read by `buildViews`.
     */
    public static int width;
    public static int height;
    /**
     * Holds 1.0 until display metrics are read, so sizes computed before `loadSettings` use
     * unscaled values.
     */
    public static float density = 1.0f;

    /**
     * Latches after the low-battery notification so it fires once; cleared on plug-in or when the
     * alert level setting changes.
     */
    public static boolean alerted;
    public static int alertLevel;

    public static String temperatureType;
    public static String temperatureUnits;

    public static Paint paint;
    public static TextPaint textPaint;

    /**
     * Cached charge level; kept when an intent arrives without a "level" extra.
     */
    public static float level;
    public static float textSize;

    /**
     * Created on first `loadSettings` and reused afterwards.
     */
    public static SharedPreferences preferences;
    public static BatteryMonitor monitor;
    public static BatteryNotifier notifier;
    /**
     * Latest battery-changed intent, re-read on every redraw including those triggered by settings
     * changes.
     */
    public static Intent lastIntent;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Starting the running service again only calls `onStartCommand`, which redraws the
        // widget.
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
        // Stopping the service on the last widget's removal unregisters its receiver and
        // preference listener in `onDestroy`.
        Intent intent = new Intent(context, BatteryUpdateServiceRound.class);
        context.stopService(intent);
    }

    public final void startUpdateService(Context context) {
        Intent intent = new Intent(context, BatteryUpdateServiceRound.class);
        intent.setAction(BatteryUpdateServiceRound.UPDATE_INTENT_ROUND);
        // On O and later the started service must promote itself with `startForeground`, done in
        // its `onCreate`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    // Each widget cell is sized as 80 x 100 dp
    public static void computeSize(Context context, int widthCells, int heightCells) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        density = metrics.density;

        // Example: 2 x 2 cells at density 2.0 gives 320 by 400 pixels.
        width = (int) (widthCells * 80 * density);
        height = (int) (heightCells * 100 * density);
    }

    public static void pushUpdate(Context context, Intent intent) {
        RemoteViews views = buildViews(context, intent);
        bindInfoIntent(context, views);
        // Updates every instance of this provider with the same views.
        ComponentName name = new ComponentName(context, BatteryWidgetProviderRound.class);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(name, views);
    }

    public static void bindInfoIntent(Context context, RemoteViews views) {
        Intent intent = new Intent(context, BatteryUpdateServiceRound.class);
        intent.setAction(BatteryUpdateServiceRound.INFO_INTENT_ROUND);
        // Request code 0 with `FLAG_UPDATE_CURRENT` keeps one reusable pending intent for the tap.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.battery, pendingIntent);
    }

    public static void reloadSettings(Context context) {
        loadSettings(context);
    }

    public static RemoteViews buildViews(Context context, Intent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_round);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Absent extras read as -1. Temperature comes in tenths, so 287 becomes 28.7.
        int levelValue = intent.getIntExtra("level", -1);
        float temperature = intent.getIntExtra("temperature", -1) / 10f;
        int voltage = intent.getIntExtra("voltage", -1);
        // The level changes only when the extra is present, so the last value is kept otherwise.
        if (levelValue != -1) {
            level = levelValue;
        }
        if (temperatureType.equals("F")) {
            temperature = TemperatureConverter.toFahrenheit(temperature);
        }

        int color = ColorMapper.getColor(level);

        float cx = width / 2f;
        float cy = height / 2f;
        // The disc fits the shorter half-side. At 320 x 400 that is min(160, 200) = 160, and
        // offset = 400 / 4 = 100.
        float radius = Math.min(cx, cy);
        int offset = height / 4;

        // The gradient radius is 9/8 of cy (225 at height 400), larger than the disc radius, so
        // the edge darkens without turning black.
        paint.setShader(new RadialGradient(cx, cy, 9f * cy / 8f, color, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, paint);

        textPaint.setTextSize(textSize);
        // The local layout shadows the static field, hence the class-qualified read. The value is
        // truncated to an int before "%" is appended.
        StaticLayout level = new StaticLayout((int) BatteryWidgetProviderRound.level + "%", textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true);
        float tx = cx - level.getWidth() / 2f;
        float ty = cy - level.getHeight() / 2f;
        canvas.translate(tx, ty);
        level.draw(canvas);
        // Restores the origin so the next layout is positioned from the bitmap's corner.
        canvas.translate(-tx, -ty);

        // Side texts use 2/5 of the main size, which is 20 dp against 50 dp.
        textPaint.setTextSize(textSize / 5f * 2f);
        // `Locale.ENGLISH` forces a dot decimal separator and one decimal place, giving for
        // example "28.7" followed by the units string.
        StaticLayout temperatureLayout = new StaticLayout(String.format(Locale.ENGLISH, "%.1f", temperature) + temperatureUnits, textPaint, width / 2, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true);
        tx = cx - temperatureLayout.getWidth() / 2f;
        // Placed below centre. With cy 200, offset 100 and a layout 30 px high, ty = 300 - 20 =
        // 280.
        ty = cy + offset - temperatureLayout.getHeight() / 3f * 2f;
        canvas.translate(tx, ty);
        temperatureLayout.draw(canvas);
        canvas.translate(-tx, -ty);

        textPaint.setTextSize(textSize / 5f * 2f);
        StaticLayout voltageLayout = new StaticLayout(voltage + "mV", textPaint, width / 2, Layout.Alignment.ALIGN_CENTER, 1f, 0f, true);
        tx = cx - voltageLayout.getWidth() / 2f;
        // Placed above centre: cy minus 2*offset is the disc's top edge at this size, pushed down
        // by 5/3 of the layout height. With cy 200 and a 30 px layout, ty = 0 + 50 = 50.
        ty = cy - (2 * offset) + voltageLayout.getHeight() / 3f * 5f;
        canvas.translate(tx, ty);
        // The translation is not undone since nothing is drawn after it.
        voltageLayout.draw(canvas);

        // The target view must expose `setImageBitmap`, since `RemoteViews` calls it by name.
        views.setBitmap(R.id.battery, "setImageBitmap", bitmap);
        return views;
    }

    public static void loadSettings(Context context) {
        if (preferences == null) {
            preferences = SettingsPreferences.getPreferences(context);
        }
        // The round widget spans two by two cells, which is 160 x 200 dp.
        computeSize(context, 2, 2);
        alertLevel = preferences.getInt("alertLevel", 20);
        temperatureType = preferences.getString("temperatureType", "C");
        // Celsius units for "C", Fahrenheit units for any other stored value.
        temperatureUnits = context.getString(temperatureType.equals("C") ? R.string.temperatureCelsiusUnits : R.string.temperatureFahrenheitUnits);

        // Twice the medium widget's base size. The percentage uses it directly, and the side texts
        // use 2/5 of it.
        textSize = 50f * density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(1f, 1f, 1f, Color.BLACK);
    }

    public static class BatteryUpdateServiceRound extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Declared private but visible to the enclosing provider, which builds intents with them.
         */
        private static final String UPDATE_INTENT_ROUND = "com.valneno.android.widget.battery.action.UPDATE_ROUND";
        private static final String INFO_INTENT_ROUND = "com.valneno.android.widget.battery.action.INFO_ROUND";

        /**
         * Redraws after every received action. Only battery broadcasts update the alert flag and
         * the cached intent.
         */
        public final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                        BatteryRecord record = BatteryWidgetProviderRound.getMonitor().parseIntent(intent);
                        // Warn when unplugged and below the alert level
                        if (!isAlerted()) {
                            // Notifies once per discharge. With alert level 20, unplugged readings
                            // 19 and then 18 produce a single notification.
                            if (record.getPlugged() == 0 && record.getLevel() < getAlertLevel()) {
                                BatteryWidgetProviderRound.getNotifier().showNotification(context, record.getLevel());
                                setAlerted(true);
                            }
                        }
                        // Plugging in at any level re-arms the alert.
                        if (record.getPlugged() != 0) {
                            setAlerted(false);
                        }
                        setLastIntent(intent);
                    }
                }
                // For the update action this redraws the cached intent with settings reloaded just
                // before.
                refreshWidget(context, getLastIntent());
            }
        };
        /**
         * Lists the update action so the broadcast sent on a settings change is delivered here.
         */
        public static final IntentFilter filter = new IntentFilter();

        static {
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(BatteryUpdateServiceRound.UPDATE_INTENT_ROUND);
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Binding is not supported; the service is only started.
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // Created first because `startForeground` needs a notification built by it.
            BatteryWidgetProviderRound.setNotifier(new BatteryNotifier(this));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(1, BatteryWidgetProviderRound.getNotifier().buildNotification(this));
            }

            MemoryMonitor.init(this);
            // Must be set before the receiver is registered, since every battery intent is parsed
            // through it.
            BatteryWidgetProviderRound.setMonitor(new BatteryMonitor(this));

            // Loads size, paints and preferences before registering, because the sticky battery
            // broadcast may arrive right away. The listener below also needs the preferences
            // created here.
            reloadSettings(this);
            registerReceiver(this.batteryReceiver, filter);
            BatteryWidgetProviderRound.getPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            unregisterReceiver(this.batteryReceiver);
            BatteryWidgetProviderRound.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Changing the threshold re-arms the alert so the new value can trigger.
            if (key.equals("alertLevel")) {
                setAlerted(false);
            }
            reloadSettings(this);
            // Routes the redraw through the receiver instead of drawing here.
            sendBroadcast(new Intent(UPDATE_INTENT_ROUND));
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Sticky restarts may pass a null intent, so both the intent and its action are
            // checked first.
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(UPDATE_INTENT_ROUND)) {
                    refreshWidget(this, getLastIntent());
                } else if (intent.getAction().equals(INFO_INTENT_ROUND)) {
                    Intent infoIntent = new Intent(this, BatteryInfoActivity.class);
                    // A service has no task, so starting an activity from it needs a new task.
                    infoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(infoIntent);
                }
            }
            return START_STICKY;
        }
    }

    // Getters & Setters

    public static BatteryMonitor getMonitor() {
        return monitor;
    }

    /**
     * Setters store the value and return it.
     */
    public static BatteryMonitor setMonitor(BatteryMonitor monitor) {
        BatteryWidgetProviderRound.monitor = monitor;
        return BatteryWidgetProviderRound.monitor;
    }

    public static Intent getLastIntent() {
        return lastIntent;
    }

    public static Intent setLastIntent(Intent lastIntent) {
        BatteryWidgetProviderRound.lastIntent = lastIntent;
        return BatteryWidgetProviderRound.lastIntent;
    }

    public static BatteryNotifier getNotifier() {
        return notifier;
    }

    public static BatteryNotifier setNotifier(BatteryNotifier notifier) {
        BatteryWidgetProviderRound.notifier = notifier;
        return BatteryWidgetProviderRound.notifier;
    }

    public static boolean isAlerted() {
        return alerted;
    }

    public static boolean setAlerted(boolean alerted) {
        BatteryWidgetProviderRound.alerted = alerted;
        return BatteryWidgetProviderRound.alerted;
    }

    /**
     * Used by both the receiver and `onStartCommand` to redraw.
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
