/*
 * Draws a full-size screen background and puts the caller's content on top. The URL is resolved
 * through rememberPortalAssetModel, and Coil loads the result cropped. If nothing resolves, an
 * optional local drawable is shown instead. Layers stack in order: image, scrim, content.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import br.com.torrevia.iptv.core.assets.rememberPortalAssetModel
import br.com.torrevia.iptv.ui.theme.UltraColors

import coil.compose.AsyncImage

/** Fundo de tela: imagem remota (ou drawable local como alternativa), scrim e conteúdo por cima. */
@Composable
fun ScreenBackground(
    imageUrl: String,
    modifier: Modifier = Modifier.fillMaxSize(),
    scrim: Color = Color.Transparent,
    localDrawable: Int? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val bg = rememberPortalAssetModel(imageUrl)
    // A blank URL leaves the box transparent. Otherwise the theme background colour shows under
    // the image.
    Box(modifier.background(if (imageUrl.isBlank()) Color.Transparent else UltraColors.Background)) {
        // The drawable is used only when no model resolved, so the two images never both draw.
        if (bg == null && localDrawable != null) {
            Image(painter = painterResource(localDrawable), contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        if (bg != null) {
            AsyncImage(model = bg, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // The scrim is drawn after the image so it tints it. The transparent default leaves the
        // image unchanged.
        Box(Modifier.fillMaxSize().background(scrim))
        // The content is drawn last, so it sits above the scrim and is not tinted.
        content()
    }
}
