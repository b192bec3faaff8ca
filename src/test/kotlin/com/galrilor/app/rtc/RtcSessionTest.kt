package com.galrilor.app.rtc

import com.galrilor.app.pairing.PairedPeer
import com.galrilor.app.pairing.PairingSession
import com.galrilor.app.signal.SignalRig
import com.galrilor.app.signal.SignalRig.Companion.waitUntil
import com.galrilor.app.signal.TongsService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RtcSessionTest {
    private val rig = SignalRig()

    @After fun tearDown() = rig.close()

    /** The paired iPhone asks for the screen: connecting, then the engine can't start here, so idle and told why. */
    @Test fun requestFromPairedIphoneConnectsThenEndsWhenTheEngineCannotStart() {
        rig.startService()
        val iphone = rig.iphone()
        val paired = LinkedBlockingQueue<PairedPeer>()
        val listener: (PairedPeer) -> Unit = { paired.add(it) }
        PairingSession.addListener(listener)
        val link = PairingSession.start(rig.app, TongsService.serverUrl(rig.app))
        // The link can only be scanned once the relay reports an owner for the offered room, so
        // pairing waits for that first.
        waitUntil("room open") { rig.relay.roomOwner(PairingSession.currentRoom()!!) != null }
        iphone.pair(link)
        // poll returns null after five seconds without a pairing, and the !! turns that into a
        // test failure.
        paired.poll(5, TimeUnit.SECONDS)!!
        // The listener is removed so later pairings in the same process don't keep adding to this
        // queue.
        PairingSession.removeListener(listener)

        // Hold the session thread so the connecting phase can be seen.
        val hold = CountDownLatch(1)
        // The task blocks on the latch until countDown below, so the latch must be released before
        // the test ends.
        RtcHost.get(rig.app).executor.execute { hold.await() }
        iphone.sendSealed("rtc-request", JSONObject().put("max_size", 1280))
        waitUntil("connecting") { RemoteState.phase == RemoteState.Phase.CONNECTING }
        assertEquals(iphone.name, RemoteState.controller)
        // Releasing the latch lets the session go on; the engine can't start in this environment,
        // which produces the "engine" end reason.
        hold.countDown()

        assertEquals("engine", iphone.next("rtc-end").body.getString("reason"))
        waitUntil("idle") { RemoteState.phase == RemoteState.Phase.IDLE }
    }
}
