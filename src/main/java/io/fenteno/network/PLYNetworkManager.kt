/*
 * Collects per-call durations, keyed by string, between startRecording() and stopRecording(),
 * guarding the map with its own monitor.
 */
package io.fenteno.network

import io.fenteno.internal.contracts.PortHolder

internal object PLYNetworkManager {

    internal var recordHttpCall = true

    private val callDurations: HashMap<String, Long> = hashMapOf()

    fun startRecording() {
        synchronized(callDurations) {
            callDurations.clear()
            recordHttpCall = true
        }
    }

    fun stopRecording(): HashMap<String, Long> {
        synchronized(callDurations) {
            PortHolder.loggerPort.internalLog("Network call duration")
            PortHolder.loggerPort.internalLog(callDurations.toString())
            recordHttpCall = false
            // Returns a copy, so records made after stopping don't change the caller's map.
            // record() itself ignores recordHttpCall, and a repeated key keeps its last time.
            return HashMap(callDurations)
        }
    }

    fun record(key: String, time: Long) {
        synchronized(callDurations) {
            callDurations[key] = time
        }
    }

}
