package com.galrilor.app.signal

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.galrilor.app.MainActivity
import com.galrilor.app.pairing.PairingSession
import com.galrilor.app.pairing.PairingStore
import com.galrilor.app.setup.SetupPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var rig: SignalRig

    @Before fun setUp() { rig = SignalRig() }
    @After fun tearDown() = rig.close()

    @Test fun theSetupStepPairsFromItsQrLinkAndBothShowTheSameSafetyCode() {
        SetupPrefs.setPurpose(rig.app, SetupPrefs.Purpose.IPHONE)
        // Each listed key is confirmed so setup passes over those steps; recreate makes the
        // activity read the updated prefs.
        listOf("battery", "wifi", "developer", "wireless", "pair-code", "helper", "skip.notifications")
            .forEach { SetupPrefs.confirm(rig.app, it) }
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Scan this with your iPhone").assertExists()
        // The step started TongsService and an offer; Android creates the service.
        rig.startService()
        // The wait covers both the room not being created yet (null) and the relay not having an
        // owner for it.
        compose.waitUntil(10_000) { PairingSession.currentRoom()?.let { rig.relay.roomOwner(it) } != null }
        val iphone = rig.iphone("Sam's iPhone")
        val code = iphone.pair(PairingSession.currentLink()!!)
        // pair returns the code shown on the iPhone; the same text appearing on this screen means
        // both sides show one safety code.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(code).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("Sam's iPhone"), PairingStore.peers(rig.app).map { it.name })
    }
}
