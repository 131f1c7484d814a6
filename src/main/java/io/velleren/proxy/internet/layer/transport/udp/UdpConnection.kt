/*
 * Carries UDP from raw IPv4 or IPv6 packets over a real datagram socket and wraps each reply back
 * into an IP packet. process parses a packet, stores its addresses and ports, and queues the
 * payload. On the first call it also opens a channel whose background thread sends queued payloads
 * to that packet's destination and reads replies. respond turns each reply into an IP packet with
 * source and destination swapped and hands it to onResponsePacket. The thread ends after 60
 * seconds with neither sends nor replies, then closes the socket and calls onClosed.
 */
package io.velleren.proxy.internet.layer.transport.udp

import io.velleren.proxy.internet.layer.internet.ip.IpV4Factory
import io.velleren.proxy.internet.layer.internet.ip.IpV4Wrapper
import io.velleren.proxy.internet.layer.internet.ip.IpV6Factory
import io.velleren.proxy.internet.layer.internet.ip.IpV6Wrapper
import io.velleren.proxy.internet.layer.internet.ip.IpVersionIdentifier
import io.velleren.proxy.internet.layer.internet.ip.IpWrapper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * The address, port and version fields are overwritten by each packet that passes the checks in
 * process, and the I/O thread reads them later when it builds replies.
 */
