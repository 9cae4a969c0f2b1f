/*
 * Handles broadcasts by looking up the telephony service for each non-null intent and logging its
 * current call state at error level; a null context throws at `!!`.
 */
package cn.dorvazo.chuxing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log

@Deprecated("改用动态注册方便处理event")
class PhoneStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        val telephonyManager = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        Log.e("PhoneStateReceiver", "${telephonyManager.callState}")
    }
}
