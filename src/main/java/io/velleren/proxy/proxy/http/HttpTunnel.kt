package io.velleren.proxy.proxy.http

import android.util.Base64
import io.velleren.proxy.Protectable
import io.velleren.proxy.proxy.Config
import io.velleren.proxy.proxy.PayloadProxy
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.charset.StandardCharsets
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HttpTunnel(
    override val requestProtection: (socket: Socket) -> Boolean,
    private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO),
): PayloadProxy, Protectable {

    private var socket: Socket? = null
    private var readThread: Thread? = null
    private var sendThread: Thread? = null

    override var onReceived: (payload: ByteArray) -> Unit = { }
    private val payloadQueue = LinkedBlockingQueue<ByteArray>()

    override fun establish(
        tunnelAddress: InetAddress,
        tunnelPort: Int,
        targetAddress: InetAddress,
        targetPort: Int,
    ) {
        // Calling establish again tears down the previous socket and threads first.
        if (socket != null) finish()

        socket = openSocket(tunnelAddress, tunnelPort)
        if (!establishConnection(targetAddress, targetPort)) throw IOException("Failed to establish connection")

        startReading()
        startSending()
    }

    private fun openSocket(
        address: InetAddress,
        port: Int,
    ): Socket {
        val socket = SocketChannel.open().socket()
        socket.bind(InetSocketAddress(0))
        // The socket is bound before protection is requested; if protection is refused, the socket
        // is closed without being connected.
        if (!requestProtection(socket)) {
            socket.close()
            throw IOException("Unable to protect socket")
        }

        try {
            socket.connect(InetSocketAddress(address, port))
        } catch (e: IOException) {
            // A failed connect has already closed the channel; the full teardown then stops what
            // else this instance runs.
            finish()
            throw IOException("Unable to get I/O")
        }

        return socket
    }

    private fun establishConnection(
        address: InetAddress,
        port: Int,
    ): Boolean {
        return try {
            val buffer = socket?.let { socket ->
                ByteBuffer.allocate(4096)
                    .put(formatConnectRequest(address, port).encodeToByteArray())
                    .apply {
                        // Flip switches the buffer to reading so write sends only the request
                        // bytes; clear then reuses it for the response.
                        flip()
                        socket.channel?.write(this)
                        clear()
                    }
            } ?: return false

            // A single read is assumed to hold the start of the status line; for example "HTTP/1.1
            // 200 Connection established" yields 200.
            socket?.let { socket ->
                socket.channel?.read(buffer)
                buffer.flip()
                // Any 2xx status means the proxy accepted the CONNECT
                parseStatusCode(parseResponse(buffer))?.let { status ->
                    return status / 100 == 2
                }
            }

            false
        } catch (e: IOException) {
            false
        }
    }

    private fun parseResponse(buffer: ByteBuffer): String {
        return StandardCharsets.UTF_8.decode(buffer)
            .toString()
    }

    private fun parseStatusCode(response: String): Int? {
        // The check ignores case, so "HTTP/1.0 403 ..." yields 403 and a non-HTTP reply yields
        // null, which establishConnection treats as failure.
        return if (response.startsWith("http/", ignoreCase = true)) {
            response.split(" ").let { parts ->
                parts[1].toIntOrNull()
            }
        } else {
            null
        }
    }


    private fun formatConnectRequest(address: InetAddress, port: Int): String {
        // InetAddress.toString gives "hostname/literal" or "/literal"; when no hostname is set,
        // removing "/" leaves the literal, and IPv6 literals are bracketed as the authority form
        // requires.
        val addressAsString = when (address) {
            is Inet4Address -> address.toString()
                                      .removePrefix("/")

            is Inet6Address -> "[${address.toString()
                                          .removePrefix("/")}]"

            else            -> address.toString()
        }
        var request = "CONNECT $addressAsString:$port HTTP/1.1\r\n"
        if (Config.username.isNotEmpty()) {
            request += "Proxy-Authorization: Basic ${ Config.username.asBasicAuth(Config.password) }\r\n"
        }
        request += "\r\n"

        return request
    }

    private fun String.asBasicAuth(password: String): String {
        val authString = "$this:$password"
        // Bytes use the platform default charset; NO_WRAP keeps the header on one line.
        val authBytes = authString.toByteArray()
        return Base64.encodeToString(
            authBytes,
            Base64.NO_WRAP
        )
    }

    private fun startReading() {
        readThread = thread {
            try {
                val buffer = ByteBuffer.allocate(4096)
                while (true) {
                    // The short sleep throttles the loop, and the sleep is where interrupt from
                    // finish stops this thread.
                    Thread.sleep(1)

                    buffer.clear()
                    val bytesRead = runCatching { socket?.channel?.read(buffer) }
                    // A read error or the end of the stream finishes the tunnel, unless finish
                    // interrupted this thread, which then leaves a newer socket alone.
                    if (bytesRead.exceptionOrNull() != null || bytesRead.getOrNull() == -1) {
                        if (!Thread.currentThread().isInterrupted) finish()
                        break
                    }
                    // A null result means there is no socket or channel yet (or it was cleared),
                    // so the loop waits and retries.
                    if (bytesRead.getOrNull() == null) {
                        Thread.sleep(100)
                        continue
                    }
                    buffer.flip()

                    // An empty read waits 100 ms before polling again.
                    if (buffer.hasRemaining()) {
                        ByteArray(buffer.remaining()).also { array ->
                            buffer.get(array)
                            onReceived(array)
                        }
                    } else {
                        Thread.sleep(100)
                        continue
                    }
                }
            } catch (e: Exception) {
                // Any exception, such as the interrupt from finish, ends the thread.
            }
        }
    }

    private fun startSending() {
        // take blocks until a payload arrives; interrupt ends it, and runCatching turns that into
        // null and sets the flag again so the loop's sleep sees the interrupt.
        sendThread = thread {
            try {
                while (true) {
                    runCatching { payloadQueue.take() }
                        .onFailure { Thread.currentThread().interrupt() }
                        .getOrNull()
                        ?.let { bytes ->
                            val buffer = ByteBuffer.wrap(bytes)
                            val exception = runCatching { socket?.channel?.write(buffer) }.exceptionOrNull()
                            if (exception != null && !Thread.currentThread().isInterrupted) {
                                finish()
                            }
                        }
                    Thread.sleep(1)
                }
            } catch (e: Exception) {
                // Any exception, such as the interrupt from finish, ends the thread.
            }
        }
    }

    override fun send(payload: ByteArray) {
        // The queue is unbounded, so put never blocks; payloads wait until the send thread writes
        // them.
        payloadQueue.put(payload)
    }

    override fun finish() {
        try {
            sendThread?.interrupt()
        } catch (e: Exception) { }

        try {
            readThread?.interrupt()
        } catch (e: Exception) { }

        // The close runs on ioScope for the socket taken here, so a socket that a later establish
        // opens stays open, and later calls can still close theirs.
        val socket = socket
        this.socket = null
        ioScope.launch {
            runCatching { socket?.close() }
        }
    }
}
