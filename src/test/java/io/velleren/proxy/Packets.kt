/*
 * Builds IPv4 or IPv6 packets carrying TCP or UDP segments with correct lengths and checksums, and
 * parses packets written by the service. tcp and udp lay out the segment with a zero checksum
 * field. ip then fills that field from the pseudo-header sum before putting the IP header in
 * front, so the segment's checksum is set first. Seen reads fields by fixed offsets, and
 * isWellFormed recomputes the sums with the same checksum and pseudoHeader.
 */
package io.velleren.proxy

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer

/** Builds the device's packets and reads the service's, independently of the engine's own code. */
object Packets {
    const val FIN = 0x01
    const val SYN = 0x02
    const val PSH = 0x08
    const val ACK = 0x10

    /**
     * 0x50 is a 20-byte header with no options. putShort(-1) sets the window to 0xFFFF, and
     * putInt(0) zeroes the checksum and urgent pointer, so the checksum sits at offset 16.
     */
    fun tcp(src: InetSocketAddress, dst: InetSocketAddress, seq: Int, ack: Int, flags: Int, payload: String = "") =
        ip(src.address, dst.address, 6, 16, ByteBuffer.allocate(20 + payload.length)
            .putShort(src.port.toShort()).putShort(dst.port.toShort()).putInt(seq).putInt(ack)
            .put(0x50).put(flags.toByte()).putShort(-1).putInt(0).put(payload.toByteArray()).array())

    /**
     * The UDP length covers the 8-byte header plus the payload, and the checksum at offset 6
     * starts at zero.
     */
    fun udp(src: InetSocketAddress, dst: InetSocketAddress, payload: ByteArray) =
        ip(src.address, dst.address, 17, 6, ByteBuffer.allocate(8 + payload.size)
            .putShort(src.port.toShort()).putShort(dst.port.toShort()).putShort((8 + payload.size).toShort())
            .putShort(0).put(payload).array())

    fun ip(src: InetAddress, dst: InetAddress, protocol: Int, checksumAt: Int, segment: ByteArray): ByteArray {
        // The checksum field is still zero while the sum is taken, so the result can be written
        // straight into it.
        ByteBuffer.wrap(segment).putShort(checksumAt, checksum(pseudoHeader(src, dst, protocol, segment.size) + segment).toShort())
        // The source's address family picks the header, so dst must be of the same family.
        val header = if (src is Inet4Address) {
            // 0x45 is version 4 with a five-word header, and the TTL is 64. The header checksum is
            // summed with its field at zero, then written at offset 10.
            ByteBuffer.allocate(20).put(0x45).put(0).putShort((20 + segment.size).toShort()).putInt(0)
                .put(64).put(protocol.toByte()).putShort(0).put(src.address).put(dst.address).array()
                .also { ByteBuffer.wrap(it).putShort(10, checksum(it).toShort()) }
        } else {
            // 0x60000000 is version 6 with zero traffic class and flow label. IPv6 has no header
            // checksum, only the payload length, next header and hop limit 64.
            ByteBuffer.allocate(40).putInt(0x60000000).putShort(segment.size.toShort())
                .put(protocol.toByte()).put(64).put(src.address).put(dst.address).array()
        }
        return header + segment
    }

    /**
     * Protocol and length go in as two 16-bit words. For lengths under 65536 this sums the same as
     * IPv6's wider layout, because its extra words are zero.
     */
    private fun pseudoHeader(src: InetAddress, dst: InetAddress, protocol: Int, length: Int) =
        src.address + dst.address + ByteBuffer.allocate(4).putShort(protocol.toShort()).putShort(length.toShort()).array()

    /** The Internet checksum; 0 over data that holds its own right checksum. */
    fun checksum(data: ByteArray): Int {
        var sum = 0L
        for (i in data.indices step 2) {
            // Adds big-endian 16-bit words. An odd last byte becomes the high byte of a word whose
            // low byte is zero.
            sum += (data[i].toInt() and 0xFF shl 8) + if (i + 1 < data.size) data[i + 1].toInt() and 0xFF else 0
        }
        // Folds carries back into the low 16 bits; for example 0x1FFFE becomes 0xFFFE + 1 =
        // 0xFFFF.
        while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum shr 16)
        // Over data holding its own correct checksum the folded sum is 0xFFFF, so the inverse is
        // 0.
        return sum.inv().toInt() and 0xFFFF
    }

    /** A packet the service wrote into the tunnel. */
    class Seen(private val bytes: ByteArray) {
        private val v4 = bytes[0].toInt() ushr 4 == 4
        /**
         * IPv4 gives its header length in 32-bit words. IPv6 is taken as a fixed 40 bytes, and
         * extension headers are not followed.
         */
        private val ipHeader = if (v4) (bytes[0].toInt() and 15) * 4 else 40
        /**
         * IPv4 keeps the protocol at byte 9, and IPv6 keeps the next header at byte 6.
         */
        val protocol = bytes[if (v4) 9 else 6].toInt() and 0xFF
        val src: InetAddress = InetAddress.getByAddress(if (v4) bytes.copyOfRange(12, 16) else bytes.copyOfRange(8, 24))
        val dst: InetAddress = InetAddress.getByAddress(if (v4) bytes.copyOfRange(16, 20) else bytes.copyOfRange(24, 40))
        private val segment = bytes.copyOfRange(ipHeader, bytes.size)
        private val transport = ByteBuffer.wrap(segment)
        val srcPort = transport.getShort(0).toInt() and 0xFFFF
        val dstPort = transport.getShort(2).toInt() and 0xFFFF
        /**
         * seq, ack and flags are read at TCP offsets whatever the protocol, so they mean something
         * only for TCP.
         */
        val seq = transport.getInt(4)
        val ack = transport.getInt(8)
        val flags = segment[13].toInt() and 0xFF
        private val tcpHeader = (segment[12].toInt() ushr 4) * 4
        /**
         * coerceAtLeast(20) keeps the range valid when byte 12 gives less than 20, as it may for
         * UDP, where that byte is payload.
         */
        val tcpOptions = segment.copyOfRange(20, tcpHeader.coerceAtLeast(20)).toList()
        val payload = String(segment.copyOfRange(if (protocol == 6) tcpHeader else 8, segment.size))
        val udpPayload get() = segment.copyOfRange(8, segment.size)

        /** Lengths and checksums of the IP header and the segment are all right. */
        val isWellFormed: Boolean
            get() {
                // IPv4's total length at offset 2 includes the header. IPv6's payload length at
                // offset 4 counts only the segment.
                val length = ByteBuffer.wrap(bytes).getShort(if (v4) 2 else 4).toInt() and 0xFFFF
                val lengthRight = if (v4) length == bytes.size else length == segment.size
                val ipChecksum = !v4 || checksum(bytes.copyOfRange(0, ipHeader)) == 0
                return lengthRight && ipChecksum && checksum(pseudoHeader(src, dst, protocol, segment.size) + segment) == 0
            }
    }
}
