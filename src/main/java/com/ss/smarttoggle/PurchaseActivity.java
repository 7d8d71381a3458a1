/*
 * Shows the yearly subscription and lifetime purchase options with their prices and starts the
 * billing flow for the one tapped. Prices come from asynchronous SKU queries on the shared
 * PurchaseManager. Their results fill skuYearly and skuLifetime, which the click handlers need
 * before a purchase can start. Prices refresh when the manager becomes ready, when purchases
 * change and on each resume, and an acknowledged purchase is labelled as purchased instead.
 */
package com.ss.smarttoggle;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

public class PurchaseActivity extends AppCompatActivity {
	/**
	 * Null until querySkuYearly delivers, and never set while the yearly purchase is acknowledged;
	 * a tap while it is null does nothing.
	 */
	private SkuDetails skuYearly;
	private SkuDetails skuLifetime;

	private final PurchaseManager.Callback callback = new PurchaseManager.Callback() {
		@Override
		public void onReady(PurchaseManager manager) {
			// The yearly price is queried only when subscriptions are supported; otherwise the
			// yearly option is hidden entirely.
			if (manager.isSubscriptionsSupported())
				updateYearlyPrice(manager);
			else
				findViewById(R.id.layoutYearly).setVisibility(View.GONE);
			updateLifetimePrice(manager);
		}

		@Override
		public void onPurchaseUpdated(PurchaseManager manager) {
			updateYearlyPrice(manager);
			updateLifetimePrice(manager);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_bar);
		View.inflate(this, R.layout.layout_purchase, (ViewGroup) findViewById(R.id.root));

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		PurchaseManager.getInstance(this).addCallback(callback);

		findViewById(R.id.layoutYearly).setOnClickListener(v -> {
			PurchaseManager pm = PurchaseManager.getInstance(this);
			if (!pm.isReady()) return;
			if (!pm.isSubscriptionsSupported()) {
				showNotice(R.string.not_supported_item);
				return;
			}
			// Checked in order: billing ready, subscriptions supported, yearly already owned,
			// lifetime already owned. Any failure shows a notice or returns before the billing
			// flow.
			if (pm.getPurchaseYearly() != null && pm.getPurchaseYearly().isAcknowledged()) {
				showNotice(R.string.already_purchased);
				return;
			}
			if (pm.getPurchaseLifetime() != null && pm.getPurchaseLifetime().isAcknowledged()) {
				showNotice(R.string.lifetime_user);
				return;
			}
			if (skuYearly != null)
				pm.launchBillingFlow(this, skuYearly);
		});
		findViewById(R.id.layoutLifetime).setOnClickListener(v -> {
			PurchaseManager pm = PurchaseManager.getInstance(this);
			if (pm.getPurchaseLifetime() != null && pm.getPurchaseLifetime().isAcknowledged()) {
				showNotice(R.string.already_purchased);
				return;
			}
			// An acknowledged, auto-renewing yearly subscription blocks the lifetime purchase; a
			// yearly one that no longer renews does not.
			if (pm.getPurchaseYearly() != null && pm.getPurchaseYearly().isAcknowledged()
					&& pm.getPurchaseYearly().isAutoRenewing()) {
				showNotice(R.string.cancel_yearly_first);
				return;
			}
			if (skuLifetime != null)
				pm.launchBillingFlow(this, skuLifetime);
		});
	}

	private void showNotice(int noticeRes) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.notice)
				.setMessage(noticeRes)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	private void updateYearlyPrice(PurchaseManager manager) {
		Purchase purchaseYearly = manager.getPurchaseYearly();
		if (purchaseYearly != null && purchaseYearly.isAcknowledged()) {
			((TextView) findViewById(R.id.textYearlyPrice)).setText(R.string.purchased);
		} else {
			// The price is followed by the per-year suffix, and storing s is what lets a tap on
			// the yearly option start the billing flow.
			manager.querySkuYearly(s -> {
				((TextView) findViewById(R.id.textYearlyPrice)).setText(s.getPrice() + getString(R.string.per_year));
				skuYearly = s;
			});
		}

	}

	private void updateLifetimePrice(PurchaseManager manager) {
		Purchase purchaseLifetime = manager.getPurchaseLifetime();
		if (purchaseLifetime != null && purchaseLifetime.isAcknowledged()) {
			((TextView) findViewById(R.id.textLifetimePrice)).setText(R.string.purchased);
		} else {
			manager.querySkuLifetime(s -> {
				((TextView) findViewById(R.id.textLifetimePrice)).setText(s.getPrice());
				skuLifetime = s;
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		PurchaseManager.getInstance(this).removeCallback(callback);
	}

	@Override
	protected void onResume() {
		super.onResume();

		PurchaseManager manager = PurchaseManager.getInstance(this);
		// Refreshes on every resume, so the labels update after returning from the billing flow.
		updateYearlyPrice(manager);
		updateLifetimePrice(manager);
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}
}
