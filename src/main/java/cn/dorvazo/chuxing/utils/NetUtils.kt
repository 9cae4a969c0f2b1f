/*
 * Answers whether the device has usable internet at increasing cost. The cheap checks read
 * ConnectivityManager state for the active network, choosing newer capability APIs by API level
 * and older NetworkInfo fields below that. isNetOnline uses two of them as a gate and then issues
 * a real HTTP request, so it blocks and must not run on the main thread.
 */
package cn.dorvazo.chuxing.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

object NetUtils {

    // 检测网络连接是否正常
    fun isNetConnection(mContext: Context?): Boolean {
        // A null context skips every check and returns false.
        var isConnected = false
        if (null != mContext) {
            val mConnectivityManager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val mNetworkInfo = mConnectivityManager.activeNetworkInfo
            isConnected = mNetworkInfo != null && mNetworkInfo.isConnected
            // Requires both isConnected and state CONNECTED; a null NetworkInfo gives false.
            isConnected = isConnected and (mNetworkInfo != null && mNetworkInfo.state == NetworkInfo.State.CONNECTED)
        }
        return isConnected
    }

    fun isNetworkAvailable(context: Context): Boolean {
        try {
            val mConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // With no active network, getNetworkCapabilities returns null and the method
                // returns false; only the INTERNET capability is checked, not validation.
                val nc = mConnectivityManager.getNetworkCapabilities(mConnectivityManager.activeNetwork) ?: return false
                return nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
            val mNetworkInfo = mConnectivityManager.activeNetworkInfo
            if (mNetworkInfo != null && mNetworkInfo.isConnected && mNetworkInfo.isAvailable) {
                return true
            }
        } catch (e: Exception) {
        }
        // Reached when the pre-Q checks fail or any exception was swallowed above.
        return false
    }

    fun isNetSystemUsable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // NetworkCapabilities.NET_CAPABILITY_VALIDATED（表示已连接到互联网）
            val nc = manager.getNetworkCapabilities(manager.activeNetwork)
            // VALIDATED means the system's own connectivity check succeeded; null capabilities
            // give false.
            return nc?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: false
        }
        return isNetConnection(context)
    }

    /**
     * 服务器是否真正在线
     * @param context Context
     * @return Boolean
     */
    fun isNetOnline(context: Context): Boolean {
        // Returns early only when both checks fail; if either one passes, the HTTP probe runs.
        if (!isNetSystemUsable(context) && !isNetworkAvailable(context)) {
            return false
        }
        // 连接URL
        val connectTime = 2
        var connected = true
        run loop@{
            // At most two attempts; the loop stops at the first attempt that leaves connected
            // true, and an exception or a non-200 status sets it false so the next attempt runs.
            repeat(connectTime) {
                connected = try {
                    val url = URL("https://www.baidu.com")
                    val conn = url.openConnection() as HttpURLConnection
                    // Reading responseCode sends the request and blocks until a response or an
                    // exception.
                    val code = conn.responseCode
                    conn.disconnect()
                    // Only 200 counts; any other status makes the attempt fail.
                    if (code == HttpURLConnection.HTTP_OK) {
                        true
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    Log.e("isNetOnline", "isNetOnline URL不可用，连接第 ${it + 1} 次")
                    false
                }
                // 连接有结果才退出
                if (connected) {
                    return@loop
                }
            }
        }
        // Example: the first attempt throws and the second gets 200, giving true; if both attempts
        // fail, the result is false.
        return connected
    }


}
