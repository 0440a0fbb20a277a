// Stand-in for AgentWeb (not the real library, which no registry serves): adds a WebView, with a
// thin progress bar when useDefaultIndicator is called, to the given parent and loads the URL.
package com.just.agentweb

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

class AgentWeb private constructor(private val activity: Activity) {
    private lateinit var parent: ViewGroup
    private lateinit var layoutParams: ViewGroup.LayoutParams
    private var indicator = false
    lateinit var webView: WebView
        private set

    fun setAgentWebParent(parent: ViewGroup?, layoutParams: ViewGroup.LayoutParams) = apply {
        this.parent = checkNotNull(parent) { "AgentWeb needs a parent view" }
        this.layoutParams = layoutParams
    }

    fun useDefaultIndicator() = apply { indicator = true }

    fun createAgentWeb() = apply {
        webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        parent.addView(webView, layoutParams)
        if (indicator) {
            val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
            parent.addView(bar, ViewGroup.LayoutParams.MATCH_PARENT, (3 * activity.resources.displayMetrics.density).toInt())
            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    bar.progress = newProgress
                    bar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * Here ready() only returns the same object; in the AgentWeb library it returns a PreAgentWeb,
     * and go() on that gives the AgentWeb.
     */
    fun ready() = this

    fun go(url: String) = apply { webView.loadUrl(url) }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = AgentWeb(activity)
    }
}
