package com.belsavo.server

import android.media.MediaFormat
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MediaCodecFmp4EngineTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun avcEncoder() {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)).setIsEncoder(true)
            .setColorFormats(intArrayOf(0x7F000789)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true).setCapabilities(caps).build())
    }

    @Test
    fun aCancelledStreamIsNotKeptAsDone() {
        // Robolectric's encoder has no input surface, so this stream runs until it is cancelled
        val video = tmp.newFile("a.mp4")
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.absolutePath), format, ByteArray(4096))
        val first = MediaCodecFmp4Engine.ensureStream(app, video)
        // another stream cancels the first
        val second = MediaCodecFmp4Engine.ensureStream(app, video, forceStereo = false)
        repeat(100) { if (!first.done && MediaCodecFmp4Engine.getJobOrRecover(app, first.key) != null) Thread.sleep(50) }
        second.cancel.set(true)
        assertFalse(first.failed)
        assertFalse(first.done)
        assertFalse(File(first.dir, "done.flag").exists())
        assertNull(MediaCodecFmp4Engine.getJobOrRecover(app, first.key))
    }

    @Test
    fun aStreamWhoseCacheWasRemovedIsMadeAgain() {
        val video = tmp.newFile("b.mp4")
        val key = MediaCodecFmp4Engine.cacheKey(video, -1, forceStereo = true, forceVideo = false, forceAudio = false)
        val dir = File(app.cacheDir, "fmp4/$key").apply { mkdirs() }
        listOf("init.mp4", "frag_00000.m4s", "done.flag").forEach { File(dir, it).writeBytes(ByteArray(64)) }
        val cached = MediaCodecFmp4Engine.ensureStream(app, video)
        // the cleanup before another stream removes the cache, which has been idle too long
        dir.setLastModified(System.currentTimeMillis() - 30 * 60 * 1000)
        MediaCodecFmp4Engine.ensureStream(app, tmp.newFile("c.mp4"))
        assertFalse(dir.exists())
        assertNotSame(cached, MediaCodecFmp4Engine.ensureStream(app, video))
    }
}
