/*
 * Turns raw subtitle bytes into text by trying encodings in turn: a byte-order mark, a heuristic
 * for UTF-16LE without a mark, then UTF-8, then several Chinese legacy charsets. If none decodes
 * cleanly, it returns UTF-8 with replacement characters.
 */
package com.belsavo.server

import java.nio.charset.Charset
import kotlin.text.Charsets

object SubtitleBytes {
    fun decode(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        // BOM
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
            return String(bytes, Charset.forName("UTF-16LE")).removePrefix("\uFEFF")
        }
        if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
            return String(bytes, Charset.forName("UTF-16BE")).removePrefix("\uFEFF")
        }
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            // The UTF-8 mark is skipped by offset rather than removed after decoding.
            return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        }
        // 无 BOM 的 UTF-16LE：奇数位上大量 0x00
        val head = bytes.copyOf(minOf(80, bytes.size))
        if (head.size >= 8) {
            var oddZeros = 0
            head.forEachIndexed { i, b -> if (i % 2 == 1 && b == 0.toByte()) oddZeros += 1 }
            // Up to 80 head bytes are checked, and at least a quarter of them must be zeros at odd
            // indices, with a minimum of 4; 80 bytes need 20 and 8 bytes need 4.
            if (oddZeros >= maxOf(4, head.size / 4)) {
                // runCatching guards only the decode; a successful decode returns from decode
                // directly.
                runCatching { return String(bytes, Charset.forName("UTF-16LE")) }
            }
        }
        val utf8 = String(bytes, Charsets.UTF_8)
        // U+FFFD in the result marks bytes that were not valid UTF-8.
        if (!utf8.contains('\uFFFD')) return utf8
        for (name in listOf("GB18030", "GBK", "Big5")) {
            runCatching {
                val s = String(bytes, Charset.forName(name))
                // The first charset that decodes without U+FFFD wins; an unavailable charset
                // throws inside runCatching and is skipped.
                if (!s.contains('\uFFFD')) return s
            }
        }
        return utf8
    }
}
