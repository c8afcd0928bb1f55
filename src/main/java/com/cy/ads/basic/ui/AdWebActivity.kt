/*
 * Shows the page whose URL arrives in the SELF_BROWSE_URL_EXTRA extra inside a web container, with
 * the page title and load progress shown in the title bar and progress bar. onCreate records a
 * start time in LoadTimer before loading. finish() writes the whole seconds elapsed since then
 * back to LoadTimer. For example, a start at 10000 ms and a finish at 12999 ms store 2.
 */
package com.cy.ads.basic.ui

import android.app.Activity
import android.os.Bundle
import com.cy.ads.basic.binding.WebViewBinding
import com.cy.ads.basic.media.LoadTimer

class AdWebActivity : Activity() {

    companion object {
        const val SELF_BROWSE_URL_EXTRA = "Self_Browse_Url"
    }

    private val binding by lazy {
        WebViewBinding.inflate(layoutInflater)
    }

    override fun onBackPressed() {
        // The back key first steps through the container's page history and leaves the activity
        // only when there is no history.
        if (binding.webContainer.canGoBack()) {
            binding.webContainer.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun finish() {
        LoadTimer.updateElapsed()//finish 时把最新耗时写入共享状态
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        binding.backButton.setOnClickListener { finish() }
        binding.webContainer.setOnReceivedTitle {
            // Empty titles are ignored, so the last non-empty title stays shown.
            if (it.isNotEmpty()) {
                binding.titleText.text = it
            }
        }
        binding.webContainer.setOnProgressChanged {
            binding.progressBar.progress = it
        }
        binding.webContainer.setOnWebPageStarted {
        }
        binding.webContainer.setOnWebPageFinished {
        }
        //记录加载开始时间,finish 时据此算出耗时
        LoadTimer.markStart()
        val url = intent.getStringExtra(SELF_BROWSE_URL_EXTRA)
        // Without a URL the page closes, but finish() only schedules the close.
        if (url == null) {
            finish()
        } else {
            binding.webContainer.loadUrl(url)
        }
    }

    override fun onDestroy() {
        // Releases the web container before the activity itself is torn down.
        binding.webContainer.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Forwards pause and resume to the container, so its page is paused and resumed with the
        // activity.
        binding.webContainer.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.webContainer.onResume()
    }
}
