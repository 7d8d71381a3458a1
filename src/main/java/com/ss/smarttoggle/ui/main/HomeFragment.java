/*
 * Shows the home preference screen from R.xml.pref_home and forwards the fragment's start and stop
 * to the preference keyed "activated", which must be an ActivatedPreference or the cast throws.
 */
package com.ss.smarttoggle.ui.main;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.ss.smarttoggle.R;
import com.ss.smarttoggle.preference.ActivatedPreference;

public class HomeFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences (Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_home, rootKey);
    }

    @Override
    public void onStart () {
        super.onStart();
        ((ActivatedPreference) getPreferenceScreen().findPreference("activated")).onStart();
    }

    @Override
    public void onStop () {
        super.onStop();
        ((ActivatedPreference) getPreferenceScreen().findPreference("activated")).onStop();
    }
}
