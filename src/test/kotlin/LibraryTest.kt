package com.syrivia.tube

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.syrivia.tube.stubs.YouTubeStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    // Each byte equals its index (wrapped), so any range slice is recognisable.
    private val video = ByteArray(3000) { it.toByte() }
    private lateinit var yt: YouTubeStandIn
    private lateinit var a: MainActivity

    @Before
    fun start() {
        yt = standIn(mapOf("abc.mp4" to video, "abc.title" to "Lagu Satu".toByteArray()))
        a = startMain()
    }

    @After
    fun stop() = yt.close()

    private fun openWatch(id: String) {
        val url = "https://m.youtube.com/watch?v=$id"
        a.web.loadUrl(url)
        // Callbacks are called by hand, in the order a real load would fire them.
        a.client.onPageStarted(a.web, url, null)
        a.client.onPageFinished(a.web, url)
    }

    private fun click(id: Int) = a.findViewById<View>(id).performClick()

    @Test
    fun finishedWatchPageGoesToHistoryWithItsTitle() {
        openWatch("abc")
        val song = a.songLibrary.getHistory().single()
        assertEquals("abc", song.id)
        assertEquals(a.web.title, song.title)
    }

    @Test
    fun saveButtonSavesCurrentVideoOrSaysWhyAfterTryingEachClient() {
        openWatch("abc")
        click(R.id.saveBtn)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Tersimpan offline: Lagu Satu" }
        assertArrayEquals(video, a.songLibrary.getOfflineFile("abc.mp4")!!.readBytes())
        openWatch("zzz")
        click(R.id.saveBtn)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Gagal menyimpan: Video tidak tersedia: zzz" }
        // zzz has no mp4, so each client gets ERROR; the last three player requests must be
        // CLIENTS' names in order, which also needs CLIENTS to hold three entries.
        assertEquals(SongLibrary.CLIENTS.map { it.name }, yt.clientsAsked.takeLast(3))
    }

    @Test
    fun libraryPlaysOfflineSongWithRangesAndRemovesIt() {
        openWatch("abc")
        // Saved straight into the library with title "x"; no karaoke file exists, so the karaoke
        // tab must show the empty text.
        a.songLibrary.downloadStreamToOffline("abc", "x", "https://m.youtube.com/watch?v=abc")
        click(R.id.historyBtn)
        val list = a.findViewById<View>(R.id.songListContainer)
        click(R.id.tabKaraokeBtn)
        assertTrue(list.find("Belum ada lagu") != null)
        click(R.id.tabAllBtn)
        list.find("Putar")!!.performClick()
        assertEquals(View.GONE, a.historyOverlay.visibility)
        assertTrue(shadowOf(a.web).lastLoadDataWithBaseURL.data.contains("src=\"https://local.karaokelive/media/abc.mp4\""))
        // Open-ended range "bytes=1000-" must give 206 and bytes 1000 through 2999, 2000 bytes in
        // all.
        val part = a.client.shouldInterceptRequest(a.web, request("https://local.karaokelive/media/abc.mp4", headers = mapOf("Range" to "bytes=1000-")))!!
        assertEquals(206, part.statusCode)
        assertArrayEquals(video.copyOfRange(1000, 3000), part.data.readBytes())
        // Suffix range "-500" means the last 500 of 3000 bytes: 3000 - 500 = 2500, so 2500-2999.
        val tail = a.client.shouldInterceptRequest(a.web, request("https://local.karaokelive/media/abc.mp4", headers = mapOf("Range" to "bytes=-500")))!!
        assertEquals("bytes 2500-2999/3000", tail.responseHeaders["Content-Range"])
        assertArrayEquals(video.copyOfRange(2500, 3000), tail.data.readBytes())
        File(a.filesDir, "secret").writeText("x")
        // A file in filesDir, one level above offlineDir, must not be reachable through "..".
        assertNull(a.songLibrary.getOfflineFile("../secret"))
        click(R.id.historyBtn)
        list.find("Hapus")!!.performClick()
        // Hapus must remove both the saved entry and its file.
        assertTrue(a.songLibrary.getSaved().isEmpty() && a.songLibrary.offlineDir.list()!!.isEmpty())
        click(R.id.clearHistoryBtn)
        assertTrue(a.songLibrary.getHistory().isEmpty())
    }

    @Test
    fun importedWavIsListedWithCentreCancelledKaraoke() {
        val pcm = stereoPcm(8000)
        val wav = File(a.cacheDir, "Lagu Saya.wav")
        // 8000 stereo frames written as a WAV with 2 channels at 8000 Hz.
        SongLibrary.writeWav(wav, pcm, 2, 8000)
        click(R.id.historyBtn)
        click(R.id.importLocalMediaBtn)
        val picker = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // The picker result is delivered by hand with a file URI to that WAV.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(wav)))
        // The entry is listed under the file name without its extension.
        waitUntil { a.findViewById<View>(R.id.songListContainer).find("Lagu Saya") != null }
        val karaoke = SongLibrary.readWav(a.songLibrary.getOfflineFile(a.songLibrary.getSaved().single().karaokeFileName!!)!!)
        assertArrayEquals(ShortArray(8000) { ((pcm[2 * it] - pcm[2 * it + 1]) / 2).toShort() }, karaoke.data)
    }
}
