/*
 * Builds configurations with OAX from the manifest Configuration and the developer settings in the
 * default shared preferences, and checks which API server and credentials result. setUp clears the
 * shared configuration and reads the manifest into base; tearDown clears it again so no test sees
 * another's. The last test runs a local HTTP server on the loopback address and records the query
 * and headers of each request the OAX utility sends.
 */
package com.zendelix.sdk

import android.content.Context
import androidx.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import com.zendelix.showcase.R
import okhttp3.Credentials
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

/**
 * The API server, credentials and request transformers that OAX.createConfiguration derives from
 * the manifest configuration and the developer settings.
 */
@RunWith(RobolectricTestRunner::class)
class OAXConfigurationTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * The basic-auth header expected for approval and development servers when the base brings
     * none.
     */
    private val devCredentials = Credentials.basic(OAX.API_CREDENTIALS_USERNAME, OAX.API_CREDENTIALS_PASSWORD)

    private lateinit var base: Configuration

    @Before
    fun setUp() {
        OA.setSharedConfiguration(null)
        base = ManifestReader.getConfiguration(context)!!
    }

    @After
    fun tearDown() {
        OA.setSharedConfiguration(null)
    }

    /**
     * commit writes before OAX reads the settings; putString with null removes that key.
     */
    private fun developerSettings(enabled: Boolean, stage: String?, otherUrl: String? = null) {
        preferences.edit()
            .putBoolean(context.getString(R.string.preference_key_developer_mode), enabled)
            .putString(context.getString(R.string.preference_key_developer_api_server), stage)
            .putString(context.getString(R.string.preference_key_developer_api_server_other), otherUrl)
            .commit()
    }

    private fun configured(baseConfiguration: Configuration = base): Configuration =
        OAX(context, baseConfiguration).configuration

    @Test
    fun baseServerStaysUnlessDeveloperModePicksAnotherOne() {
        assertTrue(base.apiServer.isProduction)
        assertEquals("showcase", base.project)

        // Developer mode off, no stage, the default or production stage, and the other stage
        // without a URL each keep the base server and add no credentials.
        val cases = listOf(
            Triple(false, context.getString(R.string.developer_api_server_approval), null),
            Triple(true, null, null),
            Triple(true, context.getString(R.string.developer_api_server_default), null),
            Triple(true, context.getString(R.string.developer_api_server_production), null),
            Triple(true, context.getString(R.string.developer_api_server_other), null),
        )

        // Each assert's message names the case that failed.
        for ((enabled, stage, otherUrl) in cases) {
            developerSettings(enabled, stage, otherUrl)

            val configuration = configured()
            assertEquals("$enabled/$stage", base.apiServer.value, configuration.apiServer.value)
            assertNull("$enabled/$stage", configuration.credentials)
        }
    }

    @Test
    fun approvalAndDevelopmentGetBasicAuthPreferringTheBaseCredentials() {
        developerSettings(true, context.getString(R.string.developer_api_server_approval))
        configured().let {
            assertTrue(it.apiServer.isApproval)
            assertEquals(devCredentials, it.credentials)
        }

        developerSettings(true, context.getString(R.string.developer_api_server_development))
        configured().let {
            assertTrue(it.apiServer.isDevelopment)
            assertEquals(devCredentials, it.credentials)
        }

        // A base carrying its own credentials keeps them for the development server instead of the
        // default pair.
        val withCredentials = base.newBuilder()
            .apiServer(Configuration.ApiServer.other("http://127.0.0.1:1/"), "Basic b3duOmNyZWRz")
            .build()
        configured(withCredentials).let {
            assertTrue(it.apiServer.isDevelopment)
            assertEquals("Basic b3duOmNyZWRz", it.credentials)
        }
    }

    @Test
    fun productionAndOtherGetNoCredentials() {
        // Credentials the approval base carries are dropped for production and for the other
        // server.
        val approvalBase = base.newBuilder()
            .apiServer(Configuration.ApiServer.approval(), "Basic b3duOmNyZWRz")
            .build()

        developerSettings(true, context.getString(R.string.developer_api_server_production))
        configured(approvalBase).let {
            assertTrue(it.apiServer.isProduction)
            assertNull(it.credentials)
        }

        developerSettings(true, context.getString(R.string.developer_api_server_other), "http://127.0.0.1:9/api")
        configured(approvalBase).let {
            // The other URL gains a trailing slash.
            assertEquals("http://127.0.0.1:9/api/", it.apiServer.value)
            assertNull(it.credentials)
        }
    }

    @Test
    fun requestsGoToTheOtherServerAndOnlySearchesGetTheFuzzyParameter() {
        // Keyed by request path, holding the raw query and headers; the server's handler thread
        // writes it, hence synchronized.
        val received = Collections.synchronizedMap(mutableMapOf<String, Pair<String?, Map<String, List<String>>>>())
        // Port 0 lets the system choose a free port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path is answered with 200 and an empty JSON object.
        server.createContext("/") { exchange ->
            received[exchange.requestURI.path] = exchange.requestURI.rawQuery to exchange.requestHeaders.toMap()
            val body = "{}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()

        try {
            val baseUrl = "http://127.0.0.1:${server.address.port}/"
            developerSettings(true, context.getString(R.string.developer_api_server_other), baseUrl)
            val oax = OAX(context, base)

            val paths = listOf("v2/geosearch/regions", "v2/search/suggest", "v2/search/suggestions", "v2/routing/tree", "tiles/suggest")
            for (path in paths) {
                // sync is expected to return the response stream, closed to release the
                // connection.
                oax.util().inputStream(Request.Builder().url(baseUrl + path).build()).sync()!!.close()
            }

            // Only the regions geosearch and search suggest paths gain fuzzy=true; suggestions,
            // routing and tiles do not.
            val fuzzy = paths.filter { received["/$it"]!!.first.orEmpty().split("&").contains("fuzzy=true") }
            assertEquals(listOf("v2/geosearch/regions", "v2/search/suggest"), fuzzy)

            val (query, headers) = received["/v2/routing/tree"]!!
            // The routing path gets project and language, the app's user agent and no
            // Authorization header, since the other server has no credentials.
            assertEquals("project=showcase&lang=en", query)
            assertEquals(listOf(OAX.userAgent(context)), headers["User-agent"])
            assertNull(headers["Authorization"])
            // The tiles path gets no query at all.
            assertNull(received["/tiles/suggest"]!!.first)
        } finally {
            server.stop(0)
        }
    }
}
