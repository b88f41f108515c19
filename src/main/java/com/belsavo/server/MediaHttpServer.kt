/*
 * Serves every head-unit request from one NanoHTTPD instance. serve wraps route, which parses POST
 * bodies, lets only login through unauthenticated, records the caller in ClientTracker and
 * dispatches by method and path. Handlers report errors by throwing HttpError, which serve turns
 * into the JSON failure body with that status; any other exception is logged and becomes a 500.
 * Media is never addressed by filesystem path: library and subs hand out ids from
 * MediaResourceRegistry, and later requests resolve those ids back to files. play chooses direct
 * streaming, an FfmpegHelper HLS job or a MediaCodecFmp4Engine job, and the /hls/ and /fmp4/
 * routes serve that job's files by key.
 */
package com.belsavo.server

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 车机访问的 HTTP 服务：登录、媒体库、直链串流（Range）、HLS / fMP4、字幕、日志与状态。
 * 除 POST /api/login 外都要 AuthConfig 授权；错误统一为 {"ok":false,"error":"…"}。
 */
class MediaHttpServer(context: Context, port: Int = ServerService.PORT) : NanoHTTPD(port) {

    /**
     * The application context is kept so the long-lived server does not hold on to whichever
     * context created it.
     */
    private val app = context.applicationContext

    /**
     * Carries the HTTP status up to serve, so any handler depth can end a request with a specific
     * code.
     */
    private class HttpError(val status: Response.IStatus, message: String) : Exception(message)

    /**
     * Converts every exception into a JSON reply, so callers always get a body of the same shape.
     */
    override fun serve(session: IHTTPSession): Response = try {
        route(session)
    } catch (e: HttpError) {
        fail(e.status, e.message.orEmpty())
    } catch (e: Exception) {
        // Only unexpected failures are logged. HttpError is treated as an expected outcome and is
        // not logged.
        ServerLog.log(TAG, "${session.method} ${session.uri} 失败: ${e.message}")
        fail(Response.Status.INTERNAL_ERROR, e.message ?: "服务器内部错误")
    }

    private fun route(session: IHTTPSession): Response {
        val path = session.uri
        val post = session.method == Method.POST
        // 表单字段在 parseBody 之后才进入 parms
        if (post) session.parseBody(HashMap())
        // Login is matched before the authorization check, which is the only way to obtain a
        // token.
        if (post && path == "/api/login") return login(session)
        // The check runs before ClientTracker.touch, so rejected callers never appear in the
        // device list.
        if (!AuthConfig.isAuthorized(app, session)) {
            return fail(Response.Status.UNAUTHORIZED, "未登录或登录已过期").apply {
                addHeader("WWW-Authenticate", "Basic realm=\"BelsaVo\"")
            }
        }
        // For example, "/hls/K/seg_00001.ts" and "/fmp4/K/init.mp4" mark the client as playing,
        // while "/hls/K/index.m3u8" and "/fmp4/K/status" do not.
        val playing = path == "/api/stream" ||
            (path.startsWith("/hls/") && path.endsWith(".ts")) ||
            (path.startsWith("/fmp4/") && !path.endsWith("/status"))
        ClientTracker.touch(session, path, playing)
        return when {
            post && path == "/api/logout" -> logout()
            post && path == "/api/cache/purge" -> {
                FfmpegHelper.purgeCache(app, force = true)
                ok().put("cacheBytes", FfmpegHelper.cacheBytes(app)).let(::json)
            }
            post && path == "/api/logs/clear" -> {
                ServerLog.clear()
                json(ok())
            }
            // Any other POST is a 404, so the GET routes below are never reached by a POST.
            post -> throw HttpError(Response.Status.NOT_FOUND, "未找到: $path")
            path == "/api/dirs" -> json(ok().put("dirs", JSONArray(DirConfig.payload(app))))
            path == "/api/library" -> library(session)
            path == "/api/poster" -> fileResponse(session, resource(session))
            path == "/api/stream" -> fileResponse(session, resource(session))
            path == "/api/probe" -> probe(session)
            path == "/api/play" -> play(session)
            path == "/api/subs" -> subs(session)
            path == "/api/sub.vtt" -> subVtt(session)
            // warmUp's result is reported as "ffmpeg". A null lastError is written as JSON null so
            // the key is always present.
            path == "/api/status" -> json(
                ok().put("ffmpeg", FfmpegHelper.warmUp(app))
                    .put("error", FfmpegHelper.lastError ?: JSONObject.NULL)
                    .put("cacheBytes", FfmpegHelper.cacheBytes(app))
                    .put("subsOnline", SubtitleConfig.isConfigured(app)),
            )
            path == "/api/clients" -> clients()
            path == "/api/logs" -> newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", ServerLog.readAll())
            path.startsWith("/hls/") -> hls(session, path)
            path.startsWith("/fmp4/") -> fmp4(session, path)
            else -> throw HttpError(Response.Status.NOT_FOUND, "未找到: $path")
        }
    }

