/*
 * Reads IPv4 header fields in place from an array at an offset set by wrap, which must be called
 * first.
 */
package io.velleren.proxy.internet.layer.internet.ip

import java.net.InetAddress

class IpV4Wrapper : IpWrapper {

    private var array: ByteArray = byteArrayOf()

    private var offset: Int = 0

    override fun wrap(array: ByteArray, offset: Int) {
        this.array = array
        this.offset = offset
    }

    /**
     * The IHL nibble counts 32-bit words, so 0x45 gives 5 × 4 = 20 bytes.
     */
    override val headerSize: Int
        get() = (array[offset].toInt() and 0x0F) * 4

    override val protocol: Int
        get() = array[offset + 9].toInt() and 0xFF

    override val src: InetAddress
        get() = InetAddress.getByAddress(array.copyOfRange(offset + 12, offset + 16))

    override val dst: InetAddress
        get() = InetAddress.getByAddress(array.copyOfRange(offset + 16, offset + 20))

    override val totalLen: Int
        get() {
            // The masks undo sign extension, so bytes 0x05, 0xDC give 1500.
            return array[offset + 2].toInt().shl(8).and(0xFF00) or
                    array[offset + 3].toInt().and(0xFF)
        }
}
