package com.galrilor.app.ui

import androidx.compose.runtime.MutableState

import com.galrilor.app.billing.PlayBilling

private suspend fun restorePurchases(notice: MutableState<String?>) {
    // The notice is written only after restore returns, so an exception leaves the earlier text in
    // place.
    val n = PlayBilling.restore()
    notice.value = n
}
