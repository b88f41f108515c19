/*
 * Turns a local media file into HLS on demand, writing seg_%05d.ts files into a per-file cache
 * directory and serving playlists that point at them. ensureHls probes the streams, chooses a
 * tier, plans the segment start times, records an HlsJob in the jobs map and starts a background
 * session. That session writes segments through MediaCodecTranscoder or an ffmpeg child process.
 * resolveSegment serves each segment request and may restart the session at the requested index
 * when the request falls far outside what has been written. rewritePlaylist returns either a
 * computed playlist or a rewrite of ffmpeg's live playlist. Each job's sessionGen counter is
 * bumped whenever a new session starts or the job is stopped, and every loop, retry and process of
 * an older session checks it and gives up once it differs.
 */
package com.belsavo.server

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ceil

/**
 * 用 ffmpeg / MediaCodec 把本地媒体切成 HLS 分片（seg_%05d.ts），按请求的分片按需 seek 重启转码。
 */
object FfmpegHlsEngine {

    private const val TAG = "FfmpegHls"

    /**
     * Target segment length in seconds. It sets the uniform segment grid, the minimum keyframe
     * spacing in copy plans, the forced keyframe interval and GOP size for transcodes, the lower
     * bound of the computed target duration, and the length passed to MediaCodecTranscoder.
     */
    const val SEG_SEC = 4.0

    /**
     * Jobs keyed by the cacheKey hex string. The map is read without a lock on the ensureHls fast
     * path and in resolveSegment callers, while new jobs are inserted under startLock.
     */
    private val jobs = ConcurrentHashMap<String, HlsJob>()
    /**
     * Serialises job creation in ensureHls, so a key that is missing from the map is probed,
     * planned and started by only one caller at a time.
     */
    private val startLock = Any()
    private val idGen = AtomicLong(1)

    /**
     * Process-wide last failure text, shared by all jobs. Any job's failure overwrites it, and
     * warmUp clears it on success.
     */
    @Volatile var lastError: String? = null
        private set

    /** 请求分片超出已写前沿多少片时才 seek 重启。 */
    private const val MAX_SEG_GAP = 6

    /**
     * Filled by warmUp only while it is still null. startTranscodeFrom falls back to an all-false
     * record when it is absent.
     */
    @Volatile
    private var hwCaps: HwCaps? = null

    /**
     * Mutable state for one input and option set. transcodingFrom is the first segment of the
     * current session. writtenFrontier is the first index at or after that with no ready segment.
     * A session only keeps working while its generation number equals sessionGen. runLock guards
     * restart decisions. An empty segStarts means a uniform SEG_SEC grid; otherwise it holds
     * keyframe-based output start times, and srcOffsetSec is added to them to get positions in the
     * source. stickyTranscode forces every later session to the Transcode tier.
     */
    data class HlsJob(
        val key: String,
        val dir: File,
        val playlist: File,
        val input: File,
        val audioTrack: Int,
        val forceStereo: Boolean,
        val forceVideo: Boolean,
        val forceAudio: Boolean,
        val contextApp: Context,
        val clientCaps: ClientCaps = ClientCaps.conservative(),
        val jobId: Long = idGen.getAndIncrement(),
        val cancel: AtomicBoolean = AtomicBoolean(false),
        @Volatile var failed: Boolean = false,
        @Volatile var done: Boolean = false,
        @Volatile var failMessage: String? = null,
        @Volatile var mode: String = "",
        @Volatile var durationSec: Double = 0.0,
        @Volatile var playbackType: String = "",
        @Volatile var process: Process? = null,
        val transcodingFrom: AtomicInteger = AtomicInteger(0),
        val writtenFrontier: AtomicInteger = AtomicInteger(0),
        @Volatile var stickyTranscode: Boolean = false,
        val sessionGen: AtomicInteger = AtomicInteger(0),
        val runLock: Any = Any(),
        @Volatile var segStarts: DoubleArray = DoubleArray(0),
        @Volatile var srcOffsetSec: Double = 0.0,
        /** 可在 -i 前用 -ss 直接跳到分片起点；否则顺序转码。 */
        @Volatile var inputSeekSafe: Boolean = true,
    ) {
        /**
         * A keyframe plan fixes the count. Otherwise the count follows from the duration, e.g.
         * 10.0 s gives ceil(2.5) = 3 segments, and an unknown or zero duration gives a single
         * segment.
         */
        fun segmentCount(): Int = when {
            segStarts.isNotEmpty() -> segStarts.size
            durationSec <= 0.0 -> 1
            else -> maxOf(1, ceil(durationSec / SEG_SEC).toInt())
        }

        /**
         * Indices outside the plan, which includes every index when the plan is empty, fall back
         * to the uniform grid, e.g. index 3 starts at 12.0 s.
         */
        fun segStartSec(index: Int): Double =
            if (index in segStarts.indices) segStarts[index] else index * SEG_SEC

        /**
         * Output time plus the offset of the first keyframe, so seeks in the source land on the
         * keyframe the segment was planned from.
         */
        fun segSrcSec(index: Int): Double = segStartSec(index) + srcOffsetSec

        /**
         * Ends at the next start, or for the last segment at the media duration, e.g. 10.0 s on
         * the uniform grid gives a last segment of 10.0 - 8.0 = 2.0 s. A span of 0.05 s or less is
         * reported as SEG_SEC so the playlist never carries a zero or negative EXTINF.
         */
        fun segDurationSec(index: Int): Double {
            val n = segmentCount()
            val start = segStartSec(index)
            val end = when {
                index < n - 1 -> segStartSec(index + 1)
                durationSec > 0.0 -> durationSec
                else -> start + SEG_SEC
            }
            val d = end - start
            return if (d > 0.05) d else SEG_SEC
        }

        /**
         * A segment counts as ready only when the file exists and is larger than 32 bytes. The
         * same test is repeated wherever this class checks a segment.
         */
        fun isPlayable(): Boolean {
            val f = segmentFile(0)
            return f.isFile && f.length() > 32
        }

        /**
         * The five-digit zero-padded name matches both the pattern handed to ffmpeg and the name
         * regex in resolveSegment, e.g. index 7 gives seg_00007.ts.
         */
        fun segmentFile(index: Int): File = File(dir, "seg_%05d.ts".format(index))
    }

    /**
     * Hardware and encoder availability, read from substring matches in ffmpeg's -encoders and
     * -decoders listings by probeHwCaps.
     */
    data class HwCaps(
        val h264Enc: Boolean,
        val hevcDec: Boolean,
        val h264Dec: Boolean,
        val libx264: Boolean = false,
    )

    /**
     * Result of applyFfprobe. Zero and blank fields mean ffprobe did not report that value.
     */
    internal data class FfprobeInfo(
        val durationSec: Double,
        val videoFamily: String,
        val videoMime: String,
        val audioChannels: Int,
        val fps: Double,
        val audioFamily: String = "",
        val audioMime: String = "",
        val width: Int = 0,
        val height: Int = 0,
        val sampleRate: Int = 0,
    )

    /**
     * Merged view of the MediaExtractor probe and the optional ffprobe fallback. audioStreamIndex
     * is a MediaExtractor track index and is -1 when no audio track was chosen. demuxable is true
     * only when MediaExtractor found a video track, and only then is the MediaCodec path used.
     */
    private data class StreamMeta(
        val durationSec: Double,
        val audioChannels: Int,
        val audioLayout: String,
        val audioStreamIndex: Int,
        val videoNeedsTranscode: Boolean,
        val videoMime: String,
        val fps: Double = 25.0,
        val isHevcFamily: Boolean = false,
        val videoFamily: String = "",
        val containerNeedsRemux: Boolean = false,
        val demuxable: Boolean = true,
        val inputSeekSafe: Boolean = true,
        val audioMime: String = "",
        val audioFamily: String = "",
    )

    /**
     * starts are output times counted from 0. srcOffset is the source time of the first keyframe
     * that those times are measured from.
     */
    private class SegPlan(
        val starts: DoubleArray,
        val srcOffset: Double,
    )

    /**
     * Reports failure through the return value and lastError instead of throwing. It marks both
     * binaries executable on every call, but the hardware probe runs only while hwCaps is still
     * null.
     */
    fun warmUp(context: Context): Boolean = try {
        if (!FfmpegBinary.available(context)) {
            lastError = "APK 未内置 ffmpeg（libffmpeg_bin.so）"
            false
        } else {
            FfmpegBinary.ffmpeg(context).setExecutable(true)
            FfmpegBinary.ffprobe(context).setExecutable(true)
            if (hwCaps == null) {
                hwCaps = probeHwCaps(context)
                Log.i(TAG, "HW caps=${hwCaps}")
            }
            lastError = null
            true
        }
    } catch (t: Throwable) {
        lastError = t.message
        false
    }

