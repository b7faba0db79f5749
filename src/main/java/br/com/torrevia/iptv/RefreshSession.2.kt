/*
 * Thin suspend wrapper that calls refresh(false) on the container's session repository.
 */
package br.com.torrevia.iptv

internal suspend fun refreshSession(container: AppContainer) {
    container.sessionRepository.refresh(false)
}
