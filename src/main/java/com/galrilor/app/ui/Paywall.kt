/*
 * Paywall holds the current upsell request in a StateFlow, and PaywallPage draws the sheet for one
 * request, closing through its onClose callback. The page collects the billing offers, the billing
 * state and the account info. It records usage events and lets the user pick yearly or monthly,
 * then starts a purchase or restores one. A Done billing state resets billing, sets the justBought
 * and openAccount flags, then closes the page. While billing is Working, every control that could
 * close or change the sheet is disabled. ProBenefits is public and takes its title, detail and
 * size as parameters; PlanOption and FinePrint are private pieces of this page.
 */
package com.galrilor.app.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrilor.app.MainActivity
import com.galrilor.app.account.Account
import com.galrilor.app.billing.PlayBilling
import com.galrilor.app.ui.theme.TongsColors
import com.galrilor.app.usage.Usage
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/** The upsell sheet, opened from anywhere by setting [current]. */
object Paywall {
    /**
     * The plan is a plain string that PaywallPage compares against "yearly" and "monthly"; any
     * other value leaves neither option selected.
     */
    data class Request(val reason: PaywallReason, val plan: String = "yearly")

    /**
     * Null means no paywall is requested. Because StateFlow conflates equal values and Request is
     * a data class, setting an equal request while one is current emits nothing.
     */
    val current = MutableStateFlow<Request?>(null)

    /** Whether a purchase has just been made. */
    val justBought = MutableStateFlow(false)

    /**
     * Replaces whatever request is current. It does not queue behind an earlier one.
     */
    fun open(reason: PaywallReason, plan: String = "yearly") { current.value = Request(reason, plan) }
}

/**
 * Used for the eyebrow line above the headline.
 */
private val Amber = Color(0xFF8A5A00)
/**
 * Text colour for everything drawn on the green ProBenefits block.
 */
private val OnGreen = Color(0xFF10241A)

