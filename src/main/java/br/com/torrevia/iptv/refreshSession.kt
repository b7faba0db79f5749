/*
 * Refreshes the session through the repository, passing true as its argument.
 */
package br.com.torrevia.iptv

private suspend fun refreshSession(container: AppContainer) {
    container.sessionRepository.refresh(true)
}
