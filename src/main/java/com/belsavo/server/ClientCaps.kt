/*
 * Turns a client's declared capabilities, a semicolon-separated list of key=value entries, into
 * lowercase sets of video codec, audio codec and container names plus an HLS flag. When no usable
 * list is given, it falls back to an avc/aac/mp4-family profile. The normalize functions fold
 * aliases into one family name so that stored sets and the lowercasing supports checks agree. The
 * MIME helpers map a MIME or codec string onto those same family names.
 */
package com.belsavo.server

import java.util.Locale

data class ClientCaps(
    val video: Set<String>,
    val audio: Set<String>,
    val container: Set<String>,
    val hls: Boolean
) {
    fun supportsVideo(family: String): Boolean = video.contains(family.lowercase(Locale.US))

    fun supportsAudio(family: String): Boolean = audio.contains(family.lowercase(Locale.US))

    fun supportsContainer(ext: String): Boolean {
        val e = ext.lowercase(Locale.US)
        // m4v is served as mp4, so an mp4-capable client accepts it too
        return container.contains(e) || (e == "m4v" && container.contains("mp4"))
    }

    companion object {
        fun conservative(): ClientCaps = ClientCaps(
            video = setOf("avc"),
            audio = setOf("aac"),
            container = setOf("mp4", "m4v", "mov"),
            hls = true
        )

        /**
         * For example, "v=h264,HEVC;hls=0" yields video {avc, hevc}, default audio and containers,
         * and hls false; null or blank input returns conservative().
         */
        fun parse(raw: String?): ClientCaps {
            if (raw.isNullOrBlank()) return conservative()
            var video = emptySet<String>()
            var audio = emptySet<String>()
            var container = emptySet<String>()
            var hls = true
            raw.split(';').forEach { part ->
                val eq = part.indexOf('=')
                // Entries without '=' or with an empty key (eq == 0) are skipped.
                if (eq <= 0) return@forEach
                val key = part.substring(0, eq).trim().lowercase(Locale.US)
                val value = part.substring(eq + 1).trim().lowercase(Locale.US)
                val items = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
                // Unknown keys are ignored, and a repeated key replaces the earlier set rather
                // than adding to it.
                when (key) {
                    "v", "video" -> video = items.map { normalizeVideo(it) }.toSet()
                    "a", "audio" -> audio = items.map { normalizeAudio(it) }.toSet()
                    "c", "container", "containers" -> container = items.map { normalizeContainer(it) }.toSet()
                    "hls" -> hls = value == "1" || value == "true" || value == "yes"
                }
            }
            // An hls entry on its own also lands here, so its value is dropped and hls comes back
            // true.
            if (video.isEmpty() && audio.isEmpty() && container.isEmpty()) return conservative()
            return ClientCaps(
                video = if (video.isEmpty()) setOf("avc") else video,
                audio = if (audio.isEmpty()) setOf("aac") else audio,
                container = if (container.isEmpty()) setOf("mp4", "m4v", "mov") else container,
                hls = hls
            )
        }

        fun normalizeVideo(s: String): String = when (s) {
            "h264", "h.264", "avc1", "avc3" -> "avc"
            "h265", "h.265", "hevc", "hev1", "hvc1" -> "hevc"
            "vp9", "vp09" -> "vp9"
            "vp8" -> "vp8"
            "av1", "av01" -> "av1"
            else -> s
        }

        fun normalizeAudio(s: String): String = when (s) {
            "aac", "aac-lc", "aac_lc", "mp4a", "mp4a.40.2" -> "aac"
            "mp3", "mpeg" -> "mp3"
            "ac3", "eac3", "ec-3" -> "ac3"
            "opus" -> "opus"
            "vorbis" -> "vorbis"
            else -> s
        }

        /**
         * Because m4v becomes mp4 here, parsed sets hold mp4, which supportsContainer still
         * matches for m4v requests.
         */
        fun normalizeContainer(s: String): String = when (s) {
            "mpegts", "m2ts" -> "ts"
            "m4a", "m4v" -> "mp4"
            else -> s
        }

        fun videoFamilyFromMime(mime: String): String? {
            val m = mime.lowercase(Locale.US)
            return when {
                // The first matching branch wins and tests are substrings, so "video/mp4v-es"
                // reaches mpeg4, while "video/h264" needs its exact match.
                m.contains("avc") || m == "video/h264" -> "avc"
                m.contains("hevc") || m.contains("h265") || m == "video/h265" -> "hevc"
                m.contains("vp9") -> "vp9"
                m.contains("vp8") -> "vp8"
                m.contains("av01") || m.contains("av1") -> "av1"
                m.contains("mpeg4") || m.contains("mp4v") -> "mpeg4"
                else -> null
            }
        }

        fun audioFamilyFromMime(mime: String): String? {
            val m = mime.lowercase(Locale.US)
            return when {
                // mp4a and aac are tested before mpeg, so "audio/mp4a-latm" gives aac, while
                // "audio/mpeg" gives mp3.
                m.contains("mp4a") || m.contains("aac") -> "aac"
                m.contains("mpeg") || m.contains("mp3") -> "mp3"
                m.contains("opus") -> "opus"
                m.contains("vorbis") -> "vorbis"
                m.contains("ac3") || m.contains("eac3") -> "ac3"
                else -> null
            }
        }
    }
}
