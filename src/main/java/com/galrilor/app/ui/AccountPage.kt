/*
 * Builds the account and diagnostics screens in Compose, along with shared settings pieces (group
 * card, row, heading, divider) that they are assembled from. Account, plan and billing state are
 * read from flows collected as Compose state, so the pages recompose whenever any of them emits.
 * Account actions on the page go through a local run helper that lets one call run at a time and
 * writes any failure into MainActivity.accountError, which the page shows at its foot. Plan
 * wording comes from ordered when branches, where the first matching case wins. The diagnostics
 * page reports app, helper, server and device details, and in debug builds adds shell test buttons
 * whose progress text fills an output box.
 */
package com.galrilor.app.ui

import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.platform.LocalContext
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.galrilor.app.BuildConfig
import com.galrilor.app.HealthLog
import com.galrilor.app.MainActivity
import com.galrilor.app.account.Account
import com.galrilor.app.account.Plan
import com.galrilor.app.billing.PlayBilling
import com.galrilor.app.daemon.TongsdClient
import com.galrilor.app.signal.TongsService
import com.galrilor.app.ui.theme.TongsColors
import com.galrilor.daemon.Tongsd
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** A settings group: an inset rounded block of rows. */
@Composable
fun SettingsGroup(content: @Composable () -> Unit) {
    // The card color and 28dp corners make the group; the Column stacks the rows and dividers
    // handed in as content.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = TongsColors.card,
        shape = RoundedCornerShape(28.dp),
    ) {
        Column { content() }
    }
}

@Composable
fun GroupDivider() {
    // The 18dp inset matches SettingsRow's horizontal padding, so dividers line up with row text
    // and stop short of the card edges.
    HorizontalDivider(Modifier.padding(horizontal = 18.dp), color = TongsColors.divider)
}

@Composable
fun SettingsHeading(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 8.dp, top = 6.dp),
        color = TongsColors.inkMuted,
        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** A settings row: title, optional detail, optional chevron; tappable when it has an onClick. */
@Composable
fun SettingsRow(
    title: String,
    detail: String? = null,
    arrow: Boolean = false,
    color: Color = TongsColors.ink,
    onClick: (() -> Unit)? = null,
) {
    // The row layout is built as a lambda so the same content can be placed either inside a
    // clickable Surface or on its own without repeating it.
    val content: @Composable () -> Unit = {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all remaining width, which keeps the chevron pinned
            // to the right edge.
            Column(Modifier.weight(1f)) {
                Text(title, color = color, fontSize = 16.sp)
                if (detail != null) Text(
                    detail, Modifier.padding(top = 2.dp),
                    color = TongsColors.inkMuted, fontSize = 14.sp, lineHeight = 19.sp,
                )
            }
            if (arrow) LineIcon(Icons.chevron, Color(0xFF8A90A0), 20.dp, stroke = 2.4f)
        }
    }
    // With an onClick the Surface supplies click handling, and its card color matches the group
    // background; with null the row is plain content and cannot be tapped.
    if (onClick != null) Surface(onClick = onClick, color = TongsColors.card) { content() }
    else content()
}

