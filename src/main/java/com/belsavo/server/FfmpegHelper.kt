/*
 * Forwards HLS transcoding, job lookup, playlist and segment calls to FfmpegHlsEngine, and media
 * probing and audio-track listing to MediaCodecHlsEngine. Cache size comes from
 * TranscodeCacheJanitor. The only thing it adds is default arguments. The HlsJob returned by
 * ensureHls or getJobOrRecover is the value passed to waitUntilPlayable, resolveSegment and
 * rewritePlaylist.
 */
package com.belsavo.server

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Facade over [FfmpegHlsEngine] and [MediaCodecHlsEngine].
 */
object FfmpegHelper {

    /**
     * The FFmpeg engine's error wins. The MediaCodec engine's error is reported only when the
     * FFmpeg one is null.
     */
    val lastError: String?
        get() = FfmpegHlsEngine.lastError ?: MediaCodecHlsEngine.lastError

    fun warmUp(context: Context): Boolean = FfmpegHlsEngine.warmUp(context)

    /**
     * The defaults match those of ensureHls, but this takes a caps token string instead of a
     * ClientCaps object.
     */
    fun cacheKey(
        input: File,
        audioTrack: Int = -1,
        forceStereo: Boolean = true,
        forceVideo: Boolean = false,
        forceAudio: Boolean = false,
        capsToken: String = ""
    ): String = FfmpegHlsEngine.cacheKey(input, audioTrack, forceStereo, forceVideo, forceAudio, capsToken)

    fun ensureHls(
        context: Context,
        input: File,
        audioTrack: Int = -1,
        forceStereo: Boolean = true,
        forceVideo: Boolean = false,
        forceAudio: Boolean = false,
        clientCaps: ClientCaps = ClientCaps.conservative()
    ): FfmpegHlsEngine.HlsJob? =
        FfmpegHlsEngine.ensureHls(context, input, audioTrack, forceStereo, forceVideo, forceAudio, clientCaps)

    /**
     * The wait defaults to 15 seconds and the result is nullable.
     */
    fun waitUntilPlayable(job: FfmpegHlsEngine.HlsJob, timeoutMs: Long = 15_000L): FfmpegHlsEngine.HlsJob? =
        FfmpegHlsEngine.waitUntilPlayable(job, timeoutMs)

    fun getJobOrRecover(context: Context, key: String): FfmpegHlsEngine.HlsJob? =
        FfmpegHlsEngine.getJobOrRecover(context, key)

    fun resolveSegment(job: FfmpegHlsEngine.HlsJob, name: String): File? =
        FfmpegHlsEngine.resolveSegment(job, name)

    fun rewritePlaylist(job: FfmpegHlsEngine.HlsJob, baseUrl: String, token: String?): String =
        FfmpegHlsEngine.rewritePlaylist(job, baseUrl, token)

    fun purgeCache(context: Context, force: Boolean = false) =
        FfmpegHlsEngine.purgeCache(context, force)

    fun cacheBytes(context: Context): Long = TranscodeCacheJanitor.totalBytes(context)

    fun probeMedia(context: Context, input: File): JSONObject? =
        MediaCodecHlsEngine.probeMedia(context, input)

    fun listAudioTracks(input: File): JSONArray =
        MediaCodecHlsEngine.listAudioTracks(input)
}
