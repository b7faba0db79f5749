/*
 * Eight navigation glyph kinds, private to this file.
 */
package br.com.torrevia.iptv.ui.components

private enum class NavGlyphKind {
    HOME,
    TV,
    FOOTBALL,
    F1,
    MOVIES,
    SERIES,
    KIDS,
    ANIME,
}
