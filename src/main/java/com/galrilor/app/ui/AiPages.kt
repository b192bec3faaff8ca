/*
 * Draws the AI Control screens in Compose: [AiControlPage] picks a sub-page by [Page], and each
 * sub-page uses the shared [AiPage] layout. The pages read the Grants and Plan flows and reload
 * grants each time they are opened. Turning a connection on passes through the module-level
 * [enableRun] flow: EnablePage stores an [EnableRun] and opens Progress. ProgressPage then runs
 * Grants.enable off the main thread with a 10 s limit, writes the answer back into the flow, and
 * retries by raising the attempt. A paused plan sends the user to the paywall before any enable
 * starts, while the app-rule and unlock pages write Rules and AssistantUnlock directly.
 */
package com.galrilor.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrilor.app.account.Plan
import com.galrilor.app.agent.AgentTools
import com.galrilor.app.agent.AssistantUnlock
import com.galrilor.app.agent.Grants
import com.galrilor.app.policy.ActivityLog
import com.galrilor.app.policy.ActivityTasks
import com.galrilor.app.policy.Rules
import com.galrilor.app.ui.theme.TongsColors
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/** The assistants this app knows how to connect, with where each one adds Tongs. */
private val KNOWN_ASSISTANTS = listOf(
    KnownAssistant("Claude", Color(0xFFD97757), "claude.ai", "https://claude.ai/settings/connectors"),
    KnownAssistant("ChatGPT", Color(0xFF10A37F), "chatgpt.com", "https://chatgpt.com/#settings/Connectors"),
)

/** How long Progress waits for the answer to an enable before calling it "timeout". */
private const val ENABLE_WAIT_MS = 10_000L

/**
 * The enable shown by the Progress page: which connection, whose, and once [done] the answer
 * (null = granted, else the error code). [attempt] restarts it after a rename or a retry.
 */
private data class EnableRun(
    val connection: String, val assistant: String,
    val attempt: Int = 0, val done: Boolean = false, val error: String? = null,
)

/**
 * Shared by EnablePage, which starts a run, and ProgressPage, which executes it. A new value that
 * is not equal to the last one, even a copy with only attempt changed, restarts Progress's effect.
 * Null means nothing was started. A finished run stays here after Done, so reopening Progress
 * shows the last answer without running it again.
 */
private val enableRun = MutableStateFlow<EnableRun?>(null)

/** The paywall reason while the plan has AI Control paused, else null. */
private fun pausedReason(plan: Plan.Entitlement?): PaywallReason? = when {
    /**
     * Checks run in order. Example: enforce = true and assistants = false gives ProEnded when
     * proEnded is true, otherwise TrialEnded. A null plan, a plan that is not enforced, or one
     * that includes assistants is never paused.
     */
    plan == null || !plan.enforce || plan.assistants -> null
    plan.proEnded -> PaywallReason.ProEnded
    else -> PaywallReason.TrialEnded
}

/** The live connections, each with the grant it holds here, then grants no connection lists. */
private fun entries(connections: List<Grants.Connection>, grants: List<Grants.Grant>): List<Entry> =
    connections.map { c ->
        Entry(c.assistant, c.origin, c.connection, grants.firstOrNull {
            // A grant belongs to a connection when its connection id matches, or when the
            // connection names a non-empty grant id equal to the grant's id. A grant that no
            // connection names either way becomes its own entry at the end. Example: connection A
            // with grant "g1", and grants g1 and g2 for B, give [A with g1, B with g2].
            it.connection == c.connection || (c.grant.isNotEmpty() && it.id == c.grant)
        })
    } + grants.filter { g -> connections.none { it.connection == g.connection || it.grant == g.id } }
        .map { Entry(it.assistant, it.origin, it.connection, it) }

/** The AI Control sub-pages that [Page] names. */
@Composable
fun AiControlPage(page: Page, onOpen: (Page) -> Unit, onBack: () -> Unit) {
    // System back calls the same onBack as the header, so both leave the page the same way.
    BackHandler(onBack = onBack)
    // Any Page value not listed here draws nothing.
    when (page) {
        Page.Assistants -> AssistantsPage(onOpen, onBack)
        is Page.Connect -> ConnectPage(page.assistant, onOpen, onBack)
        is Page.Enable -> EnablePage(page.connection, onOpen, onBack)
        Page.Progress -> ProgressPage(onBack)
        Page.AllowedApps -> AllowedAppsPage(onBack)
        Page.Activity -> ActivityPage(onBack)
        Page.UnlockConfirm -> UnlockConfirmPage(onBack)
        else -> {}
    }
}

