/*
 * Checks SettingsActivity under Robolectric with a temperature unit and an alert level seeded
 * before it is built. It covers list summaries and the Up button, the alert-level seek bar dialog
 * when cancelled and when confirmed, and the colour picker dialog when cancelled and when
 * confirmed. Dialogs are reached through the PreferenceFragment in the content view and opened by
 * clicking their preference. Each click or button press is followed by Host.idle before results
 * are read from the dialog or from the default preferences.
 */
package com.valneno.android.widget.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private SharedPreferences preferences;
    private SettingsActivity settings;
    private PreferenceScreen screen;

    @Before
    public void open() {
        Host.newProcess();
        preferences = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // commit() writes synchronously, so Fahrenheit and alert level 20 are stored before
        // setup() builds the activity.
        preferences.edit().putString("temperatureType", "F").putInt("alertLevel", 20).commit();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.idle();
        // The fragment is looked up after idling so that pending work has run; the settings
        // fragment is expected in the activity's content view.
        screen = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
    }

    /**
     * Clicking the DialogPreference through its screen opens its dialog, and getDialog returns
     * that dialog once it is shown, so the helper idles in between.
     */
    private AlertDialog dialog(String key) {
        DialogPreference preference = (DialogPreference) screen.findPreference(key);
        preference.performClick(screen);
        Host.idle();
        return (AlertDialog) preference.getDialog();
    }

    /**
     * Sends a down and, 50 ms later, an up at one point straight to the view, so x and y are in
     * the picker's own coordinates and no parent sees the touch first.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void listsShowTheirChoiceAndUpReturnsToTheInfoScreen() {
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Fahrenheit (°F)", screen.findPreference("temperatureType").getSummary());
        assertEquals("None", screen.findPreference("notificationFeedback").getSummary());

        // Clicks the third row (position 2) of the list dialog. The preference stores the entry
        // value "2" and shows its label "Voltage" as the summary.
        dialog("graphType").getListView().performItemClick(null, 2, 2);
        Host.idle();
        assertEquals("Voltage", screen.findPreference("graphType").getSummary());
        assertEquals("2", preferences.getString("graphType", null));

        // Up goes to the manifest's parent (Robolectric does not carry out navigateUpTo itself)
        assertEquals(BatteryInfoActivity.class.getName(), NavUtils.getParentActivityIntent(settings).getComponent().getClassName());
        // true means the activity handled the home item.
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
    }

    @Test
    public void alertLevelMovesBySteps() {
        SeekBarDialogPreference preference = (SeekBarDialogPreference) screen.findPreference("alertLevel");
        AlertDialog dialog = dialog("alertLevel");
        SeekBar bar = dialog.findViewById(R.id.seekbar);
        TextView value = dialog.findViewById(R.id.valueText);
        // the bar counts from minValue 5 to maxValue 50
        assertEquals(15, bar.getProgress());
        assertEquals(45, bar.getMax());
        assertEquals("20%", value.getText().toString());
        // Progress 27 is 32%, yet 30% is shown; later, 44 is 49% and 50 is saved, so the
        // preference snaps values to a step.
        preference.onProgressChanged(bar, 27, true);
        assertEquals("30%", value.getText().toString());
        // Cancel keeps the stored 20 even though the dialog showed 30.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(20, preferences.getInt("alertLevel", 0));

        dialog = dialog("alertLevel");
        // Reopening builds a new dialog, so the bar is looked up again.
        preference.onProgressChanged(bar = dialog.findViewById(R.id.seekbar), 44, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(50, preferences.getInt("alertLevel", 0));
    }

    @Test
    public void coloursArePickedOnTheBarAndTheRing() {
        AlertDialog dialog = dialog("color");
        View picker = Host.find(dialog.getWindow().getDecorView(), ColorDialogPreference.ColorPickerView.class, null);
        // This touch is cancelled and must write nothing. colorCoarse was never seeded, so
        // contains() shows whether the dialog stored it.
        touch(picker, 235, 73);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(preferences.contains("colorCoarse"));

        dialog = dialog("color");
        picker = Host.find(dialog.getWindow().getDecorView(), ColorDialogPreference.ColorPickerView.class, null);
        // a third down the hue bar is blue; the ring's bottom runs from that blue to black
        touch(picker, 235, 73);
        // The second touch lands on the ring and picks the fine colour. Only channel ranges are
        // checked, and both values are passed in hex as the failure message.
        touch(picker, 100, 160);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        int coarse = preferences.getInt("colorCoarse", 0);
        int fine = preferences.getInt("colorFine", 0);
        String colours = Integer.toHexString(coarse) + " " + Integer.toHexString(fine);
        assertTrue(colours, Color.blue(coarse) > 200 && Color.red(coarse) < 60 && Color.green(coarse) < 60);
        assertTrue(colours, Color.blue(fine) > 20 && Color.blue(fine) < 140 && Color.red(fine) < 30 && Color.green(fine) < 30);
    }
}