@Composable
fun PaywallPage(request: Paywall.Request, onClose: () -> Unit) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    val products by PlayBilling.offers.collectAsState()
    val billing by PlayBilling.state.collectAsState()
    val principal by Account.info.collectAsState()
    // remember has no key, so the user's pick survives recomposition. If the page is recomposed
    // with a different request, the earlier selection stays.
    var plan by remember { mutableStateOf(request.plan) }
    var message by remember { mutableStateOf<String?>(null) }
    // Drives every enabled flag below, and swaps the Continue button for the progress row.
    val working = billing is PlayBilling.State.Working

    // Records the paywall funnel: shown once, then every change away from the requested plan.
    LaunchedEffect(Unit) {
        val reason = when (request.reason) {
            is PaywallReason.SecondAndroid -> "second_android"
            PaywallReason.TrialEnded -> "trial_ended"
            PaywallReason.ProEnded -> "pro_ended"
            PaywallReason.Plan -> "account"
        }
        Usage.record("paywall_shown", mapOf("reason" to reason))
    }
    // Also runs on first composition, when plan still equals request.plan, so opening the page
    // records no selection.
    LaunchedEffect(plan) {
        if (plan != request.plan) Usage.record("paywall_plan_selected", mapOf("plan" to plan))
    }

    // A purchase still pending at Google also ends as Done; justBought then stays false.
    LaunchedEffect(billing) {
        // Binding billing to state lets the Failed branch smart-cast and read its message.
        when (val state = billing) {
            PlayBilling.State.Done -> {
                PlayBilling.reset()
                Paywall.justBought.value = !PlayBilling.pending.value
                // Raised before onClose, so the account screen is already flagged when the sheet
                // goes away.
                MainActivity.openAccount.value = true
                onClose()
            }
            is PlayBilling.State.Failed -> message = state.message
            else -> {}
        }
    }
    // While working, this handler is disabled and does not consume back presses, so back cannot
    // close the sheet mid-purchase.
    BackHandler(enabled = !working, onBack = onClose)

    // Plan has no eyebrow (null), which also drops the 6dp gap above the headline. SecondAndroid
    // puts the assistant's name into the headline.
    val (eyebrow, headline) = when (val reason = request.reason) {
        is PaywallReason.SecondAndroid -> "Tongs Free includes one Android" to "Let ${reason.assistant} use this phone too"
        PaywallReason.TrialEnded -> "Your free trial has ended" to "Keep AI Control on"
        PaywallReason.ProEnded -> "Tongs Pro has ended" to "Get this phone back to full use"
        PaywallReason.Plan -> null to "Tongs Pro"
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TongsColors.page)
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp, bottom = 24.dp),
    ) {
        // Close and Restore are both disabled while working, matching the back handler.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onClose,
                enabled = !working,
                modifier = Modifier
                    .size(48.dp)
                    .background(TongsColors.card, CircleShape)
                    .semantics { contentDescription = "Close" },
            ) {
                LineIcon(Icons.cross, TongsColors.ink, size = 18.dp, stroke = 2.3f)
            }
            Spacer(Modifier.weight(1f))
            // The old message is cleared first, so a stale error is not shown beside the restore
            // result. The restore runs in the composition's scope and reports through a callback
            // that sets message.
            TextButton(
                enabled = !working,
                onClick = {
                    message = null
                    scope.launch { restorePurchases(message = { message = it }) }
                },
            ) {
                Text(
                    "Restore",
                    color = TongsColors.ink,
                    style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        }

        // weight(1f) gives this scrolling middle all space left over after the top row and the
        // bottom column, so the button and fine print stay pinned below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(modifier = Modifier.padding(horizontal = 8.dp)) {
                eyebrow?.let {
                    Text(
                        it,
                        color = Amber,
                        style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
                Text(
                    headline,
                    modifier = Modifier.padding(top = if (eyebrow != null) 6.dp else 0.dp),
                    color = TongsColors.ink,
                    style = display.copy(fontSize = 36.sp, lineHeight = 38.sp),
                )
            }

            ProBenefits(modifier = Modifier.fillMaxWidth())

            // Each offer is looked up by name on every recomposition; products is used only to
            // test for emptiness. If products is non-empty but neither lookup finds an offer, no
            // plan rows are drawn.
            val yearly = PlayBilling.offer("yearly")
            val monthly = PlayBilling.offer("monthly")
            // An empty offer list shows this notice instead of plan rows, and it also disables
            // Continue.
            if (products.isEmpty()) {
                Text(
                    "Google Play isn't available right now. Try again in a moment.",
                    modifier = Modifier.padding(horizontal = 8.dp),
                    color = TongsColors.inkMuted,
                    style = TextStyle(fontSize = 14.sp),
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (yearly != null) {
                        // The yearly row shows two figures, the yearly price and the per-month
                        // price from perMonth.
                        val detail = "${yearly.price} a year · ${yearly.perMonth()} a month"
                        // A null saving shows no badge. A saving of 25 becomes the badge "Save
                        // 25%".
                        val badge = PlayBilling.yearlySaving()?.let { "Save $it%" }
                        PlanOption(
                            title = "Yearly", detail = detail, badge = badge,
                            selected = plan == "yearly", enabled = !working,
                            onClick = { plan = "yearly"; message = null },
                        )
                    }
                    if (monthly != null) {
                        PlanOption(
                            title = "Monthly", detail = "${monthly.price} a month", badge = null,
                            selected = plan == "monthly", enabled = !working,
                            onClick = { plan = "monthly"; message = null },
                        )
                    }
                }
            }

            // The message comes from a Failed billing state or from the restore callback. It is
            // cleared by a plan tap, by Continue and by Restore.
            message?.let {
                Text(
                    it,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFDECEA), RoundedCornerShape(22.dp))
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    color = Color(0xFF8C1D18),
                    style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
                )
            }
        }

        // This column sits outside the scrolling area, so the button and fine print stay visible.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (working) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .background(TongsColors.cardStrong, CircleShape),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = TongsColors.ink,
                        strokeWidth = 3.dp,
                        trackColor = Color(0xFFC3C8D2),
                    )
                    Text(
                        "Finishing up",
                        modifier = Modifier.padding(start = 10.dp),
                        color = TongsColors.inkMuted,
                        style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold),
                    )
                }
            } else {
                // Needs both offers and an activity. The activity?.let inside onClick guards the
                // same null case again, because the click runs later.
                PrimaryButton(
                    text = "Continue",
                    enabled = products.isNotEmpty() && activity != null,
                    onClick = { message = null; activity?.let { PlayBilling.buy(it, plan) } },
                )
            }
            // An empty string, from a null principal or a null via, selects the generic wording.
            // Both leads end in a space so the Terms link does not run into the text.
            val who = principal?.via.orEmpty()
            FinePrint(
                if (who.isNotEmpty())
                    "Goes to the account on ${Account.iphoneName(context, who)} and covers its phones. Billed through Google Play, renews until you cancel. "
                else
                    "Billed through Google Play. Renews until you cancel in Google Play. ",
            )
        }
    }
}

