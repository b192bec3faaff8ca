package com.galrilor.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The app's single activity. Deliberately thin.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        /* Edge-to-edge with transparent, light system bar styles. */
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        super.onCreate(savedInstanceState)
        lockPhonesToPortrait()
        /* A start carrying "open_account" asks the UI to open the account screen. */
        takeIntent(intent)
        setContent { MainScreen() }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // This only runs for changes the activity handles itself. Re-checking keeps orientation
        // right when the smallest width crosses 600 dp.
        lockPhonesToPortrait()
    }

    /** Portrait on phones, free rotation on screens 600 dp and wider. */
    private fun lockPhonesToPortrait() {
        val smallest = resources.configuration.smallestScreenWidthDp
        // For example, 411 dp gives portrait and 800 dp leaves rotation free.
        val want = if (smallest >= 600) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                   else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Orientation is only requested when it differs, so an unchanged value triggers no
        // request.
        if (requestedOrientation != want) requestedOrientation = want
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeIntent(intent)
    }

    private fun takeIntent(i: Intent?) {
        if (i?.getBooleanExtra("open_account", false) == true) {
            // The extra is removed so a second takeIntent on the same Intent does not open the
            // account screen again.
            i.removeExtra("open_account")
            // This lives in the companion, so it outlives the activity. Nothing here sets it back
            // to false.
            openAccount.value = true
        }
    }

    companion object {
        /* Set when an intent asks for the account screen to be opened. */
        val openAccount = MutableStateFlow(false)

        /* A plain-language problem with the account connection; null when there is none. */
        val accountError = MutableStateFlow<String?>(null)
    }
}
