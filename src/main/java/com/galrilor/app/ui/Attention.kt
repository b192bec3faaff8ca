/*
 * Carries one issue's title, body, fix text and intents, plus whether it affects notifications.
 */
package com.galrilor.app.ui

import android.content.Intent

data class Attention(val title: String, val body: String, val fix: String, val intents: List<Intent>, val affectsNotifications: Boolean, val sentToIphone: Boolean = false, val revisit: String? = null)
