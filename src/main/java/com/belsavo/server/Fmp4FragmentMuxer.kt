/*
 * Turns MediaCodec encoder output into fragmented MP4 files in one directory: a single init.mp4
 * (ftyp plus moov with mvex/trex) and numbered frag_NNNNN.m4s files, each a moof followed by its
 * mdat. Callers register formats with addTrack, call start (which needs a video track and writes
 * init.mp4), feed buffers to writeSampleData, then call flushFinal and release. Video samples are
 * rewritten as NAL units with 4-byte length prefixes and audio samples lose any ADTS header. Both
 * are buffered in memory until a video keyframe arrives past the fragment duration, when one
 * fragment is written and the buffers are cleared. Fields are plain, unsynchronised state; only
 * initReady and fragmentCount are volatile.
 */
package com.belsavo.server

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

/**
 * 将 MediaCodec 编码输出（AVCC/ADTS 样本）写入分片 MP4（init.mp4 + frag_*.m4s），带 moov/trex。
 */
class Fmp4FragmentMuxer(
    private val dir: File,
    private val fragmentDurationUs: Long = 2_000_000L
) {
    /**
     * One buffered access unit with its PTS in microseconds; key marks a sync sample, and audio
     * samples are always stored with key = true.
     */
    data class Sample(
        val data: ByteArray,
        val ptsUs: Long,
        val key: Boolean
    )

    /**
     * Stay -1 until addTrack runs; afterwards they hold 1 (video) and 2 (audio), which are also
     * the track IDs written into tkhd, trex and tfhd.
     */
    private var videoTrack = -1
    private var audioTrack = -1
    private var width = 1280
    private var height = 720
    /**
     * Video timescale, used by mvhd, the video mdhd and the video trun durations.
     */
    private var timescale = 90_000
    /**
     * Doubles as the audio track timescale, so audio durations are counted in samples per second.
     */
    private var audioRate = 48_000
    private var audioChannels = 2

    /**
     * Empty until a decoder configuration is parsed from the format or from an in-band config
     * buffer.
     */
    private var avcC: ByteArray = ByteArray(0)
    private var asc: ByteArray = ByteArray(0)
    /**
     * Length-prefix size of incoming AVCC samples, passed to AvcBitstream; samples written to
     * fragments always use 4-byte prefixes.
     */
    private var nalLengthSize = 4

    /**
     * mfhd sequence number, starting at 1 and advanced once per fragment.
     */
    private var seq = 1
    /**
     * PTS of the first video sample in the fragment currently being buffered.
     */
    private var fragStartUs = 0L
    private var lastVideoPtsUs = 0L
    /**
     * Counts fragment files from 0 and supplies the number in each file name.
     */
    private val fragIndex = AtomicInteger(0)
    private var started = false
    /**
     * Passed to AvcBitstream.sampleToAnnexB; once set by a non-Annex-B sample or an avcC-style
     * csd-0, it stays true.
     */
    private var preferAvcc = false
    /**
     * Selects the short first-fragment threshold in maybeFlush until the first flush.
     */
    private var flushedOnce = false

    /**
     * Becomes true once init.mp4 has been written in start.
     */
    @Volatile
    var initReady = false
        private set

    /**
     * Number of fragment files written so far, set to the last index plus one.
     */
    @Volatile
    var fragmentCount = 0
        private set

    private val vSamples = mutableListOf<Sample>()
    private val aSamples = mutableListOf<Sample>()

    /**
     * Records format details for a track and returns its fixed index: video gives 1 and reads
     * width, height and avcC; audio gives 2 and reads rate, channels and the AudioSpecificConfig;
     * any other MIME throws. Must run before start, because writeInit reads these fields only
     * once.
     */
    fun addTrack(format: MediaFormat): Int {
        val mime = format.getString(MediaFormat.KEY_MIME)?.lowercase() ?: ""
        return when {
            mime.startsWith("video/") -> {
                width = format.getIntegerOr(MediaFormat.KEY_WIDTH, 1280)
                height = format.getIntegerOr(MediaFormat.KEY_HEIGHT, 720)
                parseAvcC(format)
                videoTrack = 1
                1
            }
            mime.startsWith("audio/") -> {
                audioRate = format.getIntegerOr(MediaFormat.KEY_SAMPLE_RATE, 48_000)
                // Channel count is clamped to 1..2, so a 6-channel format is declared as 2
                // channels in mp4a.
                audioChannels = format.getIntegerOr(MediaFormat.KEY_CHANNEL_COUNT, 2).coerceIn(1, 2)
                parseAsc(format)
                audioTrack = 2
                2
            }
            else -> throw IllegalArgumentException("unsupported $mime")
        }
    }

    /**
     * Throws IllegalStateException when no video track was added; otherwise creates the directory,
     * writes init.mp4 and opens sample intake.
     */
    fun start() {
        check(videoTrack > 0) { "video track required" }
        dir.mkdirs()
        writeInit()
        started = true
        initReady = true
        fragStartUs = 0L
    }

    /**
     * Requires start to have been called. Codec-config buffers only update avcC or asc; those
     * fields are read when init.mp4 is built in start, not when fragments are built.
     */
    fun writeSampleData(
        trackIndex: Int,
        buffer: ByteBuffer,
        info: MediaCodec.BufferInfo
    ) {
        check(started)
        // Zero-size buffers, such as a bare end-of-stream buffer, carry no sample and are skipped.
        if (info.size <= 0) return
        if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            val cfg = buffer.copy(info)
            when (trackIndex) {
                videoTrack -> ingestAvcConfig(cfg)
                audioTrack -> asc = cfg
            }
            return
        }
        // Negative PTS values are clamped to 0.
        val ptsUs = info.presentationTimeUs.coerceAtLeast(0)
        val payload = buffer.copy(info)
        when (trackIndex) {
            videoTrack -> {
                // Round-trips the payload through Annex B so either input form ends up as 4-byte
                // length-prefixed NAL units; nl updates the length size used for later samples.
                val (annexB, nl) = AvcBitstream.sampleToAnnexB(payload, preferAvcc, nalLengthSize)
                if (!AvcBitstream.isAnnexB(payload)) preferAvcc = true
                nalLengthSize = nl
                val avcc = annexBToAvcc(annexB)
                // A sample with only access unit delimiters or no NAL units ends up empty and is
                // dropped before it can trigger a flush.
                if (avcc.isEmpty()) return
                val isKey = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                // The flush check runs before the sample is added, so the keyframe that triggers a
                // flush becomes the first sample of the next fragment.
                maybeFlush(ptsUs, isKey)
                vSamples.add(Sample(avcc, ptsUs, isKey))
                lastVideoPtsUs = ptsUs
            }
            audioTrack -> {
                // Audio never triggers a flush; its samples go into whatever fragment is open when
                // the next video keyframe closes it.
                val raw = stripAdtsIfNeeded(payload)
                aSamples.add(Sample(raw, ptsUs, true))
            }
        }
    }

    /**
     * Writes whatever is still buffered as the last fragment; it does nothing before start or when
     * both buffers are empty.
     */
    fun flushFinal() {
        if (!started) return
        if (vSamples.isNotEmpty() || aSamples.isNotEmpty()) writeFragment(final = true)
    }

    /**
     * Discards buffered samples without writing them, so flushFinal must come first to keep them.
     */
    fun release() {
        vSamples.clear()
        aSamples.clear()
    }

    /**
     * Closes the current fragment at a keyframe once enough time has passed since its first video
     * sample. Example with the default 2 s: keyframes at 0, 1.0 s, 2.0 s and 3.0 s give a flush at
     * 1.0 s (first threshold 250 ms), none at 2.0 s (1.0 s elapsed) and another at 3.0 s.
     */
    private fun maybeFlush(ptsUs: Long, isKey: Boolean) {
        // An empty video buffer means this sample opens a fragment, so its PTS becomes the
        // fragment start.
        if (vSamples.isEmpty()) {
            fragStartUs = ptsUs
            return
        }
        // the first fragment uses a shorter 250 ms threshold
        val dur = if (!flushedOnce) 250_000L else fragmentDurationUs
        if (isKey && ptsUs - fragStartUs >= dur) {
            writeFragment(final = false)
            flushedOnce = true
            fragStartUs = ptsUs
        }
    }

    /**
     * Writes ftyp (major brand isom, minor version 0x200, four compatible brands) followed by
     * moov, replacing any existing init.mp4.
     */
    private fun writeInit() {
        val ftyp = ByteArrayOutputStream().apply {
            write(typeBytes("isom"))
            write(intBytes(0x200))
            write(typeBytes("isom"))
            write(typeBytes("iso2"))
            write(typeBytes("avc1"))
            write(typeBytes("mp41"))
        }.let { box("ftyp", it.toByteArray()) }

        val moov = buildMoov()
        FileOutputStream(File(dir, "init.mp4")).use { out ->
            out.write(ftyp + moov)
        }
    }

    /**
     * The index and sequence number are taken before the file is written, so if writing throws
     * they are already consumed while the samples stay buffered. Index 7 gives frag_00007.m4s.
     */
    private fun writeFragment(final: Boolean) {
        if (vSamples.isEmpty() && aSamples.isEmpty()) return
        val idx = fragIndex.getAndIncrement()
        val frag = buildMoofMdat(seq++)
        val name = String.format("frag_%05d.m4s", idx)
        FileOutputStream(File(dir, name)).use { it.write(frag) }
        fragmentCount = idx + 1
        vSamples.clear()
        aSamples.clear()
    }

    /**
     * Lays out moof then mdat, with all video bytes before all audio bytes in mdat. The truns are
     * built with data_offset 0 and patched afterwards, because the offset depends on the finished
     * moof size.
     */
    private fun buildMoofMdat(sequence: Int): ByteArray {
        val mdat = ByteArrayOutputStream()
        val vData = vSamples.map { it.data }
        val vPts = vSamples.map { it.ptsUs }
        val vKeys = vSamples.map { it.key }
        val aData = aSamples.map { it.data }
        val aPts = aSamples.map { it.ptsUs }

        val vTraf = buildTraf(1, timescale, vData, vPts, vKeys)
        // Yields an empty array when there is no audio, so the moof then holds a single traf.
        val aTraf = buildTraf(2, audioRate, aData, aPts, null)

        vData.forEach { mdat.write(it) }
        aData.forEach { mdat.write(it) }

        val mfhd = ByteArrayOutputStream().apply {
            write(ByteArray(4))
            write(intBytes(sequence))
        }.toByteArray().let { box("mfhd", it) }
        val moofInner = mfhd + vTraf + aTraf
        val moof = box("moof", moofInner)
        val mdatBox = box("mdat", mdat.toByteArray())
        // Offsets count from the start of moof (tfhd sets default-base-is-moof); adding the 8-byte
        // mdat header gives the first video byte. With a 600-byte moof and 10,000 video bytes, the
        // video trun gets 608 and the audio trun gets 10,608.
        val dataOffset = moof.size + 8
        val vBytes = vData.sumOf { it.size }
        val patched = patchTrunDataOffsets(moof, dataOffset, vBytes)
        return patched + mdatBox
    }

    /**
     * Returns an empty array for an empty track so the caller's concatenation omits it. tfhd uses
     * default-base-is-moof, tfdt (version 1) holds the first PTS in track units, and trun flags
     * 0x000305 mean data offset, first-sample flags, and a per-sample duration and size. PTS is
     * used as decode time, with no composition offsets.
     */
    private fun buildTraf(
        trackId: Int,
        scale: Int,
        samples: List<ByteArray>,
        ptsList: List<Long>,
        keys: List<Boolean>?
    ): ByteArray {
        if (samples.isEmpty()) return ByteArray(0)
        val count = samples.size
        // Only the first sample gets explicit flags: 0x02000000 sets sample_depends_on to 2
        // (depends on no other sample), 0x01000000 sets it to 1. Audio passes null keys and so
        // always gets 0x01000000; other samples use the trex default of 0.
        val firstKey = if (keys != null && keys.isNotEmpty() && keys[0]) {
            0x02000000
        } else {
            0x01000000
        }
        val tfhd = ByteArrayOutputStream().apply {
            write(intBytes(0x020000))
            write(intBytes(trackId))
        }.toByteArray().let { box("tfhd", it) }
        val baseTime = ptsToScale(ptsList.first(), scale)
        val tfdt = ByteArrayOutputStream().apply {
            // Version 1, so the base decode time is written as 64 bits.
            write(intBytes(0x01000000))
            write(longBytes(baseTime))
        }.toByteArray().let { box("tfdt", it) }

        val trun = ByteArrayOutputStream().apply {
            write(intBytes(0x000305))
            write(intBytes(count))
            write(intBytes(0))
            write(intBytes(firstKey))
            for (i in samples.indices) {
                val dur = if (i + 1 < ptsList.size) {
                    // Durations come from the gap to the next PTS and are truncated: a 33,333 µs
                    // gap at 90,000 gives 2999 ticks. Zero or negative gaps from duplicate or
                    // out-of-order PTS become 1.
                    ptsToScale(ptsList[i + 1] - ptsList[i], scale).toInt().coerceAtLeast(1)
                } else {
                    // The last sample has no successor, so it is given 1/30 s: 2999 ticks at
                    // 90,000 or 1599 at 48,000.
                    ptsToScale(1_000_000L / 30, scale).toInt()
                }
                write(intBytes(dur))
                write(intBytes(samples[i].size))
            }
        }.toByteArray().let { box("trun", it) }

        return box("traf", tfhd + tfdt + trun)
    }

    /**
     * Walks the boxes of a copy of moof, entering moof and traf by skipping only their 8-byte
     * headers and skipping every other box whole. The first trun found gets baseOffset and each
     * later one baseOffset + videoBytes. When there is no video, the audio trun is first and
     * videoBytes is 0 anyway. A size under 8 or past the end stops the walk.
     */
    private fun patchTrunDataOffsets(moof: ByteArray, baseOffset: Int, videoBytes: Int): ByteArray {
        val out = moof.copyOf()
        var trunCount = 0
        var i = 0
        while (i + 8 <= out.size) {
            val size = out.readInt(i)
            if (size < 8) break
            val next = i + size
            if (next > out.size) break
            val type = String(out, i + 4, 4, Charsets.US_ASCII)
            // descend into moof and traf, where the trun boxes stand
            if (type == "moof" || type == "traf") {
                i += 8
                continue
            }
            if (type == "trun") {
                // data_offset follows the box header, version/flags and sample_count
                val dataOffPos = i + 8 + 8
                val off = if (trunCount == 0) baseOffset else baseOffset + videoBytes
                out.writeInt(dataOffPos, off)
                trunCount++
            }
            i = next
        }
        return out
    }

    /**
     * mvhd version 0 with duration 0, rate 1.0 (0x10000), volume 1.0 (0x100), a unity matrix whose
     * last term is 0x40000000 in 2.30 fixed point, and next_track_ID 3. The audio trak and second
     * trex are included only when an audio track was added.
     */
    private fun buildMoov(): ByteArray {
        val mvhdPayload = ByteArrayOutputStream().apply {
            write(intBytes(0))
            write(intBytes(0))
            write(intBytes(0))
            write(intBytes(timescale))
            write(intBytes(0))
            write(intBytes(0x10000))
            write(shortBytes(0x100))
            write(ByteArray(10))
            write(intBytes(0x10000))
            write(intBytes(0))
            write(intBytes(0))
            write(intBytes(0))
            write(intBytes(0x10000))
            write(intBytes(0))
            write(intBytes(0))
            write(intBytes(0))
            write(intBytes(0x40000000))
            write(ByteArray(24))
            write(intBytes(3))
        }.toByteArray()
        val mvhd = box("mvhd", mvhdPayload)

        val vTrak = buildVideoTrak()
        val aTrak = if (audioTrack > 0) buildAudioTrak() else ByteArray(0)
        val mvex = box(
            "mvex",
            ByteArrayOutputStream().apply {
                write(trex(1))
                if (audioTrack > 0) write(trex(2))
            }.toByteArray()
        )
        return box("moov", mvhd + vTrak + aTrak + mvex)
    }

    /**
     * Default sample description index 1 with zero default duration, size and flags, which is why
     * every trun carries an explicit duration and size for each sample.
     */
    private fun trex(trackId: Int): ByteArray {
        val body = ByteArrayOutputStream().apply {
            write(ByteArray(4))
            write(intBytes(trackId))
            write(intBytes(1))
            write(intBytes(0))
            write(intBytes(0))
            write(intBytes(0))
        }.toByteArray()
        return box("trex", body)
    }

    /**
     * Sample tables stay empty because all samples live in fragments; the mdhd language 0x55C4 is
     * the packed ISO-639-2 code "und".
     */
    private fun buildVideoTrak(): ByteArray {
        val tkhd = buildTkhd(1, true, width, height)
        val mdhd = box(
            "mdhd",
            ByteArrayOutputStream().apply {
                write(ByteArray(4))
                write(intBytes(0))
                write(intBytes(0))
                write(intBytes(timescale))
                write(intBytes(0))
                write(shortBytes(0x55C4))
                write(shortBytes(0))
            }.toByteArray()
        )
        val hdlr = box(
            "hdlr",
            ByteArrayOutputStream().apply {
                write(ByteArray(4))
                write(intBytes(0))
                write(typeBytes("vide"))
                write(ByteArray(12))
                write("VideoHandler".toByteArray())
                write(0)
            }.toByteArray()
        )
        val vmhd = box(
            "vmhd",
            ByteArrayOutputStream().apply {
                // vmhd full box with flags 1, followed by graphics mode and opcolor left zero.
                write(byteArrayOf(0, 0, 0, 1))
                write(ByteArray(8))
            }.toByteArray()
        )
        val dinf = buildDinf()
        val stbl = box("stbl", buildVideoStsd() + emptyFull("stts") + emptyFull("stsc") + emptyFull("stsz") + emptyFull("stco"))
        val minf = box("minf", vmhd + dinf + stbl)
        return box("trak", tkhd + box("mdia", mdhd + hdlr + minf))
    }

    /**
     * Same layout as the video trak, but mdhd uses audioRate as its timescale, matching the scale
     * buildTraf uses for audio durations.
     */
    private fun buildAudioTrak(): ByteArray {
        val tkhd = buildTkhd(2, false, 0, 0)
        val mdhd = box(
            "mdhd",
            ByteArrayOutputStream().apply {
                write(ByteArray(4))
                write(intBytes(0))
                write(intBytes(0))
                write(intBytes(audioRate))
                write(intBytes(0))
                write(shortBytes(0x55C4))
                write(shortBytes(0))
            }.toByteArray()
        )
        val hdlr = box(
            "hdlr",
            ByteArrayOutputStream().apply {
                write(ByteArray(4))
                write(intBytes(0))
                write(typeBytes("soun"))
                write(ByteArray(12))
                write("SoundHandler".toByteArray())
                write(0)
            }.toByteArray()
        )
        val smhd = box(
            "smhd",
            ByteArrayOutputStream().apply {
                // smhd with balance 0 and the reserved field.
                write(ByteArray(4))
                write(shortBytes(0))
                write(shortBytes(0))
            }.toByteArray()
        )
        val dinf = buildDinf()
        val stbl = box("stbl", buildAudioStsd() + emptyFull("stts") + emptyFull("stsc") + emptyFull("stsz") + emptyFull("stco"))
        val minf = box("minf", smhd + dinf + stbl)
        return box("trak", tkhd + box("mdia", mdhd + hdlr + minf))
    }

    /**
     * Flags 3 mark the track enabled and in the movie; volume is 1.0 for audio and 0 for video.
     * Width and height are 16.16 fixed point, e.g. 1280 becomes 0x05000000.
     */
    private fun buildTkhd(trackId: Int, video: Boolean, w: Int, h: Int): ByteArray {
        val payload = ByteArrayOutputStream().apply {
            write(intBytes(0x000003))
            write(intBytes(0))
            write(intBytes(0))
            write(intBytes(trackId))
            write(intBytes(0))
            write(intBytes(0))
            write(ByteArray(8))
            write(shortBytes(0))
            write(shortBytes(0))
            write(shortBytes(if (video) 0 else 0x100))
            write(shortBytes(0))
            write(intBytes(0x10000))
            write(intBytes(0))
            write(intBytes(0))
            write(intBytes(0))
            write(intBytes(0x10000))
            write(intBytes(0))
            write(intBytes(0))
            write(intBytes(0))
            write(intBytes(0x40000000))
            write(intBytes(w shl 16))
            write(intBytes(h shl 16))
        }.toByteArray()
        return box("tkhd", payload)
    }

    /**
     * stsd with entry count 1 and a single avc1 entry.
     */
    private fun buildVideoStsd(): ByteArray {
        val avc1 = buildAvc1()
        return ByteArrayOutputStream().apply {
            write(ByteArray(4))
            write(intBytes(1))
            write(avc1)
        }.toByteArray().let { box("stsd", it) }
    }

    /**
     * Visual sample entry: data reference index 1, 72 dpi written as 16.16 (0x00480000), frame
     * count 1, a blank 32-byte compressor name, depth 24 and pre_defined -1. When no configuration
     * was seen, defaultAvcC yields an avcC box with an empty body.
     */
    private fun buildAvc1(): ByteArray {
        val body = ByteArrayOutputStream().apply {
            write(ByteArray(6))
            write(shortBytes(1))
            write(ByteArray(16))
            write(shortBytes(width))
            write(shortBytes(height))
            write(intBytes(0x00480000))
            write(intBytes(0x00480000))
            write(intBytes(0))
            write(shortBytes(1))
            write(ByteArray(32))
            write(shortBytes(0x18))
            write(shortBytes(0xFFFF))
            write(box("avcC", avcC.ifEmpty { defaultAvcC() }))
        }.toByteArray()
        return box("avc1", body)
    }

    /**
     * stsd with entry count 1 and a single mp4a entry.
     */
    private fun buildAudioStsd(): ByteArray {
        val mp4a = buildMp4a()
        return ByteArrayOutputStream().apply {
            write(ByteArray(4))
            write(intBytes(1))
            write(mp4a)
        }.toByteArray().let { box("stsd", it) }
    }

    /**
     * Audio sample entry with channel count, sample size 16, and the rate in 16.16 form; e.g.
     * 48,000 sits in the upper 16 bits.
     */
    private fun buildMp4a(): ByteArray {
        val esds = buildEsds(asc.ifEmpty { defaultAsc() })
        val body = ByteArrayOutputStream().apply {
            write(ByteArray(6))
            write(shortBytes(1))
            write(ByteArray(8))
            write(shortBytes(audioChannels))
            write(shortBytes(16))
            write(shortBytes(0))
            write(shortBytes(0))
            write(intBytes(audioRate shl 16))
            write(box("esds", esds))
        }.toByteArray()
        return box("mp4a", body)
    }

    /**
     * Nests DecoderSpecificInfo (tag 5) inside DecoderConfigDescriptor (tag 4) inside
     * ES_Descriptor (tag 3). Each length is a single byte, which holds only while each body stays
     * under 128 bytes. With a 2-byte ASC: dsi is 4 bytes, dec length 17 and size 19, es length 25.
     */
    private fun buildEsds(ascBytes: ByteArray): ByteArray {
        val dsi = byteArrayOf(0x05, ascBytes.size.toByte()) + ascBytes
        // DecoderConfigDescriptor: AAC (0x40), audio stream (0x15), buffer size and bitrates left 0
        val dec = byteArrayOf(0x04, (13 + dsi.size).toByte(), 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0) + dsi
        // ES_Descriptor (ES_ID 0, no flags) with the SLConfigDescriptor (predefined 2)
        val es = byteArrayOf(0x03, (3 + dec.size + 3).toByte(), 0, 0, 0) + dec + byteArrayOf(0x06, 0x01, 0x02)
        return ByteArrayOutputStream().apply {
            // esds full-box version and flags, all zero.
            write(ByteArray(4))
            write(es)
        }.toByteArray()
    }

    /**
     * One self-contained url entry (flag 1), meaning the media data is in the same file.
     */
    private fun buildDinf(): ByteArray {
        val dref = box("dref", ByteArrayOutputStream().apply {
            write(ByteArray(4))
            write(intBytes(1))
            write(box("url ", byteArrayOf(0, 0, 0, 1)))
        }.toByteArray())
        return box("dinf", dref)
    }

    /**
     * Zero-entry sample tables. stsz carries sample_size and sample_count, so it gets two zero
     * fields where the others get one entry count.
     */
    private fun emptyFull(type: String): ByteArray {
        val body = ByteArrayOutputStream().apply {
            write(ByteArray(4))
            if (type == "stsz") {
                write(intBytes(0))
                write(intBytes(0))
            } else {
                write(intBytes(0))
            }
        }.toByteArray()
        return box(type, body)
    }

    /**
     * An avcC-style csd-0 is kept whole and its length size is read from the low two bits of byte
     * 4 (0xFF gives 4). Otherwise SPS in csd-0 and PPS in csd-1 are packed into a new record. With
     * neither, avcC is left unchanged.
     */
    private fun parseAvcC(format: MediaFormat) {
        val csd0 = format.getByteBuffer("csd-0")?.copyBuf()
        val csd1 = format.getByteBuffer("csd-1")?.copyBuf()
        when {
            csd0 != null && AvcBitstream.looksLikeAvcDecoderConfig(csd0) -> {
                avcC = csd0
                nalLengthSize = (csd0[4].toInt() and 0x03) + 1
                preferAvcc = true
            }
            csd0 != null && csd1 != null -> {
                avcC = buildAvcC(AvcBitstream.stripStartCode(csd0), AvcBitstream.stripStartCode(csd1))
                preferAvcc = false
            }
        }
    }

    /**
     * Same choice for an in-band config buffer, taking the first SPS (type 7) and first PPS (type
     * 8) from the Annex B units. If either is missing, avcC keeps its previous value; preferAvcc
     * is not touched here.
     */
    private fun ingestAvcConfig(data: ByteArray) {
        if (AvcBitstream.looksLikeAvcDecoderConfig(data)) {
            avcC = data
            nalLengthSize = (data[4].toInt() and 0x03) + 1
            return
        }
        val units = splitAnnexB(data)
        val sps = units.firstOrNull { it.isNotEmpty() && (it[0].toInt() and 0x1f) == 7 }
        val pps = units.firstOrNull { it.isNotEmpty() && (it[0].toInt() and 0x1f) == 8 }
        if (sps != null && pps != null) avcC = buildAvcC(sps, pps)
    }

    /**
     * Keeps audio csd-0 as the AudioSpecificConfig, or leaves asc unchanged if the format has
     * none.
     */
    private fun parseAsc(format: MediaFormat) {
        asc = format.getByteBuffer("csd-0")?.copyBuf() ?: return
    }

    /**
     * Packs version 1, profile, compatibility and level copied from SPS bytes 1..3, then 0xFF
     * (4-byte lengths, matching annexBToAvcc), 0xE1 (one SPS), the SPS, and one PPS. The SPS must
     * be at least 4 bytes.
     */
    private fun buildAvcC(sps: ByteArray, pps: ByteArray): ByteArray {
        val out = ByteArrayOutputStream().apply {
            write(0x01)
            write(sps[1].toInt())
            write(sps[2].toInt())
            write(sps[3].toInt())
            write(0xFF)
            write(0xE1)
            write(shortBytes(sps.size))
            write(sps)
            write(0x01)
            write(shortBytes(pps.size))
            write(pps)
        }
        return out.toByteArray()
    }

    private fun defaultAvcC(): ByteArray = byteArrayOf()

    private fun defaultAsc(): ByteArray = byteArrayOf(0x11, 0x90.toByte())

    /**
     * Drops empty units and access unit delimiters (type 9) and prefixes each remaining unit with
     * its 4-byte big-endian length. Units of 5 and 200 bytes give 213 bytes.
     */
    private fun annexBToAvcc(annexB: ByteArray): ByteArray {
        val nalus = splitAnnexB(annexB)
        if (nalus.isEmpty()) return ByteArray(0)
        val out = ByteArrayOutputStream()
        for (nal in nalus) {
            if (nal.isEmpty()) continue
            if ((nal[0].toInt() and 0x1f) == 9) continue
            out.write(intBytes(nal.size))
            out.write(nal)
        }
        return out.toByteArray()
    }

    /**
     * Finds 3- and 4-byte start codes and cuts the payload between them. Data without any start
     * code is returned as one unit. Example: 00 00 00 01 67 AA 00 00 01 68 BB yields units 67 AA
     * and 68 BB.
     */
    private fun splitAnnexB(data: ByteArray): List<ByteArray> {
        val starts = mutableListOf<Int>()
        var i = 0
        while (i + 3 < data.size) {
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0) {
                if (data[i + 2].toInt() == 1) {
                    starts += i + 3
                    i += 3
                } else if (i + 4 < data.size && data[i + 2].toInt() == 0 && data[i + 3].toInt() == 1) {
                    starts += i + 4
                    i += 4
                } else i++
            } else i++
        }
        if (starts.isEmpty()) return if (data.isEmpty()) emptyList() else listOf(data)
        return starts.mapIndexed { idx, start ->
            val end = if (idx + 1 < starts.size) {
                val nextStart = starts[idx + 1]
                when {
                    // A zero byte before the next 00 00 01 belongs to a 4-byte start code, so it
                    // is cut from the end of the current unit.
                    nextStart - 3 >= 4 && data[nextStart - 4].toInt() == 0 -> nextStart - 4
                    else -> nextStart - 3
                }
            } else data.size
            data.copyOfRange(start, end)
        }.filter { it.isNotEmpty() }
    }

    /**
     * Strips the header only when the 12-bit ADTS syncword is present. protection_absent = 0 means
     * a 2-byte CRC follows, giving a 9-byte header instead of 7. Payloads of 7 bytes or fewer are
     * returned as they are.
     */
    private fun stripAdtsIfNeeded(data: ByteArray): ByteArray {
        if (data.size <= 7) return data
        if ((data[0].toInt() and 0xFF) != 0xFF || (data[1].toInt() and 0xF0) != 0xF0) return data
        val protectionAbsent = (data[1].toInt() and 0x01) != 0
        val headerLen = if (protectionAbsent) 7 else 9
        return data.copyOfRange(headerLen, data.size)
    }

    /**
     * Integer conversion that truncates: 1,000,000 µs at 90,000 gives 90,000, and 11 µs gives 0.
     */
    private fun ptsToScale(ptsUs: Long, scale: Int): Long = ptsUs * scale / 1_000_000L

    private fun MediaFormat.getIntegerOr(key: String, default: Int): Int =
        if (containsKey(key)) getInteger(key) else default

    /**
     * Copies exactly the info.offset..offset+size window, and restores the buffer's position and
     * limit in finally even if the copy throws.
     */
    private fun ByteBuffer.copy(info: MediaCodec.BufferInfo): ByteArray {
        val out = ByteArray(info.size)
        val pos = position()
        val limit = limit()
        try {
            position(info.offset)
            limit(info.offset + info.size)
            get(out)
        } finally {
            limit(limit)
            position(pos)
        }
        return out
    }

    /**
     * Copies the remaining bytes from the current position, then puts the position back.
     */
    private fun ByteBuffer.copyBuf(): ByteArray {
        val out = ByteArray(remaining())
        val pos = position()
        get(out)
        position(pos)
        return out
    }

    companion object {
        /**
         * Big-endian 32-bit encoding.
         */
        private fun intBytes(v: Int): ByteArray =
            byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

        /**
         * High 32 bits first, then low 32 bits.
         */
        private fun longBytes(v: Long): ByteArray = intBytes((v shr 32).toInt()) + intBytes(v.toInt())

        /**
         * Low 16 bits big-endian: 1280 gives 05 00 and 0xFFFF gives FF FF.
         */
        private fun shortBytes(v: Int) = byteArrayOf(((v shr 8) and 0xFF).toByte(), (v and 0xFF).toByte())

        private inline fun ByteArray.ifEmpty(defaultValue: () -> ByteArray): ByteArray =
            if (isEmpty()) defaultValue() else this

        /**
         * Four-character box type, padded or cut to 4 bytes; the space in "url " is significant.
         */
        private fun typeBytes(t: String): ByteArray = t.toByteArray(Charsets.US_ASCII).copyOf(4)

        /**
         * 32-bit size that counts the 8-byte header, so a 12-byte body gives size 20.
         */
        private fun box(type: String, body: ByteArray): ByteArray {
            val size = 8 + body.size
            return intBytes(size) + typeBytes(type) + body
        }

        /**
         * Reads a big-endian 32-bit value at off.
         */
        private fun ByteArray.readInt(off: Int): Int =
            ((this[off].toInt() and 0xFF) shl 24) or
                ((this[off + 1].toInt() and 0xFF) shl 16) or
                ((this[off + 2].toInt() and 0xFF) shl 8) or
                (this[off + 3].toInt() and 0xFF)

        /**
         * Overwrites four bytes in place, big-endian; used to patch trun data offsets.
         */
        private fun ByteArray.writeInt(off: Int, v: Int) {
            this[off] = (v shr 24).toByte()
            this[off + 1] = (v shr 16).toByte()
            this[off + 2] = (v shr 8).toByte()
            this[off + 3] = v.toByte()
        }
    }
}
