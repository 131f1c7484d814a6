/*
 * Writes a debug log line for a TCP packet that starts at an offset in a byte array. It reads the
 * IP version, parses the IP header for protocol and header size, then parses the TCP header that
 * follows. The line shows direction, a port pair and a hex dump of the IP packet; packets that are
 * not IPv4, IPv6 or TCP return without logging.
 */
package io.velleren.proxy

import android.util.Log

import io.velleren.proxy.internet.layer.internet.ip.IpV4Wrapper
import io.velleren.proxy.internet.layer.internet.ip.IpV6Wrapper
import io.velleren.proxy.internet.layer.internet.ip.IpVersionIdentifier
import io.velleren.proxy.internet.layer.internet.ip.IpWrapper
import io.velleren.proxy.internet.layer.transport.tcp.TcpWrapper

import java.io.IOException

object TcpPacketLogger {
    @Throws(IOException::class)
    fun log(ipPacket: ByteArray, offset: Int, isIngoing: Boolean) {
        val ipWrapper: IpWrapper? = when(IpVersionIdentifier.getVersion(ipPacket, offset)) {
            4 -> IpV4Wrapper()
            6 -> IpV6Wrapper()
            else -> null
        }

        ipWrapper ?: return

        ipWrapper.wrap(ipPacket, offset)

        // Protocol number 6 is TCP.
        if (ipWrapper.protocol != 6) return

        val tcpWrapper = TcpWrapper()
        // The TCP header starts right after the IP header.
        tcpWrapper.wrap(ipPacket, ipWrapper.headerSize + offset)

        val inOutText = if (isIngoing) "IN " else "OUT"
        val type = identifyConnection(ipWrapper, tcpWrapper, isIngoing)
        // totalLen limits the dump to this packet even inside a larger buffer; a 40-byte packet
        // prints 40 two-digit hex values.
        val packet = ipPacketToHex(ipPacket, offset, ipWrapper.totalLen)
        // %11s right-aligns the pair in 11 characters, the width of 65535-65535, so log columns
        // line up.
        val message = String.format("%s %11s: %s", inOutText, type, packet)
        Log.d("TEST", message)
    }

    @Throws(IOException::class)
    private fun ipPacketToHex(ipPacket: ByteArray, offset: Int = 0, len: Int = 0) : String {
        return ipPacket.copyOfRange(offset, offset + len).joinToString(" ") {
            String.format("%02X", it)
        }
    }

    private fun identifyConnection(ipWrapper: IpWrapper, tcpWrapper: TcpWrapper, isIngoing: Boolean) : String {
        // Swapping ports for outgoing packets makes both directions print the same pair: incoming
        // 443 to 50000 and outgoing 50000 to 443 both give 443-50000.
        return if (isIngoing) {
            "${tcpWrapper.srcPort}-${tcpWrapper.dstPort}"
        } else {
            "${tcpWrapper.dstPort}-${tcpWrapper.srcPort}"
        }
    }
}
