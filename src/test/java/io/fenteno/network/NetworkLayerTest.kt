/*
 * Checks the network layer against a local MockWebServer. Each test sets PortHolder again, builds
 * a service, sends calls through ExampleApi, then inspects what the server received or what the
 * logger collected. Services read PortHolder when built and on reset(), so setUp must run first.
 * PortHolder, PLYNetworkManager and PLYLoggerManager are shared singletons whose state carries
 * over between tests unless it is reset here. Cache checks point a Context at a temporary folder,
 * and upload checks wait on the server because the log upload runs in the background.
 */
package io.fenteno.network

import android.content.ContextWrapper
import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.LoggerPort
import io.fenteno.internal.contracts.NetworkConfiguration
import io.fenteno.internal.contracts.PortHolder
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import retrofit2.Retrofit

class NetworkLayerTest {

    /** One logged line: message, level, logAnalytics. */
    private val logs = CopyOnWriteArrayList<Triple<String, LogLevel, Boolean>>()
    /**
     * JUnit builds a new instance per test, so each test gets a fresh server whose port, and so
     * every base URL, differs.
     */
    private val server = MockWebServer()
    /**
     * Marks requests with X-Sdk: 1 so a test can see that the first interceptor slot is applied.
     */
    private val addHeader = Interceptor { it.proceed(it.request().newBuilder().header("X-Sdk", "1").build()) }
    private val pass = Interceptor { it.proceed(it.request()) }

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        server.start()
        PortHolder.loggerPort = object : LoggerPort {
            override fun internalLog(message: String, logLevel: LogLevel, logAnalytics: Boolean) {
                logs += Triple(message, logLevel, logAnalytics)
            }

            override fun e(message: String) {
                logs += Triple(message, LogLevel.ERROR, false)
            }
        }
        // Rebuilt for every test because the server's port changes.
        PortHolder.networkConfiguration = NetworkConfiguration(url("/api/"), url("/track/"), url("/paywall/"))
        // PortHolder outlives each test, so a cache directory set by an earlier test is cleared
        // here.
        PortHolder.context = null
    }

    @After
    fun tearDown() = server.close()

    private fun url(path: String) = server.url(path).toString()

    private fun enqueue(response: MockResponse.Builder = MockResponse.Builder()) = server.enqueue(response.build())

    private fun Retrofit.get(path: String, timeout: String? = null) =
        create(ExampleApi::class.java).get(path, timeout).execute()

    private fun useCacheDir() {
        // Only getCacheDir is overridden, and the services are expected to put their cache inside
        // it, in fenteno_http_cache.
        PortHolder.context = object : ContextWrapper(null) {
            override fun getCacheDir() = tmp.root
        }
    }

    /** reset() must hand the new client the cache already open on the same directory. */
    private fun assertKeepsCacheOnReset(retrofit: () -> Retrofit, reset: () -> Unit) {
        // The !! fails unless useCacheDir ran before the service was built or reset.
        val cache = (retrofit().callFactory() as OkHttpClient).cache!!
        reset()
        assertSame(cache, (retrofit().callFactory() as OkHttpClient).cache)
    }

    private fun apiService() = NetworkService(addHeader, pass, pass, pass, pass, Json)

    @Test
    fun apiClientReachesApiUrlResetsAndCaches() {
        val service = apiService()
        enqueue()
        service.retrofit.get("a")
        val request = server.takeRequest()
        assertEquals("/api/a", request.url.encodedPath)
        assertEquals("1", request.headers["X-Sdk"])
        // The client is expected to advertise Brotli in Accept-Encoding.
        assertTrue(request.headers["Accept-Encoding"]!!.contains("br"))

        // apiUrl is changed in place, and reset() must then move later calls to /v2/.
        PortHolder.networkConfiguration.apiUrl = url("/v2/")
        service.reset()
        enqueue()
        service.retrofit.get("a")
        assertEquals("/v2/a", server.takeRequest().url.encodedPath)

        // Once a Context is set, reset() must give the existing service a disk cache.
        useCacheDir()
        service.reset()
        enqueue(MockResponse.Builder().setHeader("Cache-Control", "max-age=60").body("cached"))
        service.retrofit.get("c")
        assertEquals("cached", service.retrofit.get("c").body()!!.string())
        // Three requests reach the server: a, then a under /v2/, then c once, because the second c
        // is served from the max-age=60 cache.
        assertEquals(3, server.requestCount)
        assertTrue(File(tmp.root, "fenteno_http_cache").isDirectory)
        assertKeepsCacheOnReset({ service.retrofit }, service::reset)
    }

    @Test
    fun paywallClientTakesTimeoutFromHeader() {
        val service = PaywallService(pass, pass, pass, pass, pass, Json)
        enqueue(MockResponse.Builder().headersDelay(1, TimeUnit.SECONDS))
        // Headers come after 1 s but the header asks for 100 ms, so the read times out and the
        // call throws.
        assertThrows(InterruptedIOException::class.java) { service.retrofit.get("p", "100") }
        val request = server.takeRequest()
        assertEquals("/paywall/p", request.url.encodedPath)
        // TimeoutInterceptor removes the header before sending.
        assertNull(request.headers[TimeoutInterceptor.TIMEOUT_HEADER])

        enqueue()
        // "soon" is not a number, so toIntOrNull gives null and the client defaults apply, yet the
        // header is still stripped.
        assertTrue(service.retrofit.get("p", "soon").isSuccessful)
        assertNull(server.takeRequest().headers[TimeoutInterceptor.TIMEOUT_HEADER])

        useCacheDir()
        // Built after useCacheDir, so this service opens its cache at construction rather than on
        // reset().
        val cached = PaywallService(pass, pass, pass, pass, pass, Json)
        assertKeepsCacheOnReset({ cached.retrofit }, cached::reset)
    }

    @Test
    fun trackingClientReachesTrackingUrl() {
        enqueue()
        AnalyticsService(pass, pass, pass, pass, Json).retrofit.get("e")
        assertEquals("/track/e", server.takeRequest().url.encodedPath)

        useCacheDir()
        val cached = AnalyticsService(pass, pass, pass, pass, Json)
        assertKeepsCacheOnReset({ cached.retrofit }, cached::reset)
    }

    @Test
    fun proxySelectorFallsBackToDirectConnection() {
        val broken = object : ProxySelector() {
            override fun select(uri: URI?): List<Proxy> = throw IllegalArgumentException("bad host")
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) = Unit
        }
        val uri = URI("http://localhost/")
        // The thrown exception becomes a direct connection, logged once at ERROR.
        assertEquals(listOf(Proxy.NO_PROXY), SafeProxySelector(broken).select(uri))
        assertEquals(1, logs.size)
        assertEquals(LogLevel.ERROR, logs[0].second)
        // With no delegate it also connects directly.
        assertEquals(listOf(Proxy.NO_PROXY), SafeProxySelector(null).select(uri))
    }

    @Test
    fun loggingWritesHeadersButOneLineForLogUploads() {
        val service = apiService()
        enqueue()
        service.retrofit.get("a")
        // Every line of an ordinary call is logged at DEBUG with logAnalytics true.
        assertTrue(logs.all { it.second == LogLevel.DEBUG && it.third })
        val lines = logs.map { it.first }
        assertTrue(lines.contains("--> GET ${url("/api/a")}"))
        assertTrue(lines.contains("X-Sdk: 1"))
        assertTrue(lines.any { it.startsWith("<-- 200 ") })
        assertTrue(lines.contains("Content-Length: 0"))

        logs.clear()
        enqueue()
        // Calls to sdk_logs are expected to log one summary line without headers.
        service.retrofit.get("sdk_logs")
        assertEquals(1, logs.size)
        assertTrue(logs[0].first.matches(Regex("--> GET 200 ${url("/api/sdk_logs")} \\(\\d+ms\\)")))
        // This line must not be flagged for analytics.
        assertFalse(logs[0].third)
    }

    @Test
    fun callDurationsAreRecordedBetweenStartAndStop() {
        val service = apiService()
        PLYNetworkManager.startRecording()
        enqueue()
        enqueue()
        service.retrofit.get("a")
        service.retrofit.get("b")
        val durations = PLYNetworkManager.stopRecording()
        // Keys are full request URLs, as PLYHttpEventListener records them.
        assertEquals(setOf(url("/api/a"), url("/api/b")), durations.keys)

        enqueue()
        service.retrofit.get("c")
        // c ran after stopRecording, so recordHttpCall was false and the listener skipped it.
        assertFalse(PLYNetworkManager.stopRecording().containsKey(url("/api/c")))
        // Starting recording again must leave the map that stopRecording already returned at its 2
        // entries.
        PLYNetworkManager.startRecording()
        assertEquals(2, durations.size)
    }

    @Test
    fun sendLogsPostsOneEntryToSdkLogs() {
        // The manager's service field is shared, so it is set per test.
        PLYLoggerManager.networkService = apiService()
        enqueue()
        // One response for each of the two successful uploads below, and the 500 is queued later.
        enqueue()
        PLYLoggerManager.sendLogs(LogLevel.ERROR, "boom", IllegalStateException("bad"))
        // The upload is asynchronous, so the test waits up to 5 s for it.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        assertEquals("/api/sdk_logs", request.url.encodedPath)
        val entry = Json.parseToJsonElement(request.body!!.utf8()).jsonObject
        assertEquals("ERROR", entry["level"]!!.jsonPrimitive.content)
        assertEquals("boom", entry["message"]!!.jsonPrimitive.content)
        // The stacktrace begins with the exception's class name and message.
        assertTrue(entry["stacktrace"]!!.jsonPrimitive.content.startsWith("java.lang.IllegalStateException: bad"))

        PLYLoggerManager.sendLogs(LogLevel.INFO, "fine", null)
        val next = Json.parseToJsonElement(server.takeRequest(5, TimeUnit.SECONDS)!!.body!!.utf8()).jsonObject
        // Without a throwable, stacktrace is sent as JSON null rather than left out.
        assertEquals(JsonNull, next["stacktrace"])

        enqueue(MockResponse.Builder().code(500))
        PLYLoggerManager.sendLogs(LogLevel.INFO, "lost", null)
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 10 ms for up to 5 s, since the failed background upload reports late.
        while (logs.none { it.first.startsWith("Sending SDK logs failed") } && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
        // single also checks that there is exactly one failure line, and that line has
        // logAnalytics false.
        assertFalse(logs.single { it.first.startsWith("Sending SDK logs failed") }.third)
    }
}
