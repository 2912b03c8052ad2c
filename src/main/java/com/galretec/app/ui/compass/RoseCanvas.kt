/*
 * Draws a heading-up compass rose on a Compose Canvas. Each bearing becomes a screen angle by
 * subtracting the heading, and is then placed at x = cx + r·sin, y = cy − r·cos, so 0° points up
 * and angles run clockwise. RoseCanvas paints in layers (background disc and rim, 72 ticks, eight
 * labels, optional rim arrows via drawEdgeMarker, the north needle and hub, then the fixed top
 * mark), so each layer covers the ones before it. All sizes scale with the radius of the largest
 * centred circle.
 */
package com.galretec.app.ui.compass

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galretec.app.ui.theme.amber
import com.galretec.app.ui.theme.coral
import com.galretec.app.ui.theme.cyan
import com.galretec.app.ui.theme.lightText
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * One label per 45° step, taken clockwise from index 0, which the label loop treats as north. The
 * loop reads indices 0..7, so the list must keep at least eight entries.
 */
private val RUMB_LABELS = listOf("С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ")

/**
 * Compass rose rotated by the current heading.
 *
 * All cardinal markings rotate by `-heading`, so "up" is the current heading.
 * The optional amber and cyan bearings are drawn as small arrows at the rim.
 */
@Composable
fun RoseCanvas(
    modifier: Modifier = Modifier,
    heading: Float,
    amberBearing: Float? = null,
    cyanBearing: Float? = null
) {
    // Remembered so the same measurer survives recomposition instead of being rebuilt for each
    // draw.
    val measurer = rememberTextMeasurer()

    Canvas(modifier = modifier) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The smaller side sets the radius so the rose fits a non-square canvas; 300×200 px gives
        // radius 100.
        val radius = min(size.width, size.height) / 2f

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFF1A2331), Color(0xFF0D121C)),
                center = Offset(cx, cy),
                radius = radius
            ),
            radius = radius,
            center = Offset(cx, cy)
        )
        drawCircle(
            color = Color(0xFF2A3547),
            radius = radius,
            center = Offset(cx, cy),
            style = Stroke(width = 1.dp.toPx())
        )

        var degree = 0f
        while (degree < 360f) {
            // Multiples of 5 are exact in Float, so these modulo tests are exact. A major degree
            // also passes isMinor, which is why each when checks isMajor first: 30 is minor (inner
            // 0.85r), and 35 is neither (0.89r).
            val isMajor = degree % 45f == 0f
            val isMinor = degree % 15f == 0f
            // With heading 30, the 0° tick lands at −30°, 30° left of top, so the top of the rose
            // shows the current heading.
            val relative = degree - heading
            val angle = Math.toRadians(relative.toDouble())
            val sin = sin(angle).toFloat()
            val cos = cos(angle).toFloat()
            val inner = when {
                isMajor -> radius * 0.80f
                isMinor -> radius * 0.85f
                else -> radius * 0.89f
            }
            val outer = radius * 0.94f

            drawLine(
                color = when {
                    isMajor -> lightText
                    isMinor -> Color(0xFF6B7A90)
                    else -> Color(0xFF39465C)
                },
                start = Offset(cx + outer * sin, cy - outer * cos),
                end = Offset(cx + inner * sin, cy - inner * cos),
                strokeWidth = if (isMajor) 2.5f.dp.toPx() else 1.2f.dp.toPx(),
                cap = StrokeCap.Round
            )
            degree += 5f
        }

        for (i in 0..7) {
            val relative = i * 45f - heading
            val angle = Math.toRadians(relative.toDouble())
            val sin = sin(angle).toFloat()
            val cos = cos(angle).toFloat()
            val labelRadius = radius * 0.66f
            val x = cx + labelRadius * sin
            val y = cy - labelRadius * cos
            val isNorth = i == 0
            val style = TextStyle(
                color = if (isNorth) coral else Color(0xFFAEB9CA),
                fontSize = if (isNorth) 24.sp else 15.sp,
                fontWeight = if (isNorth) FontWeight.Black else FontWeight.Bold
            )
            // Labels are not rotated; only their anchor moves. Subtracting half the measured size
            // centres the text on that anchor.
            val result = measurer.measure(RUMB_LABELS[i], style)
            drawText(
                textLayoutResult = result,
                topLeft = Offset(
                    x - result.size.width / 2f,
                    y - result.size.height / 2f
                )
            )
        }

        // The difference is not normalized. Sin and cos accept any angle, so bearing 350 with
        // heading 10 gives 340, the same direction as −20.
        amberBearing?.let { bearing ->
            drawEdgeMarker(cx, cy, radius * 0.94f, bearing - heading, amber)
        }
        cyanBearing?.let { bearing ->
            drawEdgeMarker(cx, cy, radius * 0.94f, bearing - heading, cyan)
        }

        // The needle angle is −heading, so the coral tip points at the rose's 0° mark whatever the
        // heading.
        val rad = Math.toRadians((-heading).toDouble())
        val sin = sin(rad).toFloat()
        val cos = cos(rad).toFloat()
        val arrowLen = radius * 0.52f
        val baseLen = radius * 0.10f
        val tip = Offset(cx + arrowLen * sin, cy - arrowLen * cos)
        val tail = Offset(cx - arrowLen * sin, cy + arrowLen * cos)
        // (cos, sin) is perpendicular to the needle direction (sin, −cos), so these base points
        // sit 0.10r either side of centre and set the diamond's width.
        val leftBase = Offset(cx - baseLen * cos, cy - baseLen * sin)
        val rightBase = Offset(cx + baseLen * cos, cy + baseLen * sin)

        // The north half is drawn in coral from the shared base to the tip; the next path mirrors
        // it toward the tail in gray.
        drawPath(Path().apply {
            moveTo(tip.x, tip.y)
            lineTo(leftBase.x, leftBase.y)
            lineTo(rightBase.x, rightBase.y)
            close()
        }, coral)
        drawPath(Path().apply {
            moveTo(tail.x, tail.y)
            lineTo(leftBase.x, leftBase.y)
            lineTo(rightBase.x, rightBase.y)
            close()
        }, Color(0xFF5A6B84))
        drawCircle(color = lightText, radius = 3.dp.toPx(), center = Offset(cx, cy))

        // Fixed lubber mark at the top of the rose
        drawPath(Path().apply {
            // This mark is not rotated by heading. Its apex points down at 0.84r, and its 16 dp
            // base sits at 1.015r, just outside the rim.
            moveTo(cx, cy - radius * 0.84f)
            lineTo(cx - 8.dp.toPx(), cy - radius * 1.015f)
            lineTo(cx + 8.dp.toPx(), cy - radius * 1.015f)
            close()
        }, lightText)
    }
}

/**
 * Draws an outward-pointing triangle with its tip at radius and its base centred at 0.88·radius,
 * spread 0.04·radius each way along (cos, sin). The caller passes 0.94r, so the tip meets the
 * outer end of the ticks.
 */
private fun DrawScope.drawEdgeMarker(
    cx: Float,
    cy: Float,
    radius: Float,
    relativeAngleDeg: Float,
    color: Color
) {
    val angle = Math.toRadians(relativeAngleDeg.toDouble())
    val sin = sin(angle).toFloat()
    val cos = cos(angle).toFloat()
    val tip = Offset(cx + radius * sin, cy - radius * cos)
    val baseCenter = Offset(cx + radius * 0.88f * sin, cy - radius * 0.88f * cos)
    val spread = radius * 0.04f
    val left = Offset(
        baseCenter.x - spread * cos,
        baseCenter.y - spread * sin
    )
    val right = Offset(
        baseCenter.x + spread * cos,
        baseCenter.y + spread * sin
    )
    drawPath(Path().apply {
        moveTo(tip.x, tip.y)
        lineTo(left.x, left.y)
        lineTo(right.x, right.y)
        close()
    }, color)
}
