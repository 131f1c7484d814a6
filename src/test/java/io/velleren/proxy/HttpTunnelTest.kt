/*
 * Tests the HTTP CONNECT tunnel against a throwaway loopback proxy that records the bytes it
 * receives. proxy() starts a one-shot server on a daemon thread. That server reads the request,
 * writes a canned answer, then reads one more chunk. It puts each read into a queue that the tests
 * poll with a five-second limit. Config credentials are process-wide, so resetConfig clears them
 * after every test. The second test compares the live threads before and after establish to find
 * the tunnel's own threads, then waits for them to end.
 */
package io.velleren.proxy

import io.velleren.proxy.proxy.Config
import io.velleren.proxy.proxy.http.HttpTunnel
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpTunnelTest {
    private val loopback = InetAddress.getByName("127.0.0.1")

    @After
    fun resetConfig() {
        // Config outlives the test, so leftover credentials would add a Proxy-Authorization line
        // to every later expected request.
        Config.username = ""
        Config.password = ""
    }

    /** A proxy that records the request and gives the answer; returns its port and what it read. */
    private fun proxy(answer: String): Pair<Int, LinkedBlockingQueue<String>> {
        // Port 0 picks a free port. Binding to loopback with a backlog of 1 keeps this proxy to
        // the one connection a test makes.
        val server = ServerSocket(0, 1, loopback)
        val seen = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            // server.use closes the listening socket right after the single accept, so each proxy
            // serves exactly one connection.
            server.use { it.accept() }.use { socket ->
                val buffer = ByteArray(1024)
                // The first read is taken as the whole CONNECT request, which fits easily in the
                // 1024-byte buffer.
                seen.put(String(buffer, 0, socket.getInputStream().read(buffer)))
                socket.getOutputStream().write(answer.toByteArray())
                // read returns -1 at end of stream, and String would throw on a negative length;
                // coercing to 0 records an empty string instead.
                seen.put(String(buffer, 0, socket.getInputStream().read(buffer).coerceAtLeast(0)))
                // The tunnel's threads are waiting for more before the proxy closes.
                Thread.sleep(100)
            }
        }
        return server.localPort to seen
    }

    @Test
    fun connectRequestCarriesCredentialsAndOnly2xxOpensTheTunnel() {
        Config.username = "anna"
        Config.password = "secret"
        val (port, seen) = proxy(ESTABLISHED)
        val tunnel = HttpTunnel({ true })
        // The destination is the IPv6 loopback, so the expected request writes it fully expanded
        // in brackets, followed by port 80.
        tunnel.establish(loopback, port, InetAddress.getByName("::1"), 80)
        assertEquals("CONNECT [0:0:0:0:0:0:0:1]:80 HTTP/1.1\r\nProxy-Authorization: Basic YW5uYTpzZWNyZXQ=\r\n\r\n",
            seen.poll(5, TimeUnit.SECONDS))
        // Once the 200 answer is in, bytes pass through unchanged, so the proxy's second read is
        // exactly "data".
        tunnel.send("data".toByteArray())
        assertEquals("data", seen.poll(5, TimeUnit.SECONDS))
        tunnel.finish()

        Config.username = ""
        // Both a 407 status and a line that is not an HTTP status must make establish throw. With
        // username cleared, the request carries no authorization line.
        for (answer in listOf("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n", "SSH-2.0-server\r\n")) {
            val (refusing, request) = proxy(answer)
            assertThrows(IOException::class.java) { HttpTunnel({ true }).establish(loopback, refusing, loopback, 443) }
            assertEquals("CONNECT 127.0.0.1:443 HTTP/1.1\r\n\r\n", request.poll(5, TimeUnit.SECONDS))
        }
        // The callback receives each socket the tunnel opens (see the second test). When it
        // returns false, establish must end in an IOException.
        assertThrows(IOException::class.java) { HttpTunnel({ false }).establish(loopback, port, loopback, 443) }
    }

    @Test
    fun endedTunnelsCloseTheirSocketsAndThreads() {
        val sockets = CopyOnWriteArrayList<Socket>()
        val tunnel = HttpTunnel({ sockets += it; true })
        val proxies = List(3) { proxy(ESTABLISHED) }
        // These threads are subtracted from the ones alive after establish, leaving the threads
        // the tunnel started.
        val before = Thread.getAllStackTraces().keys
        tunnel.establish(loopback, proxies[0].first, loopback, 80)
        val threads = Thread.getAllStackTraces().keys - before
        tunnel.send("data".toByteArray())
        assertEquals(listOf("CONNECT 127.0.0.1:80 HTTP/1.1\r\n\r\n", "data"), List(2) { proxies[0].second.poll(5, TimeUnit.SECONDS) })
        // The proxy closes after the data: the end of the stream finishes the tunnel.
        threads.forEach { it.join(5000) }
        assertEquals(emptyList<Thread>(), threads.filter(Thread::isAlive))
        // Polled rather than checked once, because the socket may close on another thread shortly
        // after the tunnel ends.
        assertTrue(eventually { sockets.single().isClosed })

        // Establishing again finishes the tunnel's socket; the new one carries the data and is closed in turn.
        tunnel.establish(loopback, proxies[1].first, loopback, 80)
        // proxies[1] never receives data: this second establish must finish its tunnel before the
        // new one carries "data".
        tunnel.establish(loopback, proxies[2].first, loopback, 80)
        tunnel.send("data".toByteArray())
        assertEquals(listOf("CONNECT 127.0.0.1:80 HTTP/1.1\r\n\r\n", "data"), List(2) { proxies[2].second.poll(5, TimeUnit.SECONDS) })
        // All three sockets handed to the callback must end closed, including the one replaced by
        // re-establishing.
        assertTrue(eventually { sockets.all(Socket::isClosed) })
    }

    /**
     * Tries up to 500 times, 10 ms apart (about five seconds), and returns true as soon as check
     * holds.
     */
    private fun eventually(check: () -> Boolean): Boolean {
        repeat(500) { if (check()) return true else Thread.sleep(10) }
        return false
    }

    private companion object {
        /**
         * The status line is HTTP/1.0, so a 200 is accepted whatever HTTP version the proxy
         * answers with.
         */
        const val ESTABLISHED = "HTTP/1.0 200 Connection established\r\n\r\n"
    }
}
