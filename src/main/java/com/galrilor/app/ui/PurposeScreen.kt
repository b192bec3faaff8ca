/*
 * Lets the user pick how the phone will be used by toggling two cards, then hands a single Purpose
 * to the caller. PurposeScreen holds two saveable booleans seeded from the incoming Purpose. Each
 * PurposeCard only reads one flag and writes it back through its onChange lambda, so the cards
 * keep no state of their own. A height check picks a compact layout that is passed down to both
 * cards. Continue folds the two flags into one Purpose and is enabled only while at least one flag
 * is set.
 */
package com.galrilor.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrilor.app.setup.SetupPrefs.Purpose
import com.galrilor.app.ui.theme.TongsColors

@Composable
fun PurposeScreen(initial: Purpose?, onContinue: (Purpose) -> Unit) {
    // Multi-select: independent toggles rather than a single-choice list.
    // Default: Phone ON, Assistants OFF. Re-entry restores the initial choice.
    var phone by rememberSaveable { mutableStateOf(initial != Purpose.ASSISTANTS) }
    // Seeding traced per input: null, IPHONE or BOTH turn phone on, and ASSISTANTS turns it off.
    // Assistants is on only for ASSISTANTS or BOTH, so BOTH restores both toggles.
    // rememberSaveable has no keys, so its initializers run only on first composition and restore,
    // and a later change to initial does not reset the user's toggles.
    var assistants by rememberSaveable {
        mutableStateOf(initial == Purpose.ASSISTANTS || initial == Purpose.BOTH)
    }

    // The weighted box takes whatever height the Continue button leaves, so the button stays
    // pinned at the bottom while everything above it scrolls.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Content scrolls rather than clipping on very large text + short screens.
        BoxWithConstraints(Modifier.weight(1f)) {
            // Threshold scales with fontScale, so larger text switches to the
            // compact layout sooner. Compact drops the brand header and its gap.
            val compact = maxHeight < 700.dp * LocalDensity.current.fontScale
            // Example: at fontScale 1.0 the box must be under 700dp tall to go compact. At
            // fontScale 1.3 the limit is 910dp, so an 800dp box is compact only at the larger
            // scale.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (!compact) {
                    Text("Tongs", style = brand, color = TongsColors.ink)
                    Spacer(Modifier.height(28.dp))
                }
                // In compact mode copy keeps every other attribute of display and overrides only
                // the size and line height.
                Text(
                    "What should this phone do?",
                    style = if (compact) display.copy(fontSize = 24.sp, lineHeight = 28.sp) else display,
                    color = TongsColors.ink,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Pick one or both. You can change this later.",
                    style = TextStyle(fontSize = if (compact) 14.sp else 16.sp), color = TongsColors.inkMuted,
                )
                Spacer(Modifier.height(if (compact) 12.dp else 24.dp))

                // Each onChange writes straight into this screen's flag, so a tap recomposes the
                // screen and the card redraws from the new value it is passed.
                PurposeCard(
                    checked = phone, onChange = { phone = it }, icon = Icons.phone,
                    title = "Use it from my iPhone",
                    body = "It stays home. Its notifications and screen go with you.",
                    compact = compact,
                )
                Spacer(Modifier.height(if (compact) 8.dp else 12.dp))
                PurposeCard(
                    checked = assistants, onChange = { assistants = it }, icon = Icons.touchApp,
                    title = "AI Control",
                    body = "Claude or ChatGPT can do things on this phone when you ask.",
                    compact = compact,
                )
                Spacer(Modifier.height(20.dp))
                Text(
                    "Only devices and assistants you approve can connect. " +
                        "You'll always see when this phone is being used.",
                    style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
                    color = TongsColors.inkMuted,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }
        }

        // With both cards unchecked the button is disabled, which is what keeps the
        // neither-selected case from reaching the mapping below.
        val canContinue = phone || assistants
        PrimaryButton(
            "Continue",
            onClick = {
                onContinue(
                    when {
                        // BOTH must be tested first, or the assistants branch would also catch the
                        // case where both are on. Traced: phone on and assistants off falls
                        // through to IPHONE, and phone off with assistants on gives ASSISTANTS.
                        phone && assistants -> Purpose.BOTH
                        assistants -> Purpose.ASSISTANTS
                        else -> Purpose.IPHONE
                    },
                )
            },
            enabled = canContinue,
        )
    }
}

/**
 * The card is stateless: it renders from checked and only reports the requested new value through
 * onChange. The caller must pass back an updated checked value for the card to change its look.
 */
@Composable
private fun PurposeCard(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    icon: List<String>,
    title: String,
    body: String,
    compact: Boolean = false,
) {
    // Unselected = light card; selected = dark filled card, white text, green
    // chip, and a green checkbox (not the platform tint).
    val shape = RoundedCornerShape(36.dp)
    // Fill and content colors swap together with checked, so the card's text flips between ink on
    // the light card and white on the dark fill. Surface provides content as the default text
    // color, which is why the title Text sets no color of its own.
    val container = if (checked) TongsColors.ink else TongsColors.card
    val content = if (checked) Color.White else TongsColors.ink
    val outline = if (checked) null
                  else BorderStroke(0.dp, Color.Transparent)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            // One semantically correct toggleable + Role.Checkbox on the card
            // row, so TalkBack announces a checkbox with its selected state;
            // the Checkbox itself is the visual indicator only.
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onChange),
        shape = shape,
        color = container,
        contentColor = content,
        border = outline,
    ) {
        // The same compact flag that shrinks the screen's spacers is also used here, so the card
        // and the screen switch layouts together.
        Row(
            // Compact shrinks padding + spacing so the large-text layout fits
            // short screens.
            Modifier.padding(if (compact) 12.dp else 20.dp),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Always a filled chip: green on selected, white on unselected.
            IconBadge(
                paths = icon,
                background = if (checked) TongsColors.green else Color.White,
                tint = if (checked) Color(0xFF10241A) else TongsColors.ink,
            )
            // weight(1f) gives the text column all the width left after the badge and the 24dp
            // checkbox. Long body text then wraps instead of pushing the checkbox past the card
            // edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Compact title/body pick sp directly rather than scaling the
                // type style.
                Text(title, style = TextStyle(fontSize = if (compact) 16.sp else 18.sp, fontWeight = FontWeight.Bold))
                // The title-to-body gap halves in compact mode, in step with the smaller font
                // sizes chosen just above and below.
                Spacer(Modifier.height(if (compact) 2.dp else 4.dp))
                Text(
                    body,
                    style = TextStyle(fontSize = (if (compact) 13 else 14).sp, lineHeight = if (compact) 18.sp else 20.sp),
                    color = if (checked) Color(0xFFC3C8D2) else TongsColors.inkMuted,
                )
            }
            // Visual indicator only; the card's toggleable handles the tap.
            Checkbox(
                checked = checked,
                onCheckedChange = null,
                modifier = Modifier.size(24.dp),
                colors = CheckboxDefaults.colors(
                    checkedColor = TongsColors.green, uncheckedColor = TongsColors.inkMuted, checkmarkColor = Color(0xFF10241A),
                ),
            )
        }
    }
}
