/*
 * Logs HTTP traffic through the SDK logger. A request whose URL contains "/sdk_logs" anywhere gets
 * a single timed summary line. All other requests go through an HttpLoggingInterceptor at HEADERS
 * level, which logs request and response lines and headers but no bodies.
 */
package io.fenteno.network

import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.PortHolder
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

internal class NetworkLoggingInterceptor : Interceptor {
    private val loggingInterceptor = HttpLoggingInterceptor { message ->
        PortHolder.loggerPort.internalLog(message, logLevel = LogLevel.DEBUG, logAnalytics = true)
    }.apply {
        level = HttpLoggingInterceptor.Level.HEADERS
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // SDK log uploads only get a one-line summary instead of header logging
        val request = chain.request()

        if (request.url.toString().contains("/sdk_logs")) {
            val startTime = System.nanoTime()
            val response = chain.proceed(request)
            // toMillis truncates, so 123,456,789 ns becomes 123ms. The time covers everything
            // later in the chain, including the network call.
            val estimatedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)
            PortHolder.loggerPort.internalLog("--> ${request.method} ${response.code} ${request.url} (${estimatedTime}ms)")

            return response
        } else  {
            return loggingInterceptor.intercept(chain)
        }
    }
}
