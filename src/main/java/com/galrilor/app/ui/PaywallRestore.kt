package com.galrilor.app.ui

import androidx.compose.runtime.MutableState

import com.galrilor.app.billing.PlayBilling

/** Restores purchases and shows the returned message, if any, as the notice. */
internal suspend fun restorePurchase(notice: MutableState<String?>) {
    // A null result leaves the current notice as it was rather than clearing it.
    PlayBilling.restore()?.let { notice.value = it }
}
