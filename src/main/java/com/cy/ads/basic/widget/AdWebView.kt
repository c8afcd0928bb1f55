/*
 * Each page event from the WebViewClient and WebChromeClient installed in init is forwarded to at
 * most one stored lambda per kind, and an event with no lambda set is dropped. Setting a lambda
 * again replaces the previous one.
 */
package com.cy.ads.basic.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The SDK's web view: scripts and DOM storage on, pages kept inside the view, and the page's title,
 * progress, start and finish handed to the listeners set here.
 */
@SuppressLint("SetJavaScriptEnabled")
class AdWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    private var onReceivedTitle: ((String) -> Unit)? = null
    private var onWebPageStarted: (() -> Unit)? = null
    private var onWebPageFinished: (() -> Unit)? = null
    private var onProgressChanged: ((Int) -> Unit)? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Installing a WebViewClient is what keeps navigation in this view; a caller that later
        // replaces webViewClient or webChromeClient loses the matching listeners.
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                onWebPageStarted?.invoke()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                onWebPageFinished?.invoke()
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // A null title is passed on as an empty string, so the listener's parameter stays
                // non-null.
                onReceivedTitle?.invoke(title ?: "")
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // newProgress runs from 0 to 100, matching a progress bar whose max is 100.
                onProgressChanged?.invoke(newProgress)
            }
        }
    }

    fun setOnReceivedTitle(block: (String) -> Unit) {
        onReceivedTitle = block
    }

    fun setOnWebPageStarted(block: () -> Unit) {
        onWebPageStarted = block
    }

    fun setOnWebPageFinished(block: () -> Unit) {
        onWebPageFinished = block
    }

    fun setOnProgressChanged(block: (Int) -> Unit) {
        onProgressChanged = block
    }
}
