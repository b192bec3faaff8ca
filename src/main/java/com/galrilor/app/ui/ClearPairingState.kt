package com.galrilor.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.galrilor.app.adb.PairingService

/** Clears the pairing state when the pairing step leaves composition. */
internal class ClearPairingState : DisposableEffectResult {
    /**
     * Compose calls this when the effect is disposed, including when its keys change.
     */
    override fun dispose() = PairingService.clearState()
}

/** The pairing step leaves: its pairing state is cleared. */
internal fun leavePairingScreen() = ClearPairingState().dispose()
