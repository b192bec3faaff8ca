// Stand-in for Google Play Billing Library 8 (com.android.billingclient:billing and billing-ktx):
// the client side that PlayBilling calls, with the members it calls only. The Play Store service it
// would talk to is PlayStore in this package: it lists Tongs Pro and, with no payment method on the
// Play account, completes no purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class BillingClient private constructor(
    private val listener: PurchasesUpdatedListener,
    private val pendingAllowed: Boolean,
) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
    }

    object ProductType {
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        private var pending: PendingPurchasesParams? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = apply { pending = params }
        // The stand-in store never drops the connection, so there is nothing to reconnect.
        fun enableAutoServiceReconnection() = this
        fun build() = BillingClient(
            requireNotNull(listener) { "Please provide a valid listener for purchases updates." },
            pending?.let { it.oneTimeProducts || it.prepaidPlans } ?: false,
        )
    }

    companion object {
        /**
         * The context is ignored in this stub; the library uses it to reach the Play Store
         * service.
         */
        @JvmStatic
        fun newBuilder(@Suppress("UNUSED_PARAMETER") context: Context) = Builder()
    }

    // Results reach their listeners on the main thread, as the library delivers them.
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    var isReady = false
        private set

    /**
     * Here the client becomes ready at once and always reports OK, and
     * onBillingServiceDisconnected is never called; the library binds to the Play Store service
     * and can report a failed setup or a later disconnection.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        main.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = mutableListOf<ProductDetails>()
        val missing = mutableListOf<UnfetchedProduct>()
        params.productList.forEach { product ->
            PlayStore.details(product.productId, product.productType)?.let { found += it }
                ?: run { missing += UnfetchedProduct(product.productId, UnfetchedProduct.StatusCode.PRODUCT_NOT_FOUND) }
        }
        val result = if (isReady) BillingResult(BillingResponseCode.OK)
            else BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected")
        val answer = if (isReady) QueryProductDetailsResult(found, missing) else QueryProductDetailsResult(emptyList(), missing)
        main.post { listener.onProductDetailsResponse(result, answer) }
    }

    // OK means the purchase sheet opened; what the buyer does there arrives later through the
    // PurchasesUpdatedListener.
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected")
        // Only a single product is accepted here: an empty list or several products give
        // DEVELOPER_ERROR, whereas the library takes several subscription products in one flow.
        // The activity is also unused, while the library shows its purchase screen over it.
        val chosen = params.productDetailsParamsList.singleOrNull()
            ?: return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "One subscription per purchase")
        val offer = chosen.productDetails.subscriptionOfferDetails
            ?.firstOrNull { it.offerToken == chosen.offerToken }
            ?: return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Unknown offer token")
        main.post {
            val (result, bought) = PlayStore.checkout(chosen.productDetails.productId, offer.basePlanId, pendingAllowed)
            listener.onPurchasesUpdated(result, bought?.let { mutableListOf(it) })
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val result = if (isReady) BillingResult(BillingResponseCode.OK)
            else BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected")
        val owned = if (isReady) PlayStore.owned(params.productType) else emptyList()
        main.post { listener.onQueryPurchasesResponse(result, owned.toMutableList()) }
    }
}

// billing-ktx: the suspending form of queryPurchasesAsync.
data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    suspendCancellableCoroutine { cont ->
        queryPurchasesAsync(params) { result, purchases ->
            if (cont.isActive) cont.resume(PurchasesResult(result, purchases))
        }
    }

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, details: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>)
}

class PendingPurchasesParams private constructor(val oneTimeProducts: Boolean, val prepaidPlans: Boolean) {
    class Builder internal constructor() {
        private var oneTime = false
        private var prepaid = false
        fun enableOneTimeProducts() = apply { oneTime = true }
        fun enablePrepaidPlans() = apply { prepaid = true }
        fun build() = PendingPurchasesParams(oneTime, prepaid)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = ""
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = apply { type = productType }
            fun build() = Product(id, type)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var products = emptyList<Product>()
        fun setProductList(productList: List<Product>) = apply { products = productList }
        fun build() = QueryProductDetailsParams(products)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsResult(
    val productDetailsList: List<ProductDetails>,
    val unfetchedProductList: List<UnfetchedProduct>,
)

class UnfetchedProduct(val productId: String, val statusCode: Int) {
    object StatusCode {
        const val PRODUCT_NOT_FOUND = 3
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val obfuscatedAccountId: String?,
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            private var token = ""
            fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }
            fun setOfferToken(offerToken: String) = apply { token = offerToken }
            fun build() = ProductDetailsParams(requireNotNull(details) { "ProductDetails is required" }, token)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list = emptyList<ProductDetailsParams>()
        private var accountId: String? = null
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) =
            apply { list = productDetailsParamsList }
        fun setObfuscatedAccountId(obfuscatedAccountId: String) = apply { accountId = obfuscatedAccountId }
        fun build() = BillingFlowParams(list, accountId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
