/*
 * Shared Compose building blocks for the setup screens: text styles, stroked line icons, a step
 * progress header, two button styles, an icon badge, a waiting row and an adaptive
 * text-plus-action layout. LineIcon parses path strings once and draws them scaled from a 24-unit
 * space, and IconBadge wraps it in a circle. StepHeader works out part and step positions from
 * SetupChecks.partOf over the step list, then draws one progress segment per distinct part.
 * SideAction measures its action first, then uses the text's intrinsic width to place the two side
 * by side or stacked.
 */
package com.galrilor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galrilor.app.setup.SetupChecks
import com.galrilor.app.setup.SetupStep
import com.galrilor.app.setup.StepKind
import com.galrilor.app.ui.theme.TongsColors

/**
 * Negative letter spacing tightens the large headline sizes; each line height is close to its font
 * size, so wrapped headlines sit tightly.
 */
val display = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-1).sp, lineHeight = 36.sp)
val displayLarge = TextStyle(fontSize = 44.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-1.4).sp, lineHeight = 44.sp)
val brand = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp)

val MAX_CONTENT_WIDTH = 600.dp

/**
 * Draw a 24-unit-viewBox icon from path-data strings. The stroke is scaled
 * together with the paths.
 */
@Composable
fun LineIcon(
    paths: List<String>,
    color: Color,
    size: Dp = 24.dp,
    stroke: Float = 2.2f,
    modifier: Modifier = Modifier,
) {
    // Parse the SVG path-data strings once (not per frame).
    val ps = remember(paths) { paths.map { PathParser().parsePathString(it).toPath() } }
    Canvas(modifier.size(size)) {
        // Scale factors map path units onto the canvas. For example, a 48.dp icon at density 2 is
        // 96 px wide, so sx = 4. The stroke width is given in path units, so the same transform
        // scales it and 2.2 draws about 8.8 px wide.
        val sx = this.size.width / 24f
        val sy = this.size.height / 24f
        val dc = this.drawContext
        // Canvas state and the context size are captured before the transform so the finally block
        // can put both back even if a drawPath throws; without that the scale would stay applied
        // to later drawing in this scope.
        val previousSize = dc.size
        dc.canvas.save()
        try {
            dc.transform.scale(sx, sy, Offset.Zero)
            ps.forEach { p ->
                drawPath(
                    p, color,
                    style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        } finally {
            dc.canvas.restore()
            dc.size = previousSize
        }
    }
}

/** Top "Part X of Y · Step A of B" header shared by every step. */
@Composable
fun StepHeader(steps: List<SetupStep>, index: Int, onFinishLater: (() -> Unit)?) {
    // parts holds the sorted distinct part numbers, and partSteps keeps list order for the current
    // part. Example: parts per step [1,1,2,2,2] with index 3 gives parts [1,2], partSteps of size
    // 3 and stepInPart 1, so the label reads "Part 2 of 2 · Step 2 of 3". indexOf returns the
    // first equal entry.
    val parts = steps.map { SetupChecks.partOf(it.id) }.distinct().sorted()
    val partOf = SetupChecks.partOf(steps[index].id)
    val partSteps = steps.filter { SetupChecks.partOf(it.id) == partOf }
    val stepInPart = partSteps.indexOf(steps[index])
    val last = index == steps.size - 1
    val ofTotal = "Part ${parts.indexOf(partOf) + 1} of ${parts.size} · Step ${stepInPart + 1} of ${partSteps.size}"
    // The final step, when it is a sign-in step, returns before the spacer and bars, so it shows
    // only this label.
    if (last && steps[index].kind == StepKind.SIGN_IN) {
        // Final sign-in step: only a short label, no progress bars.
        Text(
            "Last step",
            Modifier.padding(vertical = 12.dp),
            color = TongsColors.inkMuted,
            style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
        )
        return
    } else {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (last) "$ofTotal · last one" else ofTotal,
                Modifier.weight(1f).padding(vertical = 12.dp),
                color = TongsColors.inkMuted,
                style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            )
            // Finish later only matters while there's still work ahead.
            if (onFinishLater != null && !last) {
                TextButton(onClick = onFinishLater) { Text("Finish later") }
            }
        }
    }
    Spacer(Modifier.height(6.dp))
    // Progress bars: one segment per part, in sorted order, with the current part weighted 2.2
    // against 1 so it gets extra width.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        parts.forEach { p ->
            val weight = if (p == partOf) 2.2f else 1f
            // Earlier parts are full and later parts are empty. The current part fills to the
            // middle of the current step. Example: stepInPart 1 of 3 gives (1 + 0.5) / 3 = 0.5.
            val fill = when {
                p < partOf -> 1f
                p > partOf -> 0f
                else -> (stepInPart + 0.5f) / partSteps.size
            }
            // The outer box is the divider-colored track and the inner box is the fill. Both are
            // clipped to the same radius so a partial fill keeps rounded ends.
            Box(
                Modifier.weight(weight).height(8.dp)
                    .clip(RoundedCornerShape(4.dp)).background(TongsColors.divider),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    Modifier.fillMaxWidth(fill).height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (p == partOf) TongsColors.green else TongsColors.ink),
                )
            }
        }
    }
}

