/*
 * Lists a video's embedded subtitle tracks and converts one of them to WebVTT text. Android's
 * MediaExtractor is tried first, and MatroskaSubs is used when the extractor finds no subtitle
 * track or yields no cue. Extraction collects the selected track's samples as TimedSample values
 * with their timestamps. samplesToWebVtt first tries to parse all samples joined together as one
 * VTT, ASS or SRT document through SubtitleText. If that fails, it builds one cue per sample from
 * the sample times. cueCount, which counts "-->" arrows, decides success at both stages, and each
 * MediaExtractor is released in a finally block.
 */
package com.belsavo.server

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * 用 [MediaExtractor] 列出内置字幕轨、取出字幕样本转 WebVTT。
 * 无结果或提取失败时回退到 [MatroskaSubs]。
 */
object EmbeddedSubs {

    fun list(video: File): JSONArray {
        val fromEx = listViaExtractor(video)
        // An empty array means either no subtitle track or an extractor exception, and both cases
        // go to the Matroska listing.
        if (fromEx.length() > 0) return fromEx
        return MatroskaSubs.list(video)
    }

    fun toWebVtt(video: File, streamIndex: Int): String {
        // An exception, blank text or text without any "-->" all count as failure and fall through
        // to the Matroska path.
        runCatching { extractViaExtractor(video, streamIndex) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() && cueCount(it) > 0 }
            ?.let { return it }

        val mkv = MatroskaSubs.toWebVtt(video, streamIndex)
        // If the fallback also has no cue, this throws IllegalArgumentException to the caller.
        require(cueCount(mkv) > 0) { "字幕内容为空或时间轴无法解析" }
        return mkv
    }

    private fun listViaExtractor(video: File): JSONArray {
        val arr = JSONArray()
        val ex = MediaExtractor()
        try {
            ex.setDataSource(video.absolutePath)
            for (i in 0 until ex.trackCount) {
                val fmt = ex.getTrackFormat(i)
                // Tracks without a MIME are skipped, but "stream" stays the extractor track index
                // i, so listed indices can have gaps.
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                if (!isSubtitleMime(mime)) continue
                val lang = runCatching {
                    if (fmt.containsKey(MediaFormat.KEY_LANGUAGE)) fmt.getString(MediaFormat.KEY_LANGUAGE) else null
                }.getOrNull().orEmpty()
                // For example, "application/x-subrip" with language "eng" gives the label "内置 ·
                // eng · x-subrip", and a blank language is filtered out.
                val codec = mime.substringAfterLast('/').ifBlank { mime }
                val label = listOf("内置", lang, codec).filter { it.isNotBlank() }.joinToString(" · ")
                arr.put(JSONObject().put("stream", i).put("label", label).put("format", mime))
            }
        } catch (_: Exception) {
            // Any failure throws away tracks already collected, so list() falls back as if none
            // existed.
            return JSONArray()
        } finally {
            try { ex.release() } catch (_: Exception) {}
        }
        return arr
    }

