/*
 * Reads a Matroska file through RandomAccessFile, lists its text subtitle tracks and turns one of
 * them into WebVTT. open() checks the EBML header and walks the start of the Segment for the
 * positions of SeekHead, Info, Tracks and the first Cluster, then reads TimecodeScale and keeps
 * only text subtitle tracks in a Ctx. list() reports those tracks as JSON, while toWebVtt() picks
 * one by stream index and drives scanClusters, whose per-block callback collects timed samples for
 * EmbeddedSubs.samplesToWebVtt. Positions are absolute file offsets, and callers seek before each
 * readElement because the EBML readers parse from the current file pointer.
 */
package com.belsavo.server

import java.io.File
import java.io.RandomAccessFile
import org.json.JSONArray
import org.json.JSONObject

/**
 * 纯 Java 的 Matroska 解析：列出 MKV 内置文本字幕并导出为 WebVTT。
 */
object MatroskaSubs {

    /** 已知 EBML 元素 ID（含编码 VINT 前缀位）。 */
    private const val ID_SEGMENT = 0x18538067L
    private const val ID_INFO = 0x1549A966L
    private const val ID_TIMECODE_SCALE = 0x2AD7B1L
    private const val ID_TRACKS = 0x1654AE6BL
    /**
     * One-byte IDs keep their marker bit, so 0xAE is exactly the raw value readVintId returns for
     * a TrackEntry.
     */
    private const val ID_TRACK_ENTRY = 0xAEL
    private const val ID_TRACK_NUMBER = 0xD7L
    private const val ID_TRACK_TYPE = 0x83L
    private const val ID_CODEC_ID = 0x86L
    private const val ID_LANGUAGE = 0x22B59CL
    private const val ID_NAME = 0x536EL
    private const val ID_CLUSTER = 0x1F43B675L
    private const val ID_TIMECODE = 0xE7L
    private const val ID_BLOCK = 0xA1L
    private const val ID_BLOCK_GROUP = 0xA0L
    private const val ID_BLOCK_DURATION = 0x9BL
    private const val ID_SIMPLE_BLOCK = 0xA3L
    private const val ID_SEEK_HEAD = 0x114D9B74L
    private const val ID_SEEK = 0x4DBBL
    private const val ID_SEEK_ID = 0x53ABL
    private const val ID_SEEK_POSITION = 0x53ACL

    /** TrackType=0x11 字幕 */
    private const val TRACK_TYPE_SUBTITLE = 0x11L

    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes; it caps a single block payload, any readBytes result and
     * the running total gathered in toWebVtt.
     */
    private const val MAX_SUB_BYTES = 8 * 1024 * 1024

    private val TEXT_CODECS = setOf(
        "S_TEXT/ASS", "S_TEXT/SSA", "S_TEXT/UTF8", "S_TEXT/WEBVTT", "S_TEXT/ASCII"
    )
    /**
     * These are checked before the text rules in parseTracks, so S_HDMV/TEXTST is dropped even
     * though it contains "TEXT".
     */
    private val IMAGE_CODECS = setOf("S_HDMV/PGS", "S_DVBSUB", "S_VOBSUB", "S_HDMV/TEXTST")

    /**
     * dataStart is the absolute offset just past the ID and size fields; the next sibling element
     * starts at dataStart + dataSize.
     */
    private data class Elem(val id: Long, val dataStart: Long, val dataSize: Long)

    private data class Track(
        val streamIndex: Int,   // TrackEntry 在 Tracks 中的序号（从 0 开始）
        val number: Int,        // 文件内 Matroska TrackNumber
        val codecId: String,
        val label: String
    )

    /**
     * segmentStart is the Segment's data offset, the base that SeekPosition values are relative
     * to; scanning starts at the first entry of clusterHints.
     */
    private data class Ctx(
        val segmentStart: Long,
        val tracksPos: Long?,
        val clusterHints: List<Long>,
        /** 纳秒/tick，默认 1 000 000 */
        val timecodeScale: Long,
        val tracks: List<Track>
    )

