/*
 * Exposes account deletion to UI code; its result and any exception from Account.delete reach the
 * calling coroutine.
 */
package com.galrilor.app.ui

import com.galrilor.app.account.Account

internal suspend fun deleteAccount() = Account.delete()
