/*
 * Creates TelCallStateService with phone-state permission and checks that a call-state change on
 * the shadow TelephonyManager is sent out again as an onCallStateChanged broadcast carrying the
 * state.
 */
package cn.dorvazo.chuxing.service

import android.Manifest.permission.READ_PHONE_STATE
import android.os.Looper
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TelCallStateServiceTest {
    @Test
    fun eachCallStateChangeIsBroadcast() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        // Creating the service is enough; it is never started with a command.
        Robolectric.buildService(TelCallStateService::class.java).create()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
        // The call-state callback is delivered on the main looper, so it is idled before the
        // broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle()
        val sent = shadowOf(app).broadcastIntents.last()
        assertEquals("onCallStateChanged", sent.action)
        // The default of -1 is not a call state, so a missing extra fails the check instead of
        // matching.
        assertEquals(TelephonyManager.CALL_STATE_RINGING, sent.getIntExtra("call_state", -1))
    }
}