    /**
     * Any read or parse exception is swallowed, so a bad file yields an empty array, and an
     * unparseable one returns early through open() giving null.
     */
    fun list(video: File): JSONArray {
        val out = JSONArray()
        runCatching {
            RandomAccessFile(video, "r").use { raf ->
                val ctx = open(raf) ?: return out
                for (t in ctx.tracks) {
                    out.put(
                        JSONObject()
                            .put("stream", t.streamIndex)
                            .put("label", t.label)
                            .put("format", t.codecId)
                    )
                }
            }
        }
        return out
    }

    /**
     * @return WebVTT 文本
     * @throws Exception 无法读取、无法解析或轨不存在
     */
    fun toWebVtt(video: File, streamIndex: Int): String {
        // Unlike list(), failures here propagate to the caller.
        RandomAccessFile(video, "r").use { raf ->
            val ctx = open(raf) ?: error("无法解析 Matroska")
            val track = ctx.tracks.firstOrNull { it.streamIndex == streamIndex }
                ?: error("字幕轨不存在")
            // Matched by substring: S_TEXT/WEBVTT gives VTT, S_TEXT/ASS or S_TEXT/SSA gives ASS,
            // and S_TEXT/UTF8 or S_TEXT/ASCII (which holds no "ASS") falls through to SRT.
            val kind = when {
                track.codecId.contains("WEBVTT", true) -> EmbeddedSubs.SampleKind.VTT
                track.codecId.contains("ASS", true) || track.codecId.contains("SSA", true) ->
                    EmbeddedSubs.SampleKind.ASS
                else -> EmbeddedSubs.SampleKind.SRT
            }

            val samples = ArrayList<EmbeddedSubs.TimedSample>()
            var totalBytes = 0
            // Blocks of other tracks return true to keep scanning; for the chosen track, false is
            // returned once the running total reaches the cap, which stops scanClusters, so the
            // last kept sample may push the total past it.
            scanClusters(raf, ctx) { tn, pts, data, dur ->
                if (tn != track.number) return@scanClusters true
                samples += EmbeddedSubs.TimedSample(pts, data, dur)
                totalBytes += data.size
                totalBytes < MAX_SUB_BYTES
            }
            return EmbeddedSubs.samplesToWebVtt(samples, kind)
        }
    }

    /** 解析 Segment 头部，定位 Tracks/Info 元素并读取字幕轨。 */
    private fun open(raf: RandomAccessFile): Ctx? {
        raf.seek(0L)
        val head = readElement(raf) ?: return null
        // The first element must be the EBML header, and the Segment is expected to follow it
        // directly.
        if (head.id != 0x1A45DFA3L) return null // EBML
        raf.seek(head.dataStart + head.dataSize)
        val seg = readElement(raf) ?: return null
        if (seg.id != ID_SEGMENT) return null
        val segDataStart = seg.dataStart

        var absTracks: Long? = null
        var absInfo: Long? = null
        val clusterHints = ArrayList<Long>()
        var pos = seg.dataStart
        val segEnd = seg.dataStart + seg.dataSize
        // Only the first 4 MiB of Segment data is walked; Tracks or Info placed further on are
        // found only through a SeekHead entry.
        while (pos < segEnd && pos < seg.dataStart + 4 * 1024 * 1024) {
            raf.seek(pos)
            val e = readElement(raf) ?: break
            when (e.id) {
                ID_SEEK_HEAD -> {
                    // A SeekHead hint and a directly met element both assign the same variable, so
                    // whichever is seen later wins.
                    val hint = parseSeekHead(raf, e, segDataStart, clusterHints)
                    hint[ID_TRACKS]?.let { absTracks = it }
                    hint[ID_INFO]?.let { absInfo = it }
                }
                ID_TRACKS -> absTracks = pos
                ID_INFO -> absInfo = pos
                ID_CLUSTER -> {
                    // A Cluster marks the start of media data; its position becomes a scan start
                    // and the metadata walk ends.
                    clusterHints.add(pos)
                    break
                }
            }
            pos = e.dataStart + e.dataSize
            // The walk ends early once Tracks is known plus Info or a cluster; with Tracks and a
            // cluster but no Info, the default scale below is used.
            if (absTracks != null && (absInfo != null || clusterHints.isNotEmpty())) break
        }

        // 1,000,000 ns per tick means timecodes are in milliseconds.
        var timecodeScale = 1_000_000L
        absInfo?.let { tp ->
            raf.seek(tp)
            val info = readElement(raf)
            if (info != null && info.id == ID_INFO) {
                parseTimecodeScale(raf, info)?.let { timecodeScale = it }
            }
        }

        val tp = absTracks ?: return null
        raf.seek(tp)
        val tracksEl = readElement(raf) ?: return null
        if (tracksEl.id != ID_TRACKS) return null
        val tracks = parseTracks(raf, tracksEl)
        // A file without text subtitle tracks yields null, so list() returns empty and toWebVtt()
        // fails.
        if (tracks.isEmpty()) return null

        return Ctx(segDataStart, tracksPos = tp, clusterHints, timecodeScale, tracks)
    }

