package com.galrilor.app.signal

import com.galrilor.app.account.Account
import com.galrilor.app.pairing.DeviceName
import com.galrilor.app.signal.SignalRig.Companion.waitUntil
import com.galrilor.app.usage.Usage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSignalTest {
    private lateinit var rig: SignalRig

    @Before fun setUp() { rig = SignalRig() }
    @After fun tearDown() = rig.close()

    @Test fun renamingIsReportedAndATakenNameIsUndone() {
        rig.startService()
        rig.relay.addPasswordUser("sam@example.com", "pw-1")
        val iphone = rig.iphone("Sam's iPhone")
        iphone.signIn("sam@example.com", "pw-1")
        runBlocking { Account.signInWithPassword(rig.app, "sam@example.com", "pw-1") }
        // Both devices must belong to the same account, or "Sam's iPhone" would not count as taken
        // for this phone.
        assertEquals(rig.relay.accountOf(iphone.deviceId), rig.relay.accountOf(rig.me))
        // Signing in reports the name unasked; its "device-name-ok" (which names no request) must
        // land before a rename waits, or it answers that rename in place of the relay's own reply.
        Thread.sleep(1000)

        // As these assertions show, rename returns null on success and an error code string when
        // the relay refuses.
        assertNull(DeviceName.rename(rig.app, "Kitchen phone", signedIn = true))
        waitUntil("reported") { rig.relay.nameOf(rig.me) == "Kitchen phone" }
        Thread.sleep(500)
        assertEquals("name-taken", DeviceName.rename(rig.app, "Sam's iPhone", signedIn = true))
        assertEquals("undone here too", "Kitchen phone", DeviceName.current(rig.app))
        assertEquals("Kitchen phone", rig.relay.nameOf(rig.me))
    }

    @Test fun usageEventsReachPostV1Events() {
        Usage.record("pairing_started", mapOf("source" to "test"))
        // The relay records each post as a batch whose "events" array may hold several events, so
        // every batch and entry is scanned.
        waitUntil("events posted", timeoutMs = 30_000) {
            rig.relay.events.any { batch ->
                val events = batch.getJSONArray("events")
                (0 until events.length()).any { events.getJSONObject(it).getString("event") == "pairing_started" }
            }
        }
        // The platform is checked only on the last batch received.
        assertEquals("android", rig.relay.events.last().getString("platform"))
    }
}
