package com.persianabet

import android.content.SharedPreferences

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves the domain of every request: the "domain" preference when it is set, else the first of [domains].
 */
class DomainResolver(private val prefs: SharedPreferences, private val domains: List<String>, private val client: () -> OkHttpClient) {
    fun getDomain(): String = prefs.getString("domain", null) ?: domains.first()

    /** Blocking: makes the first other domain that answers current; when none answers, the domain stays. */
    fun refreshDomain() {
        val current = getDomain()
        domains.firstOrNull { it != current && isReachable(it) }?.let {
            MainActivity.log("DomainResolver", "Domain → $it")
            prefs.edit().putString("domain", it).commit()
        }
    }

    /** Blocking: whether https://[domain]/ answers with a success code; false when the request fails. */
    fun isReachable(domain: String): Boolean = try {
        client().newCall(Request.Builder().url("https://$domain/").build()).execute().use { it.isSuccessful }
    } catch (e: IOException) {
        false
    }
}
