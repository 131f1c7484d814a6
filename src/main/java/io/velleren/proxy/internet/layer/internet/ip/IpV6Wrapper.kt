/*
 * Reads IPv6 header fields in place from an array at an offset set by wrap, which must be called
 * first.
 */
package io.velleren.proxy.internet.layer.internet.ip

import java.net.InetAddress

class IpV6Wrapper : IpWrapper {

    private var array: ByteArray = byteArrayOf()

    private var offset: Int = 0

    override fun wrap(array: ByteArray, offset: Int) {
        this.array = array
        this.offset = offset
    }

    /**
     * Always 40, so extension headers are not counted and protocol reports the first Next Header
     * byte.
     */
    override val headerSize = IpV6Factory.EMPTY_HEADER_SIZE

    override val protocol: Int
        get() = array[offset + 6].toInt() and 0xFF

    override val src: InetAddress
        get() = InetAddress.getByAddress(array.copyOfRange(offset + 8, offset + 24))

    override val dst: InetAddress
        get() = InetAddress.getByAddress(array.copyOfRange(offset + 24, offset + 40))

    /**
     * The header's payload length plus the 40-byte header, so it counts the same as IPv4's total
     * length.
     */
    override val totalLen: Int
        get() = headerSize + ((array[offset + 4].toInt() and 0xFF) shl 8) + (array[offset + 5].toInt() and 0xFF)
}
