// Stand-in for the Google Play Store side of billing (the Play Console listing of this app and the
// Play account's purchases) and for the billing library's ProductDetails and Purchase.
// It lists com.galrilor.app.pro with a "monthly" and a "yearly" auto-renewing base plan. The Play
// account has no payment method and owns nothing, so every checkout is declined: no start, setting or
// stand-in makes a purchase. Only code among the tests reaches the internal members below.
package com.android.billingclient.api

import java.text.NumberFormat
import java.util.Currency
import java.util.UUID

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
    class SubscriptionOfferDetails internal constructor(
        val basePlanId: String,
        val offerId: String?,
        val offerToken: String,
        val pricingPhases: PricingPhases,
    )

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase internal constructor(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
    )
}

class Purchase internal constructor(
    val products: List<String>,
    val purchaseState: Int,
    val purchaseToken: String,
    val isAutoRenewing: Boolean,
) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

internal object PlayStore {
    private const val PRO = "com.galrilor.app.pro"
    private const val CURRENCY = "USD"

    // Base plans of the Pro subscription and their prices in micros.
    private val basePlans = linkedMapOf("monthly" to 4_990_000L, "yearly" to 39_990_000L)

    // What this Play account owns. Tests may add to it; nothing else does but a paid checkout.
    internal val purchases = mutableListOf<Purchase>()

    // The payment method on the Play account: the purchase state a charge to it leaves
    // (Purchase.PurchaseState.PURCHASED, or PENDING for a cash payment). null: none, so a charge is
    // declined. Only tests set it.
    internal var payment: Int? = null

    // Whether the buyer closes the purchase sheet. Only tests set it.
    internal var buyerCancels = false

    fun details(productId: String, productType: String): ProductDetails? {
        if (productId != PRO || productType != BillingClient.ProductType.SUBS) return null
        val offers = basePlans.map { (plan, micros) -> offer(productId, plan, null, listOf(micros)) } +
            // A promotion layered on the yearly plan: the first year at a lower price, then the plan's.
            offer(productId, "yearly", "intro-year", listOf(29_990_000L, basePlans.getValue("yearly")))
        return ProductDetails(productId, productType, offers)
    }

    private fun offer(productId: String, plan: String, offerId: String?, phases: List<Long>) =
        ProductDetails.SubscriptionOfferDetails(
            basePlanId = plan,
            offerId = offerId,
            offerToken = UUID.nameUUIDFromBytes("$productId/$plan/$offerId".toByteArray()).toString(),
            pricingPhases = ProductDetails.PricingPhases(phases.map { micros ->
                val price = NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(CURRENCY) }
                    .format(micros / 1_000_000.0)
                ProductDetails.PricingPhase(price, micros, CURRENCY)
            }),
        )

    fun owned(productType: String): List<Purchase> = synchronized(purchases) {
        purchases.filter { p -> p.products.all { details(it, productType) != null } }
    }

    // The purchase sheet: what the buyer and the payment method make of one base plan.
    fun checkout(productId: String, basePlan: String, pendingAllowed: Boolean): Pair<BillingResult, Purchase?> {
        val code = BillingClient.BillingResponseCode
        if (buyerCancels) return BillingResult(code.USER_CANCELED, "User canceled") to null
        val owns = synchronized(purchases) {
            purchases.any { productId in it.products && it.purchaseState == Purchase.PurchaseState.PURCHASED }
        }
        if (owns) return BillingResult(code.ITEM_ALREADY_OWNED, "Item already owned") to null
        val state = payment?.takeIf { it != Purchase.PurchaseState.PENDING || pendingAllowed }
            ?: return BillingResult(code.ERROR, "Payment declined: no payment method for $basePlan") to null
        val bought = Purchase(listOf(productId), state, UUID.randomUUID().toString(), isAutoRenewing = true)
        synchronized(purchases) { purchases += bought }
        return BillingResult(code.OK) to bought
    }
}
