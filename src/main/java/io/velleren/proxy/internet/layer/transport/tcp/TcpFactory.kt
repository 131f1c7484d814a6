/*
 * Builds TCP headers in place inside a caller's byte array and later fills in their checksum.
 * insertHeader writes the 20-byte fixed header plus options and leaves the checksum field zero.
 * updateChecksum must run afterwards, once the payload is in place. It sums the header and data
 * together with a pseudo-header built from the IP addresses, protocol 6 and the segment length.
 */
package io.velleren.proxy.internet.layer.transport.tcp

import java.nio.ByteBuffer

/**
 * Creates and insert TCP headers
 */
object TcpFactory {
    const val EMPTY_TCP_HEADER_SIZE = 20

    /**
     * Ordinals set the bit positions: each flag after NS maps to bit 8 minus its ordinal in the
     * flags byte, so CWR is 0x80 and FIN is 0x01, and reordering the entries changes the encoding.
     */
    enum class Flag {
        NS, CWR, ECE, URG, ACK, PSH, RST, SYN, FIN
    }

    /**
     * Inserts TCP packet header into packet.
     * @param tcpPacket buffer for insertion
     * @param tcpPacketOffset additional offset for the [tcpPacket]
     * @param srcPort source port
     * @param dstPort destination port
     * @param seqNum sequence number
     * @param ackNum acknowledge number
     * @param flags Flags collection
     * @return size of inserted header
     */
    fun insertHeader(
        tcpPacket: ByteArray,
        tcpPacketOffset: Int,
        srcPort: Short,
        dstPort: Short,
        seqNum: Int,
        ackNum: Int,
        flags: Collection<Flag>,
        windowSize: Short = 0xfaf0.toShort(),
        options: ByteArray = byteArrayOf(),
        urgPointer: Short = 0
    ): Int {
        val headerSize = calculateHeaderSizeForOptions(options)
        val buffer = ByteBuffer.wrap(tcpPacket, tcpPacketOffset, headerSize)
        buffer.run {
            putShort(srcPort)
            putShort(dstPort)
            putInt(seqNum)
            putInt(ackNum)
            // NS sits in the low bit of the data-offset byte: a 24-byte header with NS gives 0x60
            // + 1 = 0x61.
            val dataOffsetOctet = toDataOffsetOctet(headerSize) + parseNsFlagBit(flags)
            put(dataOffsetOctet.toByte())
            put(parseFlagsOctet(flags))
            putShort(windowSize)
            //checksum placeholder
            putShort(0)
            putShort(urgPointer)
            put(options)
        }
        return headerSize
    }

    private fun parseNsFlagBit(flags: Collection<Flag>): Int {
        return when (flags.contains(Flag.NS)) {
            true -> 1.shl(0)
            false -> 0.shl(0)
        }
    }

    private fun toDataOffsetOctet(headerSize: Int): Int {
        return headerSize / 4 shl 4
    }

    private fun parseFlagsOctet(flags: Collection<Flag>): Byte {
        return flags.filter { it != Flag.NS }.fold(0) { result, next ->
            result or 1.shl(8 - next.ordinal)
        }.toByte()
    }

    fun calculateHeaderSizeForOptions(options: ByteArray): Int {
        // Options are padded to whole 32-bit words, so 3 option bytes give (3+3)/4 = 1 word and a
        // 24-byte header.
        val fourByteWordCount = (options.size + 3) / 4
        return EMPTY_TCP_HEADER_SIZE + 4 * fourByteWordCount
    }

    fun updateChecksum(packet: ByteArray, tcpPacketOffset: Int, src: ByteArray, dst: ByteArray, size: Int) {
        calculateTcpChecksum(packet, tcpPacketOffset, size, calculateIpComplement(src, dst, size))
    }

    /**
     * ipComplement12bytes = A(short) + B(short) + C(short) + D(short) + ipProtocol(short:int) + tcpLen(short)
     */
    private fun calculateIpComplement(srcAddress: ByteArray, dstAddress: ByteArray, tcpSize: Int): Int {
        // Adds the concatenated addresses as big-endian unsigned 16-bit words, which works for
        // both 4-byte and 16-byte addresses.
        val sum = ByteBuffer.wrap(srcAddress + dstAddress).run {
            (0 until limit() / 2).fold(0) { sum, _ ->
                sum + getShort().toUShort().toInt()
            }
        }
        //transport protocol 6
        return sum + 6 + (tcpSize shr 16) + (tcpSize and 0xFFFF)
    }

    private fun calculateTcpChecksum(tcpPacket: ByteArray, offset: Int, size: Int, ipComplement: Int) {
        val buffer = ByteBuffer.wrap(tcpPacket, offset, size)
        var sum = (0 until size / 2).fold(ipComplement) { sum, index ->
            sum + buffer.short.toUShort().toInt()
        }
        // An odd trailing byte counts as the high half of a word whose low half is zero.
        if (size % 2 == 1) {
            sum += (buffer.get().toInt().shl(8)) and 0xFF00
        }
        // fold carries back into the lower 16 bits
        while (sum > 0xFFFF) {
            sum = (sum % 0x10000) + (sum / 0x10000)
        }
        // The index is absolute in the backing array, so offset + 16 is the header's checksum
        // field. The sum includes that field, so it has to be zero beforehand, as insertHeader
        // leaves it.
        buffer.putShort(offset + 16, sum.inv().toShort())
    }
}
