package br.com.torrevia.iptv.feature.account

import br.com.torrevia.iptv.core.network.PaymentDto

/**
 * Lets callers decode a payment's QR straight from the DTO.
 */
internal fun PaymentDto.decodeQr() = decodeBase64Qr(qrCodeBase64)
