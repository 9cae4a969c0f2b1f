/*
 * A process-wide singleton that turns one HMS fused-location fix into a suspending call returning
 * a TraceLocation or null. request creates the provider client on first use. requestLocation then
 * registers a high-accuracy, single-update callback on the main looper. That callback, or the
 * registration failure listener, reports through onFinish, and request uses it to resume the
 * coroutine at most once. The most recent callback is kept in a field so that removeCallBack can
 * unregister it later.
 */
package cn.dorvazo.chuxing.hwservice.location

import android.content.Context
import android.os.Build
import android.os.Looper
import android.util.Log
import cn.dorvazo.chuxing.model.TraceLocation
import com.huawei.hms.location.FusedLocationProviderClient
import com.huawei.hms.location.LocationCallback
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationResult
import com.huawei.hms.location.LocationServices
import com.evrelio.amap.utils.toFieldJson
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Locale
import kotlin.coroutines.resume

class HWLocationService private constructor() {

    companion object {
        /**
         * Reads the holder object, which the JVM initialises once, so every caller shares one
         * HWLocationService.
         */
        val instance = SingletonHolder.holder
    }

    /**
     * Created from the first context passed to request; later contexts are ignored.
     */
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    private var mLocationCallback: LocationCallback? = null

    private object SingletonHolder {
        val holder = HWLocationService()
    }

    suspend fun request(context: Context): TraceLocation? = suspendCancellableCoroutine {
        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
        }
        // Several paths can report a result, and resuming a continuation a second time throws
        // IllegalStateException, so this flag lets only the first result through.
        var resumed = false
        try {
            requestLocation { loc ->
                if (!resumed) {
                    it.resume(loc)
                    resumed = true
                }
            }
        } catch (e: Exception) {
            // Catches only exceptions thrown synchronously while building or registering the
            // request; failures inside the callback are turned into null there.
            e.printStackTrace()
            if (!resumed) {
                it.resume(null)
                resumed = true
            }
        }
    }

    /**
     * Unregisters only the callback stored by the latest requestLocation call; the outcome of
     * removal is ignored.
     */
    fun removeCallBack() {
        fusedLocationProviderClient?.removeLocationUpdates(mLocationCallback)
            ?.addOnSuccessListener { }
            ?.addOnFailureListener { }
    }

    /**
     * 获取当前位置
     */
    private fun requestLocation(onFinish: (TraceLocation?) -> Unit) {
        val mLocationRequest = LocationRequest().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY // 设置定位优先级为高精度
            // Asks the provider for a single fix rather than a continuous stream.
            numUpdates = 1
        }
        // coordinateType目前设置为wgs84坐标系统
        mLocationRequest.apply {
            coordinateType = 0
            needAddress = true // 成功后是否需要地址信息
        }
        // Replaced on every call, so a callback from an earlier request can no longer be removed
        // through removeCallBack.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                try {
                    if (locationResult != null) {
                        Log.e("manufacturer", "manufacturer: ${Build.MANUFACTURER}")
                        // The manufacturer decides which field is read: a value that lowercases to
                        // "huawei" uses lastHWLocation, and anything else uses the plain Android
                        // lastLocation.
                        if ("huawei" == Build.MANUFACTURER.lowercase(Locale.getDefault())) {
                            val hwLocation = locationResult.lastHWLocation
                            Log.e("requestLocation", "onLocationResultHW: ${locationResult.lastHWLocation.toFieldJson()}")
                            // A zero coordinate counts as no fix: latitude 0.0 with longitude
                            // 116.4 still yields null.
                            if (hwLocation != null && hwLocation.latitude != 0.0 && hwLocation.longitude != 0.0) {
                                onFinish(TraceLocation.parseWith(hwLocation))
                            } else {
                                onFinish(null)
                            }
                        } else {
                            val location = locationResult.lastLocation
                            Log.e("requestLocation", "onLocationResult: ${locationResult.lastLocation.toFieldJson()}")
                            if (location != null && location.latitude != 0.0 && location.longitude != 0.0) {
                                onFinish(TraceLocation.parseWith(location))
                            } else {
                                onFinish(null)
                            }
                        }
                    } else {
                        onFinish(null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    onFinish(null)
                }
            }
        }
        fusedLocationProviderClient?.requestLocationUpdates(
            mLocationRequest,
            mLocationCallback,
            Looper.getMainLooper()
        )?.addOnSuccessListener {
        }?.addOnFailureListener {
            // Registration failure reports null; the success listener does nothing because real
            // results arrive through the callback.
            onFinish(null)
        }
    }

}
