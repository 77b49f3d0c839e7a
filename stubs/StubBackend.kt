// Stand-in for the SDK's remote backend (the API, paywall and tracking hosts), which this project
// cannot reach: a local HTTP server that answers every request with what it received.
package io.fenteno.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class StubBackend {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val received = "${exchange.requestMethod} ${exchange.requestURI.path} " +
                exchange.requestBody.readBytes().decodeToString()
            println("backend received: $received")
            val answer = received.toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start() = server.start()

    fun stop() = server.stop(0)
}
