/*
 * Builds H.264 and AAC test inputs with the host's ffmpeg, checks outputs with ffprobe, and turns
 * the inputs into per-frame samples plus MediaFormats. streams() is the core: it encodes two
 * elementary streams, cuts H.264 at each access unit delimiter, and parses ADTS headers into raw
 * frames and a two-byte AudioSpecificConfig. feed() interleaves those samples by timestamp into
 * any write function. Every tool call goes through run(), and ffmpeg's -y overwrites files of the
 * same name.
 */
package com.belsavo.server

import android.app.Application
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files

/** Test media made with Debian's ffmpeg, the samples a MediaCodec encoder would hand out, and view lookups. */
object TestMedia {
    /**
     * ptsUs is in microseconds; key marks a sync sample.
     */
    class Sample(val data: ByteArray, val ptsUs: Long, val key: Boolean)

    class Streams(
        val videoFormat: MediaFormat,
        val audioFormat: MediaFormat,
        val video: List<Sample>,
        val audio: List<Sample>,
    )

    fun run(vararg cmd: String): Pair<Int, String> {
        /**
         * Merging stderr into stdout leaves one pipe, and reading it fully before waitFor keeps a
         * full pipe buffer from blocking the child.
         */
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        return p.waitFor() to out
    }

    fun ffmpeg(vararg args: String) {
        val (code, out) = run("ffmpeg", "-hide_banner", "-loglevel", "error", "-y", *args)
        // A nonzero exit throws IllegalStateException whose message is ffmpeg's output.
        check(code == 0) { out }
    }

    /** ffmpeg/ffprobe as the app's libffmpeg_bin.so/libffprobe_bin.so, as FfmpegBinary looks for them. */
    fun linkFfmpeg(app: Application) {
        val dir = Files.createTempDirectory("ffbin").toFile()
        Files.createSymbolicLink(File(dir, "libffmpeg_bin.so").toPath(), File("/usr/bin/ffmpeg").toPath())
        Files.createSymbolicLink(File(dir, "libffprobe_bin.so").toPath(), File("/usr/bin/ffprobe").toPath())
        // FfmpegBinary then resolves the two .so names to the host binaries through these
        // symlinks.
        app.applicationInfo.nativeLibraryDir = dir.absolutePath
    }

    /** H.264 320x240 at 25 fps with no B-frames, AAC 44.1 kHz stereo. */
    fun makeVideo(out: File, seconds: Int, gop: Int = 25, extra: List<String> = emptyList()) {
        // Both lavfi sources go into one output; extra comes after the codec options and just
        // before the output path, so it acts as output options.
        ffmpeg(
            "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
            "-t", "$seconds", "-c:v", "libx264", "-bf", "0", "-g", "$gop", "-pix_fmt", "yuv420p",
            "-c:a", "aac", "-ac", "2", *extra.toTypedArray(), out.absolutePath,
        )
    }

    fun probe(file: File): JSONObject {
        val (code, out) = run("ffprobe", "-v", "quiet", "-show_format", "-show_streams", "-of", "json", file.absolutePath)
        check(code == 0) { out }
        return JSONObject(out)
    }

    /** Errors ffmpeg reports while decoding every frame; empty when clean. */
    fun decodeErrors(file: File): String {
        // Decodes into the null muxer. A failed run yields "exit N" plus output, a clean decode
        // yields "".
        val (code, out) = run("ffmpeg", "-v", "error", "-i", file.absolutePath, "-f", "null", "-")
        return if (code != 0) "exit $code $out" else out.trim()
    }

    fun decodedFrames(file: File): Int {
        val (_, out) = run(
            "ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
            "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", file.absolutePath,
        )
        // The exit code is ignored; if ffprobe prints an error instead of the count, toInt throws
        // NumberFormatException.
        return out.lines().first().trim().toInt()
    }

    /** Access units (Annex-B, no SPS/PPS/AUD) and raw AAC frames, with csd-0/csd-1 as MediaCodec gives them. */
    fun streams(dir: File, seconds: Int, gop: Int = 25): Streams {
        val h264 = File(dir, "v.h264")
        val aac = File(dir, "a.aac")
        // aud=insert puts an access unit delimiter (NAL type 9) before every access unit, which is
        // what the loop below splits on.
        ffmpeg(
            "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "$seconds", "-c:v", "libx264", "-bf", "0",
            "-g", "$gop", "-pix_fmt", "yuv420p", "-bsf:v", "h264_metadata=aud=insert", h264.absolutePath,
        )
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "$seconds", "-c:a", "aac", "-ac", "2", aac.absolutePath)