/** The green block listing what Pro includes. */
@Composable
fun ProBenefits(
    modifier: Modifier = Modifier,
    title: String = "Tongs Pro",
    detail: String? = null,
    big: Boolean = false,
) {
    // Corners are 36dp except the bottom-end, which is 80dp.
    Column(
        modifier = modifier
            .background(TongsColors.green, RoundedCornerShape(36.dp, 36.dp, 80.dp, 36.dp))
            .padding(start = 22.dp, top = 20.dp, end = 22.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // When big, font size and line height are both 34sp; otherwise both are 28sp.
        Text(
            title,
            color = OnGreen,
            style = display.copy(
                fontSize = if (big) 34.sp else 28.sp,
                lineHeight = if (big) 34.sp else 28.sp,
            ),
        )
        detail?.let {
            Text(
                it,
                color = OnGreen,
                style = TextStyle(fontSize = 15.sp, lineHeight = 21.sp),
            )
        }
        // The same three rows appear whatever title or detail is passed.
        for (row in listOf(
            "AI Control, no time limit",
            "More than one Android",
            "Unlimited remote control from an iPhone",
        )) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                LineIcon(Icons.check, OnGreen, size = 18.dp, stroke = 3f)
                Text(row, color = OnGreen, style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium))
            }
        }
    }
}

/**
 * A selected row gets an ink border. An unselected row gets a filled card background with no
 * border, so the two states differ by more than colour.
 */
@Composable
private fun PlanOption(
    title: String,
    detail: String,
    badge: String?,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (selected) Modifier.border(2.5.dp, TongsColors.ink, shape)
                else Modifier.background(TongsColors.card, shape),
            )
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // This is the radio mark: a filled ink circle when selected, otherwise an empty grey ring.
        Box(
            modifier = Modifier
                .size(22.dp)
                .then(
                    if (selected) Modifier.background(TongsColors.ink, CircleShape)
                    else Modifier.border(2.5.dp, Color(0xFF8A8F9B), CircleShape),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // A small green dot is centred in the filled circle only when the row is selected.
            if (selected) Box(modifier = Modifier.size(8.dp).background(TongsColors.green, CircleShape))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = TongsColors.ink, style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold))
            Text(detail, color = TongsColors.inkMuted, style = TextStyle(fontSize = 13.sp))
        }
        badge?.let {
            Text(
                it,
                modifier = Modifier
                    .background(TongsColors.greenContainer, RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color(0xFF0B7A42),
                style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold),
            )
        }
    }
}

/**
 * The lead text comes first, then the underlined Terms and Privacy links, separated by a middle
 * dot.
 */
@Composable
private fun FinePrint(lead: String) {
    val link = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))
    val text = buildAnnotatedString {
        append(lead)
        // Each link covers only its own word, because the text is appended inside the withLink
        // block.
        withLink(LinkAnnotation.Url("https://legal-pages.example/terms", link)) { append("Terms") }
        append(" · ")
        withLink(LinkAnnotation.Url("https://legal-pages.example/privacy", link)) { append("Privacy") }
    }
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        color = TongsColors.inkMuted,
        style = TextStyle(fontSize = 12.5.sp, lineHeight = 18.sp, textAlign = TextAlign.Center),
    )
}
