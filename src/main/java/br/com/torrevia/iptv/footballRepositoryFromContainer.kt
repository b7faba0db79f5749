/*
 * Exposes the container's football repository through an internal top-level function.
 */
package br.com.torrevia.iptv

import br.com.torrevia.iptv.data.football.FootballRepository

internal fun footballRepositoryFromContainer(container: AppContainer): FootballRepository =
    container.footballRepository
