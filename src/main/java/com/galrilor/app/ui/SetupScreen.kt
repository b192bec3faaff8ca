/*
 * Renders the first-run setup flow in Compose. SetupScreen takes the step at the given index and
 * picks a step composable by its kind. Most steps draw their content through StepBody and put
 * their action buttons below it. Steps never change the index themselves: they report through
 * callbacks, such as onConfirm with the step id or "skip." plus the id, onPaired and onRevisit,
 * and the caller moves the flow forward. Pairing and helper steps hand work to PairingService and
 * startHelper and watch the state they expose. Sign-in works through Account. Context.openFirst is
 * the shared way to open a system settings page, trying a list of fallback intents in order.
 */
package com.galrilor.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.galrilor.app.HealthLog
import com.galrilor.app.account.Account
import com.galrilor.app.account.Plan
import com.galrilor.app.adb.PairingService
import com.galrilor.app.daemon.TongsdClient
import com.galrilor.app.setup.SetupStep
import com.galrilor.app.setup.StepKind
import com.galrilor.app.ui.theme.TongsColors
import com.galrilor.app.usage.Usage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** First-run setup: one step per screen under a shared header. */
@Composable
fun SetupScreen(
    steps: List<SetupStep>,
    index: Int,
    onFinishLater: () -> Unit,
    onConfirm: (String) -> Unit,
    onPaired: () -> Unit,
    onPairedDetected: () -> Unit,
    onRevisit: (String) -> Unit = {},
    onChangePurpose: (() -> Unit)? = null,
) {
    // steps[index] throws if index is outside the list, so the caller must keep index within range
    // of steps.
    val step = steps[index]
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 20.dp, bottom = 24.dp)) {
        StepHeader(steps, index, onFinishLater)
        when (step.kind) {
            // The Xiaomi help link is offered only when the flow contains the
            // "xiaomi-notification-style" step. remember keyed on onRevisit keeps the same lambda
            // across recompositions while the callback is unchanged.
            StepKind.PAIR_CODE -> PairCodeStep(step, onXiaomiStyle = if (steps.any { it.id == "xiaomi-notification-style" }) remember(onRevisit) { { onRevisit("xiaomi-notification-style") } } else null)
            StepKind.START_HELPER -> HelperStep(step)
            StepKind.PAIR_IPHONE -> PairIphoneStep(step, onPaired, onPairedDetected, onChangePurpose)
            // Skipping sign-in is offered only when the flow includes an iPhone pairing step. With
            // no such step, onSkip is null and SignInStep shows the trial line instead of a skip
            // button. A skip confirms the id with a "skip." prefix, so a step with id "x" sends
            // "skip.x".
            StepKind.SIGN_IN -> SignInStep(step, onSkip = if (steps.any { it.kind == StepKind.PAIR_IPHONE }) remember(step, onConfirm) { { onConfirm("skip.${step.id}") } } else null)
            // Consent is always skippable, using the same "skip." prefix convention as sign-in.
            StepKind.CONSENT -> ConsentStep(step, onSkip = remember(step, onConfirm) { { onConfirm("skip.${step.id}") } })
            else -> PlainStep(step, onConfirm)
        }
    }
}

/** Starts the first intent that opens; true if any did. */
fun Context.openFirst(intents: List<Intent>): Boolean = intents.any { intent ->
    runCatching { startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
}

/**
 * StepBody takes weight(1f) and scrolls, so whatever the caller places after it in the same column
 * (waiting line, buttons) stays pinned at the bottom while long content scrolls. Content order is
 * title, optional setting name, illustration, extra slot, then body.
 */
@Composable
private fun ColumnScope.StepBody(step: SetupStep, extra: @Composable () -> Unit = {}) {
    Column(
        Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(28.dp))
        Text(step.title, style = display, color = TongsColors.ink)
        step.setting?.let {
            Spacer(Modifier.height(10.dp))
            OnThisPhone(it, TextStyle(fontSize = 16.sp, lineHeight = 23.sp))
        }
        // An empty illustration list draws nothing, not even the spacer.
        if (step.illustration.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            SettingsIllustration(step.illustration, step.highlight)
        }
        // The extra slot sits between the illustration and the body. Steps use it for error text
        // and input fields.
        extra()
        Spacer(Modifier.height(16.dp))
        // The setting name, if any, is passed to TaggedText as a set along with the body. With no
        // setting the set is empty.
        TaggedText(
            step.body,
            TextStyle(fontSize = 16.sp, lineHeight = 23.sp),
            TongsColors.inkMuted,
            setOfNotNull(step.setting),
        )
    }
}

