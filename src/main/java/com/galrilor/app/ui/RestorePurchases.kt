package com.galrilor.app.ui

import com.galrilor.app.billing.PlayBilling

internal suspend fun restorePurchases(message: (String?) -> Unit) {
    // The message is passed only after restore returns, so an exception leaves the earlier text in
    // place.
    val n = PlayBilling.restore()
    message(n)
}
