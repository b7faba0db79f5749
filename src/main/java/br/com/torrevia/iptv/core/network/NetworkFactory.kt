/*
 * Builds the HTTP client and the Retrofit TorreViaApi used to reach the backend. okHttp sets
 * general timeouts, retries and telemetry; footballApi derives a stricter client from whatever
 * client it is given, keeping its interceptors; api wraps any client with Moshi JSON conversion.
 * baseUrl is read at each build, so changing it affects only clients and apis built afterwards.
 */
package br.com.torrevia.iptv.core.network

import br.com.torrevia.iptv.BuildConfig
import br.com.torrevia.iptv.core.telemetry.TelemetryInterceptor

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object NetworkFactory {
    /**
     * The backend's address, BuildConfig's API_BASE_URL unless set, so a test run can point it at
     * a server on this machine.
     */
    @Volatile
    var baseUrl: String = BuildConfig.API_BASE_URL

    /**
     * Allows 8 seconds to connect and 20 seconds per read or write, and hands the interceptor the
     * baseUrl current at this call.
     */
    fun okHttp(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor(TelemetryInterceptor(baseUrl))
        .build()

    // Shorter timeouts and no retries for the football endpoints
    fun footballApi(client: OkHttpClient): TorreViaApi = api(
        client.newBuilder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    )

    fun api(client: OkHttpClient): TorreViaApi {
        // Moshi consults factories in the order added, so FootballJsonAdapterFactory is asked
        // first and the reflective Kotlin factory covers the rest.
        val moshi = Moshi.Builder()
            .add(FootballJsonAdapterFactory())
            .add(KotlinJsonAdapterFactory())
            .build()
        // Every call makes a new Retrofit instance; a base URL that has a path must end in a
        // slash, or build throws.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(TorreViaApi::class.java)
    }
}