@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Always stretches to the full width with a fixed 64.dp height, whatever the caller's modifier
    // sets.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().height(64.dp),
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = TongsColors.ink,
            contentColor = Color.White,
        ),
    ) { Text(text, style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold)) }
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Unlike PrimaryButton, only the height is fixed, so the width comes from the label or the
    // caller's modifier.
    Button(
        onClick = onClick,
        modifier = modifier.height(64.dp),
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = TongsColors.cardStrong,
            contentColor = TongsColors.ink,
        ),
    ) { Text(text, style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)) }
}

/** Circular icon holder. */
@Composable
fun IconBadge(paths: List<String>, background: Color, tint: Color, size: Dp = 44.dp) {
    // The icon stays 22.dp and centered whatever badge size is passed in.
    Box(Modifier.size(size).clip(CircleShape).background(background), contentAlignment = Alignment.Center) {
        LineIcon(paths, tint, size = 22.dp)
    }
}

/**
 * Indeterminate wait indicator for "we're working on it" rows, so every
 * waiting surface in setup reads the same.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun WaitingLine(text: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LoadingIndicator(Modifier.size(28.dp), color = TongsColors.inkMuted)
        Spacer(Modifier.width(10.dp))
        Text(
            text,
            color = TongsColors.inkMuted,
            style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Row that puts [action] beside [text] when the text's intrinsic width
 * fits; otherwise the action moves below full-width text.
 *
 * The side/stacked choice is made from intrinsic widths, so the text is
 * never squeezed into a narrow column beside the action.
 */
@Composable
fun SideAction(
    modifier: Modifier = Modifier,
    gap: Dp = 12.dp,
    text: @Composable () -> Unit,
    action: @Composable () -> Unit,
) {
    // The order of contents fixes the measurable indices: 0 is the text and 1 is the action.
    Layout(
        contents = listOf(text, action),
        modifier = modifier,
        measurePolicy = remember(gap) {
            // Remembered by gap alone, so the same policy object is reused until the gap changes.
            MultiContentMeasurePolicy { measurables, constraints ->
                val textMs = measurables[0]
                val actionMs = measurables[1]
                val gapPx = gap.roundToPx()
                // Dropping the minimums lets each child take its natural size instead of being
                // stretched to the incoming minimum.
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                // Action at its natural width.
                val actionP = actionMs.first().measure(loose)
                // Side layout iff the text wrapping as rarely as its
                // copy allows can still fit in the remaining span.
                val side = textMs.first().maxIntrinsicWidth(Int.MAX_VALUE) <=
                    constraints.maxWidth - actionP.width - gapPx
                if (side) {
                    val textP = textMs.first().measure(
                        loose.copy(maxWidth = constraints.maxWidth - actionP.width - gapPx),
                    )
                    // In the side layout the row is as tall as the taller child, each child is
                    // centered vertically, and the action is pinned to the right edge. The
                    // reported width is the full maxWidth in both branches.
                    val height = maxOf(textP.height, actionP.height)
                    layout(constraints.maxWidth, height) {
                        textP.place(0, (height - textP.height) / 2)
                        actionP.place(
                            constraints.maxWidth - actionP.width,
                            (height - actionP.height) / 2,
                        )
                    }
                } else {
                    // Stacked: text gets the full width, action below it.
                    val textP = textMs.first().measure(loose)
                    // In the stacked layout the height adds text, gap and action, and the action
                    // sits at the left edge under the text.
                    layout(constraints.maxWidth, textP.height + gapPx + actionP.height) {
                        textP.place(0, 0)
                        actionP.place(0, textP.height + gapPx)
                    }
                }
            }
        },
    )
}