/** Subtitle for the Account row: the sign-in state first, then what the plan is. */
@Composable
fun accountStatus(): String {
    val ctx = LocalContext.current
    val account by Account.info.collectAsState()
    val known by Account.known.collectAsState()
    val plan by Plan.current.collectAsState()
    val pending by PlayBilling.pending.collectAsState()
    val autoRenewing by PlayBilling.autoRenewing.collectAsState()
    // With no account, "Not signed in" appears only once Account.known is true; before the first
    // read finishes the subtitle reads "Checking…".
    val me = account ?: return if (known) "Not signed in" else "Checking…"
    // Signed in but with no plan loaded yet, only the sign-in state can be shown.
    val info = plan ?: return "Signed in"
    // A pending payment counts only for a user without Pro, so a Pro user with a pending flag
    // still sees their Pro status.
    val pay = pending && !info.pro
    // The first true branch wins. Pro through a paired iPhone shows the phone's name whatever the
    // store. Pro from google with proExpires above 0 and autoRenewing false shows "ends <date>",
    // and with autoRenewing true it falls through to "renews <date>". Pro from apple shows "App
    // Store" even when an expiry is set, because that branch comes earlier.
    return when {
        pay -> "Payment pending"
        info.pro && me.via.isNotEmpty() -> "Tongs Pro · from ${Account.iphoneName(ctx, me.via)}"
        info.pro && info.proStore == "apple" -> "Tongs Pro · App Store"
        info.pro && info.proExpires > 0 && info.proStore == "google" && !autoRenewing -> "Tongs Pro · ends ${date(info.proExpires)}"
        info.pro && info.proExpires > 0 -> "Tongs Pro · renews ${date(info.proExpires)}"
        info.pro -> "Tongs Pro"
        // trialDaysLeft 1 gives "1 day left"; 3 gives "3 days left".
        info.trial == "active" -> "Free trial · ${info.trialDaysLeft} ${if (info.trialDaysLeft == 1) "day" else "days"} left"
        info.proEnded -> "Tongs Pro ended"
        info.trial == "ended" -> "Free trial ended"
        else -> "${info.trialDays}-day free trial"
    }
}

/** A card that opens the paywall, for signed-in users on a trial or whose Pro has ended. */
@Composable
fun ProCardIfFree() {
    val account by Account.info.collectAsState()
    val plan by Plan.current.collectAsState()
    val pending by PlayBilling.pending.collectAsState()
    // Nothing is drawn until the plan has loaded.
    val info = plan ?: return
    // Only for the signed in, without Pro, and not waiting on a payment.
    if (account == null || info.pro || pending) return
    // The card appears only for a trial that is active or ended, or for Pro that has ended; any
    // other trial value, such as a trial not yet started, gets no card.
    val trial = info.trial == "active" || info.trial == "ended" || info.proEnded
    if (!trial) return

    Surface(
        onClick = { Paywall.open(PaywallReason.Plan) },
        modifier = Modifier.fillMaxWidth(),
        color = TongsColors.green,
        shape = RoundedCornerShape(28.dp),
    ) {
        Text("See Tongs Pro", Modifier.padding(horizontal = 18.dp, vertical = 14.dp), color = Color.White, fontSize = 16.sp)
    }
}

/**
 * ms is read as epoch milliseconds and formatted in the default locale's medium date style.
 */
private fun date(ms: Long): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(ms))

