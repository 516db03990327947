package com.valneno.android.widget.battery;

import android.app.Activity;
import static org.robolectric.Shadows.shadowOf;

import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.time.Duration;

/**
 * Starts the app as a phone does: a battery state from system properties (level, scale, plugged,
 * health, technology, temperature, voltage), the launcher's BatteryInfoActivity and the four
 * widgets on a home screen; saves what they show under target/start/.
 * Run: mvn -q test -Dtest=Start -Dlevel=42 -Dvoltage=3800
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HomeScreen.class, qualifiers = "xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Host.newProcess();
        File disk = new File(".");
        // Total and free memory sizes come from the com.sun.management interface, not
        // java.lang.management.
        OperatingSystemMXBean machine = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // The storage and memory figures come from the machine running the test.
        Host.device(disk.getTotalSpace(), disk.getUsableSpace(), machine.getTotalMemorySize(), machine.getFreeMemorySize());
        // Integer.getInteger falls back to the default when a property is unset or not a number.
        // Temperature is in tenths of a degree.
        Host.app().sendStickyBroadcast(Host.battery(Integer.getInteger("level", 80), Integer.getInteger("scale", 100),
                Integer.getInteger("plugged", 0), Integer.getInteger("health", BatteryManager.BATTERY_HEALTH_GOOD),
                System.getProperty("technology", "Li-ion"), Integer.getInteger("temperature", 300),
                Integer.getInteger("voltage", 4000)));

        Activity info = Robolectric.buildActivity(BatteryInfoActivity.class).setup().get();
        // the storage and memory page is filled by the refresh task, 5 s after the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Prints each field of the info screen as "name: text".
        for (int id : new int[] { R.id.health, R.id.level, R.id.plugged, R.id.technology, R.id.temperature,
                R.id.voltage, R.id.sdcardUsage, R.id.sdcardFree, R.id.memoryUsage, R.id.memoryUsageFree }) {
            TextView view = info.findViewById(id);
            System.out.println(info.getResources().getResourceEntryName(id) + ": " + view.getText());
        }
        System.out.println(Host.save(Host.draw(info.getWindow().getDecorView()), "info"));

        System.out.println(Host.save(Host.widgetBitmap(Host.addWidget(BatteryWidgetProvider.class, R.layout.widget)), "widget"));
        System.out.println(Host.save(Host.widgetBitmap(Host.addWidget(BatteryWidgetProviderMedium.class, R.layout.widget)), "widget_medium"));
        System.out.println(Host.save(Host.widgetBitmap(Host.addWidget(BatteryWidgetProviderLarge.class, R.layout.widget)), "widget_large"));
        // The round widget uses its own layout, unlike the other three.
        System.out.println(Host.save(Host.widgetBitmap(Host.addWidget(BatteryWidgetProviderRound.class, R.layout.widget_round)), "widget_round"));
    }
}
