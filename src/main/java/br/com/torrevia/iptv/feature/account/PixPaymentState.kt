/*
 * Decides, ignoring case and surrounding spaces, whether a payment status means the charge is
 * closed, and picks the user-facing message for it.
 */
package br.com.torrevia.iptv.feature.account

/**
 * A status outside these six values counts as still payable.
 */
fun pixUnavailable(status: String): Boolean =
    status
        .trim()
        .lowercase() in
        setOf("rejected", "cancelled", "canceled", "refunded", "charged_back", "error")

fun pixUnavailableMessage(status: String, detail: String): String =
    when {
        // The detail is compared exactly, without trimming or lowercasing.
        status.trim().lowercase() == "rejected" && detail == "rejected_high_risk" ->
            "Mercado Pago recusou a cobrança por avaliação de risco. Consulte o administrador."
        status.trim().lowercase() == "rejected" -> "Cobrança recusada pelo Mercado Pago."
        else -> "Esta cobrança foi encerrada e não pode ser paga."
    }
