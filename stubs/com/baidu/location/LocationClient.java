// Stand-in for the Baidu location SDK (not served): delivers fixes from Android's LocationManager
package com.baidu.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final LocationListener updates = this::deliver;
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private int foregroundId;
    private Notification foregroundNotification;

    public LocationClient(Context context) { this.context = context; }

    public LocationClientOption getLocOption() { return option; }
    public void setLocOption(LocationClientOption option) { if (option != null) this.option = option; }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public boolean isStarted() { return started; }

    /** Listens on the GPS and network providers (main looper) and first delivers the newest last-known fix, if any. */
    public void start() {
        if (started) return;
        started = true;
        LocationManager lm = manager();
        Location last = null;
        for (String p : PROVIDERS) {
            try {
                lm.requestLocationUpdates(p, Math.max(0, option.getScanSpan()), 0f, updates, Looper.getMainLooper());
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
            } catch (RuntimeException e) { // provider missing or permission denied
            }
        }
        if (last != null) {
            Location fix = last;
            new Handler(Looper.getMainLooper()).post(() -> deliver(fix));
        }
    }

    public void stop() {
        if (!started) return;
        started = false;
        manager().removeUpdates(updates);
    }

    public void restart() {
        stop();
        start();
    }

    /**
     * Only posts the notification through NotificationManager; no service is moved to the
     * foreground, unlike the SDK, which runs its location service in the foreground with this
     * notification.
     */
    public void enableLocInForeground(int id, Notification notification) {
        foregroundId = id;
        foregroundNotification = notification;
        try {
            notifications().notify(id, notification);
        } catch (RuntimeException e) { // e.g. a bare Notification without an icon
        }
    }

    public void disableLocInForeground(boolean removeNotification) {
        if (removeNotification && foregroundNotification != null) notifications().cancel(foregroundId);
        foregroundNotification = null;
    }

    private void deliver(Location fix) {
        if (!started) return;
        int type = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? BDLocation.TypeGpsLocation
                : online() ? BDLocation.TypeNetWorkLocation : BDLocation.TypeOffLineLocation;
        // Only a span of exactly 0 stops after one fix here; the SDK also treats any span under
        // 1000 ms as a single request, while this stub passes such spans on as the provider
        // interval.
        if (option.getScanSpan() == 0 && !option.autoNotify) stop();
        BDLocation location = new BDLocation(fix, type);
        for (BDAbstractLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
    }

    private boolean online() {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private LocationManager manager() { return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); }

    private NotificationManager notifications() { return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); }
}
