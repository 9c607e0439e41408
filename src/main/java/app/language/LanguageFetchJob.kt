/*
 * Looks up the current domain from the resolver and sends a GET for the activity's current
 * language. It then parses the JSON reply into a fixed set of UI string keys, stores them on the
 * activity, applies them on the main dispatcher and calls onSuccess. A non-success HTTP status and
 * a thrown exception both recover the same way. On a first attempt, the domain is refreshed on IO,
 * the code pauses one second and calls activity.fetchTranslations with retry set to true. On the
 * second attempt, onFail is called.
 */
package app.language

import com.persianabet.MainActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/**
 * Fetches the translations for the current language and stores them in the activity.
 * On failure the domain is refreshed and the fetch is retried once; [retry] marks that second attempt.
 */
suspend fun LanguageFetchJob(activity: MainActivity, onSuccess: suspend () -> Unit, onFail: suspend () -> Unit, retry: Boolean) {
    // Everything below sits inside this try, including applyTranslations and onSuccess. A JSON
    // parse error or an exception from those callbacks also reaches the catch and, on a first
    // attempt, starts a retry.
    try {
        // Get the domain from the resolver
        val domainUrl = activity.domainResolver.getDomain()

        val currentLanguage = activity.currentLanguage
        val url = "https://$domainUrl/v3/default/translate?lang=$currentLanguage&v=3"

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        MainActivity.log("LangFetch", "GET → $url")

        // execute() blocks the calling thread, so this runs on whatever dispatcher the caller
        // uses.
        // use closes the response on every path, including the early returns below.
        activity.httpClient.value.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                MainActivity.log("LangFetch", "HTTP Error: ${response.code}")

                // With retry set, this is already the second attempt, so a failure ends at onFail
                // instead of going round again.
                if (retry) {
                    MainActivity.log("LangFetch", "Second attempt failed → triggering onFail()")
                    onFail()
                    // use is inline, so this return leaves the whole function, and the response is
                    // still closed.
                    return
                }

                MainActivity.log("LangFetch", "Retrying with new domain…")

                // The resolver is refreshed before the pause, so the next attempt asks it for a
                // domain only after the refresh has finished.
                withContext(Dispatchers.IO) {
                    activity.domainResolver.refreshDomain()
                }
                delay(1000L)

                // Passing true caps the sequence at two attempts, because any further failure
                // takes the onFail branch.
                activity.fetchTranslations(onSuccess, onFail, true)
                return
            }

            // ---- SUCCESS
            response.body?.string()?.let { responseBody ->
                val json = JSONObject(responseBody)

                // Seven of the entries look up keys that are English phrases, and they have no
                // fallback, as does errorMessage, so a missing key gives an empty value. The other
                // entries fall back to the text given. For example, a reply without networkLost
                // yields "No internet connection".
                val map = listOf<Pair<String, String>>(
                    "newVersion" to json.optString("New version is available"),
                    "pressUpdate" to json.optString("Press update button to download new version"),
                    "changes" to json.optString("Changes"),
                    "tryAgain" to json.optString("Try again"),
                    "storagePermission" to json.optString(
                        "In order to update your app you have to accept permission to access to your storage"
                    ),
                    "downloadApp" to json.optString("Download Application"),
                    "download" to json.optString("Download"),
                    "updateScreenDownloading" to json.optString(
                        "updateScreenDownloading",
                        "Downloading update..."
                    ),
                    "updateScreenInProgress" to json.optString(
                        "updateScreenInProgress",
                        "Please wait, the download is in progress"
                    ),
                    "updateScreenDownloadProgress" to json.optString(
                        "updateScreenDownloadProgress",
                        "Downloading... "
                    ),
                    "updateScreenComplete" to json.optString("updateScreenComplete", "Download complete"),
                    "updateScreenPreparingInstall" to json.optString(
                        "updateScreenPreparingInstall",
                        "Preparing installation..."
                    ),
                    "updateScreenError" to json.optString("updateScreenError", "Download error"),
                    "updateScreenTryAgain" to json.optString(
                        "updateScreenTryAgain",
                        "Please try again later"
                    ),
                    "networkRestored" to json.optString(
                        "networkRestored",
                        "Internet connection restored"
                    ),
                    "networkLost" to json.optString("networkLost", "No internet connection"),
                    "errorTitle" to json.optString("errorTitle", "Connection error"),
                    "errorMessage" to json.optString("errorMessage"),
                    "errorTryAgain" to json.optString("errorTryAgain", "Try again"),
                    "errorOffline" to json.optString("errorOffline", "You are currently offline"),
                    "errorDomain" to json.optString("errorDomain", "Main domain unavailable")
                )

                activity.translations = map.toMap()

                // applyTranslations runs on the main dispatcher, and onSuccess is called only
                // after it returns.
                withContext(Dispatchers.Main) {
                    activity.applyTranslations()
                }

                // A null body skips onSuccess and calls onFail directly, with no retry.
                onSuccess()
            } ?: onFail()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        MainActivity.log("LangFetch", "Exception: ${e.message}")

        // The same two-attempt rule applies here as in the HTTP error branch.
        if (retry) {
            MainActivity.log("LangFetch", "Retry after exception failed → triggering onFail()")
            onFail()
            return
        }

        MainActivity.log("LangFetch", "Retrying after exception…")

        withContext(Dispatchers.IO) {
            activity.domainResolver.refreshDomain()
        }
        delay(1000L)

        activity.fetchTranslations(onSuccess, onFail, true)
    }
}
