/*
 * Starts Google sign-in on the given activity with false as the second argument, returning
 * Account.signInWithGoogle's result.
 */
package com.galrilor.app.ui

import android.app.Activity

import com.galrilor.app.account.Account

private suspend fun signInWithGoogleFromBanner(activity: Activity) = Account.signInWithGoogle(activity, false)
