package com.syrivia.tube

import android.view.View
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @Test
    fun sniffedMediaIsOfferedAndDownloadedIntoKaraokeLive() {
        // The pattern (index times three, wrapped to a byte) makes a shifted or truncated copy
        // fail the array comparison below.
        val bytes = ByteArray(5000) { (it * 3).toByte() }
        standIn(mapOf("lagu.m4a" to bytes)).use { yt ->
            val a = startMain()
            a.client.shouldInterceptRequest(a.web, request("https://rr1.googlevideo.com/videoplayback?itag=140&mime=audio%2Fmp4&range=0-500"))
            a.client.shouldInterceptRequest(a.web, request("${yt.baseUrl}/media/lagu.m4a"))
            a.findViewById<View>(R.id.downloadBtn).performClick()
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            // The first entry's label names the itag 140 and the audio/mp4 mime that the sniffed
            // URL carries.
            assertEquals("Stream Audio (m4a • itag 140)", list.adapter.getItem(0))
            list.performItemClick(null, 1, 0)
            // waitUntil idles the main looper between polls, so the worker's completion text can
            // reach the dialog.
            waitUntil { dialogView().find("Selesai:") != null }
            // The expected path is safeName of the WebView title plus ".m4a" inside
            // SongLibrary.publicDir().
            assertArrayEquals(bytes, File(SongLibrary.publicDir(), SongLibrary.safeName(a.web.title) + ".m4a").readBytes())
        }
    }
}
