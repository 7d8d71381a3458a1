// Stand-in for the companion app's service (com.ss.totaltool, another program): sets Wi-Fi through WifiManager.
package com.ss.totaltool;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

public class TotalToolService extends Service {
    private final ITotalToolService.Stub binder = new ITotalToolService.Stub() {
        @Override
        public void setWifiOn(boolean on) {
            ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).setWifiEnabled(on);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