/** The account screen: who you are, and the plan that comes with it. */
@Composable
fun AccountPage(onBack: () -> Unit) {
    // The system back gesture calls the same onBack as the header.
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    // Without a hosting activity the page draws nothing; the activity is handed to the Google
    // sign-in calls.
    val activity = LocalActivity.current ?: return
    val scope = rememberCoroutineScope()
    val account by Account.info.collectAsState()
    val known by Account.known.collectAsState()
    val joining by Account.join.collectAsState()
    val error by MainActivity.accountError.collectAsState()
    val plan by Plan.current.collectAsState()
    val pending by PlayBilling.pending.collectAsState()
    val autoRenewing by PlayBilling.autoRenewing.collectAsState()
    // busy guards run; email, confirmDelete and confirmLeave open their dialogs; note holds the
    // restore result. All of these reset when the page leaves composition.
    var busy by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }

    /** Runs one account call at a time: the old error cleared, a closed credential prompt
     *  ignored, any other failure's message shown. */
    fun run(action: suspend () -> Unit) {
        // A tap while a call is in flight is dropped without any message.
        if (busy) return
        busy = true
        // The old error is cleared first, so any message shown belongs to the latest call.
        MainActivity.accountError.value = null
        // The scope is tied to this composition, so leaving the page cancels the running call.
        scope.launch {
            // The cancellation catch must stay ahead of the general Exception catch, or a closed
            // prompt would be reported as an error.
            try {
                action()
            } catch (e: GetCredentialCancellationException) {
                // The user closed the credential prompt; nothing to report.
            } catch (e: Exception) {
                // Leaving the page cancels the call; that is no failure to show.
                ensureActive()
                // ensureActive throws when the scope is cancelled, so a cancelled call never
                // reaches this line and writes no error.
                MainActivity.accountError.value = e.message ?: "Something went wrong. Try again."
            }
            // Both the success path and the reported-failure path reach this line, since the
            // catches do not rethrow.
            busy = false
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PageHeader("Account", onBack)
        if (account != null) {
            // Paired, the account is the iPhone's; signed in directly, it's the login's
            // own identities.
            val via = account!!.via.ifEmpty { null }
            val from = via?.let { Account.iphoneName(ctx, it) }
            // The provider names are collected into a set for the membership tests below.
            val providers = account!!.identities.map { it.provider }.toSet()
            SettingsGroup {
                // A paired account wins. Next, a password login shows only its email. Otherwise
                // every identity gets a row with dividers between them, and any provider other
                // than apple is labelled Google.
                when {
                    from != null -> Identity("Account on $from", "Joined when you paired")
                    "password" in providers -> Identity("Email", account!!.identities.firstOrNull { it.provider == "password" }?.email.orEmpty())
                    else -> account!!.identities.forEachIndexed { i, ident ->
                        if (i > 0) GroupDivider()
                        Identity(
                            if (ident.provider == "apple") "Apple" else "Google",
                            if (ident.privateRelay) "Hide My Email" else ident.email,
                        )
                    }
                }
                // Linking is offered only to a directly signed-in account with neither a google
                // nor a password identity, for example one with only Apple.
                if (from == null && "google" !in providers && "password" !in providers) {
                    GroupDivider()
                    SettingsRow("Link Google", arrow = true, onClick = { run { linkGoogle(activity) } })
                }
            }

            plan?.let {
                SettingsHeading("Plan")
                // Restore clears the old note and launches restorePurchases, whose callback sets
                // the new note. It bypasses run, so it is not blocked by busy and writes nothing
                // to accountError.
                SettingsGroup { PlanRows(it, pending, autoRenewing) { note = null; scope.launch { restorePurchases { note = it } } } }
            }
            note?.let { Note(it) }
            // The banner stays for 4 seconds, then the effect clears justBought. The Unit-keyed
            // effect starts again if the banner leaves composition and comes back.
            if (Paywall.justBought.collectAsState().value) {
                Text("You're on Tongs Pro.", Modifier.fillMaxWidth().background(TongsColors.ink, RoundedCornerShape(16.dp)).padding(horizontal = 18.dp, vertical = 14.dp), color = Color.White, fontSize = 15.sp)
                LaunchedEffect(Unit) { delay(4000); Paywall.justBought.value = false }
            }

            // A paired account isn't signed out of here: it's switched or left.
            SettingsGroup {
                // A paired account can switch to another Google account or leave after a
                // confirmation. A direct account signs out at once, while deletion asks for
                // confirmation first.
                if (from != null) {
                    SettingsRow("Use a different Google account", arrow = true, onClick = { run { chooseGoogleAccount(activity) } })
                    GroupDivider()
                    SettingsRow("Leave account", onClick = { confirmLeave = true })
                } else {
                    SettingsRow("Sign out", onClick = { run { signOut() } })
                    GroupDivider()
                    SettingsRow("Delete account", color = TongsColors.attentionAccent, onClick = { confirmDelete = true })
                }
            }
        } else if (!known) {
            // The first read is still in flight.
            Note("Checking your account…")
        } else {
            SettingsGroup {
                // A non-empty join value means there is an iPhone account to use, so both of its
                // options replace the plain Google sign-in.
                if (joining.isNotEmpty()) {
                    SettingsRow("Use the account on ${Account.iphoneName(ctx, joining)}", arrow = true, onClick = { run { joinIphone() } })
                    GroupDivider()
                    SettingsRow("Use a different Google account", arrow = true, onClick = { run { chooseGoogleAccount(activity) } })
                } else {
                    SettingsRow("Continue with Google", arrow = true, onClick = { run { signInWithGoogle(activity) } })
                }
                GroupDivider()
                SettingsRow("Sign in with email", arrow = true, onClick = { email = true })
            }
            Note("You only need an account to use AI Control. Remote control and notifications work without one.")
        }
        // The error from the last account call is shown under whichever branch is on screen.
        error?.let { Text(it, Modifier.padding(horizontal = 8.dp), color = TongsColors.attentionAccent, fontSize = 13.sp) }
    }

    // usePlatformDefaultWidth = false lets the email page span the window. Dismissing, going back
    // or signing in closes the dialog.
    if (email) Dialog(
        { email = false },
        DialogProperties(usePlatformDefaultWidth = false),
    ) { SignInEmailPage(onBack = { email = false }, onSignedIn = { email = false }) }

    // Deleting asks once more before it goes through.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        confirmButton = { TextButton({ confirmDelete = false; run { deleteAccount() } }) { Text("Delete") } },
        dismissButton = { TextButton({ confirmDelete = false }) { Text("Cancel") } },
        title = { Text("Delete this account?") },
        text = { Text("Your login, devices and plan go with it. This can't be undone.") },
    )

    // So does leaving a paired account.
    if (confirmLeave) AlertDialog(
        onDismissRequest = { confirmLeave = false },
        confirmButton = { TextButton({ confirmLeave = false; run { leaveAccount() } }) { Text("Leave") } },
        dismissButton = { TextButton({ confirmLeave = false }) { Text("Cancel") } },
        title = { Text("Leave this account?") },
        text = { Text("You'll need your email or Google account to sign back in.") },
    )
}

