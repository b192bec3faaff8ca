package com.galrilor.app.ui

import com.galrilor.app.account.Account

/**
 * Delegates directly; any exception reaches the calling coroutine.
 */
private suspend fun joinIphone() = Account.joinIphone()
