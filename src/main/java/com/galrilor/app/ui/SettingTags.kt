/*
 * Marks English Android setting names inside a sentence with the phone's own word for each, and
 * draws a rounded card behind those inserted words. tag finds the first whole-word mention of
 * every setting through firstMention, inserts the styled local name right after it, and records
 * where each insert landed in the built string. TaggedText and TagOnly render with Compose Text
 * and keep the last TextLayoutResult in state from onTextLayout. drawTags reads that layout at
 * draw time and places one box per line that each tag spans, leaving the text layout itself
 * unchanged.
 */
package com.galrilor.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.galrilor.app.setup.SystemSetting
import com.galrilor.app.setup.SystemSettingNames
import com.galrilor.app.ui.theme.TongsColors
import kotlin.math.abs
import kotlin.math.min

/** Non-breaking space put on each side of a tag. */
private const val PAD = "\u00A0"

/**
 * Returns the annotated sentence plus the range of each inserted tag. Matches are sorted by the
 * index just past the English name, so inserts go in left to right. A setting that is skipped, not
 * mentioned, or without a local name adds nothing. Example: a 5-letter name found at index 4 gives
 * pos 9, so the output is text[0,9), a space, then the padded local word whose range starts at 10,
 * then text from 9 on.
 */
private fun tag(context: Context, text: String, skip: Set<SystemSetting>): Tagged {
    val tags = SystemSetting.entries
        .filter { it !in skip }
        .mapNotNull { s -> firstMention(text, s.english)?.let { at -> SystemSettingNames.localName(context, s)?.let { at + s.english.length to it } } }
        .sortedBy { it.first }

    val ranges = ArrayList<TextRange>()
    var last = 0
    val built = buildAnnotatedString {
        for ((pos, local) in tags) {
            if (pos < last) continue
            append(text.substring(last, pos))
            append(" ")
            // start is taken after the space, so the range covers only the padded tag and not the
            // separating space.
            val start = length
            withStyle(SpanStyle(color = TongsColors.ink, fontSize = 0.9.em, fontWeight = FontWeight.Medium)) {
                append("$PAD$local$PAD")
            }
            ranges.add(TextRange(start, length))
            // last moves to the end of the English name, not past the tag, because it indexes the
            // original text while the builder's length tracks the output.
            last = pos
        }
        append(text.substring(last))
    }
    return Tagged(built, ranges)
}

/** Index of the first whole-word match of [phrase] in [text], or null. */
private fun firstMention(text: String, phrase: String): Int? {
    var from = 0
    while (true) {
        // indexOf gives -1 when no further occurrence exists, which ends the search with null.
        val at = text.indexOf(phrase, startIndex = from).takeIf { it >= 0 } ?: return null
        val before = text.getOrNull(at - 1)
        val after = text.getOrNull(at + phrase.length)
        // A match counts only when the characters on both sides are absent or are not letters or
        // digits, so a name inside a longer word is passed over and the search resumes one
        // character later.
        if ((before == null || !before.isLetterOrDigit()) && (after == null || !after.isLetterOrDigit())) return at
        from = at + 1
    }
}

/**
 * A sentence with each English setting name tagged with the phone's own
 * word for it. Only names this phone actually has get an annotation.
 *
 * The tag background is drawn behind the text rather than set with
 * [androidx.compose.ui.text.SpanStyle.background].
 */
@Composable
fun TaggedText(
    text: String,
    style: TextStyle,
    color: Color,
    skip: Set<SystemSetting> = emptySet(),
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Tagging reruns only when text or skip changes; context is read but is not a key.
    val tagged = remember(text, skip) { tag(context, text, skip) }
    // Holds the latest layout so drawBehind can map tag ranges to pixels; while it is null,
    // nothing is drawn.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }

    Text(
        text = tagged.text,
        style = style,
        color = color,
        onTextLayout = { layout.value = it },
        modifier = modifier.drawBehind {
            val l = layout.value ?: return@drawBehind
            drawTags(l, tagged.tags, style.fontSize)
        },
    )
}

private fun DrawScope.drawTags(layout: TextLayoutResult, tags: List<TextRange>, fontSize: TextUnit) {
    // 0.9 of the style's font size matches the 0.9em tag span. Example: 16sp at density 2 and font
    // scale 1 gives 32px, so size is 28.8px.
    val size = fontSize.toPx() * 0.9f
    val corner = CornerRadius(6.dp.toPx())

    for (range in tags) {
        // Skips ranges past the measured text, which can occur while the stored layout still
        // belongs to an earlier, shorter text.
        if (range.end > layout.layoutInput.text.length) continue
        val first = layout.getLineForOffset(range.start)
        val last = layout.getLineForOffset(range.end - 1)
        // A wrapped tag gets one box per line. The first line starts at the tag's start offset,
        // the last line ends at its end offset, and any lines in between use their full edges.
        for (line in first..last) {
            val left = if (line == first) layout.getHorizontalPosition(range.start, usePrimaryDirection = true) else layout.getLineLeft(line)
            val right = if (line == last) layout.getHorizontalPosition(range.end, usePrimaryDirection = true) else layout.getLineRight(line)
            val baseline = layout.getLineBaseline(line)

            // Box spans from just above the glyphs to just below the baseline.
            val top = baseline - size * 1.05f
            // With size 28.8px, the box runs from about 30.2px above the baseline to 10.1px below
            // it.
            val bottom = baseline + size * 0.35f

            // min and abs keep the box valid when right lies left of left, as in right-to-left
            // text.
            drawRoundRect(
                color = TongsColors.card,
                topLeft = Offset(min(left, right), top),
                size = Size(abs(right - left), bottom - top),
                cornerRadius = corner,
            )
        }
    }
}

/** Labels the phone's own name for [setting]; shows nothing if it has none. */
@Composable
fun OnThisPhone(setting: SystemSetting, style: TextStyle) {
    val context = LocalContext.current
    // Composes nothing when the phone has no local name; the lookup reruns only when setting
    // changes.
    val name = remember(setting) { SystemSettingNames.localName(context, setting) } ?: return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("On this phone:", style = style, color = TongsColors.inkMuted)
        Spacer(Modifier.width(4.dp))
        TagOnly(name, style, TongsColors.inkMuted)
    }
}

/**
 * Draws one tag with the same span style and background as TaggedText, using a single range over
 * the whole built string.
 */
@Composable
private fun TagOnly(text: String, style: TextStyle, color: Color) {
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val built = remember(text) {
        buildAnnotatedString {
            withStyle(SpanStyle(color = TongsColors.ink, fontSize = 0.9.em, fontWeight = FontWeight.Medium)) {
                append("$PAD$text$PAD")
            }
        }
    }
    Text(
        text = built,
        style = style,
        color = color,
        onTextLayout = { layout.value = it },
        modifier = Modifier.drawBehind {
            val l = layout.value ?: return@drawBehind
            drawTags(l, listOf(TextRange(0, built.length)), style.fontSize)
        },
    )
}

/** The local word for a recommendation row, or the row itself if there isn't one. */
fun localRowName(context: Context, row: String): String =
    SystemSetting.named(row)?.let { SystemSettingNames.localName(context, it) } ?: row
