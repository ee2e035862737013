/*
 * Reads an NAL payload one bit at a time, most significant bit first, for parsing SPS fields.
 * readBit moves the byte and bit cursors and is the only method that touches data; readUE and
 * readSE are built on it.
 */
package com.valtanex.app.decoder.parser

/**
 * SPS 位读取器
 *
 * 从 NALU 数据的指定字节位置起按位读取，支持 Exp-Golomb 编码（ue(v)/se(v)），
 * 并跳过防竞争字节（00 00 03 中的 03）。读过数据末尾时抛出异常。
 */
class SPSBitReader(private val data: ByteArray, startPos: Int) {

    private var bytePos = startPos
    private var bitPos = 0

    /**
     * 读取 1 位，返回 0 或 1
     */
    fun readBit(): Int {
        // Checked only at a byte boundary: a 03 right after two 00 bytes is skipped, so bytes 00
        // 00 03 01 read as 00 00 01.
        if (bitPos == 0 && bytePos >= 2 && data[bytePos].toInt() == 3 &&
            data[bytePos - 1].toInt() == 0 && data[bytePos - 2].toInt() == 0) {
            bytePos++
        }
        val bit = (data[bytePos].toInt() shr (7 - bitPos)) and 1
        if (++bitPos == 8) {
            bitPos = 0
            bytePos++
        }
        return bit
    }

    /**
     * 读取无符号 Exp-Golomb 编码 ue(v)
     */
    fun readUE(): Int {
        var leadingZeros = 0
        // Counts zero bits up to the first 1; that 1 is used up here and is not part of the
        // suffix.
        while (readBit() == 0) {
            leadingZeros++
            if (leadingZeros > 30) throw IllegalStateException("Exp-Golomb 前导零过多")
        }
        var suffix = 0
        repeat(leadingZeros) { suffix = (suffix shl 1) or readBit() }
        // Example: bits 00101 give two leading zeros and suffix 01, so the result is (1 shl 2) - 1
        // + 1 = 4. A single bit 1 gives 0.
        return (1 shl leadingZeros) - 1 + suffix
    }

    /**
     * 读取有符号 Exp-Golomb 编码 se(v)：1, 2, 3, 4 … 对应 1, -1, 2, -2 …
     */
    fun readSE(): Int {
        val codeNum = readUE()
        // codeNum 3 gives 2, codeNum 4 gives -2, and 0 gives 0.
        return if (codeNum % 2 == 1) (codeNum + 1) / 2 else -(codeNum / 2)
    }
}
