/*
 * Edits toggle settings for the one app named by EXTRA_PACKAGE_NAME. It titles the screen with
 * that app's label, loads its Toggle and hosts a preference fragment for the per-app switches. The
 * "override" switch is written through Toggle.setOverridden as soon as it changes, while the
 * loaded Toggle is saved when the user goes back.
 */
package com.ss.smarttoggle;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

public class PerAppToggleActivity extends AppCompatActivity {
	public static final String EXTRA_PACKAGE_NAME = "com.ss.smarttoggle.PerAppToggleActivity.extras.PACKAGE_NAME";
	private String packageName;
	private Toggle toggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_bar);

		Intent intent = getIntent();
		packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		PackageManager packageManager = getPackageManager();
		// An unknown package leaves the title at its default rather than failing the screen.
		try {
			actionBar.setTitle(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)));
		} catch (PackageManager.NameNotFoundException e) {
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		// Without a package there is nothing to edit, so the activity closes before any Toggle or
		// fragment is created.
		if (packageName == null) {
			finish();
			return;
		}
		toggle = Toggle.load(this, packageName);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.root, new MyPreferenceFragment())
				.commit();
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed() {
		// the result must be set before the activity finishes
		setResult(-1);

		super.onBackPressed();

		// Saves the Toggle after the base back handling, which starts finishing the activity.
		toggle.save(this, packageName);
	}

	public String getTargetPackageName() {
		return packageName;
	}

	public Toggle getToggle() {
		return toggle;
	}

	/**
	 * Reads the target package from its host, so it works only inside PerAppToggleActivity.
	 */
	public static class MyPreferenceFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.pref_per_app, null);
		}

		@Override
		public void onStart() {
			// Set up in onStart rather than onCreatePreferences, so the switch is re-read from the
			// override state each time the screen becomes visible, after the host's onCreate has
			// set the package.
			super.onStart();

			String packageName = ((PerAppToggleActivity) getActivity()).getTargetPackageName();

			SwitchPreferenceCompat psActivated = (SwitchPreferenceCompat) findPreference("override");
			psActivated.setChecked(Toggle.isOverridden(packageName));
			psActivated.setOnPreferenceChangeListener((preference, newValue) -> {
				Toggle.setOverridden(getContext(), packageName, (Boolean) newValue);
				return true;
			});
		}
	}
}
