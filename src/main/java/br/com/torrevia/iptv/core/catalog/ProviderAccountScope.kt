/*
 * Builds a per-client key string; outside the legacy cases, it appends the first 20 hex characters
 * of a SHA-256 over the provider and the lowercased server host.
 */
package br.com.torrevia.iptv.core.catalog

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

object ProviderAccountScope {
    fun key(clientId: Int, provider: String, server: String): String {
        require(clientId > 0)
        // Servers that fail to parse or have no host give an empty host, so they share one key per
        // provider.
        val serverHost = runCatching { URI(server.trim()).host.orEmpty().lowercase(Locale.ROOT) }.getOrDefault("")
        // Provedor legado e hosts conhecidos usam a chave sem escopo de provedor.
        if (provider == "legacy" || serverHost == "legacy-one.example" || serverHost == "legacy-two.example") {
            return "client_$clientId"
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${provider.ifBlank { "unknown" }}|$serverHost".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(20)
        return "client_${clientId}_provider_$digest"
    }
}
