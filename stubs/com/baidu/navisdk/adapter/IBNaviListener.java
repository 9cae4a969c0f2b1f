// Stand-in for the Baidu navigation SDK (not served): guidance callbacks; override the ones needed
package com.baidu.navisdk.adapter;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import com.baidu.navisdk.adapter.struct.BNHighwayInfo;
import com.baidu.navisdk.adapter.struct.BNRoadCondition;
import com.baidu.navisdk.adapter.struct.BNaviInfo;
import com.baidu.navisdk.adapter.struct.BNaviLocation;
import com.baidu.navisdk.ui.routeguide.model.RGLineItem;
import java.util.List;

/**
 * In this stub, only onLocationChange, onRemainInfoUpdate and onArriveDestination are ever called,
 * by the guidance manager on each GPS fix; the other callbacks stay silent, since no guidance
 * engine drives them.
 */
public abstract class IBNaviListener {
    public enum DayNightMode { DAY, NIGHT }
    public enum Action { SHOW, UPDATE, HIDE }
    public enum MapStateMode { BROWSE, NAVI }

    public void onLocationChange(BNaviLocation location) {}
    /** remainDistance in metres, remainTime in seconds. */
    public void onRemainInfoUpdate(int remainDistance, int remainTime) {}
    public void onArriveDestination() {}
    public void onArrivedWayPoint(int wayPointIndex) {}
    public void onNotificationShow(String notification) {}
    public void onEnlargeMapUpdate(Action action, View enlargeMap, String remainDistance, int progress, String nextWayRoadFlag, Bitmap turnIcon) {}
    public void onGuideInfoUpdate(BNaviInfo naviInfo) {}
    public void onHighWayInfoUpdate(Action action, BNHighwayInfo info) {}
    public void onLaneInfoUpdate(Action action, List<RGLineItem> lines) {}
    public void onMainSideBridgeUpdate(int type) {}
    public void onRoadConditionInfoUpdate(double distance, List<BNRoadCondition> roadConditions) {}
    public void onDayNightChanged(DayNightMode mode) {}
    public void onFastExitWayInfoUpdate(Action action, String name, int distance, String id) {}
    public void onRoadNameUpdate(String name) {}
    public void onHeavyTraffic() {}
    public void onMapStateChange(MapStateMode mode) {}
    public void onNaviGuideEnd() {}
    public void onSpeedUpdate(int speed, int limit) {}
    public void onViaListRemainInfoUpdate(Message msg) {}
    public void onYawingArriveViaPoint(int index) {}
    public void onYawingSuccess() {}
    public void onStartYawing(String flag) {}
}
