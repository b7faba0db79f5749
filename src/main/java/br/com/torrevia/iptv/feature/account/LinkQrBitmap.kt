package br.com.torrevia.iptv.feature.account

import android.graphics.Bitmap

internal fun linkQrBitmap(url: String): Bitmap {
    // Every link QR uses the same fixed second argument, 420.
    return createQrBitmap(url, 420)
}