    /**
     * The key covers the absolute path, modification time, size, track and force options, and the
     * client caps token. A replaced or edited file, or different options, therefore lead to a
     * different key and a different cache directory. The result is the hex form of a 32-bit String
     * hashCode.
     */
    fun cacheKey(
        input: File,
        audioTrack: Int,
        forceStereo: Boolean,
        forceVideo: Boolean,
        forceAudio: Boolean,
        capsToken: String = "",
    ): String {
        val raw = "ffhls12|${input.absolutePath}|${input.lastModified()}|${input.length()}|" +
            "a$audioTrack|s${if (forceStereo) 1 else 0}|fv${if (forceVideo) 1 else 0}|" +
            "fa${if (forceAudio) 1 else 0}|c$capsToken"
        return Integer.toHexString(raw.hashCode())
    }

    fun ensureHls(
        context: Context,
        input: File,
        audioTrack: Int = -1,
        forceStereo: Boolean = true,
        forceVideo: Boolean = false,
        forceAudio: Boolean = false,
        clientCaps: ClientCaps = ClientCaps.conservative(),
    ): HlsJob {
        // Throws IllegalArgumentException for a missing input and IllegalStateException when
        // warmUp fails, carrying its message.
        require(input.isFile) { "文件不存在" }
        check(warmUp(context)) { lastError ?: "ffmpeg 不可用" }
        // Sorting makes the token independent of the order in which the client listed its video
        // codecs.
        val capsToken = clientCaps.video.sorted().joinToString(",")
        val key = cacheKey(input, audioTrack, forceStereo, forceVideo, forceAudio, capsToken)
        // Lock-free fast path. An existing job is reused unless it failed without producing
        // segment 0. A failed job that still has a first segment stays in use.
        jobs[key]?.let { existing ->
            val ok = !existing.failed || existing.isPlayable()
            if (ok) return existing
            jobs.remove(key)
        }
        return synchronized(startLock) {
            // Re-checked under the lock because another caller may have created the job meanwhile.
            // The return leaves ensureHls directly.
            jobs[key]?.let { return it }
            val cacheRoot = File(context.cacheDir, "hls").also { it.mkdirs() }
            purgeCache(context)
            val dir = File(cacheRoot, key)
            val meta = probeStreams(context, input, audioTrack)
            // This path always produces HLS segments, so a DirectPlay verdict is served as Remux.
            val decision = decideFor(meta, forceVideo, forceAudio or forceStereo, clientCaps).let { dec ->
                if (dec.tier == PlayDecision.Tier.DirectPlay) {
                    dec.copy(tier = PlayDecision.Tier.Remux, reason = "ensureHls→Remux")
                } else {
                    dec
                }
            }
            val segPlan = buildSegPlan(context, input, meta, decision)
            val reusable = dir.exists()
            // A leftover directory is reused only when every planned segment is ready and the
            // duration is known. In that case the job is marked done and no process is started.
            // Otherwise the directory is emptied and a fresh session starts.
            if (reusable) {
                val needSegs = if (segPlan.starts.isNotEmpty()) segPlan.starts.size
                    else maxOf(1, ceil(meta.durationSec / SEG_SEC).toInt())
                val have = (0 until needSegs).count { idx ->
                    val f = File(dir, "seg_%05d.ts".format(idx))
                    f.isFile && f.length() > 32
                }
                if (have >= needSegs && meta.durationSec > 0) {
                    val done = HlsJob(
                        key, dir, File(dir, "index.m3u8"), input, audioTrack, forceStereo, forceVideo, forceAudio,
                        context.applicationContext, clientCaps,
                        done = true, mode = "cached", durationSec = meta.durationSec,
                        playbackType = "cached", segStarts = segPlan.starts, srcOffsetSec = segPlan.srcOffset,
                        inputSeekSafe = inputSeekSafeFamily(meta.videoFamily),
                    )
                    writeVirtualPlaylist(done)
                    jobs[key] = done
                    return done
                }
                dir.listFiles()?.forEach { it.delete() }
            } else {
                dir.mkdirs()
            }
            // 只停未完成的旧 job；已完成的保留以便复用。
            jobs.values.filter { !it.done }.forEach { stopJob(it) }
            val playlist = File(dir, "index.m3u8")
            val job = HlsJob(
                key, dir, playlist, input, audioTrack, forceStereo, forceVideo, forceAudio,
                context.applicationContext, clientCaps, durationSec = meta.durationSec,
                playbackType = decision.tier.name, segStarts = segPlan.starts, srcOffsetSec = segPlan.srcOffset,
                inputSeekSafe = inputSeekSafeFamily(meta.videoFamily),
            )
            jobs[key] = job
            // A Transcode job with input seeking gets its full-length computed playlist written
            // before any segment exists. Other jobs are read through ffmpeg_live.m3u8 by
            // rewritePlaylist and waitUntilPlayable.
            if (decision.tier == PlayDecision.Tier.Transcode && job.inputSeekSafe) {
                writeVirtualPlaylist(job)
            }
            ServerLog.init(context)
            ServerLog.log(
                TAG,
                "ensureHls ${input.name} tier=${decision.tier}(${decision.reason}) dur=${"%.1f".format(meta.durationSec)}s" +
                    " vcodec=${meta.videoFamily} ach=${meta.audioChannels} fv=${forceVideo} fa=${forceAudio}" +
                    " segs=${job.segmentCount()} plan=${if (segPlan.starts.isEmpty()) "uniform4s" else "keyframe"}" +
                    " seek=${if (job.inputSeekSafe) "input" else "sequential"}",
            )
            // The first session runs on a daemon thread from segment 0 and takes a new generation
            // number from its default argument. The job is returned at once, and callers wait with
            // waitUntilPlayable.
            Thread({
                startTranscodeFrom(job, meta, decision, startSeg = 0)
            }, "ff-hls-$key").apply { isDaemon = true }.start()
            job
        }
    }

