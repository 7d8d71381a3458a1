/*
 * Lists each app that has a launcher activity, one row per package, sorted by display name, and
 * opens PerAppToggleActivity for the tapped app. A background thread started in onCreate queries
 * the package manager, fills list and iconCache, builds the adapter, then posts setListAdapter
 * back through handler. Each row shows the cached icon, the label and whether Toggle reports an
 * override for that package. Returning from the toggle screen with request code 100 redraws the
 * rows so that status is current.
 */
package com.ss.smarttoggle.ui.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.ss.smarttoggle.PerAppToggleActivity;
import com.ss.smarttoggle.R;
import com.ss.smarttoggle.Toggle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PerAppFragment extends ListFragment {

    /**
     * Filled only by the loader thread, one entry per package name, then sorted in place and
     * shared with the adapter.
     */
    private final List<ApplicationInfo> list = new ArrayList<>();
    /**
     * Icons are loaded once on the background thread, so getView reads them from memory instead of
     * asking the package manager for each row.
     */
    private final HashMap<ApplicationInfo, Drawable> iconCache = new HashMap<>();
    /**
     * Stays null until the loader thread finishes; onActivityResult checks for that.
     */
    private ArrayAdapter<ApplicationInfo> adapter;
    /**
     * Bound to the looper of the thread that constructs the fragment; it carries the finished
     * adapter back from the loader thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadList();
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Removes row dividers; the list view exists only from this callback on.
        getListView().setDivider(null);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    private void loadList () {
        new Thread() {
            @Override
            public void run () {
                Context context = getContext();
                final PackageManager pm = context.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // An app with several launcher activities appears once per activity here, so
                // contains() keeps only the first.
                for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
                    if (!contains(info.activityInfo.applicationInfo)) {
                        list.add(info.activityInfo.applicationInfo);
                        iconCache.put(info.activityInfo.applicationInfo,
                                pm.getApplicationIcon(info.activityInfo.applicationInfo));
                    }
                }
                // Orders by the label the package manager reports, not by package name.
                Collections.sort(list, new ApplicationInfo.DisplayNameComparator(pm));

                // Resource id 0 is passed because getView inflates its own row layout rather than
                // using ArrayAdapter's default text view.
                adapter = new ArrayAdapter<ApplicationInfo>(context, 0, list) {
                    @Override
                    public View getView (int position, View convertView, ViewGroup parent) {
                        // Recycled rows are reused; only a null convertView causes a new inflate.
                        if (convertView == null) convertView = View
                                .inflate(getContext(), R.layout.item_icon_text1_text2, null);
                        ApplicationInfo item = getItem(position);
                        ((ImageView) convertView.findViewById(R.id.icon))
                                .setImageDrawable(iconCache.get(item));
                        ((TextView) convertView.findViewById(R.id.text1))
                                .setText(pm.getApplicationLabel(item));
                        // Read on every bind, so notifyDataSetChanged is enough to show a change
                        // made in the toggle screen.
                        boolean overridden = Toggle.isOverridden(item.packageName);
                        ((TextView) convertView.findViewById(R.id.text2))
                                .setText(overridden ? R.string.overridden : R.string.same_as_default);
                        return convertView;
                    }
                };

                // setListAdapter touches views, so it runs on the handler's thread rather than on
                // the loader thread.
                handler.post(() -> setListAdapter(adapter));
            }
        }.start();
    }

    /**
     * Compares package names, not ApplicationInfo references, so two launcher activities of one
     * app count as the same entry.
     */
    private boolean contains (ApplicationInfo info) {
        for (ApplicationInfo item : list) {
            if (item.packageName.equals(info.packageName)) return true;
        }
        return false;
    }

    @Override
    public void onListItemClick (ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), PerAppToggleActivity.class);
        // PerAppToggleActivity has to read the package name with this same extra key.
        intent.putExtra("com.ss.smarttoggle.PerAppToggleActivity.extras.PACKAGE_NAME", ((ApplicationInfo) l.getItemAtPosition(position)).packageName);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used in onListItemClick; the result code is ignored, so the rows
        // refresh even after a cancel.
        if (requestCode == 100 && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
