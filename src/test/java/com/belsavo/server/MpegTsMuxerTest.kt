/*
 * Round-trip tests for MpegTsMuxer. Samples cut by TestMedia.streams go through addTrack, start,
 * writeSampleData and release, in that order. The finished file is then judged only by the host's
 * ffprobe and ffmpeg. The second test keeps the same media and changes only how the video and
 * audio codec data are framed.
 */
package com.belsavo.server

import android.media.MediaFormat
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MpegTsMuxerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun writesTsThatFfmpegReadsAndDecodes() {
        // Three seconds at 25 fps yields 75 video access units, the frame count asserted at the
        // end.
        val s = TestMedia.streams(tmp.root, seconds = 3)
        val out = tmp.newFile("seg_00000.ts")
        val muxer = MpegTsMuxer(out)
        val v = muxer.addTrack(s.videoFormat)
        val a = muxer.addTrack(s.audioFormat)
        muxer.start()
        TestMedia.feed(s, v, a, muxer::writeSampleData)
        muxer.release()

        val probe = TestMedia.probe(out)
        val streams = probe.getJSONArray("streams")
        // Streams are keyed by codec_type, so getValue below throws if ffprobe finds no video or
        // no audio stream.
        val codecs = (0 until streams.length()).associate {
            streams.getJSONObject(it).getString("codec_type") to streams.getJSONObject(it)
        }
        assertEquals("h264", codecs.getValue("video").getString("codec_name"))
        assertEquals(320, codecs.getValue("video").getInt("width"))
        assertEquals(240, codecs.getValue("video").getInt("height"))
        assertEquals("aac", codecs.getValue("audio").getString("codec_name"))
        val duration = probe.getJSONObject("format").getString("duration").toDouble()
        assertEquals(3.0, duration, 0.2)
        // decodeErrors returns "" only when ffmpeg exits normally and reports nothing while
        // decoding every frame.
        assertEquals("", TestMedia.decodeErrors(out))
        assertEquals(75, TestMedia.decodedFrames(out))
    }

    @Test
    fun avccSamplesAndAudioWithoutCodecDataDecode() {
        // avcC in csd-0 with length-prefixed samples; audio with no csd-0, as MediaCodecTranscoder presets it
        val s = TestMedia.streams(tmp.root, seconds = 1)
        // Reads a csd buffer through a duplicate so the format's own buffer position is untouched,
        // then drops the first four bytes, the 00 00 00 01 start code that streams() puts before
        // SPS and PPS.
        val csd = { k: String -> s.videoFormat.getByteBuffer(k)!!.let { b -> ByteArray(b.remaining()).also { b.duplicate().get(it) } }.let { it.copyOfRange(4, it.size) } }
        val sps = csd("csd-0")
        val pps = csd("csd-1")
        // The avcC record holds version 1, then profile, compatibility and level copied from SPS
        // bytes 1–3. Next come 0xFF (4-byte length prefixes) and 0xE1 (one SPS), the SPS with a
        // two-byte length, and then one PPS with its two-byte length. The low length byte holds
        // sizes up to 255.
        val avcC = byteArrayOf(1, sps[1], sps[2], sps[3], 0xFF.toByte(), 0xE1.toByte(), 0, sps.size.toByte()) + sps +
            byteArrayOf(1, 0, pps.size.toByte()) + pps
        val vf = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240).apply { setByteBuffer("csd-0", ByteBuffer.wrap(avcC)) }
        // Without csd-0, the muxer only has 44100 Hz and 2 channels to describe the raw AAC
        // frames.
        val af = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
        val avcc = s.video.map { v ->
            val nals = TestMedia.splitNals(v.data)
            // Each NAL gets a 4-byte big-endian length instead of a start code; NALs of 10 and 300
            // bytes make a 318-byte buffer.
            val out = ByteBuffer.allocate(nals.sumOf { it.size + 4 })
            nals.forEach { out.putInt(it.size).put(it) }
            TestMedia.Sample(out.array(), v.ptsUs, v.key)
        }
        val out = tmp.newFile("seg_00001.ts")
        val muxer = MpegTsMuxer(out)
        val v = muxer.addTrack(vf)
        val a = muxer.addTrack(af)
        muxer.start()
        TestMedia.feed(TestMedia.Streams(vf, af, avcc, s.audio), v, a, muxer::writeSampleData)
        muxer.release()

        val streams = TestMedia.probe(out).getJSONArray("streams")
        assertEquals(setOf("h264", "aac"), (0 until streams.length()).map { streams.getJSONObject(it).getString("codec_name") }.toSet())
        assertEquals("", TestMedia.decodeErrors(out))
        // One second at 25 fps gives 25 frames.
        assertEquals(25, TestMedia.decodedFrames(out))
    }
}
