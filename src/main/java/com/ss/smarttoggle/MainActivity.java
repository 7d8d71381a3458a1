/*
 * Hosts the main screen: a toolbar with a navigation drawer, a tab strip bound to a ViewPager of
 * sections, and a drawer header line that shows the trial status. It listens to the shared
 * PurchaseManager from onCreate until onDestroy. Both the manager's onReady callback and every
 * onPostResume refresh the trial text and may raise a purchase prompt. Drawer items open the
 * settings and purchase screens or show the troubleshooting, share and rating dialogs.
 */
package com.ss.smarttoggle;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.ss.launcher.utils.Launcher;
import com.ss.smarttoggle.ui.main.SectionsPagerAdapter;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	private DrawerLayout drawer;
	/**
	 * The purchase prompt currently or last shown, kept so that a second prompt is never stacked
	 * on one that is still visible.
	 */
	private AlertDialog dlgPurchase;

	/**
	 * Registered in onCreate and removed in onDestroy, so billing readiness reaches the activity
	 * only while it exists; purchase updates are ignored here.
	 */
	private final PurchaseManager.Callback callback = new PurchaseManager.Callback() {
		@Override
		public void onReady(PurchaseManager manager) {
			updateTrialMessage();
			showPurchaseDialog(manager);
		}

		@Override
		public void onPurchaseUpdated(PurchaseManager manager) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toggle.loadOverriddenList(this);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		// syncState makes the toolbar's drawer indicator match the drawer's current open or closed
		// state.
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		// views
		SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
		ViewPager viewPager = findViewById(R.id.view_pager);
		viewPager.setAdapter(sectionsPagerAdapter);
		TabLayout tabs = findViewById(R.id.tabs);
		tabs.setupWithViewPager(viewPager);

		PurchaseManager.getInstance(this).addCallback(callback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		PurchaseManager.getInstance(this).removeCallback(callback);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		updateTrialMessage();
		// Repeats the onReady work on each resume, so the header and the prompt reflect the
		// purchase state after returning from another screen such as PurchaseActivity.
		showPurchaseDialog(PurchaseManager.getInstance(this));
	}

	private void updateTrialMessage() {
		String trialMessage = ToggleService.getTrialMessage(this);
		NavigationView navigationView = findViewById(R.id.nav_view);
		TextView textView = navigationView.getHeaderView(0).findViewById(R.id.textView);
		// A null or empty trial message means no trial text applies, so the header falls back to
		// the developer credit.
		if (TextUtils.isEmpty(trialMessage))
			textView.setText(R.string.developed_by);
		else textView.setText(trialMessage);
	}

	private void showPurchaseDialog(PurchaseManager manager) {
		// Nothing is shown until billing is ready, nor for users who have purchased or are still
		// in the trial.
		if (!manager.isReady() || manager.isPurchasedOrTrial())
			return;

		// onReady and onPostResume can both reach here, so this guard keeps to one prompt at a
		// time.
		if (dlgPurchase != null && dlgPurchase.isShowing())
			return;

		dlgPurchase = new AlertDialog.Builder(this)
				.setTitle(R.string.notice)
				.setMessage(R.string.trial_ended)
				.setPositiveButton(R.string.purchase, (dialog, which) -> {
					startActivity(new Intent(MainActivity.this, PurchaseActivity.class));
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; only with the drawer closed does it leave the
		// activity.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	@SuppressWarnings("StatementWithEmptyBody")
	public boolean onNavigationItemSelected(MenuItem item) {
		// Returns true only for troubleshooting; the other items open their screen or dialog but
		// return false, so NavigationView does not mark them as the selected item.
		if (item.getItemId() == R.id.nav_settings)
			startActivity(new Intent(MainActivity.this, SettingsActivity.class));
		else if (item.getItemId() == R.id.nav_subscribe)
			startActivity(new Intent(MainActivity.this, PurchaseActivity.class));
		else if (item.getItemId() == R.id.nav_troubleshooting) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.troubleshooting)
					.setMessage(R.string.troubleshooting_instruction);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
			return true;
		} else if (item.getItemId() == R.id.nav_share)
			showShareDialog();
		else if (item.getItemId() == R.id.nav_praise)
			showPraiseDialog();
		return false;
	}

	private void showShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.share);
		final View view = View.inflate(this, R.layout.dlg_share, null);
		final EditText editText = view.findViewById(R.id.edit);
		// The share text is prefilled with a store link to this package and stays editable;
		// whatever is in the box when OK is pressed is sent as plain text through a chooser.
		editText.setText(getString(R.string.try_this) + "\n\nmarket://details?id=" + getPackageName());
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
			String message = editText.getText().toString();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(Intent.createChooser(intent, getString(R.string.share)));
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	private void showPraiseDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		View view = View.inflate(this, R.layout.dlg_praise, null);
		builder.setView(view);
		// With no store app there is no market intent, and nothing starts.
		final Intent market = Launcher.getInstance().getToMarketIntent(this, getPackageName(), true, false);
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
			if (market != null) startActivity(market);
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		AlertDialog dialog = builder.create();

		// The rate button sits inside the custom layout rather than being a dialog button, so it
		// has to dismiss the dialog itself after opening the store.
		view.findViewById(R.id.btnRate).setOnClickListener(v -> {
			if (market != null) startActivity(market);
			dialog.dismiss();
		});

		dialog.show();
	}
}
