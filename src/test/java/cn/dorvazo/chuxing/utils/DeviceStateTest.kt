/*
 * Checks NetUtils and PermissionUtils against shadowed system state. net() gathers three NetUtils
 * answers in one list, so each network state is checked in one assertion; the permission checks
 * flip the overlay setting and the system-alert-window app op.
 */
package cn.dorvazo.chuxing.utils

import android.app.AppOpsManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class DeviceStateTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The order is isNetConnection, isNetworkAvailable, isNetSystemUsable.
     */
    private fun net() = listOf(NetUtils.isNetConnection(app), NetUtils.isNetworkAvailable(app), NetUtils.isNetSystemUsable(app))

    @Test
    fun netUtilsAnswerFromTheActiveNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // INTERNET alone makes the first two true; the third stays false until VALIDATED is added.
        assertEquals(listOf(true, true, false), net())
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        assertEquals(listOf(true, true, true), net())
        // With no active network info, all three are false.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(listOf(false, false, false), net())
        assertEquals(false, NetUtils.isNetOnline(app)) // no network: false before any connection is tried
    }

    @Test
    fun permissionUtilsAnswerFromOverlaySettingAndAppOps() {
        ShadowSettings.setCanDrawOverlays(true)
        // checkAlertWindowPermission follows the overlay setting.
        assertEquals(true, PermissionUtils.checkAlertWindowPermission(app))
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, PermissionUtils.checkAlertWindowPermission(app))
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        ops.setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        // checkFloatPermission follows the app op mode for this uid and package: MODE_ERRORED
        // gives false and MODE_ALLOWED gives true.
        assertEquals(false, PermissionUtils.checkFloatPermission(app))
        ops.setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals(true, PermissionUtils.checkFloatPermission(app))
    }
}
