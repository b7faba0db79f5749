package br.com.torrevia.iptv.feature.account

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import br.com.torrevia.iptv.core.network.PaymentDto

/**
 * Lets callers decode a payment's QR straight from the DTO.
 */
internal fun PaymentDto.decodeQr() = decodeBase64Qr(qrCodeBase64)

/** Decodes a Base64 image, with or without a data-URI prefix; anything unreadable gives null. */
internal fun decodeBase64Qr(value: String): Bitmap? = runCatching {
    val bytes = Base64.decode(value.substringAfter("base64,", value), Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}.getOrNull()
