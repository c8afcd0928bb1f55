/*
 * Builds the one OkHttp client the SDK uses and supplies its server URLs and media types. The base
 * URL comes from a system property when that property is set. Otherwise it is the test or
 * production constant, chosen by SdkConfig.debugEnabled, and configUrl and logUrl recompute it on
 * every read. The client is built lazily on the first read of httpClient. At that point it
 * captures okhttpDns and connectionPool, so setDns or a new pool must be in place before then.
 */
package com.cy.track.info.net.api

import com.cy.track.info.config.SdkConfig
import com.cy.track.info.diagnostics.Logger
import com.cy.track.info.interceptor.HeaderInterceptor
import com.cy.track.info.interceptor.ResponseInterceptor
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor

internal object ApiService {

    const val PROD_BASE_URL = "https://sensor.example"
    const val TEST_BASE_URL = "https://test-sensor.example"
    const val CONFIG_PATH = "v1/sdk/config"
    const val LOG_PATH = "v1/sdk/log"
    // One setting for the server: the system property replaces the base URL the mode selects.
    private const val BASE_URL_PROPERTY = "com.cy.track.info.net.api.baseUrl"
    private val TAG = ApiService::class.java.simpleName
    private val JSON_MEDIA_TYPE: MediaType = MediaType.get("application/json; charset=utf-8")
    private val TEXT_MEDIA_TYPE: MediaType = MediaType.get("text/plain; charset=utf-8")
    const val CODE_KEY = "code"
    const val DATA_KEY = "data"
    const val MESSAGE_KEY = "message"
    const val INT_ZERO = 0

    val configUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY, if (SdkConfig.debugEnabled) TEST_BASE_URL else PROD_BASE_URL) + "/" + CONFIG_PATH

    val logUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY, if (SdkConfig.debugEnabled) TEST_BASE_URL else PROD_BASE_URL) + "/" + LOG_PATH

    /**
     * Read only when httpClient is first built. While it is null, OkHttp's default resolver stays
     * in place.
     */
    private var okhttpDns: Dns? = null

    fun setDns(dns: Dns?) {
        okhttpDns = dns
    }

    /**
     * The pool has as many worker threads as there are CPU cores, and they all share one name.
     */
    private var dispatcher: Dispatcher = Dispatcher(
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()) {
            Thread(it, "NovaTracker-HttpDispatcher")
        }
    )

    /**
     * Keeps up to five idle connections for five minutes each. Assigning a new pool after
     * httpClient exists does not change the client.
     */
    var connectionPool: ConnectionPool = ConnectionPool(5, 5, TimeUnit.MINUTES)

    /**
     * Its level is NONE, so this interceptor logs nothing.
     */
    private val mediaLoggingInterceptor: HttpLoggingInterceptor by
        lazy { HttpLoggingInterceptor().apply { setLevel(HttpLoggingInterceptor.Level.NONE) } }

    val jsonMediaType: MediaType
        get() = JSON_MEDIA_TYPE

    val textMediaType: MediaType
        get() = TEXT_MEDIA_TYPE

    // 不使用代理，连接失败时打印日志
    private val proxySelector = object : ProxySelector() {
        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
            Logger.debug(TAG, "Request proxySelector connectFailed: uri:" + uri + ", exception:" + ioe?.message)
        }
        // Every URI connects directly, and connectFailed only logs the failure.
        override fun select(uri: URI?): MutableList<Proxy> = mutableListOf(Proxy.NO_PROXY)
    }

    /**
     * Allows only HTTP/1.1 and uses 20-second timeouts. Interceptors run in the order they are
     * added: HeaderInterceptor, then the logging one, then ResponseInterceptor.
     */
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(HeaderInterceptor())
            .addInterceptor(mediaLoggingInterceptor)
            .addInterceptor(ResponseInterceptor())
            .connectionPool(connectionPool)
            .dispatcher(dispatcher)
            .proxy(Proxy.NO_PROXY)
            .proxySelector(proxySelector)
            .apply {
                okhttpDns?.let { this.dns(it) }
                applySslConfig()
            }
            .build()
    }

    /**
     * The hostname verifier accepts a host only if its name is a substring of one of the two
     * base-URL constants and the platform default verifier also accepts it.
     */
    private fun OkHttpClient.Builder.applySslConfig() {
        // 只允许SDK自身的域名，并校验证书与域名匹配
        hostnameVerifier { hostname, session ->
            (PROD_BASE_URL.contains(hostname) || TEST_BASE_URL.contains(hostname)) &&
                HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        }
        // The verifier is set before this block, so it stays in force if this block fails, and the
        // builder then keeps its default socket factory.
        try {
            val trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
                init(null as KeyStore?)
                // A null KeyStore loads the platform's default trusted roots. If no X509 manager
                // exists, first() throws and control goes to the catch.
                trustManagers.filterIsInstance<X509TrustManager>().first()
            }
            val sslContext = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            }
            sslSocketFactory(sslContext.socketFactory, trustManager)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
