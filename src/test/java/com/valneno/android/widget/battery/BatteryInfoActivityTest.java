/*
 * Launches BatteryInfoActivity against a sticky battery broadcast and checks what it shows: the
 * text of each reading, the background in the level's colour, the history graphs and their labels,
 * the few-data dialog, the storage and memory page, swipes between pages, the menu, and live
 * preference changes. The helpers build broadcasts, store history rows, read GraphView's private
 * fields by reflection and send touch gestures. Native graphics mode lets the tests draw into
 * bitmaps and read their pixels.
 */
package com.valneno.android.widget.battery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.model.BatteryRecord;
import app.model.CpuRecord;
import app.storage.BatteryStore;
import app.storage.CpuStore;

import com.valneno.android.widget.battery.view.GraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import util.ColorMapper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryInfoActivityTest {

    /**
     * History rows are stored whole minutes apart, so the graph's fill of one point per minute
     * gives predictable arrays.
     */
    private static final long MINUTE = 60000L;

    @Before
    public void newProcess() {
        Host.newProcess();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The broadcast is sent sticky before the activity is built, so a receiver registered during
     * setup gets it at once. Scale is fixed at 100, so the level is already a percentage.
     */
    private static Activity launch(int level, int plugged, int health, int temperature) {
        Host.app().sendStickyBroadcast(Host.battery(level, 100, plugged, health, "Li-ion", temperature, 3800));
        return Robolectric.buildActivity(BatteryInfoActivity.class).setup().get();
    }

    /**
     * Temperature and voltage are fixed, so stored rows differ only in level and time.
     */
    private static void storeLevel(long timestamp, int level) {
        BatteryRecord record = new BatteryRecord();
        record.setLevel(level);
        record.setTemperature(300);
        record.setVoltage(3800);
        record.setTimestamp(timestamp);
        BatteryStore.getInstance(Host.app()).insertRecord(record);
    }

    private static float[] values(Activity activity, int graph) throws Exception {
        // The data most recently passed to the graph's setValues.
        return (float[]) Host.field(activity.findViewById(graph), "values");
    }

    /**
     * A 100 ms drag at height 100. The tests expect a move to the left (from greater than to) to
     * go forward one page and a move to the right to go back.
     */
    private static void swipe(Activity activity, float fromX, float toX) {
        View flipper = activity.findViewById(R.id.viewflipper);
        long now = SystemClock.uptimeMillis();
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static int dotsImage(Activity activity) {
        // The resource the dots background was created from tells which page indicator is showing.
        return shadowOf(activity.findViewById(R.id.dots).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsTheBatteryBroadcast() {
        Activity activity = launch(42, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        assertEquals("Good", text(activity, R.id.health));
        assertEquals("42%", text(activity, R.id.level));
        assertEquals("AC", text(activity, R.id.plugged));
        assertEquals("Li-ion", text(activity, R.id.technology));
        // Temperature arrives in tenths: 300 is 30.0°C.
        assertEquals("30.0°C", text(activity, R.id.temperature));
        assertEquals("3800mV", text(activity, R.id.voltage));
    }

    @Test
    public void unknownHealthAndSourceShowUnknown() {
        // Plug type 7 and health 99 match no known value, and plug type 0 is shown as running on
        // battery.
        Activity activity = launch(50, 7, 99, 300);
        assertEquals("Unknown", text(activity, R.id.health));
        assertEquals("Unknown", text(activity, R.id.plugged));
        assertEquals("Battery", text(launch(50, 0, BatteryManager.BATTERY_HEALTH_DEAD, 300), R.id.plugged));
    }

    @Test
    public void backgroundIsTheLevelColour() {
        Activity activity = launch(30, 0, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        Bitmap background = ((BitmapDrawable) activity.findViewById(R.id.info_background).getBackground()).getBitmap();
        int centre = background.getPixel(background.getWidth() / 2, background.getHeight() / 2);
        // ColorMapper turns 30 into hue 36, between red and yellow.
        int expected = ColorMapper.getColor(30);
        // RGB_565 keeps 5 or 6 bits a channel
        assertTrue(Math.abs(Color.red(centre) - Color.red(expected)) < 9);
        assertTrue(Math.abs(Color.green(centre) - Color.green(expected)) < 9);
        assertTrue(Math.abs(Color.blue(centre) - Color.blue(expected)) < 9);
    }

    @Test
    public void fahrenheitSetBeforeAStartIsShown() throws Exception {
        // The unit is saved before launch, so the activity has to read it at start and not only
        // when it changes.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("temperatureType", "F").commit();
        storeLevel(System.currentTimeMillis() - MINUTE, 50);
        Activity activity = launch(50, 0, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        assertEquals("86.0°F", text(activity, R.id.temperature));
        // Tapping the temperature row switches the battery graph to temperature.
        activity.findViewById(R.id.tableRowTemperature).performClick();
        GraphView graph = activity.findViewById(R.id.batteryGraph);
        assertEquals("Temperature (°F)", Host.field(graph, "title"));
        // 30.0 °C in tenths is 86.0 °F in tenths
        assertEquals(860f, values(activity, R.id.batteryGraph)[0], 0f);
    }

    @Test
    public void historyGraphFillsTheGapsByMinute() throws Exception {
        long first = System.currentTimeMillis() - 4 * MINUTE;
        storeLevel(first, 50);
        storeLevel(first + 4 * MINUTE, 90);
        storeLevel(first - 25 * 60 * MINUTE, 10);
        Activity activity = launch(90, 0, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        // The rows at 0 and 4 minutes, with levels 50 and 90, are filled one point a minute as 50,
        // 60, 70, 80, 90. The row 25 hours back is outside the 24-hour window and is left out.
        assertArrayEquals(new float[] { 50, 60, 70, 80, 90 }, values(activity, R.id.batteryGraph), 0.001f);
        String[] labels = (String[]) Host.field(activity.findViewById(R.id.batteryGraph), "horLabels");
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        // The expected labels hold the first time at index 0, "Timeline" at 4 and the last time at
        // 8.
        assertEquals(format.format(new Date(first)), labels[0]);
        assertEquals("Timeline", labels[4]);
        assertEquals(format.format(new Date(first + 4 * MINUTE)), labels[8]);
    }

    @Test
    public void fillGapsLeavesTheEndsAndJoinsEachGap() throws Exception {
        long first = System.currentTimeMillis() - 6 * MINUTE;
        storeLevel(first, 0);
        storeLevel(first + 2 * MINUTE, 40);
        storeLevel(first + 4 * MINUTE, 20);
        storeLevel(first + 6 * MINUTE, 0);
        Activity activity = launch(20, 0, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        // The test expects 0 in both gaps next to a zero-level end row, and the midpoint 30 in the
        // inner gap between 40 and 20.
        assertArrayEquals(new float[] { 0, 0, 40, 30, 20, 0, 0 }, values(activity, R.id.batteryGraph), 0.001f);
    }

    @Test
    public void tappingARowShowsThatGraph() throws Exception {
        storeLevel(System.currentTimeMillis() - MINUTE, 50);
        Activity activity = launch(50, 0, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        activity.findViewById(R.id.tableRowVoltage).performClick();
        GraphView graph = activity.findViewById(R.id.batteryGraph);
        assertEquals("Voltage (mV)", Host.field(graph, "title"));
        // The voltage graph has fixed bounds of 2500 to 5000 mV, labelled from the top at the ends
        // and at the midpoint 3750.
        assertEquals(5000f, Host.field(graph, "max"));
        assertEquals(2500f, Host.field(graph, "min"));
        assertArrayEquals(new String[] { "5000", "3750", "2500" }, (String[]) Host.field(graph, "verLabels"));
        assertEquals(3800f, values(activity, R.id.batteryGraph)[0], 0f);
    }

    @Test
    public void fewDataDialogAppearsOnce3sAfterStart() {
        Activity activity = launch(50, 0, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        // At 2.9 s after launch there is no dialog yet; the next 100 ms reaches the 3 s mark and
        // it appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.fewDataAvailable), shadowOf(dialog).getMessage().toString());
        // A tap followed by four more seconds must not bring up another dialog, so the latest
        // dialog is still the same instance.
        activity.findViewById(R.id.tableRowLevel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void graphIsDrawnInTheFineColour() {
        // Only the fine colour is set, to opaque green. Both rows are at level 50, so the line
        // runs flat through y = border + graphHeight / 2, which is the view's middle row, because
        // the top and bottom borders are equal.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("colorFine", 0xFF00FF00).commit();
        long first = System.currentTimeMillis() - 10 * MINUTE;
        storeLevel(first, 50);
        storeLevel(first + 10 * MINUTE, 50);
        Activity activity = launch(50, 0, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        Bitmap graph = Host.draw(activity.findViewById(R.id.batteryGraph));
        int green = 0;
        for (int x = 0; x < graph.getWidth(); x++) {
            if (graph.getPixel(x, graph.getHeight() / 2) == 0xFF00FF00) {
                green++;
            }
        }
        assertTrue(green > graph.getWidth() / 2);
    }

    @Test
    public void storagePageIsRefreshedEvery5s() throws Exception {
        long gb = 1024L * 1024 * 1024;
        // 64 GB of storage with 16 GB free, and 4 GB of memory with 1 GB available; the tests
        // expect usage to be shown as total minus free.
        Host.device(64 * gb, 16 * gb, 4 * gb, gb);
        Activity activity = launch(50, 0, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        // Five seconds of main-looper time reach the first refresh, which also stores a sample.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("48.000Gb", text(activity, R.id.sdcardUsage));
        assertEquals("16.000Gb", text(activity, R.id.sdcardFree));
        assertEquals("3.000Gb", text(activity, R.id.memoryUsage));
        assertEquals("1.000Gb", text(activity, R.id.memoryUsageFree));
        List<CpuRecord> records = CpuStore.getInstance(Host.app()).loadRecentRecords();
        assertEquals(1, records.size());
        // The stored sample keeps free storage in whole GB (16) and available memory in MB (1024).
        assertEquals(16, records.get(0).getCpu());
        assertEquals(1024, records.get(0).getMemory());
        GraphView graph = activity.findViewById(R.id.cpuGraph);
        assertEquals("SDCard (Gb)", Host.field(graph, "title"));
        assertEquals(16f, values(activity, R.id.cpuGraph)[0], 0f);
        activity.findViewById(R.id.tableRowMemoryUsage).performClick();
        assertEquals("Memory Usage (Gb)", Host.field(graph, "title"));
        // The memory graph's maximum is the 4 GB total in MB, 4096.
        assertEquals(4096f, Host.field(graph, "max"));
        assertEquals(1024f, values(activity, R.id.cpuGraph)[0], 0f);
    }

    @Test
    public void swipesMoveBetweenTheTwoPagesOnly() {
        Activity activity = launch(50, 0, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        ViewFlipper flipper = activity.findViewById(R.id.viewflipper);
        // A swipe to the right on the first page stays there. A swipe to the left reaches page 1,
        // and another left swipe stays on page 1, so the flipper does not wrap.
        swipe(activity, 100, 200);
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(R.drawable.dots_small_1, dotsImage(activity));
        swipe(activity, 200, 100);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(R.drawable.dots_small_2, dotsImage(activity));
        swipe(activity, 200, 100);
        assertEquals(1, flipper.getDisplayedChild());
        swipe(activity, 100, 200);
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(R.drawable.dots_small_1, dotsImage(activity));
    }

    @Test
    public void menuShowsAboutDeletesDataAndOpensSettings() throws Exception {
        storeLevel(System.currentTimeMillis() - 2 * MINUTE, 40);
        storeLevel(System.currentTimeMillis(), 60);
        Activity activity = launch(60, 0, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        // The menu is driven through Robolectric's shadow, which selects each item as a tap would.
        shadowOf(activity).clickMenuItem(R.id.menuOptionAbout);
        assertEquals(activity.getString(R.string.aboutTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        shadowOf(activity).clickMenuItem(R.id.menuOptionDelete);
        // After the delete, the stored history is empty and the graph is left with a single zero
        // value.
        assertTrue(BatteryStore.getInstance(Host.app()).loadRecentRecords().isEmpty());
        assertArrayEquals(new float[] { 0 }, values(activity, R.id.batteryGraph), 0f);

        shadowOf(activity).clickMenuItem(R.id.menuOptionPreferences);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void changedPreferencesRedrawThePage() throws Exception {
        storeLevel(System.currentTimeMillis() - MINUTE, 50);
        Activity activity = launch(50, 0, BatteryManager.BATTERY_HEALTH_GOOD, 250);
        // The preference changes are made while the activity runs, so the page has to redraw
        // itself on each change without a restart.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("graphType", "1").commit();
        assertEquals("Temperature (°C)", Host.field(activity.findViewById(R.id.batteryGraph), "title"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("temperatureType", "F").commit();
        // 250 tenths is 25.0°C, which is 25 * 9 / 5 + 32 = 77.0°F.
        assertEquals("77.0°F", text(activity, R.id.temperature));
        assertEquals("Temperature (°F)", Host.field(activity.findViewById(R.id.batteryGraph), "title"));
        // The Fahrenheit bounds run from 120 down to 50, with 85 halfway between them.
        assertArrayEquals(new String[] { "120.0", "85.0", "50.0" }, (String[]) Host.field(activity.findViewById(R.id.batteryGraph), "verLabels"));
    }
}
