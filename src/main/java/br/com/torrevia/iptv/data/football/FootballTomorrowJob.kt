/*
 * Fetches tomorrow's football feed with the given auth value; any thrown exception, including
 * cancellation, is returned as a failed Result.
 */
package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballFeedResponse

internal class FootballTomorrowJob(
    private val repository: FootballRepository,
    private val auth: String,
) {
    suspend operator fun invoke(): Result<FootballFeedResponse> = runCatching { repository.api.footballTomorrow(auth) }
}