    // ==== 登录 ============================================

    private fun login(session: IHTTPSession): Response {
        if (!AuthConfig.isPasswordSet(app)) {
            return fail(Response.Status.FORBIDDEN, "手机端尚未设置口令")
        }
        // A missing field becomes an empty string, which then goes through the normal verify and
        // fails like a wrong password.
        val password = session.parms["password"].orEmpty()
        if (!AuthConfig.verifyPassword(app, password)) {
            return fail(Response.Status.UNAUTHORIZED, "口令错误")
        }
        val token = AuthConfig.issueToken(app)
        ServerLog.log(TAG, "登录成功: ${session.headers["remote-addr"]}")
        // The token is returned in the body and also set as a cookie, so clients that cannot read
        // cookies can send it back by parameter or header.
        return json(ok().put("token", token)).apply { addHeader("Set-Cookie", AuthConfig.cookieHeader(token)) }
    }

    private fun logout(): Response {
        // revokeAll drops every issued token, not only the caller's. The Max-Age=0 cookie clears
        // it in the browser.
        AuthConfig.revokeAll(app)
        return json(ok()).apply { addHeader("Set-Cookie", "${AuthConfig.cookieName()}=; Path=/; Max-Age=0") }
    }

    /** 本次请求所带的 token（?token=、X-Auth-Token、Bearer 或 Cookie），写进改写后的播放列表。 */
    private fun requestToken(session: IHTTPSession): String? =
        session.parms["token"]
            ?: session.headers["x-auth-token"]
            ?: session.headers["authorization"]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            ?: session.cookies.read(AuthConfig.cookieName())

    // ==== 媒体库 ==========================================

    private fun library(session: IHTTPSession): Response {
        // The dir parameter must match a configured folder id exactly, or the request fails with
        // 400 or 404.
        val dirId = session.parms["dir"] ?: throw HttpError(Response.Status.BAD_REQUEST, "缺少 dir 参数")
        val dir = DirConfig.list(app).firstOrNull { it.id == dirId }
            ?: throw HttpError(Response.Status.NOT_FOUND, "媒体目录不存在: $dirId")
        // refresh=1 clears the metadata cache before this listing, so every file below is resolved
        // again.
        if (session.parms["refresh"] == "1") MediaLibraryMeta.clearCache()
        val root = File(dir.path)
        // The recursive walk includes directories and the root itself; the isFile filter below
        // drops them. listFiles returning null gives an empty list.
        val files = if (dir.recursive) root.walkTopDown().toList() else root.listFiles()?.toList().orEmpty()
        val items = JSONArray()
        // Files are sorted by full path, so the item order is stable between calls.
        files.filter { it.isFile && it.extension.lowercase(Locale.US) in VIDEO_EXT }
            .sortedBy { it.path }
            .forEach { f ->
                val info = MediaLibraryMeta.resolve(f, nameFallback(f))
                // The poster gets its own registry id, so it is fetched through /api/poster like
                // any other resource.
                val poster = info.posterFile?.let { "/api/poster?id=" + MediaResourceRegistry.issue(it) }
                // id, name, path and size are put after the metadata fields, so these values win
                // if toJsonFields wrote the same keys.
                items.put(
                    MediaLibraryMeta.toJsonFields(info, poster)
                        .put("id", MediaResourceRegistry.issue(f))
                        .put("name", f.name)
                        .put("path", f.relativeTo(root).path)
                        .put("size", f.length()),
                )
            }
        return json(ok().put("dir", dir.id).put("items", items))
    }