    /**
     * Maps each SeekID to an absolute position, segmentStart + SeekPosition; e.g. Segment data at
     * 52 and SeekPosition 4096 give 4148. A repeated SeekID keeps the later value, and Cluster
     * targets are also appended to clusterHints.
     */
    private fun parseSeekHead(
        raf: RandomAccessFile,
        el: Elem,
        segmentStart: Long,
        clusterHints: MutableList<Long>
    ): Map<Long, Long> {
        val out = HashMap<Long, Long>()
        var p = el.dataStart
        val end = el.dataStart + el.dataSize
        while (p < end) {
            raf.seek(p)
            val child = readElement(raf) ?: break
            if (child.id == ID_SEEK) {
                var ip = child.dataStart
                val iend = child.dataStart + child.dataSize
                var seekId: Long? = null
                var seekPos: Long? = null
                while (ip < iend) {
                    raf.seek(ip)
                    val g = readElement(raf) ?: break
                    when (g.id) {
                        // readFixedId keeps the marker bits, so the value compares directly with
                        // the ID constants.
                        ID_SEEK_ID -> seekId = readFixedId(raf, g)
                        ID_SEEK_POSITION -> seekPos = readUnsigned(raf, g)
                    }
                    ip = g.dataStart + g.dataSize
                }
                if (seekId != null && seekPos != null) {
                    val abs = segmentStart + seekPos
                    out[seekId] = abs
                    if (seekId == ID_CLUSTER) clusterHints.add(abs)
                }
            }
            p = child.dataStart + child.dataSize
        }
        return out
    }

    /**
     * Returns the first TimecodeScale child, or null when it is absent or its size is outside 1..8
     * bytes.
     */
    private fun parseTimecodeScale(raf: RandomAccessFile, el: Elem): Long? {
        var p = el.dataStart
        val end = el.dataStart + el.dataSize
        while (p < end) {
            raf.seek(p)
            val child = readElement(raf) ?: break
            if (child.id == ID_TIMECODE_SCALE) {
                return readUnsigned(raf, child)
            }
            p = child.dataStart + child.dataSize
        }
        return null
    }

