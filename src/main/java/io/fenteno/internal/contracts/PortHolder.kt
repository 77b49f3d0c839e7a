package io.fenteno.internal.contracts

import android.content.Context

/**
 * What the SDK hands the network layer. Set before any service is built.
 */
object PortHolder {
    lateinit var loggerPort: LoggerPort
    lateinit var networkConfiguration: NetworkConfiguration

    /** Null means no HTTP cache. */
    var context: Context? = null
}
