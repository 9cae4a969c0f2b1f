/*
 * Holds navigation-view display flags with defaults and turns them into an AMap
 * AMapNaviViewOptions object. The constructor only stores values. toAMapNaviViewOption creates a
 * new options instance on every call, copies the flags into it through the SDK setters, logs the
 * result and hands it back. The class never changes its own flags, so it may be converted more
 * than once.
 */
package com.evrelio.amap.navi

import android.util.Log
import com.amap.api.navi.AMapNaviViewOptions
import com.evrelio.amap.utils.toFieldJson

class UnifiedAMapNaviViewOptions(
    // ========== 导航界面视图设置 ==========
    private val isLayoutVisible: Boolean = false,
    private val isScreenAlwaysBright: Boolean = true,
    private val isRealCrossDisplayShow: Boolean = false,
    private val isAfterRouteAutoGray: Boolean = true,
    private val isAutoLockCar: Boolean = true,

    // ========== 导航界面交互设置 ==========
    private val isCameraBubbleShow: Boolean = true,
    private val isModeCrossDisplayShow: Boolean = false,

    // ========== 界面按钮设置 ==========
    private val isTrafficInfoUpdateEnabled: Boolean = true,
    private val isTrafficLine: Boolean = true,
    private val isTrafficLayerEnabled: Boolean = true,
    private val isTrafficBarEnabled: Boolean = true,
    private val isRouteListButtonShow: Boolean = false,
    private val isSettingMenuEnabled: Boolean = true,
    private val isAutoNaviViewNightMode: Boolean = true,
    private val isUseInnerVoice: Boolean = true,
    private val isUseComponent: Boolean = true,
    private val isAutoChangeZoom: Boolean = true,
    private val isAutoDrawRoute: Boolean = false,
    val naviMode: Int,

) {
    /**
     * Replaced by a new instance on each toAMapNaviViewOption call, so an object returned earlier
     * is not changed by a later call; the field is read nowhere else.
     */
    private lateinit var options:AMapNaviViewOptions
    public fun toAMapNaviViewOption(): AMapNaviViewOptions {
        options= AMapNaviViewOptions()
        // ========== 导航界面视图设置 ==========
        options.isAutoDrawRoute()
        options.setScreenAlwaysBright(isScreenAlwaysBright)
        options.setLayoutVisible(isLayoutVisible)
        options.setAfterRouteAutoGray(isAfterRouteAutoGray)
        options.setAutoDrawRoute(isAutoDrawRoute)
        options.setAutoLockCar(isAutoLockCar)
        options.setCameraBubbleShow(true)


        // ========== 导航界面交互设置 ==========
        options.setCameraBubbleShow(isCameraBubbleShow)  // setCameraBubbleShow - 是否显示摄像头气泡
        // 开启/关闭 路口大图的显示
        options.setRealCrossDisplayShow(isRealCrossDisplayShow)
        // 开启/关闭模式路口, 模式路口信息展示, 展示第二个 诱导action
        options.setModeCrossDisplayShow(isModeCrossDisplayShow)

        // ========== 界面按钮设置 ==========
        // 设置是否更新路况信息
        options.setTrafficInfoUpdateEnabled(isTrafficInfoUpdateEnabled)
        options.setTrafficLine(isTrafficLine)
        // 设置路况格栅是否显示
        options.setTrafficLayerEnabled(isTrafficLayerEnabled)
        // 设置路线特征条是否显示
        options.setTrafficBarEnabled(isTrafficBarEnabled)
        // 相机出现的时候，自动调整导航界面的比例尺
        options.setAutoChangeZoom(isAutoChangeZoom)
        // 规划列表组件是否显示
        options.setRouteListButtonShow(isRouteListButtonShow)
        // 设置导航界面尾灯功能按钮(即设置按钮)是否显示，true为显示，false为隐藏
        options.setSettingMenuEnabled(isSettingMenuEnabled)
        // 设置导航过程中是否启用内置的日夜模式
        options.setAutoNaviViewNightMode(isAutoNaviViewNightMode)
        // Logs under the tag AmapNaviViewOptions after all setters have run, so the log shows the
        // same state that is returned.
        Log.d("AmapNaviViewOptions", options.toFieldJson())
        return this.options
    }



}
