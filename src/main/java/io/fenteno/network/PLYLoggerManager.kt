/*
 * Uploads single SDK log entries to the API's sdk_logs endpoint, using whatever Retrofit the
 * registered NetworkService holds at that moment. Each call builds a JSON object and enqueues it
 * asynchronously, and any failure is only logged locally.
 */
package io.fenteno.network

import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.PortHolder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal object PLYLoggerManager {

    /** Set by the SDK once it has built the API service; until then no log is sent. */
    var networkService: NetworkService? = null

    fun sendLogs(logLevel: LogLevel, message: String, throwable: Throwable?) {
        // Entries sent before registration are dropped, not queued.
        val service = networkService ?: return
        val entry = buildJsonObject {
            put("level", logLevel.name)
            put("message", message)
            // A null throwable becomes JSON null, so the key is still present.
            put("stacktrace", throwable?.stackTraceToString())
        }
        // create() is called on each send, so an instance swapped in by reset() is used at once.
        service.retrofit.create(SdkLogsApi::class.java).sendLogs(entry).enqueue(object : Callback<Unit> {
            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                // Non-2xx replies are wrapped in an HttpException, so a 500 logs as "Sending SDK
                // logs failed: HTTP 500 ..." in the same way as an I/O error.
                if (!response.isSuccessful) onFailure(call, HttpException(response))
            }

            // logAnalytics stays false, so that a failed upload never triggers another.
            override fun onFailure(call: Call<Unit>, t: Throwable) {
                PortHolder.loggerPort.internalLog("Sending SDK logs failed: ${t.message}", LogLevel.ERROR)
            }
        })
    }

}

internal interface SdkLogsApi {
    @POST("sdk_logs")
    fun sendLogs(@Body entry: JsonObject): Call<Unit>
}
