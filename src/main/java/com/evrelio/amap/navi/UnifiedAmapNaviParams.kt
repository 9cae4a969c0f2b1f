/*
 * Collects start, waypoints, destination and navigation settings with defaults and builds an AMap
 * AmapNaviParams from them. toAmapNaviParams first maps the integer naviType and pageType codes to
 * SDK enums through local lookup tables. It then constructs the params with the converted points
 * and applies each stored setting, passing the Context to the setters that take one. The integer
 * theme code is mapped to an enum in the same way.
 */
package com.evrelio.amap.navi

import android.content.Context
import com.amap.api.navi.AmapNaviParams
import com.amap.api.navi.AmapNaviTheme
import com.amap.api.navi.AmapNaviType
import com.amap.api.navi.AmapPageType
import com.amap.api.navi.model.AMapCarInfo

class UnifiedAmapNaviParams(
    val from: UnifiedAMapNaviPoi,
    val wayPoints: List<UnifiedAMapNaviPoi> =ArrayList(),
    val to: UnifiedAMapNaviPoi,

    // 关键字段
    private val naviType: Int = 0,
    private val pageType: Int = 2,

    // 导航参数配置
    private val broadcastMode: Int = 1,
    private val carDirectionMode: Int = 0,
    private val carInfo: AMapCarInfo,
    private val dayAndNightMode: Int = 0,
    private val multipleRouteNaviMode: Boolean = false,
    private val naviMode: Int = 0,
    private val needCalculateRouteWhenPresent: Boolean = true,
    private val needDestroyDriveManagerInstanceWhenNaviExit: Boolean = true,
    private val routeStrategy: Int = 10,
    private val scaleAutoChangeEnable: Boolean = true,
    private val secondActionVisible: Boolean = true,
    private val showCrossImage: Boolean = true,
    private val showExitNaviDialog: Boolean = true,
    private val showRouteStrategyPreferenceView: Boolean = true,
    private val theme: Int = 0,
    private val trafficEnabled: Boolean = true,
    private val useInnerVoice: Boolean = true
)
{


     fun toAmapNaviParams(context:Context): AmapNaviParams {

        // All three known codes select DRIVER; a code outside 0..2, for example 5, finds no entry
        // and the constructor receives null.
        val naviTypeMap = mapOf(
            0 to AmapNaviType.DRIVER,
            1 to AmapNaviType.DRIVER,
            2 to AmapNaviType.DRIVER,
        )
        // With the default pageType 2 the page opens as ROUTE, code 1 gives NAVI, and any other
        // code, such as 0, yields null.
        val pageTypeMap = mapOf(
            1 to AmapPageType.NAVI,
            2 to AmapPageType.ROUTE
        )

        // Built with the no-argument constructor and replaced in the branch below.
        var params= AmapNaviParams()

        if (from==null){
            params= AmapNaviParams(to.toPoi())
        }else if (from != null && to != null) {

                // Waypoints are converted in list order; the default empty list passes an empty
                // list.
                params = AmapNaviParams(
                    from.toPoi(),
                    wayPoints.map { it.toPoi() },
                    to.toPoi(),
                    naviTypeMap[naviType],
                    pageTypeMap[pageType]
                )

        }



        params.setBroadcastMode(context,broadcastMode)
        params.setCarDirectionMode(context,carDirectionMode)
        params.setCarInfo(carInfo)
        params.setDayAndNightMode(context,dayAndNightMode)
        params.setMultipleRouteNaviMode(multipleRouteNaviMode)
        params.setNaviMode(naviMode)
        params.setNeedCalculateRouteWhenPresent(needCalculateRouteWhenPresent)
        params.setNeedDestroyDriveManagerInstanceWhenNaviExit(needDestroyDriveManagerInstanceWhenNaviExit)
        params.setRouteStrategy(routeStrategy)
        params.setScaleAutoChangeEnable(context,scaleAutoChangeEnable)
        params.setSecondActionVisible(secondActionVisible)
        params.setShowCrossImage(showCrossImage)
        params.setShowExitNaviDialog(showExitNaviDialog)
        params.setShowRouteStrategyPreferenceView(showRouteStrategyPreferenceView)
        // Theme 0, the default, gives BLUE, 1 gives WHITE and 2 gives BLACK; any other code makes
        // setTheme receive null.
        val themeMap = mapOf(
            0 to AmapNaviTheme.BLUE,
            1 to AmapNaviTheme.WHITE,
            2 to AmapNaviTheme.BLACK
        )
        params.setTheme(themeMap[theme])
        params.setTrafficEnabled(trafficEnabled)
        params.setUseInnerVoice(useInnerVoice)
        return params
    }
}
