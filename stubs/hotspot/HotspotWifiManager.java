/*
 * Stand-in for the phone's Wi-Fi hotspot, a device that Robolectric's Android 15 does not have.
 * It declares the hidden calls that MainActivity makes by reflection and keeps the access point's
 * state and configuration; station Wi-Fi (setWifiEnabled / isWifiEnabled) stays Robolectric's.
 */
package hotspot;

import android.app.Application;
import android.content.Context;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

public class HotspotWifiManager extends WifiManager {

    private boolean apEnabled;
    private WifiConfiguration apConfiguration;

    private HotspotWifiManager(Context context) {
        super(context, ReflectionHelpers.createNullProxy(IWifiManager.class), Looper.getMainLooper());
    }

    /** Makes a hotspot (off) the application's Context.WIFI_SERVICE; call it before the activity starts. */
    public static HotspotWifiManager register(Application application) {
        HotspotWifiManager manager = new HotspotWifiManager(application);
        ShadowContextImpl context = Shadow.extract(application.getBaseContext());
        context.setSystemService(Context.WIFI_SERVICE, manager);
        return manager;
    }

    public synchronized boolean setWifiApEnabled(WifiConfiguration configuration, boolean enabled) {
        if (configuration != null) {
            apConfiguration = configuration;
        }
        apEnabled = enabled;
        return true;
    }

    @Override
    public synchronized boolean isWifiApEnabled() {
        return apEnabled;
    }

    @Override
    public synchronized int getWifiApState() {
        // This gives only ENABLED or DISABLED, whereas the real WifiManager also reports ENABLING,
        // DISABLING and FAILED.
        return apEnabled ? WIFI_AP_STATE_ENABLED : WIFI_AP_STATE_DISABLED;
    }

    @Override
    public synchronized WifiConfiguration getWifiApConfiguration() {
        return apConfiguration;
    }
}
