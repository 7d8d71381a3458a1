package com.ss.launcher.logger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Follows the device context used to tag and score launches: whether a headset is plugged in, the
 * current Wi-Fi SSID, and the serving cell id and area code. Activities register through onCreate
 * and onDestroy. The first registration starts the headset and connectivity receivers and the cell
 * location listener, and removing the last activity stops them. Events post updateState or the
 * state-change callback through the handler, so refreshes after the first one, and all callbacks,
 * run on that handler's thread. Logger reads the current values through the getters.
 */
public class StateTracker {
    private boolean headset;
    private int cid;
    private int lac;
    private String ssid;
    private Runnable callback;
    private Context context;
    /**
     * Reference list of live activities; listeners stay registered while it is nonempty, and an
     * activity added twice counts twice.
     */
    private LinkedList<Activity> clients = new LinkedList<>();
    private Handler handler;
    /**
     * Once set, cid and lac keep their last values (0 if never read), and Log treats 0 as an
     * unknown cell.
     */
    private boolean disableLocation;

    public StateTracker(Context context, Handler handler) {
        // The application context is used so registrations are not tied to the lifetime of the
        // activity that started them.
        this.context = context.getApplicationContext();
        this.handler = handler;
    }

    public void disableLocationTracking() {
        disableLocation = true;
    }

    public void setOnStateChanged(Runnable callback) {
        this.callback = callback;
    }

    public void onCreate(Activity activity) {
        clients.add(activity);
        // Only the first client registers. The initial updateState runs at once on the caller's
        // thread, filling ssid and cell before any event arrives.
        if (clients.size() == 1) {
            context.registerReceiver(headsetListener,
                    new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            context.registerReceiver(wifiStateListener,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // A failure here is printed and ignored; headset and Wi-Fi tracking keep working.
            try {
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(
                        cellLocationListener, PhoneStateListener.LISTEN_CELL_LOCATION);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateState.run();
        }
    }

    public void onDestroy(Activity activity) {
        clients.remove(activity);
        // Undoes the registration made when the list went from empty to one entry.
        if (clients.size() == 0) {
            context.unregisterReceiver(headsetListener);
            context.unregisterReceiver(wifiStateListener);
            try {
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(
                        cellLocationListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final BroadcastReceiver headsetListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent i) {
            // The headset broadcast's state extra is 1 when plugged in. It is sticky, so it also
            // arrives right after registering and sets the initial value. The callback is posted
            // only on a real change.
            boolean plugged = (i.getIntExtra("state", 0) == 1);
            if (plugged != headset) {
                headset = plugged;
                if (callback != null)
                    handler.post(callback);
            }
        }
    };

    private final BroadcastReceiver wifiStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity change triggers a full refresh; updateState itself decides whether
            // anything differs.
            handler.post(updateState);
        }
    };

    private final PhoneStateListener cellLocationListener = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged(CellLocation location) {
            handler.post(updateState);
        }
    };

    private Runnable updateState = new Runnable() {
        @Override
        public void run() {
            boolean changed = false;
            String newSsid = detectCurrentSsid();
            // TextUtils.equals treats two nulls as equal, so staying off Wi-Fi does not count as a
            // change.
            if (!TextUtils.equals(ssid, newSsid)) {
                changed = true;
                ssid = newSsid;
            }
            if (!disableLocation) {
                try {
                    TelephonyManager tm = (TelephonyManager)
                            context.getSystemService(Context.TELEPHONY_SERVICE);
                    // On API 17 and up the cell list is used; older versions fall back to
                    // getCellLocation, which handles GSM only.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        List<CellInfo> infoList = tm.getAllCellInfo();
                        if (infoList != null) {
                            // only the first registered cell is considered
                            for (CellInfo info : infoList) {
                                // Here changed is set whenever a registered LTE or GSM cell is
                                // found, even if its ids match the stored ones. For LTE, the
                                // tracking area code fills lac.
                                if (info.isRegistered()) {
                                    if (info instanceof CellInfoLte) {
                                        cid = ((CellInfoLte) info).getCellIdentity().getCi();
                                        lac = ((CellInfoLte) info).getCellIdentity().getTac();
                                        changed = true;
                                    } else if (info instanceof CellInfoGsm) {
                                        cid = ((CellInfoGsm) info).getCellIdentity().getCid();
                                        lac = ((CellInfoGsm) info).getCellIdentity().getLac();
                                        changed = true;
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        CellLocation location = tm.getCellLocation();
                        if (location instanceof GsmCellLocation) {
                            GsmCellLocation gsm = (GsmCellLocation) location;
                            // This path compares before assigning, so an unchanged GSM cell posts
                            // nothing.
                            if (cid != gsm.getCid() || lac != gsm.getLac()) {
                                cid = gsm.getCid();
                                lac = gsm.getLac();
                                changed = true;
                            }
                        }
                    }
                } catch (SecurityException e) {
                    // do nothing
                }
            }

            if (changed && callback != null)
                handler.post(callback);
        }
    };

    private String detectCurrentSsid() {
        // An SSID is reported only while some network counts as connected.
        if (getConnectedNetworkInfo() != null) {
            WifiInfo info = ((WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            // Off Wi-Fi the SSID reads "<unknown ssid>", which is no network either.
            if (info != null && !TextUtils.isEmpty(info.getSSID()) && !"<unknown ssid>".equals(info.getSSID()))
                return info.getSSID();
        }
        return null;
    }

    private NetworkInfo getConnectedNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Below API 23 only the Wi-Fi network is checked. From 23 on, the first connected network
        // of any kind is returned, and the WifiManager reading in detectCurrentSsid then decides
        // whether there is an SSID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.isConnected())
                return info;
        } else {
            Network[] networks = cm.getAllNetworks();
            if (networks != null) {
                for (int i = 0; i < networks.length; i++) {
                    NetworkInfo info = cm.getNetworkInfo(networks[i]);
                    if (info != null && info.isConnected())
                        return info;
                }
            }
        }
        return null;
    }

    public boolean isHeadsetPlugged() {
        return headset;
    }

    public String getWifiSsid() {
        return ssid;
    }

    public int getCid() {
        return cid;
    }

    public int getLac() {
        return lac;
    }

    /**
     * Posts the callback on the handler without any state change, so listeners can be made to
     * re-read the state.
     */
    public void runCallback() {
        if (handler != null && callback != null)
            handler.post(callback);
    }
}
