package io.velleren.proxy.internet.layer.internet.ip

import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.random.Random

object IpV4Factory {

    const val EMPTY_HEADER_SIZE = 20

    // TODO: Reduce options to specific fields
    fun insertHeader(
        // TODO: Use MTU Size by default
        packet: ByteArray, offset: Int = 0, dscp: Int = 0b000000, ecn: Int = 0b00,
        dataLen: Int = 0, id: Int = Random.nextInt(0xFFFF), flags: Int = 0b000,
        fragmentOffset: Int = 0b0000000000000, ttl: Int = 128,
        srcAddress: InetAddress, dstAddress: InetAddress,
        protocol: Int, options: ByteArray = byteArrayOf()
    ) {
        // Options are rounded up to 4-byte blocks; 5 option bytes give 2 blocks and a 28-byte
        // header.
        val optionsBlockCount = (options.count() + 3) / 4
        val headerLen = (5 + optionsBlockCount) * 4
        val totalLen = headerLen + dataLen

        // TODO: Ensure no fragment needed

        ByteBuffer.wrap(packet, offset, totalLen).run {
            // Version 4 in the high nibble, header length in 32-bit words in the low nibble.
            put(((4 shl 4) + (5 + optionsBlockCount)).toByte())
            put(((dscp shl 2) or ecn).toByte())
            putShort(totalLen.toShort())

            putShort(id.toShort())

            // Flags take the top 3 bits, fragment offset the lower 13.
            putShort(((flags shl 13) or fragmentOffset).toShort())

            put(ttl.toByte())
            put(protocol.toByte())

            // IP Checksum empty
            putShort(0)

            // Addresses are assumed to be 4 bytes; a 16-byte address would overrun the header.
            put(srcAddress.address)
            put(dstAddress.address)

            put(options)

            // Ensure that options are 32-bit blocks
            // TODO: Populate with padding value (End of List or No-Operation)
            repeat((4 - options.count() % 4) % 4) { put(0) }
        }

        setChecksum(packet, offset, headerLen)
    }

    private fun setChecksum(packet: ByteArray, offset: Int, headerLen: Int) {
        ByteBuffer.wrap(packet, offset, headerLen).run {
            val chunks = headerLen / 2

            var checkSum = 0

            repeat(chunks) {
                checkSum += getShort().toInt().and(0xFFFF)
            }

            // fold carries back into the low 16 bits
            while (checkSum > 0xFFFF) {
                // Example: 0x2ABCD folds to 0x2 + 0xABCD = 0xABCF.
                checkSum = checkSum / 0x10000 + checkSum % 0x10000
            }

            // Only the low 16 bits of the complemented sum are written below.
            checkSum = checkSum.inv()

            val checksumPosition = offset + 10
            packet[checksumPosition] = (checkSum ushr 8 and 0xFF).toByte()
            packet[checksumPosition + 1] = (checkSum and 0xFF).toByte()
        }
    }
}
