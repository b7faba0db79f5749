/*
 * Application class that holds the lazily built AppContainer. At startup it installs a
 * process-wide Coil image loader sized to the device's memory class. Any failure in the image
 * setup is caught and logged, and Coil's default loader stays in place instead of crashing the
 * launch.
 */
package br.com.torrevia.iptv

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.util.Log
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache

class TorreViaApp : Application() {
    /**
     * SYNCHRONIZED means concurrent first accesses build only one AppContainer.
     */
    val container: AppContainer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        AppContainer(this)
    }

    override fun onCreate() {
        super.onCreate()
        // If the service is missing or the call throws, the device is treated as not low-RAM.
        val lowRamDevice = runCatching {
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            manager?.isLowRamDevice == true
        }.getOrDefault(false)
        val configured = runCatching {
            // Images get 10% of available memory on low-RAM devices and 16% otherwise. The disk
            // cache is capped at 256 MiB (268,435,456 bytes) under cacheDir/torrevia_images.
            val memoryCacheRatio = if (lowRamDevice) 0.10 else 0.16
            val diskCacheBytes = 256L * 1024 * 1024
            val imageLoader = ImageLoader.Builder(this)
                .crossfade(false)
                .memoryCache {
                    MemoryCache.Builder(this)
                        .maxSizePercent(memoryCacheRatio)
                        .build()
                }
                .diskCache {
                    DiskCache.Builder()
                        .directory(cacheDir.resolve("torrevia_images"))
                        .maxSizeBytes(diskCacheBytes)
                        .build()
                }
                .build()
            Coil.setImageLoader(imageLoader)
        }
        configured.onFailure { error ->
            Log.e("TorreViaStartup", "Falha ao configurar cache de imagens; continuando com loader padrão.", error)
        }
    }
}
