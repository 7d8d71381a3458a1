/*
 * Hosts the app's preference screen, inflated from R.xml.pref_settings, below a toolbar that acts
 * as the action bar. The Up arrow is handled like the back key.
 */
package com.ss.smarttoggle;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The app's own settings: the status notification and the toast of what changed.
 */
public class SettingsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_bar);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		// The fragment goes into R.id.root from activity_app_bar, below the toolbar set up above.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.root, new MyPreferenceFragment())
				.commit();
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up is handled like back, so the activity closes rather than starting a parent activity.
		onBackPressed();
		return true;
	}

	public static class MyPreferenceFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.pref_settings, rootKey);
		}
	}
}
