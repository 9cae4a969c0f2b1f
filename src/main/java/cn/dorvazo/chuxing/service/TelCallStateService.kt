/*
 * Listens for phone call-state changes while the service exists and rebroadcasts each one as an
 * implicit broadcast with action "onCallStateChanged" and an int extra "call_state". onCreate
 * picks one registration by API level: a TelephonyCallback on API 31 and above, a
 * PhoneStateListener on API 29–30, and nothing below 29. Both listener classes forward the state
 * through a lambda to sendStateChange. onDestroy undoes whichever registration onCreate stored, so
 * the listener fields are the only state shared between the two lifecycle methods.
 */
package cn.dorvazo.chuxing.service

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import androidx.annotation.RequiresApi

/**
 * 监听手机状态的服务
 */
@Deprecated("PhoneStateListener无效，改为通过广播监听")
class TelCallStateService : Service() {
    /**
     * Non-null only on API 31+; onDestroy uses it to know which unregister call to make.
     */
    private var callStateCallback: TelephonyCallback? = null
    /**
     * Non-null only on API 29–30; below API 29 both fields stay null and onDestroy unregisters
     * nothing.
     */
    private var phoneStateListener: PhoneStateListener? = null

    override fun onCreate() {
        super.onCreate()
        // 监听通话状态
        val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val callback = MyCallStateListener { state ->
                // 发送广播
                sendStateChange(state)
            }
            callStateCallback = callback
            // mainExecutor makes onCallStateChanged run on the main thread.
            tm.registerTelephonyCallback(mainExecutor, callback)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            phoneStateListener = MyPhoneStateListener { state ->
                // 发送广播
                sendStateChange(state)
            }
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }

    override fun onDestroy() {
        val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        // At most one of the two fields is set, so only the registration made in onCreate is
        // removed.
        callStateCallback?.let { tm.unregisterTelephonyCallback(it) }
        phoneStateListener?.let { tm.listen(it, PhoneStateListener.LISTEN_NONE) }
        super.onDestroy()
    }

    /**
     * Logs a label only for IDLE, RINGING and OFFHOOK, but broadcasts every state value it
     * receives, including unknown ones.
     */
    private fun sendStateChange(state: Int) {
        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                Log.i("onCallStateChanged", "手机状态：空闲状态")
            }
            TelephonyManager.CALL_STATE_RINGING -> {
                Log.i("onCallStateChanged", "手机状态：来电话状态")
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                Log.i("onCallStateChanged", "手机状态：接电话状态")
            }
        }
        // 发送广播
        val intent = Intent()
        intent.action = "onCallStateChanged"
        intent.putExtra("call_state", state)
        // The Intent sets no component or package, so any receiver registered for this action
        // string receives it.
        sendBroadcast(intent)
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null means clients cannot bind; the service only works when started.
        return null
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private class MyCallStateListener(val onStateChange: (state: Int) -> Unit) :
        TelephonyCallback(), TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
            Log.i("onCallStateChanged", state.toString())
            // Logs before forwarding, so the log line always precedes the broadcast.
            onStateChange(state)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private class MyPhoneStateListener(val onStateChange: (state: Int) -> Unit) : PhoneStateListener() {
        @Deprecated("Deprecated in Java")
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            // The phone number argument is dropped; only the state reaches the broadcast.
            onStateChange(state)
            Log.i("onCallStateChanged", state.toString())
            super.onCallStateChanged(state, phoneNumber)
        }
    }


}
