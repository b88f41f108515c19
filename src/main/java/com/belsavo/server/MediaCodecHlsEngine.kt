/*
 * Probes a local media file and describes it as JSON. MediaExtractor supplies the per-track
 * formats through readTracks, and MediaMetadataRetriever supplies the duration. ffprobe, reached
 * through FfmpegHlsEngine, fills in whichever of duration, video or audio is still missing.
 * probeMedia keeps the first video track and every audio track, then returns duration, container,
 * video (or JSON null) and the audio array. lastError is shared state: each failure path of
 * probeMedia sets it and success clears it, so callers read it right after a null result.
 */
package com.belsavo.server

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the duration in seconds, or 0.0 when the metadata key is absent, non-numeric or not
 * positive, or when any step throws; for example, 90500 ms gives 90.5.
 */
internal fun probeDurationSec(input: File): Double {
    return try {
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(input.absolutePath)
            val d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
            if (d != null && d > 0L) d / 1000.0 else 0.0
        } finally {
            // Release errors are swallowed so that a failing release cannot turn an already
            // computed duration into the outer 0.0 fallback.
            try {
                r.release()
            } catch (_: Exception) {
            }
        }
    } catch (_: Throwable) {
        0.0
    }
}

/**
 * 媒体探测：用 MediaExtractor 读轨道信息，读不到的部分由 ffprobe 补齐。
 */
object MediaCodecHlsEngine {

    @Volatile var lastError: String? = null
        private set

    /**
     * 时长、容器、视频（mime、family、宽高、帧率）与音轨列表；无法识别时返回 null 并设置 lastError。
     */
    fun probeMedia(context: Context, input: File): JSONObject? {
        if (!input.isFile) {
            lastError = "文件不存在: ${input.name}"
            return null
        }
        var video: JSONObject? = null
        val audio = JSONArray()
        readTracks(input) { index, fmt, mime ->
            if (mime.startsWith("video/")) {
                // Only the first video track is described and later ones are ignored, while every
                // audio track is appended.
                if (video == null) {
                    video = videoJson(
                        mime,
                        fmt.intOf(MediaFormat.KEY_WIDTH, 0),
                        fmt.intOf(MediaFormat.KEY_HEIGHT, 0),
                        fmt.intOf(MediaFormat.KEY_FRAME_RATE, 0).toDouble(),
                    )
                }
            } else {
                audio.put(audioJson(index, fmt, mime))
            }
        }
        var duration = probeDurationSec(input)
        // MediaExtractor 读不到的部分（时长、视频或音频）由 ffprobe 补齐
        if (duration <= 0.0 || video == null || audio.length() == 0) {
            // A null ffprobe result skips all three fills and keeps what MediaExtractor found.
            FfmpegHlsEngine.applyFfprobe(context, input, audioTrackChosen = false)?.let { info ->
                if (duration <= 0.0) duration = info.durationSec
                // A blank videoFamily from ffprobe is treated as no usable video stream.
                if (video == null && info.videoFamily.isNotBlank()) {
                    video = videoJson(info.videoMime, info.width, info.height, info.fps)
                        .put("family", info.videoFamily)
                }
                if (audio.length() == 0 && info.audioChannels > 0) {
                    // ffprobe 的音轨没有 MediaExtractor 序号：-1 即默认音轨
                    audio.put(
                        JSONObject()
                            .put("index", -1)
                            .put("mime", info.audioMime)
                            .put("family", info.audioFamily)
                            .put("channels", info.audioChannels)
                            .put("sampleRate", info.sampleRate)
                            .put("language", ""),
                    )
                }
            }
        }
        // A file that has a duration but no recognized video or audio track is still rejected.
        if (video == null && audio.length() == 0) {
            lastError = "无法识别的媒体文件: ${input.name}"
            return null
        }
        // Cleared on success so that a message from an earlier failed probe does not outlive a
        // later good one.
        lastError = null
        return JSONObject()
            .put("duration", duration)
            .put("container", input.extension.lowercase(Locale.US))
            .put("video", video ?: JSONObject.NULL)
            .put("audio", audio)
    }

    /** 音轨列表；index 为 MediaExtractor 轨道序号，即 ensureHls 的 audioTrack。 */
    fun listAudioTracks(input: File): JSONArray {
        val arr = JSONArray()
        readTracks(input) { index, fmt, mime ->
            if (mime.startsWith("audio/")) arr.put(audioJson(index, fmt, mime))
        }
        return arr
    }

    /**
     * Calls onTrack with the extractor index for each track whose lowercased MIME starts with
     * video/ or audio/, and skips tracks without a MIME. runCatching swallows any failure, so
     * callbacks already made stand and callers simply see fewer or no tracks.
     */
    private fun readTracks(input: File, onTrack: (Int, MediaFormat, String) -> Unit) {
        runCatching {
            val ex = MediaExtractor()
            try {
                ex.setDataSource(input.absolutePath)
                for (i in 0 until ex.trackCount) {
                    val fmt = ex.getTrackFormat(i)
                    val mime = fmt.getString(MediaFormat.KEY_MIME)?.lowercase(Locale.US) ?: continue
                    if (mime.startsWith("video/") || mime.startsWith("audio/")) onTrack(i, fmt, mime)
                }
            } finally {
                try {
                    ex.release()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * family is an empty string when ClientCaps gives no mapping for the MIME.
     */
    private fun videoJson(mime: String, width: Int, height: Int, fps: Double): JSONObject =
        JSONObject()
            .put("mime", mime)
            .put("family", ClientCaps.videoFamilyFromMime(mime).orEmpty())
            .put("width", width)
            .put("height", height)
            .put("fps", fps)

    /**
     * A missing channel count or sample rate falls back to the 0 passed to intOf, and a missing
     * language becomes an empty string.
     */
    private fun audioJson(index: Int, fmt: MediaFormat, mime: String): JSONObject =
        JSONObject()
            .put("index", index)
            .put("mime", mime)
            .put("family", ClientCaps.audioFamilyFromMime(mime).orEmpty())
            .put("channels", fmt.intOf(MediaFormat.KEY_CHANNEL_COUNT, 0))
            .put("sampleRate", fmt.intOf(MediaFormat.KEY_SAMPLE_RATE, 0))
            .put("language", if (fmt.containsKey(MediaFormat.KEY_LANGUAGE)) fmt.getString(MediaFormat.KEY_LANGUAGE).orEmpty() else "")
}
