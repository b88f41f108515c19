package com.belsavo.server

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Fmp4FragmentMuxerTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun mux(seconds: Int, gop: Int, fragmentUs: Long): Pair<File, TestMedia.Streams> {
        val s = TestMedia.streams(tmp.newFolder("src"), seconds, gop)
        val dir = tmp.newFolder("out")
        val muxer = Fmp4FragmentMuxer(dir, fragmentUs)
        val v = muxer.addTrack(s.videoFormat)
        val a = muxer.addTrack(s.audioFormat)
        muxer.start()
        TestMedia.feed(s, v, a, muxer::writeSampleData)
        muxer.flushFinal()
        muxer.release()
        return dir to s
    }

    private fun frags(dir: File) = dir.listFiles()!!.filter { it.name.startsWith("frag_") }.sortedBy { it.name }

    @Test
    fun initAndFragmentsPlayAsOneMp4() {
        val (dir, s) = mux(seconds = 3, gop = 25, fragmentUs = 1_000_000L)
        val whole = File(tmp.root, "whole.mp4")
        whole.writeBytes((listOf(File(dir, "init.mp4")) + frags(dir)).fold(ByteArray(0)) { acc, f -> acc + f.readBytes() })

        val probe = TestMedia.probe(whole)
        val streams = probe.getJSONArray("streams")
        val byType = (0 until streams.length()).associate { streams.getJSONObject(it).getString("codec_type") to streams.getJSONObject(it) }
        assertEquals("h264", byType.getValue("video").getString("codec_name"))
        assertEquals(320, byType.getValue("video").getInt("width"))
        assertEquals(240, byType.getValue("video").getInt("height"))
        assertEquals("aac", byType.getValue("audio").getString("codec_name"))
        assertEquals(3.0, probe.getJSONObject("format").getString("duration").toDouble(), 0.2)
        assertEquals("", TestMedia.decodeErrors(whole))
        assertEquals(s.video.size, TestMedia.decodedFrames(whole))
    }

    @Test
    fun fragmentsStartOnKeyFrames() {
        // key frames every 0.4 s: the first fragment ends at the first key after 250 ms, the rest span >= 1 s
        val (dir, _) = mux(seconds = 3, gop = 10, fragmentUs = 1_000_000L)
        val starts = frags(dir).map { f ->
            val b = f.readBytes()
            val i = String(b, Charsets.ISO_8859_1).indexOf("tfdt") + 8
            (0 until 8).fold(0L) { acc, k -> (acc shl 8) or (b[i + k].toLong() and 0xFF) } / 90_000.0
        }
        assertEquals(listOf(0.0, 0.4, 1.6, 2.8), starts)
    }
}
