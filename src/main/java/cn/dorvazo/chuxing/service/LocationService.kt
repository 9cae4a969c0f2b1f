/*
 * A singleton that keeps producing device locations into a channel, with a one-second pause after
 * each send completes. initProducer loops forever, calling getLocation and sending each result.
 * getLocation reuses cacheLocation while it is under 5 seconds old. Otherwise it requests one fix
 * with a 5-second timeout, and on failure flips accuracy and tries once more. requestLocation
 * turns the geolocator plugin's callbacks into a suspend call that resumes on the first position
 * or error.
 */
package cn.dorvazo.chuxing.service

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.util.Log
import cn.dorvazo.chuxing.getTime
import com.baseflow.geolocator.errors.ErrorCallback
import com.baseflow.geolocator.location.GeolocationManager
import com.baseflow.geolocator.location.LocationClient
import com.baseflow.geolocator.location.LocationOptions
import com.baseflow.geolocator.location.PositionChangedCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

/**
 * 定位服务
 */

@SuppressLint("MissingPermission")
object LocationService {
    /**
     * Created with no capacity, so it is a rendezvous channel: send suspends until a consumer
     * receives, which holds the producer loop until a reader arrives.
     */
    val channel: Channel<Location> = Channel()
    /**
     * Holds the last fix from requestLocation. getLocation reuses it while its time stamp is under
     * 5000 ms old, and clears it before each new request.
     */
    var cacheLocation: Location? = null

    /**
     * Passed as "accuracy" to LocationOptions.parseArguments. A switch made after a failed request
     * stays in effect for later requests.
     */
    private var accuracy = ACCURACY_GPS

    /**
     * 在 GPS 与网络定位精度之间切换
     */
    fun changeRequestAccuracy() {
        // Only the two constants are ever assigned, so 4 becomes 0 and 0 becomes 4.
        when (accuracy) {
            ACCURACY_GPS -> {
                accuracy = ACCURACY_NETWORK
            }
            ACCURACY_NETWORK -> {
                accuracy = ACCURACY_GPS
            }
        }
    }

    fun initProducer(context: Context) {
        GlobalScope.launch {
            // A failed getLocation is logged and swallowed so the loop continues. The delay counts
            // from when send returns, so each cycle also includes the wait for a receiver and up
            // to two 5 s timeouts.
            while (true) {
                try {
                    Log.e("channel","send before ${getTime()}" )
                    channel.send(getLocation(context))
                    Log.e("channel","send after  ${getTime()}" )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                delay(1000)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun getLocation(applicationContext: Context): Location = suspendCancellableCoroutine { continuation ->
        var hasCallback=false
        CoroutineScope(Dispatchers.IO).launch {
            val geolocationManager = GeolocationManager()
            var locationClient: LocationClient? = null
            var locationOptions: LocationOptions? = null
            try {
                cacheLocation?.let {
                    // For example, a fix stamped 3000 ms ago is returned at once without starting
                    // the plugin.
                    if (System.currentTimeMillis() - it.time < 5000) {
                        Log.e("channel","use cache" )
                        if(!hasCallback){
                            continuation.resume(it)
                            hasCallback=true
                        }
                        return@launch
                    }
                }
                // Clearing the cache here means that if both attempts fail, the finally block
                // raises "data==null" instead of returning a stale fix.
                cacheLocation=null
                withTimeout(5000L) {
                    locationOptions = LocationOptions.parseArguments(mapOf("accuracy" to accuracy))
                    locationClient = geolocationManager.createLocationClient(applicationContext, true, locationOptions)
                    cacheLocation = requestLocation(geolocationManager, locationClient!!)
                }
            } catch (e: Exception) {
                // 首次定位失败后切换精度再试一次
                geolocationManager.stopPositionUpdates(locationClient!!)
                // The retry uses the other accuracy mode.
                changeRequestAccuracy()
                try {
                    withTimeout(5000L) {
                        locationOptions = LocationOptions.parseArguments(mapOf("accuracy" to accuracy))
                        locationClient = geolocationManager.createLocationClient(applicationContext, true, locationOptions)
                        cacheLocation = requestLocation(geolocationManager, locationClient!!)
                    }
                } catch (e: Exception) {
                    geolocationManager.stopPositionUpdates(locationClient!!)
                }
            } finally {
                // The finally block also runs after the cache early return, where hasCallback is
                // already true, so the continuation is not resumed twice.
                if(!hasCallback){
                    cacheLocation?.let {
                        Log.e("channel","success" )
                        continuation.resume(it)
                    } ?: let {
                        Log.e("channel","success:null" )
                        continuation.resumeWithException(Exception("data==null"))
                    }
                    hasCallback=true
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun requestLocation(geolocationManager: GeolocationManager, locationClient: LocationClient): Location = suspendCancellableCoroutine { continuation ->
        var hasCallback=false
        // The first callback of either kind resumes the coroutine and stops updates, and
        // hasCallback makes later callbacks do nothing. If neither arrives, the caller's
        // withTimeout cancels this suspension after 5 s.
        geolocationManager.startPositionUpdates(locationClient,
                null,
                PositionChangedCallback { data ->
                    Log.e("onPositionChanged: ", "lat:${data?.latitude},lon:${data?.longitude}，sp:${data?.speed},time:${data?.time}")
                    if(!hasCallback){
                        hasCallback=true
                        continuation.resume(data)
                        geolocationManager.stopPositionUpdates(locationClient)
                    }
                },
                ErrorCallback { codes ->
                    Log.e("onPositionChanged: ", "err:${codes.toDescription()}")
                    if(!hasCallback){
                        hasCallback=true
                        continuation.resumeWithException(Exception(codes.toDescription()))
                        geolocationManager.stopPositionUpdates(locationClient)
                    }
                }
        )
    }

    /**
     * 网络定位精度
     */
    private const val ACCURACY_NETWORK = 0

    /**
     * GPS 定位精度
     */
    private const val ACCURACY_GPS = 4

}
