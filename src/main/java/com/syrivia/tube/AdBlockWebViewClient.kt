/*
 * Serves a WebView's requests and injects settings into YouTube pages. A request to the local
 * karaoke media host is answered from an offline file, with HTTP Range support. A subresource
 * request that the engine flags is answered with an empty body and counted. Any other subresource
 * URL is checked for media and reported as a download option. Page start and page finish both
 * report or inject using the callbacks' current values, and page finish also flushes cookies for
 * YouTube and Google hosts.
 */
package com.syrivia.tube

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.Locale

/**
 * The lambdas are read at each event rather than captured once, so toggled settings reach the next
 * injected script.
 */
class AdBlockWebViewClient(
    private val engine: AdBlockEngine,
    private val songLibrary: SongLibrary,
    private val isBgPlayEnabled: () -> Boolean,
    private val isKaraokeEnabled: () -> Boolean,
    private val getAudioParamsJson: () -> String,
    private val onBlockedUpdate: (Int) -> Unit,
    private val onUrlChanged: (String) -> Unit,
    private val onPageDone: () -> Unit = {},
    private val onMediaSniffed: (DownloadOption) -> Unit = {}
) : WebViewClient() {

    private val emptyBytes = ByteArray(0)

    // Any scheme other than http or https returns true, so the WebView does not load it. A null
    // request or scheme returns false and loads normally.
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val scheme = request?.url?.scheme?.lowercase(Locale.ROOT) ?: return false
        return scheme != "http" && scheme != "https"
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        val url = request?.url?.toString()

        // This check runs before blocking, so offline songs are never blocked. If no offline file
        // matches the id, the request falls through to blocking and sniffing.
        if (url != null && url.startsWith("https://local.karaokelive/media/")) {
            // The id is decoded before the query is cut, so "abc%20def?t=1" gives "abc def".
            val rawId = Uri.decode(url.removePrefix("https://local.karaokelive/media/"))
                .substringBefore('?')
            val offlineFile = songLibrary.getOfflineFile(rawId)
            if (offlineFile != null) {
                // Header keys are matched case-sensitively here, so both spellings are tried.
                val rangeHeader = request.requestHeaders["Range"]
                    ?: request.requestHeaders["range"]
                return buildMediaResponse(offlineFile, rangeHeader)
            }
        }

        // Main-frame requests are never blocked, so a navigation is never replaced by an empty
        // page.
        if (request != null && !request.isForMainFrame && engine.shouldBlock(url)) {
            onBlockedUpdate(engine.recordBlocked())
            return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(emptyBytes))
        }

        // Sniff media URLs for download
        if (url != null && request != null && !request.isForMainFrame) {
            sniffMediaUrl(url)
        }

        return super.shouldInterceptRequest(view, request)
    }

    private fun sniffMediaUrl(url: String) {
        val lowerUrl = url.lowercase(Locale.ROOT)

        // YouTube googlevideo adaptive streams
        if (lowerUrl.contains("googlevideo.com/videoplayback")) {
            val parsed = runCatching { Uri.parse(url) }.getOrNull() ?: return
            val mime = parsed.getQueryParameter("mime") ?: ""
            // A URL without a mime parameter is not reported.
            if (mime.isBlank()) return

            // A missing or non-numeric clen becomes 0.
            val clen = parsed.getQueryParameter("clen")?.toLongOrNull() ?: 0L
            // Only parameters preceded by '&' are stripped, so one that directly follows '?' stays
            // in the URL.
            val cleanUrl = url
                .replace(Regex("&range=[^&]+"), "")
                .replace(Regex("&rn=[^&]+"), "")
                .replace(Regex("&rbuf=[^&]+"), "")

            fun label(prefix: String, ext: String, itag: String): String =
                "$prefix ($ext \u2022 itag $itag)"

            val isAudio = mime.startsWith("audio/")
            // webm is checked first, so "audio/webm" gives "webm", "audio/mp4" gives "m4a" and
            // "video/mp4" gives "mp4".
            val ext = when {
                mime.contains("webm") -> "webm"
                isAudio -> "m4a"
                else -> "mp4"
            }
            val itag = parsed.getQueryParameter("itag") ?: ""
            // For example, mime "audio/webm" with itag "7" gives the label "Stream Audio (webm •
            // itag 7)".
            val opt = DownloadOption(
                label = if (isAudio) label("Stream Audio", ext, itag) else label("Stream Video", ext, itag),
                url = cleanUrl,
                ext = ext,
                isAudio = isAudio,
                clen = clen
            )
            Log.d("KaraokeLive", "sniffed: isAudio=$isAudio ext=$ext itag=$itag clen=$clen")
            onMediaSniffed(opt)
            // Returning here keeps a googlevideo URL from being reported a second time by the
            // extension check below.
            return
        }

        // Direct file extensions
        val pathPart = lowerUrl.substringBefore('?')
        // The lowercased path is matched, so ".../Clip.MP4?x=1" gives "mp4", while the reported
        // URL keeps its original case. Size is unknown here, so clen is 0.
        val ext = when {
            pathPart.endsWith(".mp4")  -> "mp4"
            pathPart.endsWith(".webm") -> "webm"
            pathPart.endsWith(".m4a")  -> "m4a"
            pathPart.endsWith(".mp3")  -> "mp3"
            else -> return
        }
        val isAudio = ext == "mp3" || ext == "m4a"
        onMediaSniffed(DownloadOption(
            label = if (isAudio) "Audio Halaman (${ext.uppercase(Locale.ROOT)})" else "Video Halaman (${ext.uppercase(Locale.ROOT)})",
            url = url,
            ext = ext,
            isAudio = isAudio,
            clen = 0L
        ))
    }

    private fun buildMediaResponse(file: File, rangeHeader: String?): WebResourceResponse {
        val totalLen = file.length()
        // Any unlisted extension is served as video/mp4.
        val mime = when (file.extension.lowercase(Locale.ROOT)) {
            "m4a"  -> "audio/mp4"
            "mp3"  -> "audio/mpeg"
            "wav"  -> "audio/wav"
            "webm" -> "video/webm"
            else   -> "video/mp4"
        }

        var start = 0L
        var end = totalLen - 1L
        var status = 200
        var statusText = "OK"

        // Only the first range of a multi-range header is served. An open range like "bytes=200-"
        // on a 1000-byte file gives start 200, end 999, Content-Length 800 and Content-Range
        // "bytes 200-999/1000". A start past the end is pulled back to the last byte. A suffix
        // range like "bytes=-300" serves the last 300 bytes: start 700, end 999.
        if (!rangeHeader.isNullOrBlank() && rangeHeader.startsWith("bytes=")) {
            val spec = rangeHeader.removePrefix("bytes=").substringBefore(',')
            val parts = spec.split('-')
            val parsedStart = parts.getOrNull(0)?.trim()?.toLongOrNull()
            val parsedEnd = parts.getOrNull(1)?.trim()?.toLongOrNull()
            if (parsedStart == null && parsedEnd != null) {
                start = (totalLen - parsedEnd).coerceAtLeast(0L)
            } else {
                parsedStart?.let { start = it.coerceIn(0L, totalLen - 1) }
                // The end is never below the start, so "bytes=500-100" serves only byte 500.
                parsedEnd?.let { end = it.coerceIn(start, totalLen - 1) }
            }
            // Any header starting with "bytes=" gives 206, even an unparsable one like
            // "bytes=abc", which serves the whole file with a full Content-Range.
            status = 206
            statusText = "Partial Content"
        }

        val contentLen = (end - start + 1).coerceAtLeast(0L)
        // The file stays open until the returned stream is closed by whoever reads it.
        val raf = RandomAccessFile(file, "r")
        raf.seek(start)

        // Serves at most contentLen bytes from the current file position
        val boundedStream = object : InputStream() {
            private var remaining = contentLen
            override fun read(): Int {
                if (remaining <= 0) return -1
                val b = raf.read()
                // remaining counts only bytes actually read, so a short read does not end the
                // stream early.
                if (b != -1) remaining--
                return b
            }
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (remaining <= 0) return -1
                // The read is capped by remaining: a 8192-byte buffer with 800 bytes left reads at
                // most 800.
                val toRead = minOf(len.toLong(), remaining).toInt()
                val n = raf.read(b, off, toRead)
                if (n > 0) remaining -= n
                return n
            }
            override fun close() = raf.close()
        }

        // By the CORS standard, the wildcard origin lets page scripts from any origin read these
        // responses.
        val resHeaders = hashMapOf(
            "Accept-Ranges"               to "bytes",
            "Cache-Control"               to "no-cache",
            "Content-Length"              to contentLen.toString(),
            "Access-Control-Allow-Origin" to "*"
        )
        if (status == 206) resHeaders["Content-Range"] = "bytes $start-$end/$totalLen"

        // The null encoding leaves the body as raw bytes.
        return WebResourceResponse(mime, null, status, statusText, resHeaders, boundedStream)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Injection runs on both page start and page finish.
        if (!url.isNullOrBlank()) {
            onUrlChanged(url)
            injectScriptIfNeeded(view, url)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (!url.isNullOrBlank()) {
            injectScriptIfNeeded(view, url)
            // Flush cookies to storage when a YouTube or Google page has finished loading
            val host = runCatching { Uri.parse(url).host?.lowercase(Locale.ROOT) }.getOrNull() ?: ""
            // Substring matching also accepts subdomains such as "m.youtube.com" or
            // "accounts.google.com".
            if (host.contains("youtube.com") || host.contains("google.com")) {
                CookieManager.getInstance().flush()
            }
        }
        // This runs even when the URL is null or blank.
        onPageDone()
    }

    private fun injectScriptIfNeeded(view: WebView?, url: String) {
        view ?: return
        // A URL that cannot be parsed, or has no host, is skipped without injecting.
        val host = runCatching { Uri.parse(url).host?.lowercase(Locale.ROOT) }.getOrNull() ?: return
        if (host.contains("youtube.com")) {
            val enabledStr  = if (engine.isEnabled)       "true" else "false"
            val bgPlayStr   = if (isBgPlayEnabled())      "true" else "false"
            val karaokeStr  = if (isKaraokeEnabled())     "true" else "false"
            // The JSON is inserted into the script as-is, so it must be a valid JavaScript
            // expression.
            val paramsJson  = getAudioParamsJson()
            // The window flags are assigned before engine.youtubeScript, so that script can read
            // them when it runs.
            val script = """
                window.__NOADS_ENABLED__ = $enabledStr;
                window.__NOADS_BG_PLAY__ = $bgPlayStr;
                window.__NOADS_KARAOKE__ = $karaokeStr;
                window.__NOADS_AUDIO_PARAMS__ = $paramsJson;
                ${engine.youtubeScript}
            """.trimIndent()
            view.evaluateJavascript(script, null)
        }
    }
}