    /**
     * Polls every 50 ms. Jobs read through ffmpeg's live playlist also need that file to list at
     * least one #EXTINF, because rewritePlaylist would otherwise return an empty list. A failed
     * job throws immediately. After the deadline, segment 0 alone is enough, otherwise it throws a
     * timeout error.
     */
    fun waitUntilPlayable(job: HlsJob, timeoutMs: Long = 20_000): HlsJob {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            val liveReady = if (job.playbackType == "Transcode" && job.inputSeekSafe) {
                true
            } else {
                runCatching {
                    val live = File(job.dir, "ffmpeg_live.m3u8")
                    live.isFile && live.readText().contains("#EXTINF")
                }.getOrDefault(false)
            }
            if (job.isPlayable() && liveReady) return job
            if (job.failed) error("HLS 失败: ${job.failMessage}")
            Thread.sleep(50)
        }
        if (job.isPlayable()) return job
        error("HLS 首片超时: ${job.failMessage ?: lastError ?: "-"}")
    }

    /**
     * A plain lookup. It returns null once the key was never created or purgeCache has dropped it.
     */
    fun getJobOrRecover(context: Context, key: String): HlsJob? = jobs[key]

    /** 返回分片文件；尚未生成时按需触发转码并等待。 */
    fun resolveSegment(job: HlsJob, name: String): File {
        // Only exact seg_NNNNN.ts names pass, so the name cannot select any other file in the job
        // directory.
        require(Regex("seg_\\d{5}\\.ts").matches(name)) { "invalid segment" }
        val idx = name.removePrefix("seg_").removeSuffix(".ts").toInt()
        val f = job.segmentFile(idx)
        // A segment that is already ready is served right away. The frontier and trimming still
        // run so the bookkeeping follows the client's position.
        if (f.isFile && f.length() > 32) {
            refreshFrontier(job)
            maybeTrimJob(job, idx)
            return f
        }
        // May restart the session at this index. It then waits up to 45 s, refreshing the frontier
        // on each 80 ms tick, and throws SEGMENT_NOT_READY:<index> on timeout.
        ensureSegmentAvailable(job, idx)
        if (!waitForFile(f, timeoutMs = 45_000, onTick = { refreshFrontier(job) })) {
            error("SEGMENT_NOT_READY:$idx")
        }
        refreshFrontier(job)
        maybeTrimJob(job, idx)
        return f
    }

    /**
     * Scans forward from the larger of the session start and the stored frontier while segments
     * are ready. For example, a session starting at 10 with seg_00010 to seg_00012 present yields
     * 13. The scan never starts below the stored value, so the frontier does not move back here.
     */
    private fun refreshFrontier(job: HlsJob): Int {
        var n = maxOf(job.transcodingFrom.get(), job.writtenFrontier.get())
        while (File(job.dir, "seg_%05d.ts".format(n)).let { it.isFile && it.length() > 32 }) n++
        job.writtenFrontier.set(n)
        return n
    }

    /** 清理转码缓存，并移除目录已不存在的 job。 */
    fun purgeCache(context: Context, force: Boolean = false) {
        val activeKeys = jobs.keys.toSet()
        val sequentialKeys = jobs.values
            .filter { !it.inputSeekSafe }
            .map { it.key }
            .toSet()
        TranscodeCacheJanitor.sweep(context.applicationContext, activeKeys, sequentialKeys, force)
        // 移除已删目录对应的内存 job
        jobs.keys.toList().forEach { key ->
            val job = jobs[key] ?: return@forEach
            if (!job.dir.exists()) {
                stopJob(job)
                jobs.remove(key)
            }
        }
    }

    /**
     * 每请求到第 8 的倍数片时裁剪会话旧分片；缓存总量超过 400MB 时强制清理。
     */
    private fun maybeTrimJob(job: HlsJob, requestedIndex: Int) {
        // Runs only for finished jobs or Transcode jobs with input seeking. Sequential jobs and
        // unfinished Copy or DirectStream jobs are never trimmed here.
        if (!job.done && !(job.playbackType == "Transcode" && job.inputSeekSafe)) return
        // Only requests for indices 0, 8, 16 and so on trigger a trim.
        if (requestedIndex % 8 != 0) return
        TranscodeCacheJanitor.trimSessionSegments(job.dir)
        // When the whole cache exceeds the janitor's limit, a forced purge runs across all jobs.
        if (TranscodeCacheJanitor.totalBytes(job.contextApp) > TranscodeCacheJanitor.MAX_TOTAL_BYTES) {
            purgeCache(job.contextApp, force = true)
        }
    }

    /**
     * The token is URL-encoded and added as a query string to every segment URI. The live ffmpeg
     * playlist is used when it exists, except for Transcode jobs with input seeking. Those, and
     * jobs with no live file yet, get the computed playlist, which is also saved to index.m3u8. A
     * rewrite failure yields an empty string.
     */
    fun rewritePlaylist(job: HlsJob, baseUrl: String, token: String?): String {
        val q = if (!token.isNullOrBlank()) {
            "?token=" + URLEncoder.encode(token, "UTF-8")
        } else {
            ""
        }
        val rawLive = File(job.dir, "ffmpeg_live.m3u8")
        if (rawLive.isFile && !(job.playbackType == "Transcode" && job.inputSeekSafe)) {
            return try {
                rewriteActualPlaylist(job, rawLive, baseUrl, q)
            } catch (e: Exception) {
                Log.w(TAG, "rewriteActualPlaylist: ${e.message}")
                ""
            }
        }
        writeVirtualPlaylist(job)
        // 只格式化分片序号；baseUrl 与编码后的 token 可能含 '%'
        return buildPlaylistBody(job) { idx -> "$baseUrl/" + "seg_%05d.ts".format(idx) + q }
    }

    /**
     * Drops ffmpeg's own header tags and keeps each #EXTINF only when the very next kept line
     * names a segment that is already ready on disk. It then rebuilds the header, using EVENT and
     * no end tag while the job is still running.
     */
    private fun rewriteActualPlaylist(job: HlsJob, live: File, baseUrl: String, tokenQuery: String): String {
        val complete = job.done
        val segmentBlock = StringBuilder()
        var pendingDuration: String? = null
        var targetDuration = 0
        live.useLines { lines ->
            lines.forEach { rawLine ->
                val line = rawLine.trim()
                when {
                    // The skipped tags return before pendingDuration is cleared, so blank lines
                    // and header tags between an #EXTINF and its segment keep the pair together.
                    line.isEmpty() -> return@forEach
                    line == "#EXTM3U" -> return@forEach
                    line.startsWith("#EXT-X-VERSION:") -> return@forEach
                    line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> return@forEach
                    line.startsWith("#EXT-X-PLAYLIST-TYPE:") -> return@forEach
                    line.startsWith("#EXT-X-START:") -> return@forEach
                    line.startsWith("#EXT-X-ENDLIST") -> return@forEach
                    line.startsWith("#EXT-X-TARGETDURATION:") -> {
                        // Keeps the largest TARGETDURATION ffmpeg declared. The listed durations
                        // can only raise it further.
                        targetDuration = maxOf(targetDuration, line.substringAfter(':').toIntOrNull() ?: 0)
                        return@forEach
                    }
                    line.startsWith("#EXTINF:") -> {
                        pendingDuration = line
                        return@forEach
                    }
                    line.matches(Regex("seg_\\d{5}\\.ts")) -> {
                        if (pendingDuration != null && File(job.dir, line).run { isFile && length() > 32 }) {
                            segmentBlock.append(pendingDuration).append('\n')
                            segmentBlock.append(baseUrl).append('/').append(line).append(tokenQuery).append('\n')
                            // The number between ':' and ',' is the segment length, e.g.
                            // #EXTINF:4.004, gives 4.004 and raises the target to 5. An unreadable
                            // value counts as SEG_SEC.
                            val duration = pendingDuration?.removePrefix("#EXTINF:")?.substringBefore(',')?.toDoubleOrNull() ?: SEG_SEC
                            targetDuration = maxOf(targetDuration, ceil(duration).toInt())
                        }
                    }
                }
                // Any other line, including tags this parser does not know, clears the pending
                // duration. A segment name is therefore paired only with an #EXTINF that directly
                // precedes it.
                pendingDuration = null
            }
        }
        return buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n")
            // Never below 1, even when no segment has been written yet.
            append("#EXT-X-TARGETDURATION:${targetDuration.coerceAtLeast(1)}\n")
            append("#EXT-X-MEDIA-SEQUENCE:0\n")
            append(if (complete) "#EXT-X-PLAYLIST-TYPE:VOD\n" else "#EXT-X-PLAYLIST-TYPE:EVENT\n")
            append("#EXT-X-START:TIME-OFFSET=0,PRECISE=YES\n")
            append(segmentBlock)
            if (complete) append("#EXT-X-ENDLIST\n")
        }
    }

    /**
     * Lists every segment of the plan, whether or not it exists yet, as a finished VOD list.
     * Missing segments are produced when resolveSegment asks for them. The target duration is the
     * ceiling of the longest segment but at least SEG_SEC, e.g. durations 4.0, 4.0, 2.0 give 4,
     * and a 6.2 s keyframe segment raises it to 7.
     */
    private fun buildPlaylistBody(job: HlsJob, segmentUri: (Int) -> String): String {
        val total = job.segmentCount()
        val durations = DoubleArray(total) { job.segDurationSec(it) }
        val targetDuration = ceil(durations.maxOrNull() ?: SEG_SEC).toInt().coerceAtLeast(SEG_SEC.toInt()).coerceAtLeast(1)
        return buildString {
            appendLine("#EXTM3U")
            appendLine("#EXT-X-VERSION:3")
            appendLine("#EXT-X-TARGETDURATION:$targetDuration")
            appendLine("#EXT-X-MEDIA-SEQUENCE:0")
            appendLine("#EXT-X-PLAYLIST-TYPE:VOD")
            appendLine("#EXT-X-INDEPENDENT-SEGMENTS")
            for (i in 0 until total) {
                append("#EXTINF:")
                // Locale.US keeps a '.' decimal separator whatever the device locale is, e.g.
                // 4.000 rather than 4,000.
                append(String.format(Locale.US, "%.3f", durations[i]))
                appendLine(",")
                appendLine(segmentUri(i))
            }
            appendLine("#EXT-X-ENDLIST")
        }
    }

    /**
     * Writes the computed playlist with bare segment names into index.m3u8. A write failure is
     * only logged.
     */
    private fun writeVirtualPlaylist(job: HlsJob) {
        runCatching {
            job.playlist.writeText(buildPlaylistBody(job) { idx -> "seg_%05d.ts".format(idx) })
        }.onFailure { Log.w(TAG, "writeVirtualPlaylist: ${it.message}") }
    }

    /**
     * Decides under runLock whether the current session will reach the requested index or must be
     * restarted there. The readiness check is repeated inside the lock because another request may
     * have produced or restarted the segment meanwhile.
     */
    private fun ensureSegmentAvailable(job: HlsJob, index: Int) {
        val f = job.segmentFile(index)
        if (f.isFile && f.length() > 32) return
        synchronized(job.runLock) {
            val existing = job.segmentFile(index)
            if (existing.isFile && existing.length() > 32) return
            val from = job.transcodingFrom.get()
            val frontier = refreshFrontier(job)
            val proc = job.process
            val alive = proc != null && runCatching { proc.isAlive }.getOrDefault(false)
            // 前瞻即可：Copy/Direct 已在跑且请求的是尚未生成的更靠后分片时，不重启
            val lookahead = job.playbackType != "Transcode" && alive && index >= frontier
            // Sequential transcodes never restart. A request more than MAX_SEG_GAP past the
            // frontier is only logged.
            if (!job.inputSeekSafe && job.playbackType == "Transcode") {
                // 顺序转码：不重启，只等当前转码产出。
                if (alive && index - frontier > MAX_SEG_GAP) {
                    ServerLog.log(TAG, "seq-wait[${job.key}] req=$index frontier=$frontier")
                }
                return
            }
            // Restarts when no process is alive, the index lies before this session's start, or it
            // is more than MAX_SEG_GAP past the frontier. For example, with a start of 0 and a
            // frontier of 5, a request for 12 (gap 7) restarts and a request for 11 (gap 6) waits.
            // On the MediaCodec path job.process stays null, so alive is false and any missing
            // index restarts the session.
            val needRestart = !lookahead && (!alive || index < from || index - frontier > MAX_SEG_GAP)
            if (needRestart) {
                Log.i(
                    TAG,
                    "seek-restart key=${job.key} req=$index from=$from frontier=$frontier alive=$alive sticky=${job.stickyTranscode}",
                )
                ServerLog.log(
                    TAG,
                    "seek-restart[${job.key}] req=$index from=$from frontier=$frontier alive=$alive sticky=${job.stickyTranscode}",
                )
                // The generation is bumped before the old process is stopped, so the old session's
                // loops see the mismatch and return without touching the job state.
                val gen = job.sessionGen.incrementAndGet()
                stopProcess(job)
                val count = job.segmentCount()
                // Clears the requested segment and everything after it, so only the new session's
                // output is picked up from here on. Earlier segments are kept.
                for (s in index until count) job.segmentFile(s).delete()
                job.done = false
                job.failed = false
                job.failMessage = null
                job.writtenFrontier.set(index)
                // Streams and tier are worked out again. A job already escalated stays on
                // Transcode.
                val meta = probeStreams(job.contextApp, job.input, job.audioTrack)
                val baseDec = decideFor(meta, job.forceVideo, job.forceAudio || job.forceStereo, job.clientCaps)
                val dec = if (job.stickyTranscode) {
                    PlayDecision.Result(PlayDecision.Tier.Transcode, true, true, "stickyTranscode")
                } else {
                    baseDec
                }
                // The generation taken above is passed in, so startTranscodeFrom does not bump it
                // a second time.
                Thread({
                    startTranscodeFrom(job, meta, dec, startSeg = index, sessionGen = gen)
                }, "ff-seek-${job.key}-$index").apply { isDaemon = true }.start()
                return
            }
        }
    }

    /**
     * Runs one session from startSeg through a fixed chain of steps. First one run; for Transcode,
     * up to two retries. Next a soft-fallback run when the run failed or died early. Next, for
     * DirectStream that produced no first segment, a sticky escalation to Transcode with its own
     * soft retry. Finally the job is marked failed or done. Each step first confirms that this
     * session is still current.
     */
    private fun startTranscodeFrom(
        job: HlsJob,
        meta: StreamMeta,
        initialDecision: PlayDecision.Result,
        startSeg: Int,
        sessionGen: Int = job.sessionGen.incrementAndGet(),
    ) {
        // A newer session already exists, so this one must not overwrite the shared frontier
        // fields.
        if (sessionGen != job.sessionGen.get()) return
        job.inputSeekSafe = inputSeekSafeFamily(meta.videoFamily)
        job.transcodingFrom.set(startSeg)
        job.writtenFrontier.set(startSeg)
        var decision = initialDecision
        if (job.stickyTranscode) {
            decision = PlayDecision.Result(PlayDecision.Tier.Transcode, true, true, "stickyTranscode")
        }
        job.playbackType = decision.tier.name
        // Transcoded output uses the uniform grid, because keyframes are forced every SEG_SEC, so
        // any keyframe plan is dropped and the computed playlist is rewritten to match.
        if (decision.tier == PlayDecision.Tier.Transcode && job.segStarts.isNotEmpty()) {
            job.segStarts = DoubleArray(0)
            job.srcOffsetSec = 0.0
            writeVirtualPlaylist(job)
        }
        val caps = hwCaps ?: HwCaps(false, false, false)
        var outSec = job.segStartSec(startSeg)
        var srcSec = job.segSrcSec(startSeg)
        val ffmpegPath = FfmpegBinary.ffmpeg(job.contextApp).absolutePath
        var totalSegs = job.segmentCount()
        // outSec places the output timestamps, and srcSec is where reading starts in the source.
        // The two differ only by the keyframe offset of a copy plan.
        var code = runOnce(meta, job, srcSec, startSeg, sessionGen, outSec, caps, ffmpegPath, decision, false, decision.tier.name)
        if (sessionGen != job.sessionGen.get()) return
        refreshFrontier(job)
        if (decision.tier == PlayDecision.Tier.Transcode) {
            // 转码失败时最多重试两次，每次先清掉本会话已写的分片。
            var attempt = 0
            val maxRetries = 2
            while (code != 0 && attempt < maxRetries && sessionGen == job.sessionGen.get()) {
                attempt++
                Log.w(TAG, "MediaCodec transcode code=$code, retry #$attempt from seg=$startSeg")
                ServerLog.log(TAG, "mc-retry #$attempt code=$code seg=$startSeg")
                // Each retry first deletes whatever the failed attempt wrote from startSeg onward,
                // so partial segments from the earlier attempt are not served.
                for (s in startSeg until totalSegs) {
                    job.segmentFile(s).delete()
                }
                job.writtenFrontier.set(startSeg)
                code = runOnce(meta, job, srcSec, startSeg, sessionGen, outSec, caps, ffmpegPath, decision, false, "Transcode/retry$attempt")
                if (sessionGen != job.sessionGen.get()) return
                refreshFrontier(job)
            }
        }
        // True when fewer than two segments appeared from startSeg although more than two
        // remained, and either Transcode reported success or another tier failed. For example,
        // startSeg 0 with 100 segments planned and only seg_00000 present after a Transcode exit
        // of 0 counts as early death.
        val earlyDeath = countFrom(job, startSeg, totalSegs) < 2 && totalSegs - startSeg > 2 &&
            ((decision.tier == PlayDecision.Tier.Transcode && code == 0) ||
                (decision.tier != PlayDecision.Tier.Transcode && code != 0))
        if ((code != 0 || earlyDeath) && sessionGen == job.sessionGen.get()) {
            val have = countFrom(job, startSeg, totalSegs)
            // A failed Copy or DirectStream run that still left at least one segment is accepted.
            // Later requests restart it through ensureSegmentAvailable.
            if (have >= 1 && decision.tier != PlayDecision.Tier.Transcode && !earlyDeath) {
                Log.w(TAG, "ffmpeg exit=$code but keep $have segments (lazy restart on demand)")
                code = 0
            } else {
                Log.w(TAG, "ffmpeg exit=$code earlyDeath=$earlyDeath have=$have, soft fallback")
                for (s in startSeg until totalSegs) {
                    job.segmentFile(s).delete()
                }
                job.writtenFrontier.set(startSeg)
                // The soft run keeps the same tier but sends Transcode through ffmpeg instead of
                // MediaCodec. buildArgs then skips the hardware decoder and the downmix filter and
                // limits the width to 720.
                code = runOnce(meta, job, srcSec, startSeg, sessionGen, outSec, caps, ffmpegPath, decision, true, "${decision.tier}/soft")
                refreshFrontier(job)
            }
        }
        // Escalation applies only to DirectStream, and only when even the first segment of this
        // session is missing after the fallback.
        val first = job.segmentFile(startSeg)
        if (code != 0 && !(first.isFile && first.length() > 32) &&
            decision.tier == PlayDecision.Tier.DirectStream &&
            sessionGen == job.sessionGen.get()
        ) {
            Log.w(TAG, "DirectStream failed, escalate to Transcode (sticky)")
            job.stickyTranscode = true
            for (s in startSeg until totalSegs) {
                job.segmentFile(s).delete()
            }
            // Dropping the keyframe plan changes the segment count and positions, so they are
            // recomputed before the Transcode run.
            if (job.segStarts.isNotEmpty()) {
                job.segStarts = DoubleArray(0)
                job.srcOffsetSec = 0.0
                writeVirtualPlaylist(job)
                totalSegs = job.segmentCount()
                outSec = job.segStartSec(startSeg)
                srcSec = job.segSrcSec(startSeg)
            }
            job.writtenFrontier.set(startSeg)
            decision = PlayDecision.Result(PlayDecision.Tier.Transcode, true, true, "directStreamEscalate")
            job.playbackType = decision.tier.name
            code = runOnce(meta, job, srcSec, startSeg, sessionGen, outSec, caps, ffmpegPath, decision, false, "Transcode/escalate")
            if (code != 0 && sessionGen == job.sessionGen.get()) {
                for (s in startSeg until totalSegs) {
                    job.segmentFile(s).delete()
                }
                job.writtenFrontier.set(startSeg)
                code = runOnce(meta, job, srcSec, startSeg, sessionGen, outSec, caps, ffmpegPath, decision, true, "Transcode/escalate/soft")
            }
            refreshFrontier(job)
        }
        // A session replaced during escalation ends here without marking the job.
        if (sessionGen != job.sessionGen.get()) return
        if (code != 0) {
            // The job is marked failed only when segment 0 is missing. A failed run with a
            // playable first segment leaves the job usable, and ensureHls keeps reusing it.
            if (!job.isPlayable()) {
                job.failed = true
                job.failMessage = "ffmpeg 退出码 $code${lastError?.let { " ($it)" } ?: ""}"
                lastError = job.failMessage
            }
            return
        }
        // Counts from 0, so for a Transcode session started mid-file the earlier missing segments
        // keep done false. done is set for sequential transcodes, every non-Transcode tier, and a
        // Transcode with at most one segment missing, e.g. 49 of 50.
        val have = countFrom(job, 0, totalSegs)
        val sequentialTranscode = !meta.inputSeekSafe && decision.tier == PlayDecision.Tier.Transcode
        if (sequentialTranscode || decision.tier != PlayDecision.Tier.Transcode || have >= totalSegs - 1) {
            job.done = true
            if (decision.tier == PlayDecision.Tier.Transcode && !sequentialTranscode) {
                writeVirtualPlaylist(job)
            }
        }
        Log.i(TAG, "ffmpeg session end ${job.key} code=$code have=$have/$totalSegs done=${job.done}")
    }

    /**
     * Number of ready segments in the half-open range from and up to end.
     */
    private fun countFrom(job: HlsJob, from: Int, end: Int): Int {
        var n = 0
        for (s in from until end) {
            val f = job.segmentFile(s)
            if (f.isFile && f.length() > 32) n++
        }
        return n
    }

    /**
     * Sends Transcode to MediaCodecTranscoder when MediaExtractor found a video track and this is
     * not a soft run. Every other case goes to ffmpeg. job.mode records the attempt label, start
     * time and segment for logs. MediaCodecTranscoder gets no Process object, only a predicate
     * that turns false once a newer session starts and a callback that refreshes the frontier.
     */
    private fun runOnce(
        meta: StreamMeta,
        job: HlsJob,
        srcSec: Double,
        startSeg: Int,
        sessionGen: Int,
        outSec: Double,
        caps: HwCaps,
        ffmpegPath: String,
        decision: PlayDecision.Result,
        softFallback: Boolean,
        mode: String,
    ): Int {
        // Transcode 且可解复用时走 MediaCodec，不经 ffmpeg。
        if (decision.tier == PlayDecision.Tier.Transcode && !softFallback && meta.demuxable) {
            job.process = null
            job.mode = "$mode-hw/ss=$srcSec/seg=$startSeg"
            Log.i(TAG, "mc-transcode ${job.key} ${job.mode} gen=$sessionGen")
            ServerLog.init(job.contextApp)
            ServerLog.log(
                TAG,
                "mc-transcode[${job.key} gen=$sessionGen] seg=$startSeg ss=${String.format(Locale.US, "%.3f", srcSec)}" +
                    " out=${String.format(Locale.US, "%.3f", outSec)}",
            )
            val exit = MediaCodecTranscoder.run(
                job.input,
                job.dir,
                meta.audioStreamIndex,
                job.forceStereo || job.forceAudio,
                startSeg,
                srcSec,
                outSec,
                SEG_SEC,
                { sessionGen == job.sessionGen.get() },
                { refreshFrontier(job) },
            )
            ServerLog.log(TAG, "mc-transcode exit[${job.key}] code=$exit frontier=${refreshFrontier(job)}")
            // Only nonzero MediaCodec exits overwrite lastError. A success leaves it as it was.
            if (exit != 0) lastError = "MediaCodec 转码失败($exit)"
            return exit
        }
        val args = buildArgs(
            input = job.input,
            dir = job.dir,
            meta = meta,
            decision = decision,
            downmixStereo = job.forceStereo || job.forceAudio,
            caps = caps,
            softFallback = softFallback,
            startSeg = startSeg,
            startSecOut = outSec,
            startSecSrc = srcSec,
        )
        job.mode = "$mode/ss=$srcSec/seg=$startSeg"
        Log.i(TAG, "ffmpeg ${job.key} ${job.mode} gen=$sessionGen")
        return exec(ffmpegPath, args, job, sessionGen)
    }

    /**
     * Only these video families allow -ss before -i. Every other family, including an unknown
     * blank one, is transcoded sequentially from the start.
     */
    internal fun inputSeekSafeFamily(family: String): Boolean =
        family in setOf("avc", "hevc", "mpeg4", "vp8", "vp9", "av1")

    /**
     * Video is marked for conversion when its family is unknown, when the client does not support
     * it, or when it is HEVC, whatever the client supports. Audio is marked only when a known
     * family is unsupported, so an unknown audio codec does not force audio conversion by itself.
     */
    private fun decideFor(
        meta: StreamMeta,
        forceVideo: Boolean,
        forceAudio: Boolean,
        caps: ClientCaps,
    ): PlayDecision.Result {
        val vf = meta.videoFamily.ifBlank { ClientCaps.videoFamilyFromMime(meta.videoMime).orEmpty() }
        val isHevc = vf == "hevc"
        val needV = vf.isBlank() || !caps.supportsVideo(vf) || isHevc
        val af = meta.audioFamily
        val needA = af.isNotBlank() && !caps.supportsAudio(af)
        return PlayDecision.decide(
            forceVideo,
            forceAudio || needA,
            needV,
            meta.audioChannels,
            2,
            meta.containerNeedsRemux,
        )
    }

    /**
     * copy 路径按关键帧规划切点（间隔不少于 SEG_SEC）；转码或无时长时返回空计划（均匀 4s）。
     */
    private fun buildSegPlan(
        context: Context,
        input: File,
        meta: StreamMeta,
        decision: PlayDecision.Result,
    ): SegPlan {
        // Transcodes and inputs of unknown length always use the uniform grid, and so does any
        // input whose keyframes cannot be read or number fewer than two.
        if (decision.tier == PlayDecision.Tier.Transcode || meta.durationSec <= 0) {
            return SegPlan(DoubleArray(0), 0.0)
        }
        val kf = probeKeyframes(context, input) ?: return SegPlan(DoubleArray(0), 0.0)
        if (kf.size < 2) return SegPlan(DoubleArray(0), 0.0)
        // Times are measured from the first keyframe. A keyframe starts a new segment once it is
        // at least SEG_SEC after the previous cut. For example, keyframes 0.5, 2.5, 4.6, 6.0 and
        // 9.1 give offset 0.5 and starts 0, 4.1, 8.6.
        val off = kf.first()
        val starts = ArrayList<Double>()
        starts.add(0.0)
        var last = off
        for (k in kf) {
            val s = k - off
            if (k - last >= SEG_SEC) {
                starts.add(s)
                last = k
            }
        }
        val dur = meta.durationSec
        // Removes starts within half a second of the end so no tiny final segment remains. With a
        // duration of 9.0 in the example above, 8.6 is removed and 0 and 4.1 stay. A plan left
        // with fewer than two starts falls back to the uniform grid.
        while (starts.size >= 2 && starts.last() >= dur - 0.5) starts.removeAt(starts.size - 1)
        if (starts.size < 2) return SegPlan(DoubleArray(0), 0.0)
        Log.i(TAG, "copy segPlan: ${starts.size} segs, srcOffset=$off, dur=$dur")
        return SegPlan(starts.toDoubleArray(), off)
    }

    /**
     * Lists every packet of the first video stream as CSV lines ending in the flags field, with
     * pts and dts times first, and keeps the times of packets whose flags contain K. A watchdog
     * thread kills ffprobe after 20 s, and a timed-out result is discarded.
     */
    private fun probeKeyframes(context: Context, input: File): DoubleArray? {
        return runCatching {
            val probe = FfmpegBinary.ffprobe(context)
            if (!probe.isFile) return null
            probe.setExecutable(true)
            val cmd = listOf(
                probe.absolutePath, "-hide_banner", "-v", "error",
                "-select_streams", "v:0",
                "-show_entries", "packet=pts_time,dts_time,flags",
                "-of", "csv=p=0",
                input.absolutePath,
            )
            val pb = ProcessBuilder(cmd)
            pb.redirectErrorStream(false)
            val proc = pb.start()
            val timedOut = AtomicBoolean(false)
            val killer = Thread {
                try {
                    if (!proc.waitFor(20, TimeUnit.SECONDS)) {
                        timedOut.set(true)
                        proc.destroyForcibly()
                    }
                } catch (_: Exception) { /* ignore */ }
            }
            killer.isDaemon = true
            killer.start()
            // readText blocks until ffprobe closes its output, either on exit or when the watchdog
            // kills it. The finally block then stops the watchdog and the process either way.
            val stdout = try {
                proc.inputStream.bufferedReader(Charsets.UTF_8).readText()
            } finally {
                runCatching { proc.waitFor(1, TimeUnit.SECONDS) }
                killer.interrupt()
                runCatching { proc.destroy() }
            }
            if (timedOut.get()) return null
            val out = mutableListOf<Double>()
            stdout.lineSequence().forEach { line ->
                if (line.isBlank()) return@forEach
                val parts = line.split(',')
                if (parts.size < 3) return@forEach
                val flags = parts[parts.size - 1]
                if (!flags.contains('K')) return@forEach
                // Uses the pts time and falls back to the dts time. Lines with neither are
                // skipped, and negative times are dropped.
                val t = parts[0].toDoubleOrNull() ?: parts[1].toDoubleOrNull() ?: return@forEach
                if (t >= 0) out.add(t)
            }
            if (out.isEmpty()) return null
            // Sorted because packets come in decode order, which need not be presentation order.
            out.sort()
            out.toDoubleArray()
        }.getOrElse {
            Log.w(TAG, "probeKeyframes: ${it.message}")
            null
        }
    }

    /** 用 MediaMetadataRetriever 取时长（秒），失败返回 0。 */
    private fun probeDuration(input: File): Double = runCatching {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(input.absolutePath)
            // The metadata duration is in milliseconds, e.g. 125500 becomes 125.5 s. Missing,
            // unparsable or non-positive values give 0.0.
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()?.takeIf { it > 0 }?.let { it / 1000.0 } ?: 0.0
        } finally {
            try {
                mmr.release()
            } catch (_: Exception) { /* ignore */ }
        }
    }.getOrDefault(0.0)

    /**
     * Layout name passed to DownMixAlgorithms.filterForLayout in buildArgs. Counts without a name
     * become plain digits, e.g. 3 gives "3".
     */
    private fun channelLayout(n: Int): String = when (n) {
        1 -> "mono"
        2 -> "stereo"
        6 -> "5.1"
        8 -> "7.1"
        else -> n.toString()
    }

    /**
     * MediaExtractor supplies the tracks, and the duration comes from MediaMetadataRetriever.
     * ffprobe fills gaps only when the duration is unknown or no video track was found.
     * preferredAudio is a MediaExtractor track index and is used only when it names an audio
     * track, otherwise the first audio track is taken. A failed MediaExtractor probe marks the
     * video for transcoding. The frame rate is always clamped to 10 to 60.
     */
    private fun probeStreams(context: Context, input: File, preferredAudio: Int): StreamMeta {
        var durationSec = probeDuration(input)
        // Picked by file extension alone and passed to PlayDecision as containerNeedsRemux.
        val containerNeed = input.extension.lowercase(Locale.US) in setOf("mkv", "avi", "ts", "m2ts", "flv")
        var audioChannels = 2
        var audioLayout = "stereo"
        var audioStreamIndex = -1
        var needsTranscode = false
        var videoMime = ""
        var videoFamily = ""
        var fps = 25.0
        var audioMime = ""
        var audioFamily = ""
        val extractor = MediaExtractor()
        runCatching {
            extractor.setDataSource(input.absolutePath)
            val audioIndices = mutableListOf<Int>()
            for (idx in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(idx)
                val mime = fmt.getString(MediaFormat.KEY_MIME)?.lowercase() ?: continue
                when {
                    mime.startsWith("video/") -> {
                        videoMime = mime
                        videoFamily = ClientCaps.videoFamilyFromMime(mime).orEmpty()
                        // Only AVC video is marked as not needing a transcode.
                        needsTranscode = videoFamily != "avc"
                        if (fmt.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                            val rate = fmt.getInteger(MediaFormat.KEY_FRAME_RATE)
                            if (rate > 0) fps = rate.toDouble()
                        }
                    }
                    mime.startsWith("audio/") -> audioIndices.add(idx)
                }
            }
            audioStreamIndex = when {
                preferredAudio in audioIndices -> preferredAudio
                audioIndices.isNotEmpty() -> audioIndices.first()
                else -> -1
            }
            if (audioStreamIndex >= 0) {
                val fmt = extractor.getTrackFormat(audioStreamIndex)
                audioMime = fmt.getString(MediaFormat.KEY_MIME)?.lowercase().orEmpty()
                audioFamily = ClientCaps.audioFamilyFromMime(audioMime).orEmpty()
                audioChannels = if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else 2
                audioLayout = channelLayout(audioChannels)
            }
            extractor.release()
        }.onFailure {
            runCatching { extractor.release() }
            Log.w(TAG, "probe: ${it.message}")
            needsTranscode = true
        }
        // A failed or video-less MediaExtractor probe leaves this false, which makes the job skip
        // the MediaCodec path in runOnce.
        val demuxable = videoMime.startsWith("video/")
        if (durationSec <= 0.0 || !demuxable) {
            val info = applyFfprobe(context, input, audioTrackChosen = preferredAudio >= 0)
            if (info != null) {
                if (durationSec <= 0.0 && info.durationSec > 0) durationSec = info.durationSec
                if (!demuxable && info.videoFamily.isNotBlank()) {
                    videoFamily = info.videoFamily
                    videoMime = info.videoMime
                    needsTranscode = videoFamily != "avc"
                    if (info.fps > 0) fps = info.fps
                }
                // When MediaExtractor found no audio but ffprobe did, index 0 is assumed.
                // audioOrdinal then cannot find track 0 among the audio tracks unless track 0 is
                // audio, and returns ordinal 0.
                if (audioStreamIndex < 0 && info.audioChannels > 0) {
                    audioChannels = info.audioChannels
                    audioLayout = channelLayout(audioChannels)
                    audioStreamIndex = 0
                }
                if (audioFamily.isBlank() && info.audioFamily.isNotBlank()) {
                    audioFamily = info.audioFamily
                    audioMime = info.audioMime
                }
                ServerLog.log(
                    TAG,
                    "ffprobe ${input.name} dur=${"%.1f".format(durationSec)}s v=$videoFamily a=$audioFamily ach=$audioChannels demuxable=$demuxable",
                )
            }
        }
        return StreamMeta(
            durationSec = durationSec,
            audioChannels = audioChannels,
            audioLayout = audioLayout,
            audioStreamIndex = audioStreamIndex,
            videoNeedsTranscode = needsTranscode,
            videoMime = videoMime,
            fps = fps.coerceIn(10.0, 60.0),
            isHevcFamily = videoFamily == "hevc",
            videoFamily = videoFamily,
            containerNeedsRemux = containerNeed,
            demuxable = demuxable,
            inputSeekSafe = inputSeekSafeFamily(videoFamily),
            audioMime = audioMime,
            audioFamily = audioFamily,
        )
    }

    /**
     * Runs ffprobe with JSON output and reads the format duration and the first video stream.
     * Channels and sample rate come from the first audio stream that reports channels. Codec
     * family comes from the first audio stream whose family is not blank. Without
     * audioTrackChosen, audio streams after the channel count is set are skipped. Any error, or
     * empty output, returns null.
     */
    internal fun applyFfprobe(context: Context, input: File, audioTrackChosen: Boolean): FfprobeInfo? =
        runCatching {
            val bin = FfmpegBinary.ffprobe(context)
            if (!bin.isFile) return null
            bin.setExecutable(true)
            val out = runCapture(
                bin.absolutePath,
                listOf(
                    "-hide_banner", "-v", "error",
                    "-show_entries", "format=duration:stream=codec_type,codec_name,channels,avg_frame_rate,width,height,sample_rate",
                    "-of", "json",
                    input.absolutePath,
                ),
            )
            if (out.isBlank()) return null
            val json = JSONObject(out)
            var duration = 0.0
            json.optJSONObject("format")?.optString("duration")?.toDoubleOrNull()?.let {
                duration = it
            }
            var videoFamily = ""
            var videoMime = ""
            var fps = 0.0
            var audioChannels = 0
            var audioFamily = ""
            var audioMime = ""
            var width = 0
            var height = 0
            var sampleRate = 0
            val streams = json.optJSONArray("streams")
            if (streams != null) {
                for (i in 0 until streams.length()) {
                    val s = streams.optJSONObject(i) ?: continue
                    when (s.optString("codec_type")) {
                        "video" -> if (videoFamily.isBlank()) {
                            val codec = s.optString("codec_name")
                            videoFamily = ClientCaps.normalizeVideo(codec)
                            videoMime = if (codec.isBlank()) {
                                ""
                            } else {
                                "video/$codec"
                            }
                            fps = parseFrameRate(s.optString("avg_frame_rate"))
                            width = s.optInt("width", 0)
                            height = s.optInt("height", 0)
                        }
                        "audio" -> if (audioChannels <= 0 || audioTrackChosen) {
                            val ch = s.optInt("channels", 0)
                            if (ch > 0 && audioChannels <= 0) {
                                audioChannels = ch
                                sampleRate = s.optString("sample_rate").toIntOrNull() ?: 0
                            }
                            if (audioFamily.isBlank()) {
                                val codec = s.optString("codec_name")
                                audioFamily = ClientCaps.normalizeAudio(codec)
                                audioMime = if (codec.isBlank()) {
                                    ""
                                } else {
                                    "audio/$codec"
                                }
                            }
                        }
                    }
                }
            }
            FfprobeInfo(duration, videoFamily, videoMime, audioChannels, fps, audioFamily, audioMime, width, height, sampleRate)
        }.getOrElse {
            Log.w(TAG, "ffprobe: ${it.message}")
            null
        }

    /**
     * Reads a numerator/denominator pair, e.g. "30000/1001" gives about 29.97. A bare number like
     * "25" uses a denominator of 1, and a zero denominator or "0/0" gives 0.0.
     */
    private fun parseFrameRate(raw: String): Double {
        // ffprobe 常返回 "25/1" / "30000/1001" / "0/0"
        if (raw.isBlank() || raw == "0/0") return 0.0
        val parts = raw.split('/')
        val num = parts.getOrNull(0)?.toDoubleOrNull() ?: return 0.0
        val den = parts.getOrNull(1)?.toDoubleOrNull() ?: 1.0
        return if (den == 0.0) 0.0 else num / den
    }

    /**
     * Builds the ffmpeg command line in an order that matters, because options placed before -i
     * act on the input and later ones on the output. The sequence is input options and seeking, an
     * optional hardware decoder, the input, stream mapping, video and audio codecs, timestamp
     * handling, and finally the HLS muxer writing into dir.
     */
    private fun buildArgs(
        input: File,
        dir: File,
        meta: StreamMeta,
        decision: PlayDecision.Result,
        downmixStereo: Boolean,
        caps: HwCaps,
        softFallback: Boolean,
        startSeg: Int,
        startSecOut: Double,
        startSecSrc: Double,
    ): List<String> {
        val segPattern = File(dir, "seg_%05d.ts").absolutePath
        val args = mutableListOf(
            "-hide_banner", "-nostdin", "-y", "-loglevel", "warning",
        )
        val transcodeVideo = decision.tier == PlayDecision.Tier.Transcode
        // Copy tiers still re-encode audio when the chosen track has more than two channels.
        val downmixMulti = !transcodeVideo && meta.audioChannels > 2
        // DirectStream / Transcode、需要混声道或多声道时重编码音频，其余情况音频 copy。
        val audioReencode = decision.tier == PlayDecision.Tier.DirectStream || transcodeVideo ||
            (downmixStereo && DownMixAlgorithms.needsDownmix(meta.audioChannels)) || downmixMulti

        if (transcodeVideo && !meta.inputSeekSafe) {
            // 顺序转码：重建时间戳并限制读取速度。
            args.addAll(listOf("-fflags", "+genpts"))
            args.addAll(listOf("-readrate", "1.15", "-readrate_initial_burst", "12"))
        }
        // Input-side seeking happens only for families that allow it and only when the start is
        // beyond 0.05 s.
        if (startSecSrc > 0.05 && meta.inputSeekSafe) {
            // 输入端 seek；Copy/DirectStream 用 -noaccurate_seek，Transcode 保持精确 seek。
            args.addAll(listOf("-ss", String.format(Locale.US, "%.3f", startSecSrc)))
            if (!transcodeVideo) {
                args.add("-noaccurate_seek")
            }
        }

        // Hardware decoders are tried only for non-soft transcodes. HEVC and AVC need the matching
        // capability, and mpeg4 is requested without a capability check.
        val useHwDec = transcodeVideo && !softFallback
        val decoderOpt = if (useHwDec) {
            when (meta.videoFamily) {
                "hevc" -> if (caps.hevcDec) "hevc_mediacodec" else null
                "avc" -> if (caps.h264Dec) "h264_mediacodec" else null
                // 仅在转码时尝试硬解；copy 路径不使用这些解码器
                "mpeg4" -> "mpeg4_mediacodec"
                else -> null
            }
        } else null
        if (decoderOpt != null) args.addAll(listOf("-c:v", decoderOpt))

        args.addAll(listOf("-i", input.absolutePath))
        // Sequential transcodes seek on the output side instead. ffmpeg then decodes from the
        // beginning and drops frames up to this time.
        if (startSecSrc > 0.05 && transcodeVideo && !meta.inputSeekSafe) {
            args.addAll(listOf("-ss", String.format(Locale.US, "%.3f", startSecSrc)))
        }
        // The trailing '?' makes the mapping optional, so an input without that stream does not
        // make ffmpeg fail.
        args.addAll(listOf("-map", "0:v:0?"))
        if (meta.audioStreamIndex >= 0) {
            // meta.audioStreamIndex 是 MediaExtractor 的轨道序号（含视频轨），ffmpeg 的 0:a:N
            // 只计音频轨，这里换算成音频序号。
            val audioOrdinal = audioOrdinal(input, meta.audioStreamIndex)
            args.addAll(listOf("-map", "0:a:$audioOrdinal?"))
        }
        args.addAll(listOf("-max_muxing_queue_size", "9999", "-muxdelay", "0", "-muxpreload", "0"))

        // About one keyframe per segment, clamped to 24 to 240 frames, e.g. 25 fps gives 100 and
        // 60 fps gives 240.
        val gop = (meta.fps * SEG_SEC).toInt().coerceIn(24, 240)
        when {
            transcodeVideo -> {
                // 缩放到偶数宽高（yuv420p 需要）；软回退时再把宽度限制在 720 以内。
                var vf = if (softFallback) {
                    "scale='min(720,iw)':-2,scale=trunc(iw/2)*2:trunc(ih/2)*2,setsar=1,format=yuv420p"
                } else {
                    "scale=trunc(iw/2)*2:trunc(ih/2)*2,setsar=1,format=yuv420p"
                }
                if (!meta.inputSeekSafe) {
                    // 顺序转码：按帧序号重建 PTS
                    vf = "setpts=N/(" + String.format(Locale.US, "%.3f", meta.fps.coerceIn(10.0, 60.0)) +
                        "*TB)," + vf
                }
                args.addAll(listOf("-vf", vf))
                if (!meta.inputSeekSafe) {
                    args.addAll(listOf("-fps_mode", "passthrough"))
                }
                // Forces a keyframe each time t passes the next multiple of SEG_SEC, so the
                // 4-second HLS cuts can each start on a keyframe.
                val forceKeyFrames = "expr:gte(t,n_forced*$SEG_SEC)"
                // libx264 is used only on a soft run and only when the binary lists it. Everything
                // else encodes with h264_mediacodec, at lower rates on soft runs.
                if (softFallback && caps.libx264) {
                    args.addAll(listOf(
                        "-c:v", "libx264", "-preset", "veryfast", "-tune", "zerolatency",
                        "-b:v", "1500k",
                        "-g", gop.toString(), "-keyint_min", gop.toString(),
                        "-sc_threshold", "0", "-force_key_frames", forceKeyFrames,
                    ))
                } else {
                    args.addAll(listOf(
                        "-c:v", "h264_mediacodec",
                        "-b:v", if (softFallback) "1500k" else "2M",
                        "-maxrate", if (softFallback) "3M" else "4M",
                        "-g", gop.toString(), "-keyint_min", gop.toString(), "-bf", "0",
                        "-force_key_frames", forceKeyFrames,
                    ))
                }
            }
            else -> {
                args.addAll(listOf("-c:v", "copy"))
                // MPEG-TS 分片需要 Annex-B 码流
                if (meta.isHevcFamily) {
                    args.addAll(listOf("-bsf:v", "hevc_mp4toannexb"))
                } else if (meta.videoFamily == "avc" || meta.videoMime.contains("avc")) {
                    args.addAll(listOf("-bsf:v", "h264_mp4toannexb"))
                }
            }
        }

        // 需要时重编码为 AAC；多声道且非软回退时用下混滤镜，否则直接 -ac 2。
        if (audioReencode || downmixStereo) {
            val algorithm = DownMixAlgorithms.DEFAULT_ALGORITHM
            // The layout filter is used only on non-soft runs when DownMixAlgorithms reports that
            // this channel count needs a downmix. Otherwise AAC is encoded with -ac 2, e.g. a
            // 6-channel track on a soft run is reduced by ffmpeg's own -ac 2.
            val af = if (!softFallback && DownMixAlgorithms.needsDownmix(meta.audioChannels)) {
                DownMixAlgorithms.filterForLayout(algorithm, meta.audioLayout, DownMixAlgorithms.DEFAULT_BOOST)
            } else {
                null
            }
            if (af != null) {
                args.addAll(listOf("-af", af, "-c:a", "aac", "-b:a", "192k", "-ar", "48000"))
            } else {
                args.addAll(listOf("-c:a", "aac", "-ac", "2", "-b:a", "192k", "-ar", "48000"))
            }
        } else {
            args.addAll(listOf("-c:a", "copy"))
        }

        // A session started mid-file shifts its output timestamps to the segment's planned start,
        // e.g. segment 5 on the uniform grid gives 20.000, so they line up with the playlist
        // times.
        if (startSecOut > 0.05) {
            args.addAll(
                listOf(
                    "-output_ts_offset",
                    String.format(Locale.US, "%.3f", startSecOut),
                    "-avoid_negative_ts",
                    "make_zero",
                ),
            )
        } else if (transcodeVideo) {
            args.addAll(
                listOf(
                    "-avoid_negative_ts", "make_zero",
                    "-start_at_zero",
                ),
            )
        } else {
            args.addAll(listOf("-fflags", "+genpts", "-avoid_negative_ts", "make_zero"))
        }

        // temp_file makes ffmpeg write each segment under a temporary name and rename it when
        // done, so a seg_ file appears only once it is complete. omit_endlist leaves the live list
        // open, and rewriteActualPlaylist adds the end tag itself based on job.done.
        val hlsFlags = if (transcodeVideo) {
            "independent_segments+omit_endlist+temp_file"
        } else {
            "omit_endlist+temp_file"
        }
        // -start_number makes file numbers continue from the requested segment after a seek. An
        // unlimited list size keeps every entry in ffmpeg_live.m3u8, and the 4 s cut length
        // matches SEG_SEC.
        args.addAll(
            listOf(
                "-f", "hls", "-hls_time", "4",
                "-hls_list_size", "0", "-hls_playlist_type", "event",
                "-start_number", startSeg.toString(),
                "-hls_flags", hlsFlags,
                "-hls_segment_filename", segPattern,
                File(dir, "ffmpeg_live.m3u8").absolutePath,
            ),
        )
        return args
    }

    /**
     * Turns a MediaExtractor track index into a position among audio tracks only, e.g. tracks
     * video, audio, audio with index 2 give ordinal 1. Index not found, or a failed probe, gives
     * 0.
     */
    private fun audioOrdinal(input: File, extractorIndex: Int): Int {
        val extractor = MediaExtractor()
        return runCatching {
            extractor.setDataSource(input.absolutePath)
            var ord = 0
            for (i in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("audio/")) continue
                if (i == extractorIndex) {
                    extractor.release()
                    return ord
                }
                ord++
            }
            extractor.release()
            0
        }.onFailure { runCatching { extractor.release() } }.getOrDefault(0)
    }

    /**
     * Starts ffmpeg in the job directory with stderr merged into stdout, and stores the process in
     * job.process so stopProcess can kill it. It then watches segment progress every 500 ms. It
     * returns -1 when the session was replaced, -2 when it killed a stalled process, and otherwise
     * ffmpeg's exit code.
     */
    private fun exec(ffmpegPath: String, args: List<String>, job: HlsJob, sessionGen: Int): Int {
        // 会话已被新的 seek 接管：不再启动。
        if (sessionGen != job.sessionGen.get()) return -1
        ServerLog.init(job.contextApp)
        val fullCmd = listOf(ffmpegPath) + args
        Log.i(TAG, "exec: ${fullCmd.joinToString(" ").take(500)}")
        ServerLog.log(TAG, "exec[${job.key} gen=$sessionGen mode=${job.mode}]: ${fullCmd.joinToString(" ")}")
        val pb = ProcessBuilder(fullCmd)
        pb.redirectErrorStream(true)
        pb.directory(job.dir)
        val proc = pb.start()
        job.process = proc
        val errorLines = StringBuilder()
        // 读取 ffmpeg 输出：全部写入 ServerLog，错误行另存一段用于失败信息。
        val logReader = Thread({
            runCatching {
                proc.inputStream.bufferedReader().use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        ServerLog.log("ffmpeg", line)
                        if (line.contains("error", true) || line.contains("Error") || line.contains("fail", true) ||
                            line.contains("Invalid", true) || line.contains("Conversion", true)
                        ) {
                            Log.w(TAG, line)
                            // Keeps roughly the first 800 characters of matching lines. They
                            // become lastError and the job's failMessage after a nonzero exit.
                            if (errorLines.length < 800) errorLines.append(line).append(' ')
                        }
                        if (sessionGen != job.sessionGen.get()) break
                    }
                }
            }
        }, "ff-log-${job.key}").apply { isDaemon = true }
        logReader.start()

        val firstSeg = job.transcodingFrom.get()
        var lastFrontier = firstSeg
        var lastFrontierTime = System.currentTimeMillis()
        var stalled = false
        // Ends when ffmpeg exits or when a newer session takes over the job.
        while (sessionGen == job.sessionGen.get() && !proc.waitFor(500, TimeUnit.MILLISECONDS)) {
            val nowFrontier = refreshFrontier(job)
            val nowTime = System.currentTimeMillis()
            // Each new segment resets the stall timer.
            if (nowFrontier > lastFrontier) {
                lastFrontier = nowFrontier
                lastFrontierTime = nowTime
                continue
            }
            // 长时间没有新分片：视为卡死并强杀
            if (nowTime - lastFrontierTime >
                if (lastFrontier > firstSeg) 25_000L else 45_000L
            ) {
                Log.w(TAG, "ffmpeg stalled ${job.key} frontier=$nowFrontier firstSeg=$firstSeg, killing")
                runCatching { proc.destroyForcibly() }
                stalled = true
                break
            }
        }
        // 会话已被其他请求接管：结束本次进程
        if (sessionGen != job.sessionGen.get()) {
            runCatching { proc.destroyForcibly() }
            return -1
        }
        if (stalled) {
            // Clears job.process only if it still points at this process, since a newer session
            // may already have stored its own.
            if (job.process === proc) job.process = null
            lastError = "转码停滞（疑似硬件编解码挂起），已回退"
            ServerLog.log(TAG, "STALLED killed[${job.key}] frontier=${job.writtenFrontier.get()}")
            return -2
        }
        // exitValue throws while the process is still running, and in that case waitFor supplies
        // the code.
        val code = runCatching { proc.exitValue() }.getOrElse { proc.waitFor() }
        if (job.process === proc) job.process = null
        // The reader ends at the closed output; its last error lines are in errorLines after it.
        runCatching { logReader.join(2000) }
        ServerLog.log(TAG, "exit[${job.key}] code=$code frontier=${job.writtenFrontier.get()}")
        if (code != 0 && errorLines.isNotEmpty()) {
            lastError = errorLines.toString().take(400)
            job.failMessage = lastError
        }
        return code
    }

    /**
     * Bumping the generation first makes the running session's loops give up even when no process
     * is stored, as on the MediaCodec path.
     */
    private fun stopJob(job: HlsJob) {
        job.sessionGen.incrementAndGet()
        stopProcess(job)
    }

    /**
     * Asks the process to stop, gives it up to one second, then kills it forcibly. job.process is
     * cleared first, so exec's identity checks leave it alone.
     */
    private fun stopProcess(job: HlsJob) {
        val p = job.process
        job.process = null
        if (p != null) {
            runCatching { p.destroy() }
            runCatching { p.waitFor(1, TimeUnit.SECONDS) }
            runCatching { p.destroyForcibly() }
        }
    }

    /**
     * Polls every 80 ms, running onTick between checks with its failures swallowed. It makes one
     * final check after the deadline.
     */
    private fun waitForFile(f: File, timeoutMs: Long, onTick: (() -> Unit)? = null): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (f.isFile && f.length() > 32) return true
            runCatching { onTick?.invoke() }
            Thread.sleep(80)
        }
        return f.isFile && f.length() > 32
    }

    /**
     * Capabilities are plain substring matches in ffmpeg's listings. libx264 counts only when a
     * line contains libx264 and not libx264-lossless. Any failure yields an all-false record.
     */
    private fun probeHwCaps(context: Context): HwCaps = runCatching {
        val bin = FfmpegBinary.ffmpeg(context)
        val binPath = bin.absolutePath
        bin.setExecutable(true)
        val enc = runCapture(binPath, listOf("-hide_banner", "-encoders"))
        val dec = runCapture(binPath, listOf("-hide_banner", "-decoders"))
        val h264Enc = enc.contains("h264_mediacodec")
        val hevcDec = dec.contains("hevc_mediacodec")
        val h264Dec = dec.contains("h264_mediacodec")
        val libx264 =
            enc.lines().any { it.contains("libx264") && !it.contains("libx264-lossless") }
        HwCaps(h264Enc, hevcDec, h264Dec, libx264)
    }.getOrElse {
        Log.w(TAG, "probeHwCaps: ${it.message}")
        HwCaps(false, false, false, false)
    }

    /**
     * Output and errors arrive on one stream. readText blocks until the process closes its output,
     * so the 8-second wait and the destroy only apply after that point.
     */
    private fun runCapture(bin: String, args: List<String>): String {
        val pb = ProcessBuilder(listOf(bin) + args)
        pb.redirectErrorStream(true)
        val p = pb.start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor(8, TimeUnit.SECONDS)
        runCatching { p.destroy() }
        return out
    }
}
