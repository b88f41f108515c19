/*
 * Turns a local video file into a fragmented MP4 stream on a background thread. Video frames are
 * decoded by MediaCodec straight onto the input surface of an H.264 encoder. Audio is either
 * copied as is, or decoded, downmixed, resampled and encoded again as stereo AAC, and every
 * encoded sample goes to an Fmp4FragmentMuxer writing into one cache directory per key.
 * ensureStream picks the key, reuses or rebuilds a job and starts a TranscodeSession thread, while
 * waitUntilPlayable, statusJson and resolveAsset read the same directory from request threads.
 * Within a session, run has to call pickTracks, then setupCodecs, then pump, and the muxer starts
 * only once every needed track format is known.
 */
package com.belsavo.server

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Log
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * 实时转码引擎：
 * MediaCodec 硬解 → Surface → MediaCodec 硬编 H.264 → fMP4 分段。
 */
object MediaCodecFmp4Engine {
    private const val TAG = "MediaCodecFmp4"
    /**
     * Microseconds that feed waits for a free decoder input buffer; the drain loops poll with a
     * timeout of 0 instead.
     */
    private const val TIMEOUT_US = 10_000L
    /**
     * Jobs by cache key, read without a lock; ensureStream writes them under startLock, but
     * getJobOrRecover and a cancelled run change them without it.
     */
    private val jobs = ConcurrentHashMap<String, StreamJob>()
    /**
     * Makes the re-check, cleanup, directory reset and thread start in ensureStream one step, so
     * two requests for one key start only one session.
     */
    private val startLock = Any()
    /**
     * Each StreamJob built without an explicit jobId takes the next value, starting at 1.
     */
    private val idGen = AtomicLong(1)

    /**
     * Holds the text of the latest warmUp failure or session failure; a successful warmUp sets it
     * back to null.
     */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * Succeeds only when the helper reports at least one H.264 encoder; a thrown error also counts
     * as failure, and its message is kept in lastError.
     */
    fun warmUp(context: Context): Boolean {
        return try {
            if (MediaCodecListHelper.avcEncoderCount() <= 0) {
                lastError = "无可用 H.264 编码器"
                false
            } else {
                lastError = null
                true
            }
        } catch (e: Throwable) {
            lastError = e.message
            false
        }
    }

    /**
     * Hashes path, modification time, size and the options, so editing the file or changing an
     * option gives a new key and a new directory. The key is only the hex form of a 32-bit String
     * hash, so two different inputs can share one. For example, audioTrack -1 with forceStereo
     * true and the other flags false hashes a string ending "|a-1|s1|fv0|fa0".
     */
    fun cacheKey(input: File, audioTrack: Int, forceStereo: Boolean, forceVideo: Boolean, forceAudio: Boolean): String {
        val raw = "fmp4|${input.absolutePath}|${input.lastModified()}|${input.length()}|a$audioTrack|s${if (forceStereo) 1 else 0}|fv${if (forceVideo) 1 else 0}|fa${if (forceAudio) 1 else 0}"
        return Integer.toHexString(raw.hashCode())
    }

