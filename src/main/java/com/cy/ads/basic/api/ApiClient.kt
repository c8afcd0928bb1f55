/*
 * Builds Retrofit services on an OkHttp client with 20-second timeouts, no proxy, a hostname check
 * limited to the two API hosts and the system's default trusted certificates. The shared headers
 * map is filled by addHeaders and read by HeaderInterceptor on every request, so headers added
 * after a service is built still reach its later calls. The base URL, by contrast, is read once in
 * createService, so the test-mode flag or system property must be set before the service is
 * created.
 */
package com.cy.ads.basic.api

import com.cy.ads.basic.events.EventConstants
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.Proxy
import java.security.KeyStore
import java.security.SecureRandom
import java.util.HashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object ApiClient {

    const val TEST_BASE_URL = "https://test-api.adx.example"
    const val BASE_URL = "https://api.adx.example"
    const val TIMEOUT_SECONDS = 20
    private val headers = HashMap<String, String>()

    /**
     * Returns the live map, not a copy, so a caller's edits change the headers of every later
     * request.
     */
    fun getHeaders(): HashMap<String, String> = headers

    // =========================================================
    // DSL 构建
    // =========================================================
    fun <T> createService(
        service: Class<T>,
        block: (ApiClient.() -> Unit)? = null
    ): T {
        // Runs the caller's block first, so whatever it sets up is in place before the client and
        // the base URL are read.
        block?.invoke(this)
        return Retrofit.Builder()
            .client(createClient())
            .baseUrl(getBaseUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(service)
    }

    /**
     * An entry whose key is already present replaces the earlier value.
     */
    fun addHeaders(map: Map<String, String>) {
        headers.putAll(map)
    }

    // =========================================================
    // 内部实现
    // =========================================================

    fun configureSsl(clientBuilder: OkHttpClient.Builder) {
        // 仅允许接口域名，并校验证书主机名
        clientBuilder.hostnameVerifier(HostnameVerifier { hostname, session ->
            isApiHost(hostname, session) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        })
        // If any step throws, including when no X509TrustManager is found, the exception is only
        // printed and the builder keeps OkHttp's default socket factory, with the hostname
        // verifier above still set.
        try {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the system's default trusted certificates.
            factory.init(null as KeyStore?)
            val trustManager = factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
            val context = SSLContext.getInstance("TLS")
            context.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            clientBuilder.sslSocketFactory(context.socketFactory, trustManager)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getBaseUrl(): String {
        // A value in the system property com.cy.ads.basic.baseUrl wins; otherwise the test-mode
        // flag chooses between TEST_BASE_URL and BASE_URL.
        return System.getProperty("com.cy.ads.basic.baseUrl", if (EventConstants.getTestMode()) TEST_BASE_URL else BASE_URL)
    }

    /** 配置 OkHttp 客户端 */
    fun createClient(): OkHttpClient {
        val clientBuilder = OkHttpClient.Builder()
            .writeTimeout(TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
            .connectTimeout(TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)

        configureSsl(clientBuilder)

        clientBuilder.addInterceptor(HeaderInterceptor())

        val logging = HttpLoggingInterceptor()
        // Level NONE means this interceptor logs nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE)
        clientBuilder.addInterceptor(logging)

        // 禁用系统代理
        clientBuilder.proxy(Proxy.NO_PROXY)

        return clientBuilder.build()
    }

    /**
     * Passes when hostname appears anywhere inside either base URL string; the session is not
     * consulted, so a host from the system property override is rejected unless it is such a
     * substring.
     */
    private fun isApiHost(hostname: String, session: SSLSession?): Boolean =
        TEST_BASE_URL.contains(hostname) || BASE_URL.contains(hostname)

    class HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            // Every request gets JSON Content-Type and Accept headers before the shared headers
            // are appended.
            val builder = original.newBuilder()
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")

            if (headers.isNotEmpty()) {
                for (entry in headers.entries) {
                    // addHeader appends rather than replaces, so a name also set by an endpoint's
                    // header map is sent twice.
                    builder.addHeader(entry.key, entry.value)
                }
            }
            return chain.proceed(builder.build())
        }
    }
}
