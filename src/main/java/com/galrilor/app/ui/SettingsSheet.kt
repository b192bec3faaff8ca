/*
 * Shows a full-height modal bottom sheet of grouped settings rows, each showing a current value
 * and passing taps to callbacks from the caller. Device name, grants, live connections and account
 * info come from shared flows collected as Compose state, so those rows update while the sheet is
 * open. The pairing and AI rows appear only when their callbacks are non-null. Grants are loaded
 * once when the sheet enters composition, and a helper at the end turns the saved purpose into row
 * text.
 */
package com.galrilor.app.ui

import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.galrilor.app.account.Account
import com.galrilor.app.agent.Grants
import com.galrilor.app.pairing.DeviceName
import com.galrilor.app.pairing.PairingStore
import com.galrilor.app.setup.SetupPrefs
import com.galrilor.app.ui.theme.TongsColors

/**
 * The Settings sheet: this phone's name, purpose and pairing, the account,
 * AI, help and diagnostics.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(
    onDismiss: () -> Unit,
    onChangePurpose: () -> Unit,
    onPairIphone: (() -> Unit)?,
    onAssistants: (() -> Unit)? = null,
    onAccount: () -> Unit = {},
    onDiagnostics: () -> Unit = {},
) {
    val context = LocalContext.current
    // Set by the Name row; both dialog callbacks clear it, so dismissing or finishing the rename
    // closes the dialog.
    var renaming by remember { mutableStateOf(false) }
    val deviceName = remember { DeviceName.current(context) }
    val liveName by DeviceName.name.collectAsState()
    if (renaming) RenameDialog({ renaming = false }, { renaming = false })

    // Keyed on Unit, so this runs once each time the sheet enters composition and not on
    // recomposition. Until the load emits, the grant rows show whatever the flows already hold.
    LaunchedEffect(Unit) { Grants.load(context) }
    val grants by Grants.list.collectAsState()
    val connections by Grants.connections.collectAsState()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        sheetMaxWidth = MAX_CONTENT_WIDTH,
        // Use the app's own page background instead of Material 3's default surface.
        containerColor = TongsColors.page,
    ) {
        // Providing a null factory turns off the overscroll effect for the scrolling column
        // inside.
        CompositionLocalProvider(LocalOverscrollFactory provides null) {
        Column(
            Modifier
                .nestedScroll(KeepScrollInside)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Settings", style = brand, color = TongsColors.ink,
                modifier = Modifier.padding(start = 8.dp, bottom = 4.dp))

            SettingsHeading("This phone")
            SettingsGroup {
                // Reads the collected flow, so a rename made in the dialog shows here without
                // reopening the sheet.
                SettingsRow("Name", liveName, true, onClick = { renaming = true })
                GroupDivider()
                // The purpose is read directly on each composition rather than observed, so a
                // change appears only when something else recomposes the sheet.
                SettingsRow("What this phone does", purposeLabel(SetupPrefs.purpose(context)), true,
                    onClick = onChangePurpose)
                if (onPairIphone != null) {
                    GroupDivider()
                    // Remembered without keys, so peers are read once per opening of the sheet. A
                    // pairing made while the sheet stays open is not shown until it is reopened.
                    val names = remember { PairingStore.peers(context).map { it.name } }
                    val paired = joinNames(names)
                    SettingsRow("Paired iPhone", paired.ifEmpty { "Not paired" }, true,
                        onClick = onPairIphone)
                }
            }

            // Used only to choose the AI row's empty text: null gives "Not set up".
            val account by Account.info.collectAsState()
            SettingsGroup {
                SettingsRow("Account", accountStatus(), true, onClick = onAccount)
            }

            ProCardIfFree()

            if (onAssistants != null) {
                // Assistants from the live connections and the saved grants, without blanks or repeats.
                val names = (connections.map { it.assistant } + grants.map { it.assistant })
                    .filter { it.isNotEmpty() }.distinct()
                SettingsGroup {
                    // When no assistant name is left, the text depends on whether account info is
                    // present.
                    SettingsRow("AI", joinNames(names).ifEmpty {
                        if (account == null) "Not set up" else "None connected"
                    }, true, onClick = onAssistants)
                }
            }

            SettingsHeading("Help")
            SettingsGroup {
                SettingsRow("Contact support", null, true, onClick = { Support.email(context) })
                GroupDivider()
                SettingsRow("Privacy policy", null, true, onClick = { Support.privacy(context) })
            }

            SettingsGroup {
                SettingsRow("Diagnostics", "Tongs ${appVersion(context)}", true, onClick = onDiagnostics)
            }

            Spacer(Modifier.height(8.dp))
        }
        }
    }
}

/**
 * This when is exhaustive, so a new purpose value will not compile until it is mapped here. Null,
 * meaning no purpose is saved, shows "Not chosen".
 */
private fun purposeLabel(purpose: SetupPrefs.Purpose?): String = when (purpose) {
    SetupPrefs.Purpose.IPHONE -> "Use it from my iPhone"
    SetupPrefs.Purpose.ASSISTANTS -> "AI Control"
    SetupPrefs.Purpose.BOTH -> "iPhone and AI Control"
    null -> "Not chosen"
}
