// Stand-in for the Baidu navigation SDK (not served): guidance-view click callbacks (the stand-in view has no controls, so none fire)
package com.baidu.navisdk.adapter;

public abstract class IBNaviViewListener {
    public enum Action { OPEN, CLOSE }

    public void onFullViewWindowClick(boolean show) {}
    public void onBottomBarClick(Action action) {}
    public void onMapClicked(double lat, double lon) {}
    public void onZoomLevelChange(int level) {}
    public void onFloatViewClicked() {}
    public void onMainInfoPanCLick() {}
    public void onMapMoved() {}
    public void onNaviTurnClick() {}
    public void onRefreshBtnClick() {}
    public void onFullViewButtonClick(boolean isFullView) {}
    public void onNaviSettingClick() {}
    public void onNaviBackClick() {}
}
