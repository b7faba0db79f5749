/*
 * Keeps playback preferences in a private SharedPreferences file and attaches a snapshot of them
 * to each MediaItem it builds. On construction it writes a fixed preset once, guarded by a marker
 * flag, then classifies the device as low-spec from ActivityManager memory info. Every property
 * reads or writes prefs directly, so mediaItem captures the values current at that call; later
 * changes leave an already built item's Tune tag as it was.
 */
package br.com.torrevia.iptv.core.player

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import androidx.media3.common.MediaItem

class OwnTVPlaybackConfig(context: Context) {
    private val prefs =
        context.getSharedPreferences("owntv_playback_test", Context.MODE_PRIVATE)
    val lowSpec: Boolean

    init {
        // The marker key is written in the same batch as the preset, so values already stored are
        // overwritten only on the first run; later launches keep what the setters saved.
        if (!prefs.getBoolean("preset_v1104967", false)) {
            prefs.edit()
                .putBoolean("original", false)
                .putString("latency", LiveLatency.BALANCED.name)
                .putInt("preroll", 2)
                .putBoolean("software", false)
                .putBoolean("stereo", false)
                .putBoolean("preset_v1104967", true)
                .apply()
        }
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        // lowSpec is computed once per instance: the platform low-RAM flag or total memory below
        // the byte threshold is enough to set it.
        lowSpec = manager.isLowRamDevice || info.totalMem < 3_221_225_472L
    }

    data class Tune(
        val live: Boolean,
        val original: Boolean,
        val latency: LiveLatency,
        val preroll: Int,
    )

    fun mediaItem(url: String, live: Boolean): MediaItem =
        MediaItem.Builder()
            .setUri(url)
            .setTag(Tune(live, original, latency, preroll))
            .build()

    var original: Boolean
        get() = prefs.getBoolean("original", false)
        set(value) = prefs.edit().putBoolean("original", value).apply()

    var latency: LiveLatency
        get() = LiveLatency.fromName(prefs.getString("latency", null))
        set(value) = prefs.edit().putString("latency", value.name).apply()

    var preroll: Int
        get() = prefs.getInt("preroll", 2).let { if (it in LiveBuffer.PREROLL_CHOICES) it else 2 }
        set(value) {
            // Unlike the getter, the setter throws IllegalArgumentException for a disallowed value
            // rather than substituting one.
            require(value in LiveBuffer.PREROLL_CHOICES)
            prefs.edit().putInt("preroll", value).apply()
        }

    val softwareFirst: Boolean
        get() = prefs.getBoolean("software", false)

    fun setSoftware(value: Boolean) = prefs.edit().putBoolean("software", value).apply()

    var stereo: Boolean
        get() = prefs.getBoolean("stereo", false)
        set(value) = prefs.edit().putBoolean("stereo", value).apply()

}
