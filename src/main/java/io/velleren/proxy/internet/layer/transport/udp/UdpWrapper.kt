/*
 * Reads UDP header fields and payload from an array at an offset set by wrap, which must be called
 * first.
 */
package io.velleren.proxy.internet.layer.transport.udp

internal class UdpWrapper {

    private lateinit var array: ByteArray
    private var offset: Int = 0

    val srcPort: Int get() = get16Bits(0)

    val dstPort: Int get() = get16Bits(2)

    val udpSize: Int get() = get16Bits(4)

    val payload: ByteArray get() = array.copyOfRange(offset + 8, offset + udpSize)

    private fun get16Bits(offset: Int): Int {
        // Big-endian: bytes 0x01, 0xBB give 443.
        return ((array[this.offset + offset].toInt() shl 8) and 0xFF00) + (array[this.offset + offset + 1].toInt() and 0xFF)
    }

    fun wrap(array: ByteArray, offset: Int) {
        this.array = array
        this.offset = offset
    }
}
