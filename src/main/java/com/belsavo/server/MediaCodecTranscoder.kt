/*
 * Transcodes a media file, optionally from a resume point, into numbered H.264/AAC MPEG-TS
 * segments named seg_%05d.ts in an output directory. run wraps a Session, which picks one video
 * track and at most one audio track from a MediaExtractor, builds codecs with hardware preferred,
 * and then loops. Each pass feeds one sample to a decoder. It then drains the video decoder
 * straight into the encoder's input Surface, and drains the audio decoder through downmixing and
 * resampling into the AAC encoder. Encoded samples get their timestamps shifted into output time
 * and are written to an MpegTsMuxer, which moves to a new file at the first key frame past each
 * segment boundary. The codecs, surface, muxer and extractor are released in a finally block
 * whatever the result.
 */
package com.belsavo.server

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Surface
import java.io.File
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * 分段转码：视频经 Surface 从解码器直送 H.264 编码器；音频解码后转为立体声再编码为 AAC，
 * 输出为 seg_%05d.ts 分段。
 */
object MediaCodecTranscoder {
    private const val TAG = "McTranscoder"
    /**
     * Ten milliseconds is the wait used when feeding decoders, offering end of stream and waiting
     * for encoder input; output draining polls with a zero timeout instead.
     */
    private const val TIMEOUT_US = 10_000L

    /** 返回 0 成功出段 / -1 已停止 / -2 失败 */
    fun run(
        input: File, outDir: File, audioExtractorTrack: Int, downmixStereo: Boolean,
        startSeg: Int, startSrcSec: Double, startOutSec: Double, segSec: Double,
        isAlive: () -> Boolean, onProgress: () -> Unit,
    ): Int {
        // A fresh Session is built per call, so each call gets its own extractor and codecs; any
        // Throwable from setup or the pump loop, Errors included, is logged and becomes -2.
        return try {
            Session(input, outDir, audioExtractorTrack, downmixStereo, startSeg,
                startSrcSec, startOutSec, segSec, isAlive, onProgress).run()
        } catch (e: Throwable) {
            Log.w(TAG, "transcode seg=$startSeg fail: ${e.message}", e)
            // When the exception has no message, the class name is logged instead.
            ServerLog.log(TAG, "ERROR seg=$startSeg: ${e.message ?: e.javaClass.simpleName}")
            -2  // 任何异常都按失败处理
        }
    }

