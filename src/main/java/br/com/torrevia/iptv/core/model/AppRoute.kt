/*
 * Lists the app's navigation destinations, each carrying a Portuguese text label.
 */
package br.com.torrevia.iptv.core.model

enum class AppRoute(val label: String) {
    HOME("Início"),
    LIVE("TV ao vivo"),
    MOVIES("Filmes"),
    SERIES("Séries"),
    KIDS("Kids"),
    ANIME("Anime"),
    FOOTBALL("Futebol"),
    F1("F1"),
    SEARCH("Buscar"),
    FAVORITES("Favoritos"),
    HISTORY("Histórico"),
    ACCOUNT("Minha conta");
}