    private fun parseTracks(raf: RandomAccessFile, el: Elem): List<Track> {
        data class Raw(
            val number: Int,
            val type: Long,
            val codec: String,
            val lang: String,
            val name: String
        )

        val cands = ArrayList<Raw>()
        var p = el.dataStart
        val end = el.dataStart + el.dataSize
        while (p < end) {
            raf.seek(p)
            val entry = readElement(raf) ?: break
            if (entry.id == ID_TRACK_ENTRY) {
                // Missing children keep these defaults; type 0 is not a subtitle type, so such an
                // entry is dropped below.
                var number = 0
                var type = 0L
                var codec = ""
                var lang = ""
                var name = ""
                var ep = entry.dataStart
                val eend = entry.dataStart + entry.dataSize
                while (ep < eend) {
                    raf.seek(ep)
                    val c = readElement(raf) ?: break
                    when (c.id) {
                        ID_TRACK_NUMBER -> number = readUnsigned(raf, c)?.toInt() ?: 0
                        ID_TRACK_TYPE -> type = readUnsigned(raf, c) ?: 0
                        ID_CODEC_ID -> codec = readAscii(raf, c)
                        ID_LANGUAGE -> lang = readAscii(raf, c)
                        ID_NAME -> name = SubtitleBytes.decode(readBytes(raf, c))
                    }
                    ep = c.dataStart + c.dataSize
                }
                cands.add(Raw(number, type, codec, lang, name))
            }
            p = entry.dataStart + entry.dataSize
        }

        val out = ArrayList<Track>()
        // i counts every TrackEntry, video and audio included: with video, audio and one subtitle
        // track, that subtitle gets stream 2, the value toWebVtt() must be called with.
        for ((i, t) in cands.withIndex()) {
            if (t.type != TRACK_TYPE_SUBTITLE) continue
            val uc = t.codec.uppercase()
            if (IMAGE_CODECS.any { uc.startsWith(it) } || uc.contains("PGS") || uc.contains("VOBSUB"))
                continue
            // Prefix match first, then a looser substring match on the uppercased codec.
            val text = TEXT_CODECS.any { uc.startsWith(it) } ||
                listOf("TEXT", "ASS", "SSA", "UTF8", "WEBVTT").any { uc.contains(it) }
            if (!text) continue
            // For S_TEXT/UTF8 tail is "UTF8"; with language eng and no name the label is "内置 · eng
            // · UTF8", blank parts being filtered out.
            val tail = t.codec.substringAfterLast('/').ifBlank { t.codec }
            val label = listOf("内置", t.lang, t.name, tail)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            out.add(Track(i, t.number, t.codec, label))
        }
        return out
    }

    /**
     * Walks top-level elements from the first cluster, skipping anything that is not a Cluster by
     * its size, and ends the whole scan as soon as parseCluster reports that onBlock asked to
     * stop.
     */
    private fun scanClusters(
        raf: RandomAccessFile,
        ctx: Ctx,
        onBlock: (trackNumber: Int, ptsUs: Long, payload: ByteArray, durUs: Long) -> Boolean
    ) {
        val fileLen = raf.length()
        // 从第一个 Cluster 开始
        var pos = if (ctx.clusterHints.isNotEmpty()) {
            ctx.clusterHints.first()
        } else {
            findFirstCluster(raf, ctx.segmentStart, fileLen) ?: return
        }

        while (pos < fileLen) {
            raf.seek(pos)
            val top = readElement(raf) ?: break
            if (top.id != ID_CLUSTER) {
                pos = top.dataStart + top.dataSize
                continue
            }
            val clusterPos = pos
            if (!parseCluster(raf, top, ctx.timecodeScale, onBlock)) return
            pos = top.dataStart + top.dataSize
            // Stops if the next position does not move past the current cluster.
            if (pos <= clusterPos) break
        }
    }

    /**
     * Linear walk over Segment children from its data start, used when open() found no cluster
     * position; returns null on a read failure or when an element would not advance the position.
     */
    private fun findFirstCluster(raf: RandomAccessFile, segmentStart: Long, fileLen: Long): Long? {
        var p = segmentStart
        while (p < fileLen) {
            raf.seek(p)
            val e = readElement(raf) ?: return null
            if (e.id == ID_CLUSTER) return p
            val next = e.dataStart + e.dataSize
            if (next <= p) return null
            p = next
        }
        return null
    }

