/*
 * Plays the remote end of a TCP connection for raw IPv4 or IPv6 packets from a client, and relays
 * the byte stream through an HttpTunnel to the packet's destination. process parses each packet
 * into the shared wrappers, records the addresses and ports, and then branches on the flags. A SYN
 * starts the tunnel and is answered with a SYN-ACK, data on an ACK is acknowledged and sent into
 * the tunnel, a FIN gets an ACK and then a FIN-ACK, and an RST closes the connection. Data coming
 * back from the tunnel is framed by respondWithPayload with the current seqNum and ackNum. Every
 * reply leaves through onResponsePacket, and onClosed reports the end of the connection.
 */
package io.velleren.proxy.internet.layer.transport.tcp

import io.velleren.proxy.Protectable
import io.velleren.proxy.internet.layer.internet.ip.IpV4Factory
import io.velleren.proxy.internet.layer.internet.ip.IpV4Wrapper
import io.velleren.proxy.internet.layer.internet.ip.IpV6Factory
import io.velleren.proxy.internet.layer.internet.ip.IpV6Wrapper
import io.velleren.proxy.internet.layer.internet.ip.IpVersionIdentifier
import io.velleren.proxy.proxy.Config
import io.velleren.proxy.proxy.http.HttpTunnel
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles TCP state and packet exchange.
 */
