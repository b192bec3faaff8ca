package com.galrilor.app.ui

import com.galrilor.app.account.Account

/**
 * Delegates directly, and the return type is inferred from Account.joinIphone; any exception
 * reaches the calling coroutine.
 */
internal suspend fun joinIphone() = Account.joinIphone()
