package com.syrivia.tube

// File extension and MIME type of each karaoke export.
enum class KaraokeExportFormat(val ext: String, val mime: String) {
    VIDEO_MP4("mp4", "video/mp4"),
    AUDIO_M4A("m4a", "audio/mp4"),
    AUDIO_WAV("wav", "audio/wav")
}
