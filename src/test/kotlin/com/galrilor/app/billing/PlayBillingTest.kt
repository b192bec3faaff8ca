package com.galrilor.app.billing

import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.galrilor.app.account.Account
import com.galrilor.app.account.Plan
import com.galrilor.app.signal.SignalRig
import com.galrilor.app.signal.SignalRig.Companion.waitUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// The app starts PlayBilling (TongsApplication) against the billing stand-in, whose Play account has
// no payment method and owns nothing; the tests alone give it one.
@RunWith(RobolectricTestRunner::class)
class PlayBillingTest {
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private var rig: SignalRig? = null

    @Before fun setUp() {
        PlayStore.purchases.clear(); PlayStore.payment = null; PlayStore.buyerCancels = false
        PlayBilling.reset()
        startBilling()
    }

    @After fun tearDown() { rig?.close() }

    private fun buy(plan: String): PlayBilling.State {
        PlayBilling.buy(activity, plan)
        waitUntil("purchase flow") { PlayBilling.state.value != PlayBilling.State.Working }
        return PlayBilling.state.value
    }

    private fun restore(): String? {
        var answer: Result<String?>? = null
        CoroutineScope(Dispatchers.Main).launch { answer = runCatching { PlayBilling.restore() } }
        waitUntil("restore") { answer != null }
        return answer!!.getOrThrow()
    }

    private fun owned(state: Int) = PlayStore.purchases.add(
        Purchase(listOf(PlayBilling.PRODUCT_ID), state, "token-$state", isAutoRenewing = false))

    private fun reports() = ShadowLog.getLogsForTag("PlayBilling").filter { it.msg.startsWith("report") }

    @Test fun paywallListsTheBasePlansWithTheYearlySaving() {
        // The store's promotional offer on the yearly plan is left out; each plan shows its own price.
        val offers = PlayBilling.offers.value.associateBy { it.basePlan }
        assertEquals(setOf("monthly", "yearly"), offers.keys)
        assertEquals("$4.99", offers.getValue("monthly").price)
        assertEquals(39_990_000L, offers.getValue("yearly").priceMicros)
        assertEquals("$39.99", offers.getValue("yearly").price)
        assertEquals("USD", offers.getValue("yearly").currency)
        assertEquals(33, PlayBilling.yearlySaving())
        assertEquals("$3.33", offers.getValue("yearly").perMonth())
        assertEquals("", offers.getValue("yearly").copy(currency = "??").perMonth())
    }

    @Test fun continueEndsUnpaid() {
        assertEquals(PlayBilling.State.Failed("The purchase didn't go through. You weren't charged."), buy("yearly"))
        assertTrue(PlayStore.purchases.isEmpty())
        assertEquals(PlayBilling.State.Failed("Google Play isn't available right now. Try again in a moment."), buy("weekly"))
    }

    @Test fun storeAnswersCancelledAndPending() {
        PlayStore.buyerCancels = true
        assertEquals(PlayBilling.State.Idle, buy("monthly"))
        PlayStore.buyerCancels = false
        // A cash payment leaves the purchase pending: the flow ends, the purchase is reported later.
        PlayStore.payment = Purchase.PurchaseState.PENDING
        assertEquals(PlayBilling.State.Done, buy("monthly"))
        assertTrue(PlayBilling.pending.value)
        assertTrue(reports().isEmpty())
        // Restore then finds only the pending purchase: no message, still pending.
        assertNull(restore())
        assertTrue(PlayBilling.pending.value)
    }

    @Test fun restoreFindsNothing() {
        assertEquals("No purchase found for this Google Play account.", restore())
        assertFalse(PlayBilling.pending.value)
        assertEquals(PlayBilling.State.Idle, PlayBilling.state.value)
    }

    @Test fun aPaidPurchaseNeedsTheRelayWhichRefusesIt() {
        // Without the relay the purchase stays in Google Play for a later sync.
        PlayStore.payment = Purchase.PurchaseState.PURCHASED
        val offline = buy("yearly") as PlayBilling.State.Failed
        assertTrue(offline.message.startsWith("Couldn't reach Tongs."))
        // Owned now: buying again goes to restore, which reports it again.
        rig = SignalRig().also { it.startService() }
        PlayBilling.buy(activity, "monthly")
        waitUntil("restored") { reports().any { it.msg == "report rejected: unpaid" } }
        waitUntil("idle") { PlayBilling.state.value == PlayBilling.State.Idle }
        assertEquals("The purchase couldn't be confirmed. Try again, or contact support.", restore())
        assertTrue(Plan.current.value?.pro != true)
    }

    @Test fun syncOnReadyReportsNothingUnlessAPurchaseIsOwned() {
        rig = SignalRig().also { it.startService() }
        val ready = JSONObject().put("type", "ready")
        Account.onMessage(ready)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reports().isEmpty())

        owned(Purchase.PurchaseState.PURCHASED)
        Account.onMessage(ready)
        waitUntil("reported") { reports().any { it.msg == "report rejected: unpaid" } }
        assertTrue(Plan.current.value?.pro != true)
    }

    companion object {
        /**
         * PlayBilling.start as TongsApplication calls it, with the client let go first: an earlier
         * test class may have ended before the store's setup answer ran (Robolectric drops the
         * main looper's queue between tests), leaving a client that never loads its offers.
         */
        fun startBilling() {
            PlayBilling::class.java.getDeclaredField("client").apply { isAccessible = true }.set(null, null)
            PlayBilling.start(ApplicationProvider.getApplicationContext())
            shadowOf(Looper.getMainLooper()).idle()
            waitUntil("offers") { PlayBilling.offers.value.isNotEmpty() }
        }
    }
}
