/*
 * Models each stage an app update can be shown in, and every state except Idle carries the
 * AppUpdateVersion it refers to.
 */
package br.com.torrevia.iptv.core.update

sealed interface AppUpdateUiState {
    data object Idle : AppUpdateUiState

    data class Available(
        val version: AppUpdateVersion
    ) : AppUpdateUiState

    /**
     * Holds both a progress value and raw byte counts; this type does not derive one from the
     * other.
     */
    data class Downloading(
        val version: AppUpdateVersion,
        val progress: Int,
        val downloadedBytes: Long,
        val totalBytes: Long
    ) : AppUpdateUiState

    data class ReadyToInstall(
        val version: AppUpdateVersion
    ) : AppUpdateUiState

    data class PermissionRequired(
        val version: AppUpdateVersion
    ) : AppUpdateUiState

    data class Installing(
        val version: AppUpdateVersion
    ) : AppUpdateUiState

    data class Error(
        val version: AppUpdateVersion,
        val message: String
    ) : AppUpdateUiState
}