/**
 * The whole page scrolls as one column: the header first, then the content, with 10 dp between
 * items.
 */
@Composable
private fun AiPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PageHeader(title, onBack)
        content()
    }
}

/**
 * Muted by default; callers pass attentionAccent to show errors.
 */
@Composable
private fun Note(text: String, color: Color = TongsColors.inkMuted) {
    Text(text, Modifier.padding(horizontal = 8.dp), color = color, fontSize = 15.sp, lineHeight = 21.sp)
}

/** Known assistants, the live connections and grants, and the rules pages. */
@Composable
private fun AssistantsPage(onOpen: (Page) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Runs once each time the page enters composition, refreshing the flows collected below.
    LaunchedEffect(Unit) { Grants.load(context) }
    val grants by Grants.list.collectAsState()
    val connections by Grants.connections.collectAsState()
    val plan by Plan.current.collectAsState()
    // The entry whose confirmation dialog is open; null means no dialog is shown.
    var disconnecting by remember { mutableStateOf<Entry?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    // Rebuilt on every recomposition from the current connections and grants.
    val list = entries(connections, grants)

    disconnecting?.let { e ->
        AlertDialog(
            onDismissRequest = { disconnecting = null },
            title = { Text("Disconnect ${e.name}?") },
            text = { Text("${e.name} will need to be connected again before it can use any phone.") },
            confirmButton = {
                TextButton({
                    disconnecting = null
                    // The dialog closes first. A successful disconnect also clears any earlier
                    // error note, and a false result shows the offline message.
                    note = if (Grants.disconnect(context, e.connection)) null
                    else "Couldn't reach Tongs' server. Check the internet and try again."
                }) { Text("Disconnect") }
            },
            dismissButton = { TextButton({ disconnecting = null }) { Text("Cancel") } },
        )
    }

    AiPage("AI Control", onBack) {
        // The banner appears only while pausedReason returns a reason. Its text tells a finished
        // Pro plan from a finished trial.
        pausedReason(plan)?.let { reason ->
            SettingsGroup {
                SettingsRow("AI Control is paused",
                    if (reason == PaywallReason.ProEnded) "Tongs Pro has ended." else "Your free trial has ended.",
                    color = TongsColors.attentionAccent)
                GroupDivider()
                SettingsRow("See Tongs Pro", arrow = true, onClick = { Paywall.open(reason) })
            }
        }
        note?.let { Note(it, TongsColors.attentionAccent) }
        SettingsHeading("Connected assistants")
        SettingsGroup {
            // With no entries, a placeholder row is shown and no rows follow.
            if (list.isEmpty()) SettingsRow("None yet", "Connect an assistant below.")
            list.forEachIndexed { i, e ->
                if (i > 0) GroupDivider()
                // Parts that are empty are dropped before joining, so an entry without an origin
                // shows only the on/off text.
                SettingsRow(e.name, listOf(e.origin, if (e.on) "On for this phone" else "Off for this phone")
                    .filter { it.isNotEmpty() }.joinToString(" · "))
                Row(Modifier.padding(horizontal = 8.dp)) {
                    // An entry with a grant offers Turn off, which revokes by grant id. An entry
                    // without a grant but with a connection offers Turn on. An entry with an empty
                    // connection gets no Disconnect button.
                    if (e.grant != null) TextButton({ Grants.revoke(context, e.grant.id) }) { Text("Turn off") }
                    else if (e.connection.isNotEmpty())
                        TextButton({ onOpen(Page.Enable(e.connection)) }) { Text("Turn on") }
                    if (e.connection.isNotEmpty())
                        TextButton({ disconnecting = e }) { Text("Disconnect", color = TongsColors.attentionAccent) }
                }
            }
        }
        SettingsHeading("Connect an assistant")
        SettingsGroup {
            KNOWN_ASSISTANTS.forEachIndexed { i, k ->
                if (i > 0) GroupDivider()
                SettingsRow(k.name, k.origin, true, onClick = { onOpen(Page.Connect(k.name)) })
            }
        }
        SettingsHeading("On this phone")
        SettingsGroup {
            // Read from Rules during composition, not observed, so the count is as of the last
            // recomposition.
            SettingsRow("Allowed apps", if (Rules.mode(context) == Rules.Mode.FULL_ACCESS) "Full access"
                else "${Rules.allowed(context).size} allowed", true, onClick = { onOpen(Page.AllowedApps) })
            GroupDivider()
            SettingsRow("Activity", "What assistants did here", true, onClick = { onOpen(Page.Activity) })
            GroupDivider()
            SettingsRow("Unlock for assistants", if (AssistantUnlock.enabled(context)) "On" else "Off", true,
                onClick = { onOpen(Page.UnlockConfirm) })
        }
    }
}

/** How to connect one assistant, its link, and its connections waiting to be turned on here. */
@Composable
private fun ConnectPage(assistant: String, onOpen: (Page) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // The name match ignores case. An unknown name gets a plain entry with no origin and no URL,
    // so the header shows the name and the open button is hidden.
    val known = KNOWN_ASSISTANTS.firstOrNull { it.name.equals(assistant, ignoreCase = true) }
        ?: KnownAssistant(assistant, TongsColors.ink, "", "")
    val connections by Grants.connections.collectAsState()
    var note by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { Grants.load(context) }

    AiPage("Connect ${known.name}", onBack) {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).clip(CircleShape).background(known.color), contentAlignment = Alignment.Center) {
                // The avatar shows the first character of the assistant name.
                Text(known.name.take(1), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Text(known.origin.ifEmpty { known.name }, Modifier.padding(start = 12.dp),
                color = TongsColors.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        Note("1. Open ${known.name} and add Tongs in its connectors settings.\n" +
            "2. Sign in there with the account this phone uses.\n" +
            "3. The connection then shows up here: turn it on for this phone.")
        if (known.url.isNotEmpty()) PrimaryButton("Open ${known.name}", {
            // A successful launch clears the note through the trailing null. When no app can
            // handle the URL, the note shows the error instead. NEW_TASK is added because the
            // launch uses the composition's context.
            note = try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(known.url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); null
            } catch (e: ActivityNotFoundException) { "No browser can open ${known.url}" }
        })
        note?.let { Note(it, TongsColors.attentionAccent) }
        // Lists this assistant's connections (name compared ignoring case) that are marked off for
        // this phone; each row opens its consent page.
        val waiting = connections.filter { it.offHere && it.assistant.equals(known.name, ignoreCase = true) }
        if (waiting.isNotEmpty()) {
            SettingsHeading("Waiting for this phone")
            SettingsGroup {
                waiting.forEachIndexed { i, c ->
                    if (i > 0) GroupDivider()
                    SettingsRow("Turn on ${c.assistant}", c.origin.ifEmpty { null }, true,
                        onClick = { onOpen(Page.Enable(c.connection)) })
                }
            }
        }
    }
}

/** The consent for one connection; turning it on starts the enable that Progress shows. */
@Composable
private fun EnablePage(connection: String, onOpen: (Page) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { Grants.load(context) }
    val connections by Grants.connections.collectAsState()
    val grants by Grants.list.collectAsState()
    val plan by Plan.current.collectAsState()
    // Null while the connection is missing from the list, for example before the load finishes.
    // The page then says "The assistant" and shows no origin.
    val c = connections.firstOrNull { it.connection == connection }
    val assistant = c?.assistant?.ifEmpty { null } ?: "The assistant"
    // True when any grant carries this connection; the page then shows Done instead of Turn on.
    val on = grants.any { it.connection == connection }

    AiPage("Turn on $assistant", onBack) {
        Note("$assistant${c?.origin?.ifEmpty { null }?.let { " ($it)" } ?: ""} will be able to see this " +
            "phone's screen and use the apps you allow. You can turn it off anytime in AI Control.")
        if (on) {
            SettingsGroup { SettingsRow("$assistant is on for this phone") }
            PrimaryButton("Done", onBack)
        } else PrimaryButton("Turn on", {
            // The plan is checked at the moment of the press. A paused plan opens the paywall and
            // starts no run.
            val paused = pausedReason(plan)
            if (paused != null) Paywall.open(paused)
            else {
                // Replaces any earlier run with a fresh one (attempt 0, not done), which Progress
                // starts as soon as it is shown.
                enableRun.value = EnableRun(connection, assistant)
                onOpen(Page.Progress)
            }
        })
    }
}

/** The message for an enable's answer. */
private fun enableMessage(code: String, assistant: String): String = when (code) {
    "name-taken" -> "Another phone on your account already has this phone's name. Rename this phone, then try again."
    "plan-androids" -> "Tongs Free includes one Android phone for $assistant. Tongs Pro lets it use this one too."
    "too-many-androids" -> "$assistant already uses as many Android phones as an account can have. Turn it off on another phone first."
    "no-connection" -> "This connection is gone. Connect $assistant again."
    "offline" -> "Couldn't reach Tongs' server. Check the internet and try again."
    "timeout" -> "No answer came in time. Try again."
    else -> "Couldn't turn on $assistant ($code)."
}

/** Runs the enable that [enableRun] holds and shows its answer. */
@Composable
private fun ProgressPage(onBack: () -> Unit) {
    val context = LocalContext.current
    val run by enableRun.collectAsState()
    var renaming by remember { mutableStateOf(false) }
    // A local copy of the delegated state, so the checks below can smart-cast it.
    val r = run
    // Keyed on the whole run. Writing the done copy re-keys the effect, but that pass returns at
    // once because done is true.
    LaunchedEffect(r) {
        if (r == null || r.done) return@LaunchedEffect
        // The blocking get runs on the IO dispatcher and waits at most ENABLE_WAIT_MS. Any
        // exception, including the time limit, becomes "timeout". A null answer means granted:
        // error stays null, and the page shows success.
        val answer = withContext(Dispatchers.IO) {
            runCatching { Grants.enable(context, r.connection).get(ENABLE_WAIT_MS, TimeUnit.MILLISECONDS) }
                .getOrElse { "timeout" }
        }
        enableRun.value = r.copy(done = true, error = answer)
        // Besides the message and its button, this answer opens the paywall straight away.
        if (answer == "plan-androids") Paywall.open(PaywallReason.SecondAndroid(r.assistant))
    }
    // Raising attempt makes the copy differ from the stored value and so re-runs the effect.
    // Example: attempt 0 with error "timeout" becomes attempt 1, not done, with no error.
    val retry = { r?.let { enableRun.value = it.copy(attempt = it.attempt + 1, done = false, error = null) } }
    // Dismissing only closes the dialog; confirming closes it and retries the enable.
    if (renaming) RenameDialog({ renaming = false }, { renaming = false; retry() })

    AiPage(r?.assistant ?: "AI Control", onBack) {
        // Cases are checked in order: no run, still running, granted (no error), then failed.
        when {
            r == null -> Note("Nothing is being turned on.")
            !r.done -> WaitingLine("Turning on ${r.assistant}…")
            r.error == null -> {
                SettingsGroup { SettingsRow("${r.assistant} is on for this phone", "It can now use the apps you allow.") }
                PrimaryButton("Done", onBack)
            }
            else -> {
                Note(enableMessage(r.error, r.assistant), TongsColors.attentionAccent)
                // Each error code gets its own next step. Codes that are not listed only offer
                // Back.
                when (r.error) {
                    "name-taken" -> PrimaryButton("Rename this phone", { renaming = true })
                    "plan-androids" -> PrimaryButton("See Tongs Pro", { Paywall.open(PaywallReason.SecondAndroid(r.assistant)) })
                    "offline", "timeout" -> PrimaryButton("Try again", { retry() })
                    else -> PrimaryButton("Back", onBack)
                }
            }
        }
    }
}

/** Rules' mode and the installed apps, each allowed or not. */
@Composable
private fun AllowedAppsPage(onBack: () -> Unit) {
    val context = LocalContext.current
    // Both values are copied from Rules and updated after each write, so the radios and switches
    // follow changes made on this page.
    var mode by remember { mutableStateOf(Rules.mode(context)) }
    var allowed by remember { mutableStateOf(Rules.allowed(context)) }
    // The app list and each app's flags are built once per visit to the page.
    val apps = remember {
        AgentTools.launchable(context)
            .map { AppRow(it.pkg, it.label, Rules.isSensitive(context, it.pkg), Rules.isFinance(context, it.pkg)) }
    }

    AiPage("Allowed apps", onBack) {
        SettingsGroup {
            listOf(
                Triple(Rules.Mode.ALLOWED_APPS, "Only apps you allow", "Other apps ask you first."),
                Triple(Rules.Mode.FULL_ACCESS, "Full access", "Every app except finance apps, without asking."),
            ).forEachIndexed { i, (m, title, detail) ->
                if (i > 0) GroupDivider()
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        // Tapping the row and tapping the radio button do the same thing.
                        SettingsRow(title, detail, onClick = { Rules.setMode(context, m); mode = m })
                    }
                    RadioButton(mode == m, { Rules.setMode(context, m); mode = m })
                }
            }
        }
        SettingsHeading("Apps")
        SettingsGroup {
            if (apps.isEmpty()) SettingsRow("No apps found")
            apps.forEachIndexed { i, a ->
                if (i > 0) GroupDivider()
                Row(Modifier.fillMaxWidth().padding(end = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        SettingsRow(a.name, when {
                            a.finance -> "Finance app · asks every time"
                            a.sensitive -> "Sensitive"
                            else -> null
                        })
                    }
                    // Finance apps always show as off and cannot be toggled, whatever the allowed
                    // set holds. A toggle writes the rule and then re-reads the whole allowed set.
                    Switch(
                        checked = !a.finance && a.pkg in allowed,
                        onCheckedChange = { Rules.setAllowed(context, a.pkg, it); allowed = Rules.allowed(context) },
                        Modifier.semantics { contentDescription = a.name },
                        enabled = !a.finance,
                    )
                }
            }
        }
    }
}

