/*
 * Renders the text held in a state holder as a 360-pixel square, black-and-white QR code bitmap,
 * returning null if encoding or bitmap creation throws.
 */
package br.com.torrevia.iptv.feature.auth

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.runtime.MutableState
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

internal fun buildQrBitmap(url: MutableState<String>) = runCatching {
    val size = 360
    val matrix = QRCodeWriter().encode(url.value, BarcodeFormat.QR_CODE, size, size)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val pixels = IntArray(size * size) { index ->
        val x = index % size
        val y = index / size
        if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE
    }
    bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
    bitmap
}.getOrElse { null }
