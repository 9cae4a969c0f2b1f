/*
 * Sends a phone-state broadcast while the shadow TelephonyManager reports off-hook, and checks
 * that the receiver logs the call state as its number.
 */
package cn.dorvazo.chuxing

import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PhoneStateReceiverTest {
    @Test
    fun phoneStateBroadcastLogsTheCallState() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        // Broadcast delivery runs on the main looper, so it is idled before the log is read.
        shadowOf(Looper.getMainLooper()).idle()
        // CALL_STATE_OFFHOOK is 2, so exactly one message, "2", is logged under this tag.
        assertEquals(listOf("2"), ShadowLog.getLogsForTag("PhoneStateReceiver").map { it.msg })
    }
}
