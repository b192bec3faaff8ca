/*
 * Compose pairing screen for an iPhone. A listener registered with PairingSession records the
 * paired peer, and a polling coroutine keeps a QR code of the session link on screen. The
 * coroutine renews the session whenever its remaining time reaches zero and ticks a seconds
 * countdown. Once a peer arrives, the coroutine ends and the screen shows the safety code from
 * PairingStore's session keys with a Done button. qrBitmap renders each link with ZXing in the
 * theme's ink and card colors. The layout shrinks the QR and its spacing when the height is small
 * for the current font scale.
 */
package com.galrilor.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.galrilor.app.pairing.PairedPeer
import com.galrilor.app.pairing.PairingSession
import com.galrilor.app.pairing.PairingStore
import com.galrilor.app.setup.SetupStep
import com.galrilor.app.signal.TongsService
import com.galrilor.app.ui.theme.TongsColors

import kotlinx.coroutines.delay

/** Live pairing screen: a QR code that renews when it expires, and on success
 *  the 6-digit safety code that must match the iPhone's. */
@Composable
fun ColumnScope.PairIphoneStep(
    step: SetupStep,
    onDone: () -> Unit,
    onPairedDetected: () -> Unit,
    onChangePurpose: (() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    // Stays null until the loop renders the first link, so the QR card is drawn empty for that
    // moment.
    var qr by remember { mutableStateOf<ImageBitmap?>(null) }
    // Whole seconds left in the current session, written once per loop pass.
    var remaining by remember { mutableLongStateOf(0L) }
    // Written only by the session listener; turning non-null both switches the view and restarts
    // the keyed effect below.
    var paired by remember { mutableStateOf<PairedPeer?>(null) }

    // Keyed on Unit, so the listener is added once when the screen enters composition and removed
    // when it leaves, and callbacks never reach a disposed screen.
    DisposableEffect(Unit) {
        val listener: (PairedPeer) -> Unit = { peer ->
            paired = peer
            onPairedDetected()
        }
        PairingSession.addListener(listener)
        onDispose { PairingSession.removeListener(listener) }
    }

    // Keyed on paired: when a peer arrives, the running loop is cancelled and the relaunched
    // coroutine exits at once on the next line.
    LaunchedEffect(paired) {
        if (paired != null) return@LaunchedEffect
        // The service is started before any session link is built from its server URL.
        TongsService.start(ctx)
        // Start a new session once the current one expires, and tick the countdown every second.
        while (true) {
            // Zero or negative means the session has expired or never started, so a new session
            // and a new QR replace the old ones.
            if (PairingSession.remainingMs() <= 0) {
                val link = PairingSession.start(ctx, TongsService.serverUrl(ctx))
                qr = qrBitmap(link, 720).asImageBitmap()
            } else if (qr == null) {
                val link = PairingSession.currentLink()
                    ?: PairingSession.start(ctx, TongsService.serverUrl(ctx))
                qr = qrBitmap(link, 720).asImageBitmap()
            }
            // Integer division truncates, so 90_500 ms gives 90 and the label reads 1:30.
            remaining = PairingSession.remainingMs() / 1000
            // delay is cancellable, so this infinite loop ends when the effect is cancelled or
            // leaves composition.
            delay(1000)
        }
    }

    // Local copy so the null check smart-casts; the delegated var cannot be smart-cast.
    val peer = paired
    if (peer != null) {
        // Keyed on peer, so the session keys are derived once per peer rather than on every
        // recomposition.
        val code = remember(peer) {
            PairingStore.sessionKeys(ctx, peer).checkCodeDisplay
        }
        // weight(1f) takes the free height of the enclosing column and keeps the Done button
        // pinned below the scrolling content.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(Modifier.height(28.dp))
            Text("Paired with ${peer.name}", style = display, color = TongsColors.ink)
            Spacer(Modifier.height(20.dp))
            Surface(
                shape = RoundedCornerShape(36.dp),
                color = TongsColors.ink,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(
                    Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "SAFETY CODE",
                        color = TongsColors.green,
                        style = TextStyle(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.6.sp,
                        ),
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        code,
                        style = displayLarge,
                        color = Color.White,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(
                "Check that your iPhone shows the same 6 digits. " +
                        "If it doesn't, unpair on the iPhone and scan again.",
                style = TextStyle(fontSize = 16.sp, lineHeight = 23.sp),
                color = TongsColors.inkMuted,
            )
        }
        PrimaryButton("Done", onDone)
        // Returning here skips the QR layout and the waiting line, which belong only to the
        // unpaired state.
        return
    }

    BoxWithConstraints(Modifier.weight(1f)) {
        val fontScale = LocalDensity.current.fontScale
        // The height threshold grows with font scale: at 1.3 the layout counts as cramped below
        // 728dp.
        val cramped = maxHeight < 560.dp * fontScale
        val edge = LocalConfiguration.current.screenWidthDp.dp
        // Lower bound for a cramped QR: half the screen width plus 24dp, capped at the available
        // width.
        val qrMin = (edge * 0.5f + 24.dp).coerceAtMost(maxWidth)
        // Cramped case, for a screen 360dp wide at scale 1 and maxHeight 500dp: qrMin is 204dp and
        // the upper bound is 309.6dp, so 500 − 160 = 340 is clamped to 309.6dp. maxOf keeps the
        // upper bound at or above qrMin, so coerceIn never gets an inverted range.
        val qrSize = if (cramped) {
            (maxHeight - (160.dp * fontScale)).coerceIn(qrMin, maxOf(qrMin, maxWidth * 0.86f))
        } else {
            maxWidth * 0.86f
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(if (cramped) 12.dp else 28.dp))
            Text(
                step.title,
                style = if (cramped) display.copy(fontSize = 26.sp, lineHeight = 30.sp) else display,
                color = TongsColors.ink,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                step.body,
                style = TextStyle(fontSize = if (cramped) 14.sp else 16.sp),
                color = TongsColors.inkMuted,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(if (cramped) 12.dp else 20.dp))
            Surface(
                shape = RoundedCornerShape(if (cramped) 28.dp else 36.dp),
                color = TongsColors.card,
                modifier = Modifier.size(qrSize),
            ) {
                // Padding is applied before aspectRatio, so the image area stays square inside the
                // rounded card.
                Box(
                    Modifier
                        .padding(if (cramped) 12.dp else 18.dp)
                        .aspectRatio(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    // FilterQuality.None scales the 720px bitmap without smoothing, which keeps
                    // the module edges sharp for scanning.
                    qr?.let { bmp ->
                        Image(
                            bitmap = bmp,
                            contentDescription = "Pairing code for your iPhone",
                            filterQuality = FilterQuality.None,
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Minutes and zero-padded seconds: 75 remaining shows as 1:15.
            val m = remaining / 60
            val s = remaining % 60
            Text(
                "New code in $m:${"%02d".format(s)}",
                color = TongsColors.inkMuted,
                style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
            )
            Spacer(Modifier.height(16.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                LineIcon(Icons.lock, TongsColors.ink)
                Column {
                    Text(
                        "Then compare the safety code",
                        color = TongsColors.ink,
                        style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    )
                    Text(
                        "Both phones show the same 6 digits when it worked.",
                        color = TongsColors.inkMuted,
                        textAlign = TextAlign.Start,
                        style = TextStyle(fontSize = 14.sp),
                    )
                }
            }
            // The link to choose another phone appears only when the caller supplies a callback.
            if (onChangePurpose != null) {
                TextButton(onClick = onChangePurpose) { Text("Not iPhone? Choose another phone") }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
    // Drawn below the weighted box and only while unpaired, because the paired path returned
    // earlier.
    WaitingLine("Waiting for your iPhone")
}

/**
 * Encodes text as a square QR with error correction level M and a one-module quiet zone, then
 * builds a size×size ARGB bitmap.
 */
private fun qrBitmap(text: String, size: Int): Bitmap {
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 1,
    )
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    // Pixels are row-major to match createBitmap with stride equal to the width: for size 720,
    // index 721 maps to x 1, y 1.
    val pixels = IntArray(size * size) { i ->
        val x = i % size
        val y = i / size
        // Set modules take the ink color and unset ones the card color, so the quiet zone blends
        // into the card behind it.
        if (matrix[x, y]) TongsColors.ink.toArgb() else TongsColors.card.toArgb()
    }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
