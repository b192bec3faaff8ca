/*
 * Drives the helper step of SetupScreen in Compose under Robolectric: with wireless debugging off,
 * starting the helper fails and the screen shows the error and a Try again button; after wireless
 * debugging is turned on, a tap on that button must mark the step done.
 */
package com.galrilor.app.daemon

import androidx.activity.ComponentActivity
import android.content.ComponentName
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.galrilor.app.adb.AtSettings
import com.galrilor.app.setup.SetupChecks
import com.galrilor.app.ui.SetupScreen
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.device.Adbd

@RunWith(RobolectricTestRunner::class)
class HelperStepTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The outer rule registers ComponentActivity with the package manager before the compose rule
     * launches it; RuleChain fixes that order.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test fun startsTheHelperAndTurnsDone_aFailureShowsTheRetry() {
        val context = compose.activity
        AtSettings.pair(context)
        // Wireless debugging is off: the first start fails.
        Adbd.wirelessDebugging(false)
        // Waits until no helper is left running, so the step begins from a dead helper.
        compose.waitUntil(2_000) { !TongsdClient.isAlive() }
        val steps = SetupChecks.steps(context, forIphone = false)
        val index = steps.indexOfFirst { it.id == "helper" }
        // Only the helper step is shown, picked by its index; the four no-op lambdas fill the
        // screen's remaining parameters.
        compose.setContent { SetupScreen(steps, index, {}, {}, {}, {}) }

        compose.waitUntil(20_000) {
            compose.onAllNodesWithText("Try again").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Couldn't start the helper. Make sure Wireless debugging is on and this phone is on Wi-Fi.")
            .assertExists()
        assertFalse(steps[index].done(context))

        Adbd.wirelessDebugging(true)
        compose.onNodeWithText("Try again").performClick()
        // Waits up to 20 s for the retry to bring the helper up.
        compose.waitUntil(20_000) { steps[index].done(context) }
    }
}
