/*
 * Builds and holds the Retrofit instance for the main API base URL, on an OkHttp client with
 * 10-second connect, read and write timeouts. Calls pass the injected application interceptors,
 * then logging and Brotli decoding. The limitation and Chucker interceptors run only when a
 * request reaches the network rather than the cache. reset() rebuilds client and Retrofit,
 * rereading apiUrl, but reuses the one disk cache.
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

internal class NetworkService(
    private val networkInterceptor: Interceptor,
    private val analyticsInterceptor: Interceptor,
    private val networkLimitationInterceptor: Interceptor,
    private val floconInterceptor: Interceptor,
    private val chuckerInterceptor: Interceptor,
    private val json: Json
) {

    /** Opened once, then shared by every client that reset() builds. */
    private var cache: Cache? = null

    /**
     * Declared after cache so that cache's null initializer runs before buildRetrofit() stores the
     * Cache it opens.
     */
    var retrofit: Retrofit = buildRetrofit()

    private fun buildRetrofit(): Retrofit {
        return Retrofit.Builder()
            .client(provideOkHttpClient())
            .baseUrl(PortHolder.networkConfiguration.apiUrl)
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
            .eventListener(PLYHttpEventListener())
            .addInterceptor(networkInterceptor)
            .addInterceptor(analyticsInterceptor)
            .addNetworkInterceptor(networkLimitationInterceptor)
            .readTimeout(10, TimeUnit.SECONDS) // Cap waits on slow responses
            .writeTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)

        builder.addInterceptor(floconInterceptor)
        builder.addInterceptor(NetworkLoggingInterceptor())
        builder.addInterceptor(BrotliInterceptor)
        builder.addNetworkInterceptor(chuckerInterceptor)

        PortHolder.context?.let { ctx ->
            val cacheDir = File(ctx.cacheDir, "fenteno_http_cache")
            // 5L * 1024 * 1024 = 5,242,880 bytes under fenteno_http_cache. Each of the three
            // services uses its own directory.
            builder.cache(cache ?: Cache(cacheDir, 5L * 1024 * 1024).also { cache = it })
        }

        return builder.build()
    }

    fun reset(){
        retrofit = buildRetrofit()
    }
}