/** What the assistants did, as tasks, newest first. */
@Composable
private fun ActivityPage(onBack: () -> Unit) {
    val context = LocalContext.current
    // Built once per visit to the page; new activity appears only after the page is opened again.
    val tasks = remember { activityTasks(context) }
    AiPage("Activity", onBack) {
        if (tasks.isEmpty()) Note("Nothing yet. What assistants do on this phone shows here.")
        else SettingsGroup {
            tasks.forEachIndexed { i, t ->
                if (i > 0) GroupDivider()
                // Picks singular or plural for the count. The task's end time is read as epoch
                // milliseconds and formatted as a medium date with a short time.
                SettingsRow("${t.assistant} · ${t.app}",
                    "${t.actions} ${if (t.actions == 1) "action" else "actions"} · " +
                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(t.ended)))
            }
        }
    }
}

/**
 * Groups the most recent 1000 log entries into tasks. Launcher packages are given no label, and
 * every other package gets its app label.
 */
private fun activityTasks(context: Context): List<ActivityTasks.Task> =
    ActivityTasks.group(ActivityLog.recent(context, 1000)) {
        if (AgentTools.isLauncher(context, it)) null else AgentTools.label(context, it)
    }

/** The consent for assistants unlocking this phone with its PIN. */
@Composable
private fun UnlockConfirmPage(onBack: () -> Unit) {
    val context = LocalContext.current
    // Read once on entry and then changed only by this page's buttons.
    var enabled by remember { mutableStateOf(AssistantUnlock.enabled(context)) }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AiPage("Unlock for assistants", onBack) {
        Note("When an assistant needs this phone while it is locked, Tongs can unlock it with your PIN " +
            "and lock it again when the assistant is done. The PIN stays on this phone.")
        if (enabled) {
            SettingsGroup {
                SettingsRow("Unlocking is on", if (AssistantUnlock.failed(context))
                    "The lock screen refused this PIN. Stop unlocking, then save the right one." else null)
            }
            // Forgets the saved PIN and brings back the PIN field.
            PrimaryButton("Stop unlocking", { AssistantUnlock.forget(context); enabled = false })
        } else {
            // Any edit clears the previous error. The input is masked and uses a numeric password
            // keyboard.
            OutlinedTextField(
                pin, { pin = it; error = null }, Modifier.fillMaxWidth(),
                label = { Text("This phone's PIN") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            error?.let { Note(it, TongsColors.attentionAccent) }
            PrimaryButton("Allow unlocking", {
                // Only a PIN that save accepts turns unlocking on and clears the field. The button
                // stays disabled while the field is empty.
                if (AssistantUnlock.save(context, pin)) { enabled = true; pin = "" }
                else error = "That isn't a PIN this phone can use."
            }, enabled = pin.isNotEmpty())
        }
    }
}
