package com.galrilor.app.signal

import android.content.Intent
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.galrilor.app.signal.SignalRig.Companion.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TongsServiceTest {
    private lateinit var rig: SignalRig

    @Before fun setUp() { rig = SignalRig() }
    @After fun tearDown() = rig.close()

    /**
     * Moves Robolectric's clock forward by ms while running the main-looper tasks that fall due.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun connectsAuthenticatesAndReconnectsAfterTheRelayDropsIt() {
        val service = rig.startService()
        assertTrue("auth with the device key accepted", rig.relay.online(rig.me))
        assertEquals(2, service.serverProto())
        assertEquals("runs in the foreground", com.galrilor.app.R.drawable.ic_stat_tongs,
            shadowOf(service).lastForegroundNotification.smallIcon.resId)

        rig.relay.drop(rig.me)
        waitUntil("drop seen") { !service.isConnected() }
        SignalRig.waitArmed("tongs-signal")
        advance(1_000)
        waitUntil("reconnected") { service.isConnected() && rig.relay.online(rig.me) }
    }

    @Test fun aWakeMessageReconnectsAtOnce() {
        val service = rig.startService()
        // TongsApplication set Firebase up from the build's options.
        assertEquals(com.galrilor.app.BuildConfig.FIREBASE_PROJECT_ID, FirebaseApp.getInstance().options.projectId)
        // WakeService is built directly; onNewToken must carry the token to the relay for this
        // phone.
        val wake = Robolectric.buildService(WakeService::class.java).create().get()
        wake.onNewToken("token-1")
        waitUntil("token at the relay") { rig.relay.pushToken(rig.me) == "token-1" }

        // With refusing on during the drop, the service can't reconnect by itself before the wake
        // arrives.
        rig.relay.refusing = true
        rig.relay.drop(rig.me)
        waitUntil("drop seen") { !service.isConnected() }
        rig.relay.refusing = false
        // The relay wakes the phone (FCM) when something waits for it; the backoff retry is not due.
        rig.relay.onWake = { _, _ ->
            wake.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "wake"))
        }
        // An assistant's call while the phone is away: held, the phone woken, the call answered.
        val result = rig.relay.callTool("g-none", "status")
        // "g-none" has no grant, so the answer is an error; what matters is that the call got an
        // answer and the service is connected again without the clock being moved.
        assertEquals("not_authorized", result.getString("error"))
        assertTrue(service.isConnected())
    }

    @Test fun backoffDoublesFromOneSecondAndResetsOnReady() {
        val service = rig.startService()
        rig.relay.refusing = true
        val before = rig.relay.attempts.get()
        rig.relay.drop(rig.me)
        waitUntil("drop seen") { !service.isConnected() }
        // Step n expects no new attempt one millisecond before its delay and exactly one new
        // attempt at the delay. For example, with n=1 and delay 2000: after 1999 ms the count is
        // still before+1, and after one more ms it reaches before+2.
        for ((n, delay) in listOf(1_000L, 2_000L, 4_000L).withIndex()) {
            SignalRig.waitArmed("tongs-signal")
            advance(delay - 1)
            // The real-time pause gives a wrongly early retry the chance to show up before the
            // count is checked.
            Thread.sleep(100)
            assertEquals("no retry before ${delay}ms", before + n, rig.relay.attempts.get())
            advance(1)
            waitUntil("retry after ${delay}ms") { rig.relay.attempts.get() == before + n + 1 }
        }
        rig.relay.refusing = false
        SignalRig.waitArmed("tongs-signal")
        // 8 000 ms is the step after 4 000, so the fourth retry succeeds now that refusal is off.
        advance(8_000)
        waitUntil("connected") { service.isConnected() }
        // Ready reset the backoff: the next drop is retried after one second again.
        val again = rig.relay.attempts.get()
        rig.relay.drop(rig.me)
        waitUntil("drop seen") { !service.isConnected() }
        SignalRig.waitArmed("tongs-signal")
        // A single second is enough after the reset; without the reset this retry would not come
        // until 16 seconds.
        advance(1_000)
        waitUntil("retry after 1s") { rig.relay.attempts.get() == again + 1 }
    }
}