    /** 文件名里的标题与年份，如 "Movie.Name.2019.1080p" → ("Movie Name", "2019")。 */
    private fun nameFallback(file: File): Pair<String, String> {
        // The lookarounds stop the year match inside longer digit runs: "Film.20190" finds no
        // year.
        val stem = file.nameWithoutExtension
        val year = Regex("(?<!\\d)(?:19|20)\\d{2}(?!\\d)").find(stem)
        // A year at index 0 is not treated as a cut point. "2019.Movie" keeps the whole stem,
        // giving title "2019 Movie" and year "2019".
        val raw = if (year != null && year.range.first > 0) stem.substring(0, year.range.first) else stem
        // If the trimmed title is empty, the raw stem is used.
        val title = raw.replace(Regex("[._]+"), " ").trim(' ', '-', '(', '[').ifEmpty { stem }
        return title to (year?.value ?: "")
    }

    /**
     * A missing or unknown id surfaces as IllegalArgumentException and is answered as 404.
     */
    private fun resource(session: IHTTPSession): File = try {
        MediaResourceRegistry.resolve(session.parms["id"])
    } catch (e: IllegalArgumentException) {
        throw HttpError(Response.Status.NOT_FOUND, e.message ?: "资源不存在")
    }

    /** 整个文件或 Range 指定的一段（206）。 */
    private fun fileResponse(session: IHTTPSession, file: File, mime: String = mimeOf(file)): Response {
        if (!file.isFile) throw HttpError(Response.Status.NOT_FOUND, "文件不存在: ${file.name}")
        val size = file.length()
        // Only the first "bytes=a-b" match is used. A header without one is served as a full 200
        // response.
        val range = session.headers["range"]?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
        if (range == null) {
            return newFixedLengthResponse(Response.Status.OK, mime, FileInputStream(file), size).apply {
                addHeader("Accept-Ranges", "bytes")
            }
        }
        val (a, b) = range.destructured
        // "bytes=-500" 表示最后 500 字节
        val start = if (a.isEmpty()) (size - (b.toLongOrNull() ?: 0)).coerceAtLeast(0) else a.toLong()
        val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toLong(), size - 1)
        if (start >= size || end < start) {
            return fail(Response.Status.RANGE_NOT_SATISFIABLE, "请求范围无效").apply {
                addHeader("Content-Range", "bytes */$size")
            }
        }
        val input = FileInputStream(file)
        // Seeking the channel skips to the start offset without reading the skipped bytes.
        input.channel.position(start)
        // Both ends are inclusive, so "bytes=0-0" sends exactly one byte.
        return newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, input, end - start + 1).apply {
            addHeader("Accept-Ranges", "bytes")
            addHeader("Content-Range", "bytes $start-$end/$size")
        }
    }

    // ==== 播放 ============================================

    private fun probe(session: IHTTPSession): Response {
        val file = resource(session)
        // The probe JSON is extended with ok and the audio track list from FfmpegHelper.
        return json(probeOrFail(file).put("ok", true).put("audioTracks", FfmpegHelper.listAudioTracks(file)))
    }

    /**
     * A failed probe becomes a 500 carrying FfmpegHelper's last error text.
     */
    private fun probeOrFail(file: File): JSONObject = FfmpegHelper.probeMedia(app, file)
        ?: throw HttpError(Response.Status.INTERNAL_ERROR, FfmpegHelper.lastError ?: "无法探测媒体")

    private fun play(session: IHTTPSession): Response {
        val file = resource(session)
        val p = session.parms
        // The X-Client-Caps header takes precedence over the caps query parameter.
        val caps = ClientCaps.parse(session.headers["x-client-caps"] ?: p["caps"])
        // Audio -1 matches no track index, so the first track is chosen below. stereo defaults to
        // on unless it is exactly "0".
        val audioTrack = p["audio"]?.toIntOrNull() ?: -1
        val forceStereo = p["stereo"] != "0"
        val probe = probeOrFail(file)
        val videoFamily = probe.optJSONObject("video")?.optString("family").orEmpty()
        val tracks = probe.getJSONArray("audio")
        // The track whose index matches is chosen, else the first track. A file without audio
        // gives null, and channels then default to 2.
        val audio = (0 until tracks.length()).map { tracks.getJSONObject(it) }
            .let { all -> all.firstOrNull { it.optInt("index") == audioTrack } ?: all.firstOrNull() }
        val audioFamily = audio?.optString("family").orEmpty()
        val decision = PlayDecision.decide(
            forceVideo = p["fv"] == "1",
            // 客户端不支持的音频编码按强制转音频处理
            forceAudio = p["fa"] == "1" || (audioFamily.isNotBlank() && !caps.supportsAudio(audioFamily)),
            videoCodecUnsupported = videoFamily.isBlank() || !caps.supportsVideo(videoFamily),
            audioChannels = audio?.optInt("channels", 2) ?: 2,
            needsContainerRemux = !caps.supportsContainer(file.extension),
        )
        val result = ok().put("tier", decision.tier.name).put("reason", decision.reason)
        // Direct play reuses the caller's id in the /api/stream URL, so no new registry entry is
        // issued.
        if (decision.tier == PlayDecision.Tier.DirectPlay) {
            return json(result.put("mode", "direct").put("url", "/api/stream?id=" + p["id"]))
        }
        try {
            // HLS is used only when the client caps allow it; otherwise the request falls through
            // to the fMP4 engine.
            if (caps.hls) {
                val job = FfmpegHelper.ensureHls(
                    app, file, audioTrack, forceStereo, decision.forceVideo, decision.forceAudio, caps,
                ) ?: throw HttpError(Response.Status.INTERNAL_ERROR, FfmpegHelper.lastError ?: "HLS 启动失败")
                // This request blocks until waitUntilPlayable returns, so the reply is sent only
                // after the job has been waited on.
                FfmpegHelper.waitUntilPlayable(job)
                return json(
                    result.put("tier", job.playbackType).put("mode", "hls")
                        .put("url", "/hls/${job.key}/index.m3u8").put("duration", job.durationSec),
                )
            }
            val job = MediaCodecFmp4Engine.ensureStream(app, file, audioTrack, forceStereo, decision.forceVideo, decision.forceAudio)
            MediaCodecFmp4Engine.waitUntilPlayable(job)
            val status = MediaCodecFmp4Engine.statusJson(job)
            // The engine's status fields are copied into the reply and can overwrite tier and
            // reason.
            status.keys().forEach { result.put(it, status.get(it)) }
            return json(result.put("mode", "fmp4").put("url", "/fmp4/${job.key}/init.mp4"))
        } catch (e: HttpError) {
            throw e
        } catch (e: Exception) {
            throw HttpError(Response.Status.INTERNAL_ERROR, e.message ?: FfmpegHelper.lastError ?: "转码失败")
        }
    }

    private fun hls(session: IHTTPSession, path: String): Response {
        // The key selects the job and the name selects a file within it.
        val (key, name) = keyAndName(path, "/hls/")
        // An expired or unknown key is a 404 unless getJobOrRecover can rebuild the job.
        val job = FfmpegHelper.getJobOrRecover(app, key) ?: throw HttpError(Response.Status.NOT_FOUND, "播放会话不存在或已过期")
        if (name == "index.m3u8") {
            // The playlist is rewritten with the caller's token, so the follow-up segment requests
            // authorize the same way as this one.
            val body = FfmpegHelper.rewritePlaylist(job, "/hls/$key", requestToken(session))
            return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", body)
        }
        // A malformed name gives 400, a segment not yet written gives 503 so the client can retry,
        // and a null result gives 404.
        val seg = try {
            FfmpegHelper.resolveSegment(job, name)
        } catch (e: IllegalArgumentException) {
            throw HttpError(Response.Status.BAD_REQUEST, e.message ?: "invalid segment")
        } catch (e: IllegalStateException) {
            throw HttpError(Response.Status.SERVICE_UNAVAILABLE, e.message ?: "SEGMENT_NOT_READY")
        } ?: throw HttpError(Response.Status.NOT_FOUND, "分片不存在")
        return fileResponse(session, seg, "video/mp2t")
    }

    /** "/hls/KEY/name" → (KEY, name) */
    private fun keyAndName(path: String, prefix: String): List<String> =
        path.removePrefix(prefix).split('/').takeIf { it.size == 2 }
            ?: throw HttpError(Response.Status.NOT_FOUND, "未找到: $path")

    private fun fmp4(session: IHTTPSession, path: String): Response {
        val (key, name) = keyAndName(path, "/fmp4/")
        val job = MediaCodecFmp4Engine.getJobOrRecover(app, key)
            ?: throw HttpError(Response.Status.NOT_FOUND, "播放会话不存在或已过期")
        // "status" is served as JSON before any asset lookup.
        if (name == "status") return json(MediaCodecFmp4Engine.statusJson(job))
        val asset = try {
            MediaCodecFmp4Engine.resolveAsset(job, name)
        } catch (e: IllegalArgumentException) {
            throw HttpError(Response.Status.NOT_FOUND, e.message ?: "not found")
        }
        // init.mp4 is served as video/mp4 and every other asset as a media segment, with Range
        // support from fileResponse.
        return fileResponse(session, asset, if (name == "init.mp4") "video/mp4" else "video/iso.segment")
    }

    // ==== 字幕 ============================================

    private fun subs(session: IHTTPSession): Response {
        val video = resource(session)
        val external = JSONArray()
        // A missing parent or an unreadable directory gives an empty external list.
        video.parentFile?.listFiles()
            ?.filter { it.isFile && it.extension.lowercase(Locale.US) in SUB_EXT }
            ?.filter { SubtitleText.matches(video.nameWithoutExtension, it.nameWithoutExtension) }
            ?.sortedBy { it.name }
            ?.forEach {
                // Each matching subtitle gets a registry id, which the client then passes to
                // /api/sub.vtt.
                external.put(
                    JSONObject().put("id", MediaResourceRegistry.issue(it)).put("name", it.name)
                        .put("format", it.extension.lowercase(Locale.US)),
                )
            }
        return json(ok().put("external", external).put("embedded", EmbeddedSubs.list(video)))
    }

    private fun subVtt(session: IHTTPSession): Response {
        val file = resource(session)
        // With a numeric stream parameter, the id names a video and that embedded stream is
        // converted. Without it, the id names a subtitle file.
        val stream = session.parms["stream"]?.toIntOrNull()
        val vtt = try {
            if (stream != null) {
                EmbeddedSubs.toWebVtt(file, stream)
            } else {
                // The raw bytes are decoded to text first; the lower-cased extension then selects
                // the parser.
                SubtitleText.toWebVtt(SubtitleBytes.decode(file.readBytes()), file.extension.lowercase(Locale.US))
            }
        } catch (e: Exception) {
            throw HttpError(Response.Status.NOT_FOUND, e.message ?: "字幕读取失败")
        }
        return newFixedLengthResponse(Response.Status.OK, "text/vtt; charset=utf-8", vtt)
    }

    // ==== 状态 ============================================

    private fun clients(): Response {
        // The JSON mirrors ClientTracker's snapshot fields one to one.
        val arr = JSONArray()
        ClientTracker.snapshot().forEach { c ->
            arr.put(
                JSONObject().put("ip", c.ip).put("userAgent", c.userAgent).put("path", c.lastPath)
                    .put("lastSeenMs", c.lastSeenMs).put("playing", c.playing),
            )
        }
        return json(ok().put("clients", arr))
    }

    /**
     * The success envelope that every handler extends.
     */
    private fun ok(): JSONObject = JSONObject().put("ok", true)

    private fun json(o: JSONObject, status: Response.IStatus = Response.Status.OK): Response =
        newFixedLengthResponse(status, "application/json; charset=utf-8", o.toString())

    /**
     * The failure envelope. Its status is set on the response while the body always has ok=false.
     */
    private fun fail(status: Response.IStatus, message: String): Response =
        json(JSONObject().put("ok", false).put("error", message), status)

    companion object {
        private const val TAG = "HttpServer"
        // Extensions are compared lower-cased, so "MKV" and "mkv" are both listed.
        private val VIDEO_EXT = setOf("mp4", "m4v", "mov", "mkv", "avi", "ts", "m2ts", "flv", "webm")
        private val SUB_EXT = setOf("srt", "ass", "ssa", "vtt")

        // Types not in this table are served as application/octet-stream.
        private fun mimeOf(file: File): String = when (file.extension.lowercase(Locale.US)) {
            "mp4", "m4v" -> "video/mp4"
            "mov" -> "video/quicktime"
            "mkv" -> "video/x-matroska"
            "avi" -> "video/x-msvideo"
            "ts", "m2ts" -> "video/mp2t"
            "flv" -> "video/x-flv"
            "webm" -> "video/webm"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            else -> "application/octet-stream"
        }
    }
}
