/*
 * Checks that one setup of MainActivity registers every listed method and event channel on its
 * Flutter engine's Dart executor, and both map view factories in its platform view registry.
 */
package cn.dorvazo.chuxing

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityComesUpWithEveryChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine.dartExecutor
        // Each channel name is also the assertion message, so a failure names the channel that has
        // no handler.
        listOf(
            "com.alrador.onmap/activity", "cn.meipu/activity",
            "com.mputao.chuxing/reboot", "com.mputao.chuxing/tlog", "com.mputao.chuxing/alioss",
            "com.mputao.chuxing/whitelist", "com.mputao.chuxing/backpressed",
            "cn.wuhumeipu.zhixing/alidns", "cn.wuhumeipu.zhixing/bugly", "cn.wuhumeipu.zhixing/install",
            "cn.wuhumeipu.zhixing/xlog", "cn.wuhumeipu.zhixing/xxpermission",
            "com.evrelio/amap", "com.evrelio/amap/method/location", "com.evrelio/amap/method/navi",
            "com.evrelio/amap/event/navi",
            "com.alrador.onmap/method/ONMapLocation", "com.alrador.onmap/event/ONMapLocation",
            "com.alrador.onmap/method/ONMapSearch",
            "com.alrador.onmap/method/ONMapNav", "com.alrador.onmap/event/ONMapNav",
        ).forEach { assertNotNull(it, dart.getHandler(it)) }
        // Platform view factories are looked up by view type; both map views must be registered
        // alongside the channels.
        val views = activity.flutterEngine.platformViewRegistry
        assertNotNull(views.getFactory("com.alrador.onmap/view/ONMapView"))
        assertNotNull(views.getFactory("com.alrador.onmap/view/ONMapNavView"))
    }
}
