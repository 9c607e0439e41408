package com.persianabet

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import app.language.LanguageFetchJob
import app.language.PendingLinkReset
import app.language.StartupSequence

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

/**
 * The app's screen: a WebView with the error screen and the loading bar over it.
 * The start fetches the translations, then opens the pending link and checks that the server answers.
 */
class MainActivity : Activity() {
    companion object {
        // The owner's real domains are not in this repository: reserved placeholders stand in.
        val DOMAINS = listOf("example.com", "example.net")

        fun log(tag: String, message: String) {
            Log.d(tag, message)
        }
    }

    var httpClient = lazy { OkHttpClient() }
    val domainResolver by lazy { DomainResolver(getSharedPreferences("app", MODE_PRIVATE), DOMAINS) { httpClient.value } }
    val currentLanguage: String get() = Locale.getDefault().language
    var translations: Map<String, String> = emptyMap()
    var pendingNotificationLink: String? = null
    var isLoading = false

    private val scope = MainScope()
    lateinit var webView: WebView
    lateinit var errorScreen: LinearLayout
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        errorScreen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            addView(TextView(context))
            addView(TextView(context))
            addView(Button(context).apply { setOnClickListener { start() } })
        }
        progressBar = ProgressBar(this)
        setContentView(FrameLayout(this).apply {
            addView(webView)
            addView(errorScreen)
            addView(progressBar)
        })
        pendingNotificationLink = intent.getStringExtra("link")
        start()
    }

    /** Loading from here on: the translations first, then the link and the reachability check. */
    private fun start() {
        isLoading = true
        updateLoadingState()
        scope.launch(Dispatchers.IO) {
            fetchTranslations(
                { StartupSequence(scope, this@MainActivity) },
                { withContext(Dispatchers.Main) { PendingLinkReset(this@MainActivity) } },
                false
            )
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Puts the error screen's title, message and button text from [translations]. */
    fun applyTranslations() {
        listOf("errorTitle", "errorDomain", "errorTryAgain").forEachIndexed { i, key ->
            (errorScreen.getChildAt(i) as TextView).text = translations[key]
        }
    }

    /** Loads [link], or the current domain's default page when it is null. */
    fun openLink(link: String?) {
        webView.loadUrl(link ?: "https://${domainResolver.getDomain()}/")
    }

    fun updateLoadingState() {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /** Blocking: whether the current domain answers. */
    fun isServerReachable(): Boolean = domainResolver.isReachable(domainResolver.getDomain())

    suspend fun fetchTranslations(onSuccess: suspend () -> Unit, onFail: suspend () -> Unit, retry: Boolean) {
        LanguageFetchJob(this, onSuccess, onFail, retry)
    }
}
