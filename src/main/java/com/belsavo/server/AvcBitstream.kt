/*
 * Converts H.264 samples from length-prefixed AVCC form to start-code-delimited Annex-B.
 * avccConsumedAll and avccToAnnexB both walk big-endian NAL lengths of 1 to 4 bytes.
 * sampleToAnnexB tries several length sizes and accepts the first whose NAL units tile the buffer
 * exactly; otherwise it wraps the whole sample as a single NAL.
 */
package com.belsavo.server

/**
 * 将 AVCC（NAL length prefix）样本统一转换为 Annex-B（00 00 00 01）。
 */
internal object AvcBitstream {
    /**
     * True when data begins with 00 00 01 or 00 00 00 01; only the first bytes are inspected.
     */
    fun isAnnexB(data: ByteArray): Boolean {
        if (data.size < 3) return false
        if (data[0].toInt() != 0 || data[1].toInt() != 0) return false
        if (data[2].toInt() == 1) return true
        if (data.size >= 4 && data[2].toInt() == 0 && data[3].toInt() == 1) return true
        return false
    }

    fun stripStartCode(nal: ByteArray): ByteArray {
        if (nal.size >= 4 &&
            nal[0].toInt() == 0 && nal[1].toInt() == 0 && nal[2].toInt() == 0 && nal[3].toInt() == 1
        ) {
            return nal.copyOfRange(4, nal.size)
        }
        if (nal.size >= 3 && nal[0].toInt() == 0 && nal[1].toInt() == 0 && nal[2].toInt() == 1) {
            return nal.copyOfRange(3, nal.size)
        }
        return nal
    }

    fun startCode(nal: ByteArray): ByteArray = byteArrayOf(0, 0, 0, 1) + nal

    /** 是否从 pos=0 起按 [lengthSize]（1~4）字节的 NALU 长度完整消费整个 buffer */
    fun avccConsumedAll(data: ByteArray, lengthSize: Int): Boolean {
        // Out-of-range sizes are clamped, so 0 is read as 1 and 6 as 4.
        val hdr = lengthSize.coerceIn(1, 4)
        var pos = 0
        var nals = 0
        while (pos + hdr <= data.size) {
            var len = 0
            for (i in 0 until hdr) {
                len = (len shl 8) or (data[pos++].toInt() and 0xff)
            }
            if (len <= 0) return false
            pos += len
            if (pos > data.size) return false
            nals++
        }
        // Example with size 4 on 00 00 00 02 AA BB: the length is 2 and pos ends at 6, equal to
        // the size, so the result is true; leftover bytes shorter than a prefix leave pos short
        // and give false.
        return nals > 0 && pos == data.size
    }

    fun avccToAnnexB(data: ByteArray, lengthSize: Int): ByteArray {
        val out = ArrayList<Byte>(data.size + 32)
        val hdr = lengthSize.coerceIn(1, 4)
        var pos = 0
        var nals = 0
        while (pos + hdr <= data.size) {
            var len = 0
            for (i in 0 until hdr) {
                len = (len shl 8) or (data[pos + i].toInt() and 0xff)
            }
            pos += hdr
            // Stops at a zero length or at a NAL running past the end; the final check then
            // returns an empty array, never a partial conversion.
            if (len <= 0 || pos + len > data.size || len > data.size) {
                break
            }
            // The same six-byte example becomes 00 00 00 01 AA BB.
            out.add(0); out.add(0); out.add(0); out.add(1)
            for (i in 0 until len) out.add(data[pos + i])
            pos += len
            nals++
        }
        return if (nals > 0 && pos == data.size) out.toByteArray() else ByteArray(0)
    }

    /**
     * @param preferAvcc 为 true 时优先按 avcc 解析。
     * @return Pair(Annex-B 样本, 从原样本推断出的 avcc NALU 长度字节数 1~4)
     */
    fun sampleToAnnexB(data: ByteArray, preferAvcc: Boolean, nalLengthSize: Int): Pair<ByteArray, Int> {
        if (data.isEmpty()) return data to nalLengthSize
        if (isAnnexB(data)) return data to nalLengthSize
        // A linked set keeps insertion order and drops duplicates, so a given size of 4 yields the
        // tries 4, 2, 3, 1.
        val tries = linkedSetOf(
            nalLengthSize.coerceIn(1, 4),
            4,
            2,
            3,
            1,
        )
        for (hdr in tries) {
            if (!preferAvcc && !avccConsumedAll(data, hdr)) continue
            val annex = avccToAnnexB(data, hdr)
            if (annex.isNotEmpty() && isAnnexB(annex) && avccConsumedAll(data, hdr)) {
                return annex to hdr
            }
        }
        if (preferAvcc) {
            for (hdr in tries) {
                val annex = avccToAnnexB(data, hdr)
                if (annex.isNotEmpty() && isAnnexB(annex) && avccConsumedAll(data, hdr)) {
                    return annex to hdr
                }
            }
        }
        // As a fallback, the sample is treated as one NAL, prefixed with 00 00 00 01, and the
        // caller's length size is returned unchanged.
        return startCode(stripStartCode(data)) to nalLengthSize
    }

    fun looksLikeAvcDecoderConfig(data: ByteArray): Boolean {
        // Requires configurationVersion 1 and all six reserved high bits of byte 4 set; in an AVC
        // decoder configuration record, the low two bits of that byte hold the NAL length size
        // minus one.
        if (data.size <= 7) return false
        if (data[0].toInt() != 1) return false
        val reservedBits = data[4].toInt() and 0xFC
        return reservedBits == 0xFC
    }
}
