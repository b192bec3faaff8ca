/*
 * Calls setupScreen directly, with no activity, to pin down which Screen follows from the step
 * list, the checks and SetupPrefs. walk stands in for a user pressing Done on every step and
 * records the order of the step ids. The other tests set single conditions and check the screen
 * each one produces. These conditions are a check that passes, a confirmed "skip." key, a
 * revisited step id and the deferred flag.
 */
package com.galrilor.app.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galrilor.app.account.Account
import com.galrilor.app.adb.AtSettings
import com.galrilor.app.setup.SetupChecks
import com.galrilor.app.setup.SetupPrefs
import com.galrilor.app.setup.SetupPrefs.Purpose
import com.galrilor.app.setupScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.PowerManager

// Which screen MainScreen shows, as the checks and SetupPrefs change.
@RunWith(RobolectricTestRunner::class)
class SetupRulesTest {
    /**
     * The application is taken straight from ApplicationProvider because no activity is started
     * here.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Confirms each step shown by hand (as a MANUAL step's Done does) and lists the order. */
    private fun walk(purpose: Purpose): List<String> {
        SetupPrefs.setPurpose(app, purpose)
        // The third argument is true for ASSISTANTS and BOTH and false for IPHONE.
        val steps = SetupChecks.steps(app, SetupPrefs.forIphone(app), purpose != Purpose.IPHONE)
        // One test calls walk three times, so confirmations left by an earlier walk are cleared
        // here; otherwise they would hide steps.
        steps.forEach { SetupPrefs.unconfirm(app, it.id) }
        val shown = mutableListOf<String>()
        while (true) {
            // null means no step is being revisited. The loop ends at the first screen that is not
            // Setup, and each pass confirms the step shown so that the next call moves on.
            val screen = setupScreen(app, steps, null) as? Screen.Setup ?: break
            shown += steps[screen.index].id
            SetupPrefs.confirm(app, steps[screen.index].id)
        }
        // Walking every step to its end must leave setup marked completed.
        assertTrue(SetupPrefs.completed(app))
        return shown
    }

    @Test fun eachPurposeGivesItsChecklistInOrder() {
        // No helper left running and no account left signed in by an earlier test class.
        AtSettings.restartWirelessDebugging(app)
        Account.onMessage(JSONObject().put("type", "account").put("account", JSONObject.NULL))
        val common = listOf("battery", "wifi", "developer", "wireless", "pair-code", "helper")
        // All three purposes share the six common steps. IPHONE adds notifications and
        // pair-iphone, ASSISTANTS adds sign-in, and BOTH adds all three in that order.
        assertEquals(common + listOf("notifications", "pair-iphone"), walk(Purpose.IPHONE))
        assertEquals(common + "sign-in", walk(Purpose.ASSISTANTS))
        assertEquals(common + listOf("notifications", "pair-iphone", "sign-in"), walk(Purpose.BOTH))
    }

    @Test fun theFirstStepNotDoneShows() {
        // With no purpose saved and no steps, the purpose screen is chosen.
        assertEquals(Screen.Purpose, setupScreen(app, emptyList(), null))
        SetupPrefs.setPurpose(app, Purpose.IPHONE)
        val steps = SetupChecks.steps(app, true)
        assertEquals(Screen.Setup(0), setupScreen(app, steps, null))
        // A check that passes, a confirmed skip, and a step revisited whatever its check says.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Once the battery check passes, wifi shows without battery ever being confirmed.
        assertEquals("wifi", steps[(setupScreen(app, steps, null) as Screen.Setup).index].id)
        // Confirming the "skip." key for wifi counts as done, so developer comes next.
        SetupPrefs.confirm(app, "skip.wifi")
        assertEquals("developer", steps[(setupScreen(app, steps, null) as Screen.Setup).index].id)
        // Naming "battery" as the revisited step returns index 0 even though its check now passes.
        assertEquals(Screen.Setup(0), setupScreen(app, steps, "battery"))
    }

    @Test fun finishLaterDefersUntilThePurposeChanges() {
        SetupPrefs.setPurpose(app, Purpose.IPHONE)
        val steps = SetupChecks.steps(app, true)
        SetupPrefs.setDeferred(app, true)
        // Deferring shows Status but does not mark setup completed.
        assertEquals(Screen.Status, setupScreen(app, steps, null))
        assertFalse(SetupPrefs.completed(app))
        SetupPrefs.setPurpose(app, Purpose.BOTH)
        // Changing the purpose ends the deferral, so the new checklist opens at its first step.
        assertEquals(Screen.Setup(0), setupScreen(app, SetupChecks.steps(app, true, true), null))
    }
}
