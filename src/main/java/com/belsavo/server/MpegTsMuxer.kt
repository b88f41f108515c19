/*
 * Writes one MPEG-TS file from encoder output. Callers use addTrack for at most one H.264 and one
 * AAC track, then start, writeSampleData for each encoded buffer, and release. start writes the
 * PAT and PMT once at the head of the file. Each sample is then wrapped in a PES packet and split
 * across 188-byte TS packets on its track's fixed PID. Per-track state in Track (continuity
 * counter, SPS/PPS, NAL length size, ADTS parameters) is filled from the MediaFormat during
 * addTrack and read for every sample.
 */
package com.belsavo.server

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * 把 MediaCodec 编码输出写成一个 MPEG-TS 分片（seg_NNNNN.ts）：PAT/PMT，
 * H.264 以 Annex-B 访问单元写入（关键帧前补 SPS/PPS），AAC 加 ADTS 头；PTS 为 90 kHz，PCR 在视频 PID。
 */
class MpegTsMuxer(private val file: File) {

    /**
     * Each track's PID, PMT stream_type and PES stream_id are fixed at addTrack.
     */
    private class Track(
        val pid: Int,
        val streamType: Int,
        val streamId: Int,
        val video: Boolean,
    ) {
        /**
         * The 4-bit continuity counter for this PID, advanced once per TS packet in writePes.
         */
        var cc = 0
        /** 视频：Annex-B 的 SPS/PPS；音频：ADTS 头参数 */
        var config = ByteArray(0)
        /**
         * These defaults (4-byte NAL lengths, AAC LC at index 3 = 48000 Hz, stereo) apply when the
         * format carries no usable config.
         */
        var nalLengthSize = 4
        var avccConfig = false
        var aacProfile = 1
        var freqIndex = 3
        var channelConfig = 2
    }

    private val tracks = ArrayList<Track>()
    private var out: BufferedOutputStream? = null
    /**
     * State is derived from out, so once release clears it writeSampleData fails its check.
     */
    private val started get() = out != null

    fun addTrack(format: MediaFormat): Int {
        check(!started) { "muxer already started" }
        val mime = format.getString(MediaFormat.KEY_MIME)?.lowercase() ?: ""
        val track = when {
            mime == MediaFormat.MIMETYPE_VIDEO_AVC -> Track(VIDEO_PID, 0x1B, 0xE0, true).also { setupVideo(it, format) }
            mime == MediaFormat.MIMETYPE_AUDIO_AAC -> Track(AUDIO_PID, 0x0F, 0xC0, false).also { setupAudio(it, format) }
            else -> throw IllegalArgumentException("unsupported $mime")
        }
        // A second track of the same kind is rejected, since each kind has a single fixed PID.
        require(tracks.none { it.video == track.video }) { "duplicate track $mime" }
        tracks.add(track)
        // The returned index is the position in tracks that writeSampleData expects.
        return tracks.size - 1
    }

    fun start() {
        check(!started) { "muxer already started" }
        check(tracks.isNotEmpty()) { "no track" }
        file.parentFile?.mkdirs()
        // Opening the file truncates any previous segment at this path.
        out = BufferedOutputStream(FileOutputStream(file), 64 * 1024)
        writeSection(PAT_PID, patSection())
        writeSection(PMT_PID, pmtSection())
    }

