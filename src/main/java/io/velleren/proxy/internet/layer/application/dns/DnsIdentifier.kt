/*
 * Decides whether a raw IPv4 or IPv6 packet holds a UDP datagram to treat as a DNS query. A
 * destination port of 53 passes at once; otherwise fixed bytes after the 8-byte UDP header must
 * match. The wrappers are reused and re-pointed at each packet, so calls share their state.
 */
package io.velleren.proxy.internet.layer.application.dns

import io.velleren.proxy.internet.layer.internet.ip.IpV4Wrapper
import io.velleren.proxy.internet.layer.internet.ip.IpV6Wrapper
import io.velleren.proxy.internet.layer.internet.ip.IpVersionIdentifier
import io.velleren.proxy.internet.layer.internet.ip.IpWrapper

class DnsIdentifier {

    /**
     * Keyed by IpVersionIdentifier's version nibble; any other version finds no wrapper and falls
     * through to false.
     */
    private val ipWrappersByVersion: Map<Int, IpWrapper> = mapOf(
        4 to IpV4Wrapper(),
        6 to IpV6Wrapper()
    )

    fun isDnsQuery(ipPacket: ByteArray, offset: Int = 0): Boolean {
        ipWrappersByVersion[IpVersionIdentifier.getVersion(ipPacket, offset)]?.also { wrapper ->
            wrapper.wrap(ipPacket, offset)

            // only UDP packets are inspected
            if (wrapper.protocol == 17) {
                val udpHeaderOffset = offset + wrapper.headerSize

                // if destination port is 53
                if (ipPacket[udpHeaderOffset + 2] == 0.toByte() && ipPacket[udpHeaderOffset + 3] == 53.toByte())
                    return true

                if (ipPacket[udpHeaderOffset + 6].toInt() and 15 != 0)
                    return false

                if (ipPacket[udpHeaderOffset + 8] != 1.toByte())
                    return false

                // the following five bytes must all be zero
                for (i in 0..4) {
                    if (ipPacket[udpHeaderOffset + 9 + i] != 0.toByte())
                        return false
                }

                // Bytes are signed, so 0x02 passes while 0xFF reads as -1 and fails.
                val lastByte = ipPacket[udpHeaderOffset + 14]
                if (lastByte >= 0 && lastByte < 3)
                    return true
            }
        }

        return false
    }
}
