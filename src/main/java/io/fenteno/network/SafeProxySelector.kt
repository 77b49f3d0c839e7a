package io.fenteno.network

import io.fenteno.internal.contracts.PortHolder
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * A ProxySelector that wraps the system default to handle broken proxy configurations.
 *
 * When the delegate throws an [IllegalArgumentException], this selector logs the error
 * and falls back to direct connection.
 */
internal class SafeProxySelector(
    private val delegate: ProxySelector? = ProxySelector.getDefault()
) : ProxySelector() {

    companion object {
        /**
         * Created on first access, capturing the default selector at that moment. Later changes to
         * ProxySelector.getDefault() are not seen.
         */
        val instance: SafeProxySelector by lazy { SafeProxySelector() }
    }

    override fun select(uri: URI?): List<Proxy> {
        return try {
            // A null delegate means a direct connection.
            delegate?.select(uri) ?: listOf(Proxy.NO_PROXY)
        } catch (e: IllegalArgumentException) {
            PortHolder.loggerPort.e("System proxy has invalid configuration (${e.message}), using direct connection")
            listOf(Proxy.NO_PROXY)
        }
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
        // Does nothing when there is no delegate.
        delegate?.connectFailed(uri, sa, ioe)
    }
}
