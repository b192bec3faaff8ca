package com.galrilor.app.signal

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import com.galrilor.app.notify.TongsNotificationListener
import com.galrilor.app.pairing.DeviceName
import com.galrilor.app.pairing.IphoneRemoval
import com.galrilor.app.pairing.PairedPeer
import com.galrilor.app.pairing.PairingSession
import com.galrilor.app.pairing.PairingStore
import com.galrilor.app.signal.SignalRig.Companion.waitUntil
import com.galrilor.stubs.iphone.IphoneStandIn
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IphoneJobsTest {
    private lateinit var rig: SignalRig
    private lateinit var service: TongsService

    @Before fun setUp() {
        rig = SignalRig()
        // The service is started before every test, so each test begins connected to the relay.
        service = rig.startService()
    }

    @After fun tearDown() = rig.close()

    /** What the pairing screen does: start an offer, show the link; the iPhone scans it. */
    private fun pair(iphone: IphoneStandIn): Pair<String, String> {
        // The listener is registered before the offer starts so a pairing that finishes quickly is
        // not missed. The finally block removes it even when a wait fails. The returned pair is
        // the iPhone's displayed code and this phone's checkCodeDisplay, so a test can compare the
        // two safety codes.
        val seen = LinkedBlockingQueue<PairedPeer>()
        val listener: (PairedPeer) -> Unit = { seen.add(it) }
        PairingSession.addListener(listener)
        try {
            val link = PairingSession.start(rig.app, TongsService.serverUrl(rig.app))
            waitUntil("room open") { rig.relay.roomOwner(PairingSession.currentRoom()!!) != null }
            val iphoneCode = iphone.pair(link)
            val peer = seen.poll(5, TimeUnit.SECONDS)!!
            return iphoneCode to PairingStore.sessionKeys(rig.app, peer).checkCodeDisplay
        } finally {
            PairingSession.removeListener(listener)
        }
    }

    /**
     * refusing makes the relay reject new connections, and drop cuts the live one. waitArmed then
     * confirms that the "tongs-signal" thread has scheduled its retry. refuseWhile runs during
     * that offline window. After refusal is lifted, the clock moves one second so the scheduled
     * retry runs.
     */
    private fun reconnect(refuseWhile: () -> Unit = {}) {
        rig.relay.refusing = true
        rig.relay.drop(rig.me)
        waitUntil("offline") { !service.isConnected() }
        SignalRig.waitArmed("tongs-signal")
        refuseWhile()
        rig.relay.refusing = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil("back") { service.isConnected() }
    }

    private fun post(id: Int, title: String, text: String) {
        // The notification id is also the PendingIntent request code, so posts with different ids
        // get separate reply intents.
        val reply = PendingIntent.getBroadcast(rig.app, id, Intent("com.example.chat.REPLY"), PendingIntent.FLAG_MUTABLE)
        // The Reply action carries a RemoteInput keyed "reply_text", which the reply test later
        // reads back from the broadcast intent.
        val n = Notification.Builder(rig.app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(title).setContentText(text)
            .addAction(Notification.Action.Builder(null, "Reply", reply)
                .addRemoteInput(RemoteInput.Builder("reply_text").setLabel("Reply").build()).build())
            .build()
        val sbn = StatusBarNotification("com.example.chat", "com.example.chat", id, null, 10_123, 0, n,
            Process.myUserHandle(), null, System.currentTimeMillis())
        // The notification goes straight to a freshly created TongsNotificationListener, as if the
        // system had posted it.
        Robolectric.buildService(TongsNotificationListener::class.java).create().get().onNotificationPosted(sbn)
    }

    @Test fun aSecondPairingDisplacesTheFirst() {
        val first = rig.iphone("First iPhone")
        pair(first)
        val second = rig.iphone("Second iPhone")
        val (code, phoneCode) = pair(second)
        assertEquals(code, phoneCode)
        // After the second pairing, the store holds only the second iPhone's id.
        assertEquals("MAX_CONTROLLERS keeps the newest", listOf(second.deviceId), PairingStore.peers(rig.app).map { it.deviceId })
        // The displaced iPhone receives a "displaced" message sent from this phone's device id.
        assertEquals("the relay tells the displaced iPhone", rig.me, first.next("displaced").from)
    }

    @Test fun aPostedNotificationReachesTheIphoneSealedWithItsIconQueuedWhileOffline() {
        val iphone = rig.iphone()
        pair(iphone)
        // Registers com.example.chat with a red icon so the forwarded push can include an icon
        // blob.
        rig.app.packageManager.let { pm ->
            shadowOf(pm).installPackage(PackageInfo().apply {
                packageName = "com.example.chat"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.chat" }
            })
            shadowOf(pm).setApplicationIcon("com.example.chat", ColorDrawable(Color.RED))
        }
        post(1, "Ana", "Dinner at 8?")
        // In the push body, "t" is the title, "b" is the text, "r" says whether a reply is
        // offered, and "i" names the stored icon blob.
        val push = iphone.next("push").body
        assertEquals("Ana", push.getString("t"))
        assertEquals("Dinner at 8?", push.getString("b"))
        assertTrue("reply offered", push.getBoolean("r"))
        assertTrue("icon stored as a sealed blob", iphone.blob(push.getString("i")).isNotEmpty())

        // Offline: the push waits in the queue and goes out once the relay is ready again.
        reconnect { post(2, "Ben", "Running late") }
        assertEquals("Ben", iphone.next("push").body.getString("t"))
    }

    @Test fun aReplyFromTheIphoneGoesThroughTheReplyActionAndIsAnswered() {
        val iphone = rig.iphone()
        pair(iphone)
        post(3, "Ana", "Dinner at 8?")
        // The push's "k" value identifies the notification that the reply targets.
        val key = iphone.next("push").body.getString("k")
        // reply returns the request id that the "reply-result" answer must echo.
        val id = iphone.reply(key, "On my way")
        val result = iphone.next("reply-result").body
        assertEquals(id, result.getString("id"))
        assertTrue(result.getBoolean("ok"))
        // The reply is delivered by broadcasting the action's PendingIntent; the latest broadcast
        // with the REPLY action carries the typed text.
        val sent = shadowOf(rig.app).broadcastIntents.last { it.action == "com.example.chat.REPLY" }
        assertEquals("On my way", RemoteInput.getResultsFromIntent(sent)!!.getCharSequence("reply_text"))
    }

    @Test fun statusReachesTheIphoneOnReadyAndOnChange() {
        val iphone = rig.iphone()
        pair(iphone)
        // The status sent right after pairing is consumed, so the next read is the one sent when
        // the connection becomes ready again.
        iphone.next("status")
        reconnect()
        val onReady = iphone.next("status").body
        // The 80 comes from SignalRig's sticky battery broadcast (level 80 of scale 100). That
        // broadcast is discharging, which gives "c" false.
        assertEquals(80, onReady.getInt("b"))
        assertFalse(onReady.getBoolean("c"))
        // A rename alone, while not signed in, sends a fresh status whose "n" is the new name.
        DeviceName.rename(rig.app, "Kitchen phone", signedIn = false)
        assertEquals("Kitchen phone", iphone.next("status").body.getString("n"))
        // An explicit status request from the iPhone is answered with the current name as well.
        iphone.requestStatus()
        assertEquals("Kitchen phone", iphone.next("status").body.getString("n"))
    }

    @Test fun theIphoneRemovingThisPhoneShowsTheNotice() {
        val iphone = rig.iphone("Zoe's iPhone")
        pair(iphone)
        DeviceName.rename(rig.app, "Zoe's Pixel 8", signedIn = false)
        val manager = shadowOf(rig.app.getSystemService(NotificationManager::class.java))
        // A device that isn't paired can't remove this phone.
        service.onMessage(org.json.JSONObject().put("type", "unpaired").put("from", "stranger"))
        assertEquals(1, PairingStore.peers(rig.app).size)
        assertTrue(manager.allNotifications.none { it.extras.getString(Notification.EXTRA_TITLE) == "No iPhone paired" })

        iphone.unpair()
        waitUntil("notice") { manager.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "No iPhone paired" } }
        assertEquals(emptyList<PairedPeer>(), PairingStore.peers(rig.app))
        // IphoneRemoval keeps the name this phone had when the iPhone removed it.
        assertEquals("the line names this phone", "Zoe's Pixel 8", IphoneRemoval.get(rig.app)!!.name)
    }
}
