/*
 * Keeps two song lists, history and saved, as JSON arrays in SharedPreferences and manages each
 * saved song's files in a private offline folder. Saving asks the player API through a list of
 * client profiles, downloads the first muxed stream and records a saved entry. prepareFullKaraoke
 * then decodes that video's audio to 16-bit PCM, writes a centre-cancelled mono WAV and writes a
 * WebVTT lyric file built from captions or from the vocal profile. exportKaraoke turns the WAV
 * into a WAV, M4A or MP4 in Download/KaraokeLive, and importLocalUri brings in a picked file.
 * Entries are replaced by id, newest first, and progress flows through callbacks as step numbers
 * and percentages.
 */
package com.syrivia.tube

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Songs (history and saved lists in SharedPreferences) and their files in the app's offline
 * folder: saving from YouTube, karaoke (vocals removed, lyrics), exports and imports.
 */
class SongLibrary(private val context: Context) {

    /**
     * Helpers that need no instance: naming, copying with progress, WAV reading and writing, vocal
     * removal and lyric writing.
     */
    companion object {
        /**
         * Name of the preferences file; both lists live in it under the keys "history" and
         * "saved".
         */
        const val PREFS = "karaoke_live_songs"
        // Base URL of the InnerTube player API; a setting so it can point elsewhere.
        const val KEY_INNERTUBE_BASE = "innertube_base_url"
        /**
         * Used when no base is stored; fetchPlayer strips trailing slashes from either value
         * before adding the API path.
         */
        const val DEFAULT_INNERTUBE_BASE = "https://www.youtube.com"

        // Clients asked in order; the next one is tried when one fails.
        internal val CLIENTS = listOf(
            InnerTubeClientSpec("ANDROID", "19.09.37", "com.google.android.youtube/19.09.37 (Linux; U; Android 14) gzip", sdkVersion = 34),
            InnerTubeClientSpec("IOS", "19.09.3", "com.google.ios.youtube/19.09.3 (iPhone16,2; U; CPU iOS 17_4 like Mac OS X)", isIos = true),
            InnerTubeClientSpec("WEB", "2.20240304.00.00", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36")
        )

        /** Public Download/KaraokeLive folder. */
        fun publicDir(): File = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "KaraokeLive"
        ).apply { mkdirs() }

        /**
         * Each run of path separators, reserved characters, quotes, pipes or whitespace becomes
         * one underscore, and the result is cut to 80 characters; "My Song: Live" gives
         * "My_Song_Live". Only an empty input ends blank and becomes "lagu".
         */
        fun safeName(s: String): String = s.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").take(80).ifBlank { "lagu" }

        /** Copies with (pct, written, total) progress; pct is -1 while the total is unknown. */
        fun copyWithProgress(input: InputStream, out: OutputStream, total: Long, onProgress: (Int, Long, Long) -> Unit) {
            val buf = ByteArray(64 * 1024)
            var written = 0L
            // Starts below -1 so the first chunk is always reported, even when the total is
            // unknown.
            var lastPct = -2
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                written += n
                // Integer percent of a known total, e.g. 250 of 1000 bytes gives 25; a total of 0
                // or less gives -1 every time, so only the first chunk gets reported.
                val pct = if (total > 0) (written * 100 / total).toInt() else -1
                // Reports only when the whole percent changes, not once per chunk.
                if (pct != lastPct) {
                    lastPct = pct
                    onProgress(pct, written, total)
                }
            }
            // A known total whose copy ended short of a 100 report, including an empty stream,
            // still gets a closing 100.
            if (total > 0 && lastPct != 100) onProgress(100, written, total)
        }