    fun writeSampleData(trackIndex: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        check(started) { "muxer not started" }
        // Empty buffers and codec-config buffers are dropped; config bytes are taken from the
        // MediaFormat instead.
        if (info.size <= 0 || (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return
        val t = tracks[trackIndex]
        val data = ByteArray(info.size)
        // A duplicate is used so the caller's buffer position and limit are left untouched.
        val dup = buffer.duplicate()
        dup.position(info.offset)
        dup.limit(info.offset + info.size)
        dup.get(data)
        // Microseconds become 90 kHz ticks, so 1,000,000 µs gives 90,000. Negative times are
        // clamped to 0.
        val pts = info.presentationTimeUs.coerceAtLeast(0) * 90 / 1000
        if (t.video) {
            val key = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
            // avcC 声明的长度前缀样本直接转换：以 00 00 01 开头的长度（256~511 字节）会被误认作 Annex-B
            val annexB = if (t.avccConfig && AvcBitstream.avccConsumedAll(data, t.nalLengthSize)) {
                AvcBitstream.avccToAnnexB(data, t.nalLengthSize)
            } else {
                AvcBitstream.sampleToAnnexB(data, t.avccConfig, t.nalLengthSize).first
            }
            val au = ByteArrayOutputStream(annexB.size + t.config.size + 6)
            // Each access unit starts with an access unit delimiter. Key frames also get SPS/PPS
            // so every IDR can be decoded on its own.
            au.write(AUD)
            if (key) au.write(t.config)
            au.write(annexB)
            // The video PTS doubles as the PCR, and key frames set the random-access flag.
            writePes(t, pes(t.streamId, pts, au.toByteArray()), pcr = pts, randomAccess = key)
        } else {
            // Encoder output that already starts with an ADTS sync word is passed through;
            // otherwise a 7-byte header is prepended.
            val frame = if (isAdts(data)) data else adtsHeader(t, data.size) + data
            writePes(t, pes(t.streamId, pts, frame), pcr = null, randomAccess = false)
        }
    }

    /** 写出缓冲中的数据并关闭文件；可重复调用。 */
    fun release() {
        // out is cleared before flushing, so a second call returns at once even if flush or close
        // throws.
        val o = out ?: return
        out = null
        try {
            o.flush()
        } finally {
            o.close()
        }
    }

    private fun setupVideo(t: Track, format: MediaFormat) {
        // Without csd-0 the config stays empty and key frames get no SPS/PPS prefix.
        val csd0 = format.bytes("csd-0") ?: return
        if (AvcBitstream.looksLikeAvcDecoderConfig(csd0)) {
            // avcC: 取出其中的 SPS/PPS，并记下样本的 NALU 长度字节数
            t.avccConfig = true
            // The low two bits of byte 4 hold the length size minus one, so 0xFF gives 4.
            t.nalLengthSize = (csd0[4].toInt() and 0x03) + 1
            val cfg = ByteArrayOutputStream()
            var pos = 5
            repeat(2) { set ->
                val count = if (set == 0) csd0[pos].toInt() and 0x1F else csd0[pos].toInt() and 0xFF
                pos++
                repeat(count) {
                    val len = ((csd0[pos].toInt() and 0xFF) shl 8) or (csd0[pos + 1].toInt() and 0xFF)
                    cfg.write(AvcBitstream.startCode(csd0.copyOfRange(pos + 2, pos + 2 + len)))
                    pos += 2 + len
                }
            }
            t.config = cfg.toByteArray()
            return
        }
        val csd1 = format.bytes("csd-1")
        // Otherwise csd-0 and csd-1 are treated as raw SPS and PPS and get start codes only if
        // they lack them.
        t.config = annexB(csd0) + (csd1?.let { annexB(it) } ?: ByteArray(0))
    }

    private fun setupAudio(t: Track, format: MediaFormat) {
        val asc = format.bytes("csd-0")
        if (asc != null && asc.size >= 2) {
            // Example with ASC bytes 0x12 0x10: object type 2 gives profile 1, frequency index
            // (2<<1)|0 = 4 (44100 Hz), and channels (0x10>>3)&0xF = 2.
            t.aacProfile = ((asc[0].toInt() and 0xFF) shr 3) - 1
            t.freqIndex = ((asc[0].toInt() and 0x07) shl 1) or ((asc[1].toInt() and 0x80) shr 7)
            t.channelConfig = (asc[1].toInt() shr 3) and 0x0F
        } else {
            // 无 csd-0 时按 AAC LC 与格式里的采样率、声道数推出
            val rate = if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) format.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 48000
            t.aacProfile = 1
            // A rate not found in SAMPLE_RATES falls back to index 3 (48000 Hz).
            t.freqIndex = SAMPLE_RATES.indexOf(rate).takeIf { it >= 0 } ?: 3
            t.channelConfig = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 2
        }
    }

    private fun adtsHeader(t: Track, payloadSize: Int): ByteArray {
        // The 13-bit frame length includes the 7-byte header, so a 371-byte payload gives 378.
        val len = payloadSize + 7
        return byteArrayOf(
            0xFF.toByte(),
            0xF1.toByte(),
            (((t.aacProfile and 0x03) shl 6) or (t.freqIndex shl 2) or ((t.channelConfig shr 2) and 0x01)).toByte(),
            (((t.channelConfig and 0x03) shl 6) or ((len shr 11) and 0x03)).toByte(),
            ((len shr 3) and 0xFF).toByte(),
            (((len and 0x07) shl 5) or 0x1F).toByte(),
            0xFC.toByte(),
        )
    }

    /**
     * Only the 12-bit sync word is checked, on frames longer than the header.
     */
    private fun isAdts(data: ByteArray): Boolean =
        data.size > 7 && (data[0].toInt() and 0xFF) == 0xFF && (data[1].toInt() and 0xF0) == 0xF0

    private fun annexB(nal: ByteArray): ByteArray =
        if (AvcBitstream.isAnnexB(nal)) nal else AvcBitstream.startCode(nal)

    /** PES：只带 PTS；视频超过 65535 字节时长度写 0（允许不定长） */
    private fun pes(streamId: Int, pts: Long, payload: ByteArray): ByteArray {
        // The length counts the bytes after the length field: 3 flag bytes, 5 PTS bytes and the
        // payload.
        val len = 3 + 5 + payload.size
        val lenField = if (len > 0xFFFF) 0 else len
        val head = byteArrayOf(
            0, 0, 1, streamId.toByte(),
            (lenField shr 8).toByte(), lenField.toByte(),
            0x80.toByte(), 0x80.toByte(), 5,
            (0x21 or ((pts shr 29).toInt() and 0x0E)).toByte(),
            (pts shr 22).toByte(),
            (((pts shr 14).toInt() and 0xFE) or 1).toByte(),
            (pts shr 7).toByte(),
            (((pts shl 1).toInt() and 0xFE) or 1).toByte(),
        )
        return head + payload
    }

    private fun writePes(t: Track, pes: ByteArray, pcr: Long?, randomAccess: Boolean) {
        val o = out ?: return
        var pos = 0
        var first = true
        while (pos < pes.size) {
            val pkt = ByteArray(PACKET) { 0xFF.toByte() }
            // 首个包的适配域：随机接入标记与 PCR
            val afBody = if (first && (pcr != null || randomAccess)) {
                val flags = (if (randomAccess) 0x40 else 0) or (if (pcr != null) 0x10 else 0)
                if (pcr != null) byteArrayOf(flags.toByte()) + pcrBytes(pcr) else byteArrayOf(flags.toByte())
            } else null
            val afMin = if (afBody == null) 0 else afBody.size + 1
            // The payload fills what is left of the 184 bytes after the adaptation field. A 7-byte
            // PCR body reserves 8 bytes, leaving 176.
            val payloadLen = minOf(PACKET - 4 - afMin, pes.size - pos)
            // Any space the payload does not fill becomes adaptation-field stuffing. A final
            // 100-byte chunk gets afTotal 84: length byte 83, a zero flags byte, then 0xFF filler
            // from the initial fill.
            val afTotal = PACKET - 4 - payloadLen
            pkt[0] = 0x47
            // 0x40 is payload_unit_start, set only on the packet that begins the PES.
            pkt[1] = ((if (first) 0x40 else 0) or ((t.pid shr 8) and 0x1F)).toByte()
            pkt[2] = t.pid.toByte()
            // 0x30 means adaptation field plus payload, 0x10 means payload only.
            pkt[3] = ((if (afTotal > 0) 0x30 else 0x10) or t.cc).toByte()
            t.cc = (t.cc + 1) and 0x0F
            var p = 4
            if (afTotal > 0) {
                // When afTotal is 1, only a zero length byte is written, which pads by exactly one
                // byte.
                pkt[p] = (afTotal - 1).toByte()
                if (afTotal > 1) {
                    val body = afBody ?: byteArrayOf(0)
                    System.arraycopy(body, 0, pkt, p + 1, body.size)
                }
                p += afTotal
            }
            System.arraycopy(pes, pos, pkt, p, payloadLen)
            o.write(pkt)
            pos += payloadLen
            first = false
        }
    }

    private fun pcrBytes(pcr90k: Long): ByteArray {
        // The PCR base is the same 33-bit 90 kHz value as the PTS. It is followed by 6 reserved
        // one-bits and a zero 9-bit extension.
        val base = pcr90k and 0x1FFFFFFFFL
        return byteArrayOf(
            (base shr 25).toByte(),
            (base shr 17).toByte(),
            (base shr 9).toByte(),
            (base shr 1).toByte(),
            (((base and 1).toInt() shl 7) or 0x7E).toByte(),
            0,
        )
    }

    private fun patSection(): ByteArray =
        section(0x00, 0x0001, byteArrayOf(0x00, 0x01, (0xE0 or (PMT_PID shr 8)).toByte(), PMT_PID.toByte()))

    private fun pmtSection(): ByteArray {
        val body = ByteArrayOutputStream()
        // The PCR PID is the video track when present, matching the PCR that writePes sends on
        // video; audio-only files use the audio PID.
        val pcrPid = (tracks.firstOrNull { it.video } ?: tracks.first()).pid
        body.write(0xE0 or (pcrPid shr 8)); body.write(pcrPid and 0xFF)
        body.write(0xF0); body.write(0x00)
        for (t in tracks) {
            body.write(t.streamType)
            body.write(0xE0 or (t.pid shr 8)); body.write(t.pid and 0xFF)
            // Each stream entry declares no descriptors (ES_info_length 0), like the program info
            // above.
            body.write(0xF0); body.write(0x00)
        }
        return section(0x02, 0x0001, body.toByteArray())
    }

    /** 长格式 PSI 段：表头 + 内容 + CRC32 */
    private fun section(tableId: Int, idExt: Int, body: ByteArray): ByteArray {
        // section_length counts everything after itself: 5 header bytes, the body and the 4 CRC
        // bytes.
        val length = 5 + body.size + 4
        val s = byteArrayOf(
            tableId.toByte(),
            (0xB0 or (length shr 8)).toByte(), length.toByte(),
            (idExt shr 8).toByte(), idExt.toByte(),
            0xC1.toByte(), 0, 0,
        ) + body
        // The CRC covers the whole section from table_id onward.
        val crc = crc32(s)
        return s + byteArrayOf((crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
    }

    private fun writeSection(pid: Int, section: ByteArray) {
        val pkt = ByteArray(PACKET) { 0xFF.toByte() }
        pkt[0] = 0x47
        pkt[1] = (0x40 or (pid shr 8)).toByte()
        pkt[2] = pid.toByte()
        pkt[3] = 0x10 // 每个分片只写一次 PAT/PMT，连续计数为 0
        pkt[4] = 0 // pointer_field
        // The section is copied right after the pointer field, and the rest of the packet stays
        // 0xFF.
        System.arraycopy(section, 0, pkt, 5, section.size)
        out!!.write(pkt)
    }

    private fun MediaFormat.bytes(key: String): ByteArray? {
        if (!containsKey(key)) return null
        // The duplicate is rewound to 0, so the format's own buffer is not consumed. An empty
        // buffer is returned as null.
        val b = getByteBuffer(key)?.duplicate() ?: return null
        b.position(0)
        return ByteArray(b.remaining()).also { b.get(it) }.takeIf { it.isNotEmpty() }
    }

    companion object {
        private const val PACKET = 188
        private const val PAT_PID = 0x0000
        private const val PMT_PID = 0x1000
        private const val VIDEO_PID = 0x0100
        private const val AUDIO_PID = 0x0101
        private val AUD = byteArrayOf(0, 0, 0, 1, 0x09, 0xF0.toByte())
        private val SAMPLE_RATES = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

        /** MPEG-2 CRC32（多项式 0x04C11DB7，不反射） */
        private fun crc32(data: ByteArray): Int {
            // Starts from all ones and is returned without a final XOR, as PSI sections require.
            var crc = -1
            for (b in data) {
                crc = crc xor ((b.toInt() and 0xFF) shl 24)
                repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
            }
            return crc
        }
    }
}
