/*
 * Lists the four football sections as a fixed enum.
 */
package br.com.torrevia.iptv.data.football

enum class FootballSection { GAMES, ALL, CALENDAR, STANDINGS }