/** The setting page the user lands on, sketched in the phone's own language. */
@Composable
private fun SettingsIllustration(rows: List<String>, highlight: String?) {
    val context = LocalContext.current
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(36.dp), color = TongsColors.card) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            // Each row is drawn in order. Only a row equal to highlight is inverted (dark fill,
            // white bold text), and a null highlight leaves every row plain.
            rows.forEach { row ->
                val selected = row == highlight
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (selected) TongsColors.ink else Color.Transparent)
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // localRowName is remembered per row string, so the lookup runs once per row
                    // rather than on every recomposition.
                    Text(
                        remember(row) { localRowName(context, row) },
                        Modifier.weight(1f),
                        color = if (selected) Color.White else TongsColors.inkMuted,
                        style = TextStyle(
                            fontSize = 16.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                    )
                    if (selected) Text(
                        when {
                            // The "tap ×7" hint appears only on a highlighted row whose text
                            // contains "Build" or "OS version". Any other highlighted row gets an
                            // empty trailing text.
                            row.contains("Build") || row.contains("OS version") -> "tap ×7"
                            else -> ""
                        },
                        color = TongsColors.green,
                        style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.PlainStep(step: SetupStep, onConfirm: (String) -> Unit) {
    val context = LocalContext.current
    // openFailed is recomputed on every tap of the primary button: it becomes true when no intent
    // opened and false again after a later tap succeeds.
    val openFailed = remember { mutableStateOf(false) }
    StepBody(step) {
        if (openFailed.value) {
            Spacer(Modifier.height(12.dp))
            Text(
                "Couldn't open that settings page. Please open it yourself.",
                color = TongsColors.attentionAccent,
                style = TextStyle(fontSize = 14.sp),
            )
        }
    }
    // MANUAL steps get a Done button that confirms the step id directly. Every other kind only
    // shows a waiting line and relies on the caller to notice completion.
    if (step.kind == StepKind.MANUAL) {
        TextButton(onClick = { onConfirm(step.id) }, Modifier.fillMaxWidth()) {
            Text("Done", color = TongsColors.inkMuted, fontSize = 15.sp)
        }
    } else {
        WaitingLine("Waiting for you to finish")
    }
    PrimaryButton(step.action, { openFailed.value = !context.openFirst(step.intents) })
}

@Composable
private fun ColumnScope.PairCodeStep(step: SetupStep, onXiaomiStyle: (() -> Unit)? = null) {
    val context = LocalContext.current
    // The cast yields null when the context is not an Activity. openSettings then launches the
    // intents without the split-screen flags.
    val activity = context as? Activity
    val error = remember { mutableStateOf<String?>(null) }
    val showHelp = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    // pairState drives the Working checks that disable the field and the Pair button, and the
    // Failed check that shows its message.
    val pairState by PairingService.state.collectAsState()
    // Keyed on Unit, this registers once. leavePairingScreen runs whenever this step leaves
    // composition, including when the flow advances.
    DisposableEffect(Unit) {
        onDispose { leavePairingScreen() }
    }
    // pending holds the action that was deferred while the permission dialog is up. The launcher
    // callback either runs it or drops it.
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        if (results.values.any { !it }) {
            error.value = "Tongs needs notification and local network permission to pair."
        } else {
            pending.value?.invoke()
        }
        pending.value = null
    }
    fun openSettings() {
        val intents = step.intents.map {
            // In multi-window mode, each intent is copied and flagged to open adjacent, in its own
            // task. Settings then opens beside Tongs so the code can be typed while the pairing
            // screen stays visible. Outside multi-window the original intents are used unchanged.
            if (activity != null && activity.isInMultiWindowMode) Intent(it).addFlags(
                Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK,
            ) else it
        }
        if (!context.openFirst(intents)) {
            error.value = "Couldn't open Wireless debugging. Please open it yourself."
        }
    }
    // Notification permission is always checked. The local network permission string is added only
    // on SDK 37 and up. Only permissions not yet granted are returned, so an empty list means
    // nothing is needed.
    fun missing(): List<String> = listOfNotNull(
        android.Manifest.permission.POST_NOTIFICATIONS,
        if (Build.VERSION.SDK_INT >= 37) "android.permission.ACCESS_LOCAL_NETWORK" else null,
    ).filter { context.checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED }
    // If nothing is missing, the action runs at once. Otherwise it is parked in pending and runs
    // only from the launcher callback after every requested permission is granted.
    fun withPermissions(action: () -> Unit) {
        val needed = missing()
        if (needed.isEmpty()) action() else {
            pending.value = action
            launcher.launch(needed.toTypedArray())
        }
    }

    StepBody(step) {
        Spacer(Modifier.height(20.dp))
        // While pairing is Working, the field is disabled and the button reads "Pairing…".
        val working = pairState is PairingService.Companion.AppState.Working
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it.filter(Char::isDigit).take(6); PairingService.clearState() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !working,
            label = SetupScreenContent.pairingCodeLabel,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        SecondaryButton(
            if (working) "Pairing…" else "Pair",
            {
                // A tap does nothing unless exactly six digits are entered and no pairing is
                // already running.
                if (code.value.length == 6 && !working) {
                    withPermissions { PairingService.submit(context, code.value) }
                }
            },
            Modifier.fillMaxWidth(),
        )
        (pairState as? PairingService.Companion.AppState.Failed)?.let {
            Spacer(Modifier.height(8.dp))
            Text(it.message, color = TongsColors.attentionAccent, style = TextStyle(fontSize = 14.sp))
        }
        TextButton(onClick = { showHelp.value = !showHelp.value }, contentPadding = PaddingValues(0.dp)) {
            Text("Can't see the notification?", color = TongsColors.inkMuted, fontSize = 15.sp)
        }
        // The help text toggles on each tap of the link above it and starts hidden.
        if (showHelp.value) NoBoxHelp(onXiaomiStyle)
        error.value?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = TongsColors.attentionAccent, style = TextStyle(fontSize = 14.sp))
        }
    }
    // This step never confirms itself: it waits while the caller watches pairing progress.
    WaitingLine("Waiting for the pairing code")
    PrimaryButton(step.action, {
        // Start the pairing service, then open Wireless debugging.
        withPermissions {
            // Both calls sit inside withPermissions, so neither runs until the needed permissions
            // are granted.
            PairingService.start(context)
            openSettings()
        }
    })
}

