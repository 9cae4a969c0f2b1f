/*
 * Copies route progress values from an AMap NaviInfo when constructed. Each property is read once,
 * so the object keeps a fixed snapshot of that moment.
 */
package com.evrelio.amap.navi

import com.amap.api.navi.model.NaviInfo

class UnifiedNaviInfo(naviInfo: NaviInfo) {

    // === 路径总信息 ===
    val pathRetainDistance: Int = naviInfo.pathRetainDistance         // 路径剩余总距离（米）
    val pathRetainTime: Int = naviInfo.pathRetainTime                 // 路径剩余总时间（秒）

    // === 当前路段信息 ===
    val curStepRetainDistance: Int = naviInfo.curStepRetainDistance       // 当前路段剩余距离（米）
    val curStepRetainTime: Int = naviInfo.curStepRetainTime               // 当前路段剩余时间（秒）

    // === 车辆状态 ===
    val currentSpeed: Int = naviInfo.currentSpeed                     // 当前车速（km/h）

    // === 路况描述 ===
    val nextRoadName: String = naviInfo.nextRoadName                  // 下一道路名称

    // === 导航类型 ===
    val naviType: Int = naviInfo.naviType
}