    /**
     * clusterTc starts at 0 and is replaced when the Timecode child appears, so blocks met before
     * it are timed from 0. Returns false only when onBlock asked to stop.
     */
    private fun parseCluster(
        raf: RandomAccessFile,
        cluster: Elem,
        scale: Long,
        onBlock: (Int, Long, ByteArray, Long) -> Boolean
    ): Boolean {
        var clusterTc = 0L
        var p = cluster.dataStart
        val end = cluster.dataStart + cluster.dataSize
        while (p < end) {
            raf.seek(p)
            val sub = readElement(raf) ?: break
            when (sub.id) {
                ID_TIMECODE -> clusterTc = readUnsigned(raf, sub) ?: 0
                // A cluster of unknown size runs to the end of the file, so the next cluster is
                // met inside it and stepped into.
                ID_CLUSTER -> {
                    p = sub.dataStart
                    continue
                }
                ID_SIMPLE_BLOCK -> if (!handleBlock(raf, sub, clusterTc, scale, -1L, onBlock)) return false
                ID_BLOCK_GROUP -> if (!handleBlockGroup(raf, sub, clusterTc, scale, onBlock)) return false
            }
            p = sub.dataStart + sub.dataSize
        }
        return true
    }

    /**
     * If a group holds several Blocks the last one is used; BlockDuration stays -1 when absent,
     * meaning unknown, and a group with no Block is skipped by returning true.
     */
    private fun handleBlockGroup(
        raf: RandomAccessFile,
        group: Elem,
        clusterTc: Long,
        scale: Long,
        onBlock: (Int, Long, ByteArray, Long) -> Boolean
    ): Boolean {
        var blk: Elem? = null
        var duration = -1L
        var gp = group.dataStart
        val gend = group.dataStart + group.dataSize
        while (gp < gend) {
            raf.seek(gp)
            val c = readElement(raf) ?: break
            when (c.id) {
                ID_BLOCK -> blk = c
                ID_BLOCK_DURATION -> duration = readUnsigned(raf, c) ?: -1L
            }
            gp = c.dataStart + c.dataSize
        }
        blk ?: return true
        return handleBlock(raf, blk, clusterTc, scale, duration, onBlock)
    }

    /**
     * Block layout read here: track number as a VINT, a signed 16-bit timecode relative to the
     * cluster, one flags byte, then the payload to the element's end. Malformed or oversized
     * blocks return true so the scan continues.
     */
    private fun handleBlock(
        raf: RandomAccessFile,
        el: Elem,
        clusterTc: Long,
        scale: Long,
        durationUs: Long,
        onBlock: (Int, Long, ByteArray, Long) -> Boolean
    ): Boolean {
        raf.seek(el.dataStart)
        val trackVint = readVintValue(raf) ?: return true
        // The timecode and flags need 3 more bytes inside the block.
        if (raf.filePointer + 3 > el.dataStart + el.dataSize) return true
        val timecode = raf.readShort().toLong() // 相对 Cluster 的有符号偏移
        raf.readUnsignedByte() // flags
        val payloadLenLong = el.dataStart + el.dataSize - raf.filePointer
        if (payloadLenLong <= 0L) return true
        if (payloadLenLong > MAX_SUB_BYTES || payloadLenLong > raf.length() - raf.filePointer) return true
        val payloadLen = payloadLenLong.toInt()
        val payload = ByteArray(payloadLen)
        raf.readFully(payload)
        // Ticks are converted to microseconds: cluster 5000, offset -20 and scale 1,000,000 give
        // 4980 * 1,000,000 / 1000 = 4,980,000 µs.
        val pts = (clusterTc + timecode) * scale / 1_000L
        // A BlockDuration of 1500 ticks at the default scale becomes 1,500,000 µs; -1 passes
        // through as unknown.
        val durUs = if (durationUs >= 0) durationUs * scale / 1_000L else -1L
        return onBlock(trackVint.toInt(), pts, payload, durUs)
    }

    // ---- EBML 原语 ----

    private fun readElement(raf: RandomAccessFile): Elem? {
        // Reads ID and size at the current file pointer and leaves it at the payload start; null
        // at end of file or on an invalid length byte.
        if (raf.filePointer >= raf.length()) return null
        val id = readVintId(raf) ?: return null
        val size = readVintSize(raf) ?: return null
        return Elem(id, raf.filePointer, size)
    }