/** What works when there's no pairing box: the notification, or split screen. */
@Composable
private fun NoBoxHelp(onXiaomiStyle: (() -> Unit)?) {
    val context = LocalContext.current
    Column(Modifier.padding(top = 4.dp)) {
        // The Xiaomi tip and its link appear only when a callback is supplied, which SetupScreen
        // does only when the Xiaomi step exists.
        onXiaomiStyle?.let {
            HelpText("On Xiaomi, switch the notification style to Android. The box then shows in the notification.")
            TextButton(onClick = it, contentPadding = PaddingValues(0.dp)) {
                Text("Show me how", color = TongsColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(4.dp))
        }
        HelpText("If the Tongs notification has no box, swipe down on it or tap its arrow to expand it, then tap Enter code.")
        Spacer(Modifier.height(6.dp))
        HelpText("Pull down from the top left of the screen while the pairing code is showing. On some phones, pulling from the top right opens the control panel instead.")
        Spacer(Modifier.height(6.dp))
        // The sentence starts with "Or open" when the Xiaomi tip is shown above it, and with
        // "Open" otherwise.
        HelpText("${onXiaomiStyle?.let { "Or open " } ?: "Open "}Tongs and Settings side by side with split screen or a floating window. In Settings, go to Wireless debugging and tap Pair device with pairing code. Stay on that screen and type the code in the Pairing code box in Tongs.")
        Spacer(Modifier.height(6.dp))
        HelpText("Leaving the pairing code screen cancels pairing, so keep it open while you type.")
        Spacer(Modifier.height(6.dp))
        HelpText("No notification from Tongs at all? Check that Tongs notifications are on.")
        // This button tries this app's notification settings first and falls back to the main
        // Settings screen. Whether either opened is ignored.
        TextButton(
            onClick = {
                context.openFirst(
                    listOf(
                        Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName),
                        Intent(android.provider.Settings.ACTION_SETTINGS),
                    ),
                )
            },
            contentPadding = PaddingValues(0.dp),
        ) { Text("Open settings", color = TongsColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
    }
}

@Composable
private fun HelpText(text: String) {
    Text(text, color = TongsColors.ink, style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp))
}

@Composable
private fun ColumnScope.HelperStep(step: SetupStep) {
    val context = LocalContext.current
    // attempts is the LaunchedEffect key. The retry button increments it, which cancels and
    // restarts the effect for another start.
    val attempts = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val running = remember { mutableStateOf(false) }
    LaunchedEffect(attempts.intValue) {
        // If the helper already answers, the effect ends without touching state. running stays
        // false and error stays null, so the waiting line remains.
        if (TongsdClient.isAlive()) return@LaunchedEffect
        running.value = true
        error.value = null
        // Runs off the main thread. Any exception becomes the result instead of escaping the
        // effect. NonCancellable: the start finishes and its result is recorded even when the
        // step leaves the screen meanwhile (the helper answering makes the step done).
        val result = withContext(NonCancellable + Dispatchers.IO) { runCatching { startHelper(context) } }
        val failure = result.exceptionOrNull()
        Usage.record(
            "helper_start_result",
            mapOf(
                "result" to when (failure) {
                    // Outcomes are sorted for Usage. No exception gives "ok". An
                    // IllegalStateException whose message mentions Wireless debugging gives
                    // "adb_connect_failed". Anything else, including an IllegalStateException with
                    // a null message, gives "failed".
                    null -> "ok"
                    is IllegalStateException -> if (failure.message?.contains("Wireless debugging") == true) {
                        "adb_connect_failed"
                    } else {
                        "failed"
                    }
                    else -> "failed"
                },
            ),
        )
        if (failure != null) {
            // Only the exception class name is logged, not its message.
            HealthLog.event("setup", "helper start failed: ${failure.javaClass.simpleName}")
            error.value = "Couldn't start the helper. Make sure Wireless debugging is on and this phone is on Wi-Fi."
        }
        // running is reset only after the result is recorded, so the retry button cannot appear
        // mid-start.
        running.value = false
    }

    StepBody(step) {
        if (error.value != null) {
            Spacer(Modifier.height(12.dp))
            Text(error.value!!, color = TongsColors.attentionAccent, style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp))
        }
    }
    // The waiting line shows on first arrival (not running and no error yet) and during each
    // start. The retry button appears only after a failed start leaves an error behind.
    if (running.value || error.value == null) {
        // The helper starts on arrival; the button only shows after a failure.
        WaitingLine("Starting the helper")
    } else {
        PrimaryButton(step.action, { attempts.intValue++ })
    }
}

