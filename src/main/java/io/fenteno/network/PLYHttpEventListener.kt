package io.fenteno.network

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.EventListener

/**
 * Measures each call from callStart to callEnd and, while PLYNetworkManager.recordHttpCall is
 * true, records it in milliseconds under the request's URL. A failed call records nothing.
 */
internal class PLYHttpEventListener : EventListener() {
    private val startTimes = ConcurrentHashMap<Call, Long>()

    override fun callStart(call: Call) {
        startTimes[call] = System.nanoTime()
    }

    override fun callEnd(call: Call) {
        val startTime = startTimes.remove(call) ?: return
        if (PLYNetworkManager.recordHttpCall) {
            val time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)
            PLYNetworkManager.record(call.request().url.toString(), time)
        }
    }

    override fun callFailed(call: Call, ioe: IOException) {
        startTimes.remove(call)
    }
}
