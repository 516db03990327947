/*
 * Checks the four widget providers and the service they start, under Robolectric with the
 * HomeScreen and DrawnTexts shadows. It covers the texts each widget draws and its bitmap size,
 * the redraw after a unit change, the foreground notification and stored readings, opening the
 * info screen by a tap, and a low-battery alert posted once until the phone is plugged in or the
 * alert level changes. Readings arrive either as a sticky broadcast sent before a widget is added
 * or as a plain broadcast followed by Host.idle. Drawn texts are read from the tail of
 * DrawnTexts.texts.
 */
package com.valneno.android.widget.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import app.storage.BatteryStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import util.ColorMapper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HomeScreen.class, DrawnTexts.class })
public class WidgetsTest {

    private NotificationManager notifications;

    @Before
    public void newProcess() {
        Host.newProcess();
        // The list is static, so it is emptied to keep texts from earlier tests from being read as
        // this test's.
        DrawnTexts.texts.clear();
        notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Intent battery(int level, int plugged) {
        // Scale 100 makes the level a percent; 300 is tenths of a degree, drawn as 30.0 °C, and
        // 3800 is in mV.
        return Host.battery(level, 100, plugged, BatteryManager.BATTERY_HEALTH_GOOD, "Li-ion", 300, 3800);
    }

    private static void broadcast(Intent battery) {
        Host.app().sendBroadcast(battery);
        // Receivers and redraws run only once the main looper is idled, so assertions come after
        // Host.idle.
        Host.idle();
    }

    /** The texts of the last drawing, which lays out the given number of texts. */
    private static List<String> lastDrawn(int count) {
        List<String> texts = DrawnTexts.texts;
        // Takes the tail of the shared list. If fewer than count texts were drawn, the start index
        // is negative and subList throws IndexOutOfBoundsException.
        return texts.subList(texts.size() - count, texts.size());
    }

    @Test
    public void smallWidgetShowsTheLevelInItsColour() throws Exception {
        Host.app().sendStickyBroadcast(battery(42, 0));
        Bitmap bitmap = Host.widgetBitmap(Host.addWidget(BatteryWidgetProvider.class, R.layout.widget));
        assertEquals(Arrays.asList("42"), lastDrawn(1));
        assertEquals(80, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        // above the number, where the gradient from the level's colour to black keeps its hue
        float[] drawn = new float[3];
        float[] expected = new float[3];
        // Only the hue is compared, within 3 degrees, because the gradient to black changes
        // saturation and brightness. The corner pixel (2, 2) must stay fully transparent.
        Color.colorToHSV(bitmap.getPixel(40, 30), drawn);
        Color.colorToHSV(ColorMapper.getColor(42), expected);
        assertEquals(expected[0], drawn[0], 3f);
        assertEquals(0, Color.alpha(bitmap.getPixel(2, 2)));
    }

    @Test
    public void mediumWidgetShowsLevelTemperatureAndVoltage() throws Exception {
        Host.app().sendStickyBroadcast(battery(42, 0));
        Host.addWidget(BatteryWidgetProviderMedium.class, R.layout.widget);
        assertEquals(Arrays.asList("42", "30.0\n°C", "3800\nmV"), lastDrawn(3));
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("temperatureType", "F").commit();
        Host.idle();
        // Changing temperatureType redraws without a new broadcast: 30 °C × 9 / 5 + 32 = 86.0 °F.
        assertEquals(Arrays.asList("42", "86.0\n°F", "3800\nmV"), lastDrawn(3));
    }

    @Test
    public void largeWidgetShowsLevelTemperatureAndVoltage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("temperatureType", "F").commit();
        Host.app().sendStickyBroadcast(battery(42, 0));
        Bitmap bitmap = Host.widgetBitmap(Host.addWidget(BatteryWidgetProviderLarge.class, R.layout.widget));
        assertEquals(Arrays.asList("42", "86.0\n°F", "3800\nmV"), lastDrawn(3));
        assertEquals(160, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
    }

    @Test
    public void roundWidgetShowsLevelTemperatureAndVoltage() throws Exception {
        Host.app().sendStickyBroadcast(battery(42, 0));
        Bitmap bitmap = Host.widgetBitmap(Host.addWidget(BatteryWidgetProviderRound.class, R.layout.widget_round));
        // The round widget keeps each value and its unit on one line and adds a % sign to the
        // level.
        assertEquals(Arrays.asList("42%", "30.0°C", "3800mV"), lastDrawn(3));
        assertEquals(160, bitmap.getWidth());
    }

    @Test
    public void serviceRunsInTheForegroundAndRecordsEachBroadcast() throws Exception {
        Host.app().sendStickyBroadcast(battery(42, 1));
        // Creating the widget only records its request to start the service; the test starts that
        // intent itself to hold the Service object.
        Host.homeScreen().createWidget(BatteryWidgetProviderLarge.class, R.layout.widget);
        Intent start = shadowOf(Host.app()).getNextStartedService();
        Service service = Host.startService(start);
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        // The foreground notification must be ongoing and in the service category.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Notification.CATEGORY_SERVICE, ongoing.category);

        broadcast(Host.battery(150, 200, 1, BatteryManager.BATTERY_HEALTH_GOOD, "Li-ion", 310, 3900));
        assertEquals(Arrays.asList("150", "31.0\n°C", "3900\nmV"), lastDrawn(3));
        // The widget draws the raw 150, while the record at index 1 of the recent ones holds 150 ×
        // 100 / 200 = 75.
        assertEquals(75, BatteryStore.getInstance(Host.app()).loadRecentRecords().get(1).getLevel());

        // the home screen's periodic update redraws the last reading
        service.onStartCommand(start, 0, 2);
        assertEquals(Arrays.asList("150", "31.0\n°C", "3900\nmV"), lastDrawn(3));
    }

    @Test
    public void tappingAWidgetOpensTheInfoScreen() throws Exception {
        Host.app().sendStickyBroadcast(battery(42, 0));
        int id = Host.addWidget(BatteryWidgetProviderRound.class, R.layout.widget_round);
        Host.homeScreen().getViewFor(id).findViewById(R.id.battery).performClick();
        // The tap only asks for the service; starting it is what opens the info screen.
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
        // context.
        Host.startService(shadowOf(Host.app()).getNextStartedService());
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(BatteryInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void lowBatteryAlertIsPostedOnceUntilPlugged() throws Exception {
        // Feedback "2" is the mode that the check below expects to give DEFAULT_VIBRATE.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("notificationFeedback", "2").commit();
        Host.app().sendStickyBroadcast(battery(50, 0));
        Host.addWidget(BatteryWidgetProvider.class, R.layout.widget);
        // Clears whatever setup posted, so the counts below start at zero.
        notifications.cancelAll();

        // 19 falls under the alert level while 50 did not, so exactly one alert, with id 1, is
        // posted.
        broadcast(battery(19, 0));
        assertEquals(1, notifications.getActiveNotifications().length);
        Notification alert = shadowOf(notifications).getNotification(1);
        assertEquals("Battery level 19", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("BatteryWidgetChannelId", alert.getChannelId());
        // from Android O on, NotificationCompat leaves sound and vibration to the channel
        assertEquals(Notification.DEFAULT_VIBRATE, BatteryWidgetProvider.getNotifier().feedbackMode);
        Intent opens = shadowOf(alert.contentIntent).getSavedIntents()[0];
        assertEquals(BatteryInfoActivity.class.getName(), opens.getComponent().getClassName());

        notifications.cancelAll();
        broadcast(battery(18, 0));
        // Still unplugged and already alerted, level 18 posts nothing.
        assertEquals(0, notifications.getActiveNotifications().length);
        // Plugging in, even for one reading, re-arms the alert, so 17 alerts again.
        broadcast(battery(18, 1));
        broadcast(battery(17, 0));
        assertEquals(1, notifications.getActiveNotifications().length);
    }

    // One alert at 15, then none at 14 after cancelling, because a service alerts only once per
    // drop.
    private void assertAlertedOnce() {
        notifications.cancelAll();
        broadcast(battery(15, 0));
        assertEquals(1, notifications.getActiveNotifications().length);
        notifications.cancelAll();
        broadcast(battery(14, 0));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void largeAndRoundServicesAlsoAlertOnce() throws Exception {
        Host.app().sendStickyBroadcast(battery(50, 0));
        Host.addWidget(BatteryWidgetProviderLarge.class, R.layout.widget);
        assertAlertedOnce();
        // the Large service, already alerted, stays silent while the Round one is tried
        Host.addWidget(BatteryWidgetProviderRound.class, R.layout.widget_round);
        assertAlertedOnce();
    }

    @Test
    public void newAlertLevelRearmsTheAlert() throws Exception {
        Host.app().sendStickyBroadcast(battery(15, 0));
        Host.addWidget(BatteryWidgetProviderMedium.class, R.layout.widget);
        notifications.cancelAll();
        // Adding the widget already saw level 15, and its notifications were cleared; the same
        // level does not alert again.
        broadcast(battery(15, 0));
        assertEquals(0, notifications.getActiveNotifications().length);

        // Lowering alertLevel to 10 re-arms the alert: 15 is above it and stays silent, while 9 is
        // below it and alerts.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("alertLevel", 10).commit();
        broadcast(battery(15, 0));
        assertEquals(0, notifications.getActiveNotifications().length);
        broadcast(battery(9, 0));
        assertEquals(1, notifications.getActiveNotifications().length);
    }
}