    /** 挑选支持 mime 的编解码器：硬件实现优先，否则返回第一个软件实现。
     * API<29 时按名称前缀（omx.google./c2.android./.sw.）判断为软件实现。 */
    private fun pickCodecName(mime: String, encoder: Boolean): String? {
        // REGULAR_CODECS limits the list to codecs suitable for regular use, leaving out those
        // meant only for special modes.
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        var fallback: String? = null
        for (mi in list.codecInfos) {
            // This check keeps decoders and encoders of the same MIME type apart.
            if (mi.isEncoder != encoder) continue
            for (ts in mi.supportedTypes) {
                if (!ts.equals(mime, ignoreCase = true)) continue
                // From API 29 the platform reports hardware acceleration directly; below that the
                // name heuristic decides, so a name beginning omx.google. counts as software.
                val hw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mi.isHardwareAccelerated
                } else {
                    val n = mi.name.lowercase()
                    !(n.startsWith("omx.google.") || n.startsWith("c2.android.") ||
                        n.contains(".sw."))
                }
                // The first hardware match in list order wins at once; software matches fill the
                // fallback only once, so the earliest software codec is returned when no hardware
                // one exists, and break skips the rest of this codec's types.
                if (hw) return mi.name
                if (fallback == null) fallback = mi.name
                break
            }
        }
        // Null means no codec of this kind handles the MIME type; both callers turn that into an
        // error.
        return fallback
    }

    /**
     * Holds all state for one transcode and is single use, since run releases the extractor and
     * codecs in its finally block.
     */
    private class Session(
        private val input: File,
        private val outDir: File,
        private val audioExtractorTrack: Int,
        private val downmixStereo: Boolean,
        private val startSeg: Int,
        startSrcSec: Double,
        startOutSec: Double,
        segSec: Double,
        private val isAlive: () -> Boolean,
        private val onProgress: () -> Unit,
    ) {
        // 源/目标时间映射：续点（startSrcSec>0）把源起点映射到 output 起点
        private val startSrcUs = (startSrcSec * 1_000_000).roundToLong().coerceAtLeast(0)
        /**
         * Seconds become microseconds, rounded and clamped at zero; 12.5 s becomes 12500000 us.
         */
        private val startOutUs = (startOutSec * 1_000_000).roundToLong().coerceAtLeast(0)
        /**
         * With startSrcSec 120 and startOutSec 60, remapUs is -60000000, so a source frame at 125
         * s is muxed at 65 s.
         */
        private val remapUs = startOutUs - startSrcUs // 把源 pts 重映射到 output 时基
        /**
         * Segments last at least one second, so segSec 0.4 still gives 1000000 us; this length
         * sets the boundary spacing and the encoder's key frame interval.
         */
        private val segUs = (segSec * 1_000_000).roundToLong().coerceAtLeast(1_000_000)
        /**
         * Measured in wall-clock time across passes where no segment rotated and neither encoder
         * wrote a sample.
         */
        private val stallMs = 30_000L // 持续无进展超 30s 判失败

        /**
         * One extractor serves both selected tracks; samples arrive interleaved, and run
         * dispatches each one to the decoder of its track.
         */
        private val extractor = MediaExtractor()
        private var videoTrack = -1
        private var audioTrack = -1
        private var videoFormat: MediaFormat? = null
        private var audioFormat: MediaFormat? = null
        /**
         * These defaults are replaced from the audio track format and again from the decoder's
         * output format.
         */
        private var srcChannels = 2
        private var srcSampleRate = 48000 // AAC 编码采样率（源采样率，上限 48 kHz）
        private var pcmSampleRate = 48000 // 解码输出的采样率，编码前重采样到 srcSampleRate

        private var videoDecoder: MediaCodec? = null
        private var videoEncoder: MediaCodec? = null
        private var encoderSurface: Surface? = null
        private var audioDecoder: MediaCodec? = null
        private var audioEncoder: MediaCodec? = null
        /**
         * videoOutFormat comes from the encoder and gates the muxer start; audioOutFormat is set
         * in setup and replaced when the audio encoder reports its own format.
         */
        private var videoOutFormat: MediaFormat? = null
        private var audioOutFormat: MediaFormat? = null

        /**
         * The track indices belong to the current muxer and are reassigned each time a new segment
         * file starts.
         */
        private var muxer: MpegTsMuxer? = null
        private var muxVideoIdx = -1
        private var muxAudioIdx = -1
        private var muxStarted = false
        private var segIndex = startSeg
        /**
         * The first boundary is the end of the starting segment in output time; startSeg 3 with 6
         * s segments gives 24000000 us, which keeps segment numbers and output timestamps aligned
         * on resume.
         */
        private var nextBoundaryUs = (startSeg + 1L) * segUs
        /**
         * Set only when a video sample is written; run returns -2 at end of input if it is still
         * false.
         */
        private var producedAny = false
        private var syncRequested = false // 当前段边界是否已请求关键帧
        /**
         * The encoder-side flags record that an encoder emitted EOS, while the input-side flags
         * below record that a decoder accepted it; run finishes only on the encoder side.
         */
        private var videoEncoderSawEos = false
        private var audioEncoderSawEos = false
        private var videoInputEos = false
        private var audioInputEos = false

        /**
         * Returns 0 after the last segment closes with output, -1 when isAlive turns false, and -2
         * on a stall or when no video sample was written; exceptions go to the outer run.
         */
        fun run(): Int {
            // Setup runs inside the try too, so a failing setup still releases what it made.
            try {
                extractor.setDataSource(input.absolutePath)
                pickTracks()
                setupVideoCodecs()
                setupAudioCodecs()

                // 续点从 startSrcUs 之前最近的关键帧开始读；早于 startSrcUs 的样本在 drain 阶段丢弃
                if (startSrcUs > 0) {
                    // Decoding has to begin at a key frame, so the frames between it and
                    // startSrcUs still pass through the decoders and are only filtered out while
                    // draining.
                    extractor.seekTo(startSrcUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                } else {
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                }

                var extractorEof = false
                // The clock starts at loop entry, so a pipeline that never produces anything fails
                // after stallMs.
                var lastProgressAt = System.currentTimeMillis()
                while (isAlive()) {
                    // 每轮把一个采样送到所属轨道的解码器
                    if (!extractorEof) {
                        // A negative index means the selected tracks have no more samples.
                        val t = extractor.getSampleTrackIndex()
                        if (t < 0) {
                            // A decoder with no free input buffer is offered its EOS again on the
                            // next pass.
                            extractorEof = signalEndOfStream()
                        } else if (t == videoTrack) {
                            // feedDecoder advances the extractor only when it queued the sample,
                            // so with no free input buffer the same sample is offered again on the
                            // next pass.
                            feedDecoder(videoDecoder!!)
                        } else if (t == audioTrack) {
                            val ad = audioDecoder
                            // Audio samples are skipped when there is no audio decoder.
                            if (ad != null) feedDecoder(ad) else extractor.advance()
                        } else {
                            // Only the video and audio tracks are selected, so this branch just
                            // steps past anything else.
                            extractor.advance()
                        }
                    }

                    // A larger segIndex after draining means drainVideoEncoder rotated a segment
                    // during this pass.
                    val before = segIndex
                    drainVideoDecoder()
                    // The decoder is drained before the encoder so frames rendered to the Surface
                    // in this pass have a chance to come out encoded.
                    val vBuf = drainVideoEncoder()
                    var aBuf = false
                    // Audio is drained only when an audio decoder exists; otherwise aBuf stays
                    // false.
                    audioDecoder?.let { drainAudioDecoder(); aBuf = drainAudioEncoder() }

                    val now = System.currentTimeMillis()
                    // Progress means a segment rotation or a sample written by either encoder;
                    // decoder activity alone doesn't count.
                    if (segIndex <= before && !vBuf && !aBuf) {
                        if (now - lastProgressAt > stallMs) {
                            ServerLog.log(TAG, "STALL seg=$segIndex frontier")
                            return -2
                        }
                    } else {
                        lastProgressAt = now  // 有进展重置
                    }

                    // After input EOS the loop keeps draining until both encoders emit EOS, and
                    // the short sleep keeps this tail from spinning.
                    if (extractorEof) {
                        val vEos = videoEncoderSawEos
                        val aEos = audioEncoder == null || audioEncoderSawEos
                        if (vEos && aEos) {
                            // Closes the last open segment, which deletes it if it is too small.
                            closeSegment()
                            return if (producedAny) 0 else -2
                        }
                        Thread.sleep(2L)
                    }
                }
                // Reached only when isAlive returns false; releaseAll then releases any open muxer
                // without closeSegment's size check or onProgress.
                return -1
            } finally {
                releaseAll()
            }
        }

        // ==== 探测 ============================================

        private fun pickTracks() {
            // All audio track indices are collected but only the first video track is kept; a file
            // with no video fails the require below.
            val audios = ArrayList<Int>()
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                // Tracks with no MIME string are skipped.
                val mime = f.getString(MediaFormat.KEY_MIME)?.lowercase() ?: continue
                if (mime.startsWith("video/") && videoTrack < 0) {
                    videoTrack = i
                    videoFormat = f
                } else if (mime.startsWith("audio/")) {
                    audios.add(i)
                }
            }
            require(videoTrack >= 0) { "无视频轨" }
            // 优先用调用方指定的音轨，否则取第一条音轨；没有音轨则只处理视频
            audioTrack = if (audioExtractorTrack >= 0 && audioExtractorTrack in audios)
                audioExtractorTrack else if (audios.isNotEmpty()) audios.first() else -1
            if (audioTrack >= 0) {
                audioFormat = extractor.getTrackFormat(audioTrack)
                val af = audioFormat!!
                // A missing channel count becomes 2, and zero or a negative count becomes 1.
                srcChannels = (if (af.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                    af.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 2)
                    .coerceAtLeast(1)
                pcmSampleRate = if (af.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                    af.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 48000
                // The AAC rate is the source rate clamped to 8000..48000, so 96000 Hz input is
                // encoded at 48000 Hz and its PCM is resampled down by half.
                srcSampleRate = pcmSampleRate.coerceIn(8000, 48000)
            }
            // The extractor returns samples only from selected tracks, so other tracks never reach
            // the loop.
            extractor.selectTrack(videoTrack)
            if (audioTrack >= 0) extractor.selectTrack(audioTrack)
        }

        // ==== 视频编解码 ========================================

        private fun setupVideoCodecs() {
            // Never null here, because pickTracks requires a video track.
            val vF = videoFormat!!
            val mime = vF.getString(MediaFormat.KEY_MIME) ?: error("无视频 MIME")
            // 宽高取源尺寸，向上对齐到偶数
            val rawW = vF.intOf(MediaFormat.KEY_WIDTH, 1280)
            val rawH = vF.intOf(MediaFormat.KEY_HEIGHT, 720)
            // Odd sizes round up, so 1279x719 becomes 1280x720.
            val w = ((rawW + 1) / 2) * 2
            val h = ((rawH + 1) / 2) * 2
            // A missing frame rate defaults to 30, and every value is clamped to 15..60.
            val fps = vF.intOf(MediaFormat.KEY_FRAME_RATE, 30).coerceIn(15, 60)
            // 码率按像素数分档
            val px = w * h
            // For example, 1920x1080 gets 6 Mbps, 1280x720 gets 3.5 Mbps and 854x480 gets 1.8
            // Mbps.
            val vBitrate = when { px >= 1920 * 1080 -> 6_000_000; px >= 1280 * 720 -> 3_500_000; else -> 1_800_000 }

            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                // COLOR_FormatSurface is what allows createInputSurface to serve as the encoder's
                // input.
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                )
                setInteger(MediaFormat.KEY_BIT_RATE, vBitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                // The key frame interval in whole seconds equals the segment length, so 6 s
                // segments ask for a key frame every 6 s, alongside the per-boundary requests.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (segUs / 1_000_000).toInt().coerceAtLeast(1))
                setInteger(MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
                setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                // Level 4.1 is used at 1080p pixel counts or more, and 3.1 otherwise.
                setInteger(MediaFormat.KEY_LEVEL, if (px >= 1920*1080) MediaCodecInfo.CodecProfileLevel.AVCLevel41 else MediaCodecInfo.CodecProfileLevel.AVCLevel31)
                // 禁用 B 帧
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
                }
            }
            // 编码器硬件优先，软件兜底
            val encName = pickCodecName(MediaFormat.MIMETYPE_VIDEO_AVC, encoder = true)
                ?: error("无 H.264 编码器")
            val enc = MediaCodec.createByCodecName(encName)
            // The encoder must be configured before createInputSurface, and the surface must exist
            // before the decoder is configured with it, which fixes this order.
            enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoderSurface = enc.createInputSurface()
            enc.start()
            videoEncoder = enc

            // 解码器硬件优先，软件兜底；输出直接渲染到编码器输入 Surface
            val decName = pickCodecName(mime, encoder = false)
                ?: error("无视频解码器 $mime")
            val dec = MediaCodec.createByCodecName(decName)
            try {
                // Passing the encoder surface makes decoded frames render into the encoder rather
                // than into byte buffers.
                dec.configure(vF, encoderSurface, null, 0)
            } catch (t: Throwable) {
                // The decoder is released here because it isn't stored in videoDecoder yet, so
                // releaseAll would miss it.
                dec.release()
                error("视频解码器配置失败($mime): ${t.message}")
            }
            dec.start()
            videoDecoder = dec

            Log.i(TAG, "video $mime -> AVC ${w}x$h@$fps dec=$decName enc=$encName")
            ServerLog.log(TAG, "video $mime->AVC ${w}x$h@$fps hwdec=$decName hwenc=${encName}")
        }

        // ==== 音频编解码 ========================================

        private fun setupAudioCodecs() {
            // With no audio track both audio codecs stay null and the pipeline runs video only.
            val aF = audioFormat ?: return
            // The audio decoder is chosen by type, not through pickCodecName.
            val dec = MediaCodec.createDecoderByType(aF.getString(MediaFormat.KEY_MIME)!!)
            dec.configure(aF, null, null, 0)
            dec.start()
            audioDecoder = dec

            // Output is stereo AAC-LC at the clamped rate, because each PCM block is downmixed and
            // resampled to match before it is queued.
            val outFmt = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, srcSampleRate, 2,
            ).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 192_000)
                // Input buffers are 32 KiB; feedAudioEncoder splits larger PCM blocks across
                // several buffers.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 32 * 1024)
            }
            val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            enc.configure(outFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()
            audioEncoder = enc
            // Set now so audioOutFormat is non-null whenever an audio track exists;
            // drainAudioEncoder replaces it with the encoder's reported format.
            audioOutFormat = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, srcSampleRate, 2,
            )
        }

        // ==== 解码 -> 编码 泵循环 ================================

        private fun feedDecoder(codec: MediaCodec) {
            // With no free buffer the extractor isn't advanced, so this sample stays current for
            // the next pass.
            val idx = codec.dequeueInputBuffer(TIMEOUT_US)
            if (idx < 0) return
            val buf = codec.getInputBuffer(idx) ?: return
            buf.clear()
            val size = extractor.readSampleData(buf, 0)
            // A negative read size is taken as the end of the track and queued as EOS.
            if (size < 0) {
                codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            } else {
                // The source timestamp is kept; remapping to output time happens only when encoded
                // samples are written.
                codec.queueInputBuffer(idx, 0, size, extractor.getSampleTime(), 0)
                extractor.advance()
            }
        }

        /** Returns true once every decoder has taken its END_OF_STREAM. */
        private fun signalEndOfStream(): Boolean {
            // 向两路解码器输入送 END_OF_STREAM
            if (!videoInputEos) videoInputEos = videoDecoder?.let { queueInputEos(it) } ?: false
            // As with video above, the flag latches once this decoder accepts EOS, so EOS is never
            // queued to it twice.
            if (!audioInputEos) audioInputEos = audioDecoder?.let { queueInputEos(it) } ?: false
            // A missing audio decoder counts as finished.
            return videoInputEos && (audioDecoder == null || audioInputEos)
        }

        private fun drainVideoDecoder() {
            val dec = videoDecoder ?: return
            val info = MediaCodec.BufferInfo()
            while (true) {
                // A zero timeout polls; the loop empties all ready output and returns on
                // TRY_AGAIN_LATER.
                val idx = dec.dequeueOutputBuffer(info, 0)
                when {
                    idx == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                    idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> continue
                    idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> continue
                    idx >= 0 -> {
                        val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        // 早于 startSrcUs 的帧不渲染到编码器
                        val render = !eos && info.size > 0 && info.presentationTimeUs >= startSrcUs - 1_000
                        if (render) {
                            // 即将越过段边界时提前请求关键帧
                            if (info.presentationTimeUs + remapUs >= nextBoundaryUs && !syncRequested) {
                                requestVideoSync(); syncRequested = true
                            }
                        }
                        // Passing render as true sends the frame to the encoder surface; false
                        // discards it.
                        dec.releaseOutputBuffer(idx, render)
                        if (eos) {
                            // 解码结束后通知编码器输入结束
                            try { videoEncoder?.signalEndOfInputStream() } catch (_: Exception) {}
                            return
                        }
                    }
                }
            }
        }

        /**
         * Returns true if at least one sample was written to the muxer during this call.
         */
        private fun drainVideoEncoder(): Boolean {
            val enc = videoEncoder ?: return false
            val info = MediaCodec.BufferInfo()
            var produced = false
            while (true) {
                val idx = enc.dequeueOutputBuffer(info, 0)
                when {
                    idx == MediaCodec.INFO_TRY_AGAIN_LATER -> return produced
                    idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // The first format change gives the muxer its video format, so the first
                        // segment can start here.
                        videoOutFormat = enc.outputFormat
                        ensureMuxerStarted()
                    }
                    idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> continue
                    idx >= 0 -> {
                        val out = enc.getOutputBuffer(idx)
                        val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        // Codec config buffers aren't written as samples; the track format taken
                        // from outputFormat carries that data.
                        val cfg = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                        if (out != null && info.size > 0 && !cfg) {
                            val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                            // 时基：源 -> 目标时基
                            val pts = (info.presentationTimeUs + remapUs)
                                .coerceAtLeast(0)
                            // 关键帧越过段边界时切到下一段
                            if (key && muxStarted && pts >= nextBoundaryUs) {
                                // Rotation happens only at a key frame, so each new file starts
                                // with one; a key frame at 6033000 us past a 6000000 boundary
                                // opens the next segment, while non-key frames past it stay in the
                                // current one.
                                rotateSegment()
                            }
                            // Does nothing once the muxer is started; before that it may still be
                            // waiting on the audio format.
                            ensureMuxerStarted()
                            // Frames encoded before the muxer starts are released without being
                            // written.
                            if (muxStarted && muxVideoIdx >= 0) {
                                // The timestamp is overwritten in place with its output-time value
                                // before the write.
                                info.presentationTimeUs = pts
                                muxer!!.writeSampleData(muxVideoIdx, out, info)
                                producedAny = true
                                produced = true
                            }
                        }
                        enc.releaseOutputBuffer(idx, false)
                        // The encoder's EOS output is what run waits for before finishing.
                        if (eos) { videoEncoderSawEos = true; return produced }
                    }
                }
            }
        }

        /**
         * Asks the encoder for a key frame soon; failures are ignored, and rotation then waits for
         * the next scheduled key frame.
         */
        private fun requestVideoSync() {
            try {
                val b = Bundle(); b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                videoEncoder?.setParameters(b)
            } catch (_: Exception) {}
        }

        private fun drainAudioDecoder() {
            val dec = audioDecoder ?: return
            val enc = audioEncoder ?: return
            val info = MediaCodec.BufferInfo()
            while (true) {
                val idx = dec.dequeueOutputBuffer(info, 0)
                when {
                    idx == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                    // The decoder's own layout and rate replace the container's, which may differ
                    // (HE-AAC doubles the rate).
                    idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> dec.outputFormat.let { f ->
                        srcChannels = f.intOf(MediaFormat.KEY_CHANNEL_COUNT, srcChannels).coerceAtLeast(1)
                        pcmSampleRate = f.intOf(MediaFormat.KEY_SAMPLE_RATE, pcmSampleRate)
                    }
                    idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> continue
                    idx >= 0 -> {
                        val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        // 音频同样丢弃早于 startSrcUs 的样本
                        if (info.size > 0 && info.presentationTimeUs >= startSrcUs - 1_000) {
                            val buf = dec.getOutputBuffer(idx)
                            if (buf != null) {
                                // Position and limit select exactly the valid bytes, so the short
                                // view covers info.size / 2 samples.
                                buf.position(info.offset); buf.limit(info.offset + info.size)
                                val pcm = ShortArray(info.size / 2)
                                buf.asShortBuffer().get(pcm)
                                // Channels are mixed to stereo first, then the rate is converted;
                                // an HE-AAC track listed at 24000 Hz that decodes at 48000 Hz is
                                // resampled back to 24000.
                                val normalized = resample(downmixToStereo(pcm, srcChannels), pcmSampleRate, srcSampleRate)
                                // The decoder timestamp, still in source time, is the base for
                                // every encoder buffer cut from this block.
                                feedAudioEncoder(normalized, info.presentationTimeUs, enc)
                            }
                        }
                        dec.releaseOutputBuffer(idx, false)
                        if (eos) {
                            // The encoder's EOS travels as an empty input buffer; while waiting
                            // for one, encoder output keeps draining, and if isAlive turns false
                            // first, the EOS is not queued.
                            val ei = awaitInputBuffer(enc, isAlive) { drainAudioEncoder() }
                            if (ei >= 0) enc.queueInputBuffer(ei, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            return
                        }
                    }
                }
            }
        }

        private fun feedAudioEncoder(pcm: ShortArray, basePtsUs: Long, enc: MediaCodec) {
            var i = 0
            while (i < pcm.size) {
                val idx = awaitInputBuffer(enc, isAlive) { drainAudioEncoder() }
                // Stopping partway leaves the rest of this block unqueued.
                if (idx < 0) return
                val buf = enc.getInputBuffer(idx) ?: return
                buf.clear()
                // Each buffer takes as many shorts as fit, so a 32768-byte buffer holds 16384
                // shorts.
                val shorts = minOf(buf.remaining() / 2, pcm.size - i)
                for (f in 0 until shorts) buf.putShort(pcm[i + f])
                // i counts interleaved stereo shorts, so i / 2 is the frame offset. For example,
                // at 48000 Hz, i = 1920 gives 960 frames, which is 20000 us after basePtsUs.
                val ptsUs = basePtsUs + (i / 2 * 1_000_000L / srcSampleRate)
                enc.queueInputBuffer(idx, 0, shorts * 2, ptsUs, 0)
                i += shorts
            }
        }

        /**
         * Returns true if a sample was written; output arriving before the muxer starts is
         * released and dropped.
         */
        private fun drainAudioEncoder(): Boolean {
            val enc = audioEncoder ?: return false
            val info = MediaCodec.BufferInfo()
            var produced = false
            while (true) {
                val idx = enc.dequeueOutputBuffer(info, 0)
                when {
                    idx == MediaCodec.INFO_TRY_AGAIN_LATER -> return produced
                    // Replaces the format from setupAudioCodecs; it is read when the next muxer
                    // starts.
                    idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> { audioOutFormat = enc.outputFormat }
                    idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> continue
                    idx >= 0 -> {
                        val out = enc.getOutputBuffer(idx)
                        val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        val cfg = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                        if (out != null && info.size > 0 && !cfg && muxStarted && muxAudioIdx >= 0) {
                            // Audio uses the same remapUs as video, so both tracks share one
                            // output timeline.
                            val pts = (info.presentationTimeUs + remapUs).coerceAtLeast(0)
                            info.presentationTimeUs = pts
                            muxer!!.writeSampleData(muxAudioIdx, out, info)
                            produced = true
                        }
                        enc.releaseOutputBuffer(idx, false)
                        if (eos) { audioEncoderSawEos = true; return produced }
                    }
                }
            }
        }

        /** 单声道复制为双声道；多声道按 L/R + 0.707·C + 环绕混为立体声。 */
        private fun downmixToStereo(pcm: ShortArray, channels: Int): ShortArray {
            // Stereo input comes back as the same array.
            if (channels == 2) return pcm
            // Trailing samples that don't fill a whole frame are left out.
            val frames = pcm.size / channels
            val out = ShortArray(frames * 2)
            // Mono, and any count below 1, copies each sample to both sides.
            if (channels <= 1) {
                for (f in 0 until frames) { out[f*2] = pcm[f]; out[f*2+1] = pcm[f] }
                return out
            }
            for (f in 0 until frames) {
                val b = f * channels
                val fl = pcm[b]; val fr = pcm[b+1]
                val c = if (channels > 2) pcm[b+2].toInt() else 0
                // With six or more channels, indices 4 and 5 feed left and right and index 3 is
                // unused; with five, index 4 feeds both sides; with four, index 3 feeds both.
                val sl = if (channels > 4) pcm[b+4].toInt() else if (channels > 3) pcm[b+3].toInt() else 0
                val sr = if (channels > 5) pcm[b+5].toInt() else sl
                // Sums are clipped to 16 bits; L 30000 plus C 10000, which scales to 7070, gives
                // 37070 and is stored as 32767.
                out[f*2]   = (fl + (c * 0.707).roundToInt() + sl).coerceIn(-32768, 32767).toShort()
                out[f*2+1] = (fr + (c * 0.707).roundToInt() + sr).coerceIn(-32768, 32767).toShort()
            }
            return out
        }

        // ==== Muxer 管理 ======================================

        private fun ensureMuxerStarted() {
            // Waits for the video format and, when an audio track exists, the audio format too;
            // the return inside the elvis exits the whole function.
            if (muxStarted) return
            val vf = videoOutFormat ?: return
            val af = if (audioTrack >= 0) audioOutFormat ?: return else null
            startMuxer(segIndex, vf, af)
        }

        private fun startMuxer(index: Int, vf: MediaFormat, af: MediaFormat?) {
            // Index 7 gives the file seg_00007.ts.
            val out = File(outDir, "seg_%05d.ts".format(index))
            val m = MpegTsMuxer(out)
            muxVideoIdx = m.addTrack(vf)
            // Video is always added before audio.
            muxAudioIdx = if (af != null) m.addTrack(af) else -1
            m.start()
            muxer = m
            muxStarted = true
        }

        private fun rotateSegment() {
            // rotateSegment returns without closing anything while videoOutFormat is null.
            val vf = videoOutFormat ?: return
            val af = if (audioTrack >= 0) audioOutFormat else null
            // closeSegment checks the file under the old segIndex, so it must run before the
            // increment.
            closeSegment()
            segIndex++
            nextBoundaryUs += segUs
            // 新段允许再次请求关键帧
            syncRequested = false
            startMuxer(segIndex, vf, af)
            // onProgress fires here for the rotation and again in closeSegment for a kept file, so
            // a single rotation can report twice.
            onProgress()
        }

        private fun closeSegment() {
            val m = muxer ?: return
            // Release errors are ignored so the flags below are still reset.
            try { m.release() } catch (_: Exception) {}
            muxer = null; muxStarted = false

            // 过小的分段视为空段并删除
            val f = File(outDir, "seg_%05d.ts".format(segIndex))
            // Files of 32 bytes or less are deleted and not reported; a kept file triggers
            // onProgress.
            if (f.isFile && f.length() > 32) onProgress() else f.delete()
        }

        // ==== 清理 ============================================

        private fun releaseAll() {
            // Each codec is stopped and then released, each step guarded, so one failure never
            // skips the rest.
            listOf(videoDecoder, videoEncoder, audioDecoder, audioEncoder).forEach { c ->
                safe { c?.stop() }
                safe { c?.release() }
            }
            // The surface is released after the encoder that created it.
            safe { encoderSurface?.release() }
            safe { muxer?.release() }
            safe { extractor.release() }
            // Nulling the fields lets a second release pass skip codecs that are already released.
            videoDecoder = null; videoEncoder = null
            audioDecoder = null; audioEncoder = null
            encoderSurface = null; muxer = null
        }
    }

    // ==== 工具扩展 ============================================

    /**
     * Waits for a free input buffer of [enc], calling [drain] meanwhile so the encoder's output keeps
     * moving and no PCM or end of stream is dropped; -1 once [alive] turns false.
     */
    internal fun awaitInputBuffer(enc: MediaCodec, alive: () -> Boolean, drain: () -> Unit): Int {
        // Each attempt waits up to TIMEOUT_US, so alive is checked about every 10 ms plus the time
        // drain takes.
        while (alive()) {
            val idx = enc.dequeueInputBuffer(TIMEOUT_US)
            if (idx >= 0) return idx
            drain()
        }
        return -1
    }

    /**
     * Queues END_OF_STREAM into [dec]'s input. False while no input buffer is free or the codec
     * throws, so the caller offers it again on its next pass.
     */
    internal fun queueInputEos(dec: MediaCodec): Boolean = try {
        // Waits at most TIMEOUT_US for a free buffer.
        val idx = dec.dequeueInputBuffer(TIMEOUT_US)
        if (idx >= 0) dec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        idx >= 0
    } catch (_: Exception) {
        false
    }

    /** 立体声 PCM 线性插值重采样，[from] Hz → [to] Hz；同采样率原样返回。 */
    internal fun resample(pcm: ShortArray, from: Int, to: Int): ShortArray {
        if (from == to) return pcm
        val frames = pcm.size / 2
        // The output frame count is truncated: 1024 frames from 44100 to 48000 Hz give 1114
        // frames.
        val out = ShortArray((frames.toLong() * to / from).toInt() * 2)
        for (f in 0 until out.size / 2) {
            // pos is the fractional source frame; going from 44100 to 48000, output frame 10 maps
            // to 9.1875, blending 81.25% of frame 9 with 18.75% of frame 10.
            val pos = f.toDouble() * from / to
            val a = pos.toInt()
            // The neighbour is clamped to the last frame, so the final output frames never read
            // past the input.
            val b = minOf(a + 1, frames - 1)
            for (c in 0..1) out[f * 2 + c] = (pcm[a * 2 + c] * (1 - (pos - a)) + pcm[b * 2 + c] * (pos - a)).roundToInt().toShort()
        }
        return out
    }

    /**
     * Only Exception is swallowed; an Error still propagates.
     */
    @Suppress("NOTHING_TO_INLINE")
    private inline fun safe(block: () -> Unit) { try { block() } catch (_: Exception) {} }
}

/**
 * Returns def when the key is missing or getInteger throws, such as when the value is stored as
 * another type.
 */
internal fun MediaFormat.intOf(key: String, def: Int): Int = try {
    if (containsKey(key)) getInteger(key) else def
} catch (_: Exception) { def }
