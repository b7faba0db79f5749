/*
 * Two-value enum that tells movies apart from series in this feature.
 */
package br.com.torrevia.iptv.feature.special

internal enum class SpecialMode { MOVIES, SERIES }
