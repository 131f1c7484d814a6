/*
 * Writes the fixed 40-byte IPv6 header into a packet at an offset, leaving the payload bytes after
 * it untouched.
 */
package io.velleren.proxy.internet.layer.internet.ip

import java.net.Inet6Address
import java.nio.ByteBuffer

object IpV6Factory {

    const val EMPTY_HEADER_SIZE = 40

    fun insertHeader(
        packet: ByteArray, offset: Int = 0, srcAddress: Inet6Address, dstAddress: Inet6Address,
        trafficClass: Int = 0b00001100, flowLabel: Int = 0b01011100,
        payloadLen: Int = 0, nextHeader: Int = 0, hopLimit: Int = 128
    ) {
        ByteBuffer.wrap(packet, offset, packet.size - offset).run {
            // Version 6 fills the top four bits, traffic class the next eight, and flow label the
            // low twenty.
            putInt(6.shl(28) or (trafficClass shl 20) or flowLabel)

            putShort(payloadLen.toShort())

            put(nextHeader.toByte())

            put(hopLimit.toByte())

            put(srcAddress.address)
            put(dstAddress.address)
        }
    }
}