    /**
     * The marker bits are kept and at most 4 bytes are read: first byte 0x1A has three leading
     * zeros, so len is 4 and the full 0x1A45DFA3 comes back.
     */
    private fun readVintId(raf: RandomAccessFile): Long? {
        if (raf.filePointer >= raf.length()) return null
        val b0 = raf.readUnsignedByte()
        val len = vintLen(b0, 4) ?: return null
        var v = b0.toLong()
        for (i in 1 until len) {
            v = (v shl 8) or raf.readUnsignedByte().toLong()
        }
        return v
    }

    private fun readVintSize(raf: RandomAccessFile): Long? {
        if (raf.filePointer >= raf.length()) return null
        val b0 = raf.readUnsignedByte()
        val len = vintLen(b0) ?: return null
        // A one-byte size of 0xFF is an unknown size, taken as running from here to the end of the
        // file.
        if (len == 1 && b0 == 0xFF) {
            return raf.length() - raf.filePointer
        }
        // The mask drops the length marker: bytes 0x40 0x02 give len 2, mask 0x3F, and value 2.
        var v = (b0 and ((1 shl (8 - len)) - 1)).toLong()
        for (i in 1 until len) {
            v = (v shl 8) or raf.readUnsignedByte().toLong()
        }
        return v
    }

    /**
     * Same decoding as readVintSize without the unknown-size case; a track number byte 0x81 gives
     * 1.
     */
    private fun readVintValue(raf: RandomAccessFile): Long? {
        if (raf.filePointer >= raf.length()) return null
        val b0 = raf.readUnsignedByte()
        val len = vintLen(b0) ?: return null
        var v = (b0 and ((1 shl (8 - len)) - 1)).toLong()
        for (i in 1 until len) {
            v = (v shl 8) or raf.readUnsignedByte().toLong()
        }
        return v
    }

    /** 由首字节前导零确定 VINT 长度；超过 [maxLen] 返回 null。 */
    private fun vintLen(b0: Int, maxLen: Int = 8): Int? {
        // Each leading zero bit adds a byte: 0x80 gives 1, 0x40 gives 2; a zero first byte, or
        // 0x08 with maxLen 4, gives null.
        var m = 0x80
        var len = 1
        while (len <= maxLen && b0 and m == 0) {
            m = m shr 1
            len++
        }
        return if (len > maxLen) null else len
    }

    private fun readUnsigned(raf: RandomAccessFile, el: Elem): Long? {
        // Big-endian unsigned integer of 1 to 8 bytes; a zero-length or longer element gives null.
        if (el.dataSize <= 0 || el.dataSize > 8) return null
        raf.seek(el.dataStart)
        var v = 0L
        repeat(el.dataSize.toInt()) { v = (v shl 8) or raf.readUnsignedByte().toLong() }
        return v
    }

    private fun readFixedId(raf: RandomAccessFile, el: Elem): Long? {
        // Same big-endian read, limited to the 1 to 4 bytes an element ID can take.
        if (el.dataSize <= 0 || el.dataSize > 4) return null
        raf.seek(el.dataStart)
        var v = 0L
        repeat(el.dataSize.toInt()) { v = (v shl 8) or raf.readUnsignedByte().toLong() }
        return v
    }

    /**
     * Trims surrounding NUL padding and control characters as well as spaces.
     */
    private fun readAscii(raf: RandomAccessFile, el: Elem): String =
        readBytes(raf, el).toString(Charsets.US_ASCII).trim { it <= ' ' || it == '\u0000' }

    private fun readBytes(raf: RandomAccessFile, el: Elem): ByteArray {
        val avail = (raf.length() - el.dataStart).coerceAtLeast(0L)
        // The length is clamped to the bytes left in the file and to the cap, so a truncated
        // element yields a shorter array instead of an end-of-file exception.
        val n = el.dataSize.coerceIn(0L, minOf(avail, MAX_SUB_BYTES.toLong())).toInt()
        val b = ByteArray(n)
        raf.seek(el.dataStart)
        raf.readFully(b)
        return b
    }
}
