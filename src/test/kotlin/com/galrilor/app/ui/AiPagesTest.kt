package com.galrilor.app.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.galrilor.app.MainActivity
import com.galrilor.app.account.Account
import com.galrilor.app.account.Plan
import com.galrilor.app.agent.AssistantUnlock
import com.galrilor.app.agent.Grants
import com.galrilor.app.crypto.TongsCrypto
import com.galrilor.app.pairing.PairingStore
import com.galrilor.app.policy.ActivityLog
import com.galrilor.app.policy.Rules
import com.galrilor.app.setup.SetupPrefs
import com.galrilor.app.signal.SignalRig
import com.galrilor.app.signal.TongsService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The AI Control pages, reached from the status screen of a signed-in phone set up for assistants. */
@RunWith(RobolectricTestRunner::class)
class AiPagesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var rig: SignalRig
    private val signedIn = object : ExternalResource() {
        override fun before() {
            SetupPrefs.setPurpose(app, SetupPrefs.Purpose.ASSISTANTS)
            SetupPrefs.setCompleted(app)
            Paywall.current.value = null
            rig = SignalRig()
            rig.startService()
            rig.relay.addPasswordUser(EMAIL, PASSWORD)
            runBlocking { Account.signInWithPassword(app, EMAIL, PASSWORD) }
            // Plan is given an empty JSON object before the activity starts.
            Plan.update(JSONObject())
        }
        override fun after() = rig.close()
    }
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * signedIn.before runs before the activity launches, and signedIn.after runs once the activity
     * rule has finished.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signedIn).around(rule)

    private val me get() = PairingStore.identity(app).deviceId

    /**
     * substring lets a wait match part of a longer line, such as an error sentence.
     */
    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        waitText(text)
        // Scrolling first makes rows below the fold clickable.
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun openAssistants() {
        click("Assistants")
        waitText("Connect an assistant")
    }

    /**
     * Returns the relay's connection id, which the second-Android test sends in grant-enable. The
     * !! fails if this phone has no account at the relay.
     */
    private fun offer(assistant: String = "Claude") = rig.relay.openConnection(rig.relay.accountOf(me)!!, assistant, "claude.ai")

    @Test fun assistantsTurnsAnOfferedConnectionOnThenOffThenDisconnectsIt() {
        offer()
        openAssistants()
        waitText("claude.ai · Off for this phone")
        click("Turn on")                                    // Assistants → Enable
        click("Turn on")                                    // the consent → Progress
        waitText("Claude is on for this phone")
        // single() also asserts that exactly one grant exists after the enable.
        val grant = Grants.list.value.single().id
        assertEquals("allowed", rig.relay.grantState(grant))
        // One Done leaves the progress page and the second returns to the Assistants list.
        click("Done"); click("Done")
        waitText("claude.ai · On for this phone")
        click("Turn off")
        waitText("claude.ai · Off for this phone")
        assertEquals("revoked", rig.relay.grantState(grant))
        click("Disconnect")
        // "Disconnect" appears both on the row and in the confirmation, so only the node inside
        // the dialog is clicked.
        rule.onNode(hasText("Disconnect") and hasAnyAncestor(isDialog())).performClick()
        waitText("None yet")
        assertTrue(Grants.connections.value.isEmpty())
    }

    @Test fun aTakenNameLeadsToRenameAndThenTheEnableGoesThrough() {
        offer()
        rule.waitUntil(10_000) { rig.relay.nameOf(me) != null }
        rig.iphone(rig.relay.nameOf(me)!!).signIn(EMAIL, PASSWORD)
        openAssistants()
        click("Turn on"); click("Turn on")
        waitText("Another phone on your account already has this phone's name", substring = true)
        click("Rename this phone")
        // The rename dialog's field is replaced with a new name; saving it lets the pending enable
        // go through.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Kitchen phone")
        rule.onNodeWithText("Save").performClick()
        waitText("Claude is on for this phone")
        assertEquals("Kitchen phone", rig.relay.nameOf(me))
    }

    @Test fun aSecondAndroidOnTheFreePlanOpensThePaywallUntilTheOtherPhoneTurnsTheAssistantOff() {
        val connection = offer()
        // Another Android phone of the account turns Claude on first, as a phone does through the relay.
        val other = rig.iphone("Other Android", platform = "android").apply { signIn(EMAIL, PASSWORD) }
        // The other phone follows the relay's grant handshake. It asks to enable the connection,
        // receives a grant-request with an id and a "box", signs the box under the "grant" label
        // with its identity key, and waits for grant-ok.
        other.send(JSONObject().put("type", "grant-enable").put("id", connection))
        val request = other.next("grant-request").body
        other.send(JSONObject().put("type", "grant-confirm").put("id", request.getString("id"))
            .put("sig", TongsCrypto.b64u(other.identity.sign("grant", TongsCrypto.fromB64u(request.getString("box"))))))
        other.next("grant-ok")
        openAssistants()
        click("Turn on"); click("Turn on")
        waitText("Tongs Free includes one Android")
        // The paywall is opened with the SecondAndroid reason naming the assistant, and no grant
        // is created on this phone.
        assertEquals(PaywallReason.SecondAndroid("Claude"), Paywall.current.value!!.reason)
        assertTrue(Grants.list.value.isEmpty())
        // Once the other phone has turned it off, this phone's Turn on goes through.
        other.send(JSONObject().put("type", "grant-revoke").put("id", request.getString("id")))
        rule.waitUntil(10_000) { rig.relay.grantState(request.getString("id")) == "revoked" }
        // Closing the paywall lands on a page showing "See Tongs Pro"; Back then returns to the
        // Assistants page for the retry.
        rule.onNodeWithContentDescription("Close").performClick()
        waitText("See Tongs Pro")
        rule.onNodeWithContentDescription("Back").performClick()
        click("Turn on")
        waitText("Claude is on for this phone")
    }

    @Test fun withoutTheServerTheEnableSaysOffline() {
        offer()
        openAssistants()
        waitText("claude.ai · Off for this phone")
        // With refusing on and the connection dropped, the service stays offline while the enable
        // is tried.
        rig.relay.refusing = true
        rig.relay.drop(me)
        // instance may be null; comparing with true covers both a missing service and a
        // disconnected one.
        rule.waitUntil(10_000) { TongsService.instance?.isConnected() != true }
        click("Turn on"); click("Turn on")
        waitText("Couldn't reach Tongs' server", substring = true)
        waitText("Try again")
    }

    @Test fun afterTheTrialAiControlIsPausedAndAnAssistantCantBeTurnedOn() {
        // The trial started with a first grant eight days ago, so it ended a day ago.
        rig.relay.startTrial(rig.relay.accountOf(me)!!, System.currentTimeMillis() - 8 * 86_400_000L)
        offer()
        openAssistants()
        waitText("AI Control is paused")
        click("Turn on")                                    // Assistants → Enable
        click("Turn on")                                    // the consent opens the paywall instead
        // With the trial over, the consent opens the paywall for TrialEnded and creates no grant.
        assertEquals(PaywallReason.TrialEnded, Paywall.current.value!!.reason)
        assertTrue(Grants.list.value.isEmpty())
    }

    @Test fun connectExplainsOpensTheLinkAndTurnsOnWhatWaits() {
        openAssistants()
        click("Claude")
        click("Open Claude")
        // The connection is offered only after the link is opened, as if it were set up in the
        // browser; "Turn on Claude" then leads to it.
        offer()
        // Drains every started activity until none is left and keeps the last ACTION_VIEW intent,
        // which is the link opened by "Open Claude".
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.last { it.action == Intent.ACTION_VIEW }
        assertEquals(Uri.parse("https://claude.ai/settings/connectors"), opened.data)
        click("Turn on Claude")
        waitText("Turn on")
    }

    @Test fun allowedAppsMarksInstalledAppsButNotFinanceApps() {
        rig.install("com.example.notes", "Notes")
        rig.install("com.example.mybank", "My Bank")
        openAssistants()
        click("Allowed apps")
        // One installed app is shown as a finance app that asks every time.
        waitText("Finance app · asks every time")
        rule.onNode(isToggleable() and hasContentDescription("Notes")).performClick()
        // Toggling Notes allows exactly its package and nothing else.
        assertEquals(setOf("com.example.notes"), Rules.allowed(app))
        // The finance app's toggle can't be turned on.
        rule.onNode(isToggleable() and hasContentDescription("My Bank")).assertIsNotEnabled()
        click("Full access")
        assertEquals(Rules.Mode.FULL_ACCESS, Rules.mode(app))
    }

    @Test fun activityShowsLoggedCallsAsTasksNewestFirst() {
        // The log's database an earlier test class opened (another app's data folder) is let go.
        ActivityLog::class.java.getDeclaredField("helper").apply { isAccessible = true }.set(null, null)
        rig.install("com.example.notes", "Notes")
        rig.install("com.example.maps", "Maps")
        ActivityLog.add(app, "Claude", "tap", "com.example.notes", "ok")
        ActivityLog.add(app, "Claude", "type_text", "com.example.notes", "ok")
        // The short pause gives the ChatGPT entry a later timestamp, so the newest-first order
        // can't tie.
        Thread.sleep(5)
        ActivityLog.add(app, "ChatGPT", "open_app", "com.example.maps", "ok")
        openAssistants()
        click("Activity")
        waitText("Claude · Notes")
        // Rows are found by the " · " separator and read as their joined text.
        val rows = rule.onAllNodesWithText(" · ", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        // Lines containing "action" are summary lines and are left out. The two Claude calls on
        // Notes form a single task row, listed after the newer ChatGPT row.
        assertEquals(listOf("ChatGPT · Maps", "Claude · Notes"), rows.filter { !it.contains("action") })
        waitText("2 actions", substring = true)
    }

    @Test fun unlockConfirmSavesAndForgetsThePin() {
        openAssistants()
        click("Unlock for assistants")
        // "12" is rejected as a PIN and "2580" is accepted.
        rule.onNode(hasSetTextAction()).performTextReplacement("12")
        click("Allow unlocking")
        waitText("That isn't a PIN this phone can use.")
        rule.onNode(hasSetTextAction()).performTextReplacement("2580")
        click("Allow unlocking")
        waitText("Unlocking is on")
        assertTrue(AssistantUnlock.enabled(app))
        click("Stop unlocking")
        waitText("Allow unlocking")
        assertFalse(AssistantUnlock.enabled(app))
    }

    private companion object {
        const val EMAIL = "sam@example.com"
        const val PASSWORD = "pw-1"
    }
}
