/*
 * Builds and holds the Retrofit instance for the tracking base URL, using an OkHttp client and the
 * injected Json as converter. Calls pass through the injected application interceptors, then
 * logging and Brotli decoding. Only requests that reach the network, not the cache, also go
 * through Chucker. reset() rebuilds client and Retrofit so a changed trackingUrl takes effect, but
 * keeps the one disk cache, so callers should read retrofit fresh each time.
 */
package io.fenteno.network

import io.fenteno.internal.contracts.PortHolder
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.brotli.BrotliInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

internal class AnalyticsService(
    private val networkInterceptor: Interceptor,
    private val analyticsInterceptor: Interceptor,
    private val floconInterceptor: Interceptor,
    private val chuckerInterceptor: Interceptor,
    private val json: Json
) {

    /** Opened once, then shared by every client that reset() builds. */
    private var cache: Cache? = null

    /**
     * Must stay declared after cache, because property initializers run in order. If the two were
     * swapped, cache's `= null` would run after this first build and drop the Cache it opened, and
     * the next reset() would open a second one on the same directory.
     */
    var retrofit: Retrofit = buildRetrofit()

    private fun buildRetrofit(): Retrofit {
        return Retrofit.Builder()
            .client(provideOkHttpClient())
            .baseUrl(PortHolder.networkConfiguration.trackingUrl)
            .addConverterFactory(
                json.asConverterFactory(
                    contentType = "application/json".toMediaType()
                )
            )
            .build()
    }

    private fun provideOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .proxySelector(SafeProxySelector.instance)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS) // Cap waits on slow responses
            .writeTimeout(5, TimeUnit.SECONDS)
            .eventListener(PLYHttpEventListener())
            .addInterceptor(networkInterceptor)
            .addInterceptor(analyticsInterceptor)

        builder.addInterceptor(floconInterceptor)
        builder.addInterceptor(NetworkLoggingInterceptor())
        builder.addInterceptor(BrotliInterceptor)
        builder.addNetworkInterceptor(chuckerInterceptor)

        PortHolder.context?.let { ctx ->
            val cacheDir = File(ctx.cacheDir, "fenteno_analytics_cache")
            // Only the first build that has a context creates the Cache (50 MiB = 52,428,800
            // bytes), and later builds reuse it. Without a context no cache is set.
            builder.cache(cache ?: Cache(cacheDir, 50L * 1024 * 1024).also { cache = it })
        }

        return builder.build()
    }

    fun reset() {
        retrofit = buildRetrofit()
    }

}
