/*
 * Runs MainActivity under Robolectric against a local HTTPS MockWebServer and checks the
 * translated error screen, the loaded URL and the error screen's visibility. The dispatcher
 * answers "/" with the status in root and every other path with the next queued translate
 * response, recording each such path. launch stores the server's host and port as the "domain"
 * preference and injects an OkHttpClient that trusts the test certificate before onCreate runs. It
 * then idles the main looper until loading ends. The last test drives DomainResolver on its own.
 */
package com.persianabet

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView

import java.util.Locale

import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Launches the app against a local HTTPS server: translate answers from [translate] in turn, / with [root]. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val trusted = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
    private val client = OkHttpClient.Builder().sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager).build()
    private val translate = ArrayDeque<MockResponse>()
    private val translateRequests = mutableListOf<String>()
    /**
     * Read on every dispatch, so changing it mid-test changes the answer to the next reachability
     * check.
     */
    private var root = 200
    private val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/") return MockResponse().setResponseCode(root)
                translateRequests += request.path!!
                // removeFirst throws on an empty queue, so each test must queue one response for
                // every fetch it expects.
                return translate.removeFirst()
            }
        }
    }
    private val domain = "localhost:${server.port}"
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app", 0)

    @After
    fun stop() = server.shutdown()

    private fun json(body: String) = MockResponse().setBody(body)

    private fun launch(link: String? = null): MainActivity {
        // commit writes synchronously, so getDomain sees this value as soon as the activity
        // starts.
        prefs.edit().putString("domain", domain).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("link", link))
        // Set before setup() runs onCreate, so the lazy domainResolver captures this client when
        // it is first used.
        controller.get().httpClient = lazyOf(client)
        return controller.setup().get().also(::awaitLoaded)
    }

    /**
     * Polls at most 500 times with 20 ms sleeps, about 10 seconds. Each pass idles the main looper
     * so work posted to Dispatchers.Main runs.
     */
    private fun awaitLoaded(activity: MainActivity) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!activity.isLoading) return
            Thread.sleep(20)
        }
        fail("still loading")
    }

    /**
     * The title, the message and the button text, in child order.
     */
    private fun MainActivity.texts() = (0..2).map { (errorScreen.getChildAt(it) as TextView).text.toString() }

    private fun MainActivity.loadedUrl() = shadowOf(webView).lastLoadedUrl

    @Test
    fun launchAppliesTranslationsAndOpensTheDefaultPage() {
        translate += json("""{"errorTitle": "Title", "errorTryAgain": "Again"}""")
        val activity = launch()
        assertEquals(listOf("/v3/default/translate?lang=${Locale.getDefault().language}&v=3"), translateRequests)
        // The body has no errorDomain, so the message is expected to show its fallback text.
        assertEquals(listOf("Title", "Main domain unavailable", "Again"), activity.texts())
        assertEquals("https://$domain/", activity.loadedUrl())
        assertEquals(View.GONE, activity.errorScreen.visibility)
    }

    @Test
    fun notificationLinkIsOpenedAndAnEmptyOneOpensTheDefaultPage() {
        translate += listOf(json("{}"), json("{}"))
        assertEquals("https://localhost/news", launch("https://localhost/news").loadedUrl())
        assertEquals("https://$domain/", launch("").loadedUrl())
    }

    @Test
    fun twoFailedFetchesEndInOnFail() {
        // An HTTP error and a body that is not JSON take separate branches, on each attempt.
        for (failure in listOf(MockResponse().setResponseCode(500), json("not json"))) {
            // translateRequests accumulates across launches, so it is cleared for each failure
            // kind.
            translateRequests.clear()
            translate += listOf(failure, failure)
            val activity = launch()
            // One first attempt and one retry.
            assertEquals(2, translateRequests.size)
            assertEquals("https://$domain/", activity.loadedUrl())
            assertEquals(listOf("", "", ""), activity.texts())
        }
    }

    @Test
    fun translationsAreAppliedAfterTheRetry() {
        translate += listOf(MockResponse().setResponseCode(500), json("""{"errorTitle": "Title"}"""))
        assertEquals("Title", launch().texts()[0])
        assertEquals(2, translateRequests.size)
    }

    @Test
    fun unreachableServerShowsTheErrorScreenUntilTryAgainReachesIt() {
        translate += listOf(json("""{"errorDomain": "Down"}"""), json("{}"))
        // A 503 on "/" makes the reachability check fail, so the error screen is expected.
        root = 503
        val activity = launch()
        assertEquals(View.VISIBLE, activity.errorScreen.visibility)
        assertEquals("Down", activity.texts()[1])
        root = 200
        // Resets the last URL, so the check below proves that Try again loaded the page again.
        activity.webView.loadUrl("about:blank")
        // The button calls start(), which uses the second queued translate response.
        activity.errorScreen.getChildAt(2).performClick()
        awaitLoaded(activity)
        assertEquals(View.GONE, activity.errorScreen.visibility)
        assertEquals("https://$domain/", activity.loadedUrl())
    }

    @Test
    fun refreshMakesTheFirstOtherAnsweringDomainCurrent() {
        val domains = listOf("localhost:1", domain)
        // With the preference cleared, getDomain falls back to "localhost:1". refreshDomain skips
        // it as current and stores the first other domain that answers.
        prefs.edit().clear().commit()
        DomainResolver(prefs, domains) { client }.refreshDomain()
        val resolver = DomainResolver(prefs, domains) { client }
        assertEquals(domain, resolver.getDomain())
        // The only other domain fails to connect, so the current domain stays.
        resolver.refreshDomain()
        assertEquals(domain, resolver.getDomain())
    }
}