    private fun extractViaExtractor(video: File, streamIndex: Int): String {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(video.absolutePath)
            // These require failures throw IllegalArgumentException, which toWebVtt's runCatching
            // turns into the fallback.
            require(streamIndex in 0 until ex.trackCount) { "字幕轨不存在" }
            val fmt = ex.getTrackFormat(streamIndex)
            val mime = fmt.getString(MediaFormat.KEY_MIME).orEmpty()
            require(isSubtitleMime(mime)) { "不是字幕轨" }

            ex.selectTrack(streamIndex)
            // "vtt" is tested before "ass"/"ssa", and any other subtitle MIME is treated as
            // SRT-like plain text.
            val kind = when {
                mime.contains("vtt", ignoreCase = true) -> SampleKind.VTT
                mime.contains("ass", ignoreCase = true) || mime.contains("ssa", ignoreCase = true) -> SampleKind.ASS
                else -> SampleKind.SRT
            }

            val samples = ArrayList<TimedSample>()
            // The budget is 8 MiB of sample bytes and the read buffer is 256 KiB. The budget is
            // checked only after a sample is stored, so the sample that crosses the limit is still
            // kept.
            var budget = 8 shl 20
            val buf = ByteBuffer.allocate(256 shl 10)
            while (true) {
                buf.clear()
                val size = ex.readSampleData(buf, 0)
                if (size < 0) break
                val data = ByteArray(size)
                buf.get(data, 0, size)
                // A negative sample time is clamped to 0 so the cue start is never negative.
                samples.add(TimedSample(ex.sampleTime.coerceAtLeast(0L), data))
                budget -= size
                if (!ex.advance()) break
                if (budget < 0) break
            }
            return samplesToWebVtt(samples, kind)
        } finally {
            try { ex.release() } catch (_: Exception) {}
        }
    }

    enum class SampleKind { ASS, SRT, VTT }

    /**
     * durUs of -1 means the duration is unknown. extractViaExtractor never passes it, so those
     * cues end at the next sample's time.
     */
    data class TimedSample(val timeUs: Long, val bytes: ByteArray, val durUs: Long = -1L)

    internal fun samplesToWebVtt(samples: List<TimedSample>, kind: SampleKind): String {
        /**
         * A header-only document has no "-->", so cueCount reports 0 for it and callers treat it
         * as empty.
         */
        if (samples.isEmpty()) return "WEBVTT\n\n"
        /**
         * All payloads are joined first because a track may carry a complete subtitle document
         * split across samples.
         */
        val whole = SubtitleBytes.decode(concat(samples.map { it.bytes }))
        if (kind == SampleKind.VTT && whole.trimStart().startsWith("WEBVTT")) {
            return SubtitleText.toWebVtt(whole, "vtt")
        }
        if (kind == SampleKind.ASS &&
            whole.lineSequence().any { it.startsWith("Dialogue:", ignoreCase = true) }
        ) {
            val vtt = SubtitleText.toWebVtt(whole, "ass")
            if (cueCount(vtt) > 0) return vtt
        }
        /**
         * SRT parsing is tried only when a timestamp-like pattern appears, such as "00:01:02,5". A
         * parse with no cues drops to the per-sample loop.
         */
        if (kind == SampleKind.SRT && whole.contains(Regex("\\d{2}:\\d{2}:\\d{2}[,.]\\d"))) {
            val vtt = SubtitleText.toWebVtt(whole, "srt")
            if (cueCount(vtt) > 0) return vtt
        }
        val sb = StringBuilder("WEBVTT\n\n")
        for (i in samples.indices) {
            val start = samples[i].timeUs / 1_000_000.0
            // A cue with a duration ends after it. Otherwise it ends where the next sample
            // starts, and the last one gets 3 s: samples at 1.0 s and 4.5 s give cues 1.0–4.5 and
            // 4.5–7.5.
            val end = if (samples[i].durUs > 0) {
                start + samples[i].durUs / 1_000_000.0
            } else if (i + 1 < samples.size) {
                samples[i + 1].timeUs / 1_000_000.0
            } else {
                start + 3.0
            }
            // Cues of 20 ms or less are skipped, for example two samples 10 ms apart.
            if (end <= start + 0.02) continue
            val body = packetText(samples[i].bytes, kind).trim()
            if (body.isEmpty()) continue
            sb.append(formatVttTime(start)).append(" --> ").append(formatVttTime(end)).append('\n')
            sb.append(body).append("\n\n")
        }
        return sb.toString()
    }

    private fun packetText(bytes: ByteArray, kind: SampleKind): String {
        val raw = SubtitleBytes.decode(bytes)
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .trim()
        // Packets that are empty after trimming produce no cue, because the caller skips an empty
        // body.
        if (raw.isEmpty()) return ""
        return when (kind) {
            SampleKind.ASS -> SubtitleText.matroskaAssPacketText(raw)
            // For SRT/VTT payloads, digit-only index lines and timing lines are removed, so only
            // the cue text is kept.
            SampleKind.SRT, SampleKind.VTT ->
                raw.lineSequence()
                    .filterNot { it.trim().matches(Regex("\\d+")) }
                    .filterNot { it.contains("-->") }
                    .joinToString("\n")
                    .trim()
        }
    }

    /** VTT 时间戳格式 HH:MM:SS.mmm。 */
    internal fun formatVttTime(sec: Double): String {
        // Milliseconds are truncated, not rounded. For example, 3725.5 s gives 3725500 ms, which
        // formats as 01:02:05.500. Hours are not wrapped.
        val ms = (sec * 1000.0).toLong().coerceAtLeast(0)
        val h = ms / 3_600_000
        val m = (ms % 3_600_000) / 60_000
        val s = (ms % 60_000) / 1000
        val frac = ms % 1000
        return "%02d:%02d:%02d.%03d".format(h, m, s, frac)
    }

    /**
     * This counts every "-->" in the text, including any inside cue text, not parsed cues.
     */
    internal fun cueCount(vtt: String): Int =
        Regex("-->").findAll(vtt).count()

    private fun isSubtitleMime(mime: String): Boolean {
        val m = mime.lowercase()
        // This is a broad substring test: any "text/" type, or a MIME containing "subrip", "vtt",
        // "ass", "ssa" or "subtitle", counts as a subtitle.
        if (m.startsWith("text/")) return true
        return m.contains("subrip") || m.contains("vtt") || m.contains("ass") ||
            m.contains("ssa") || m.contains("subtitle")
    }

    /**
     * The output size is the sum of part sizes, and parts are copied in list order.
     */
    private fun concat(parts: List<ByteArray>): ByteArray {
        val total = parts.sumOf { it.size }
        val out = ByteArray(total)
        var o = 0
        for (p in parts) {
            System.arraycopy(p, 0, out, o, p.size)
            o += p.size
        }
        return out
    }
}
