/*
 * Wraps the Play Billing client for a single subscription product and exposes its offers, purchase
 * progress, pending flag and auto-renew flag as StateFlows for the UI. start builds and connects
 * the client once, and on a successful setup it loads offers and runs sync. buy needs both the
 * cached product details and a loaded offer, so it can only succeed after loadOffers has finished.
 * Purchase results arrive in onPurchasesUpdated, which sends each purchase to handle; handle
 * reports the token to the server through report and sets state from the reply. sync and restore
 * query owned subscriptions and report them again.
 */
package com.galrilor.app.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import com.galrilor.app.account.Account
import com.galrilor.app.account.Plan
import com.galrilor.app.usage.Usage
import java.text.NumberFormat
import java.util.Currency
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

// Google Play Billing for the Tongs Pro subscription.
//
// Nothing here grants an entitlement except the server's verdict on a reported purchase token;
// this object only tracks purchase UI state.
object PlayBilling {

    const val PRODUCT_ID = "com.galrilor.app.pro"

    // Messages shown to the user; store error text is never shown.
    const val NOT_FOUND = "No purchase found for this Google Play account."
    const val OWNED = "This Google Play subscription is already used by another Tongs account."

    /**
     * Shown both when launchBillingFlow is refused and when the listener reports any response code
     * it does not handle separately.
     */
    private const val DIDNT_GO_THROUGH = "The purchase didn't go through. You weren't charged."

    private const val TAG = "PlayBilling"

