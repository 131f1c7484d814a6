package io.velleren.proxy

import io.velleren.proxy.proxy.Config
import io.velleren.proxy.proxy.http.HttpTunnel
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpTunnelTest {
    private val loopback = InetAddress.getByName("127.0.0.1")

    @After
    fun resetConfig() {
        Config.username = ""
        Config.password = ""
    }

    /** A proxy that records the request and gives the answer; returns its port and what it read. */
    private fun proxy(answer: String): Pair<Int, LinkedBlockingQueue<String>> {
        val server = ServerSocket(0, 1, loopback)
        val seen = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            server.use { it.accept() }.use { socket ->
                val buffer = ByteArray(1024)
                seen.put(String(buffer, 0, socket.getInputStream().read(buffer)))
                socket.getOutputStream().write(answer.toByteArray())
                seen.put(String(buffer, 0, socket.getInputStream().read(buffer)))
            }
        }
        return server.localPort to seen
    }

    @Test
    fun connectRequestCarriesCredentialsAndOnly2xxOpensTheTunnel() {
        Config.username = "anna"
        Config.password = "secret"
        val (port, seen) = proxy("HTTP/1.0 200 Connection established\r\n\r\n")
        val tunnel = HttpTunnel({ true })
        tunnel.establish(loopback, port, InetAddress.getByName("::1"), 80)
        assertEquals("CONNECT [0:0:0:0:0:0:0:1]:80 HTTP/1.1\r\nProxy-Authorization: Basic YW5uYTpzZWNyZXQ=\r\n\r\n",
            seen.poll(5, TimeUnit.SECONDS))
        tunnel.send("data".toByteArray())
        assertEquals("data", seen.poll(5, TimeUnit.SECONDS))
        tunnel.finish()

        Config.username = ""
        for (answer in listOf("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n", "SSH-2.0-server\r\n")) {
            val (refusing, request) = proxy(answer)
            assertThrows(IOException::class.java) { HttpTunnel({ true }).establish(loopback, refusing, loopback, 443) }
            assertEquals("CONNECT 127.0.0.1:443 HTTP/1.1\r\n\r\n", request.poll(5, TimeUnit.SECONDS))
        }
        assertThrows(IOException::class.java) { HttpTunnel({ false }).establish(loopback, port, loopback, 443) }
    }
}
