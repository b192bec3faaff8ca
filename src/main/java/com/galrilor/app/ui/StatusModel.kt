package com.galrilor.app.ui

import com.galrilor.app.pairing.IphoneRemoval
import com.galrilor.app.policy.Rules

/** What the status screen renders. */
data class StatusModel(
    val attention: Attention?,
    val pairedWith: String?,
    val forIphone: Boolean,
    val assistants: Boolean,
    val setupIncomplete: Boolean,
    val sentToday: Int,
    val lastSession: Pair<Long, Long>?,
    val remote: Pair<String, Long>?,
    val pluggedIn: Boolean,
    val assistantNames: List<String> = emptyList(),
    val waitingAssistants: List<String> = emptyList(),
    val doneToday: Int = 0,
    val allowedApps: Int = 0,
    val mode: Rules.Mode = Rules.Mode.ALLOWED_APPS,
    val assistantInUse: Triple<String, String, Long>? = null,
    val iphoneRemoved: IphoneRemoval.Info? = null,
    val signedIn: Boolean = true,
    val offlineSince: Long? = null,
    val offHere: Pair<String, String>? = null,
    val inUseDevice: String? = null,
    val notificationsOnly: Boolean = false,
    val proEnded: Boolean = false,
)