    /**
     * One base plan of the subscription, built from its last pricing phase in loadOffers;
     * offerToken is what buy hands back to Play.
     */
    data class Offer(
        val basePlan: String,    // "monthly" | "yearly"
        val price: String,       // localized, ready to show
        val priceMicros: Long,
        val currency: String,
        val offerToken: String
    ) {
        // A secondary per-month equivalent of the price in the offer's currency; empty if
        // formatting fails.
        fun perMonth(): String = try {
            val format = NumberFormat.getCurrencyInstance()
            format.currency = Currency.getInstance(currency)
            // Micros are millionths of the currency unit, so 59_990_000 gives 59.99 / 12, about
            // 5.00 a month, rounded by the currency formatter. An unknown currency code throws
            // inside this try and yields "".
            format.format(priceMicros / 12.0 / 1_000_000.0)
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Tracks one purchase or restore. It goes Working while Play or the server is busy, then Done,
     * Failed or Idle; reset returns it to Idle.
     */
    sealed interface State {
        data object Idle : State
        data object Working : State
        data class Failed(val message: String) : State
        data object Done : State
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Set once by start and never cleared. details is set only when loadOffers finds the product.
     */
    private var client: BillingClient? = null
    private var details: ProductDetails? = null

    private val _offers = MutableStateFlow(emptyList<Offer>())
    val offers: StateFlow<List<Offer>> = _offers

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /**
     * True while Play or the server holds a purchase as pending. It is set by handle, report and
     * each subscription query.
     */
    private val _pending = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = _pending

    // Assumed renewing until a purchase says otherwise.
    private val _autoRenewing = MutableStateFlow(true)
    val autoRenewing: StateFlow<Boolean> = _autoRenewing

    /**
     * Kept in a field so the same listener instance is registered with the client.
     */
    private val listener = PurchasesUpdatedListener(::onPurchasesUpdated)

    fun start(context: Context) {
        // Only the first call builds a client; later calls return here whatever the first setup
        // reported.
        if (client != null) return
        val built = BillingClient.newBuilder(context.applicationContext)
            .setListener(listener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .enablePrepaidPlans()
                    .build()
            )
            .enableAutoServiceReconnection()
            .build()
        client = built
        built.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // A failed setup is only logged, so offers stay empty and buy reports Play as
                // unavailable.
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "setup: ${result.responseCode} ${result.debugMessage}")
                    return
                }
                // Offers load in their own coroutine; sync also launches its own, so the two
                // queries run independently.
                scope.launch { loadOffers(built) }
                sync()
            }

            override fun onBillingServiceDisconnected() {
                // enableAutoServiceReconnection is on; the client reconnects on its next call.
            }
        })
    }

    // Fetches the Pro subscription's details and publishes its base-plan offers.
    private suspend fun loadOffers(built: BillingClient) {
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )
            .build()
        // Suspends until Play calls back with the BillingResult and the query response together.
        val (result, queried) =
            suspendCancellableCoroutine<Pair<BillingResult, QueryProductDetailsResult>> { cont ->
                built.queryProductDetailsAsync(params) { billing, response ->
                    // Resume only while the caller is still waiting.
                    if (cont.isActive) cont.resume(billing to response)
                }
            }
        // A missing product logs each unfetched product with its status code and leaves offers and
        // details unchanged.
        val subscription = queried.productDetailsList
            .firstOrNull { it.productId == PRODUCT_ID }
        if (subscription == null) {
            val unfetched = queried.unfetchedProductList
                .joinToString { "${it.productId}=${it.statusCode}" }
            Log.w(
                TAG,
                "product: ${result.responseCode} ${result.debugMessage} unfetched: $unfetched"
            )
            return
        }
        details = subscription
        // Only entries without an offerId are kept, which are the base plans. An entry with no
        // pricing phases is dropped, and the last phase is used as the price.
        _offers.value = (subscription.subscriptionOfferDetails ?: emptyList())
            .filter { it.offerId == null } // base plan only, ignore any trial/intro offers
            .mapNotNull { detail ->
                val phase = detail.pricingPhases.pricingPhaseList.lastOrNull() ?: return@mapNotNull null
                Offer(
                    basePlan = detail.basePlanId,
                    price = phase.formattedPrice,
                    priceMicros = phase.priceAmountMicros,
                    currency = phase.priceCurrencyCode,
                    offerToken = detail.offerToken
                )
            }
    }

    fun offer(basePlan: String): Offer? = _offers.value.firstOrNull { it.basePlan == basePlan }

    // Percent saving of yearly vs. 12× monthly; null when either offer is missing, the
    // currencies differ, or there is no saving.
    fun yearlySaving(): Int? {
        // For example, yearly 50_000_000 against monthly 5_000_000 gives 1 - 50/60, about 0.167,
        // truncated by toInt to 16.
        val year = offer("yearly") ?: return null
        val month = offer("monthly") ?: return null
        // A monthly price of zero or less returns null and so avoids dividing by zero.
        if (year.currency != month.currency || month.priceMicros <= 0) return null
        val percent = (100.0 * (1.0 - year.priceMicros / (12.0 * month.priceMicros))).toInt()
        return if (percent > 0) percent else null
    }

    fun buy(activity: Activity, basePlan: String) {
        val built = client
        val product = details
        val chosen = offer(basePlan)
        // buy cannot proceed before start has connected and loadOffers has stored both the details
        // and the chosen offer.
        if (built == null || product == null || chosen == null) {
            _state.value = State.Failed("Google Play isn't available right now. Try again in a moment.")
            return
        }
        _state.value = State.Working
        // Remembered so that the purchase_result events sent later from the listener carry the
        // plan.
        buyingPlan = basePlan
        Usage.record("purchase_started", mapOf("plan" to basePlan))
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product)
                        .setOfferToken(chosen.offerToken)
                        .build()
                )
            )
            .apply { Account.info.value?.id?.let { setObfuscatedAccountId(it) } }
            .build()
        val flow = built.launchBillingFlow(activity, params)
        // A non-OK code here means the purchase screen never opened. Otherwise the outcome arrives
        // later in onPurchasesUpdated.
        if (flow.responseCode != BillingClient.BillingResponseCode.OK) {
            _state.value = State.Failed(DIDNT_GO_THROUGH)
        }
    }

    /**
     * Stays "yearly" until buy sets it, so events sent before any buy in this process carry that
     * plan.
     */
    private var buyingPlan = "yearly"

    private fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            // An OK result with a null list handles no purchases. Each purchase then sets the
            // final state from handle's coroutine.
            BillingClient.BillingResponseCode.OK -> (purchases ?: emptyList()).forEach {
                handle(it, fromPurchase = true)
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                purchaseResult("cancelled")
                _state.value = State.Idle
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // The message restore returns is dropped here, so only its state changes reach the
                // UI.
                purchaseResult("already_owned")
                // Google Play won't sell it again; restore what this account already owns.
                scope.launch { restore() }
            }
            else -> {
                purchaseResult("failed")
                _state.value = State.Failed(DIDNT_GO_THROUGH)
            }
        }
    }

    private fun purchaseResult(result: String) {
        Usage.record(
            "purchase_result",
            mapOf("plan" to buyingPlan, "store" to "google_play", "result" to result)
        )
    }

    // Silent reconciliation: re-reports owned purchases whose report to the server may not
    // have finished.
    fun sync() {
        scope.launch {
            // A client that is not ready or a failed query ends the sync silently, with no state
            // change.
            val purchases = queryAllSubscriptions() ?: return@launch
            // fromPurchase is false, so a sync never touches state and never records
            // purchase_result.
            purchases.forEach { handle(it, fromPurchase = false) }
        }
    }

    private suspend fun queryAllSubscriptions(): List<Purchase>? {
        val built = client ?: return null
        if (!built.isReady) return null
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val result = built.queryPurchasesAsync(params)
        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) return null
        val mine = result.purchasesList
            .filter { PRODUCT_ID in it.products }
        // Recomputed on every query, so it clears once no matching purchase is pending.
        _pending.value = mine.any { it.purchaseState == Purchase.PurchaseState.PENDING }
        // Taken from the first purchased entry; with none, the previous value stays.
        mine.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }?.let {
            _autoRenewing.value = it.isAutoRenewing
        }
        return mine
    }

    // The reinstall path: ask Google Play what this account bought and have the server
    // confirm it. Returns null on success or while a purchase is pending, otherwise the
    // message to show.
    suspend fun restore(): String? {
        _state.value = State.Working
        val purchases = queryAllSubscriptions()
        if (purchases == null) {
            _state.value = State.Idle
            Usage.record("restore_result", mapOf("result" to "failed"))
            return "Google Play isn't available right now. Try again in a moment."
        }
        // Only the first purchased entry is reported. If all entries are pending, the query above
        // has already set pending.
        val active = purchases.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (active == null) {
            _state.value = State.Idle
            Usage.record(
                "restore_result",
                mapOf("result" to if (purchases.isNotEmpty()) "pending" else "not_found")
            )
            // A pending purchase surfaces through [pending], not as an error.
            return if (purchases.isNotEmpty()) null else NOT_FOUND
        }
        val refusal = report(active.purchaseToken)
        Usage.record("restore_result", mapOf("result" to if (refusal == null) "found" else "failed"))
        // A refusal returns state to Idle and gives the message back to the caller to show, rather
        // than using Failed.
        _state.value = if (refusal == null) State.Done else State.Idle
        return refusal
    }

    private fun handle(purchase: Purchase, fromPurchase: Boolean) {
        // Purchases for other products are ignored, which leaves state as it was.
        if (PRODUCT_ID !in purchase.products) return
        when (purchase.purchaseState) {
            // report suspends, so the PURCHASED case runs in a coroutine. From sync, only the
            // token report and the two flags happen.
            Purchase.PurchaseState.PURCHASED -> scope.launch {
                _pending.value = false
                _autoRenewing.value = purchase.isAutoRenewing
                val refusal = report(purchase.purchaseToken)
                if (fromPurchase) purchaseResult(if (refusal == null) "success" else "failed")
                if (fromPurchase) _state.value = if (refusal == null) State.Done else State.Failed(refusal)
            }
            // A pending purchase ends the buy as Done, and the UI shows the pending flag instead.
            // Any other purchase state does nothing.
            Purchase.PurchaseState.PENDING -> {
                _pending.value = true
                if (fromPurchase) {
                    purchaseResult("pending")
                    _state.value = State.Done
                }
            }
        }
    }

    // Returns null when the server grants the entitlement or holds the purchase as pending;
    // otherwise the message the UI shows.
    private suspend fun report(token: String): String? {
        // Any exception from building the request or from Account.call returns the offline
        // message, and the token is sent again on the next sync.
        val reply = try {
            val data = JSONObject()
                .put("type", "purchase")
                .put("store", "google")
                .put("token", token)
            Account.call(data)
        } catch (e: Throwable) {
            Log.w(TAG, "report: ${e.message}")
            // The purchase stays in Google Play; the next sync() reports it again.
            return "Couldn't reach Tongs. Your purchase is saved in Google Play and will be added when you're back online."
        }
        // An "entitlement" reply passes its data object to Plan.update. Otherwise the error code
        // decides: "purchase-pending" sets pending and counts as accepted, "purchase-owned"
        // returns OWNED, and any other code is logged and gets a generic message.
        return if (reply.optString("type") == "entitlement") {
            Plan.update(reply.optJSONObject("data"))
            null
        } else when (reply.optString("code")) {
            "purchase-pending" -> {
                _pending.value = true
                null
            }
            "purchase-owned" -> OWNED
            else -> {
                Log.w(TAG, "report rejected: ${reply.optString("code")}")
                "The purchase couldn't be confirmed. Try again, or contact support."
            }
        }
    }

    /**
     * Lets the UI clear a Done or Failed state after showing it.
     */
    fun reset() { _state.value = State.Idle }

    // Opens Google Play's subscription management page for this product.
    fun manageIntent(context: Context): Intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/account/subscriptions?sku=$PRODUCT_ID&package=${context.packageName}")
    )
}
