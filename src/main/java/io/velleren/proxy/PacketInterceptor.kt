/*
 * Moves raw packets between a file descriptor and this program on one background thread. Each pass
 * of that thread's loop reads one packet and hands a copy to onReceived, then writes at most one
 * packet that send queued. stop closes the descriptor and interrupts the thread.
 */
package io.velleren.proxy

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

class PacketInterceptor(
    private val requestDescriptor: () -> ParcelFileDescriptor?,
    private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) {
    private var descriptor: ParcelFileDescriptor? = null
    private var startThread: Thread? = null
    /**
     * Unbounded, so send does not block in practice.
     */
    private val outboundPacketQueue = LinkedBlockingQueue<ByteArray>()

    var onReceived: (ByteArray) -> Unit = {}

    fun send(packet: ByteArray) = outboundPacketQueue.put(packet)

    fun start(callbacks: Triple<() -> Unit, () -> Unit, () -> Unit>) {
        descriptor?.let { close(it) }
        descriptor = null
        startThread = thread {
            try {
                // A null descriptor ends the thread with no callback run.
                descriptor = synchronized(this) { requestDescriptor() ?: return@thread }
                val incomingTunnelStream =
                    FileInputStream(descriptor!!.fileDescriptor)
                val outgoingTunnelStream =
                    FileOutputStream(descriptor!!.fileDescriptor)
                val packet = ByteBuffer.allocate(32767)
                var receivedPacket = false

                // Identity check: an equal but separate triple runs no callback.
                if (callbacks === ProxyService.callbacks) callbacks.first()

                while (true) {
                    val incoming = readPacket(incomingTunnelStream, packet)
                    if (incoming != null) {
                        onReceived(incoming.array().copyOf(incoming.limit()))
                        // After limit(length) the position is 0, so a 60-byte read leaves 60
                        // remaining and sets the flag.
                        receivedPacket = packet.hasRemaining()
                        packet.clear()
                    }

                    val outgoing = outboundPacketQueue.poll()
                    outgoing?.let { outgoingTunnelStream.write(it) }
                    receivedPacket = outgoing != null || receivedPacket
                    if (!receivedPacket) Thread.sleep(10)
                }
            } catch (_: Exception) {
                // Any exception, such as an InterruptedException from the sleep after stop, lands
                // here.
                if (callbacks === ProxyService.callbacks) {
                    ProxyService.proxyId = null
                    callbacks.third()
                }
            }
        }
    }

    private fun close(c: AutoCloseable) {
        try {
            c.close()
        } catch (_: Exception) {
        }
    }

    private fun readPacket(input: FileInputStream, packet: ByteBuffer): ByteBuffer? {
        val length = input.read(packet.array())
        // A result of -1 or 0 means no packet this pass.
        if (length <= 0) return null
        // Calling limit through Buffer binds to the method Buffer declares; position stays 0, so
        // the packet is bytes 0 until length.
        return (packet as Buffer).limit(length) as ByteBuffer
    }

    fun stop() {
        try {
            descriptor?.let { close(it) }
            descriptor = null
            ioScope.cancel()
            startThread?.interrupt()
        } catch (_: Exception) {
        }
    }
}