    /**
     * Returns at once; the transcode runs on a daemon thread, so a caller that needs output polls
     * with waitUntilPlayable or statusJson. A missing file throws IllegalArgumentException and a
     * failed warmUp throws IllegalStateException.
     */
    fun ensureStream(
        context: Context,
        input: File,
        audioTrack: Int = -1,
        forceStereo: Boolean = true,
        forceVideo: Boolean = false,
        forceAudio: Boolean = false,
    ): StreamJob {
        require(input.isFile) { "文件不存在" }
        if (!warmUp(context)) error(lastError ?: "MediaCodec 不可用")
        val key = cacheKey(input, audioTrack, forceStereo, forceVideo, forceAudio)
        // Lock-free fast path. A running or finished job is reused. A failed job is kept only if
        // it already reached a playable state; otherwise it is dropped so a new attempt can start.
        // So is a job whose directory a cleanup or sweep has removed.
        jobs[key]?.let { job ->
            if (job.dir.isDirectory && (!job.failed || job.isPlayable())) return job
            // Dropping the entry here lets the locked path below build a fresh job for the same
            // key.
            jobs.remove(key)
        }
        synchronized(startLock) {
            // Checked again because another thread may have started this key between the fast path
            // and taking the lock.
            jobs[key]?.let { return it }
            val base = File(context.cacheDir, "fmp4").apply { mkdirs() }
            // Pruning runs before each new start and may delete the directory of a job still in
            // the map; the fast path then drops that job on its next lookup.
            cleanup(base)
            val dir = File(base, key)
            // A complete earlier run (done.flag plus init.mp4) is served as "cached" with no
            // transcoding; here every frag_ file counts, whatever its size.
            if (dir.exists() && File(dir, "done.flag").exists() && File(dir, "init.mp4").exists()) {
                val job = StreamJob(
                    key = key,
                    dir = dir,
                    done = true,
                    mode = "cached",
                    durationSec = probeDuration(input),
                    fragmentCount = dir.listFiles()?.count { it.name.startsWith("frag_") } ?: 0,
                    initReady = true,
                )
                jobs[key] = job
                return job
            }
            if (dir.exists()) {
                // A half-written directory is emptied so fragments left by an interrupted run
                // cannot mix with the new ones.
                dir.listFiles()?.forEach { it.delete() }
            } else {
                dir.mkdirs()
            }
            // Only one transcode runs at a time: each unfinished job is flagged, its pump loop
            // stops, and its run removes it from the map.
            jobs.values.forEach { if (!it.done) it.cancel.set(true) }
            // Starts with mode "" and done false; the session fills in the mode once it has chosen
            // its tracks.
            val job = StreamJob(key = key, dir = dir, durationSec = probeDuration(input))
            jobs[key] = job
            // Any exception from the session marks the job failed instead of escaping the thread,
            // and the daemon flag keeps this thread from holding the process open.
            Thread({
                runCatching {
                    TranscodeSession(
                        input = input,
                        job = job,
                        preferredAudioTrack = audioTrack,
                        forceStereo = forceStereo,
                        forceAudio = forceAudio,
                    ).run()
                }.onFailure {
                    // failed is set before failMessage, so a poller can see failed with no message
                    // yet; the readers fall back to their own default text.
                    job.failed = true
                    job.failMessage = it.message ?: it.javaClass.simpleName
                    lastError = job.failMessage
                    Log.e(TAG, "stream failed", it)
                }
            }, "fmp4-$key").apply { isDaemon = true }.start()
            return job
        }
    }

