package com.galrilor.app.setup

import android.content.Context
import android.content.Intent

/** A single checklist item, described as data so one screen can render them all. */
data class SetupStep(
    val id: String,
    val kind: StepKind,
    val title: String,
    val body: String,
    val action: String,
    /** Intents that open where this step happens. */
    val intents: List<Intent>,
    /** Whether the step is already satisfied; null when it can't be read back and the user confirms it. */
    val verify: (Context) -> Boolean?,
    /** The rows of the settings screen that illustrate this step. */
    val illustration: List<String> = emptyList(),
    /** The phrase to point out on the settings screen, if any. */
    val highlight: String? = null,
    /** The label for this step once done; the title by default. */
    val doneLabel: String = title,
    /** The system page behind [action], so it can be shown in this device's own language. */
    val setting: SystemSetting? = null,
) {
    /** Whether the step is already satisfied (an undecided check counts as not yet). */
    fun done(context: Context): Boolean = verify(context) == true
}
