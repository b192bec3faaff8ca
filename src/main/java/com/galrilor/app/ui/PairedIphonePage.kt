/*
 * Two full-screen Compose pages for pairing iPhones. The first reads the stored peer names once
 * and lists them in a settings group, with a button that hands off to the caller to pair another
 * device. The second hosts the QR pairing step below a header with an empty title. Each page
 * passes the same onBack to the system back handler and to its header, so both ways out reach the
 * caller.
 */
package com.galrilor.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrilor.app.pairing.PairingStore
import com.galrilor.app.setup.SetupStep
import com.galrilor.app.ui.theme.TongsColors

/** Full-screen list of paired iPhones. */
@Composable
fun PairedIphonePage(onPairAnother: () -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // With no keys, remember reads the store only on first composition, so a peer added while this
    // page stays composed does not show until the page is composed again.
    val peers = remember { PairingStore.peers(context).map { it.name } }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PageHeader("Paired iPhone", onBack)
        SettingsGroup {
            peers.forEachIndexed { i, name ->
                if (i != 0) GroupDivider()
                // Only an empty name falls back to the default label; a name of spaces is shown as
                // it is.
                SettingsRow(name.ifEmpty { "iPhone" })
            }
        }
        SecondaryButton("Pair Another iPhone", onClick = onPairAnother, modifier = Modifier.fillMaxWidth())
        Text(
            "To unpair, open Tongs on that iPhone.",
            color = TongsColors.inkMuted,
            style = TextStyle(fontSize = 14.sp, lineHeight = 19.sp),
            modifier = Modifier.padding(horizontal = 8.dp),
        )
    }
}

/** Full-screen QR pairing page. */
@Composable
fun PairQrPage(step: SetupStep, onDone: () -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 24.dp)
    ) {
        PageHeader("", onBack)
        // The weight gives the step all the height left under the header, and this page does not
        // scroll, unlike the list page.
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            // The step's own paired-detected hook is a no-op here, so back goes only through the
            // header and the system back handler above.
            PairIphoneStep(step, onDone = onDone, onPairedDetected = {})
        }
    }
}