    /**
     * Polls every 40 ms, refreshing fragmentCount (frag files over 32 bytes) and initReady from
     * disk. It returns once isPlayable holds, and throws as soon as the job has failed without
     * playable output. With the default 3000 ms that is about 75 polls.
     */
    fun waitUntilPlayable(job: StreamJob, timeoutMs: Long = 3000): StreamJob {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val frags = job.dir.listFiles()?.count { it.name.startsWith("frag_") && it.length() > 32 } ?: 0
            job.fragmentCount = frags
            job.initReady = File(job.dir, "init.mp4").isFile
            if (job.isPlayable()) return job
            if (job.failed) error(job.failMessage ?: "转码失败")
            Thread.sleep(40)
        }
        // Checked once more because the last sleep can cross the deadline just as the first
        // fragment lands.
        if (job.isPlayable()) return job
        error("开播超时(>3s): ${job.failMessage ?: lastError ?: "-"}")
    }

    /**
     * Rebuilds a job from disk when the map has no entry, for example after a process restart or
     * after a cancelled run removed it. The directory must hold init.mp4; the duration is left at
     * 0.0 and the mode at "". No session is attached, so a job recovered without done.flag never
     * becomes done.
     */
    fun getJobOrRecover(context: Context, key: String): StreamJob? {
        jobs[key]?.let { return it }
        val dir = File(File(context.cacheDir, "fmp4"), key)
        if (!File(dir, "init.mp4").exists()) return null
        val done = File(dir, "done.flag").exists()
        val job = StreamJob(
            key = key,
            dir = dir,
            done = done,
            durationSec = 0.0,
            fragmentCount = dir.listFiles()?.count { it.name.startsWith("frag_") } ?: 0,
            initReady = true,
        )
        jobs[key] = job
        return job
    }

    fun resolveAsset(job: StreamJob, name: String): File {
        // Only init.mp4 and five-digit fragment names pass: "frag_00012.m4s" is accepted,
        // "frag_12.m4s" is not. Each failed check throws IllegalArgumentException.
        require(name == "init.mp4" || name.matches(Regex("frag_\\d{5}\\.m4s"))) { "invalid asset" }
        val file = File(job.dir, name).canonicalFile
        // The separator is appended so that a sibling directory whose name starts with the same
        // key cannot pass the prefix test.
        require(file.path.startsWith(job.dir.canonicalPath + File.separator)) { "path escape" }
        require(file.isFile) { "not found" }
        return file
    }

    fun statusJson(job: StreamJob): JSONObject {
        // Counts are taken from disk on every call rather than from the session's running totals.
        val frags = job.dir.listFiles()?.count { it.name.startsWith("frag_") && it.length() > 32 } ?: 0
        job.fragmentCount = frags
        return JSONObject()
            .put("ok", true)
            .put("key", job.key)
            .put("duration", job.durationSec)
            .put("fragments", frags)
            .put("initReady", File(job.dir, "init.mp4").isFile)
            .put("playable", job.isPlayable())
            .put("done", job.done)
            .put("failed", job.failed)
            .put("error", job.failMessage ?: JSONObject.NULL)
            .put("mode", job.mode)
    }

    /**
     * Shared between the session thread and request threads, so each mutable field is volatile.
     * Since jobId is a constructor property, two jobs for the same key never compare equal, and
     * jobs.remove(key, job) in run removes only that exact job.
     */
    data class StreamJob(
        val key: String,
        val dir: File,
        val jobId: Long = idGen.getAndIncrement(),
        val cancel: AtomicBoolean = AtomicBoolean(false),
        @Volatile var failed: Boolean = false,
        @Volatile var done: Boolean = false,
        @Volatile var failMessage: String? = null,
        @Volatile var mode: String = "",
        @Volatile var durationSec: Double = 0.0,
        @Volatile var fragmentCount: Int = 0,
        @Volatile var initReady: Boolean = false,
    ) {
        /**
         * Reads the disk directly and ignores initReady and fragmentCount: both init.mp4 and the
         * first fragment must exist and be over 32 bytes.
         */
        fun isPlayable(): Boolean {
            val init = File(dir, "init.mp4")
            val frag0 = File(dir, "frag_00000.m4s")
            return init.isFile && init.length() > 32 && frag0.isFile && frag0.length() > 32
        }
    }

    /**
     * Used once, on its own thread; it owns the extractor, every codec, the encoder surface and
     * the muxer for the length of one run.
     */
    private class TranscodeSession(
        private val input: File,
        private val job: StreamJob,
        private val preferredAudioTrack: Int,
        private val forceStereo: Boolean,
        private val forceAudio: Boolean,
    ) {
        private var extractor: MediaExtractor? = null
        private var videoDecoder: MediaCodec? = null
        private var videoEncoder: MediaCodec? = null
        private var audioDecoder: MediaCodec? = null
        private var audioEncoder: MediaCodec? = null
        private var encoderSurface: Surface? = null
        /**
         * Extractor track indices, or -1 when there is no such track.
         */
        private var videoTrack = -1
        private var audioTrack = -1
        private var videoFormat: MediaFormat? = null
        private var audioFormat: MediaFormat? = null
        private var muxer: Fmp4FragmentMuxer? = null
        /**
         * Muxer track indices, or -1 until ensureMux has added that track.
         */
        private var muxVideoIdx = -1
        private var muxAudioIdx = -1
        /**
         * Set once, by ensureMux; no sample reaches the muxer before it.
         */
        private var muxStarted = false
        private var videoEncoderSawEos = false
        private var audioEncoderSawEos = false
        /**
         * Set once that decoder has taken its end-of-stream buffer.
         */
        private var videoInputEos = false
        private var audioInputEos = false
        // The audio decoder's own channel count and rate, once it reports its output format
        private var pcmChannels = 0
        private var pcmRate = 0
        /**
         * Set by the first sample fed to a decoder, the first copied audio sample, or the first
         * non-config encoder output, whichever comes first. Every muxed timestamp is shifted back
         * by it and clamped at 0.
         */
        private var firstPtsUs = -1L
        /**
         * Also true when there is no audio at all, so pump then builds no audio codecs and needs
         * no audio EOS.
         */
        private var copyAudio = false

        fun run() {
            // Codecs, surface, extractor and muxer are released however the run ends.
            try {
                val ex = MediaExtractor()
                extractor = ex
                ex.setDataSource(input.absolutePath)
                pickTracks()
                // Copying needs AAC with 1 or 2 channels and both force flags off. Stereo AAC with
                // forceStereo false is copied; 6-channel AAC, or forceStereo true, is encoded
                // again. A missing channel count is taken as 2.
                val af = audioFormat
                // 单声道/立体声 AAC 直接封装，其余音频转码为立体声 AAC
                copyAudio = af == null || (!forceAudio && !forceStereo && run {
                    val mime = af.getString(MediaFormat.KEY_MIME)?.lowercase()
                    val ch = if (af.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) af.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 2
                    mime == MediaFormat.MIMETYPE_AUDIO_AAC && ch in 1..2
                })
                // Gives modes such as "v-transcode-h264+a-copy" or "v-transcode-h264+no-audio".
                job.mode = "v-transcode-h264+" + if (af == null) "no-audio" else (if (copyAudio) "a-copy" else "a-aac-stereo")
                Log.i(TAG, "start ${job.key} ${job.mode} dur=${job.durationSec}")
                setupCodecs()
                pump()
                // A cancelled job stopped midway: it writes no done.flag and leaves the map, so a
                // later request transcodes the file again.
                if (job.cancel.get()) {
                    // The two-argument remove leaves a newer job under the same key in place.
                    jobs.remove(job.key, job)
                    return
                }
                // The final flush runs before done.flag is written, so the flag appears only after
                // the last fragment. A run that throws first leaves no flag, and the next start
                // empties the directory.
                muxer?.flushFinal()
                File(job.dir, "done.flag").writeText("1")
                job.done = true
                job.fragmentCount = muxer?.fragmentCount ?: 0
                Log.i(TAG, "done ${job.key} frags=${job.fragmentCount}")
            } finally {
                releaseAll()
            }
        }

        /**
         * Takes the first video track only. The preferred audio index is used only if it is one of
         * the audio tracks, otherwise the first audio track; with audio tracks [1, 2], a
         * preference of 3 gives 1. With no video track it throws, which fails the job.
         */
        private fun pickTracks() {
            val ex = extractor!!
            val audios = mutableListOf<Int>()
            for (i in 0 until ex.trackCount) {
                val mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                when {
                    videoTrack < 0 && mime.startsWith("video/") -> {
                        videoTrack = i
                        videoFormat = ex.getTrackFormat(i)
                    }
                    mime.startsWith("audio/") -> audios += i
                }
            }
            require(videoTrack >= 0) { "无视频轨" }
            audioTrack = when {
                preferredAudioTrack >= 0 && preferredAudioTrack in audios -> preferredAudioTrack
                audios.isNotEmpty() -> audios.first()
                else -> -1
            }
            audioFormat = if (audioTrack >= 0) ex.getTrackFormat(audioTrack) else null
            // Only selected tracks are returned by the extractor, so pump sees samples from these
            // two tracks alone.
            ex.selectTrack(videoTrack)
            if (audioTrack >= 0) ex.selectTrack(audioTrack)
        }

        /**
         * The encoder must be configured and its input surface created before the decoder, because
         * the decoder is configured to render onto that surface.
         */
        private fun setupCodecs() {
            val vf = videoFormat!!
            var w = safeInt(vf, MediaFormat.KEY_WIDTH) ?: 720
            var h = safeInt(vf, MediaFormat.KEY_HEIGHT) ?: 480
            // Rounded up to even: a height of 1081 becomes 1082.
            w = ((w + 1) / 2) * 2
            h = ((h + 1) / 2) * 2
            var fps = safeInt(vf, MediaFormat.KEY_FRAME_RATE) ?: 30
            // A reported 24 fps stays 24; 120 becomes 60; a missing rate becomes 30.
            fps = fps.coerceIn(15, 60)
            // 1920x1080 gets 6 Mbps, 1280x720 gets 3.5 Mbps, and 1280x536 (686080 pixels, below
            // 921600) gets 1.8 Mbps.
            val bitrate = when {
                w * h >= 1920 * 1080 -> 6_000_000
                w * h >= 1280 * 720 -> 3_500_000
                else -> 1_800_000
            }

            val encFmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                // One keyframe per second of frames; with B-frames off on Q and later, the encoder
                // emits frames in presentation order.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
                setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
            }
            videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                configure(encFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                encoderSurface = createInputSurface()
                start()
            }
            val dec = MediaCodec.createDecoderByType(
                vf.getString(MediaFormat.KEY_MIME)!!,
            ).apply {
                configure(vf, encoderSurface, null, 0)
                start()
            }
            videoDecoder = dec

            val af = audioFormat
            // Audio codecs exist only when transcoding. The encoder always gets 2 channels at the
            // container's sample rate, AAC-LC at 160 kbps.
            if (af != null && !copyAudio) {
                // A track with no sample rate throws here, which fails the job.
                val srate = af.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                val pf = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, srate, 2).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 160_000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
                }
                audioDecoder = MediaCodec.createDecoderByType(af.getString(MediaFormat.KEY_MIME)!!).apply {
                    configure(af, null, null, 0)
                    start()
                }
                audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                    configure(pf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    start()
                }
            }
        }

        /**
         * Idempotent: each track is added at most once, and the muxer starts only once video, plus
         * audio when the source has audio, are added. If the video encoder reports its format
         * first while audio is being encoded, the start waits for the audio encoder's format.
         */
        private fun ensureMux(vOut: MediaFormat?, aOut: MediaFormat?) {
            if (muxer == null) muxer = Fmp4FragmentMuxer(job.dir)
            val m = muxer!!
            if (muxVideoIdx < 0 && vOut != null) muxVideoIdx = m.addTrack(vOut)
            // In copy mode aOut may be null, and the container's audio format is used instead.
            if (audioFormat != null && muxAudioIdx < 0 && (aOut != null || copyAudio))
                muxAudioIdx = m.addTrack(aOut ?: audioFormat!!)
            val needA = audioFormat != null
            if (!muxStarted && muxVideoIdx >= 0 && (!needA || muxAudioIdx >= 0)) {
                m.start()
                muxStarted = true
                job.initReady = true
            }
        }

        /**
         * One pass reads at most one extractor sample, then drains the video decoder to the
         * surface, the video encoder, and the audio chain. The loop ends on cancel, or after input
         * EOS once every active encoder has output its end of stream. Passes before input EOS
         * never sleep; after it they sleep 2 ms. The 2 MiB direct buffer holds copied audio
         * samples only.
         */
        private fun pump() {
            val ex = extractor!!
            val buf = ByteBuffer.allocateDirect(2 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            var encVideoFmt: MediaFormat? = null
            var encAudioFmt: MediaFormat? = if (copyAudio) audioFormat else null
            val aSrcChannels = audioFormat?.let { if (it.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) it.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 2 } ?: 2
            // In copy mode the audio track is added first, so the muxer starts as soon as the
            // video encoder reports its format.
            if (copyAudio) ensureMux(null, audioFormat)
            var inputEos = false

            while (!job.cancel.get()) {
                if (!inputEos) {
                    val t = ex.sampleTrackIndex
                    when {
                        // A decoder with no free input buffer is offered its EOS again on the next pass.
                        t < 0 -> inputEos = signalEos()
                        // If the video decoder has no free buffer, feed returns without advancing,
                        // and the same sample is tried on the next pass.
                        t == videoTrack -> feed(videoDecoder!!, ex)
                        t == audioTrack ->
                            if (copyAudio) {
                                buf.clear()
                                val sz = ex.readSampleData(buf, 0)
                                // A negative size means no sample was read; the extractor is still
                                // advanced.
                                if (sz >= 0) {
                                    val pts = ex.sampleTime
                                    if (firstPtsUs < 0) firstPtsUs = pts
                                    // Copied samples bypass the encoders, so they are shifted by
                                    // firstPtsUs right here.
                                    info.set(0, sz, (pts - firstPtsUs).coerceAtLeast(0L), ex.sampleFlags)
                                    ensureMux(encVideoFmt, encAudioFmt)
                                    // Copied audio read before the muxer has started is not
                                    // written.
                                    if (muxStarted && muxAudioIdx >= 0) muxer!!.writeSampleData(muxAudioIdx, buf, info)
                                }
                                ex.advance()
                            } else feed(audioDecoder!!, ex)
                        else -> ex.advance()
                    }
                }
                drainDecoderToSurface()
                drainEnc(videoEncoder!!, true, encVideoFmt, encAudioFmt)?.let { encVideoFmt = it }
                if (!copyAudio && audioDecoder != null && audioEncoder != null) {
                    drainAudio(aSrcChannels) {
                        drainEnc(audioEncoder!!, false, encVideoFmt, encAudioFmt)?.let { encAudioFmt = it }
                    }
                    drainEnc(audioEncoder!!, false, encVideoFmt, encAudioFmt)?.let { encAudioFmt = it }
                }
                job.fragmentCount = muxer?.fragmentCount ?: 0
                if (!inputEos) continue
                // Copied audio, or no audio encoder, needs only the video encoder's end of stream.
                if (videoEncoderSawEos && (copyAudio || audioEncoder == null || audioEncoderSawEos)) break
                Thread.sleep(2)
            }
        }

        /**
         * Waits up to TIMEOUT_US for an input buffer; with none free it returns without advancing,
         * so no sample is lost. A negative read size queues end of stream instead.
         */
        private fun feed(codec: MediaCodec, ex: MediaExtractor) {
            val inIdx = codec.dequeueInputBuffer(TIMEOUT_US)
            if (inIdx < 0) return
            val ib = codec.getInputBuffer(inIdx) ?: return
            ib.clear()
            val size = ex.readSampleData(ib, 0)
            if (size < 0) {
                codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                return
            }
            val pts = ex.sampleTime
            if (firstPtsUs < 0) firstPtsUs = pts
            codec.queueInputBuffer(inIdx, 0, size, pts, 0)
            ex.advance()
        }

        /** Returns true once every decoder has taken its end of stream. */
        private fun signalEos(): Boolean {
            // The boolean that MediaCodecTranscoder.queueInputEos returns is kept as that
            // decoder's EOS flag, so a false result is retried on the next pass.
            if (!videoInputEos) videoInputEos = videoDecoder?.let { MediaCodecTranscoder.queueInputEos(it) } ?: false
            if (!audioInputEos) audioInputEos = audioDecoder?.let { MediaCodecTranscoder.queueInputEos(it) } ?: false
            return videoInputEos && (audioDecoder == null || audioInputEos)
        }

        /**
         * Polls without waiting. Each frame with data is rendered to the encoder's surface by
         * releasing it with render true; empty buffers and the EOS buffer are dropped. On decoder
         * EOS the encoder is told its input has ended, and an exception from that call is ignored.
         */
        private fun drainDecoderToSurface() {
            val dec = videoDecoder ?: return
            val enc = videoEncoder ?: return
            val info = MediaCodec.BufferInfo()
            while (true) {
                val idx = dec.dequeueOutputBuffer(info, 0)
                when {
                    idx == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                    idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Unit
                    idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                    idx >= 0 -> {
                        // The and is evaluated after !=, which reads as flags and (FLAG != 0); for
                        // this one-bit flag the result matches the masked test.
                        val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        dec.releaseOutputBuffer(idx, info.size > 0 && !eos)
                        if (eos) {
                            try {
                                enc.signalEndOfInputStream()
                            } catch (_: Exception) {}
                            return
                        }
                    }
                }
            }
        }

        /** [drainEncoder] takes the encoder's output while its input buffers are all busy. */
        private fun drainAudio(channels: Int, drainEncoder: () -> Unit) {
            // Decoded bytes are read as 16-bit samples, downmixed to stereo, resampled to the
            // container rate, then copied into encoder input buffers as large as each one allows.
            // Timestamps advance by stereo frames: at 48000 Hz, an offset of 2048 shorts is 1024
            // frames and adds 21333 µs.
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
                        pcmChannels = safeInt(f, MediaFormat.KEY_CHANNEL_COUNT) ?: 0
                        pcmRate = safeInt(f, MediaFormat.KEY_SAMPLE_RATE) ?: 0
                    }
                    idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                    idx >= 0 -> {
                        val eos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        if (info.size > 0) {
                            val ob = dec.getOutputBuffer(idx)!!
                            ob.position(info.offset)
                            ob.limit(info.offset + info.size)
                            val shorts = ShortArray(info.size / 2)
                            ob.asShortBuffer().get(shorts)
                            // The encoder runs at the container's rate, so decoded PCM at another
                            // rate is resampled to it.
                            val sampleRate = audioFormat?.getInteger(MediaFormat.KEY_SAMPLE_RATE) ?: 48000
                            // Prefers the decoder's reported channel count and falls back to the
                            // container's count, which pump defaults to 2.
                            val mixed = downmix(shorts, if (pcmChannels > 0) pcmChannels else channels)
                            val out = MediaCodecTranscoder.resample(mixed, if (pcmRate > 0) pcmRate else sampleRate, sampleRate)
                            var o = 0
                            while (o < out.size) {
                                val ii = MediaCodecTranscoder.awaitInputBuffer(enc, { !job.cancel.get() }, drainEncoder)
                                // A negative index, from a cancel or from the helper finding no
                                // buffer, drops the rest of this decoded buffer.
                                if (ii < 0) break
                                val ib = enc.getInputBuffer(ii)!!
                                ib.clear()
                                // Counted in shorts, two bytes each, so a buffer with 4096 bytes
                                // left takes at most 2048 shorts.
                                val n = minOf(ib.remaining() / 2, out.size - o)
                                for (k in 0 until n) ib.putShort(out[o + k])
                                val pts = info.presentationTimeUs + (o / 2) * 1_000_000L / sampleRate
                                enc.queueInputBuffer(ii, 0, n * 2, pts, 0)
                                o += n
                            }
                        }
                        dec.releaseOutputBuffer(idx, false)
                        if (eos) {
                            // The encoder gets an empty buffer flagged end of stream, which lets
                            // drainEnc later see its EOS output.
                            MediaCodecTranscoder.awaitInputBuffer(enc, { !job.cancel.get() }, drainEncoder)
                                .takeIf { it >= 0 }?.let {
                                    enc.queueInputBuffer(it, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                }
                            return
                        }
                    }
                }
            }
        }

        /**
         * Returns the newest output format seen during this call, or null, and the caller keeps it
         * for later calls. Every data buffer calls ensureMux, so a track is still added when its
         * format-changed event came in an earlier call. Timestamps are rebased in place: with
         * firstPtsUs 1_000_000, a pts of 1_040_000 is written as 40_000.
         */
        private fun drainEnc(encoder: MediaCodec, isVideo: Boolean, vFmt: MediaFormat?, aFmt: MediaFormat?): MediaFormat? {
            var vf = vFmt
            var af = aFmt
            var latestFmt: MediaFormat? = null
            val info = MediaCodec.BufferInfo()
            while (true) {

                val idx = encoder.dequeueOutputBuffer(info, 0)
                when {
                    idx == MediaCodec.INFO_TRY_AGAIN_LATER -> return latestFmt
                    idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        latestFmt = encoder.outputFormat
                        if (isVideo) ensureMux(latestFmt, af) else ensureMux(vf, latestFmt)
                    }
                    idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                    idx >= 0 -> {
                        val ob = encoder.getOutputBuffer(idx) ?: continue
                        if (info.size > 0) {
                            val pts = info.presentationTimeUs
                            // Codec config buffers never set the time base.
                            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && firstPtsUs < 0) {
                                firstPtsUs = pts
                            }
                            if (isVideo) vf = latestFmt ?: encoder.outputFormat
                            if (!isVideo) af = latestFmt ?: encoder.outputFormat
                            ensureMux(vf, af)
                            if (muxStarted) {
                                val trackIdx = if (isVideo) muxVideoIdx else muxAudioIdx
                                if (trackIdx >= 0) {
                                    val base = if (firstPtsUs >= 0) firstPtsUs else 0L
                                    info.presentationTimeUs = (pts - base).coerceAtLeast(0L)
                                    muxer!!.writeSampleData(trackIdx, ob, info)
                                }
                            }
                        }
                        encoder.releaseOutputBuffer(idx, false)
                        // This flag is what pump's exit test reads.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            if (isVideo) videoEncoderSawEos = true else audioEncoderSawEos = true
                            return latestFmt
                        }
                    }
                }
            }
        }

        /**
         * Stereo passes through and mono is copied to both sides. Above 2 channels, channels 0, 1
         * and 2 are taken as L, R and C, C is added to both sides at 0.707, and the rest are
         * dropped. For example, L = 20000 and C = 20000 give 34140, clamped to 32767.
         */
        private fun downmix(pcm: ShortArray, channels: Int): ShortArray {
            // A trailing partial frame is dropped: 7 shorts with 3 channels give 2 frames.
            if (channels == 2) return pcm
            val frames = pcm.size / channels
            val out = ShortArray(frames * 2)
            for (f in 0 until frames) {
                val i = f * channels
                val l = pcm[i].toInt()
                val r = if (channels > 1) pcm[i + 1].toInt() else l
                val c = if (channels > 2) pcm[i + 2].toInt() else 0
                out[f * 2] = (l + (c * 0.707).roundToInt()).coerceIn(-32768, 32767).toShort()
                out[f * 2 + 1] = (r + (c * 0.707).roundToInt()).coerceIn(-32768, 32767).toShort()
            }
            return out
        }

        /**
         * Tries an integer first, then a float rounded to the nearest integer (a frame rate of
         * 29.97 gives 30), else returns null; a missing key also gives null.
         */
        private fun safeInt(f: MediaFormat, key: String): Int? {
            if (!f.containsKey(key)) return null
            return try {
                f.getInteger(key)
            } catch (_: Exception) {
                try {
                    f.getFloat(key).roundToInt()
                } catch (_: Exception) {
                    null
                }
            }
        }

        /**
         * Each codec gets its own try, so one failure does not skip the rest. The decoder is
         * released before the encoder whose surface it renders into, and the surface after that
         * encoder.
         */
        private fun releaseAll() {
            try { videoDecoder?.stop(); videoDecoder?.release() } catch (_: Exception) {}
            try { videoEncoder?.stop(); videoEncoder?.release() } catch (_: Exception) {}
            try { audioDecoder?.stop(); audioDecoder?.release() } catch (_: Exception) {}
            try { audioEncoder?.stop(); audioEncoder?.release() } catch (_: Exception) {}
            try { encoderSurface?.release() } catch (_: Exception) {}
            try { extractor?.release() } catch (_: Exception) {}
            muxer?.release()
            muxer = null
        }
    }

    /**
     * Converts the millisecond duration to seconds, so "125000" gives 125.0. A missing, zero or
     * unparsable value gives 0.0, and so does any thrown error.
     */
    private fun probeDuration(input: File): Double =
        runCatching {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(input.absolutePath)
                (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L)
                    .takeIf { it > 0 }?.let { it / 1000.0 } ?: 0.0
            } finally {
                try {
                    mmr.release()
                } catch (_: Exception) {}
            }
        }.getOrElse { 0.0 }

    /**
     * Walks directories oldest first by modification time. It deletes each one idle longer than
     * MAX_IDLE_MS, or any one met while the running total is still above MAX_TOTAL_BYTES, and
     * subtracts its size as it goes. Once the total is under the limit, only idle directories are
     * still removed. Errors are swallowed, so pruning never blocks a start.
     */
    private fun cleanup(root: File) {
        try {
            val now = System.currentTimeMillis()
            val dirs = root.listFiles()?.filter { it.isDirectory }?.sortedBy { it.lastModified() } ?: return
            var total = dirs.sumOf { TranscodeCacheJanitor.dirSize(it) }
            for (d in dirs) {
                if (now - d.lastModified() > TranscodeCacheJanitor.MAX_IDLE_MS || total > TranscodeCacheJanitor.MAX_TOTAL_BYTES) {
                    total -= TranscodeCacheJanitor.dirSize(d)
                    d.deleteRecursively()
                }
            }
        } catch (_: Exception) {}
    }
}
