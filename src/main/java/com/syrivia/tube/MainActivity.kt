/*
 * Hosts a single-screen app around a WebView: it browses mobile YouTube through an ad-blocking
 * client, collects media URLs the client reports, and offers them for download alongside karaoke
 * generation, export and recording. onCreate must build songLibrary, vipManager and engine before
 * the setup methods and the client, because their listeners and lambdas use them. Page events
 * arrive from the client via runOnUiThread and update shared page state (sniffed, currentVideoId,
 * currentWatchUrl) that the Download and Save buttons read later. Long jobs run on plain threads,
 * post progress back to the UI thread, and report results in non-cancelable dialogs and
 * notifications. Permission answers resume stored work through pendingStorage or pendingRecord.
 */
package com.syrivia.tube

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.ServiceWorkerController
import android.webkit.WebView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Helpers take the activity and every view they touch as arguments, so code holding only those
     * references can call them without an instance.
     */
    companion object {
        /**
         * Used both to create the channel in onCreate and in every builder in notifyDone, so the
         * two must stay equal.
         */
        const val CHANNEL_ID = "karaoke_idm_downloads"
        const val HOME_URL = "https://m.youtube.com"
        /**
         * applyGenerationProgress compares stage text against these exact strings, so a worker
         * must post one of them to finish or fail a generation dialog.
         */
        const val STAGE_DONE = "Selesai"
        const val STAGE_ERROR = "Gagal"
        /**
         * playSong builds offline media URLs by appending an encoded file name to this prefix, and
         * loads its page with a base URL on the same host.
         */
        private const val LOCAL_MEDIA = "https://local.karaokelive/media/"
        /**
         * onRequestPermissionsResult and onActivityResult tell requests apart by these codes; the
         * notification request uses 0 and falls through both branches.
         */
        private const val REQ_STORAGE = 1
        private const val REQ_RECORD = 2
        private const val REQ_IMPORT = 3
        /**
         * incrementAndGet gives the first job id 101, then 102 and so on, so each download or
         * export posts its own notification rather than replacing an earlier one.
         */
        private val notificationIds = AtomicInteger(100)

        /** Shows one snapshot of karaoke generation; on done it plays/hands on the entry. */
        fun applyGenerationProgress(
            activity: MainActivity,
            videoId: String,
            title: String,
            watchUrl: String,
            stage: String,
            message: String,
            detail: String,
            progress: Float,
            percent: Int,
            stageView: TextView,
            messageView: TextView,
            progressBar: ProgressBar,
            percentView: TextView,
            detailView: TextView,
            dialog: AlertDialog,
            playAfterReady: Boolean,
            onReady: ((SongEntry) -> Unit)?
        ) {
            stageView.text = stage
            messageView.text = message
            detailView.text = detail
            // The fraction becomes the bar value on the 0..100 scale set in progressBar(), e.g.
            // 0.42 becomes 42; the percent label comes from the separate percent argument.
            progressBar.progress = (progress * 100).toInt()
            percentView.text = "$percent%"
            // Only the two terminal stages act on the dialog; any other stage just refreshes the
            // texts above.
            when (stage) {
                STAGE_DONE -> {
                    dialog.dismiss()
                    activity.renderSongList()
                    // If the library has no saved entry for the id, a new SongEntry is built from
                    // the arguments, so playback and onReady still get an entry.
                    val entry = activity.songLibrary.getSavedSong(videoId)
                        ?: SongEntry(videoId, title, watchUrl, null, System.currentTimeMillis())
                    // Playback starts before onReady runs, and only when the caller asked for it.
                    if (playAfterReady) activity.playSong(entry, true)
                    onReady?.invoke(entry)
                }
                // The dialog is created non-cancelable; on failure it is released so back or
                // outside touches can close it, while the error text stays visible.
                STAGE_ERROR -> dialog.setCancelable(true)
            }
        }

        /** Worker thread: downloads a sniffed stream into Download/KaraokeLive. */
        fun runIdmDownload(
            activity: MainActivity,
            title: String,
            option: DownloadOption,
            statusView: TextView,
            progressBar: ProgressBar,
            notificationManager: NotificationManager,
            notificationId: Int,
            dialog: AlertDialog
        ) {
            // The name comes only from the title and extension, so two downloads with the same
            // title and type target the same path.
            val dest = File(SongLibrary.publicDir(), "${SongLibrary.safeName(title)}.${option.ext}")
            // Any exception from the download becomes a failed Result, so the worker thread
            // reports it instead of ending silently.
            val result = runCatching {
                SongLibrary.download(option.url, dest, IdmDownloadProgressCallback(activity, statusView, progressBar, title, notificationManager, notificationId))
            }
            // View and notification updates are handed to the UI thread because this method runs
            // on the worker.
            activity.runOnUiThread {
                // On success the text shows the destination path; on failure it shows the
                // exception message.
                val text = result.fold({ "Selesai: ${dest.path}" }, { "Gagal: ${it.message}" })
                statusView.text = text
                if (result.isSuccess) progressBar.progress = 100
                // The dialog becomes cancelable on both success and failure.
                dialog.setCancelable(true)
                activity.notifyDone(notificationManager, notificationId, title, text)
            }
        }

        /** UI thread, after an export: shows the saved path, or leaves the failure text. */
        fun finishKaraokeExport(
            activity: MainActivity,
            entry: SongEntry,
            format: KaraokeExportFormat,
            statusView: TextView,
            progressBar: ProgressBar,
            notificationManager: NotificationManager,
            notificationId: Int,
            dialog: AlertDialog
        ) {
            // Success is judged by whether a file exists at the expected export name. Otherwise
            // the status keeps whatever text the progress callback last set, such as the failure
            // text posted in startKaraokeExportDownload.
            val file = File(SongLibrary.publicDir(), SongLibrary.exportFileName(entry, format))
            if (file.isFile) {
                statusView.text = "Tersimpan: ${file.path}"
                progressBar.progress = 100
            }
            dialog.setCancelable(true)
            // The notification repeats the status text as it stands after the check above.
            activity.notifyDone(notificationManager, notificationId, entry.title, statusView.text.toString())
        }
    }

    /**
     * Public so the companion helpers and other classes can reach it; assigned at the start of
     * onCreate, and touching it before then throws.
     */
    lateinit var songLibrary: SongLibrary
    lateinit var vipManager: VipManager
    lateinit var historyOverlay: View
    private lateinit var engine: AdBlockEngine
    private lateinit var webView: WebView
    private lateinit var urlInput: EditText
    private lateinit var statusBadge: TextView
    private lateinit var songListContainer: LinearLayout
    private lateinit var onboardingOverlay: View
    private lateinit var bgPlaySwitch: CompoundButton
    private lateinit var karaokeSwitch: CompoundButton
    /**
     * Filled by setupSettings in layout order; LinkedHashMap keeps that order for the keys in
     * getAudioParamsJson.
     */
    private val seeks = LinkedHashMap<String, SeekBar>()
    /**
     * Keyed by URL, so putIfAbsent keeps the first option reported for a URL. It is cleared on
     * every URL change and only touched on the UI thread.
     */
    private val sniffed = LinkedHashMap<String, DownloadOption>()
    /**
     * Non-null only while the current URL contains "watch?v="; it gates history entries, Save and
     * the karaoke download item.
     */
    private var currentVideoId: String? = null
    private var currentWatchUrl = ""
    /**
     * Index into the four library tabs, in the order their buttons are wired in setupLibrary and
     * matched in renderSongList.
     */
    private var tab = 0
    private var onboardingStep = 0
    /**
     * Each pending slot holds one request; a second request made before the first answer replaces
     * it.
     */
    private var pendingStorage: (() -> Unit)? = null
    private var pendingRecord: SongEntry? = null
    @Volatile private var recording = false

    /**
     * Title and description pairs, shown in order by onboardingStep.
     */
    private val onboardingSteps = listOf(
        "Selamat datang!" to "Tonton YouTube tanpa iklan. Ketik judul lagu atau URL di bilah atas.",
        "Unduh & Simpan" to "Unduh menampilkan media di halaman ini; Simpan menyimpan video untuk diputar offline.",
        "Mode Karaoke" to "Buka Lagu lalu pilih Karaoke untuk menghapus suara penyanyi dan membuat lirik.",
        "Setelan Audio" to "Atur volume, hapus vokal, bass, gema, dan putar di latar belakang dari Setelan."
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        songLibrary = SongLibrary(this)
        vipManager = VipManager(this)
        engine = AdBlockEngine(this)
        webView = findViewById(R.id.webView)
        urlInput = findViewById(R.id.urlInput)
        statusBadge = findViewById(R.id.statusBadge)
        historyOverlay = findViewById(R.id.historyOverlay)
        songListContainer = findViewById(R.id.songListContainer)
        onboardingOverlay = findViewById(R.id.onboardingOverlay)
        bgPlaySwitch = findViewById(R.id.bgPlaySwitch)
        karaokeSwitch = findViewById(R.id.karaokeSwitch)
        findViewById<CompoundButton>(R.id.adBlockSwitch).setOnCheckedChangeListener { _, on -> engine.isEnabled = on }

        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(CHANNEL_ID, "Unduhan Karaoke", NotificationManager.IMPORTANCE_LOW))
        }
        // The answer comes back with request code 0, which onRequestPermissionsResult does not
        // handle, so a refusal changes nothing here.
        if (Build.VERSION.SDK_INT >= 33 && !isGranted(Manifest.permission.POST_NOTIFICATIONS)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        // Runs before the first page load, so seeks is filled by the time the client first calls
        // getAudioParamsJson.
        setupSettings()
        setupLibrary()
        setupOnboarding()

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Lets page media start without a tap, which playSong's autoplay video relies on.
        webView.settings.mediaPlaybackRequiresUserGesture = false
        // The switch lambdas read the current state at each call. Every callback that touches
        // views or sniffed hops to the UI thread, so the client may call them from any thread.
        val client = AdBlockWebViewClient(
            engine, songLibrary,
            { bgPlaySwitch.isChecked },
            { karaokeSwitch.isChecked },
            ::getAudioParamsJson,
            { count -> runOnUiThread { statusBadge.text = "Iklan diblokir: $count" } },
            { url -> runOnUiThread { onUrlChanged(url) } },
            { runOnUiThread { onPageDone() } },
            { option -> runOnUiThread { sniffed.putIfAbsent(option.url, option) } }
        )
        webView.webViewClient = client
        ServiceWorkerController.getInstance().setServiceWorkerClient(AdBlockServiceWorkerClient(client))
        // Any editor action, such as Enter or the keyboard's action key, loads the text; returning
        // true consumes the event.
        urlInput.setOnEditorActionListener { _, _, _ -> loadInput(urlInput.text.toString()); true }
        findViewById<View>(R.id.downloadBtn).setOnClickListener { showDownloadOptions() }
        findViewById<View>(R.id.saveBtn).setOnClickListener { saveCurrentVideo() }
        webView.loadUrl(HOME_URL)
        FirstInstallOnboardingAction(this)()
    }

    // Background play keeps the WebView running while the app is in the background.
    override fun onPause() {
        super.onPause()
        if (!bgPlaySwitch.isChecked) webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    private fun textView(text: String) = TextView(this).apply { this.text = text; setPadding(8, 8, 8, 8) }

    private fun vbox() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 16) }

    private fun addButton(parent: LinearLayout, label: String, action: () -> Unit) =
        parent.addView(Button(this).apply { text = label; setOnClickListener { action() } })

    /**
     * max 100 matches the percent scale used by every caller that sets progress.
     */
    private fun progressBar() = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }

    /** A non-cancelable dialog with a status line and a bar. */
    private fun progressDialog(title: String): Triple<AlertDialog, TextView, ProgressBar> {
        val status = textView("Memulai...")
        val bar = progressBar()
        val box = vbox().apply { addView(status); addView(bar) }
        // Being non-cancelable blocks only back presses and outside touches; the "Tutup" button
        // still dismisses the dialog, leaving the job running on its own.
        val dialog = AlertDialog.Builder(this).setTitle(title).setView(box).setCancelable(false)
            .setNegativeButton("Tutup", null).show()
        return Triple(dialog, status, bar)
    }

    internal fun notifyDone(notificationManager: NotificationManager, id: Int, title: String, text: String) {
        // Any exception from building or posting the notification is dropped, so a finished job
        // never fails on its notification.
        runCatching {
            notificationManager.notify(id, NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_download).setContentTitle(title).setContentText(text)
                .setAutoCancel(true).build())
        }
    }

    /** Runs work on a worker thread and its result on the UI thread. */
    private fun <T> inBackground(work: () -> T, done: (Result<T>) -> Unit) =
        Thread { val result = runCatching(work); runOnUiThread { done(result) } }.start()

    // ---- Onboarding ----

    private fun setupOnboarding() {
        findViewById<View>(R.id.onboardingPrevBtn).setOnClickListener {
            // Stays at 0 on the first step but still redraws it.
            if (onboardingStep > 0) onboardingStep--
            showOnboardingStep()
        }
        findViewById<View>(R.id.onboardingNextBtn).setOnClickListener {
            // With four steps, indices 0 to 2 advance; at index 3 the button, labeled "Mulai",
            // finishes instead.
            if (onboardingStep < onboardingSteps.size - 1) {
                onboardingStep++
                showOnboardingStep()
            } else {
                finishOnboarding()
            }
        }
        findViewById<View>(R.id.onboardingSkipTopBtn).setOnClickListener { finishOnboarding() }
    }

    /** Shows the onboarding on the first start only. */
    fun maybeShowFirstInstallOnboarding() {
        // The flag is written only in finishOnboarding, so leaving the app mid-tour shows the tour
        // again on the next start.
        if (getPreferences(MODE_PRIVATE).getBoolean("onboarding_done", false)) return
        onboardingStep = 0
        showOnboardingStep()
        onboardingOverlay.visibility = View.VISIBLE
    }

    private fun showOnboardingStep() {
        val (title, desc) = onboardingSteps[onboardingStep]
        findViewById<TextView>(R.id.onboardingTitle).text = title
        findViewById<TextView>(R.id.onboardingDesc).text = desc
        // onboardingStep is 0-based, so the badge adds 1, e.g. index 0 shows "Langkah 1/4".
        findViewById<TextView>(R.id.onboardingStepBadge).text = "Langkah ${onboardingStep + 1}/${onboardingSteps.size}"
        findViewById<View>(R.id.onboardingPrevBtn).isEnabled = onboardingStep > 0
        findViewById<TextView>(R.id.onboardingNextBtn).text = if (onboardingStep == onboardingSteps.size - 1) "Mulai" else "Lanjut"
    }

    private fun finishOnboarding() {
        onboardingOverlay.visibility = View.GONE
        // apply() writes asynchronously; the overlay is hidden first regardless.
        getPreferences(MODE_PRIVATE).edit().putBoolean("onboarding_done", true).apply()
    }

    // ---- Settings sheet, account and VIP ----

    private fun setupSettings() {
        val sheet = findViewById<View>(R.id.bottomSettingsSheet)
        findViewById<View>(R.id.settingBtn).setOnClickListener { refreshAccount(); sheet.visibility = View.VISIBLE }
        findViewById<View>(R.id.closeSettingsBtn).setOnClickListener { sheet.visibility = View.GONE }
        // Each triple is the JSON key, the seek bar id and its value label id; the key also
        // selects dB or percent display.
        val bars = listOf(
            Triple("volume", R.id.volumeSeek, R.id.volumeVal), Triple("vocalCut", R.id.vocalCutSeek, R.id.vocalCutVal),
            Triple("bass", R.id.bassSeek, R.id.bassVal), Triple("mid", R.id.midSeek, R.id.midVal),
            Triple("treble", R.id.trebleSeek, R.id.trebleVal), Triple("echo", R.id.echoSeek, R.id.echoVal),
            Triple("clean", R.id.cleanSeek, R.id.cleanVal)
        )
        val names = mapOf("volume" to "Volume", "vocalCut" to "Hapus Vokal", "bass" to "Bass", "mid" to "Mid",
            "treble" to "Treble", "echo" to "Gema", "clean" to "Bersih")
        for ((name, seekId, valId) in bars) {
            val seek = findViewById<SeekBar>(seekId)
            val label = findViewById<TextView>(valId)
            seeks[name] = seek
            // EQ bands show progress minus 12, e.g. 15 shows "3 dB" and 0 shows "-12 dB"; others
            // show the raw value as a percent.
            val show = { p: Int -> label.text = "${names[name]}: " + if (isDecibel(name)) "${p - 12} dB" else "$p%" }
            // Shows the starting value before any change arrives.
            show(seek.progress)
            seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Updates on every change, including ones not made by the user.
                override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) = show(p)
                override fun onStartTrackingTouch(s: SeekBar) = Unit
                override fun onStopTrackingTouch(s: SeekBar) = Unit
            })
        }
        findViewById<View>(R.id.loginBtn).setOnClickListener { showLoginDialog() }
        findViewById<View>(R.id.vipActionBtn).setOnClickListener { showVipSubscriptionDialog("VIP") }
        refreshAccount()
    }

    private fun isDecibel(name: String) = name == "bass" || name == "mid" || name == "treble"

    /** Seek values for the page script: dB for the EQ bands, 0..1 (volume 0..2) for the rest. */
    fun getAudioParamsJson(): String {
        val json = JSONObject()
        // Same offset as the labels: bass at 9 gives -3.0. Other bars are divided by 100: volume
        // at 150 gives 1.5, vocalCut at 40 gives 0.4.
        seeks.forEach { (name, seek) -> json.put(name, if (isDecibel(name)) (seek.progress - 12).toDouble() else seek.progress / 100.0) }
        return json.toString()
    }

    private fun refreshAccount() {
        findViewById<TextView>(R.id.accountStatusTv).text = if (vipManager.hasAccountLogin()) {
            "Akun: ${vipManager.getAccountName()} • ID: ${vipManager.getAccountId()}"
        } else {
            "Belum login"
        }
        val vip = vipManager.isVip()
        findViewById<TextView>(R.id.vipStatusTitle).text = if (vip) "VIP Aktif" else "Belum VIP"
        // The expiry text appears in both branches; only the VIP branch adds the remaining days.
        findViewById<TextView>(R.id.vipStatusDesc).text = if (vip) {
            "Berlaku sampai ${vipManager.getExpiryFormatted()} (${vipManager.getRemainingDays()} hari lagi)"
        } else {
            "Status: ${vipManager.getExpiryFormatted()}"
        }
    }

    private fun showLoginDialog() {
        val input = EditText(this).apply { hint = "Nama akun"; setText(vipManager.getAccountName()) }
        AlertDialog.Builder(this).setTitle("Login Akun").setView(input)
            .setPositiveButton("Simpan") { _, _ ->
                if (vipManager.saveAccountName(input.text.toString())) refreshAccount() else toast("Nama minimal 2 huruf.")
            }
            .setNegativeButton("Batal", null).show()
    }

    /** Feature, QRIS, the name and ID to quote, and a voucher field. */
    fun showVipSubscriptionDialog(feature: String) {
        val box = vbox()
        box.addView(textView("Fitur \"$feature\" khusus VIP. Bayar lewat QRIS di bawah, lalu masukkan kode voucher."))
        box.addView(ImageView(this).apply { setImageResource(R.drawable.qris_payment); adjustViewBounds = true })
        box.addView(textView(if (vipManager.hasAccountLogin()) {
            "Sertakan saat bayar: ${vipManager.getAccountName()} • ID: ${vipManager.getAccountId()}"
        } else {
            "Isi Nama Login Akun dulu di Setelan."
        }))
        val input = EditText(this).apply { hint = "Kode voucher" }
        val message = textView("")
        box.addView(input)
        box.addView(message)
        val dialog = AlertDialog.Builder(this).setTitle("Langganan VIP").setView(box)
            .setPositiveButton("Tukar", null).setNegativeButton("Tutup", null).show()
        // The listener is replaced after show() so that tapping Tukar no longer closes the dialog,
        // letting the user read the voucher result and try again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            message.text = vipManager.redeemVoucher(input.text.toString()).message
            // Refreshes the settings sheet whatever the voucher result.
            refreshAccount()
        }
    }

    // ---- Browsing ----

    private fun loadInput(text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        webView.loadUrl(when {
            t.startsWith("http://") || t.startsWith("https://") -> t
            !t.contains(' ') && t.contains('.') -> "https://$t"
            else -> "https://m.youtube.com/results?search_query=" + URLEncoder.encode(t, "UTF-8")
        })
    }

    private fun onUrlChanged(url: String) {
        urlInput.setText(url)
        // Drops options from the previous page so Download lists only media seen on the current
        // URL.
        sniffed.clear()
        currentVideoId = if (url.contains("watch?v=")) Uri.parse(url).getQueryParameter("v") else null
        currentWatchUrl = url
    }

    /**
     * Strips the site suffix; a blank title falls back to the video id, then to "video".
     */
    private fun pageTitle() = webView.title.orEmpty().removeSuffix(" - YouTube").ifBlank { currentVideoId ?: "video" }

    private fun onPageDone() {
        // Only watch pages are added to history.
        val id = currentVideoId ?: return
        songLibrary.addHistory(id, pageTitle(), currentWatchUrl)
    }

    private fun showDownloadOptions() {
        val options = sniffed.values.toList()
        val id = currentVideoId
        if (options.isEmpty() && id == null) return toast("Belum ada media di halaman ini.")
        val title = pageTitle()
        // The karaoke item is appended last and only when id is non-null. Indexes below
        // options.size map to sniffed options, the rest to karaoke, so id!! always holds there.
        val labels = options.map { it.label } + listOfNotNull(id?.let { "Karaoke (hapus vokal)" })
        AlertDialog.Builder(this).setTitle("Unduh").setItems(labels.toTypedArray()) { _, which ->
            if (which < options.size) RequestIdmDownload(this, title, options[which])()
            else KaraokeStudioGenerationAction(this, id!!, title)()
        }.show()
    }

    /**
     * The write permission is requested only below API 29.
     */
    private fun needsStoragePermission() =
        Build.VERSION.SDK_INT < 29 && !isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Runs at once on API 29+ or when granted; else asks and runs once granted. */
    fun runWithStoragePermissionIfNeeded(block: () -> Unit) {
        // Runs the block immediately on the calling thread when no request is needed.
        if (!needsStoragePermission()) return block()
        pendingStorage = block
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_STORAGE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read; an empty array, as from an interrupted request, counts as
        // denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (requestCode == REQ_STORAGE) {
            // The pending block is cleared whether or not it ran, so a later grant cannot replay
            // it.
            if (granted) pendingStorage?.invoke() else toast("Izin penyimpanan ditolak.")
            pendingStorage = null
        } else if (requestCode == REQ_RECORD) {
            val entry = pendingRecord
            // Cleared before startRecording, which stores the entry again if the permission is
            // still missing.
            pendingRecord = null
            if (granted && entry != null) startRecording(entry) else toast("Izin mikrofon ditolak.")
        }
    }

    fun startIdmDownload(title: String, option: DownloadOption) {
        val (dialog, status, bar) = progressDialog("Mengunduh: $title")
        val notificationManager = getSystemService(NotificationManager::class.java)
        // Each download gets its own thread and notification id.
        Thread(IdmDownloadRunnable(this, title, option, status, bar, notificationManager, notificationIds.incrementAndGet(), dialog)).start()
    }

    private fun saveCurrentVideo() {
        val id = currentVideoId ?: return toast("Buka video YouTube dulu.")
        val title = pageTitle()
        val url = currentWatchUrl
        toast("Menyimpan $title...")
        // Runs the save off the UI thread; the list is redrawn on success and on failure.
        inBackground({ songLibrary.downloadStreamToOffline(id, title, url) }) { result ->
            toast(result.fold({ "Tersimpan offline: ${it.title}" }, { "Gagal menyimpan: ${it.message}" }))
            renderSongList()
        }
    }

    // ---- Library ----

    private fun setupLibrary() {
        findViewById<View>(R.id.historyBtn).setOnClickListener { historyOverlay.visibility = View.VISIBLE; renderSongList() }
        findViewById<View>(R.id.closeHistoryBtn).setOnClickListener { historyOverlay.visibility = View.GONE }
        findViewById<View>(R.id.clearHistoryBtn).setOnClickListener { songLibrary.clearHistory(); renderSongList() }
        // The index i becomes tab, so this button order must match the when in renderSongList.
        listOf(R.id.tabAllBtn, R.id.tabHistoryBtn, R.id.tabKaraokeBtn, R.id.tabSavedBtn).forEachIndexed { i, id ->
            findViewById<View>(id).setOnClickListener { tab = i; renderSongList() }
        }
        findViewById<View>(R.id.importLocalMediaBtn).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("audio/*", "video/*")), REQ_IMPORT)
        }
    }

    @Deprecated("Document picker result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Ignores other request codes, cancelled picks and results without a URI.
        if (requestCode != REQ_IMPORT || resultCode != RESULT_OK || uri == null) return
        toast("Mengimpor...")
        inBackground({ songLibrary.importLocalUri(uri) }) { result ->
            toast(result.fold({ "Diimpor: ${it.title}" }, { "Gagal impor: ${it.message}" }))
            renderSongList()
        }
    }

    /** Fills the list for the chosen tab: All, History, Karaoke, Saved. */
    fun renderSongList() {
        // The list is rebuilt from scratch on each call.
        songListContainer.removeAllViews()
        val saved = songLibrary.getSaved()
        val list = when (tab) {
            1 -> songLibrary.getHistory()
            2 -> saved.filter { it.karaokeFileName != null }
            3 -> saved
            else -> (saved + songLibrary.getHistory()).distinctBy { it.id }
        }
        if (list.isEmpty()) songListContainer.addView(textView("Belum ada lagu di sini."))
        for (item in list) {
            // A history row is swapped for its saved copy when one exists, so the offline mark and
            // buttons reflect the saved file names.
            val song = saved.find { it.id == item.id } ?: item
            val row = vbox()
            row.addView(textView(song.title + if (song.localFileName != null) " • offline" else ""))
            val buttons = LinearLayout(this)
            addButton(buttons, "Putar") { playSong(song, false) }
            addButton(buttons, "Karaoke", KaraokeModeAction(this, song))
            // Export and recording need a karaoke file, and Hapus needs a local file; rows without
            // them omit those buttons.
            if (song.karaokeFileName != null) {
                addButton(buttons, "Unduh", OpenKaraokeDownloadAction(this, song))
                addButton(buttons, "Rekam") { startRecording(song) }
            }
            if (song.localFileName != null) addButton(buttons, "Hapus", RemoveSavedSongAction(this, song))
            row.addView(buttons)
            songListContainer.addView(row)
        }
    }

    /** Offline songs play in a small local page; others open their watch URL. */
    fun playSong(entry: SongEntry, karaoke: Boolean) {
        historyOverlay.visibility = View.GONE
        // Gives null when the name is null or getOfflineFile finds nothing; otherwise the prefixed
        // URL, e.g. "My Song.mp4" gives the prefix plus "My%20Song.mp4".
        fun local(name: String?) = name?.takeIf { songLibrary.getOfflineFile(it) != null }?.let { LOCAL_MEDIA + Uri.encode(it) }
        // Without a local video the watch URL is loaded and nothing else is built.
        val video = local(entry.localFileName) ?: return webView.loadUrl(entry.watchUrl)
        // The separate karaoke audio is used only in karaoke mode and only when its file exists.
        val music = if (karaoke) local(entry.karaokeFileName) else null
        val lyrics = local(entry.lyricsFileName)?.let { "<track default kind=\"subtitles\" srclang=\"id\" label=\"Lirik\" src=\"$it\">" } ?: ""
        // With karaoke audio the video is muted, and the audio element copies the video's play,
        // pause and seek position so the two stay aligned.
        val sync = music?.let {
            "<audio id=\"a\" src=\"$it\"></audio><script>var v=document.getElementById('v'),a=document.getElementById('a');" +
                "v.onplay=function(){a.currentTime=v.currentTime;a.play()};v.onpause=function(){a.pause()};" +
                "v.onseeked=function(){a.currentTime=v.currentTime}</script>"
        } ?: ""
        val html = "<html><body style=\"margin:0;background:#000\"><video id=\"v\" controls autoplay playsinline " +
            "style=\"width:100%\"${if (music != null) " muted" else ""} src=\"$video\">$lyrics</video>$sync</body></html>"
        // The base URL shares the LOCAL_MEDIA host, so the page and its media URLs have the same
        // origin.
        webView.loadDataWithBaseURL("https://local.karaokelive/", html, "text/html", "utf-8", null)
    }

    // ---- Karaoke generation and export ----

    fun startKaraokeStudioGeneration(
        videoId: String,
        title: String,
        watchUrl: String,
        playAfterReady: Boolean,
        onReady: ((SongEntry) -> Unit)? = null
    ) {
        val stage = textView("")
        val message = textView("")
        val bar = progressBar()
        val percent = textView("")
        val detail = textView("")
        // These three views are handed to the progress callback by position, so their order must
        // stay the same.
        val steps = listOf("1. Simpan video asli ke folder aplikasi", "2. Hilangkan vokal penyanyi", "3. Membuat teks lirik bawah")
            .map { textView("• $it") }
        val box = vbox()
        (listOf(stage, message, bar, percent, detail) + steps).forEach { box.addView(it) }
        val dialog = AlertDialog.Builder(this).setTitle("Studio Karaoke: $title").setView(box).setCancelable(false)
            .setNegativeButton("Tutup", null).show()
        // Each post hands a snapshot to the UI thread, e.g. pct 50 gives progress 0.5 and label
        // "50%".
        fun post(st: String, msg: String, det: String, pct: Int) = runOnUiThread(GenerationProgressRunnable(
            this, videoId, title, watchUrl, st, msg, det, pct / 100f, pct,
            stage, message, bar, percent, detail, dialog, playAfterReady, onReady
        ))
        post("Memproses", "Membuat karaoke: $title", "Menyiapkan...", 0)
        Thread {
            try {
                // Blocks the worker until the karaoke is prepared; progress arrives only through
                // the callback.
                songLibrary.prepareFullKaraoke(videoId, title, watchUrl,
                    KaraokeGenerationProgressCallback(this, detail, steps[0], bar, steps[1], steps[2]))
                post(STAGE_DONE, "Karaoke siap dinyanyikan!", "", 100)
            } catch (e: Exception) {
                // Only Exception subclasses are caught. The exception's class name becomes the
                // detail line, and the error stage makes the dialog cancelable.
                post(STAGE_ERROR, "Gagal membuat karaoke: ${e.message}", e.javaClass.simpleName, 0)
            }
        }.start()
    }

    fun openKaraokeDownloadDialog(entry: SongEntry) {
        // Below API 29 without the grant, the permission-requesting variants are used; both lists
        // must follow the label order MP4, M4A, WAV.
        val actions: List<() -> Unit> = if (needsStoragePermission()) {
            listOf(RequestVideoExport(this, entry), RequestAudioM4aExport(this, entry), RequestAudioWavExport(this, entry))
        } else {
            listOf(ExportKaraokeVideo(this, entry), ExportKaraokeAudioM4a(this, entry), ExportKaraokeAudioWav(this, entry))
        }
        AlertDialog.Builder(this).setTitle("Unduh Karaoke: ${entry.title}")
            .setItems(arrayOf("Video MP4", "Audio M4A", "Audio WAV")) { _, which -> actions[which]() }
            .setNegativeButton("Tutup", null).show()
    }

    fun startKaraokeExportDownload(entry: SongEntry, format: KaraokeExportFormat) {
        // The format's extension is upper-cased for the title, e.g. "MP4".
        val (dialog, status, bar) = progressDialog("Ekspor Karaoke (${format.ext.uppercase()})")
        val notificationManager = getSystemService(NotificationManager::class.java)
        val id = notificationIds.incrementAndGet()
        val callback = KaraokeExportProgressCallback(this, status, bar, entry, notificationManager, id)
        Thread {
            try {
                songLibrary.exportKaraoke(entry, format, callback)
            } catch (e: Exception) {
                // A failure goes through the same callback with 0 and the message, so the status
                // holds the failure text when the finish step runs.
                callback(0, "Gagal: ${e.message}")
            }
            // Runs after success or failure; the finish step decides from the file on disk.
            runOnUiThread(KaraokeExportFinishRunnable(this, entry, format, status, bar, notificationManager, id, dialog))
        }.start()
    }

    // ---- Recording ----

    private fun startRecording(entry: SongEntry) {
        // Without the microphone grant the entry is parked and recording resumes from
        // onRequestPermissionsResult.
        if (!isGranted(Manifest.permission.RECORD_AUDIO)) {
            pendingRecord = entry
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_RECORD)
            return
        }
        // Recording needs an existing karaoke file; a missing name or file gives a toast instead.
        val karaoke = entry.karaokeFileName?.let(songLibrary::getOfflineFile) ?: return toast("Karaoke belum dibuat.")
        val status = textView("Bersiap merekam...")
        // Set before the worker starts, so the loop's first check passes; Stop clears it.
        recording = true
        val dialog = AlertDialog.Builder(this).setTitle("Rekam: ${entry.title}").setView(vbox().apply { addView(status) })
            .setCancelable(false).setPositiveButton("Stop") { _, _ -> recording = false }.show()
        val onStatus = KaraokeRecordingStatusCallback(this, status)
        inBackground({ recordKaraoke(entry, karaoke, onStatus) }) { result ->
            dialog.dismiss()
            // On success the result dialog opens; on failure a toast shows the message.
            result.fold(::showRecordingResult) { toast("Gagal merekam: ${it.message}") }
        }
    }

    /** Mic (mono, 16-bit) mixed with the karaoke at the same position, until Stop or the song ends. */
    @SuppressLint("MissingPermission")
    private fun recordKaraoke(entry: SongEntry, karaokeFile: File, onStatus: (String) -> Unit): RecordedKaraokeResult {
        val music = SongLibrary.readWav(karaokeFile)
        // The mic records at the music's rate so that mic sample i lines up with music frame i.
        val rate = music.rate
        // The minimum size is in bytes and raised to at least 4096; the short buffer holds half as
        // many 16-bit samples.
        val bufSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(4096)
        val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
        val buf = ShortArray(bufSize / 2)
        // One mono slot per music frame: stereo data of 88200 samples gives 44100 slots, one
        // second at 44100 Hz.
        val mixed = ShortArray(music.data.size / music.channels)
        var pos = 0
        recorder.startRecording()
        try {
            while (recording && pos < mixed.size) {
                // Reads no more than the slots left, so pos never passes the end of the song.
                val n = recorder.read(buf, 0, minOf(buf.size, mixed.size - pos))
                // A negative count is an AudioRecord error code and stops the recording through
                // the finally block.
                if (n < 0) throw IllegalStateException("Mikrofon error $n")
                for (i in 0 until n) {
                    // Mixes in only the first channel of each music frame, adding the mic sample
                    // and clamping to 16 bits, e.g. 30000 + 5000 becomes 32767.
                    mixed[pos + i] = (buf[i] + music.data[(pos + i) * music.channels]).coerceIn(-32768, 32767).toShort()
                }
                // Reports once per whole second crossed: at 44100 Hz, pos 44000 plus n 200 reaches
                // 1 second, so "1 detik" is posted.
                if ((pos + n) / rate > pos / rate) onStatus("Merekam... ${(pos + n) / rate} detik")
                pos += n
            }
        } finally {
            // Runs on errors too, so the flag is cleared and the recorder released.
            recording = false
            recorder.stop()
            recorder.release()
        }
        // The millisecond timestamp keeps repeated recordings of one song from sharing a name.
        val name = "${SongLibrary.safeName(entry.title)}_rekaman_${System.currentTimeMillis()}.wav"
        val saved = File(SongLibrary.publicDir(), name)
        // Only the pos samples actually recorded are written, as mono at the music's rate.
        SongLibrary.writeWav(saved, mixed.copyOf(pos), 1, rate)
        // Any FileProvider failure gives a null URI, which hides the share button.
        val shareUri = runCatching { FileProvider.getUriForFile(this, "$packageName.files", saved) }.getOrNull()
        // The duration is whole seconds by integer division, e.g. 100000 samples at 44100 Hz gives
        // 2.
        return RecordedKaraokeResult(name, "Download/KaraokeLive/$name", shareUri, "audio/wav", pos / rate)
    }

    private fun showRecordingResult(result: RecordedKaraokeResult) {
        val builder = AlertDialog.Builder(this).setTitle("Rekaman tersimpan")
            .setMessage("${result.fileName}\n${result.savedPathText}\nDurasi: ${result.durationSec} detik")
            .setNegativeButton("Tutup", null)
        // The share button is added only when a share URI exists.
        result.shareUri?.let { uri ->
            builder.setPositiveButton("Bagikan") { _, _ ->
                val send = Intent(Intent.ACTION_SEND).setType(result.mimeType).putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(send, "Bagikan rekaman"))
            }
        }
        builder.show()
    }
}
