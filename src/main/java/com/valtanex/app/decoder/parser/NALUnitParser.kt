package com.valtanex.app.decoder.parser

/**
 * NAL 单元解析器
 *
 * 把 Annex-B 字节流按起始码（00 00 01 或 00 00 00 01）切成 NAL 单元（不含起始码）。
 * 数据可任意分块到达：起始码或 NAL 跨块时先缓存，等到下一个起始码出现才输出前一个 NAL。
 */
class NALUnitParser {

    // 待处理数据：自当前 NAL 的起始码起（尚未见到起始码时为流的末尾几个字节）
    private var buffer = ByteArray(4096)
    private var size = 0
    // 已扫描过起始码的字节数
    private var scanned = 0
    // 当前 NAL 内容在 buffer 中的起点（起始码之后），-1 表示尚未见到起始码
    private var nalStart = -1

    /**
     * 处理一块原始数据，每切出一个完整的 NAL 单元就回调一次
     */
    fun processRawData(data: ByteArray, onNalUnit: (ByteArray) -> Unit) {
        append(data)
        var i = maxOf(scanned - 2, 0)
        while (i + 2 < size) {
            if (buffer[i].toInt() == 0 && buffer[i + 1].toInt() == 0 && buffer[i + 2].toInt() == 1) {
                if (nalStart >= 0) {
                    // 4 字节起始码的首个 0 不属于前一个 NAL
                    val end = if (i > nalStart && buffer[i - 1].toInt() == 0) i - 1 else i
                    if (end > nalStart) onNalUnit(buffer.copyOfRange(nalStart, end))
                }
                nalStart = i + 3
                i += 3
            } else {
                i++
            }
        }
        scanned = size
        compact()
    }

    /**
     * 获取 NAL 单元类型（NAL 头的低 5 位）
     */
    fun getNalUnitType(nalUnit: ByteArray): Int = nalUnit[0].toInt() and 0x1F

    /**
     * 清空缓存的数据
     */
    fun clear() {
        size = 0
        scanned = 0
        nalStart = -1
    }

    private fun append(data: ByteArray) {
        if (size + data.size > buffer.size) {
            buffer = buffer.copyOf(maxOf(buffer.size * 2, size + data.size))
        }
        System.arraycopy(data, 0, buffer, size, data.size)
        size += data.size
    }

    // 丢弃已输出的数据：保留当前 NAL（连同其 3 字节起始码），未见起始码时只保留可能是半个起始码的末尾 2 字节
    private fun compact() {
        val keepFrom = if (nalStart >= 0) nalStart - 3 else maxOf(size - 2, 0)
        if (keepFrom <= 0) return
        System.arraycopy(buffer, keepFrom, buffer, 0, size - keepFrom)
        size -= keepFrom
        scanned -= keepFrom
        if (nalStart >= 0) nalStart -= keepFrom
    }
}
