/*
 * Exercises the app's remaining method channels end to end: uploads against a local OSS test
 * server, DNS lookups, permission requests, APK install, file logging, crash-report keys and
 * restart. Calls whose work runs on other threads are waited for with Reply.await, which keeps
 * idling the main looper so replies posted back to it get delivered. Side effects are read from
 * Robolectric shadows: started activities, permission dialogs, app ops and package manager flags.
 */
package cn.dorvazo.chuxing.plugin

import cn.dorvazo.chuxing.example.answerPermissionDialog
import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import cn.dorvazo.chuxing.MPPlugin
import cn.dorvazo.chuxing.MainActivity
import cn.dorvazo.chuxing.example.Reply
import cn.dorvazo.chuxing.example.call
import com.alibaba.sdk.android.oss.server.OssServer
import com.sun.net.httpserver.HttpServer
import com.tencent.bugly.crashreport.CrashReport
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.security.Permission
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine.dartExecutor

    /** Lets the main looper run what other threads post, until the reply comes (at most 20 s). */
    private fun Reply.await(): Reply {
        // 400 rounds of 50 ms give the 20 s limit; the looper is idled before each check, so a
        // reply posted during a sleep is seen in the next round.
        for (i in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (replied) break
            Thread.sleep(50)
        }
        // Fails the test if no reply came in time, instead of handing back an unanswered reply.
        assertTrue(replied)
        return this
    }

    @Test
    fun ossUploadsAreServedBackAtTheirSignedUrls() {
        val oss = "com.mputao.chuxing/alioss"
        // The content includes the bytes 0 and -1, and the comparisons below require the served
        // bytes to match exactly.
        val file = File(activity.filesDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 0, -1)) }
        fun args(endPoint: String, key: String) = hashMapOf("bucketName" to "trips", "endPoint" to endPoint,
            "key" to key, "path" to file.path, "accessKeyId" to "STS.id", "secretKeyId" to "secret",
            "securityToken" to "token")
        val server = OssServer.start()
        try {
            for ((method, key) in listOf("uploadImage" to "img/a.jpg", "uploadFile" to "doc/b.bin")) {
                // Each upload replies with a JSON string: status 1, and in result a URL that
                // serves the uploaded bytes back.
                val reply = JSONObject(dart.call(oss, method, args(server.endpoint(), key)).await().value as String)
                assertEquals(1, reply.getInt("status"))
                assertArrayEquals(file.readBytes(), URL(reply.getString("result")).readBytes())
            }
            // getPreviewUrl replies at once with a URL for an object already uploaded above.
            val preview = dart.call(oss, "getPreviewUrl", args(server.endpoint(), "img/a.jpg")).value as String
            assertArrayEquals(file.readBytes(), URL(preview).readBytes())
        } finally {
            server.stop()
        }
        // Binding port 0 and closing the socket yields a loopback port with nothing listening, so
        // the upload cannot connect and replies with status 0.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val failed = dart.call(oss, "uploadFile", args("http://127.0.0.1:$port", "img/c.jpg")).await()
        assertEquals(0, JSONObject(failed.value as String).getInt("status"))

        // A service error: OSS answers with an XML body, quotes and a newline in it.
        val body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>AccessDenied</Code></Error>"
        val denied = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The request body is read before answering, and the 403 response length is body.length,
        // which matches the byte count because the body is ASCII.
        denied.createContext("/") { it.requestBody.readAllBytes(); it.sendResponseHeaders(403, body.length.toLong())
            it.responseBody.use { out -> out.write(body.toByteArray()) } }
        denied.start()
        try {
            for (plugin in 0..1) {
                // On the second pass a new AliOSSPlugin is built with the same executor and
                // activity, and the replies must be the same as on the first pass.
                if (plugin == 1) cn.dorvazo.chuxing.AliOSSPlugin(dart, activity, MPPlugin.MyHandler())
                for (method in listOf("uploadImage", "uploadFile")) {
                    val reply = dart.call(oss, method, args("http://127.0.0.1:${denied.address.port}", "img/d.jpg")).await()
                    // The raw XML, quotes and newline included, must come back unchanged as
                    // result, so the JSON reply has to escape it correctly.
                    assertEquals(body, JSONObject(reply.value as String).getString("result"))
                }
            }
        } finally {
            denied.stop(0)
        }
    }

    @Test
    fun dnsAnswersTheFirstIpv4OrTheHostItself() {
        val dns = "cn.wuhumeipu.zhixing/alidns"
        // A name the system resolver rejects without asking any DNS server.
        for ((host, answer) in listOf("localhost" to "127.0.0.1", "no such host" to "no such host")) {
            // Both methods give the same answer: the first IPv4 address, or the host string
            // unchanged when it cannot be resolved.
            for (method in listOf("getIPV4ByHost", "getIpsByHostFromCache")) {
                assertEquals(answer, dart.call(dns, method, hashMapOf("host" to host)).value)
            }
        }
    }

    @Test
    fun permissionRequestsAnswerOnceFromThePermissionResult() {
        val xx = "cn.wuhumeipu.zhixing/xxpermission"
        val location = dart.call(xx, "requestLocation")
        // The call is not answered until the permission result arrives.
        assertFalse(location.replied)
        // Coarse then fine location is requested; granting both answers true.
        assertEquals(listOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION),
            activity.answerPermissionDialog(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(true, location.value)
        val all = hashMapOf("permissions" to arrayListOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION))
        assertEquals(true, dart.call(xx, "checkPermission", all).value)
        assertEquals(true, dart.call(xx, "requestPermission", all).value)
        // Background location was never granted, so the check is false.
        assertEquals(false, dart.call(xx, "checkBackgroundLocation").value)

        // Partial grant: foreground held, background denied.
        val background = dart.call(xx, "requestBackgroundLocation")
        // Only background location is asked for, as foreground is already held; denying it gives
        // false.
        assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), activity.answerPermissionDialog(PERMISSION_DENIED))
        assertEquals(false, background.value)

        // All-files access is granted on its own settings page; the user comes back without it.
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            activity.applicationInfo.uid, activity.packageName, AppOpsManager.MODE_ERRORED)
        val storage = dart.call(xx, "requestStorage")
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, page.action)
        // The result from the settings page is what answers the call; the mode is still errored,
        // so the answer is false.
        shadowOf(activity).receiveResult(page, Activity.RESULT_CANCELED, null)
        assertEquals(false, storage.value)
    }

    @Test
    fun installOpensTheInstallerOnlyWhenInstallsAreAllowed() {
        val install = "cn.wuhumeipu.zhixing/install"
        val apk = hashMapOf("path" to File(activity.filesDir, "update.apk").apply { writeText("apk") }.path)
        // Without the package manager flag, each call answers false and opens the unknown-sources
        // settings page.
        assertEquals(false, dart.call(install, "checkInstallPermission").value)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        assertEquals(false, dart.call(install, "installApk", apk).value)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        // Once installs may be requested, installApk starts an ACTION_VIEW on a content URI from
        // the file provider rather than on a file path.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, dart.call(install, "checkInstallPermission").value)
        assertEquals(true, dart.call(install, "installApk", apk).value)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file in filesDir appears under the provider's files path.
        assertEquals("content://cn.dorvazo.chuxing.fileprovider/files/update.apk", view.dataString)
        assertEquals("application/vnd.android.package-archive", view.type)
    }

    @Test
    fun xlogWritesEachLevelToTheDayFile() {
        val xlog = "cn.wuhumeipu.zhixing/xlog"
        // The log directory is named app_logs.
        val dir = dart.call(xlog, "getLogDir").value as String
        assertEquals("app_logs", File(dir).name)
        for (method in listOf("logD", "logI", "logE")) dart.call(xlog, method, hashMapOf("msg" to "$method trip"))
        // The log file is named yyyyMMdd.log for the current day.
        val file = File(dir, SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()) + ".log")
        // The file printer writes on its own thread.
        for (i in 0 until 200) if (!file.exists() || "logE trip" !in file.readText()) Thread.sleep(50)
        // The regex takes the level letter before a pipe and the method name before "trip" from
        // each line; there is one line per call, in call order.
        val levels = file.readLines().map { Regex("""(\w)\|.*: (\w+) trip""").find(it)!!.groupValues.drop(1) }
        assertEquals(listOf(listOf("D", "logD"), listOf("I", "logI"), listOf("E", "logE")), levels)
    }

    @Test
    fun buglyKeepsTheDeviceIdWithoutInit() {
        val bugly = "cn.wuhumeipu.zhixing/bugly"
        for ((method, key) in listOf("setAppChannel" to "app_channel", "setDeviceModel" to "device_model",
                "setUserId" to "user_id", "setDeviceId" to "device_id")) {
            // Each setter only has to reply; none of them needs the crash-report SDK to be
            // initialized.
            assertTrue(dart.call(bugly, method, hashMapOf(key to "$key-1")).replied)
        }
        // The device id set through the channel can be read back from CrashReport.
        assertEquals("device_id-1", CrashReport.getDeviceID(activity))
    }

    @Test
    fun rebootStartsTheLauncherInAFreshTaskAndExits() {
        // Runtime.exit asks the security manager first (Java 17): refusing keeps the test JVM alive.
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so only exit is refused.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        val exit = try {
            // Refusing exit makes the reboot call throw, and assertThrows hands back that
            // exception.
            assertThrows(SecurityException::class.java) { dart.call("com.mputao.chuxing/reboot", "reboot") }
        } finally {
            // The manager is removed in finally, so the rest of the run continues without it.
            System.setSecurityManager(null)
        }
        // The status is 0, and the restart intent below was started before the exit.
        assertEquals("exit 0", exit.message)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        // The flags are exactly NEW_TASK with CLEAR_TASK, so the restart replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }
}
