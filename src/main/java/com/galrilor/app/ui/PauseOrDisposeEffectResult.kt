package com.galrilor.app.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** [LifecyclePauseOrDisposeEffectResult] with nothing to do on pause or dispose. */
class PauseOrDisposeEffectResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Empty body: returning this from a resume effect makes pause and dispose do nothing.
     */
    override fun runPauseOrOnDisposeEffect() {
    }
}