internal class UdpConnection (
    private val onClosed: () -> Unit,
    private val requestProtection: (DatagramSocket) -> Boolean,
) {

    private val ipV4Wrapper = IpV4Wrapper()
    private val ipV6Wrapper = IpV6Wrapper()
    private val udpWrapper = UdpWrapper()

    /**
     * Called on the I/O thread with each finished reply packet; the default drops replies.
     */
    var onResponsePacket: (ByteArray) -> Unit = {}

    private lateinit var srcAddress: InetAddress
    private lateinit var dstAddress: InetAddress
    private var srcPort: Int = 0
    private var dstPort: Int = 0

    /**
     * Unbounded hand-off from process to the I/O thread, which takes at most one payload per pass.
     */
    private val payloadQueue = LinkedBlockingQueue<ByteArray>()

    private var ipVersion = 4
    private var ioThread: Thread? = null
    private var datagramSocket: DatagramSocket? = null

    fun process(ipPacket: ByteArray, offset: Int = 0) {
        ipVersion = IpVersionIdentifier.getVersion(ipPacket, offset)
        // Any version other than 4 or 6 is dropped, though ipVersion has already been updated.
        val ipWrapper: IpWrapper = when (ipVersion) {
            4 -> ipV4Wrapper
            6 -> ipV6Wrapper
            else -> return
        }
        ipWrapper.wrap(ipPacket, offset)
        val ipHeaderSize = ipWrapper.headerSize
        val udpOffset = offset + ipHeaderSize
        // At least the 8-byte UDP header must follow the IP header; e.g. a 20-byte IPv4 header at
        // offset 0 in a 27-byte array leaves 7 bytes and is dropped.
        if (ipHeaderSize < 0 || udpOffset < 0 || ipPacket.size - udpOffset < 8) return

        udpWrapper.wrap(ipPacket, udpOffset)
        val udpSize = udpWrapper.udpSize
        // The UDP length must cover its own header and fit in the array; bytes past it are ignored
        // by payload.
        if (udpSize < 8 || udpSize > ipPacket.size - udpOffset) return

        srcAddress = ipWrapper.src
        dstAddress = ipWrapper.dst
        srcPort = udpWrapper.srcPort
        dstPort = udpWrapper.dstPort

        val data = udpWrapper.payload
        // Empty datagrams are not queued, but they still update the addresses and ports and can
        // open the socket.
        if (data.isNotEmpty()) {
            payloadQueue.put(data)
        }

        // The socket opens once, and its target stays the first packet's destination even if later
        // packets name another.
        if (datagramSocket == null) {
            openConnection(ipWrapper.dst, udpWrapper.dstPort)
        }
    }

    private fun openConnection(dst: InetAddress, dstPort: Int) {
        val datagramChannel = DatagramChannel.open()
        // Protection is requested before any send; the socket is used whatever the callback
        // returns.
        requestProtection.invoke(datagramChannel.socket())
        // The 100 ms timeout stops receive from blocking, so each pass returns to the idle check.
        datagramSocket = datagramChannel.socket().apply { soTimeout = 100 }
        try {
            ioThread = thread {
                var idleTime = System.currentTimeMillis()
                try {
                    while (System.currentTimeMillis() - idleTime < 60_000) {
                        val socket = datagramSocket
                        if (socket != null) {
                            var isWriteActivity = false
                            val writeData = payloadQueue.poll()
                            writeData?.let {
                                isWriteActivity = true
                                socket.send(DatagramPacket(writeData, writeData.size, dst, dstPort))
                            }
                            // A new 4096-byte buffer is made each pass; a longer datagram is cut
                            // to 4096 bytes.
                            val buffer = DatagramPacket(ByteArray(4096), 4096)
                            // One payload is sent per pass, then the loop waits here up to 100 ms
                            // for a datagram; a pass without one counts as an empty read.
                            try {
                                socket.receive(buffer)
                            } catch (_: SocketTimeoutException) {
                                buffer.length = 0
                            }
                            if (buffer.length > 0) {
                                // Trims to the received length, e.g. a 60-byte reply becomes a
                                // 60-byte array.
                                val data = buffer.data.copyOf(buffer.length)
                                respond(data)
                                idleTime = System.currentTimeMillis()
                            } else if (isWriteActivity) {
                                idleTime = System.currentTimeMillis()
                            }
                            // With the receive wait, an idle pass takes about 200 ms.
                            Thread.sleep(100)
                        }
                    }
                } catch (e: Exception) {

                } finally {
                    // Runs when the loop times out or any send or receive throws, so the socket is
                    // closed and the owner is always notified once the thread ends.
                    datagramSocket?.close()
                    onClosed.invoke()
                }
            }
        } catch (e: Exception) {
            // Reached only if starting the thread throws; the owner is still told the connection
            // closed.
            onClosed.invoke()
        }
    }

    private fun respond(data: ByteArray) {
        // The reply goes back to the client, so the stored destination becomes the source. The
        // result is null when ipVersion and the address family disagree, and nothing is sent.
        val pair = when (ipVersion) {
            4 -> createIpV4Packet(dstAddress, srcAddress, data.size + 8)
            6 -> createIpV6Packet(dstAddress, srcAddress, data.size + 8)
            else -> null
        } ?: return
        val response = pair.first
        val offset = pair.second

        // Wraps only the UDP part, so the puts fill the UDP header and then the payload; e.g. 20
        // payload bytes give a UDP length of 28.
        val buffer = ByteBuffer.wrap(response, offset, data.size + 8)
        buffer.putShort(dstPort.toShort())
        buffer.putShort(srcPort.toShort())
        buffer.putShort((data.size + 8).toShort())
        // Checksum allocation
        buffer.putShort(0)
        buffer.put(data)
        // The checksum field must still be zero here because it is among the summed bytes; the
        // pseudo-header sum is the same whichever address comes first.
        val ipChecksum = calculateIpComplement(srcAddress.address, dstAddress.address, data.size + 8)
        calculateUdpChecksum(response, offset, data.size + 8, ipChecksum)
        onResponsePacket.invoke(response)
    }

    private fun calculateUdpChecksum(
        udpPacket: ByteArray,
        offset: Int,
        size: Int,
        ipComplement: Int,
    ) {
        val buffer = ByteBuffer.wrap(udpPacket, offset, size)
        var checksum = ipComplement

        for (i in 0 until size / 2) {
            checksum += (buffer.short.toInt() and 0xFFFF)
        }
        // An odd trailing byte is summed as the high byte of a zero-padded word.
        if (size % 2 == 1) {
            checksum += ((buffer.get().toInt() shl 8) and 0xFF00)
        }
        // Folds carries back in, e.g. 0x12345 becomes 0x2345 + 0x1 = 0x2346.
        while (checksum > 0xFFFF) {
            checksum = (checksum % 0x10000) + (checksum / 0x10000)
        }
        val checksumValue = checksum.inv().toShort()
        // The index is absolute in the array, so offset + 6 is the UDP checksum field.
        buffer.putShort(offset + 6, checksumValue)
    }

    /**
     * Sums the pseudo-header: the addresses as 16-bit words (4 for IPv4, 16 for IPv6), protocol
     * 17, and the length split into upper and lower halves. The sum is returned unfolded for
     * calculateUdpChecksum to fold.
     */
    private fun calculateIpComplement(srcAddress: ByteArray, dstAddress: ByteArray, udpSize: Int): Int {
        val buffer = ByteBuffer.wrap(srcAddress + dstAddress)
        var sum = 0

        for (i in 0 until buffer.limit() / 2) {
            sum += (buffer.short.toInt() and 0xFFFF)
        }

        sum += 17
        sum += (udpSize shr 16)
        sum += (udpSize and 0xFFFF)
        return sum
    }

    private fun createIpV4Packet(srcAddress: InetAddress, dstAddress: InetAddress, payloadLen: Int): Pair<ByteArray, Int>? {
        // The second value of the pair is where the UDP header begins.
        if (srcAddress !is Inet4Address || dstAddress !is Inet4Address) return null
        val packet = ByteArray(payloadLen + IpV4Factory.EMPTY_HEADER_SIZE)
        IpV4Factory.insertHeader(
            packet = packet,
            dataLen = payloadLen,
            srcAddress = srcAddress,
            dstAddress = dstAddress,
            protocol = 17
        )
        return packet to IpV4Factory.EMPTY_HEADER_SIZE
    }

    private fun createIpV6Packet(srcAddress: InetAddress, dstAddress: InetAddress, payloadLen: Int): Pair<ByteArray, Int>? {
        if (srcAddress !is Inet6Address || dstAddress !is Inet6Address) return null
        val packet = ByteArray(payloadLen + IpV6Factory.EMPTY_HEADER_SIZE)
        IpV6Factory.insertHeader(
            packet = packet,
            srcAddress = srcAddress,
            dstAddress = dstAddress,
            payloadLen = payloadLen,
            nextHeader = 17
        )
        return packet to IpV6Factory.EMPTY_HEADER_SIZE
    }
}
