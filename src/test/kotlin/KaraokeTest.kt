package com.syrivia.tube

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.view.View
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class KaraokeTest {
    /**
     * 16000 frames, so 32000 interleaved shorts.
     */
    private val pcm = stereoPcm(16000)
    /**
     * The video track's sample data; the first export format is expected to carry it after the
     * karaoke audio.
     */
    private val picture = ByteArray(700) { 9 }
    private val vtt = "WEBVTT\n\n00:00.000 --> 00:01.000\nHalo\n"
    private lateinit var yt: YouTubeStandIn
    private lateinit var a: MainActivity

    @Before
    fun start() {
        yt = standIn(mapOf("kar.mp4" to ByteArray(100), "kar.vtt" to vtt.toByteArray()))
        a = startMain()
        // The saved video's tracks, as its decoder and muxer see them.
        val source = DataSource.toDataSource(File(a.songLibrary.offlineDir, "kar.mp4").path)
        // 16000 frames at 8000 Hz make two seconds, the duration the recording test waits for.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 2), pcm.bytes())
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), picture)
    }

    @After
    fun stop() = yt.close()

    /**
     * Integer division truncates toward zero, e.g. frame 0: left 0, right 3, (0 - 3) / 2 = -1.
     */
    private val karaoke = ShortArray(16000) { ((pcm[2 * it] - pcm[2 * it + 1]) / 2).toShort() }

    // As KaraokeModeAction does once the VIP check has passed.
    private fun generate(): SongEntry {
        a.startKaraokeStudioGeneration("kar", "Kar", "https://m.youtube.com/watch?v=kar", true)
        // The HTML load into the WebView is taken as the signal that generation has finished.
        waitUntil { shadowOf(a.web).lastLoadDataWithBaseURL != null }
        return a.songLibrary.getSavedSong("kar")!!
    }

    @Test
    fun generationMakesKaraokeAndLyricsListsAndPlaysIt() {
        val entry = generate()
        // The stored karaoke WAV must hold exactly the centre-cancelled samples.
        assertArrayEquals(karaoke, SongLibrary.readWav(a.songLibrary.getOfflineFile(entry.karaokeFileName!!)!!).data)
        assertEquals(vtt, a.songLibrary.getOfflineFile(entry.lyricsFileName!!)!!.readText())
        assertTrue(shadowOf(a.web).lastLoadDataWithBaseURL.data.contains("media/kar_karaoke.wav"))
        a.findViewById<View>(R.id.historyBtn).performClick()
        a.findViewById<View>(R.id.tabKaraokeBtn).performClick()
        assertNotNull(a.findViewById<View>(R.id.songListContainer).find("Rekam"))
    }

    @Test
    fun nonVipKaraokeModeOnlyOffersSubscription() {
        KaraokeModeAction(a, SongEntry("kar", "Kar", "https://m.youtube.com/watch?v=kar", null, 0))()
        assertNotNull(dialogView().find("khusus VIP"))
        Thread.sleep(200)
        assertTrue(yt.clientsAsked.isEmpty())
        assertNull(a.songLibrary.getSavedSong("kar"))
    }

    @Test
    fun unknownSongEndsInFailureText() {
        a.startKaraokeStudioGeneration("nope", "Nope", "https://m.youtube.com/watch?v=nope", true)
        waitUntil { dialogView().find("Gagal membuat karaoke: Video tidak tersedia: nope") != null }
    }

    @Test
    fun exportSavesEachFormatFromTheKaraokeAudio() {
        val entry = generate()
        val karaokeFile = a.songLibrary.getOfflineFile(entry.karaokeFileName!!)!!
        // Expected bytes follow KaraokeExportFormat.values() order, which is also list position i:
        // karaoke PCM then picture, karaoke PCM alone, then the WAV file as stored.
        val expected = listOf(karaoke.bytes() + picture, karaoke.bytes(), karaokeFile.readBytes())
        KaraokeExportFormat.values().forEachIndexed { i, format ->
            a.openKaraokeDownloadDialog(entry)
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, i, 0)
            val saved = File(SongLibrary.publicDir(), SongLibrary.exportFileName(entry, format))
            waitUntil { dialogView().find("Tersimpan: ${saved.path}") != null }
            assertArrayEquals(expected[i], saved.readBytes())
        }
    }

    @Test
    fun recordingMixesMicWithKaraokeOnlyWhenAllowed() {
        generate()
        a.findViewById<View>(R.id.historyBtn).performClick()
        val list = a.findViewById<View>(R.id.songListContainer)
        // Denied first: clicking Rekam and then delivering a denial with request code 2 must toast
        // the refusal.
        shadowOf(a).denyPermissions(Manifest.permission.RECORD_AUDIO)
        list.find("Rekam")!!.performClick()
        a.onRequestPermissionsResult(2, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Izin mikrofon ditolak.", ShadowToast.getTextOfLatestToast())
        shadowOf(a).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The mic source fills every buffer with 1000, so each recorded sample should be the
        // karaoke sample plus 1000, e.g. frame 0 gives -1 + 1000 = 999.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    data.fill(1000, offset, offset + size)
                    return size
                }
            }
        }
        list.find("Rekam")!!.performClick()
        waitUntil { dialogView().find("Durasi: 2 detik") != null }
        // single() requires exactly one file with the recording prefix in the public folder.
        val saved = SongLibrary.publicDir().listFiles { f -> f.name.startsWith("kar_rekaman_") }!!.single()
        assertNotNull(dialogView().find(saved.name))
        assertArrayEquals(ShortArray(16000) { (karaoke[it] + 1000).toShort() }, SongLibrary.readWav(saved).data)
    }
}
