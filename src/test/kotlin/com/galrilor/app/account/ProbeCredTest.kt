package com.galrilor.app.account

import android.app.Activity
import com.galrilor.app.signal.SignalRig
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeCredTest {
    @Test fun probe() {
        val rig = SignalRig(); rig.startService()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val r = runCatching { runBlocking { withTimeout(5000) { Account.signInWithGoogle(activity, link = false) } } }
        println("PROBE: " + r + " svc=" + activity.getSystemService("credential"))
        rig.close()
    }
}
