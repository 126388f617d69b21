package com.syrivia.tube

import android.content.Context
import android.net.Uri
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Content-blocking engine. Two layers:
 *  1) Network: block requests to hosts listed in the rules, and YouTube /
 *     googlevideo requests matching the ad regex patterns.
 *  2) In-page: the YouTube ad-blocking script loaded from assets.
 *
 * Rules live in assets/adblock-rules.json.
 */
class AdBlockEngine(context: Context) {

    private val blockedDomains: Set<String>
    private val youtubeRegexes: List<Regex>
    val youtubeScript: String

    val blockedCount = AtomicInteger(0)

    @Volatile
    var isEnabled: Boolean = true

    init {
        val rulesJson = context.assets.open("adblock-rules.json")
            .bufferedReader().use { it.readText() }
        val root = JSONObject(rulesJson)

        val domains = HashSet<String>()
        root.optJSONArray("blockedDomains")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Lowercased to match the lowercased host in shouldBlock.
                domains.add(arr.getString(i).lowercase())
            }
        }
        root.optJSONArray("customBlockedDomains")?.let { arr ->
            for (i in 0 until arr.length()) {
                domains.add(arr.getString(i).lowercase())
            }
        }
        blockedDomains = domains

        val regexes = ArrayList<Regex>()
        root.optJSONArray("youtubeAdRegexPatterns")?.let { arr ->
            for (i in 0 until arr.length()) {
                // An invalid pattern throws here and fails construction.
                regexes.add(Regex(arr.getString(i), RegexOption.IGNORE_CASE))
            }
        }
        youtubeRegexes = regexes

        youtubeScript = context.assets.open("youtube-adblocker.js")
            .bufferedReader().use { it.readText() }
    }

    /**
     * Returns true if the request should be canceled instead of fetched.
     */
    fun shouldBlock(urlString: String?): Boolean {
        if (!isEnabled || urlString.isNullOrBlank()) return false
        val host = try {
            Uri.parse(urlString).host
        } catch (_: Throwable) {
            return false
        } ?: return false
        val h = host.lowercase()

        // Host matching with parent-domain walk: sub.ads.example.com matches ads.example.com.
        var candidate = h
        // The walk stops once no dot remains, so a bare label like "com" is never looked up. For
        // "a.ads.example.com" it checks a.ads.example.com, ads.example.com, then example.com.
        while (candidate.contains('.')) {
            if (candidate in blockedDomains) return true
            candidate = candidate.substringAfter('.')
        }

        // This is a substring test, so any host containing these strings qualifies. The regexes
        // then run against the full URL, not just the host.
        if (h.contains("youtube.com") || h.contains("googlevideo.com")) {
            for (rx in youtubeRegexes) {
                if (rx.containsMatchIn(urlString)) return true
            }
        }
        return false
    }

    /**
     * A count of zero or less still adds one; returns the new total.
     */
    fun recordBlocked(count: Int = 1): Int = blockedCount.addAndGet(count.coerceAtLeast(1))
}
