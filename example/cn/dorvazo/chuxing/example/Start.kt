package cn.dorvazo.chuxing.example

import android.app.AppOpsManager
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import cn.dorvazo.chuxing.MainActivity
import com.alibaba.sdk.android.oss.server.OssServer
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start: runs MainActivity under Robolectric with the stand-ins and the OSS server, then plays
 * the host (Dart, the user and the device) from the actions read on standard input.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(Session::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class Session {
    private val gson = Gson()
    private val spaces = Regex("\\s+")
    private val app: Application = RuntimeEnvironment.getApplication()
    private val services = HashMap<String, ServiceController<out Service>>()
    private lateinit var activity: MainActivity
    private val started = mutableListOf<String>()
    private var permissionDialog: Intent? = null

    @Test
    fun run() {
        val oss = OssServer.start()
        println("oss ${oss.endpoint()}")
        // The device has a compass (orientation sensor), as the map view expects.
        shadowOf(app.getSystemService(SensorManager::class.java))
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
        // Location is on, with both the GPS and the network provider.
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("started ${activity.javaClass.name}")
        System.`in`.bufferedReader().lineSequence().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                try {
                    act(line)
                } catch (e: Exception) {
                    println("failed $line: $e")
                }
                shadowOf(Looper.getMainLooper()).idle()
                System.out.flush()
            }
        oss.stop()
    }

    private fun act(line: String) {
        val words = line.split(spaces, 4)
        val rest = line.substring(words[0].length).trim()
        val dart = activity.flutterEngine.dartExecutor
        when (words[0]) {
            "call" -> {
                val (channel, method) = words[1] to words[2]
                val reply = Reply()
                reply.onReply = {
                    println(when {
                        it.notImplemented -> "notImplemented"
                        it.errorCode != null -> "error ${it.errorCode} ${it.errorMessage}"
                        else -> "reply $channel $method ${gson.toJson(it.value)}"
                    })
                }
                dart.invokeMethod(channel, method, words.getOrNull(3)?.let { dartValue(JsonParser.parseString(it)) }, reply)
            }
            "listen" -> dart.listen(words[1]).onEvent = {
                println("event ${words[1]} ${it as? String ?: gson.toJson(it)}")
            }
            "view" -> {
                val args = words.getOrNull(3)?.let { dartValue(JsonParser.parseString(it)) }
                val view = activity.flutterEngine.platformViewRegistry.getFactory(words[1])
                    .create(activity, words[2].toInt(), args)
                println("view ${words[2]} ${view.view.javaClass.name}")
            }
            "fix" -> fix(rest.split(spaces).map { it.toDouble() })
            "grant" -> shadowOf(app).grantPermissions(*rest.split(spaces).map(::permission).toTypedArray())
            "answer" -> answer(words[1] == "grant")
            "overlay" -> {
                val on = words[1] == "on"
                ShadowSettings.setCanDrawOverlays(on)
                shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
                    AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), app.packageName,
                    if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
                )
            }
            "network" -> network(words[1] == "on")
            "wait" -> {
                var left = words[1].toLong()
                while (left > 0) {
                    val step = minOf(left, 50)
                    Thread.sleep(step)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
                    left -= step
                }
            }
            "service" -> service(words[1], words[2], words.getOrNull(3))
            "opened" -> opened()
            "sql" -> sql(rest)
            else -> println("unknown ${words[0]}")
        }
    }

    /** JSON as the Dart codec hands it over: Int or Double, HashMap, ArrayList. */
    private fun dartValue(json: JsonElement): Any? = when {
        json.isJsonNull -> null
        json.isJsonObject -> HashMap(json.asJsonObject.entrySet().associate { it.key to dartValue(it.value) })
        json.isJsonArray -> ArrayList(json.asJsonArray.map { dartValue(it) })
        json.asJsonPrimitive.isBoolean -> json.asBoolean
        json.asJsonPrimitive.isString -> json.asString
        json.asString.any { it in ".eE" } -> json.asDouble
        else -> json.asLong.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
    }

    private fun permission(name: String) = if ('.' in name) name else "android.permission.$name"

    private fun fix(values: List<Double>) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(lm).simulateLocation(Location(provider).apply {
                latitude = values[0]
                longitude = values[1]
                values.getOrNull(2)?.let { speed = it.toFloat() }
                accuracy = values.getOrNull(3)?.toFloat() ?: 10f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    /** Answers the last permission dialog as the user would: all allowed or all denied. */
    private fun answer(grant: Boolean) {
        drainStarted()
        val dialog = permissionDialog ?: return println("no request")
        permissionDialog = null
        val count = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.size
        activity.answerPermissionDialog(*IntArray(count) { if (grant) 0 else -1 }, dialog = dialog)
    }

    private fun network(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(
            if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null
        )
        cm.activeNetwork?.let { network ->
            shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
                if (on) {
                    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
            })
        }
    }

    private fun service(name: String, action: String, extras: String?) {
        val cls = Class.forName(if (name.startsWith(".")) "cn.dorvazo.chuxing$name" else name)
        val intent = Intent(app, cls).setAction(action)
        extras?.let { (dartValue(JsonParser.parseString(it)) as Map<*, *>).forEach { (k, v) ->
            when (v) {
                is Int -> intent.putExtra(k as String, v)
                is Long -> intent.putExtra(k as String, v)
                is Double -> intent.putExtra(k as String, v)
                is Boolean -> intent.putExtra(k as String, v)
                else -> intent.putExtra(k as String, v?.toString())
            }
        } }
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(name) {
            Robolectric.buildService(cls as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, services.size)
        println("service ${cls.simpleName} $action")
    }

    /** Moves what the app started into [started], keeping the last permission dialog aside. */
    private fun drainStarted() {
        generateSequence { shadowOf(app).nextStartedActivity }.forEach {
            if (it.action == PackageManager.ACTION_REQUEST_PERMISSIONS) permissionDialog = it
            started.add("activity ${describe(it)}")
        }
        generateSequence { shadowOf(app).nextStartedService }.forEach { started.add("service ${describe(it)}") }
    }

    private fun opened() {
        drainStarted()
        started.forEach { println("opened $it") }
        started.clear()
    }

    private fun describe(intent: Intent) = listOfNotNull(
        intent.component?.className ?: intent.action, intent.dataString, intent.type,
        intent.extras?.let { extras -> extras.keySet().sorted().joinToString(",", "{", "}") { "$it=${extras.get(it).let { v -> if (v is Array<*>) v.contentToString() else v }}" } }
    ).joinToString(" ")

    private fun sql(select: String) {
        val path = app.getDatabasePath("meipu.db")
        if (!path.exists()) return println("no database")
        SQLiteDatabase.openDatabase(path.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery(select, null).use { c ->
                while (c.moveToNext()) {
                    println("row " + (0 until c.columnCount).joinToString(" ") { "${c.getColumnName(it)}=${c.getString(it)}" })
                }
            }
        }
    }
}
