/*
 * Reads TCP header fields directly from a wrapped byte array at the offset given to wrap, keeping
 * only a reference, so one instance can be reused for each packet.
 */
package io.velleren.proxy.internet.layer.transport.tcp

import java.nio.ByteBuffer

internal class TcpWrapper {
    private var array = byteArrayOf()

    private var offset = 0

    private enum class Flag {
        NS, CWR, ECE, URG, ACK, PSH, RST, SYN, FIN
    }

    /**
     * Data offset in 32-bit words, not bytes: 0x50 in byte 12 gives 5, a 20-byte header.
     */
    val headerSize: Int
        get() = (array[offset + 12].toInt() and 0b11110000) shr 4

    val srcPort: Int
        get() = (array[offset].toInt() and 0xFF).shl(8) + (array[offset + 1].toInt() and 0xFF)

    val dstPort: Int
        get() = (array[offset + 2].toInt() and 0xFF).shl(8) + (array[offset + 3].toInt() and 0xFF)

    val isSyn: Boolean
        get() = isFlagSet(Flag.SYN)

    val isFin: Boolean
        get() = isFlagSet(Flag.FIN)

    val isACK: Boolean
        get() = isFlagSet(Flag.ACK)

    val isRST: Boolean
        get() = isFlagSet(Flag.RST)

    val seqNum: Int
        get() = ByteBuffer.wrap(array, offset + 4, 4).int

    /**
     * Copies from the end of the header to the end of the array, so any trailing bytes are
     * included.
     */
    val payload: ByteArray
        get() = array.copyOfRange(offset + headerSize * 4, array.size)

    fun wrap(array: ByteArray, offset: Int) {
        this.array = array
        this.offset = offset
    }

    private fun isFlagSet(flag: Flag): Boolean {
        return when (flag) {
            // NS is the low bit of byte 12; other flags use byte 13 at bit 8 minus ordinal.
            Flag.NS -> array[offset + 12].toInt() and 0b00000001 != 0
            else -> (1.shl(8 - flag.ordinal)) and array[offset + 13].toInt() != 0
        }
    }
}
