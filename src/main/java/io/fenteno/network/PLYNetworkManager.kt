package io.fenteno.network

import io.fenteno.internal.contracts.PortHolder

internal object PLYNetworkManager {

    internal var recordHttpCall = true

    private val map: HashMap<String, Long> = hashMapOf()

    fun startRecording() {
        synchronized(map) {
            map.clear()
            recordHttpCall = true
        }
    }

    fun stopRecording(): HashMap<String, Long> {
        synchronized(map) {
            PortHolder.loggerPort.internalLog("Network call duration")
            PortHolder.loggerPort.internalLog(map.toString())
            recordHttpCall = false
            return HashMap(map)
        }
    }

    /**
     * A repeated key keeps only the latest time. recordHttpCall is not checked here.
     */
    fun record(key: String, time: Long) {
        synchronized(map) {
            map[key] = time
        }
    }

}
