package br.com.torrevia.iptv.feature.home

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt

private const val BANNER_INTERVAL_MS = 14_000L

/** Não rola automaticamente para trazer o item focado à vista. */
private val HomeVerticalBringIntoViewSpec = object : BringIntoViewSpec {
    // Returning zero for every offset and size means focus changes never scroll this container.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = 0f
}

/**
 * Defaults to 1f, so without a provider hd(12f) gives 12.dp; at scale 0.1, hi(3) rounds 0.3 to 0,
 * then clamps to 1.
 */
private val LocalHomeUiScale = compositionLocalOf { 1f }

/** Escala um valor em dp pelo fator de UI da home. */
@Composable
private fun hd(value: Float): Dp = Dp(value * LocalHomeUiScale.current)

/** Escala um valor inteiro pelo fator de UI da home, nunca abaixo de 1. */
@Composable
private fun hi(value: Int): Int = (value * LocalHomeUiScale.current).roundToInt().coerceAtLeast(1)
