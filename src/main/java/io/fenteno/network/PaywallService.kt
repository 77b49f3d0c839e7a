/*
 * Builds and holds the Retrofit instance for the paywall base URL, wired like the other services'
 * clients. That means the injected interceptors, logging, Brotli decoding and SafeProxySelector,
 * plus Chucker and the limitation interceptor on the network side. Unlike them, it sets no
 * timeouts on the builder and adds a TimeoutInterceptor instead. reset() rebuilds client and
 * Retrofit from the current paywallUrl and keeps the same disk cache.
 */
package io.fenteno.network

import io.fenteno.internal.contracts.PortHolder
import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.brotli.BrotliInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

internal class PaywallService(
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
     * Must follow the cache declaration, or cache's initializer would null out the Cache created
     * during this first build.
     */
    var retrofit: Retrofit = buildRetrofit()

    private fun buildRetrofit(): Retrofit {
        return Retrofit.Builder()
            .client(provideOkHttpClient())
            .baseUrl(PortHolder.networkConfiguration.paywallUrl)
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
            .addInterceptor(TimeoutInterceptor())

        builder.addInterceptor(floconInterceptor)
        builder.addInterceptor(NetworkLoggingInterceptor())
        builder.addInterceptor(BrotliInterceptor)
        builder.addNetworkInterceptor(chuckerInterceptor)

        PortHolder.context?.let { ctx ->
            val cacheDir = File(ctx.cacheDir, "fenteno_paywall_cache")
            // 20 MiB = 20,971,520 bytes. No cache is set at all when PortHolder.context is null.
            builder.cache(cache ?: Cache(cacheDir, 20L * 1024 * 1024).also { cache = it })
        }

        return builder.build()
    }

    fun reset(){
        retrofit = buildRetrofit()
    }

}
