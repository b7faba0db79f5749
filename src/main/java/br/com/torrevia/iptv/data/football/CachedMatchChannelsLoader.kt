package br.com.torrevia.iptv.data.football

import br.com.torrevia.iptv.core.network.FootballMatchDto
import kotlinx.coroutines.CoroutineScope

internal class CachedMatchChannelsLoader(
    private val match: FootballMatchDto,
    private val repository: FootballRepository,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<FootballChannelOption> {
        // Channels listed more than once for a match are resolved only once.
        val dtos = match.channels.distinctBy { it.id }
        // Channels the repository cannot resolve are dropped, so the result can be shorter than
        // the distinct list. It keeps first-seen order.
        return dtos.mapNotNull { channel ->
            repository.resolveServerChannel(channel)
        }
    }
}