class TcpConnectionImitation(
  private val onClosed: () -> Unit,
  override val requestProtection: ((socket: Socket) -> Boolean),
  private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) : Protectable {

  /**
   * These parsers are reused for every packet, so they describe only the last packet process saw;
   * the handlers read them after process returns from its branch.
   */
  private val tcpWrapper = TcpWrapper()
  private val ipV4Wrapper = IpV4Wrapper()
  private val ipV6Wrapper = IpV6Wrapper()

  /**
   * Set from the last packet and used to choose the IPv4 or IPv6 builder for every reply,
   * including tunnel data sent later.
   */
  private var ipVersion: Int = 4

  private var state = State.NONE

  /**
   * Both addresses are seen from the client: src is the client and dst is the remote target.
   * Replies swap them, and they must be set by process before any reply is built.
   */
  private lateinit var srcAddress: InetAddress
  private lateinit var dstAddress: InetAddress
  /**
   * Ports above 32767 are stored as negative shorts, so readers mask with 0xFFFF; for example
   * 50000 is stored as -15536 and read back as 50000.
   */
  private var srcPort: Short = 0
  private var dstPort: Short = 0

  /**
   * seqNum is the next sequence number this side sends, and ackNum is the next client byte
   * expected.
   */
  private var seqNum: Int = 0
  private var ackNum: Int = 0

  /**
   * Pending timeout that closes the connection after a FIN if no ACK arrives in time.
   */
  private var forcedFinishJob: Job? = null

  /**
   * Callback to handle produced response packets.
   */
  var onResponsePacket: (ByteArray) -> Unit = {}

  private var tunnel: HttpTunnel? = null

  /**
   * Use this to initiate TCP handshake and proxy ip packet via http tunnel.
   */
  @Synchronized
  fun process(ipPacket: ByteArray, offset: Int = 0) {
    ipVersion = IpVersionIdentifier.getVersion(ipPacket, offset)

    val ipWrapper = when (ipVersion) {
      4 -> ipV4Wrapper.also {
        it.wrap(ipPacket, offset)
      }

      6 -> ipV6Wrapper.also {
        it.wrap(ipPacket, offset)
      }

      else -> return
    }

    // The TCP header starts right after the IP header, so its offset is the IP header size plus
    // the packet's own offset.
    tcpWrapper.wrap(array = ipPacket, offset = ipWrapper.headerSize + offset)

    srcAddress = ipWrapper.src
    dstAddress = ipWrapper.dst
    srcPort = tcpWrapper.srcPort.toShort()
    dstPort = tcpWrapper.dstPort.toShort()

    // Only the first matching flag is handled, in this order, so a FIN+ACK segment goes to
    // processConnectionClose and never to processAck.
    when {
      tcpWrapper.isSyn -> {
        processHandshakeInitiation()
      }

      tcpWrapper.isFin -> {
        processConnectionClose()
      }

      tcpWrapper.isRST -> {
        onClosed()
      }

      tcpWrapper.isACK -> {
        processAck()
      }
    }
  }

  @Synchronized
  private fun processHandshakeInitiation() {
    if (state == State.ESTABLISHING || state == State.ESTABLISHED) {
      return
    }

    // The chosen wrapper still holds the SYN's IP header, which supplies the reply addresses.
    val ipWrapper = when (ipVersion) {
      4 -> ipV4Wrapper
      6 -> ipV6Wrapper
      else -> return
    }

    state = State.ESTABLISHING

    // Gives a starting value from 0 to 999.
    generateSeqNum()

    // Only failures while replacing or creating the tunnel land here; errors from the connect
    // itself are handled on its own thread.
    try {
      establishTunnel()
    } catch (_: Exception) {
      onClosed()
      return
    }

    // A SYN-ACK carries no data, so the packet is sized by the TCP header and its MSS option
    // alone.
    val tcpPacketSize = TcpFactory
      .calculateHeaderSizeForOptions(MAX_SEGMENT_SIZE_OPTIONS)

    val createIpPacket = when (ipWrapper) {
      is IpV4Wrapper -> ::createIpV4Packet
      is IpV6Wrapper -> ::createIpV6Packet
      else -> return
    }

    // Source and destination are swapped so the reply appears to come from the target. If an
    // address family does not match the version, null is returned and no SYN-ACK is sent.
    val (ipPacket, tcpPacketOffset) =
      createIpPacket(ipWrapper.dst, ipWrapper.src, tcpPacketSize) ?: return

    // A SYN uses one sequence number, so a client SYN with seq 1000 is acknowledged with 1001.
    ackNum = tcpWrapper.seqNum + 1

    putTcpHandshakeResponse(
      tcpPacket = ipPacket,
      tcpPacketOffset = tcpPacketOffset,
      srcAddress = ipWrapper.src,
      dstAddress = ipWrapper.dst,
      srcPort = tcpWrapper.dstPort.toShort(),
      dstPort = tcpWrapper.srcPort.toShort(),
      ackNum = ackNum,
      options = MAX_SEGMENT_SIZE_OPTIONS,
    )
    // Our own SYN also uses one number, so later data starts at ISN+1, which matches the client's
    // ACK.
    seqNum++

    onResponsePacket(ipPacket)
  }

  /**
   * Initializes tunnelling and assigns handler on finished proxying, which responds
   * to the client.
   */
  private fun establishTunnel() {
    // Any earlier tunnel is finished before it is replaced, for example when a new SYN follows a
    // closed session.
    tunnel?.finish()

    tunnel = HttpTunnel(requestProtection = requestProtection)

    // Tunnel data is handed to respondWithPayload on whichever thread delivers it; that method
    // shares this object's lock with process.
    tunnel?.onReceived = { payload ->
      respondWithPayload(payload)
    }

    // Connecting to the proxy runs on a separate thread.
    thread {
      try {
        // The mask undoes the sign of the stored short port.
        tunnel?.establish(
          tunnelAddress = InetAddress.getByName(Config.proxyAddress),
          tunnelPort = Config.proxyPort,
          targetAddress = dstAddress,
          targetPort = dstPort.toInt() and 0xFFFF,
        )
      } catch (e: Exception) {
        // Only reports the failure; later packets are still processed.
        onClosed()
      }
    }
  }

  /**
   * Creates an ip packet and sends it.
   */
  @Synchronized
  internal fun respondWithPayload(payload: ByteArray) {
    // Builds one ACK segment around the tunnel data, addressed from the target to the client.
    val createIpPacket = when (ipVersion) {
      4 -> ::createIpV4Packet
      6 -> ::createIpV6Packet
      else -> return
    }

    val (ipPacket, tcpPacketOffset) =
      createIpPacket(dstAddress, srcAddress, payload.size + TcpFactory.EMPTY_TCP_HEADER_SIZE) ?: return

    TcpFactory.insertHeader(
      tcpPacket = ipPacket,
      tcpPacketOffset = tcpPacketOffset,
      srcPort = dstPort,
      dstPort = srcPort,
      seqNum = seqNum,
      ackNum = ackNum,
      flags = setOf(TcpFactory.Flag.ACK),
    )

    payload.copyInto(
      destination = ipPacket,
      destinationOffset = tcpPacketOffset + TcpFactory.EMPTY_TCP_HEADER_SIZE,
    )

    TcpFactory.updateChecksum(
      packet = ipPacket,
      tcpPacketOffset = tcpPacketOffset,
      src = srcAddress.address,
      dst = dstAddress.address,
      size = payload.size + TcpFactory.EMPTY_TCP_HEADER_SIZE,
    )

    // Moves the send position past the data; for example seq 501 plus 300 bytes gives 801 for the
    // next segment.
    seqNum += payload.size

    onResponsePacket(ipPacket)
  }

  /**
   * Returns a buffer with the IPv4 header filled in, together with the TCP segment's offset in it,
   * or null unless both addresses are IPv4. Protocol 6 is TCP.
   */
  private fun createIpV4Packet(
    srcAddress: InetAddress,
    dstAddress: InetAddress,
    payloadLen: Int,
  ): Pair<ByteArray, Int>? {
    if (srcAddress !is Inet4Address || dstAddress !is Inet4Address) {
      return null
    }

    val packet = ByteArray(IpV4Factory.EMPTY_HEADER_SIZE + payloadLen)

    IpV4Factory.insertHeader(
      packet = packet,
      dataLen = payloadLen,
      protocol = 6,
      srcAddress = srcAddress,
      dstAddress = dstAddress,
    )

    return Pair(packet, IpV4Factory.EMPTY_HEADER_SIZE)
  }

  /**
   * The IPv6 version of createIpV4Packet; next header 6 is TCP.
   */
  private fun createIpV6Packet(
    srcAddress: InetAddress,
    dstAddress: InetAddress,
    payloadLen: Int,
  ): Pair<ByteArray, Int>? {
    if (srcAddress !is Inet6Address || dstAddress !is Inet6Address) {
      return null
    }
    val packet = ByteArray(IpV6Factory.EMPTY_HEADER_SIZE + payloadLen)

    IpV6Factory.insertHeader(
      packet = packet,
      srcAddress = srcAddress,
      dstAddress = dstAddress,
      payloadLen = payloadLen,
      nextHeader = 6,
    )

    return Pair(packet, IpV6Factory.EMPTY_HEADER_SIZE)
  }

  /**
   * Writes a SYN+ACK header whose sequence number is the seqNum field, not a parameter. The
   * returned header size, options included, is the length covered by the checksum.
   */
  private fun putTcpHandshakeResponse(
    tcpPacket: ByteArray,
    tcpPacketOffset: Int,
    srcAddress: InetAddress,
    dstAddress: InetAddress,
    srcPort: Short,
    dstPort: Short,
    ackNum: Int,
    options: ByteArray = ByteArray(0),
    windowSize: Short = -1296, // 64240 unsigned
  ) {
    val tcpHeaderSize = TcpFactory.insertHeader(
      tcpPacket = tcpPacket,
      tcpPacketOffset = tcpPacketOffset,
      srcPort = srcPort,
      dstPort = dstPort,
      seqNum = seqNum,
      ackNum = ackNum,
      flags = setOf(TcpFactory.Flag.SYN, TcpFactory.Flag.ACK),
      windowSize = windowSize,
      options = options,
    )

    TcpFactory.updateChecksum(
      packet = tcpPacket,
      tcpPacketOffset = tcpPacketOffset,
      src = srcAddress.address,
      dst = dstAddress.address,
      size = tcpHeaderSize,
    )
  }

  /**
   * Seq num is randomly generated for each session.
   */
  private fun generateSeqNum() {
    seqNum = Random.nextInt(1_000)
  }

  /**
   * Handles a client FIN: the tunnel is finished, the FIN is acknowledged with one extra sequence
   * number, and then our own FIN-ACK is sent. For example, a FIN with seq 5000 gets ack 5001.
   */
  private fun processConnectionClose() {
    tunnel?.finish()

    state = State.FINISHING

    acknowledgePayload(payloadLen = 1)

    val createIpPacket = when (ipVersion) {
      4 -> ::createIpV4Packet
      6 -> ::createIpV6Packet
      else -> return
    }

    val (ipPacket, ipPacketOffset) =
      createIpPacket(dstAddress, srcAddress, TcpFactory.EMPTY_TCP_HEADER_SIZE) ?: return

    // Finishing connection.
    TcpFactory.insertHeader(
      tcpPacket = ipPacket,
      tcpPacketOffset = ipPacketOffset,
      srcPort = dstPort,
      dstPort = srcPort,
      seqNum = seqNum,
      ackNum = ackNum,
      flags = setOf(TcpFactory.Flag.FIN, TcpFactory.Flag.ACK),
    )

    TcpFactory.updateChecksum(
      packet = ipPacket,
      tcpPacketOffset = ipPacketOffset,
      src = srcAddress.address,
      dst = dstAddress.address,
      size = TcpFactory.EMPTY_TCP_HEADER_SIZE,
    )

    onResponsePacket(ipPacket)

    // Closes the connection if no final ACK arrives in time; a repeated FIN replaces the pending job.
    forcedFinishJob?.cancel()
    // processAck cancels this job when the final ACK arrives; otherwise onClosed runs after 2000
    // ms.
    forcedFinishJob = GlobalScope.launch {
      delay(2_000)
      onClosed()
      forcedFinishJob = null
    }
  }

  /**
   * The ACK that completes the handshake moves ESTABLISHING to ESTABLISHED and then falls through,
   * so any data it carries is forwarded. Packets in NONE or FINISHED are dropped.
   */
  private fun processAck() {
    if (state == State.ESTABLISHING) {
      state = State.ESTABLISHED
    }

    if (state != State.ESTABLISHED && state != State.FINISHING) {
      return
    }

    // Any ACK received while FINISHING is taken as the final one; its ack number is not checked.
    if (state == State.FINISHING) {
      state = State.FINISHED

      forcedFinishJob?.cancel()
      forcedFinishJob = null

      onClosed()

      return
    }

    // Pure ACKs without data are neither acknowledged nor forwarded.
    val payload = tcpWrapper.payload.takeIf { it.isNotEmpty() } ?: return

    // The data is acknowledged before it is forwarded; for example seq 1001 with 200 bytes gives
    // ack 1201.
    acknowledgePayload(payloadLen = payload.size)

    tunnel?.send(payload = payload)
  }

  /**
   * Sets ackNum, which respondWithPayload and the FIN-ACK later reuse, and sends a header-only ACK
   * that does not advance seqNum.
   */
  private fun acknowledgePayload(payloadLen: Int) {
    ackNum = tcpWrapper.seqNum + payloadLen

    val createIpPacket = when (ipVersion) {
      4 -> ::createIpV4Packet
      6 -> ::createIpV6Packet
      else -> return
    }

    val (ipPacket, ipPacketOffset) =
      createIpPacket(dstAddress, srcAddress, TcpFactory.EMPTY_TCP_HEADER_SIZE) ?: return

    // Acknowledging payload.
    TcpFactory.insertHeader(
      tcpPacket = ipPacket,
      tcpPacketOffset = ipPacketOffset,
      srcPort = dstPort,
      dstPort = srcPort,
      seqNum = seqNum,
      ackNum = tcpWrapper.seqNum + payloadLen,
      flags = setOf(TcpFactory.Flag.ACK),
    )

    // Using destination as source. It's the server.
    TcpFactory.updateChecksum(
      packet = ipPacket,
      tcpPacketOffset = ipPacketOffset,
      src = dstAddress.address,
      dst = srcAddress.address,
      size = TcpFactory.EMPTY_TCP_HEADER_SIZE,
    )

    onResponsePacket(ipPacket)
  }

  /**
   * Normal path: NONE to ESTABLISHING on SYN, ESTABLISHED on the first ACK, FINISHING on FIN and
   * FINISHED on the last ACK. A FIN moves to FINISHING from any state.
   */
  private enum class State {
    NONE,
    ESTABLISHING,
    ESTABLISHED,
    FINISHING,
    FINISHED,
  }

  /**
   * Uses TCP's kind-length-value option layout: kind 2 (MSS), length 4, then the two-byte segment
   * size. Only the SYN-ACK carries this option.
   */
  companion object {
    // mss = 1460
    val MAX_SEGMENT_SIZE_OPTIONS = byteArrayOf(
      0x02, 0x04, 0x05, 0xB4.toByte(),
    )
  }
}
