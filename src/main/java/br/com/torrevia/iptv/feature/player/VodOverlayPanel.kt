/*
 * Closed set of overlay panel values, so a when over it can cover all four cases.
 */
package br.com.torrevia.iptv.feature.player

internal enum class VodOverlayPanel { NONE, EPISODES, INFO, SETTINGS }
