/*
 * Downloads one HTTP response into a fresh temp file in directory and returns it, turning OkHttp's
 * asynchronous callback into a suspending call. download creates the file, then transfer enqueues
 * the call and resumes the coroutine from onFailure or onResponse. Every failing or cancelled path
 * deletes the file, so only a returned file is left behind and the caller then owns it.
 */
package br.com.torrevia.iptv.data.catalog

import java.io.File
import java.io.IOException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resumeWithException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class CatalogResponseDownload(
    private val http: OkHttpClient,
    private val directory: File,
    private val maxBytes: Long = 128L * 1024 * 1024
) {
    suspend fun download(request: Request): File {
        val file = try {
            // Creates any missing directories; this failure, or a failed temp-file creation,
            // becomes CatalogStorageFailure before any request is sent.
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IOException("Cache indisponível")
            }
            File.createTempFile("catalog-", ".json", directory)
        } catch (error: IOException) {
            throw CatalogStorageFailure(error)
        }
        return transfer(request, file)
    }

    private suspend fun transfer(request: Request, file: File): File =
        suspendCancellableCoroutine { continuation ->
            val call = http.newCall(request)
            // Cancelling the coroutine cancels the HTTP call; the callbacks then see an inactive
            // continuation and skip resuming.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    file.delete()
                    if (continuation.isActive) {
                        continuation.resumeWithException(CatalogConnectionFailure(error))
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    var complete = false
                    try {
                        response.use { http ->
                            if (!http.isSuccessful) throw CatalogServerFailure(http.code)
                            val input = http.body ?: throw CatalogFormatFailure()
                            // contentLength is -1 when unknown, so this early check only rejects
                            // bodies declared larger than maxBytes.
                            if (input.contentLength() > maxBytes) throw CatalogResponseTooLarge()
                            val output = try {
                                file.outputStream()
                            } catch (error: IOException) {
                                throw CatalogStorageFailure(error)
                            }
                            output.use { stream ->
                                var total = 0L
                                val buffer = ByteArray(64 * 1024)
                                val reader = input.byteStream()
                                // Reads in 64 KiB chunks and stops once the coroutine is
                                // cancelled; total is checked before each write, so at most
                                // maxBytes ever reach disk.
                                while (continuation.isActive) {
                                    val read = reader.read(buffer)
                                    if (read == -1) break
                                    total += read
                                    if (total > maxBytes) throw CatalogResponseTooLarge()
                                    try {
                                        stream.write(buffer, 0, read)
                                    } catch (error: IOException) {
                                        throw CatalogStorageFailure(error)
                                    }
                                }
                                // Cancelled mid-read: this IOException is caught below, the file
                                // is deleted and nothing is resumed.
                                if (!continuation.isActive) throw IOException("Cancelado")
                                // A successful response that delivers no bytes counts as a format
                                // failure.
                                if (total == 0L) throw CatalogFormatFailure()
                                // Example: a declared length of 1000 bytes with only 900 read
                                // means a truncated transfer, reported as a connection failure.
                                if (
                                    input.contentLength() >= 0L &&
                                    total != input.contentLength()
                                ) {
                                    throw CatalogConnectionFailure(IOException("Resposta incompleta"))
                                }
                            }
                        }
                        // Cancelled after the body closed, so complete stays false and finally
                        // removes the file.
                        if (!continuation.isActive) return
                        complete = true
                        // If cancellation wins after this resume, the handler deletes the file the
                        // caller will never receive.
                        continuation.resume(file) { _, value, _ -> value.delete() }
                    } catch (error: Throwable) {
                        file.delete()
                        // Catalog failure types pass through unchanged, other IOExceptions become
                        // CatalogConnectionFailure, and non-IO throwables are delivered as they
                        // are.
                        val failure = when {
                            error !is IOException -> error
                            error is CatalogServerFailure ||
                                error is CatalogStorageFailure ||
                                error is CatalogFormatFailure ||
                                error is CatalogResponseTooLarge ||
                                error is CatalogConnectionFailure -> error
                            else -> CatalogConnectionFailure(error)
                        }
                        if (continuation.isActive) {
                            continuation.resumeWithException(failure)
                        }
                    } finally {
                        // Backstop deletion for any exit without a successful resume.
                        if (!complete) file.delete()
                    }
                }
            })
        }
}
