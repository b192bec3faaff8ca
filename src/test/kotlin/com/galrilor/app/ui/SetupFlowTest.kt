/*
 * Drives MainActivity's setup screens through their visible text, under Robolectric with Compose
 * test rules. Some tests start on the first-run purpose screen; others write SetupPrefs directly
 * through setUpTo and recreate the activity, so they open partway through the checklist. Each test
 * then clicks and checks both the text shown and what SetupPrefs saved.
 */
package com.galrilor.app.ui

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galrilor.app.MainActivity
import com.galrilor.app.setup.SetupPrefs
import com.galrilor.app.setup.SetupPrefs.Purpose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The setup jobs on MainActivity's screen.
@RunWith(RobolectricTestRunner::class)
class SetupFlowTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter rather than a stored val because the class is constructed before the rule
     * launches the activity, so reading compose.activity at that point would be too early.
     */
    private val app get() = compose.activity.application

    private fun text(s: String) = compose.onNodeWithText(s)

    /** Setup as far as [before], with every earlier step confirmed; the activity starts again. */
    private fun setUpTo(purpose: Purpose, vararg before: String) {
        SetupPrefs.setPurpose(app, purpose)
        before.forEach { SetupPrefs.confirm(app, it) }
        // The prefs are written before the recreate so that the new activity builds its screen
        // from them, not from the state it started with.
        compose.activityRule.scenario.recreate()
    }

    /**
     * This relies on Robolectric giving each test fresh app data, so no purpose is saved yet.
     */
    @Test fun firstRunShowsThePurposeScreen() {
        text("What should this phone do?").assertExists()
    }

    @Test fun thePurposeChosenStartsItsChecklist() {
        // The "AI Control" choice is saved as Purpose.BOTH, as the assertion below checks, and its
        // checklist opens on the battery step.
        text("AI Control").performClick()
        text("Continue").performClick()
        assertEquals(Purpose.BOTH, SetupPrefs.purpose(app))
        text("Set battery to Unrestricted").assertExists()
        text("Part 1 of 3 · Step 1 of 1").assertExists()
    }

    @Test fun notNowSkipsTheConsent() {
        // All six common steps are confirmed, so the IPHONE checklist stops at its notifications
        // consent.
        setUpTo(Purpose.IPHONE, "battery", "wifi", "developer", "wireless", "pair-code", "helper")
        text("Send this phone's notifications to your iPhone?").assertExists()
        text("What Tongs reads").assertExists()
        text("Not now").performClick()
        // "Not now" confirms "skip.notifications" rather than "notifications", and the checklist
        // moves on to pairing the iPhone.
        text("Scan this with your iPhone").assertExists()
        assertTrue(SetupPrefs.confirmed(app, "skip.notifications"))
    }

    @Test fun finishLaterShowsTheStatusUntilSetupResumes() {
        setUpTo(Purpose.IPHONE)
        // "Finish later" only sets the deferred flag; "Finish setup" clears the way back to the
        // first unconfirmed step, which is battery.
        text("Finish later").performClick()
        assertTrue(SetupPrefs.deferred(app))
        text("Setup isn't finished").assertExists()
        text("Finish setup").performClick()
        text("Set battery to Unrestricted").assertExists()
    }

    @Test fun backFromSetupChangesThePurpose() {
        setUpTo(Purpose.IPHONE)
        // OnBackPressedDispatcher must be called on the main thread, hence runOnUiThread; going
        // back leaves the checklist for the purpose screen.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        text("AI Control").performClick()
        text("Continue").performClick()
        assertEquals(Purpose.BOTH, SetupPrefs.purpose(app))
        text("Set battery to Unrestricted").assertExists()
    }
}