/** Two-way prompt: the button opens the prompt, "Not now" moves on. */
@Composable
private fun ColumnScope.ConsentStep(step: SetupStep, onSkip: () -> Unit) {
    // ConsentStep puts its buttons after StepBody, so they stay below the scrolling consent card.
    val context = LocalContext.current
    // The consent card: what Tongs reads, where it goes, what's left out.
    StepBody(step, SetupScreenContent.consentCard)
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The row weights are 1 and 1.6, so "Not now" gets about 38% of the width and the primary
        // button about 62% (1.6 / 2.6).
        SecondaryButton("Not now", onClick = onSkip, modifier = Modifier.weight(1f))
        Box(Modifier.weight(1.6f), contentAlignment = Alignment.TopStart) {
            // The result of openFirst is ignored here, so this step shows no message if no intent
            // opened.
            PrimaryButton(step.action, { context.openFirst(step.intents) })
        }
    }
}

@Composable
internal fun ConsentRow(icon: List<String>, title: String, body: String) {
    Row(Modifier.padding(vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        // Title and body sit in a column beside the icon, aligned to its top.
        LineIcon(icon, TongsColors.ink)
        Column {
            Text(title, color = TongsColors.ink, style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.height(2.dp))
            Text(body, color = TongsColors.inkMuted, style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp))
        }
    }
}

