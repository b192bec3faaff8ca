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
    /** Whether the step is already satisfied. */
    val done: (Context) -> Boolean,
    /** Asset names that illustrate this step. */
    val illustration: List<String> = emptyList(),
    /** The phrase to point out on the settings screen, if any. */
    val highlight: String? = null,
    /** The label for [highlight]; the title by default. */
    val label: String = title,
    /** The system page behind [action], so it can be shown in this device's own language. */
    val setting: SystemSetting? = null,
)
