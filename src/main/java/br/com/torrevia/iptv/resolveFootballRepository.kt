/*
 * Privately returns the container's football repository, with its type inferred from that
 * property.
 */
package br.com.torrevia.iptv

private fun resolveFootballRepository(container: AppContainer) = container.footballRepository