@Composable
private fun PlanRows(entitlement: Plan.Entitlement, pending: Boolean, autoRenewing: Boolean, onRestore: () -> Unit) {
    val ctx = LocalContext.current
    // Added to the plan's detail while the plan isn't enforced.
    val free = if (entitlement.enforce) "" else " During the beta everything is free."
    // Branch order matters. The Pro cases come first, split by store; pending is reached only
    // without Pro; every other case falls to the trial states.
    when {
        entitlement.pro && entitlement.proStore == "google" -> {
            // The subscription's name, price and renewal date.
            val tier = PlayBilling.offer(entitlement.proProduct.substringAfterLast('.', ""))
            val price = tier?.price
            // A proExpires of 0 or less shows no date.
            val renews = entitlement.proExpires.takeIf { it > 0 }?.let { (if (!autoRenewing) "Ends " else "Renews ") + date(it) }
            val name = entitlement.proProduct.substringAfterLast('.', "").replaceFirstChar { it.uppercase() }.ifEmpty { null }
            // The parts that are present are joined with " · ", as in "Monthly · <price> · Renews
            // <date>". With none present, the row has no detail line.
            SettingsRow("Tongs Pro", listOfNotNull(name, price, renews).joinToString(" · ").ifEmpty { null }, arrow = false, color = TongsColors.ink)
            GroupDivider(); SettingsRow("Manage in Google Play", arrow = true, onClick = { ctx.startActivity(PlayBilling.manageIntent(ctx)) })
        }
        entitlement.pro && entitlement.proStore == "apple" -> SettingsRow("Tongs Pro", "Bought in the App Store, managed there", arrow = false)
        entitlement.pro -> SettingsRow("Tongs Pro", entitlement.proExpires.takeIf { it > 0 }?.let { "Renews ${date(it)}" }, arrow = false)
        pending -> {
            SettingsRow("Payment pending", "Google Play is waiting for your payment. Tongs Pro starts as soon as it goes through.", arrow = false)
            GroupDivider(); SettingsRow("Open Google Play", arrow = true, onClick = { ctx.startActivity(PlayBilling.manageIntent(ctx)) })
            GroupDivider(); SettingsRow("Restore purchase", onClick = onRestore)
        }
        else -> {
            when {
                // trialDaysLeft 1 reads "1 day left"; any other count uses "days".
                entitlement.trial == "active" -> SettingsRow("Free trial", "${entitlement.trialDaysLeft} ${if (entitlement.trialDaysLeft == 1) "day" else "days"} left. After that, AI Control pauses and your settings stay.$free", arrow = false)
                // Pro ended with the trial also used up means AI Control is paused. Pro ended
                // alone, in the next branch, means the trial has not started yet.
                entitlement.proEnded && entitlement.trial == "ended" -> SettingsRow("Tongs Pro ended", "AI Control is paused; your settings are saved.$free", arrow = false)
                entitlement.proEnded -> SettingsRow("Tongs Pro ended", "Free trial: ${entitlement.trialDays} days, starting when you connect an assistant.$free", arrow = false)
                entitlement.trial == "ended" -> SettingsRow("Free trial ended", "AI Control is paused; your settings are saved.$free", arrow = false)
                else -> SettingsRow("Free trial", "${entitlement.trialDays} days, starting when you connect an assistant.$free", arrow = false)
            }
            GroupDivider(); SettingsRow("See Tongs Pro", arrow = true, onClick = { Paywall.open(PaywallReason.Plan) })
            GroupDivider(); SettingsRow("Restore purchase", onClick = onRestore)
        }
    }
}

