/*
 * Delegates Google sign-in to Account.signInWithGoogle for this activity, with false as the second
 * argument; exceptions propagate.
 */
package com.galrilor.app.ui

import android.app.Activity

import com.galrilor.app.account.Account

private suspend fun signInWithGoogleFromDialog(activity: Activity) = Account.signInWithGoogle(activity, false)
