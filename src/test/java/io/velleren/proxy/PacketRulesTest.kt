/*
 * Checks the engine's header builders and readers against Packets, which builds and checks packets
 * with code of its own. Each test either compares exact header bytes or lets Packets.checksum and
 * Seen.isWellFormed verify the lengths and sums that the engine's code wrote.
 */
package io.velleren.proxy

import io.velleren.proxy.internet.layer.application.dns.DnsIdentifier
import io.velleren.proxy.internet.layer.internet.ip.IpV4Factory
import io.velleren.proxy.internet.layer.transport.tcp.TcpFactory
import io.velleren.proxy.internet.layer.transport.tcp.TcpWrapper
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like the rest: on the plain class path, kotlin.random's Android check would
// leave android.os.Build broken for the Robolectric tests that follow in this JVM.
@RunWith(RobolectricTestRunner::class)
class PacketRulesTest {
    private val client = InetSocketAddress(InetAddress.getByName("10.1.10.1"), 50000)
    private val server = InetSocketAddress(InetAddress.getByName("192.0.2.8"), 443)

    @Test
    fun ipv4HeaderPadsOptionsAndSumsToZero() {
        val packet = ByteArray(28)
        // Three option bytes are padded to four, so the header is 24 bytes. 0x46 means version 4
        // with six 32-bit words, and total length 28 = 24 + 4 data bytes.
        IpV4Factory.insertHeader(packet, dataLen = 4, srcAddress = client.address, dstAddress = server.address,
            protocol = 17, options = byteArrayOf(7, 7, 7))
        assertEquals(listOf<Byte>(0x46, 0, 28), listOf(packet[0], packet[2], packet[3]))
        assertArrayEquals(byteArrayOf(7, 7, 7, 0), packet.copyOfRange(20, 24))
        // Summing a header together with its own correct checksum gives 0.
        assertEquals(0, Packets.checksum(packet.copyOfRange(0, 24)))
    }

    @Test
    fun tcpHeaderCarriesFlagsOptionsAndAnOddLengthChecksum() {
        val flags = TcpFactory.Flag.entries
        val header = ByteArray(28)
        // Five option bytes pad to eight, so 20 + 8 = 28 is returned. The data offset of 7 words
        // shows in the high nibble of byte 12.
        assertEquals(28, TcpFactory.insertHeader(header, 0, 1, 2, 3, 4, flags, options = byteArrayOf(1, 1, 1, 1, 0)))
        // With every Flag entry set, byte 13 is all ones and byte 12 carries one more flag bit
        // beside the offset.
        assertEquals(listOf(0x71.toByte(), 0xFF.toByte()), listOf(header[12], header[13]))
        // SYN with ACK alone gives 0x12, the same as Packets.SYN or Packets.ACK.
        assertEquals(listOf(0x12.toByte()), listOf(ByteArray(20).also {
            TcpFactory.insertHeader(it, 0, 1, 2, 3, 4, setOf(TcpFactory.Flag.SYN, TcpFactory.Flag.ACK))
        }[13]))

        // 20 header bytes plus "abc" make an odd 23-byte segment, so the checksum must pad its
        // last byte with zero.
        val packet = ByteArray(20 + 23)
        IpV4Factory.insertHeader(packet, dataLen = 23, srcAddress = server.address, dstAddress = client.address, protocol = 6)
        TcpFactory.insertHeader(packet, 20, 443.toShort(), 50000.toShort(), 5, 6, setOf(TcpFactory.Flag.ACK))
        "abc".toByteArray().copyInto(packet, 40)
        // The checksum is filled in after the payload is copied in, so it covers the payload and
        // the pseudo-header from both addresses.
        TcpFactory.updateChecksum(packet, 20, server.address.address, client.address.address, 23)
        assertTrue(Packets.Seen(packet).isWellFormed)
    }

    @Test
    fun tcpWrapperReadsUnsignedPortsFlagsAndPayload() {
        // -2 goes on the wire as 0xFFFFFFFE, and port 50000 does not fit in a signed Short. Both
        // catch sign mistakes in the reader.
        val packet = Packets.tcp(client, server, -2, 0, Packets.FIN or Packets.ACK, "hi")
        val tcp = TcpWrapper().apply { wrap(packet, 20) }
        assertEquals(listOf(50000, 443, -2), listOf(tcp.srcPort, tcp.dstPort, tcp.seqNum))
        assertEquals(listOf(true, true, false, false), listOf(tcp.isFin, tcp.isACK, tcp.isSyn, tcp.isRST))
        assertEquals("hi", String(tcp.payload))
    }

    @Test
    fun dnsIdentifierPicksQueriesToPort53() {
        val dns = InetSocketAddress(server.address, 53)
        val v6 = InetSocketAddress(InetAddress.getByName("fd00::2"), 5353)
        val identifier = DnsIdentifier()
        // A UDP datagram to port 53 counts as a query over IPv4 and over IPv6, here with a 17-byte
        // payload of zeros.
        assertTrue(identifier.isDnsQuery(Packets.udp(client, dns, ByteArray(17))))
        assertTrue(identifier.isDnsQuery(Packets.udp(v6, InetSocketAddress(InetAddress.getByName("::1"), 53), ByteArray(17))))
        assertEquals(false, identifier.isDnsQuery(Packets.udp(client, server, "hello, other udp".toByteArray())))
        assertEquals(false, identifier.isDnsQuery(Packets.udp(client, InetSocketAddress(server.address, 309), "hello, other udp".toByteArray())))
        // TCP to port 53 is not a query; only UDP counts.
        assertEquals(false, identifier.isDnsQuery(Packets.tcp(client, dns, 1, 0, Packets.SYN)))
    }
}