@Composable
private fun Identity(title: String, detail: String) {
    // The 14dp start padding, slightly less than the rows' 18dp, leaves room for the 48dp round
    // avatar.
    Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 18.dp, top = 14.dp, bottom = 14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(48.dp).background(TongsColors.cardStrong, CircleShape), contentAlignment = Alignment.Center) {
            LineIcon(Icons.person, TongsColors.ink, 26.dp, stroke = 2f)
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = TongsColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // An empty detail hides the second line, for example a password identity with no
            // email.
            if (detail.isNotEmpty()) Text(detail, color = TongsColors.inkMuted, fontSize = 14.sp)
        }
    }
}

@Composable
private fun Note(text: String) = Text(text, Modifier.padding(start = 8.dp, end = 8.dp), color = TongsColors.inkMuted, fontSize = 13.sp, lineHeight = 18.sp)

@Composable
fun DiagnosticsPage(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The output text is remembered only while the page is shown and starts empty.
    var output by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PageHeader("Diagnostics", onBack)
        SettingsGroup {
            SettingsRow("Tongs", appVersion(ctx))
            // The version is the constant from Tongsd, and liveness is read from TongsdClient when
            // the page composes.
            GroupDivider(); SettingsRow("Helper", "v${Tongsd.VERSION} · ${if (TongsdClient.isAlive()) "running" else "not running"}")
            // No service instance counts as not connected, the same as a service that reports it
            // is disconnected.
            GroupDivider(); SettingsRow("Server", if (TongsService.instance?.isConnected() == true) "Connected" else "Not connected")
            GroupDivider(); SettingsRow("Android", "${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}")
        }
        SettingsHeading("Recent events")
        // An empty tail from HealthLog shows a placeholder instead of a blank row.
        SettingsGroup { SettingsRow(HealthLog.tail().ifEmpty { "No recent events" }) }
        // Shell testing controls, only in debug builds.
        if (BuildConfig.DEBUG) {
            SettingsGroup {
                // The placeholder text is set right away; the launched call then replaces the
                // output through its callback.
                SettingsRow("Test shell") { output = "Connecting to Wireless debugging…"; scope.launch { connectWirelessDebugging(ctx) { output = it } } }
                // Same pattern as the shell test: status text first, then the helper start reports
                // into output.
                GroupDivider(); SettingsRow("Start helper") { output = "Starting tongsd…"; scope.launch { startHelper(ctx) { output = it } } }
            }
            SettingsGroup {
                // SelectionContainer lets the monospace output be selected and copied.
                SelectionContainer { Text(output, Modifier.padding(16.dp), color = TongsColors.ink, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Gives versionName and longVersionCode as "name (code)", for example "1.2 (34)". Any failure in
 * the lookup returns an empty string.
 */
fun appVersion(ctx: Context): String = runCatching {
    val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    "${pi.versionName} (${pi.longVersionCode})"
}.getOrDefault("")
