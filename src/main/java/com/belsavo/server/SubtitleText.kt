/*
 * Text helpers for subtitles: deciding whether a subtitle file name belongs to a video, converting
 * SRT, ASS/SSA and VTT text to WebVTT, and pulling display text out of Matroska ASS packets. The
 * ASS converter and the packet parser share cleanAssCueText, which removes override blocks and
 * turns ASS escape codes into newlines or spaces.
 */
package com.belsavo.server

/** 字幕与视频名匹配、格式转换、MKV ASS 事件解析 */
object SubtitleText {

    /** 视频与字幕名匹配：完全相同、一方为另一方加分隔符的前缀扩写，或足够长的公共前缀 */
    fun matches(videoStem: String, subStem: String): Boolean {
        val v = videoStem.trim()
        val s = subStem.trim()
        if (v.isEmpty() || s.isEmpty()) return false
        if (s.equals(v, ignoreCase = true)) return true
        // 字幕名为「视频名 + 分隔符 + 后缀」
        if (s.length > v.length + 1 &&
            s.startsWith(v, ignoreCase = true) &&
            s[v.length] in charArrayOf(' ', '_', '-', '.')
        ) {
            return true
        }
        // The reverse case also needs the subtitle name to cover 60% of the video name; "Show"
        // against "Show.Extended" is 4/13, so this check fails.
        if (v.length > s.length + 1 &&
            v.startsWith(s, ignoreCase = true) &&
            v[s.length] in charArrayOf(' ', '_', '-', '.') &&
            s.length.toDouble() / v.length >= 0.6
        ) {
            return true
        }
        val prefix = commonPrefixLength(v, s)
        val minLen = minOf(v.length, s.length)
        if (minLen <= 0) return false
        // The fallback needs at least 8 shared leading characters and 60% of the shorter name;
        // "Movie.2020.1080p" (16) and "Movie.2020.chs" (14) share 11, and 11/14 ≈ 0.79, so they
        // match.
        if (prefix < 8) return false
        val ratio = prefix.toDouble() / minLen
        return ratio >= 0.6
    }

    private fun commonPrefixLength(a: String, b: String): Int {
        val n = minOf(a.length, b.length)
        var i = 0
        while (i < n && a[i].equals(b[i], ignoreCase = true)) i++
        return i
    }

    fun toWebVtt(text: String, ext: String): String {
        // A BOM is stripped and CRLF and CR are turned into LF before any format-specific parsing.
        val clean = text.removePrefix("\uFEFF").replace("\r\n", "\n").replace("\r", "\n")
        // ext is matched case-sensitively and without a dot; any other value, upper-case included,
        // goes to SRT conversion.
        return when (ext) {
            "vtt" -> if (clean.trimStart().startsWith("WEBVTT")) clean else "WEBVTT\n\n$clean"
            "ass", "ssa" -> assToVtt(clean)
            else -> srtToVtt(clean)
        }
    }

    /** 从 MKV ASS 包中取出可显示台词，剥离覆盖标签 */
    fun matroskaAssPacketText(raw: String): String {
        var line = raw.trim()
        if (line.isEmpty()) return ""
        if (line.startsWith("Dialogue:", ignoreCase = true)) {
            line = line.substringAfter(':').trim()
            // ASS Dialogue events have nine comma-separated fields before the text, and limit 10
            // keeps any commas inside the text in the last part.
            val parts = line.split(",", limit = 10)
            if (parts.size >= 10) return cleanAssCueText(parts[9])
        }
        // Matroska ASS packets carry the event without the Dialogue prefix and with nine fields
        // ending in the text, so the ninth part is taken; a line with fewer commas is used whole.
        val parts9 = line.split(",", limit = 9)
        val body = if (parts9.size >= 9) {
            parts9[8]
        } else {
            val parts10 = line.split(",", limit = 10)
            if (parts10.size >= 10) parts10[9] else line
        }
        return cleanAssCueText(body)
    }

    private fun cleanAssCueText(cue: String): String =
        stripAssOverrideBlocks(cue)
            .replace("\\N", "\n", ignoreCase = true)
            .replace("\\n", "\n", ignoreCase = true)
            .replace("\\h", " ", ignoreCase = true)
            .trim()

    /** 去掉 ASS/SSA 覆盖标签 {...}（含多段） */
    internal fun stripAssOverrideBlocks(cue: String): String {
        // The input is returned unchanged when it has no opening brace.
        if (cue.isEmpty() || cue.indexOf('{') < 0) return cue
        val out = StringBuilder(cue.length)
        var i = 0
        while (i < cue.length) {
            val ch = cue[i]
            if (ch == '{') {
                val end = cue.indexOf('}', i + 1)
                // An unclosed brace is kept with the rest of the text, so "a{b" stays "a{b", while
                // "{x}hi{y}" becomes "hi".
                if (end < 0) {
                    out.append(cue.substring(i))
                    break
                }
                i = end + 1
                continue
            }
            out.append(ch)
            i++
        }
        return out.toString()
    }

    private fun srtToVtt(text: String): String {
        // The SRT comma before milliseconds becomes a dot, so 00:01:02,500 turns into
        // 00:01:02.500.
        val withMs = Regex("(\\d{2}:\\d{2}:\\d{2}),(\\d{3})").replace(text, "$1.$2")
        if (withMs.trimStart().startsWith("WEBVTT")) return withMs
        val lines = withMs.lines()
        val body = buildList {
            for (line in lines) {
                val t = line.trim()
                // Lines made only of digits are dropped as SRT cue counters; a subtitle line that
                // is just a number is dropped too.
                if (t.matches(Regex("\\d+"))) continue
                add(line)
            }
        }
        return "WEBVTT\n\n" + body.joinToString("\n")
    }

    private fun assToVtt(text: String): String {
        val sb = StringBuilder("WEBVTT\n\n")
        for (line in text.lineSequence()) {
            // Only Dialogue lines are kept; headers, styles and other event types are dropped.
            if (!line.startsWith("Dialogue:", ignoreCase = true)) continue
            val parts = line.substringAfter(':').trim().split(",", limit = 10)
            if (parts.size < 10) continue
            val start = assTime(parts[1])
            val end = assTime(parts[2])
            val body = cleanAssCueText(parts[9])
            // Events without a parseable start, end or visible text are skipped.
            if (start.isEmpty() || end.isEmpty() || body.isEmpty()) continue
            sb.append(start).append(" --> ").append(end).append('\n')
            sb.append(body).append("\n\n")
        }
        return sb.toString()
    }

    private fun assTime(raw: String): String {
        // ASS times such as 0:01:02.5 are padded to VTT form, with two-digit hours and a fraction
        // right-padded to milliseconds, giving 00:01:02.500.
        val m = Regex("(\\d+):(\\d{2}):(\\d{2})\\.(\\d{1,3})").find(raw.trim()) ?: return ""
        val h = m.groupValues[1].padStart(2, '0')
        val min = m.groupValues[2]
        val s = m.groupValues[3]
        val ms = m.groupValues[4].padEnd(3, '0').take(3)
        return "$h:$min:$s.$ms"
    }
}
