package com.syrivia.tube

import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.syrivia.tube.stubs.YouTubeStandIn
import java.io.File
import java.nio.file.Files
import org.junit.Assert.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** Runs the main looper until the condition holds (worker threads post back to it). */
fun waitUntil(condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("timed out")
}

/** The stand-in over a fresh folder, with the app's setting pointed at it. */
fun standIn(files: Map<String, ByteArray>): YouTubeStandIn {
    val dir = Files.createTempDirectory("media").toFile()
    files.forEach { (name, bytes) -> File(dir, name).writeBytes(bytes) }
    return YouTubeStandIn(dir).also {
        RuntimeEnvironment.getApplication().getSharedPreferences(SongLibrary.PREFS, 0).edit()
            .putString(SongLibrary.KEY_INNERTUBE_BASE, it.baseUrl).commit()
    }
}

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.web: WebView get() = findViewById(R.id.webView)
val MainActivity.client: AdBlockWebViewClient get() = shadowOf(web).webViewClient as AdBlockWebViewClient

fun request(url: String, mainFrame: Boolean = false, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = headers
}

/** Stereo 16-bit PCM whose left and right differ. */
fun stereoPcm(frames: Int): ShortArray = ShortArray(frames * 2) { i -> if (i % 2 == 0) (i * 7 % 3000).toShort() else (i * 3 % 1000).toShort() }

fun ShortArray.bytes(): ByteArray = ByteArray(size * 2) { i -> (this[i / 2].toInt() shr (8 * (i % 2))).toByte() }

/** The first view under this one whose text contains the words, or null. */
fun View.find(text: String): View? = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()

fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView
