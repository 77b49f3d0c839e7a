package io.fenteno.network

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Gives one call its own connect, read and write timeout, in milliseconds, from the
 * [TIMEOUT_HEADER] request header. The header is never sent; absent, or not a number, the
 * client's defaults apply.
 */
internal class TimeoutInterceptor : Interceptor {

    companion object {
        const val TIMEOUT_HEADER = "Timeout"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val timeout = request.header(TIMEOUT_HEADER)?.toIntOrNull()
        val next = if (timeout == null) chain else chain
            .withConnectTimeout(timeout, TimeUnit.MILLISECONDS)
            .withReadTimeout(timeout, TimeUnit.MILLISECONDS)
            .withWriteTimeout(timeout, TimeUnit.MILLISECONDS)
        return next.proceed(request.newBuilder().removeHeader(TIMEOUT_HEADER).build())
    }
}
