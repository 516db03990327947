/*
 * Runs a six-slide onboarding screen built on the AppIntro library and records when the user
 * leaves it. Each slide starts from a shared base page that takes its background, title and
 * description colors from resources, then adds its own image, title and description. Pressing done
 * or skip both go through finishIntro, which stores IntroState.COMPLETED under "showIntro" in the
 * default shared preferences and closes the activity. The pager indicator, skip button, status bar
 * and progress button are all enabled, and the bottom bar gets a fixed color.
 */
package com.valneno.android.widget.battery;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

import intro.IntroState;

/**
 * Intro activity.
 */
public class IntroActivity extends AppIntro {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.getInt("showIntro", 0);

        // Slides appear in the order they are added, so this sequence is the order the user pages
        // through.
        addSlide(AppIntroFragment.newInstance(createIntroSlide0()));
        addSlide(AppIntroFragment.newInstance(createIntroSlide1()));
        addSlide(AppIntroFragment.newInstance(createIntroSlide2()));
        addSlide(AppIntroFragment.newInstance(createIntroSlide3()));
        addSlide(AppIntroFragment.newInstance(createIntroSlide4()));
        addSlide(AppIntroFragment.newInstance(createIntroSlide5()));

        showPagerIndicator(true);
        showSkipButton(true);
        showStatusBar(true);
        setProgressButtonEnabled(true);
        // A fixed color given here directly, not taken from the color resources the slides use.
        setBarColor(Color.rgb(0x3F, 0x51, 0xB5));
    }

    /**
     * Every slide builder starts from this page, so a color change here reaches all six slides at
     * once.
     */
    public final SliderPage createBasePage() {
        SliderPage sliderPage = new SliderPage();
        sliderPage.setBgColor(getResources().getColor(R.color.backgroundColor));
        sliderPage.setDescColor(getResources().getColor(R.color.textColor));
        sliderPage.setTitleColor(getResources().getColor(R.color.textColor));
        return sliderPage;
    }

    /**
     * Builds a new page on each call; only the image, description and title differ between the six
     * builders.
     */
    public final SliderPage createIntroSlide0() {
        SliderPage sliderPage = createBasePage();
        sliderPage.setImageDrawable(R.drawable.batterywidget256x256);
        sliderPage.setDescription(getString(R.string.intro0Description));
        sliderPage.setTitle(getString(R.string.intro0Title));
        return sliderPage;
    }

    public final SliderPage createIntroSlide1() {
        SliderPage sliderPage = createBasePage();
        sliderPage.setImageDrawable(R.drawable.intro1);
        sliderPage.setDescription(getString(R.string.intro1Description));
        sliderPage.setTitle(getString(R.string.intro1Title));
        return sliderPage;
    }

    public final SliderPage createIntroSlide2() {
        SliderPage sliderPage = createBasePage();
        sliderPage.setImageDrawable(R.drawable.intro2);
        sliderPage.setDescription(getString(R.string.intro2Description));
        sliderPage.setTitle(getString(R.string.intro2Title));
        return sliderPage;
    }

    public final SliderPage createIntroSlide3() {
        SliderPage sliderPage = createBasePage();
        sliderPage.setImageDrawable(R.drawable.intro3);
        sliderPage.setDescription(getString(R.string.intro3Description));
        sliderPage.setTitle(getString(R.string.intro3Title));
        return sliderPage;
    }

    public final SliderPage createIntroSlide4() {
        SliderPage sliderPage = createBasePage();
        sliderPage.setImageDrawable(R.drawable.intro4);
        sliderPage.setDescription(getString(R.string.intro4Description));
        sliderPage.setTitle(getString(R.string.intro4Title));
        return sliderPage;
    }

    public final SliderPage createIntroSlide5() {
        SliderPage sliderPage = createBasePage();
        sliderPage.setImageDrawable(R.drawable.intro5);
        sliderPage.setDescription(getString(R.string.intro5Description));
        sliderPage.setTitle(getString(R.string.intro5Title));
        return sliderPage;
    }

    /**
     * Done and skip both end the same way, so skipping also marks the intro as seen.
     */
    @Override
    public void onDonePressed(Fragment currentFragment) {
        finishIntro();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        finishIntro();
    }

    /**
     * Writes the completed state before closing; apply() saves in the background, so finish() does
     * not wait for the write.
     */
    public final void finishIntro() {
        //save intro screen seen
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("showIntro", IntroState.COMPLETED).apply();
        //finish this activity
        finish();
    }
}
