/*
 * Shows the startup progress screen, or an error view with a retry button. The incoming percentage
 * is clamped and animated, and the free-form message is turned into a fixed phrase. The UI stacks
 * a cropped background image, a dark overlay and a centered column kept inside the safe drawing
 * area. A blank error picks the loading view (spinner, heading, progress bar, percentage, note);
 * any other error picks the failure view. StartupText provides the shared centered text styling.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.torrevia.iptv.R
import br.com.torrevia.iptv.ui.theme.UltraColors

/**
 * Exibida enquanto os dados iniciais carregam. Na falha mostra a mensagem
 * de erro e o botão para tentar novamente.
 */
@Composable
fun StartupLoadingScreen(
    progress: Int,
    message: String,
    error: String = "",
    onRetry: () -> Unit = {}
) {
    // Keeps both the bar fraction and the percentage label in range, e.g. 130 shows 100% and a
    // full bar, and -5 shows 0%.
    val clamped = progress.coerceIn(0, 100)
    // Moves toward the new fraction over 500 ms, so the bar slides instead of jumping, e.g. 40
    // becomes 0.4.
    val animProgress by animateFloatAsState(
        targetValue = clamped / 100f,
        animationSpec = tween(500),
        label = "startupProgress"
    )
    // The exact retry strings must be checked first because they also contain the keywords below.
    // Any other message becomes the phrase for its first matching keyword, in the order canais,
    // filmes, séries, e.g. "Baixando filmes e séries" becomes "Carregando seus filmes...".
    val displayMessage = when {
        message == "Tentando carregar os canais novamente..." -> message
        message == "Tentando carregar os filmes novamente..." -> message
        message == "Tentando carregar as séries novamente..." -> message
        message.contains("canais", ignoreCase = true) -> "Carregando seus canais..."
        message.contains("filmes", ignoreCase = true) -> "Carregando seus filmes..."
        message.contains("séries", ignoreCase = true) -> "Carregando suas séries..."
        else -> "Preparando seus conteúdos..."
    }

    // Children are drawn in order: image, then overlay, then content on top.
    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.login_background_v1104943),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // A translucent black layer dims the image so the white text stays readable.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x44000000))
        )
        // Gives maxWidth and maxHeight as measured after the safe-drawing insets are removed.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
        ) {
            // Short windows, under 420dp tall, switch every text to its smaller font size.
            val compact = maxHeight < 420.dp
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(minOf(620.dp, (maxWidth - 36.dp).coerceAtLeast(1.dp)))
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // An error made only of whitespace still counts as blank and keeps the loading
                // view.
                if (error.isBlank()) {
                    LoadingSpinner()
                    Spacer(modifier = Modifier.height(14.dp))
                    StartupText(displayMessage, if (compact) 24 else 30, bold = true, maxLines = 2)
                    Spacer(modifier = Modifier.height(12.dp))
                    Canvas(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(10.dp)
                    ) {
                        // A radius of half the height gives the track and the fill rounded pill
                        // ends.
                        val radius = CornerRadius(size.height / 2f)
                        drawRoundRect(Color(0xFF303540), cornerRadius = radius)
                        // At zero progress the fill is skipped, so only the grey track shows.
                        if (animProgress > 0f) {
                            drawRoundRect(
                                UltraColors.red,
                                size = size.copy(width = size.width * animProgress),
                                cornerRadius = radius
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    // Uses the clamped integer rather than the animated value, so the number
                    // updates at once while the bar catches up.
                    StartupText("$clamped%", if (compact) 14 else 17, color = Color(0xFFD2DAE8))
                    Spacer(modifier = Modifier.height(12.dp))
                    StartupText(
                        "O primeiro acesso pode levar mais tempo enquanto preparamos seus conteúdos. Aguarde.",
                        if (compact) 15 else 18,
                        color = Color(0xFFD2DAE8),
                        maxLines = 3
                    )
                } else {
                    StartupText("Não foi possível carregar", if (compact) 24 else 30, bold = true)
                    Spacer(modifier = Modifier.height(8.dp))
                    StartupText(error, if (compact) 15 else 18, color = Color(0xFFFF7185), maxLines = 3)
                    Spacer(modifier = Modifier.height(14.dp))
                    // Retry control; a click calls onRetry, which by default does nothing.
                    TvFocusableBox(
                        onClick = onRetry,
                        modifier = Modifier
                            .width(190.dp)
                            .height(44.dp),
                        cornerRadius = 9.dp,
                        focusedContainerColor = UltraColors.red
                    ) {
                        StartupText("Tentar novamente", 17, bold = true, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Draws a faint full ring with a red 115-degree arc on top. The arc turns one full revolution
 * every 900 ms, and linear easing keeps the speed constant with no pause at each loop.
 */
@Composable
fun LoadingSpinner() {
    val transition = rememberInfiniteTransition(label = "startupSpinner")
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
        label = "startupSpinnerRotation"
    )
    Canvas(modifier = Modifier.size(44.dp)) {
        // The stroke is converted to pixels inside the draw scope, so it matches 4dp at any screen
        // density.
        val stroke = 4.dp.toPx()
        drawArc(
            color = Color(0x55FFFFFF),
            startAngle = 0f,
            sweepAngle = 360f,
            useCenter = false,
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )
        // Rotation is around the canvas center, and the arc starts at -90 degrees, which is the
        // top of the ring.
        rotate(angle) {
            drawArc(
                color = UltraColors.red,
                startAngle = -90f,
                sweepAngle = 115f,
                useCenter = false,
                style = Stroke(width = stroke, cap = StrokeCap.Round)
            )
        }
    }
}

/**
 * Renders full-width, centered text with the size given in sp; maxLines defaults to unlimited.
 */
@Composable
private fun StartupText(
    text: String,
    size: Int,
    color: Color = Color.White,
    bold: Boolean = false,
    maxLines: Int = Int.MAX_VALUE
) {
    BasicText(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        style = TextStyle(
            color = color,
            fontSize = size.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center
        ),
        maxLines = maxLines
    )
}
