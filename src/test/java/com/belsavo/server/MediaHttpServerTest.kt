package com.belsavo.server

import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaHttpServerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MediaHttpServer

    class Res(val code: Int, val headers: Map<String?, List<String>>, val body: ByteArray) {
        val text get() = String(body, Charsets.UTF_8)
        fun json() = JSONObject(text)
        fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    }

    @Before
    fun start() {
        TestMedia.linkFfmpeg(app)
        server = MediaHttpServer(app, 0).apply { start() }
    }

    @After
    fun stop() = server.stop()

    private fun req(path: String, method: String = "GET", headers: Map<String, String> = emptyMap(), form: String? = null): Res {
        val c = URL("http://127.0.0.1:${server.listeningPort}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.readTimeout = 60_000
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (form != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(form.toByteArray()) }
        }
        val body = (if (c.responseCode >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
        return Res(c.responseCode, c.headerFields, body)
    }

    private fun signIn(): String {
        AuthConfig.setPassword(app, "secret1")
        return req("/api/login", "POST", form = "password=secret1").json().getString("token")
    }

    /** A watched folder, listed through /api/library; returns the items by file name. */
    private fun library(token: String, dir: File): Map<String, JSONObject> {
        DirConfig.add(app, dir.absolutePath, "movies", recursive = true, create = false)
        val items = req("/api/library?dir=movies&token=$token").json().getJSONArray("items")
        return (0 until items.length()).associate { items.getJSONObject(it).getString("name") to items.getJSONObject(it) }
    }

    @Test
    fun signInGuardsEveryRoute() {
        assertEquals(403, req("/api/login", "POST", form = "password=x").code)
        AuthConfig.setPassword(app, "secret1")
        assertEquals(401, req("/api/login", "POST", form = "password=wrong").code)
        val anon = req("/api/status")
        assertEquals(401, anon.code)
        assertEquals("Basic realm=\"BelsaVo\"", anon.header("WWW-Authenticate"))
        assertFalse(anon.json().getBoolean("ok"))

        val login = req("/api/login", "POST", form = "password=secret1")
        assertEquals(200, login.code)
        val token = login.json().getString("token")
        val cookie = login.header("Set-Cookie")!!.substringBefore(';')
        assertEquals(200, req("/api/dirs", headers = mapOf("Cookie" to cookie)).code)
        assertEquals(200, req("/api/dirs?token=$token").code)
        val basic = "Basic " + Base64.encodeToString("car:secret1".toByteArray(), Base64.NO_WRAP)
        assertEquals(200, req("/api/dirs", headers = mapOf("Authorization" to basic)).code)

        val logout = req("/api/logout", "POST", headers = mapOf("Cookie" to cookie))
        assertEquals(200, logout.code)
        assertTrue(logout.header("Set-Cookie")!!.startsWith("${AuthConfig.cookieName()}=; Path=/; Max-Age=0"))
        assertEquals(401, req("/api/dirs?token=$token").code)
        assertEquals(401, req("/api/dirs", headers = mapOf("Cookie" to cookie)).code)
    }

    @Test
    fun libraryReadsNfoAndServesPoster() {
        val token = signIn()
        val root = tmp.newFolder("movies")
        val one = File(root, "one").apply { mkdirs() }
        File(one, "Movie.One.2019.1080p.mp4").writeBytes(ByteArray(10))
        File(one, "Movie.One.2019.1080p.nfo").writeText(
            "<movie>\n  <title>第一部</title><year>2018</year><genre>剧情</genre>\n  <ratings>\n    <rating name=\"imdb\">\n" +
                "      <value>7.8</value>\n    </rating>\n  </ratings>\n</movie>",
        )
        val posterBytes = byteArrayOf(1, 2, 3, 4, 5)
        File(one, "poster.jpg").writeBytes(posterBytes)
        File(root, "two").mkdirs()
        File(root, "two/Other_Film.2020.mkv").writeBytes(ByteArray(20))
        File(root, "two/readme.txt").writeText("not a video")

        val items = library(token, root)
        assertEquals(setOf("Movie.One.2019.1080p.mp4", "Other_Film.2020.mkv"), items.keys)
        val first = items.getValue("Movie.One.2019.1080p.mp4")
        assertEquals("第一部", first.getString("title"))
        assertEquals("2018", first.getString("year"))
        assertEquals("7.8", first.getString("rating"))
        assertEquals("one/Movie.One.2019.1080p.mp4", first.getString("path"))
        val poster = req(first.getString("poster") + "&token=$token")
        assertEquals("image/jpeg", poster.header("Content-Type"))
        assertArrayEquals(posterBytes, poster.body)
        val second = items.getValue("Other_Film.2020.mkv")
        assertEquals("Other Film", second.getString("title"))
        assertEquals("2020", second.getString("year"))
        assertFalse(second.has("poster"))

        assertEquals(404, req("/api/library?dir=nope&token=$token").code)
        assertEquals(404, req("/api/stream?id=forged&token=$token").code)
    }

    @Test
    fun streamAnswersRanges() {
        val token = signIn()
        val root = tmp.newFolder("movies")
        val bytes = ByteArray(1000) { it.toByte() }
        File(root, "clip.mp4").writeBytes(bytes)
        val id = library(token, root).getValue("clip.mp4").getString("id")

        val part = req("/api/stream?id=$id&token=$token", headers = mapOf("Range" to "bytes=100-199"))
        assertEquals(206, part.code)
        assertEquals("bytes 100-199/1000", part.header("Content-Range"))
        assertArrayEquals(bytes.copyOfRange(100, 200), part.body)
        val tail = req("/api/stream?id=$id&token=$token", headers = mapOf("Range" to "bytes=900-"))
        assertArrayEquals(bytes.copyOfRange(900, 1000), tail.body)
        assertEquals(416, req("/api/stream?id=$id&token=$token", headers = mapOf("Range" to "bytes=1000-")).code)
        val whole = req("/api/stream?id=$id&token=$token")
        assertEquals(200, whole.code)
        assertEquals("video/mp4", whole.header("Content-Type"))
        assertArrayEquals(bytes, whole.body)
    }

    @Test
    fun playIsDirectWhenCapsAllowAndHlsWhenNot() {
        val token = signIn()
        val root = tmp.newFolder("movies")
        TestMedia.makeVideo(File(root, "a.mp4"), seconds = 10)
        TestMedia.ffmpeg("-i", File(root, "a.mp4").absolutePath, "-c", "copy", File(root, "b.mkv").absolutePath)
        val items = library(token, root)
        val caps = "v=avc;a=aac;c=mp4;hls=1"

        val direct = req("/api/play?id=${items.getValue("a.mp4").getString("id")}&caps=$caps&token=$token").json()
        assertEquals("direct", direct.getString("mode"))
        assertEquals("DirectPlay", direct.getString("tier"))

        val hls = req("/api/play?id=${items.getValue("b.mkv").getString("id")}&token=$token", headers = mapOf("X-Client-Caps" to caps))
        assertEquals(hls.text, 200, hls.code)
        assertEquals("hls", hls.json().getString("mode"))
        val playlist = req(hls.json().getString("url") + "?token=$token")
        assertEquals("application/vnd.apple.mpegurl", playlist.header("Content-Type"))
        val segment = playlist.text.lines().first { it.contains("seg_00000.ts") }
        assertTrue(segment, segment.contains("token="))
        val ts = req(segment)
        assertEquals("video/mp2t", ts.header("Content-Type"))
        val file = File(tmp.root, "seg.ts").apply { writeBytes(ts.body) }
        assertEquals("h264", TestMedia.probe(file).getJSONArray("streams").getJSONObject(0).getString("codec_name"))
        assertEquals("", TestMedia.decodeErrors(file))
        assertEquals(400, req(segment.replace("seg_00000.ts", "seg_x.ts")).code)
    }

    @Test
    fun subtitlesComeBackAsWebVtt() {
        val token = signIn()
        val root = tmp.newFolder("movies")
        val srt = "1\n00:00:01,000 --> 00:00:02,500\n你好，世界\n\n2\n00:00:03,000 --> 00:00:04,000\nSecond line\n"
        File(root, "film.srt").writeText(srt)
        TestMedia.ffmpeg(
            "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-i", File(root, "film.srt").absolutePath, "-t", "5",
            "-map", "0", "-map", "1", "-c:v", "libx264", "-g", "25", "-c:s", "srt", "-cluster_time_limit", "1000",
            File(root, "film.mkv").absolutePath,
        )
        // the same file with its clusters of unknown size, as a live recorder writes them
        val mkv = File(root, "film.mkv").readBytes()
        val live = java.io.ByteArrayOutputStream()
        var i = 0
        while (i < mkv.size) {
            if (i + 4 < mkv.size && mkv.copyOfRange(i, i + 4).contentEquals(byteArrayOf(0x1F, 0x43, 0xB6.toByte(), 0x75))) {
                live.write(mkv, i, 4)
                live.write(0xFF)
                i += 4 + Integer.numberOfLeadingZeros(mkv[i + 4].toInt() and 0xFF) - 23
            } else live.write(mkv[i++].toInt())
        }
        File(root, "live.mkv").writeBytes(live.toByteArray())
        val items = library(token, root)
        val id = items.getValue("film.mkv").getString("id")
        val liveId = items.getValue("live.mkv").getString("id")

        val subs = req("/api/subs?id=$id&token=$token").json()
        val sidecar = subs.getJSONArray("external").getJSONObject(0)
        assertEquals("film.srt", sidecar.getString("name"))
        val vtt = req("/api/sub.vtt?id=${sidecar.getString("id")}&token=$token")
        assertEquals("text/vtt; charset=utf-8", vtt.header("Content-Type"))
        assertTrue(vtt.text, vtt.text.startsWith("WEBVTT") && vtt.text.contains("00:00:01.000 --> 00:00:02.500\n你好，世界"))

        val stream = subs.getJSONArray("embedded").getJSONObject(0).getInt("stream")
        val inner = req("/api/sub.vtt?id=$id&stream=$stream&token=$token").text
        // packets inside the mkv are timed one by one, each by its block's duration
        assertTrue(inner, inner.startsWith("WEBVTT") && inner.contains("00:00:01.000 --> 00:00:02.500\n你好，世界"))
        assertTrue(inner, inner.contains("00:00:03.000 --> 00:00:04.000\nSecond line"))
        assertEquals(inner, req("/api/sub.vtt?id=$liveId&stream=$stream&token=$token").text)
        assertEquals(404, req("/api/sub.vtt?id=$id&stream=7&token=$token").code)
    }

    @Test
    fun statusReportsCacheAndPurgeKeepsRunningJobs() {
        val token = signIn()
        val hlsCache = File(app.cacheDir, "hls")
        File(hlsCache, "old").mkdirs()
        File(hlsCache, "old/seg_00000.ts").writeBytes(ByteArray(1000))
        val status = req("/api/status?token=$token").json()
        assertTrue(status.getBoolean("ffmpeg"))
        assertEquals(1000L, status.getLong("cacheBytes"))

        val root = tmp.newFolder("movies")
        TestMedia.makeVideo(File(root, "a.mp4"), seconds = 4)
        TestMedia.ffmpeg("-i", File(root, "a.mp4").absolutePath, "-c", "copy", File(root, "b.mkv").absolutePath)
        val id = library(token, root).getValue("b.mkv").getString("id")
        val key = req("/api/play?id=$id&caps=v=avc;a=aac;c=mp4;hls=1&token=$token").json().getString("url").split('/')[2]
        val job = FfmpegHelper.getJobOrRecover(app, key)!!
        repeat(200) { if (!job.done) Thread.sleep(50) }
        assertTrue(job.done)
        // both sessions idle past the janitor's limit; only the one without a job goes
        val idle = File(hlsCache, "idle").apply { mkdirs() }
        val longAgo = System.currentTimeMillis() - TranscodeCacheJanitor.MAX_IDLE_MS - 60_000
        listOf(idle, job.dir).forEach { it.setLastModified(longAgo) }
        assertEquals(200, req("/api/cache/purge?token=$token", "POST").code)
        assertFalse(idle.exists())
        assertTrue(job.dir.exists())
    }

    @Test
    fun logsAndClients() {
        ServerLog.init(app)
        val token = signIn()
        req("/api/dirs?token=$token", headers = mapOf("User-Agent" to "CarScreen/1.0"))
        val clients = req("/api/clients?token=$token").json().getJSONArray("clients")
        val me = clients.getJSONObject(0)
        assertEquals("127.0.0.1", me.getString("ip"))
        assertEquals("/api/clients", me.getString("path"))
        assertFalse(me.getBoolean("playing"))

        assertTrue(req("/api/logs?token=$token").text.contains("登录成功"))
        assertEquals(200, req("/api/logs/clear?token=$token", "POST").code)
        val after = req("/api/logs?token=$token")
        assertEquals("text/plain; charset=utf-8", after.header("Content-Type"))
        assertFalse(after.text.contains("登录成功"))
    }
}
