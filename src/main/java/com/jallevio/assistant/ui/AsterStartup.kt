/*
 * Draws a full-screen startup screen in Compose: a dark background with a radial glow and two
 * faint outline rings, a centered wordmark with a curved four-pointed star, a tagline and a short
 * progress bar, and a two-line footer above the navigation bar. It keeps no state. Its one input,
 * animated, chooses between a moving indicator and a static bar of the same size. Children of the
 * Box stack in order, so the canvas sits behind both columns.
 */
package com.jallevio.assistant.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AsterStartup(animated: Boolean = true) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0E17)),
        contentAlignment = Alignment.TopStart,
    ) {
        // All geometry below scales with the canvas size, so the decoration adapts to any screen
        // shape.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val glowColors = listOf(Color(0xFF37335F).copy(alpha = 0.65f), Color.Transparent)
            // The glow is centered at 60% width and 38% height with radius 0.9 × width; on a
            // 400px-wide screen that is x=240, fading out 360px away, past the right edge.
            drawRect(
                brush = Brush.radialGradient(
                    colors = glowColors,
                    center = Offset(size.width * 0.60f, size.height * 0.38f),
                    radius = size.width * 0.90f,
                ),
            )
            // Both rings share a center at (0.9w, 0.28h) with radii 0.67w and 0.88w (268px and
            // 352px at 400px width), so mostly their left arcs show. toPx keeps the 1dp stroke
            // consistent across densities.
            drawCircle(
                color = Color(0xFFB8B1EF).copy(alpha = 0.08f),
                radius = size.width * 0.67f,
                center = Offset(size.width * 0.90f, size.height * 0.28f),
                style = Stroke(width = 1.dp.toPx()),
            )
            // The outer ring has roughly half the inner ring's alpha, so it reads as fainter.
            drawCircle(
                color = Color(0xFFB8B1EF).copy(alpha = 0.045f),
                radius = size.width * 0.88f,
                center = Offset(size.width * 0.90f, size.height * 0.28f),
                style = Stroke(width = 1.dp.toPx()),
            )
        }

        // With center alignment, the 38dp bottom padding lifts the visible content by half that,
        // 19dp.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(bottom = 38.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = "aster",
                    color = Color(0xFFF4F2FF),
                    fontSize = 72.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-4).sp,
                )
                // Padding comes before size, so the drawing area stays 22×22dp. The 15dp top
                // offset with Top row alignment raises the star near the top of the large text.
                Canvas(
                    modifier = Modifier
                        .padding(start = 7.dp, top = 15.dp)
                        .size(22.dp),
                ) {
                    val w = size.width
                    val h = size.height
                    // Four-pointed star made of curved edges
                    val star = Path().apply {
                        moveTo(w / 2f, 0f)
                        // Each curve runs from one edge midpoint to the next: top, right, bottom,
                        // left, then back to top. Its control point sits close to the center, so
                        // every edge bows inward and the midpoints become the four tips.
                        quadraticTo(w * 0.59f, h * 0.40f, w, h / 2f)
                        quadraticTo(w * 0.59f, h * 0.59f, w / 2f, h)
                        quadraticTo(w * 0.40f, h * 0.59f, 0f, h / 2f)
                        quadraticTo(w * 0.40f, h * 0.40f, w / 2f, 0f)
                        close()
                    }
                    drawPath(star, Color(0xFFBEB1FF))
                }
            }
            Text(
                text = "Ruang untuk lebih paham.",
                color = Color(0xFFA5A8C1),
                fontSize = 14.sp,
                letterSpacing = 0.25.sp,
            )
            Spacer(modifier = Modifier.height(34.dp))
            // Both branches are 88×3dp, so switching modes never shifts the layout.
            if (animated) {
                // With no progress value this indicator is indeterminate and animates
                // continuously; clip rounds its ends.
                LinearProgressIndicator(
                    modifier = Modifier
                        .width(88.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = Color(0xFFB9ACFF),
                    trackColor = Color(0xFF27283D),
                )
            } else {
                // The static bar is filled entirely with the indicator color, like a completed
                // bar.
                Box(
                    modifier = Modifier
                        .width(88.dp)
                        .height(3.dp)
                        .background(Color(0xFFB9ACFF), RoundedCornerShape(3.dp)),
                )
            }
        }

        // The footer first clears the navigation bar inset, then adds 34dp, and keeps 7dp between
        // its two lines.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 34.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "ASTER  /  LITE",
                color = Color(0xFFB2ABC8),
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 2.sp,
            )
            Text(
                text = "Mulai dari rasa ingin tahu.",
                color = Color(0xFF636980),
                fontSize = 11.sp,
            )
        }
    }
}
