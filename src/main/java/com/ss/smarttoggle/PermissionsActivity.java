/*
 * Lists the permissions the app needs, one row per entry of the permissions integer array, each
 * with a switch showing whether that permission is currently granted. Tapping a row opens the
 * matching system settings screen. onResume refreshes the switches and closes the screen once
 * U.isAllPermissionsAllowed returns true. An underlined text opens the troubleshooting
 * instructions.
 */
package com.ss.smarttoggle;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

public class PermissionsActivity extends AppCompatActivity {
	private static final int ACCESSIBILITY_SERVICE = 0;
	private static final int WRITE_SETTINGS = 1;

	/**
	 * Row codes from resources: 1 means write-settings, and every other value is shown as the
	 * accessibility-service row.
	 */
	private int[] array;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permissions);

		array = getResources().getIntArray(R.array.permissions);

		ListView listView = findViewById(R.id.listPermissions);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return array.length;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = View.inflate(PermissionsActivity.this, R.layout.item_permission, null);

				TextView text1 = convertView.findViewById(R.id.text1);
				TextView text2 = convertView.findViewById(R.id.text2);
				SwitchCompat sw = convertView.findViewById(R.id.switch1);

				// The switch only displays status, refreshed from the live state each time the row
				// is bound.
				if (array[position] != WRITE_SETTINGS) {
					text1.setText(R.string.accessibility_service);
					text2.setText(R.string.request_accessibility_service);
					sw.setChecked(ToggleService.isConnected());

				} else {
					text1.setText(R.string.write_settings);
					text2.setText(R.string.write_settings_summary);
					sw.setChecked(Settings.System.canWrite(PermissionsActivity.this));
				}

				return convertView;
			}
		});
		listView.setOnItemClickListener((parent, itemView, position, id) -> {
			if (array[position] != WRITE_SETTINGS) {
				Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				// From Android 10 (Q) on, the service's flattened component name is passed under
				// the settings fragment-argument keys, both as a plain extra and inside a bundle.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					final String extra = new ComponentName(getPackageName(), ToggleService.class.getName()).flattenToString();
					Bundle bundle = new Bundle();
					bundle.putString(":settings:fragment_args_key", extra);
					intent.putExtra(":settings:fragment_args_key", extra);
					intent.putExtra(":settings:show_fragment_args", bundle);
				}
				startActivity(intent);

			} else {
				// Opens the system write-settings screen for this package; onActivityResult
				// matches the request code 100.
				startActivityForResult(
						new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
								.setData(Uri.parse("package:" + getPackageName())),
						100);
			}
		});

		TextView text = findViewById(R.id.text2);
		// Underlines the whole existing text so it reads as a link.
		SpannableString spanStr = new SpannableString(text.getText());
		spanStr.setSpan(new UnderlineSpan(), 0, text.getText().length(), 0);
		text.setText(spanStr);
		text.setOnClickListener(v -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.troubleshooting)
					.setMessage(R.string.troubleshooting_instruction);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
		});
	}

	@Override
	protected void onResume() {
		// After returning from system settings, the rows are rebound so the switches show
		// permissions just granted or revoked.
		super.onResume();

		((BaseAdapter) ((ListView) findViewById(R.id.listPermissions)).getAdapter()).notifyDataSetChanged();

		if (U.isAllPermissionsAllowed(this))
			onBackPressed();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from request 100 calls ToggleService.onAllPermissionsAllowed, whatever
		// resultCode holds; onResume then checks the actual state.
		if (requestCode == 100) {
			ToggleService.onAllPermissionsAllowed();
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
