/*
 * Checks the first-run intro under Robolectric. On a first start the info screen launches
 * IntroActivity. Leaving the intro by Done after paging through its slides, or by Skip at once,
 * stores IntroState.COMPLETED under "showIntro" and finishes the activity, after which a new info
 * screen starts nothing. Every test begins from Host.newProcess and the default preferences, with
 * a battery state already posted as a sticky broadcast.
 */
package com.valneno.android.widget.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import intro.IntroState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    private SharedPreferences preferences;

    @Before
    public void newProcess() {
        Host.newProcess();
        preferences = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // The broadcast is sticky, so receivers registered later still get it. In the order Start
        // lists them, the values are level 50 of scale 100, unplugged, health 2
        // (BATTERY_HEALTH_GOOD), Li-ion, 300 tenths of a degree and 3800 mV.
        Host.app().sendStickyBroadcast(Host.battery(50, 100, 0, 2, "Li-ion", 300, 3800));
    }

    private static Activity infoScreen() {
        // setup() runs create, start and resume, so any activity started in those steps is already
        // recorded on the shadow.
        return Robolectric.buildActivity(BatteryInfoActivity.class).setup().get();
    }

    private static void press(Activity intro, String button) {
        Host.find(intro.getWindow().getDecorView(), Button.class, button).performClick();
    }

    @Test
    public void firstStartShowsTheSlidesUntilDone() {
        Activity info = infoScreen();
        assertEquals(IntroActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        View root = intro.getWindow().getDecorView();
        assertTrue(Host.find(root, TextView.class, intro.getString(R.string.intro0Title)) != null);
        assertTrue(Host.find(root, TextView.class, intro.getString(R.string.intro0Description)) != null);
        // Five presses move from slide 0 to slide 5, the last, where the Next button turns into
        // Done.
        for (int slide = 1; slide < 6; slide++) {
            press(intro, "Next");
        }
        TextView title = Host.find(root, TextView.class, intro.getString(R.string.intro5Title));
        assertEquals(intro.getColor(R.color.textColor), title.getCurrentTextColor());
        // The title's direct parent is the slide view that carries the background colour, as the
        // AppIntroFragment stub builds it.
        View slide = (View) title.getParent();
        assertEquals(intro.getColor(R.color.backgroundColor), ((ColorDrawable) slide.getBackground()).getColor());
        ImageView image = Host.find(slide, ImageView.class, null);
        assertEquals(R.drawable.intro5, shadowOf(image.getDrawable()).getCreatedFromResId());

        press(intro, "Done");
        assertEquals(IntroState.COMPLETED, preferences.getInt("showIntro", 0));
        assertTrue(intro.isFinishing());
        // A fresh info screen built after completion must start no activity, so the intro is not
        // shown twice.
        assertNull(shadowOf(infoScreen()).getNextStartedActivity());
    }

    @Test
    public void skipAlsoEndsTheIntro() {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        press(intro, "Skip");
        assertEquals(IntroState.COMPLETED, preferences.getInt("showIntro", 0));
        assertTrue(intro.isFinishing());
    }
}