        /** Downloads a URL into a file with progress. */
        fun download(url: String, dest: File, onProgress: (Int, Long, Long) -> Unit) {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                // Any non-2xx status throws before dest is opened, so no file is created for it.
                if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                // contentLengthLong is -1 when the server sends no length, which makes the copy
                // report -1.
                conn.inputStream.use { input ->
                    dest.outputStream().use { copyWithProgress(input, it, conn.contentLengthLong, onProgress) }
                }
            } finally {
                // Runs after success and after any throw from the status check or the copy.
                conn.disconnect()
            }
        }

        /** Copies a file into Download/KaraokeLive under the given name. */
        fun saveToDownloads(src: File, name: String, onProgress: (Int, Long, Long) -> Unit): File {
            // publicDir creates the folder if needed; an existing file of the same name is
            // overwritten.
            val dest = File(publicDir(), name)
            src.inputStream().use { input -> dest.outputStream().use { copyWithProgress(input, it, src.length(), onProgress) } }
            return dest
        }

        /**
         * The file-safe title plus "_karaoke" and the format's extension.
         */
        fun exportFileName(entry: SongEntry, format: KaraokeExportFormat): String =
            "${safeName(entry.title)}_karaoke.${format.ext}"

        // 16-bit PCM, interleaved channels.
        class Pcm(val data: ShortArray, val channels: Int, val rate: Int)

        /**
         * Reads the whole file into memory and walks its chunks in little-endian order.
         */
        fun readWav(file: File): Pcm {
            val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            /**
             * Needs at least the 12-byte header and the two fixed tags at offsets 0 and 8.
             */
            if (b.remaining() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) throw IOException("Bukan file WAV")
            var pos = 12
            /**
             * These defaults apply when the data chunk comes before any fmt chunk.
             */
            var channels = 1
            var rate = 44100
            /**
             * Each chunk is a 4-byte id, a 4-byte size, then its body; the walk ends at the first
             * data chunk.
             */
            while (pos + 8 <= b.limit()) {
                val id = b.getInt(pos)
                val size = b.getInt(pos + 4)
                if (id == 0x20746d66) { // "fmt "
                    // Within the fmt body, channels sit at offset 2, the sample rate at 4 and bits
                    // per sample at 14.
                    channels = b.getShort(pos + 10).toInt()
                    rate = b.getInt(pos + 12)
                    if (b.getShort(pos + 22).toInt() != 16) throw IOException("Hanya WAV 16-bit")
                } else if (id == 0x61746164) { // "data"
                    // Clamps to the bytes actually in the file, then halves to a sample count; an
                    // odd trailing byte is dropped.
                    val len = minOf(size, b.limit() - pos - 8) / 2
                    val out = ShortArray(len)
                    b.position(pos + 8)
                    b.asShortBuffer().get(out)
                    return Pcm(out, channels, rate)
                }
                // Chunk bodies are padded to an even length, so a size of 7 moves the next chunk
                // 16 bytes on.
                pos += 8 + size + (size and 1)
            }
            throw IOException("WAV tanpa data")
        }

        /**
         * Writes a fixed 44-byte header and then the samples, replacing any existing file.
         */
        fun writeWav(file: File, data: ShortArray, channels: Int, rate: Int) {
            val b = ByteBuffer.allocate(44 + data.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            // The outer size is the file length minus 8: 36 header bytes plus the data bytes.
            b.putInt(0x46464952).putInt(36 + data.size * 2).putInt(0x45564157)
            // A 16-byte fmt body with format 1, channels, rate, byte rate and block align; 44100
            // Hz stereo gives 176400 bytes per second and a block align of 4.
            b.putInt(0x20746d66).putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate)
                .putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
            b.putInt(0x61746164).putInt(data.size * 2)
            // The short view starts after the 44 header bytes, so the samples follow the header in
            // little-endian order.
            b.asShortBuffer().put(data)
            file.writeBytes(b.array())
        }

        /**
         * Centre cancel: the mono karaoke is (L - R) / 2, so what both channels share (the lead
         * vocal) drops out. The profile scores each half second by how much of it was centre.
         */
        internal fun removeVocals(pcm: Pcm, out: File, onProgress: (Int) -> Unit, onProfile: (VocalActivityProfile) -> Unit) {
            val ch = pcm.channels
            // A trailing partial frame is dropped.
            val frames = pcm.data.size / ch
            val karaoke = ShortArray(frames)
            // Half a second of frames per score, e.g. 22050 at 44100 Hz; at least 1 so the modulo
            // below never divides by zero.
            val bucket = maxOf(1, pcm.rate / 2)
            val scores = ArrayList<Float>()
            var midE = 0.0
            var sideE = 0.0
            // Reports about 20 times; the +1 keeps step above zero when there are fewer than 20
            // frames.
            val step = frames / 20 + 1
            for (i in 0 until frames) {
                val l = pcm.data[i * ch].toInt()
                // For mono input both sides are equal, so the karaoke is silent and every
                // non-silent bucket scores 1.
                val r = if (ch > 1) pcm.data[i * ch + 1].toInt() else l
                // Integer halving: l 1000 and r 400 give side 300 and mid 700.0, so that frame
                // alone would score 490000 / 580000, about 0.84.
                val side = (l - r) / 2
                val mid = (l + r) / 2.0
                karaoke[i] = side.toShort()
                midE += mid * mid
                sideE += side.toDouble() * side
                // Closes a bucket every bucket frames and at the last frame, so the final bucket
                // may be shorter; a silent bucket scores 0.
                if ((i + 1) % bucket == 0 || i == frames - 1) {
                    scores.add(if (midE + sideE > 0) (midE / (midE + sideE)).toFloat() else 0f)
                    midE = 0.0
                    sideE = 0.0
                }
                if (i % step == 0) onProgress(i * 100 / frames)
            }
            writeWav(out, karaoke, 1, pcm.rate)
            onProgress(100)
            // Progress reaches 100 before the profile is handed over; bucketSec is 0.5 for an even
            // rate and durationSec is frames over rate. With no frames the result is an empty WAV
            // and an empty score list.
            onProfile(VocalActivityProfile(bucket.toDouble() / pcm.rate, frames.toDouble() / pcm.rate, scores.toFloatArray()))
        }

        /** Lyrics when no captions exist: a "♪" cue over each stretch where the profile shows singing. */
        internal fun writeProfileLyrics(profile: VocalActivityProfile, out: File) {
            val sb = StringBuilder("WEBVTT\n\n")
            var start = -1
            // Runs one past the last score so a singing stretch still open at the end gets closed.
            for (i in 0..profile.vocalScores.size) {
                // A bucket counts as singing when its score is above 0.6.
                val singing = i < profile.vocalScores.size && profile.vocalScores[i] > 0.6f
                if (singing && start < 0) start = i
                if (!singing && start >= 0) {
                    // Clamped to the duration because the last bucket can be shorter; bucketSec
                    // 0.5 with scores 0.2, 0.7, 0.8, 0.3 gives one cue 00:00:00.500 -->
                    // 00:00:01.500.
                    val end = minOf(i * profile.bucketSec, profile.durationSec)
                    sb.append(vttTime(start * profile.bucketSec)).append(" --> ").append(vttTime(end)).append("\n♪\n\n")
                    start = -1
                }
            }
            // Overwrites the file; with no singing it holds only the header.
            out.writeText(sb.toString())
        }

        private fun vttTime(sec: Double): String {
            // Truncates to whole milliseconds; 3725.5 seconds gives 01:02:05.500.
            val ms = (sec * 1000).toLong()
            return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000)
        }
    }

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Internal storage, created when the library is built; every file name in an entry is relative
     * to it.
     */
    val offlineDir = File(context.filesDir, "offline").apply { mkdirs() }

    /**
     * A missing key yields an empty list; a stored object without id, title, watchUrl or timestamp
     * throws, while blank file names come back as null.
     */
    private fun load(key: String): List<SongEntry> {
        val arr = JSONArray(prefs.getString(key, "[]"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SongEntry(
                o.getString("id"), o.getString("title"), o.getString("watchUrl"),
                o.optString("localFileName").ifBlank { null }, o.getLong("timestamp"),
                o.optString("karaokeFileName").ifBlank { null }, o.optString("lyricsFileName").ifBlank { null }
            )
        }
    }

    private fun store(key: String, list: List<SongEntry>) {
        val arr = JSONArray()
        list.forEach {
            // Putting a null file name leaves the key out, which load reads back as null.
            arr.put(JSONObject().put("id", it.id).put("title", it.title).put("watchUrl", it.watchUrl)
                .put("localFileName", it.localFileName).put("timestamp", it.timestamp)
                .put("karaokeFileName", it.karaokeFileName).put("lyricsFileName", it.lyricsFileName))
        }
        prefs.edit().putString(key, arr.toString()).apply()
    }

    fun getHistory(): List<SongEntry> = load("history")
    fun getSaved(): List<SongEntry> = load("saved")
    fun getSavedSong(id: String): SongEntry? = getSaved().find { it.id == id }

    /** Newest first, one entry per id. */
    fun addHistory(id: String, title: String, watchUrl: String) {
        // The new entry goes first and any older entry with the same id is dropped; history
        // entries never carry file names, and the list has no length cap.
        store("history", listOf(SongEntry(id, title, watchUrl, null, System.currentTimeMillis())) + getHistory().filter { it.id != id })
    }

    fun clearHistory() = store("history", emptyList())

    /**
     * Same replace-by-id rule, so re-saving a song moves it to the top.
     */
    fun saveSong(entry: SongEntry) = store("saved", listOf(entry) + getSaved().filter { it.id != entry.id })

    /** The file of that name in the offline folder; null when missing or outside it. */
    fun getOfflineFile(rawId: String): File? {
        val f = File(offlineDir, rawId)
        // Comparing canonical parents rejects names that climb out with "..", names that point
        // into a subfolder, and missing files.
        return f.takeIf { it.isFile && it.canonicalFile.parentFile == offlineDir.canonicalFile }
    }

    fun removeSavedSong(id: String) {
        val entry = getSavedSong(id) ?: return
        // Only files that resolve inside the offline folder are deleted; missing ones are skipped.
        listOfNotNull(entry.localFileName, entry.karaokeFileName, entry.lyricsFileName).forEach { getOfflineFile(it)?.delete() }
        store("saved", getSaved().filter { it.id != id })
    }

    /** Blank for 0 or less. */
    fun formatSize(bytes: Long): String = when {
        bytes <= 0 -> ""
        // 512000 bytes gives "500 KB" and 1572864 gives "1.5 MB"; 1048575 still shows as "1024
        // KB".
        bytes < 1024 * 1024 -> String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0)
        else -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
    }

    /** Asks the player API, client after client, for a playable answer. */
    private fun fetchPlayer(videoId: String): JSONObject {
        val base = prefs.getString(KEY_INNERTUBE_BASE, DEFAULT_INNERTUBE_BASE)!!.trimEnd('/')
        // Thrown only if the client list is empty; otherwise each client's error replaces it.
        var failure: Exception = IOException("Tidak ada klien")
        for (spec in CLIENTS) {
            try {
                val client = JSONObject().put("clientName", spec.name).put("clientVersion", spec.version)
                    .put("hl", "id").put("gl", "ID")
                // Only the iOS profile adds device fields, and only a profile with a positive SDK
                // version sends one.
                if (spec.isIos) client.put("deviceModel", "iPhone16,2").put("osName", "iOS")
                if (spec.sdkVersion > 0) client.put("androidSdkVersion", spec.sdkVersion)
                val body = JSONObject().put("videoId", videoId).put("context", JSONObject().put("client", client))
                val conn = URL("$base/youtubei/v1/player").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("User-Agent", spec.ua)
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                // A non-200 status moves on to the next client.
                if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
                val res = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                val status = res.optJSONObject("playabilityStatus")
                // The response must report status "OK"; otherwise its reason, or a fixed text,
                // becomes the error.
                if (status?.optString("status") != "OK") {
                    throw IOException(status?.optString("reason").orEmpty().ifBlank { "Video tidak bisa diputar" })
                }
                // Called only to check that a muxed URL exists, so an answer without one also
                // falls through to the next client.
                muxedUrl(res)
                return res
            } catch (e: Exception) {
                failure = e
            }
        }
        // The last client's error reaches the caller.
        throw failure
    }

    private fun muxedUrl(player: JSONObject): String {
        // Only the muxed "formats" list is searched; a missing list counts as empty.
        val formats = player.optJSONObject("streamingData")?.optJSONArray("formats") ?: JSONArray()
        for (i in 0 until formats.length()) {
            // The first entry with a non-blank url wins; entries without one are skipped.
            val url = formats.getJSONObject(i).optString("url")
            if (url.isNotBlank()) return url
        }
        throw IOException("Tidak ada stream video+audio")
    }

    /** Saves the muxed stream of a video into the offline folder and adds it to Saved. */
    fun downloadStreamToOffline(
        videoId: String,
        title: String,
        watchUrl: String,
        onStepProgress: (Int, String, Int) -> Unit = NoProgressCallback
    ): SongEntry {
        val player = fetchPlayer(videoId)
        // The file is named after the id and overwritten on each save.
        val file = File(offlineDir, "${safeName(videoId)}.mp4")
        // Reported as step 1; the percent stays -1 when the server sends no length.
        download(muxedUrl(player), file) { pct, _, _ -> onStepProgress(1, "Menyimpan lagu ($pct%)...", pct) }
        val realTitle = player.optJSONObject("videoDetails")?.optString("title").orEmpty().ifBlank { title }
        // Keeps the karaoke and lyric names of an earlier saved entry, so re-saving the video does
        // not orphan those files.
        val old = getSavedSong(videoId)
        val entry = SongEntry(videoId, realTitle, watchUrl, file.name, System.currentTimeMillis(), old?.karaokeFileName, old?.lyricsFileName)
        saveSong(entry)
        return entry
    }

    /** Decodes the audio track of a media file to PCM; a WAV is read directly. */
    private fun decodeAudio(file: File, onProgress: (Int) -> Unit): Pcm {
        if (file.extension.lowercase(Locale.ROOT) == "wav") return readWav(file).also { onProgress(100) }
        val ex = MediaExtractor()
        ex.setDataSource(file.path)
        // Uses the first audio track; a track without a MIME type throws here.
        val track = (0 until ex.trackCount).firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("audio/") }
            ?: throw IOException("Tidak ada trek audio")
        ex.selectTrack(track)
        val format = ex.getTrackFormat(track)
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        codec.configure(format, null, null, 0)
        codec.start()
        val out = ByteArrayOutputStream()
        val info = MediaCodec.BufferInfo()
        // Without a duration, no intermediate progress is reported.
        val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
        var inputDone = false
        while (true) {
            if (!inputDone) {
                // Waits up to 10 ms for a free input buffer; on timeout the loop goes on to drain
                // output.
                val i = codec.dequeueInputBuffer(10000)
                if (i >= 0) {
                    val n = ex.readSampleData(codec.getInputBuffer(i)!!, 0)
                    if (n < 0) {
                        // An empty buffer flagged end-of-stream tells the decoder no input
                        // remains.
                        codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        codec.queueInputBuffer(i, 0, n, ex.sampleTime, 0)
                        // Capped at 99 so that 100 is sent once, after decoding ends.
                        if (durationUs > 0) onProgress((ex.sampleTime * 100 / durationUs).toInt().coerceIn(0, 99))
                        ex.advance()
                    }
                }
            }
            val o = codec.dequeueOutputBuffer(info, 10000)
            // The decoder's own format (e.g. HE-AAC doubles the rate) wins over the track's.
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                for (key in listOf(MediaFormat.KEY_CHANNEL_COUNT, MediaFormat.KEY_SAMPLE_RATE)) {
                    // Written into the track format, which supplies channels and rate for the
                    // returned Pcm.
                    if (codec.outputFormat.containsKey(key)) format.setInteger(key, codec.outputFormat.getInteger(key))
                }
            }
            // Other negative codes, such as a timeout, fall through and the loop polls again.
            if (o >= 0) {
                val buf = codec.getOutputBuffer(o)!!
                val bytes = ByteArray(info.size)
                buf.position(info.offset)
                buf.get(bytes)
                out.write(bytes)
                codec.releaseOutputBuffer(o, false)
                // Stops after the buffer that carries end-of-stream.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        }
        codec.stop()
        codec.release()
        ex.release()
        val shorts = ShortArray(out.size() / 2)
        // The collected bytes are read as little-endian 16-bit samples; an odd trailing byte is
        // dropped.
        ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
        onProgress(100)
        return Pcm(shorts, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
    }

    /**
     * Step 1 keeps the saved video or saves it, step 2 removes the vocals, step 3 writes the
     * lyrics from the captions, else from where the profile shows singing.
     */
    fun prepareFullKaraoke(videoId: String, title: String, watchUrl: String, onStepProgress: (Int, String, Int) -> Unit): SongEntry {
        val step1 = SaveVideoProgressCallback(onStepProgress)
        // A saved entry is reused only while its video file still exists in the offline folder.
        var entry = getSavedSong(videoId)?.takeIf { it.localFileName?.let(::getOfflineFile) != null }
        if (entry == null) {
            // Only the percent is forwarded, so step1 supplies the message.
            entry = downloadStreamToOffline(videoId, title, watchUrl) { _, _, pct -> step1(pct) }
        } else {
            // An existing video completes step 1 at once.
            step1(100)
        }
        // Holds because the entry either passed the existence check or was just saved with the
        // downloaded file's name.
        val source = getOfflineFile(entry.localFileName!!)!!

        val pcm = decodeAudio(source, DecodeAudioProgressCallback(onStepProgress))
        // Filled by VocalProfileCallback, which removeVocals calls before returning, so it is set
        // before step 3.
        val profile = Ref.ObjectRef<VocalActivityProfile?>()
        val karaokeName = "${safeName(videoId)}_karaoke.wav"
        removeVocals(pcm, File(offlineDir, karaokeName), RemoveVocalsProgressCallback(onStepProgress), VocalProfileCallback(profile))

        onStepProgress(3, "Membuat teks lirik (0%)...", 0)
        val lyrics = File(offlineDir, "${safeName(videoId)}.vtt")
        // Asks the player API again; a missing captions path, an empty track list or a failed
        // download makes this a failure. Only the first caption track is used.
        val captions = runCatching {
            val track = fetchPlayer(videoId).getJSONObject("captions").getJSONObject("playerCaptionsTracklistRenderer")
                .getJSONArray("captionTracks").getJSONObject(0)
            // The format parameter is appended with "&", so baseUrl must already carry a query.
            download(track.getString("baseUrl") + "&fmt=vtt", lyrics) { _, _, _ -> }
        }
        // The file is read only after a successful download; a failure, or a body not starting
        // with "WEBVTT", makes the profile cues replace it.
        if (captions.isFailure || !lyrics.readText().startsWith("WEBVTT")) writeProfileLyrics(profile.element!!, lyrics)
        onStepProgress(3, "Lirik selesai (100%)", 100)

        // Keeps the id, title and video name and adds the two new file names.
        val done = entry.copy(karaokeFileName = karaokeName, lyricsFileName = lyrics.name)
        saveSong(done)
        return done
    }

    /** AAC-encodes PCM into an MP4 container, adding the picture track of videoSrc when given. */
    private fun encodeAac(pcm: Pcm, out: File, videoSrc: File?, onProgress: (Int) -> Unit) {
        val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var ex: MediaExtractor? = null
        var videoTrack = -1
        // The video track is added first because the muxer starts once the audio format arrives
        // and takes no tracks after that.
        if (videoSrc != null) {
            ex = MediaExtractor()
            ex.setDataSource(videoSrc.path)
            val t = (0 until ex.trackCount).firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith("video/") }
                ?: throw IOException("Tidak ada trek video")
            ex.selectTrack(t)
            videoTrack = muxer.addTrack(ex.getTrackFormat(t))
        }
        // AAC LC at 128 kbps with the PCM's own rate and channel count.
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, pcm.rate, pcm.channels)
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        // The byte order is set before the short view is taken, so the samples land in
        // little-endian order.
        val bytes = ByteBuffer.allocate(pcm.data.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(pcm.data) }.array()
        val info = MediaCodec.BufferInfo()
        var offset = 0
        var inputDone = false
        var audioTrack = -1
        while (true) {
            if (!inputDone) {
                val i = codec.dequeueInputBuffer(10000)
                if (i >= 0) {
                    val buf = codec.getInputBuffer(i)!!
                    // Fills as much of the input buffer as the remaining bytes allow.
                    val n = minOf(buf.remaining(), bytes.size - offset)
                    buf.put(bytes, offset, n)
                    // Timestamp from the frames queued so far: 176400 bytes of 44100 Hz stereo are
                    // 44100 frames, so 1000000 µs.
                    val ptsUs = offset / (2L * pcm.channels) * 1_000_000L / pcm.rate
                    offset += n
                    // The buffer that takes the last bytes carries end-of-stream; empty PCM queues
                    // one empty end-of-stream buffer.
                    inputDone = offset >= bytes.size
                    codec.queueInputBuffer(i, 0, n, ptsUs, if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    onProgress(if (bytes.isEmpty()) 100 else offset * 100 / bytes.size)
                }
            }
            val o = codec.dequeueOutputBuffer(info, 10000)
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The first format change registers the audio track and starts the muxer; the
                // sample writes below depend on it.
                audioTrack = muxer.addTrack(codec.outputFormat)
                muxer.start()
            } else if (o >= 0) {
                // Codec-config buffers are skipped because the track format already carries that
                // data; empty buffers are skipped too.
                if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    muxer.writeSampleData(audioTrack, codec.getOutputBuffer(o)!!, info)
                }
                codec.releaseOutputBuffer(o, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        }
        codec.stop()
        codec.release()
        // After all audio, copies each video sample with its own time and flags into the running
        // muxer.
        if (ex != null) {
            // Every video sample must fit in this 1 MiB buffer.
            val buf = ByteBuffer.allocate(1 shl 20)
            while (true) {
                val n = ex.readSampleData(buf, 0)
                if (n < 0) break
                info.set(0, n, ex.sampleTime, ex.sampleFlags)
                muxer.writeSampleData(videoTrack, buf, info)
                ex.advance()
            }
            ex.release()
        }
        muxer.stop()
        muxer.release()
    }

    /** Exports a karaoke song into Download/KaraokeLive; returns the saved file. */
    fun exportKaraoke(entry: SongEntry, format: KaraokeExportFormat, onProgress: (Int, String) -> Unit): File {
        // Export needs a karaoke WAV inside the offline folder.
        val karaoke = entry.karaokeFileName?.let(::getOfflineFile) ?: throw IOException("Karaoke belum dibuat")
        val name = exportFileName(entry, format)
        // Any earlier export of that name is removed first.
        File(publicDir(), name).delete()
        onProgress(5, "Menyiapkan...")
        return when (format) {
            KaraokeExportFormat.AUDIO_WAV -> saveToDownloads(karaoke, name, WavSaveProgressCallback(onProgress))
            KaraokeExportFormat.AUDIO_M4A -> {
                // Encodes into a cache file of the same name, which is then copied to Download and
                // deleted.
                val tmp = File(context.cacheDir, name)
                encodeAac(readWav(karaoke), tmp, null, M4aEncodeProgressCallback(onProgress))
                saveToDownloads(tmp, name, M4aSaveProgressCallback(onProgress)).also { tmp.delete() }
            }
            KaraokeExportFormat.VIDEO_MP4 -> {
                val video = entry.localFileName?.let(::getOfflineFile) ?: throw IOException("Video asli tidak ada")
                val tmp = File(context.cacheDir, name)
                // The karaoke audio is paired with the original video track;
                // Mp4MuxProgressCallback maps encode percent 50 to 5 + 42.5, reported as 47.
                encodeAac(readWav(karaoke), tmp, video, Mp4MuxProgressCallback(onProgress))
                saveToDownloads(tmp, name, Mp4SaveProgressCallback(onProgress)).also { tmp.delete() }
            }
        }.also { onProgress(100, "Tersimpan: Download/KaraokeLive/${it.name}") }
    }

    /** Copies a picked file into the offline folder; a WAV gets its karaoke and lyrics at once. */
    fun importLocalUri(uri: Uri): SongEntry {
        val resolver = context.contentResolver
        // Falls back to the URI's last path segment, then to "lagu", when the query fails or
        // returns nothing.
        val displayName = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "lagu"
        val name = safeName(displayName)
        // "My Song.wav" gives file "My_Song.wav" and id "local_My_Song"; importing the same name
        // again overwrites the file and replaces the entry.
        val id = "local_" + name.substringBeforeLast('.')
        val file = File(offlineDir, name)
        resolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            ?: throw IOException("File tidak bisa dibuka")
        // The title keeps the display name without its extension, and the URI string takes the
        // place of the watch URL.
        var entry = SongEntry(id, displayName.substringBeforeLast('.'), uri.toString(), name, System.currentTimeMillis())
        // Only WAV files get karaoke and lyrics here; other formats are saved without them.
        if (file.extension.lowercase(Locale.ROOT) == "wav") {
            val profile = Ref.ObjectRef<VocalActivityProfile?>()
            val karaokeName = "${id}_karaoke.wav"
            // Progress is ignored; removeVocals hands the profile to its callback before
            // returning.
            removeVocals(readWav(file), File(offlineDir, karaokeName), {}, ImportVocalProfileCallback(profile))
            val lyrics = File(offlineDir, "$id.vtt")
            // Imported lyrics always come from the profile, since a local file brings no captions.
            writeProfileLyrics(profile.element!!, lyrics)
            entry = entry.copy(karaokeFileName = karaokeName, lyricsFileName = lyrics.name)
        }
        saveSong(entry)
        return entry
    }
}
