package io.fenteno.internal.contracts

import io.fenteno.ext.LogLevel

/**
 * The SDK's logger, handed in through PortHolder.
 */
interface LoggerPort {
    fun internalLog(message: String, logLevel: LogLevel = LogLevel.INFO, logAnalytics: Boolean = false)

    fun e(message: String)
}
