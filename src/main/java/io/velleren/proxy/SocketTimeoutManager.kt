/*
 * Tracks traffic on a DatagramChannel for a caller that polls checkTimeout in a loop. markInput
 * and markOutput record times and clear the idle flag; after an idle pass, checkTimeout sleeps 100
 * ms, then writes a one-byte keep-alive if nothing was sent for 15 s, or throws if nothing arrived
 * for 20 s.
 */
package io.velleren.proxy

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel

internal class SocketTimeoutManager {
    companion object {
        private const val WAIT_TIME = 100L
        private const val OUTPUT_TIMEOUT = 15 * 1000
        private const val INPUT_TIMEOUT = 20 * 1000
        /**
         * The getter builds a fresh buffer on each read, so every write sends a full byte rather
         * than a drained buffer.
         */
        private val CONTROL_PACKET: ByteBuffer
            get() = ByteBuffer.wrap(byteArrayOf(0))
    }

    private var lastInput = System.currentTimeMillis()
    private var lastOutput = System.currentTimeMillis()
    private var idle = true

    fun markInput() {
        idle = false
        lastInput = System.currentTimeMillis()
    }

    fun markOutput() {
        idle = false
        lastOutput = System.currentTimeMillis()
    }

    @Throws(IllegalStateException::class, IOException::class, InterruptedException::class)
    fun checkTimeout(socket: DatagramChannel) {
        // A call after activity only resets the flag, so timeouts are checked only on consecutive
        // idle calls and busy loops never sleep.
        if (!idle) {
            idle = true
            return
        }

        Thread.sleep(WAIT_TIME)
        val time = System.currentTimeMillis()
        // Sends a control packet to keep the socket alive when nothing was written for a while
        if (lastOutput + OUTPUT_TIMEOUT <= time) {
            socket.write(CONTROL_PACKET)
            lastOutput = time
        } else if (lastInput + INPUT_TIMEOUT <= time) {
            // Example: with both times at 0, a keep-alive goes out at 15000 ms, and at 20000 ms
            // the output check fails (30000 > 20000) while the input check matches, so this
            // throws.
            throw IllegalStateException("Timed out")
        }
    }
}
