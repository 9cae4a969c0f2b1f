/*
 * Runs MainActivity under Robolectric and drives it from standard input, one command per line.
 * Start.main runs Session's single test through JUnitCore and maps its outcome to the exit code.
 * Session.run prepares the device and the OSS server, builds the activity, then hands each line to
 * act. act dispatches on the first word to the Flutter engine's Dart executor, shadowed system
 * services, screens and dialogs, and prints what it observes as one-line text. After every line
 * the main looper is idled and finished screens are closed, so effects posted by one command are
 * visible to the next. Whatever the app starts or sends is collected by drainStarted, which
 * answer, launch, android and opened each call first.
 */
package cn.dorvazo.chuxing.example

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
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
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.View
import android.view.WindowManagerGlobal
import cn.dorvazo.chuxing.MainActivity
import com.alibaba.sdk.android.oss.server.OssServer
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start: runs MainActivity under Robolectric with the stand-ins and the OSS server, then plays
 * the host (Dart, the user and the device) from the actions read on standard input.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        // The test runs in this process, so Robolectric's runner sets up the Android environment
        // before Session.run starts reading input.
        val result = JUnitCore().run(Session::class.java)
        // Failure traces go to standard error so standard output carries only the command
        // protocol; the exit code is 0 only when the test passed.
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** The device: a phone of 1080 x 2400 px. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class Session {
    private val gson = Gson()
    private val spaces = Regex("\\s+")
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Keyed by the name exactly as written on the service line, so repeated lines for one name
     * reuse a single created controller.
     */
    private val services = HashMap<String, ServiceController<out Service>>()
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /** The screens, the front one last. */
    private val screens = ArrayDeque<ActivityController<out Activity>>()
    /**
     * Platform views created by the view command, keyed by their view id, read back by the screen
     * command.
     */
    private val views = HashMap<Int, View>()
    /**
     * Lines describing what the app opened or sent, held until opened prints and clears them.
     */
    private val started = mutableListOf<String>()
    /**
     * The latest permission request intent taken by drainStarted, consumed by answer.
     */
    private var permissionDialog: Intent? = null
    /**
     * The latest other activity intent taken by drainStarted, consumed by launch.
     */
    private var toLaunch: Intent? = null
    /** How many of the broadcasts sent so far have been told apart already. */
    private var broadcastsSeen = 0
    /**
     * Per log tag, how many entries have already been printed, so each log command prints only
     * newer ones.
     */
    private val logsSeen = HashMap<String, Int>()

    @Test
    fun run() {
        // The server's endpoint is the first line printed; the server is stopped only after input
        // ends.
        val oss = OssServer.start()
        println("oss ${oss.endpoint()}")
        // The device has a compass (orientation sensor), as the map view expects.
        shadowOf(app.getSystemService(SensorManager::class.java))
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
        // Location is on, with both the GPS and the network provider.
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // Broadcasts sent before the activity exists are counted as seen, so drainStarted reports
        // only those sent from setup on.
        broadcastsSeen = shadowOf(app).broadcastIntents.size
        // setup drives the activity through create, start and resume to a visible state.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = main.get()
        screens.add(main)
        println("started ${activity.javaClass.name}")
        // When the app ends the process, what it asked to open is told first.
        val ending = Thread { opened(); System.out.flush() }
        Runtime.getRuntime().addShutdownHook(ending)
        // Lines are trimmed; blank lines and lines starting with # are skipped.
        System.`in`.bufferedReader().lineSequence().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                try {
                    // A throwing command prints a failed line with the exception and the loop goes
                    // on to the next line.
                    act(line)
                } catch (e: Exception) {
                    println("failed $line: $e")
                }
                // Runs the main-looper work the command posted, including replies delivered later
                // than the call itself.
                shadowOf(Looper.getMainLooper()).idle()
                // Done after idling, because a finish can itself be posted to the looper.
                closeFinished()
                System.out.flush()
            }
        // The hook is removed once input ends, so the exitProcess in main does not print opened a
        // second time.
        Runtime.getRuntime().removeShutdownHook(ending)
        oss.stop()
    }

    private fun act(line: String) {
        // At most four parts, so the fourth keeps its spaces: "call ch m {\"a\": 1}" gives
        // ["call", "ch", "m", "{\"a\": 1}"] and the JSON stays whole.
        val words = line.split(spaces, 4)
        // The line without its first word, for commands taking a variable list: fix, grant and
        // sql.
        val rest = line.substring(words[0].length).trim()
        val dart = activity.flutterEngine.dartExecutor
        when (words[0]) {
            "call" -> {
                val (channel, method) = words[1] to words[2]
                val reply = Reply()
                // Printed whenever the answer comes, which can be during a later idle rather than
                // on this line.
                reply.onReply = {
                    println(when {
                        it.notImplemented -> "notImplemented"
                        it.errorCode != null -> "error ${it.errorCode} ${it.errorMessage}"
                        else -> "reply $channel $method ${gson.toJson(it.value)}"
                    })
                }
                // The optional fourth part is JSON, converted by dartValue into the types the Dart
                // codec would deliver.
                dart.invokeMethod(channel, method, words.getOrNull(3)?.let { dartValue(JsonParser.parseString(it)) }, reply)
            }
            "listen" -> dart.listen(words[1]).onEvent = {
                println("event ${words[1]} ${it as? String ?: gson.toJson(it)}")
            }
            "view" -> {
                val args = words.getOrNull(3)?.let { dartValue(JsonParser.parseString(it)) }
                // The third part is both the view id passed to the factory and the key kept in
                // views.
                val view = activity.flutterEngine.platformViewRegistry.getFactory(words[1])
                    .create(activity, words[2].toInt(), args)
                // Laid out at the screen's size, as Flutter does.
                val size = app.resources.displayMetrics
                // EXACTLY specs force the full display size, 1080 x 2400 px on this device
                // configuration.
                view.view.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY))
                view.view.layout(0, 0, size.widthPixels, size.heightPixels)
                views[words[2].toInt()] = view.view
                println("view ${words[2]} ${view.view.javaClass.name}")
            }
            "screen" -> screen(words[1].toInt())
            "fix" -> fix(rest.split(spaces).map { it.toDouble() })
            "grant" -> shadowOf(app).grantPermissions(*rest.split(spaces).map(::permission).toTypedArray())
            "answer" -> answer(words[1] == "grant")
            "overlay" -> {
                // Both the overlay setting and the SYSTEM_ALERT_WINDOW app op are changed, so
                // either way of checking sees the same answer; off sets MODE_ERRORED.
                val on = words[1] == "on"
                ShadowSettings.setCanDrawOverlays(on)
                shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
                    AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), app.packageName,
                    if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
                )
            }
            "network" -> network(words[1] == "on")
            "wait" -> {
                // Real time and the looper clock advance together in steps of at most 50 ms: "wait
                // 120" sleeps and idles 50, 50, then 20, so background threads and main-looper
                // timers both move on.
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
            "launch" -> launch()
            "tap" -> tap(words[1])
            "dialog" -> {
                // Only the latest dialog counts, and only when it is showing and an AlertDialog;
                // "ok" presses the positive button, any other word the negative one.
                val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as? AlertDialog
                    ?: return println("no dialog")
                dialog.getButton(if (words[1] == "ok") DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)
                    .performClick()
            }
            "back" -> screens.lastOrNull()?.get()?.run {
                // Down then up go to the front screen; if that finishes it, closeFinished closes
                // it after the line.
                dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            }
            "home" -> main.userLeaving()
            "rotate" -> {
                // Toggles: any orientation other than landscape goes to landscape, landscape goes
                // to portrait.
                val land = activity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
                RuntimeEnvironment.setQualifiers(if (land) "+land" else "+port")
                main.configurationChange(app.resources.configuration)
            }
            "pip" -> {
                val on = words[1] == "on"
                // The shadow's field is set by reflection before the callback, so
                // isInPictureInPictureMode agrees with what the activity is told.
                ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", on)
                activity.onPictureInPictureModeChanged(on, activity.resources.configuration)
            }
            "gps" -> android {
                shadowOf(app.getSystemService(LocationManager::class.java))
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, words[1] == "on")
            }
            "phone" -> phone(listOf("idle", "ringing", "offhook").indexOf(words[1]))
            "log" -> {
                val logs = ShadowLog.getLogsForTag(words[1])
                // Log type 2 (Log.VERBOSE) maps to V, 6 (Log.ERROR) to E and 7 (Log.ASSERT) to A;
                // entries already printed for the tag are dropped.
                logs.drop(logsSeen[words[1]] ?: 0).forEach { println("log ${it.tag} ${"VDIWEA"[it.type - 2]} ${it.msg}") }
                logsSeen[words[1]] = logs.size
            }
            else -> println("unknown ${words[0]}")
        }
    }

    /** JSON as the Dart codec hands it over: Int or Double, HashMap, ArrayList. */
    private fun dartValue(json: JsonElement): Any? = when {
        // Numbers follow the codec: a literal with '.', 'e' or 'E' becomes Double, any other is a
        // Long narrowed to Int when it fits, so 5 gives Int 5, 3000000000 stays Long and 1.0 is
        // Double.
        json.isJsonNull -> null
        json.isJsonObject -> HashMap(json.asJsonObject.entrySet().associate { it.key to dartValue(it.value) })
        json.isJsonArray -> ArrayList(json.asJsonArray.map { dartValue(it) })
        json.asJsonPrimitive.isBoolean -> json.asBoolean
        json.asJsonPrimitive.isString -> json.asString
        json.asString.any { it in ".eE" } -> json.asDouble
        else -> json.asLong.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
    }

    /**
     * A bare name gets the platform prefix: ACCESS_FINE_LOCATION becomes
     * android.permission.ACCESS_FINE_LOCATION; a name containing a dot is used as is.
     */
    private fun permission(name: String) = if ('.' in name) name else "android.permission.$name"

    /**
     * Values are latitude, longitude, optional speed in m/s and optional accuracy in metres, 10
     * when omitted; one fix is sent per enabled provider, so with GPS off only the network
     * provider reports.
     */
    private fun fix(values: List<Double>) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter(lm::isProviderEnabled)) {
            shadowOf(lm).simulateLocation(Location(provider).apply {
                latitude = values[0]
                longitude = values[1]
                values.getOrNull(2)?.let { speed = it.toFloat() }
                accuracy = values.getOrNull(3)?.toFloat() ?: 10f
                // Both the wall-clock time and the elapsed-realtime stamp are set, so the fix
                // reads as current in either clock.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    /** Answers the last permission dialog as the user would: all allowed or all denied. */
    private fun answer(grant: Boolean) {
        // Draining first picks up a request the app opened since the last drain.
        drainStarted()
        val dialog = permissionDialog ?: return println("no request")
        permissionDialog = null
        val count = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.size
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED, one per asked name; the intent is
        // passed in because drainStarted has already taken it off the started queue.
        activity.answerPermissionDialog(*IntArray(count) { if (grant) 0 else -1 }, dialog = dialog)
    }

    private fun network(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // On gives a connected Wi-Fi network; off clears the active network.
        shadowOf(cm).setActiveNetworkInfo(
            if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null
        )
        // When an active network exists it gets INTERNET and VALIDATED capabilities if on, and
        // none if off.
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
        // A leading dot means a class in the app's package: ".Sync" becomes
        // cn.dorvazo.chuxing.Sync.
        val cls = Class.forName(if (name.startsWith(".")) "cn.dorvazo.chuxing$name" else name)
        val intent = Intent(app, cls).setAction(action)
        // The extras must be a JSON object; Int, Long, Double and Boolean keep their type, other
        // values are put as their text, and null stays null.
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

    /**
     * Moves what the app started or sent into [started], keeping the last permission dialog and the last
     * other activity aside.
     */
    private fun drainStarted() {
        // Each queue is read until it returns null, so it is left empty; a later intent of either
        // kind replaces an earlier one, and every intent is recorded.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach {
            if (it.action == PackageManager.ACTION_REQUEST_PERMISSIONS) permissionDialog = it else toLaunch = it
            started.add("opened activity ${describe(it)}")
        }
        generateSequence { shadowOf(app).nextStartedService }.forEach { started.add("opened service ${describe(it)}") }
        // The broadcast list only grows, so those past broadcastsSeen are the new ones.
        val broadcasts = shadowOf(app).broadcastIntents
        broadcasts.drop(broadcastsSeen).forEach { started.add("sent ${describe(it)}") }
        broadcastsSeen = broadcasts.size
    }

    /** Does what Android itself does: the broadcasts sent meanwhile are not the app's. */
    private fun android(block: () -> Unit) {
        // Draining first credits the app with what it sent before the block; afterwards everything
        // sent so far counts as seen.
        drainStarted()
        block()
        broadcastsSeen = shadowOf(app).broadcastIntents.size
    }

    private fun opened() {
        drainStarted()
        started.forEach(::println)
        started.clear()
    }

    /** Android brings up the activity that the app last asked to open; the screen below stops. */
    private fun launch() {
        // Draining first makes the most recent start the one launched.
        drainStarted()
        val intent = toLaunch ?: return println("nothing to launch")
        toLaunch = null
        // An intent without a component prints no activity and is dropped, since toLaunch is
        // already cleared.
        val cls = Class.forName(intent.component?.className ?: return println("no activity for ${describe(intent)}"))
        // The order follows Android: the screen below pauses, the new one is set up, then the one
        // below stops.
        val below = screens.lastOrNull()?.pause()
        @Suppress("UNCHECKED_CAST")
        screens.add(Robolectric.buildActivity(cls as Class<Activity>, intent).setup())
        below?.stop()
        println("started ${cls.name}")
    }

    /** A front screen that has finished is closed, as Android does, and the screen below comes back. */
    private fun closeFinished() {
        // A loop, because the screen uncovered may be finishing too.
        while (screens.lastOrNull()?.get()?.isFinishing == true) {
            // Closing pauses first, the screen below restarts and resumes, then the closing one
            // stops and is destroyed.
            val closing = screens.removeLast().pause()
            screens.lastOrNull()?.restart()?.resume()
            closing.stop().destroy()
            println("closed ${closing.get().javaClass.name}")
            // Idles so work posted by these lifecycle calls runs before the next screen is
            // checked.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The user taps the showing view with that id, on the front screen or in a window it added. */
    private fun tap(name: String) {
        // getIdentifier gives 0 for an unknown name, and then no window is searched.
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        // The root views of all windows, including dialogs and windows the app added itself.
        val windows = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map(wm::getRootView) }
        // Reversed so the most recently added window is searched first; the first shown match
        // wins.
        val view = windows.asReversed().firstNotNullOfOrNull { root ->
            root.takeIf { id != 0 }?.findViewById<View>(id)?.takeIf { it.isShown }
        } ?: return println("no view $name")
        view.performClick()
        println("tapped $name")
    }

    /** The call state changes: the telephony listeners hear it, then the PHONE_STATE broadcast goes out. */
    private fun phone(state: Int) {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(state)
        // Idling lets listener callbacks posted on the main looper run before the broadcast goes
        // out.
        shadowOf(Looper.getMainLooper()).idle()
        android {
            // The state extra is picked with the same index as the call state.
            app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
                listOf(TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK)[state]))
        }
    }

    /** Prints what a map view made by `view` shows, read through BaiduMap's own getters. */
    private fun screen(id: Int) {
        // Any id that is not a map view made by view prints no map view.
        val map = (views[id] as? TextureMapView)?.map ?: return println("no map view $id")
        val at = { p: LatLng -> "${p.latitude},${p.longitude}" }
        val status = map.mapStatus
        println("screen $id centre ${at(status.target)} zoom ${status.zoom} traffic ${map.isTrafficEnabled}")
        println("screen $id location " + (map.locationData?.let { "${it.latitude},${it.longitude} direction ${it.direction}" } ?: "none"))
        // Only Marker and Polyline overlays are printed; other kinds are skipped.
        map.overlays.forEach { overlay ->
            when (overlay) {
                is Marker -> println("screen $id marker ${at(overlay.position)}")
                is Polyline -> println("screen $id polyline ${overlay.points.joinToString(" ") { at(it) }}")
            }
        }
    }

    /**
     * Nulls are dropped and extras are sorted by key: an intent with action A and extra b=1 reads
     * "A {b=1}"; array extras, such as permission names, print their contents.
     */
    private fun describe(intent: Intent) = listOfNotNull(
        intent.component?.className ?: intent.action, intent.dataString, intent.type,
        intent.extras?.let { extras -> extras.keySet().sorted().joinToString(",", "{", "}") { "$it=${extras.get(it).let { v -> if (v is Array<*>) v.contentToString() else v }}" } }
    ).joinToString(" ")

    private fun sql(select: String) {
        // Opened read-only; each row prints every column through getString, and a query matching
        // nothing prints nothing.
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
