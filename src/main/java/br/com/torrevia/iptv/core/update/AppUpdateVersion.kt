/*
 * One offered release: its version, changelog, mandatory flag, and the APK download URL with its
 * size and SHA-256.
 */
package br.com.torrevia.iptv.core.update

data class AppUpdateVersion(
    val id: Int,
    val versionCode: Int,
    val versionName: String,
    val changelog: String,
    val mandatory: Boolean,
    val apkSizeBytes: Long,
    val sha256: String,
    val downloadUrl: String
)
