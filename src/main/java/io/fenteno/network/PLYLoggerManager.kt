package io.fenteno.network

import io.fenteno.ext.LogLevel

internal object PLYLoggerManager {

    fun sendLogs(logLevel: LogLevel, message: String, throwable: Throwable?) {
    }

}