        // The last SPS and PPS seen win; both stay empty if the stream has none.
        var sps = ByteArray(0)
        var pps = ByteArray(0)
        val video = ArrayList<Sample>()
        var au = ArrayList<ByteArray>()
        // An empty list is skipped, which covers the first delimiter that arrives with nothing
        // collected. The unit is a key frame if any NAL is an IDR slice (type 5). SPS, PPS and AUD
        // (7–9) are dropped, and the rest are re-prefixed with 00 00 00 01. pts is index × 40 000
        // µs, so the 26th unit gets 1 000 000.
        fun endAu() {
            if (au.isEmpty()) return
            val key = au.any { (it[0].toInt() and 0x1F) == 5 }
            val data = au.filter { (it[0].toInt() and 0x1F) !in 7..9 }.fold(ByteArray(0)) { a, n -> a + byteArrayOf(0, 0, 0, 1) + n }
            video.add(Sample(data, video.size * 40_000L, key))
            au = ArrayList()
        }
        for (nal in splitNals(h264.readBytes())) {
            when (nal[0].toInt() and 0x1F) {
                9 -> endAu()
                7 -> sps = nal
                8 -> pps = nal
            }
            // The delimiter itself joins the new unit and is filtered out in endAu.
            au.add(nal)
        }
        // Flushes the final access unit, which has no delimiter after it.
        endAu()

        val adts = aac.readBytes()
        val audio = ArrayList<Sample>()
        var pos = 0
        var asc = ByteArray(0)
        var rate = 44100
        val rates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)
        // Assumes 7-byte headers without CRC and a frame length that counts the header, so the
        // payload is pos+7 until pos+len.
        while (pos + 7 <= adts.size) {
            val b = { i: Int -> adts[pos + i].toInt() and 0xFF }
            // The 13-bit frame length spans bytes 3–5.
            val len = ((b(3) and 0x03) shl 11) or (b(4) shl 3) or (b(5) shr 5)
            val ot = (b(2) shr 6) + 1
            val freq = (b(2) shr 2) and 0x0F
            val ch = ((b(2) and 0x01) shl 2) or (b(3) shr 6)
            rate = rates[freq]
            // The AudioSpecificConfig packs a 5-bit object type, a 4-bit rate index and a 4-bit
            // channel count. AAC-LC (profile 1 → type 2) at 44100 Hz (index 4) in stereo gives
            // 0x12 0x10. The last frame's values win.
            asc = byteArrayOf(((ot shl 3) or (freq shr 1)).toByte(), (((freq and 1) shl 7) or (ch shl 3)).toByte())
            // Each AAC frame covers 1024 samples; at 44100 Hz the second frame gets 1024·10⁶/44100
            // → 23219 µs.
            audio.add(Sample(adts.copyOfRange(pos + 7, pos + len), audio.size * 1024L * 1_000_000L / rate, true))
            pos += len
        }
        val vf = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240).apply {
            setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1) + sps))
            setByteBuffer("csd-1", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1) + pps))
        }
        // The channel count is fixed at 2 whatever the headers say.
        val af = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 2).apply {
            setByteBuffer("csd-0", ByteBuffer.wrap(asc))
        }
        return Streams(vf, af, video, audio)
    }

    /** Hands the samples to a muxer in presentation order, as the engines do. */
    fun feed(s: Streams, videoTrack: Int, audioTrack: Int, write: (Int, ByteBuffer, MediaCodec.BufferInfo) -> Unit) {
        val all = s.video.map { videoTrack to it } + s.audio.map { audioTrack to it }
        // sortedBy is stable, so at equal pts (both start at 0) video comes before audio.
        for ((track, sample) in all.sortedBy { it.second.ptsUs }) {
            val info = MediaCodec.BufferInfo()
            // Only video key frames get the key-frame flag; audio always gets 0.
            info.set(0, sample.data.size, sample.ptsUs, if (sample.key && track == videoTrack) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            write(track, ByteBuffer.wrap(sample.data), info)
        }
    }

    /** Every view below root, root first, in layout order. */
    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Bytes before the first start code are ignored; data with no 00 00 01 gives an empty list.
     */
    fun splitNals(data: ByteArray): List<ByteArray> {
        val starts = ArrayList<Int>()
        var i = 0
        while (i + 2 < data.size) {
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) {
                starts.add(i + 3)
                i += 3
            } else i++
        }
        // Each NAL ends three bytes before the next payload, then trailing zeros are trimmed,
        // which removes the extra 00 of a four-byte start code. For 00 00 00 01 67 AA 00 00 01 68
        // the starts are 4 and 9, giving 67 AA and 68.
        return starts.mapIndexed { k, s ->
            var e = if (k + 1 < starts.size) starts[k + 1] - 3 else data.size
            while (e > s && data[e - 1].toInt() == 0) e--
            data.copyOfRange(s, e)
        }
    }
}
