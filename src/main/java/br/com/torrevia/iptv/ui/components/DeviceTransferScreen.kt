/*
 * Draws a full-screen waiting view: a cropped background image under a rounded translucent card
 * that holds a spinner, a bold title, a message and a fixed footer line. The card's width, offset,
 * padding, spacing and font sizes come from the space that BoxWithConstraints measures. It holds
 * no state and takes only two texts, both with defaults.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.torrevia.iptv.R
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

@Composable
fun DeviceTransferScreen(
    title: String = "Estamos transferindo seu acesso",
    message: String = "Aguarde enquanto desvinculamos o dispositivo anterior e vinculamos sua conta a este novo aparelho."
) {
    // BoxWithConstraints supplies maxWidth and maxHeight, which the sizing rules below read, and
    // the image is drawn first so the card sits on top of it.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(id = R.drawable.login_loading_background_v110_42_4),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Below 420dp of height, the card uses tighter padding and spacing and smaller text.
        val compact = maxHeight < 420.dp
        val cardShape = RoundedCornerShape(18.dp)
        // The width aims for 62% of the space, is raised to at least 280dp, then is capped to
        // leave 24dp, and the cap runs last so it wins. For example, at 300dp wide, 186dp rises to
        // 280dp and then drops to 276dp.
        val cardWidth = (maxWidth * 0.62f)
            .coerceAtLeast(280.dp)
            .coerceAtMost(maxWidth - 24.dp)

        // The offset moves the centred card down by 11% of the height, for example 79.2dp on a
        // 720dp screen, and padding comes after background and border so it insets only the
        // content.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = maxHeight * 0.11f)
                .width(cardWidth)
                .background(Color(0xBF0B0D17), cardShape)
                .border(1.dp, Color(0x558A3442), cardShape)
                .padding(if (compact) 16.dp else 24.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            LoadingSpinner()
            BasicText(
                text = title,
                style = TextStyle(
                    color = Color.White,
                    fontSize = if (compact) 20.sp else 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            )
            BasicText(
                text = message,
                style = TextStyle(
                    color = Color(0xFFDBE1EC),
                    fontSize = if (compact) 14.sp else 17.sp,
                    textAlign = TextAlign.Center
                )
            )
            // Unlike the title and message, this footer is fixed text and not a parameter.
            BasicText(
                text = "Esta tela será atualizada automaticamente.",
                style = TextStyle(
                    color = Color(0xFFA7B3C8),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            )
        }
    }
}
