/*
 * Renders a string as a black-and-white QR bitmap with ZXing, and linkQrBitmap fixes the side at
 * 420 pixels.
 */
package br.com.torrevia.iptv.feature.account

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

internal fun linkQrBitmap(url: String): Bitmap {
    return createQrBitmap(url, 420)
}

/** Draws url as a size×size QR code, dark modules black on white. */
internal fun createQrBitmap(url: String, size: Int): Bitmap {
    val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size)
    // The array is row-major: index % size is x and index / size is y, so at size 420 index 421 is
    // (1, 1).
    val pixels = IntArray(size * size) { index ->
        if (matrix[index % size, index / size]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, size, 0, 0, size, size) }
}
