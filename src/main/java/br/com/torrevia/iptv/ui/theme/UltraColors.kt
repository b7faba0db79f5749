package br.com.torrevia.iptv.ui.theme

import androidx.compose.ui.graphics.Color

/** Paleta de cores do TorreVia. Um ponto só — troque aqui. */
object UltraColors {
    /**
     * Every color here uses alpha FF, fully opaque; ScreenBackground paints Background behind
     * remote images.
     */
    val Background = Color(0xFF08080A)
    val Surface    = Color(0xFF111116)
    val Surface2   = Color(0xFF18181F)
    val Red        = Color(0xFFFF1738)
    val RedDark    = Color(0xFFC80F29)
    val Text       = Color(0xFFF7F7F8)
    val Muted      = Color(0xFF9A9AA4)
    val Green      = Color(0xFF42E39B)
    val Yellow     = Color(0xFFF7C95C)

    // Lower-case names the screens read.
    @get:JvmName("background") val background = Background
    @get:JvmName("surface") val surface = Surface
    @get:JvmName("red") val red = Red
    @get:JvmName("text") val text = Text
    @get:JvmName("muted") val muted = Muted
    val gold = Yellow
}
