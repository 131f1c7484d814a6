package io.velleren.proxy.internet.layer.transport.tcp

import io.velleren.proxy.BuildConfig
import java.io.IOException
import java.net.Socket
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import timber.log.Timber

internal class TcpConnectionImitation(
    private val onFinallyClosed: () -> Unit,
    private val requestProtection: (Socket) -> Boolean
) {
    var onResponsePacket: ((ByteArray) -> Any?)? = null

    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO) + CoroutineExceptionHandler { _, e -> Timber.e(e) }

    private lateinit var socket: Socket

    private lateinit var process: TcpConnectionState

    private val readJob = Job()

    private val commonState = object : TcpConnectionCommonState {
        override lateinit var srcAddress: ByteArray

        override lateinit var dstAddress: ByteArray

        override var srcPort: Short = 0

        override var dstPort: Short = 0

        private var seq: UInt = Random.nextInt().toUInt()

        override var ack: UInt = 0u

        override val nextSeq: UInt
            get() = seq

        override fun increaseSeq(addition: UInt) {
            seq = seq.plus(addition)
        }

        // Drops the callback's return value; if no callback is set, the packet is discarded.
        override fun sendToInternet(data: ByteArray) = onResponsePacket?.invoke(data).let { Unit }

        override fun closeConnection() {
            close()
        }

        override fun sendData(flags: Collection<TcpFactory.Flag>, data: ByteArray, seqNum: UInt?) {
            val packet = buildPacket(
                params = TcpPacketParams(
                    srcPort = srcPort,
                    dstPort = dstPort,
                    seqNum = seqNum ?: seq,
                    ackNum = ack,
                    flags = flags
                ),
                ipParams = IpPacketParams(
                    srcAddress = dstAddress,
                    dstAddress = srcAddress,
                    transportProtocol = 6u
                ),
                additionalData = data
            )
            sendToInternet(packet)
        }

        override fun buildPacket(
            params: TcpPacketParams,
            ipParams: IpPacketParams,
            additionalData: ByteArray
        ): ByteArray =
            TcpFactory.buildFullTcpPacket(
                srcAddress = ipParams.srcAddress,
                dstAddress = ipParams.dstAddress,
                srcPort = params.srcPort.toShort(),
                dstPort = params.dstPort.toShort(),
                seqNum = params.seqNum,
                ackNum = params.ackNum,
                flags = params.flags,
                windowSize = params.windowSize,
                options = params.options,
                data = additionalData,
                urgPointer = params.urgPointer,
                ttl = ipParams.ttl,
                fragmentFlags = ipParams.fragmentFlags,
                fragmentOffset = ipParams.fragmentOffset
            )
    }

    fun onSocketClosed() {
        onFinallyClosed()
    }

    internal fun proxyResponseData(data: ByteArray) {
        process.proxyResponseData(data)
    }

    @Throws(UnknownTcpStateException::class, IOException::class)
    fun process(packet: ByteArray) {
        // Reads the TCP header at a fixed offset of 20, so this check assumes an IPv4 header
        // without options; any other header length would make the SYN test read the wrong byte.
        val tcpWrapper = TcpWrapper().apply { wrap(packet, 20) }
        // The first packet decides the state: a SYN starts the handshake, anything else goes
        // straight to ErrorState, and later packets never reselect it.
        if (!this::process.isInitialized) {
            process = if (tcpWrapper.isSyn) {
                InitState(
                    wrapper = TcpWrapper(),
                    connectionData = commonState,
                    socketInitializer = socketInitializer,
                    onSocketClosed = this::onSocketClosed
                )
            } else {
                ErrorState(commonState)
            }
        }

        process.process(packet)
    }

    private val socketInitializer: (String, Int) -> Unit =
        if (BuildConfig.DEBUG) {
            { dstAddress, dstPort -> initSocketOnDebug(dstAddress, dstPort) }
        } else {
            { dstAddress, dstPort -> initSocketRelease(dstAddress, dstPort) }
        }

    private fun initSocketOnDebug(dstAddress: String, dstPort: Int) {
        socket = Socket(dstAddress, dstPort)
        requestProtection(socket)
    }

    private fun initSocketRelease(dstAddress: String, dstPort: Int) {
        socket = Socket(dstAddress, dstPort)
        // SYN+ACK goes out only after the outbound socket has connected, and the sequence number
        // grows by one because a SYN uses one sequence number.
        commonState.sendData(listOf(TcpFactory.Flag.SYN, TcpFactory.Flag.ACK), byteArrayOf())
        commonState.increaseSeq(1u)
        socket.keepAlive = true
        // The read loop starts only after the SYN+ACK has been sent, so response data cannot reach
        // the client before the handshake reply.
        igniteReadData()
        requestProtection(socket)
    }

    /**
     * Runs under readJob so that close() can stop this loop alone, while other coroutines in the
     * scope keep running until cancelChildren.
     */
    private fun igniteReadData() = coroutineScope.launch(readJob) {
        while (isActive) {
            try {
                val array = ByteArray(1024)
                socket.inputStream.read(array).apply {
                    when {
                        this == -1 -> {
                        }
                        this > 0 -> {
                            // Only the bytes actually read are forwarded; the rest of the
                            // 1024-byte buffer stays behind.
                            process.proxyResponseData(array.copyOfRange(0, this))
                        }
                        else -> cancel()
                    }
                }
            } catch (cancellationException: CancellationException) {
            } catch (exception: IOException) {
                process.reactOnException(exception)
                // close() runs in a fresh coroutine because it cancels readJob, which is the job
                // running this catch block.
                coroutineScope.launch { close() }
            }
        }
    }

    private fun close() {
        // Order: stop reading first, then notify the owner so the connection leaves the map, then
        // cancel any coroutines still running.
        readJob.cancel()
        onFinallyClosed()
        coroutineScope.coroutineContext.cancelChildren()
    }

    private companion object
}
