package com.valneno.android.widget.battery;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.BatteryManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryInfoActivityTest {

    @Before
    public void newProcess() {
        Host.newProcess();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheBatteryBroadcast() {
        Host.app().sendStickyBroadcast(Host.battery(42, 100, 0, BatteryManager.BATTERY_HEALTH_GOOD, "Li-ion", 300, 3800));
        Activity activity = Robolectric.buildActivity(BatteryInfoActivity.class).setup().get();
        assertEquals("42%", text(activity, R.id.level));
        assertEquals("3800mV", text(activity, R.id.voltage));
    }
}
