/*
 * Shows the app's settings screen from the battery_settings XML, hosted in SettingsFragment. For
 * three list preferences the fragment attaches one shared listener and calls it once at start, so
 * each summary shows the chosen entry's label before any change. The activity shows an Up button
 * that goes back to its parent, accepts only two fragment classes, and reports multi-pane on
 * extra-large screens.
 */
package com.valneno.android.widget.battery;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import app.battery.AppCompatPreferenceActivity;

public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * A preference listener that updates the summary to reflect the current
     * value. The settings fragment sets it on each list preference.
     */
    private static final Preference.OnPreferenceChangeListener summaryListener;

    static {
        // Always returns true, so every change is accepted and stored; the listener only refreshes
        // the summary.
        summaryListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String stringValue = value.toString();
                CharSequence preferenceSummary = stringValue;

                if (preference instanceof ListPreference) {
                    // For list preferences, look up the correct display value in the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);
                    // A value not in the list gives index -1 and clears the summary to null
                    // instead of showing the raw value.
                    preferenceSummary = index >= 0
                            ? listPreference.getEntries()[index]
                            : null;
                }
                preference.setSummary(preferenceSummary);
                return true;
            }
        };
    }

    /**
     * Helper method to determine if the device has an extra-large screen.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps just the screen-size bits, so only the extra-large size, or any larger
        // one, counts.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Shows the Up button in the action bar, if there is one.
     */
    public final void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean isValidFragment(String fragmentName) {
        // Only these two class names pass, so this activity will not load any other fragment.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || SettingsFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        // Replacing the root content view shows the fragment with no layout file of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Goes to the parent activity declared for this one rather than just popping the back
            // stack.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        // Other items are left unhandled.
        return false;
    }

    @TargetApi(11)
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.battery_settings);
            // Each key must name a ListPreference in the XML, or the lookup and cast below fail at
            // start.
            for (String key : new String[] { "graphType", "temperatureType", "notificationFeedback" }) {
                Preference preference = findPreference(key);
                preference.setOnPreferenceChangeListener(summaryListener);
                // Show the stored choice before the first change
                summaryListener.onPreferenceChange(preference, ((ListPreference) preference).getValue());
            }
        }
    }
}
