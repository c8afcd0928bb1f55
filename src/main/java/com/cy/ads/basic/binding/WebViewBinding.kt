/*
 * inflate uses the inflater only for its context. It builds the tree in code, a vertical root
 * holding the title bar, the progress bar and the web view, and returns the views the caller
 * updates.
 */
package com.cy.ads.basic.binding

import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.cy.ads.basic.util.ScreenUtils
import com.cy.ads.basic.widget.AdWebView

/**
 * AdWebActivity's views, built in code: a title bar with a close button and the page title, a
 * 0-100 progress bar, and the web view below them.
 */
class WebViewBinding private constructor(
    val root: LinearLayout,
    val backButton: ImageView,
    val titleText: TextView,
    val progressBar: ProgressBar,
    val webContainer: AdWebView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): WebViewBinding {
            val context = inflater.context
            // 48 dp in pixels, used as the bar's height and as both sides of the square close
            // button.
            val barHeight = ScreenUtils.dp2px(context, 48f)
            val backButton = ImageView(context).apply {
                setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                scaleType = ImageView.ScaleType.CENTER
            }
            val titleText = TextView(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                textSize = 17f
                maxLines = 1
            }
            val bar = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(backButton, LinearLayout.LayoutParams(barHeight, barHeight))
                // Width 0 with weight 1 makes the title take all the bar width left after the
                // button.
                addView(titleText, LinearLayout.LayoutParams(0, barHeight, 1f))
            }
            // The horizontal style draws a thin bar, and max 100 matches the 0-100 values a
            // WebChromeClient reports.
            val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
            val webContainer = AdWebView(context)
            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, barHeight))
                addView(progressBar, LinearLayout.LayoutParams(MATCH_PARENT, ScreenUtils.dp2px(context, 2f)))
                // Height 0 with weight 1 gives the web view all vertical space left below the 48
                // dp bar and the 2 dp progress strip.
                addView(webContainer, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            }
            return WebViewBinding(root, backButton, titleText, progressBar, webContainer)
        }
    }
}
