package com.galrilor.app.ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.android.billingclient.api.PlayStore
import com.galrilor.app.MainActivity
import com.galrilor.app.account.Account
import com.galrilor.app.billing.PlayBilling
import com.galrilor.app.billing.PlayBillingTest
import com.galrilor.app.pairing.PairingSession
import com.galrilor.app.pairing.PairingStore
import com.galrilor.app.setup.SetupPrefs
import com.galrilor.app.signal.SignalRig
import com.galrilor.app.signal.TongsService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager
import standin.google.GoogleAccount

// The account page and the paywall, opened as the app opens them, against the relay, Google
// sign-in and billing stand-ins.
@RunWith(RobolectricTestRunner::class)
class AccountPaywallTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var rig: SignalRig
    /**
     * The application comes from the running activity, which the compose rule has launched by the
     * time setUp runs.
     */
    private val app get() = compose.activity.application

    @Before fun setUp() {
        // Marks the credential service as unavailable to the app under test.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        GoogleAccount.dismisses = false
        PlayStore.purchases.clear(); PlayStore.payment = null
        rig = SignalRig()
        rig.startService()
        // Signs out after the service start so every test begins on the signed-out account page.
        runBlocking { Account.signOut() }
        rig.relay.addPasswordUser("sam@example.com", "pw-1")
        SetupPrefs.setPurpose(app, SetupPrefs.Purpose.ASSISTANTS)
        SetupPrefs.setCompleted(app)
        // Recreating the activity makes it read the setup prefs just written.
        compose.activityRule.scenario.recreate()
    }

    @After fun tearDown() {
        // Paywall.current is static, so it is cleared to keep one test's paywall from showing in
        // the next.
        Paywall.current.value = null
        runBlocking { Account.signOut() }
        rig.close()
    }

    private fun text(s: String) = compose.onNodeWithText(s)

    /**
     * Counting matching nodes, instead of using onNodeWithText, lets the wait pass when the text
     * is missing at first or matches more than one node.
     */
    private fun waitFor(s: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }

    private fun openAccount() {
        MainActivity.openAccount.value = true
        waitFor("Account")
    }

    @Test fun signsInWithGoogleAndEmailSignsOutAndDeletes() {
        openAccount()
        text("Continue with Google").performClick()
        waitFor(GoogleAccount.onPhone.email)
        // The relay tells the new plan at once: the trial, not the signed-out plan.
        waitFor("7 days, starting when you connect an assistant.")
        text("Sign out").performScrollTo().performClick()
        waitFor("Sign in with email")
        text("Sign in with email").performClick()
        // The form's first text field is the email and the second is the password.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("sam@example.com")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("pw-1")
        text("Sign in").performClick()
        waitFor("Sign out")
        text("sam@example.com").assertExists()
        text("Delete account").performScrollTo().performClick()
        text("Delete this account?").assertExists()
        // Confirms the deletion in the dialog opened by "Delete account".
        text("Delete").performClick()
        waitFor("Continue with Google")
    }

    @Test fun joinsTheIphonesAccountAndLeavesIt() {
        val iphone = rig.iphone("Sam's iPhone")
        iphone.signIn("sam@example.com", "pw-1")
        val link = PairingSession.start(app, TongsService.serverUrl(app))
        SignalRig.waitUntil("room open") { rig.relay.roomOwner(PairingSession.currentRoom()!!) != null }
        iphone.pair(link)
        // Waits for the store instead of a listener, because the account page needs the peer
        // before it can offer the iPhone's account.
        SignalRig.waitUntil("paired") { PairingStore.peers(app).isNotEmpty() }
        // The relay offers the iPhone's account as soon as they are paired.
        openAccount()
        text("Use the account on Sam's iPhone").performClick()
        waitFor("Account on Sam's iPhone")
        text("Leave account").performScrollTo().performClick()
        text("Leave").performClick()
        waitFor("Use the account on Sam's iPhone")
    }

    @Test fun paywallListsTheOffersAndAnswersUnpaid() {
        PlayBillingTest.startBilling()
        runBlocking { Account.signInWithPassword(app, "sam@example.com", "pw-1") }
        openAccount()
        waitFor("See Tongs Pro")
        text("See Tongs Pro").performScrollTo().performClick()
        waitFor("Yearly")
        text("Monthly").assertExists()
        text("Continue").performClick()
        // No payment was set in setUp, so Continue ends with the failed-purchase message.
        waitFor("The purchase didn't go through. You weren't charged.")
        text("Restore").performClick()
        waitFor(PlayBilling.NOT_FOUND)
    }
}
