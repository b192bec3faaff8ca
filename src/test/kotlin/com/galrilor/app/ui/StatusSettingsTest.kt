/*
 * Runs MainActivity past setup, with the purpose set and setup marked completed, to test the
 * status screen and the settings sheet. The tests arrange device settings, counters, logs or a
 * signed-in account before setUp recreates the activity. They then click through the screen and
 * check the shown text and the intents that Robolectric recorded. One test turns wireless
 * debugging off in Adbd, and the @After hook turns it back on after every test.
 */
package com.galrilor.app.ui

import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.galrilor.app.HealthLog
import com.galrilor.app.MainActivity
import com.galrilor.app.Status
import com.galrilor.app.account.Account
import com.galrilor.app.adb.AtSettings
import com.galrilor.app.notify.DailyCount
import com.galrilor.app.setup.SetupPrefs
import com.galrilor.app.signal.SignalRig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.device.Adbd

// The status screen and the settings sheet, on MainActivity's screen, once setup is done.
@RunWith(RobolectricTestRunner::class)
class StatusSettingsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.application

    private fun text(s: String) = compose.onNodeWithText(s)

    /**
     * This runs after every test because statusShowsTheModelAndFixesWhatNoLongerHolds leaves
     * wireless debugging off in Adbd.
     */
    @After fun wirelessDebuggingBackOn() = Adbd.wirelessDebugging(true)

    private fun setUp(purpose: SetupPrefs.Purpose = SetupPrefs.Purpose.IPHONE) {
        SetupPrefs.setPurpose(app, purpose)
        // Marking setup completed skips the checklist, so the recreated activity opens on the
        // status screen.
        SetupPrefs.setCompleted(app)
        compose.activityRule.scenario.recreate()
    }

    /**
     * Robolectric hands out recorded intents in order and removes each one it returns, so every
     * call here must match exactly one click that starts an activity.
     */
    private fun started(): Intent = shadowOf(compose.activity).nextStartedActivity

    private fun openSettings(row: String) {
        compose.onNodeWithContentDescription("Settings").performClick()
        // The row is scrolled into view first because it may sit below the visible part of the
        // sheet.
        text(row).performScrollTo().performClick()
    }

    @Test fun statusShowsTheModelAndFixesWhatNoLongerHolds() {
        // Off in adbd too: no helper left running by an earlier test, and none started on resume.
        AtSettings.turnOffWirelessDebugging(app)
        repeat(2) { DailyCount.increment(app) }
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        Settings.Global.putInt(app.contentResolver, "development_settings_enabled", 1)
        // Battery and developer options pass while wireless debugging is off, so the status screen
        // names that problem and offers Developer options as its fix.
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 0)
        setUp()
        text("Notifications sent today").assertExists()
        text("2").assertExists()
        text("Not paired").assertExists()
        text("Wireless debugging is off").assertExists()
        text("Open Developer options").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started().action)

        // Wireless debugging back on and paired: the helper is what's left, and its fix revisits its step.
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 1)
        Status.setPaired(app, true)
        // The compose clock is moved on 2,500 ms before the new row is looked for; the test relies
        // on the status catching up with the changed setting and pairing within that time.
        compose.mainClock.advanceTimeBy(2_500)
        text("Start the helper").performClick()
        text("Start the Tongs helper").assertExists()
    }

    @Test fun settingsRowsOpenTheirPagesAndLinks() {
        // The event is logged before the activity is built, so the Diagnostics page lists it; the
        // substring match finds it inside a longer line.
        HealthLog.event("test", "relay reconnected")
        setUp()
        openSettings("Contact support")
        assertEquals("mailto:${Support.EMAIL}", started().data.toString())
        text("Privacy policy").performScrollTo().performClick()
        assertEquals(Support.PRIVACY, started().data.toString())
        // Matching both the text and a click action narrows the search to the clickable row.
        compose.onNode(hasText("Paired iPhone") and hasClickAction()).performScrollTo().performClick()
        text("Pair Another iPhone").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        openSettings("Diagnostics")
        // Nothing in this test connects, so Diagnostics reports "Not connected".
        text("Not connected").assertExists()
        compose.onNodeWithText("relay reconnected", substring = true).assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        openSettings("What this phone does")
        // This settings row leads back to the first-run purpose choice.
        text("What should this phone do?").assertExists()
    }

    @Test fun renameToANameTakenOnTheAccountShowsTheError() {
        val rig = SignalRig()
        try {
            rig.startService()
            rig.relay.addPasswordUser("sam@example.com", "pw-1")
            // The iPhone and then this phone sign in to the same account, and the iPhone is
            // already called "Kitchen", so renaming this phone to "Kitchen" clashes.
            rig.iphone("Kitchen").signIn("sam@example.com", "pw-1")
            runBlocking { Account.signInWithPassword(app, "sam@example.com", "pw-1") }
            // The name reported on sign-in gets an ok naming no request: let it land before the rename waits.
            Thread.sleep(1000)
            setUp()
            openSettings("Name")
            compose.onNode(hasSetTextAction()).performTextReplacement("Kitchen")
            text("Save").performClick()
            val error = "Another phone on your account is already called that. Pick a different name."
            // The server's answer arrives asynchronously, so the test polls for up to 10 s instead
            // of asserting at once, which would fail before the answer lands.
            compose.waitUntil(10_000) { compose.onAllNodesWithText(error).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // Signing out and closing the rig in finally, even when the test fails, keeps later
            // tests from finding an account or a service left running.
            runBlocking { Account.signOut() }
            rig.close()
        }
    }
}
