/*
 * Lists the four tabs of the football match screen.
 */
package br.com.torrevia.iptv.feature.football

internal enum class MatchTab { DETAILS, LINEUPS, STATISTICS, STANDINGS }