@Composable
private fun SignInStep(step: SetupStep, onSkip: (() -> Unit)?) {
    // Without a current Activity, the step draws nothing at all.
    val activity = LocalActivity.current ?: return
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val join by Account.join.collectAsState()
    // A paired iPhone offers its account first.
    val iphone = if (join.isNotEmpty()) Account.iphoneName(LocalContext.current, join) else null
    val showEmail = remember { mutableStateOf(false) }
    // The email page replaces the whole step while shown. Both back and signed-in simply hide it
    // again.
    if (showEmail.value) {
        SignInEmailPage(onBack = { showEmail.value = false }, onSignedIn = { showEmail.value = false })
        return
    }
    Column(Modifier.fillMaxSize()) {
        // The assistant tile only shows when there is room for it; the rest scrolls.
        BoxWithConstraints(Modifier.weight(1f)) {
            // The tile's height threshold scales with the font scale. At fontScale 1.3, for
            // example, the tile needs at least 598dp (460 × 1.3) of room.
            val tall = maxHeight >= 460.dp * LocalDensity.current.fontScale
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Spacer(Modifier.height(8.dp))
                if (tall) {
                    AssistantTile()
                    Spacer(Modifier.height(28.dp))
                }
                Text(step.title, style = display, color = TongsColors.ink)
                Spacer(Modifier.height(12.dp))
                // With a paired iPhone, its text replaces step.body. Otherwise the step's own body
                // is shown.
                val bodyText = iphone?.let {
                    "This phone is paired with $it, which is already signed in. " +
                        "Use that account, and every new connection still needs your OK."
                } ?: step.body
                Text(bodyText, color = TongsColors.inkMuted, style = TextStyle(fontSize = 16.sp, lineHeight = 24.sp))
                error.value?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = TongsColors.attentionAccent, style = TextStyle(fontSize = 14.sp))
                }
                Spacer(Modifier.height(16.dp))
            }
        }
        // attempt sets busy and clears the old error before launching. A user cancellation ends
        // quietly. Any other exception shows its message, or a fallback if it has none. busy is
        // reset after either path.
        fun attempt(action: suspend () -> Unit) {
            busy.value = true
            error.value = null
            scope.launch {
                try {
                    action()
                } catch (e: GetCredentialCancellationException) {
                    // Cancelled by the user: no error shown.
                } catch (e: Exception) {
                    error.value = e.message ?: "Sign-in didn't finish. Try again."
                }
                busy.value = false
            }
        }
        // With a paired iPhone, the main button signs in with a null activity and a second button
        // offers the account chooser with the activity. Without one, a single button uses the
        // activity.
        iphone?.let { name ->
            PrimaryButton(
                if (busy.value) "Signing in…" else "Use the Account on $name",
                enabled = !busy.value,
                onClick = { attempt { Account.signIn(activity = null) } },
            )
            TextButton(
                onClick = { attempt { Account.signIn(activity) } },
                Modifier.fillMaxWidth().height(52.dp),
                enabled = !busy.value,
            ) {
                Text("Choose another Account", color = TongsColors.inkMuted, fontSize = 15.sp)
            }
        } ?: PrimaryButton(
            if (busy.value) "Signing in…" else step.action,
            enabled = !busy.value,
            onClick = { attempt { Account.signIn(activity) } },
        )
        // The email link is disabled while a sign-in attempt is busy.
        EmailSignInLink(!busy.value) { showEmail.value = true }
        // A null onSkip means the flow has no iPhone pairing step, so the trial line is shown
        // instead of a skip option.
        if (onSkip == null) {
            Spacer(Modifier.height(16.dp))
            // The trial length comes from the current plan only when it is positive. A missing
            // plan, a null value or 0 falls back to 14 days.
            val trialDays = Plan.current.value?.trialDays
                ?.takeIf { it > 0 } ?: 14
            Text(
                "Free for $trialDays days once your first assistant connects.",
                Modifier.fillMaxWidth(),
                color = TongsColors.inkMuted,
                textAlign = TextAlign.Center,
                style = TextStyle(fontSize = 13.sp),
            )
        } else {
            // Skip is disabled while busy, so it cannot race an in-flight sign-in.
            TextButton(onClick = onSkip, Modifier.fillMaxWidth().height(52.dp), enabled = !busy.value) {
                Text("Skip for now", color = TongsColors.inkMuted, fontSize = 15.sp)
            }
            Text(
                "You can connect an assistant later from the status page.",
                Modifier.fillMaxWidth(),
                color = TongsColors.inkMuted,
                textAlign = TextAlign.Center,
                style = TextStyle(fontSize = 13.sp),
            )
        }
    }
}
