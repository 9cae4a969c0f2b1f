// Stand-in for the Baidu navigation SDK (not served): hands out the engine's singleton managers
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import com.baidu.navisdk.adapter.struct.BNGuideConfig;
import com.baidu.navisdk.adapter.struct.BNaviLocation;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each getter returns one manager instance shared for the life of the process; the only state they
 * share is the guidance end node, which route planning sets.
 */
public final class BaiduNaviManagerFactory {
    private static final Navi NAVI = new Navi();
    private static final RoutePlan ROUTE_PLAN = new RoutePlan();
    private static final Guide GUIDE = new Guide();
    private static final Setting SETTING = new Setting();
    private static final Tts TTS = new Tts();

    private BaiduNaviManagerFactory() {}

    public static IBaiduNaviManager getBaiduNaviManager() { return NAVI; }
    public static IBNRoutePlanManager getRoutePlanManager() { return ROUTE_PLAN; }
    public static IBNRouteGuideManager getRouteGuideManager() { return GUIDE; }
    public static IBNProfessionalNaviSetting getProfessionalNaviSettingManager() { return SETTING; }
    public static IBNTTSManager getTTSManager() { return TTS; }

    private static final class Navi implements IBaiduNaviManager {
        private boolean inited;

        public void init(Context context, String sdcardRootPath, String appFolderName, INaviInitListener listener) {
            // Nothing is authenticated or loaded here: the init always posts to the main looper
            // and reports auth code 0 and success, while the real SDK checks the app key and can
            // fail.
            new Handler(Looper.getMainLooper()).post(() -> {
                inited = true;
                if (listener == null) return;
                listener.initStart();
                listener.onAuthResult(0, "");
                listener.initSuccess();
            });
        }

        public boolean isInited() { return inited; }
    }

    private static final class RoutePlan implements IBNRoutePlanManager {
        /**
         * No route is computed: preference and options are ignored, and the messages go out at
         * once on the calling thread, with success whenever two or more nodes are given.
         */
        public void routePlanToNavi(List<BNRoutePlanNode> nodes, int preference, Bundle options, Handler handler) {
            boolean ok = nodes != null && nodes.size() >= 2;
            if (ok) GUIDE.resetEndNodeInNavi(nodes.get(nodes.size() - 1));
            if (handler == null) return;
            handler.sendEmptyMessage(MSG_NAVI_ROUTE_PLAN_START);
            if (ok) {
                handler.sendEmptyMessage(MSG_NAVI_ROUTE_PLAN_SUCCESS);
                handler.sendEmptyMessage(MSG_NAVI_ROUTE_PLAN_TO_NAVI);
            } else {
                handler.sendEmptyMessage(MSG_NAVI_ROUTE_PLAN_FAILED);
            }
        }
    }

    /** Guidance runs from onCreate (or onStart) until stopNavi/forceQuitNaviWithoutDialog/onDestroy. */
    private static final class Guide implements IBNRouteGuideManager {
        private static final double ARRIVE_METRES = 20, METRES_PER_SECOND = 40 / 3.6;
        private final LocationListener updates = this::onFix;
        private LocationManager manager;
        private boolean guiding, listening, arrived;
        private BNRoutePlanNode end;
        private IBNaviListener listener;

        public View onCreate(Activity activity, BNGuideConfig config) {
            manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            guiding = true;
            listen();
            // The returned view is an empty FrameLayout, so no map or guidance panel is drawn.
            return new FrameLayout(activity);
        }

        public void onStart() { listen(); }
        public void onResume() {}
        public void onPause() {}
        public void onStop() {}
        public void onDestroy(boolean quit) { stopNavi(); }
        public void onForeground() {}
        public void onBackground() {}
        public void onConfigurationChanged(Configuration config) {}
        public void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration config) {}
        public void minimize() {}
        public void setNaviListener(IBNaviListener listener) { this.listener = listener; }
        public void setNaviViewListener(IBNaviViewListener listener) {}

        public void resetEndNodeInNavi(BNRoutePlanNode node) {
            end = node;
            arrived = false;
        }

        public void stopNavi() {
            guiding = false;
            if (listening) manager.removeUpdates(updates);
            listening = false;
        }

        public void forceQuitNaviWithoutDialog() { stopNavi(); }

        private void listen() {
            if (!guiding || listening || manager == null) return;
            try {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, updates, Looper.getMainLooper());
                listening = true;
            } catch (RuntimeException e) { // no GPS provider or permission denied
            }
        }

        private void onFix(Location fix) {
            IBNaviListener l = listener;
            if (l == null) return;
            l.onLocationChange(new BNaviLocation(fix));
            if (end == null) return;
            double metres = haversine(fix.getLatitude(), fix.getLongitude(), end.getLatitude(), end.getLongitude());
            l.onRemainInfoUpdate((int) Math.round(metres), (int) Math.round(metres / METRES_PER_SECOND));
            if (metres <= ARRIVE_METRES && !arrived) {
                arrived = true;
                l.onArriveDestination();
            }
        }

        private static double haversine(double lat1, double lon1, double lat2, double lon2) {
            double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
            return 2 * 6371000 * Math.asin(Math.sqrt(a));
        }
    }

    private static final class Setting implements IBNProfessionalNaviSetting {
        private final Map<Integer, Integer> dayNight = new HashMap<>();

        public void setFullViewMode(int scene, int mode) {}
        public void setDayNightMode(int scene, int mode) { dayNight.put(scene, mode); }
        public int getDayNightMode(int scene) { return dayNight.getOrDefault(scene, DAY_NIGHT_MODE_AUTO); }
    }

    private static final class Tts implements IBNTTSManager {
        private IOnTTSPlayStateChangedListener listener;
        private Handler handler;

        public void initTTS(Context context, String appFolderName, String appId, String appKey, String secretKey) {}
        public void setOnTTSStateChangedListener(IOnTTSPlayStateChangedListener listener) { this.listener = listener; }
        public void setOnTTSStateChangedHandler(Handler handler) { this.handler = handler; }
    }
}
