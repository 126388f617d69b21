package com.syrivia.tube

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.*
import com.syrivia.tube.stubs.YouTubeStandIn
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: `mvn -B test -Dtest=StartApp [-Dmedia=DIR]`. Starts the YouTube stand-in over DIR,
 * points the app at it, starts MainActivity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Without the media property, a new empty temporary folder is used.
        val dir = System.getProperty("media")?.let(::File) ?: Files.createTempDirectory("media").toFile()
        YouTubeStandIn(dir).use { standIn ->
            RuntimeEnvironment.getApplication().getSharedPreferences(SongLibrary.PREFS, 0).edit()
                .putString(SongLibrary.KEY_INNERTUBE_BASE, standIn.baseUrl).commit()
            println("YouTube stand-in: ${standIn.baseUrl} over $dir")
            // commit() writes synchronously, so the setting is in place before the activity is
            // built here.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            println("WebView loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            // Depth-first walk; a view that isn't shown is skipped with its whole subtree, and
            // TextViews print their text, others their class name.
            fun show(v: View) {
                if (!v.isShown) return
                if (v.id != View.NO_ID) println("  ${activity.resources.getResourceEntryName(v.id)}: ${(v as? TextView)?.text ?: v.javaClass.simpleName}")
                if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
            }
            show(activity.window.decorView)
        }
    }
}
