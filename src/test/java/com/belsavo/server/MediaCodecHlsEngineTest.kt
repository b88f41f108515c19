package com.belsavo.server

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaCodecHlsEngineTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun probeMediaReportsDurationCodecsAndSize() {
        TestMedia.linkFfmpeg(app)
        val mp4 = tmp.newFile("clip.mp4").also { TestMedia.makeVideo(it, seconds = 2) }
        val info = FfmpegHelper.probeMedia(app, mp4)!!
        assertEquals(2.0, info.getDouble("duration"), 0.2)
        assertEquals("mp4", info.getString("container"))
        val video = info.getJSONObject("video")
        assertEquals("avc", video.getString("family"))
        assertEquals(320, video.getInt("width"))
        assertEquals(240, video.getInt("height"))
        assertEquals(25.0, video.getDouble("fps"), 0.01)
        val audio = info.getJSONArray("audio").getJSONObject(0)
        assertEquals("aac", audio.getString("family"))
        assertEquals(2, audio.getInt("channels"))
        assertEquals(44100, audio.getInt("sampleRate"))
        assertNull(FfmpegHelper.lastError)
    }

    @Test
    fun probeMediaRejectsWhatIsNotMedia() {
        TestMedia.linkFfmpeg(app)
        val txt = tmp.newFile("notes.mp4").apply { writeText("not a video at all") }
        assertNull(FfmpegHelper.probeMedia(app, txt))
        assertNotNull(MediaCodecHlsEngine.lastError)
    }
}
