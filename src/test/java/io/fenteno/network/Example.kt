/*
 * Runs the network layer end to end against a local echo server. It fills PortHolder, builds the
 * API, paywall and tracking services with pass-through interceptors, and calls each one through
 * one generic Retrofit interface. It then uploads one log line and prints the recorded call
 * durations. PortHolder must be set before any service is built, and recording must start before
 * the calls it should cover.
 */
package io.fenteno.network

import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.LoggerPort
import io.fenteno.internal.contracts.NetworkConfiguration
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.stubs.StubBackend
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

interface ExampleApi {
    @GET
    fun get(@Url path: String, @Header(TimeoutInterceptor.TIMEOUT_HEADER) timeout: String? = null): Call<ResponseBody>
}

/** Does the SDK's part: sets PortHolder, builds the services and calls through them. */
fun main() {
    val backend = StubBackend()
    backend.start()
    PortHolder.loggerPort = object : LoggerPort {
        override fun internalLog(message: String, logLevel: LogLevel, logAnalytics: Boolean) = println("$logLevel $message")
        override fun e(message: String) = println("ERROR $message")
    }
    // All three hosts share one server and differ only in path, so the echoed path shows which
    // service sent the call.
    PortHolder.networkConfiguration =
        NetworkConfiguration(backend.url + "api/", backend.url + "tracking/", backend.url + "paywall/")
    // Forwards the request unchanged and fills every interceptor slot, so only the services' own
    // setup is exercised.
    val pass = Interceptor { it.proceed(it.request()) }
    val api = NetworkService(pass, pass, pass, pass, pass, Json)
    val paywall = PaywallService(pass, pass, pass, pass, pass, Json)
    val tracking = AnalyticsService(pass, pass, pass, pass, Json)
    // The later sendLogs call is expected to post through this service.
    PLYLoggerManager.networkService = api

    // The listener records durations only between startRecording and stopRecording.
    PLYNetworkManager.startRecording()
    println(api.retrofit.create(ExampleApi::class.java).get("config").execute().body()!!.string())
    // The "2000" header gives this one call a two-second connect, read and write timeout.
    println(paywall.retrofit.create(ExampleApi::class.java).get("screen", "2000").execute().body()!!.string())
    println(tracking.retrofit.create(ExampleApi::class.java).get("event").execute().body()!!.string())
    PLYLoggerManager.sendLogs(LogLevel.INFO, "example log", null)
    // The upload is asynchronous: let it finish, and let the client's threads end.
    (api.retrofit.callFactory() as OkHttpClient).dispatcher.executorService.run {
        // After shutdown the executor still runs tasks it already has but takes no new ones, and
        // the wait gives the upload up to five seconds.
        shutdown()
        awaitTermination(5, TimeUnit.SECONDS)
    }
    // Prints each recorded URL with its duration in milliseconds.
    println(PLYNetworkManager.stopRecording())
    backend.stop()
}
