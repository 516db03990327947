package com.valneno.android.widget.battery;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import app.storage.BatteryStore;
import app.storage.CpuStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Does what Android does around the app: battery broadcasts, widgets bound on a home screen and
 * their services created, and pictures of what is shown.
 */
public final class Host {

    /** The app keeps process-wide singletons; each test starts a new process. */
    public static void newProcess() {
        // Static state survives between tests in one JVM; stores, cached preferences and alert
        // flags from an earlier test would otherwise carry over.
        BatteryStore.instance = null;
        CpuStore.instance = null;
        BatteryWidgetProvider.preferences = null;
        BatteryWidgetProviderLarge.preferences = null;
        BatteryWidgetProviderMedium.preferences = null;
        BatteryWidgetProviderRound.preferences = null;
        BatteryWidgetProvider.alertSent = false;
        BatteryWidgetProviderLarge.alertSent = false;
        BatteryWidgetProviderMedium.alerted = false;
        BatteryWidgetProviderRound.alerted = false;
    }

    /**
     * The device's storage and memory, given the figures of the machine that runs the host:
     * its working disk and its physical memory.
     */
    public static void device(long totalStorage, long freeStorage, long totalMemory, long availableMemory) {
        // Figures are given in blocks of ShadowStatFs.BLOCK_SIZE and cast to int; the free count
        // serves as both the free and the available blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (totalStorage / ShadowStatFs.BLOCK_SIZE),
                (int) (freeStorage / ShadowStatFs.BLOCK_SIZE), (int) (freeStorage / ShadowStatFs.BLOCK_SIZE));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = totalMemory;
        memory.availMem = availableMemory;
        // MemoryMonitor reads these through getMemoryInfo.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /** Reads a private field of the app's code, to see what a view or screen holds. */
    public static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The first view under root of the given type, with the given text when one is given. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        // A text given with a type that is not a TextView fails the cast. The search is depth
        // first, parent before children, and gives null when nothing matches.
        if (type.isInstance(root) && (text == null || ((android.widget.TextView) root).getText().toString().equals(text))) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Intent battery(int level, int scale, int plugged, int health, String technology,
                                 int temperature, int voltage) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_HEALTH, health);
        intent.putExtra(BatteryManager.EXTRA_TECHNOLOGY, technology);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        intent.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
        return intent;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ShadowAppWidgetManager homeScreen() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /**
     * Places a widget on the home screen: the provider's onUpdate starts its service, which is
     * then created and started as Android does. Returns the widget id.
     */
    /** Creates and starts the service that an intent asks for, as Android does. */
    @SuppressWarnings("unchecked")
    public static Service startService(Intent start) throws Exception {
        // The intent must name its component; the service class is loaded by that name.
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(start.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(service, start).create().startCommand(0, 1).get();
    }

    public static int addWidget(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        int id = homeScreen().createWidget(provider, layout);
        // onEnabled and onUpdate each ask for the service; Android creates it once
        Intent start = null;
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            start = next;
        }
        // If no service was asked for, start is still null here and startService fails.
        startService(start);
        // Runs the work the service posted, so the widget is drawn before the id is returned.
        idle();
        return id;
    }

    public static Bitmap widgetBitmap(int widgetId) {
        // The widget's battery image, as applied from the last views pushed for it.
        ImageView image = homeScreen().getViewFor(widgetId).findViewById(R.id.battery);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    public static Bitmap draw(View view) {
        // The view must be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static String save(Bitmap bitmap, String name) throws Exception {
        // Relative to the working directory; a file of the same name is overwritten. PNG is
        // lossless, so the quality of 100 is ignored.
        File file = new File("target/start", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
