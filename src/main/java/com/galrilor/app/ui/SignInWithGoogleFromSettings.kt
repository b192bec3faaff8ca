/*
 * Runs Google sign-in through Account.signInWithGoogle with the given activity and false,
 * returning its result unchanged.
 */
package com.galrilor.app.ui

import android.app.Activity

import com.galrilor.app.account.Account

private suspend fun signInWithGoogleFromSettings(activity: Activity) = Account.signInWithGoogle(activity, false)
