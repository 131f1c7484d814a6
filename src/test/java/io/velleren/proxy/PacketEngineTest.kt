/*
 * Runs the whole path end to end. AppConnection taps a stored HTTP proxy that points at a real
 * tinyproxy process. The test then writes raw IP packets built by Packets into the device tunnel
 * stub and reads back what the engine writes. Destination is the loopback server behind the proxy:
 * it takes one connection, records what arrives, answers "pong" and signals acceptance and end of
 * stream through latches. handshake must run before pingPong, because it returns the engine's
 * sequence number that pingPong expects. The device's own sequence starts at 1000.
 */
package io.velleren.proxy

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import io.velleren.proxy.Packets.ACK
import io.velleren.proxy.Packets.FIN
import io.velleren.proxy.Packets.PSH
import io.velleren.proxy.Packets.SYN
import io.velleren.proxymanager.AppConnection
import io.velleren.proxymanager.ui.component.page.Proxy
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Tunnel
import stubs.device.tunnels

@RunWith(RobolectricTestRunner::class)
class PacketEngineTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = AppConnection(compose)
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * The fixed device address and port used as the source of the packets written into the tunnel.
     */
    private val device = InetSocketAddress(InetAddress.getByName("10.1.10.1"), 40000)
    private val destination = Destination()
    /**
     * Null until startTinyproxy runs; close destroys the process if there is one.
     */
    private var tinyproxy: Process? = null

    @After
    fun close() {
        app.close()
        tinyproxy?.destroy()
        destination.server.close()
    }

    /** Debian's tinyproxy in the foreground on a free loopback port; returns that port. */
    private fun startTinyproxy(vararg config: String): Int {
        val port = ServerSocket(0).use { it.localPort }
        val file = File.createTempFile("tinyproxy", ".conf").apply {
            // Extra config lines follow the base ones. For example, "BasicAuth anna secret" makes
            // the proxy demand those credentials.
            writeText((listOf("Port $port", "Listen 127.0.0.1", "Allow 127.0.0.1", "Timeout 30") + config).joinToString("\n"))
        }
        // -d keeps tinyproxy in the foreground as a child process. Its output goes to a temporary
        // log file rather than a pipe, so an unread pipe cannot fill and block it.
        tinyproxy = ProcessBuilder("tinyproxy", "-d", "-c", file.path).redirectErrorStream(true)
            .redirectOutput(File.createTempFile("tinyproxy", ".log")).start()
        // Waits for the proxy by retrying a TCP connect every 20 ms, with no time limit.
        while (runCatching { Socket(loopback, port).close() }.isFailure) Thread.sleep(20)
        return port
    }

    private fun connectThroughTinyproxy(username: String = "", password: String = "", vararg config: String): Tunnel {
        val port = startTinyproxy(*config)
        app.connect(Proxy(null, "Tiny", "127.0.0.1", port, username, password, Proxy.Type.HTTP))
        // single() also asserts that connecting opened exactly one tunnel.
        return tunnels.single()
    }

    /**
     * Every packet read is checked for lengths and checksums before its fields are used. A null
     * read fails through !!.
     */
    private fun Tunnel.next() = Packets.Seen(read()!!).also { assertTrue(it.isWellFormed) }

    /** Opens a TCP connection from the device and returns the engine's first sequence number. */
    private fun Tunnel.handshake(server: InetSocketAddress, device: InetSocketAddress = this@PacketEngineTest.device): Int {
        // The device's SYN carries sequence 1000, so the engine must acknowledge 1001.
        write(Packets.tcp(device, server, 1000, 0, SYN))
        val synAck = next()
        assertEquals(listOf(SYN or ACK, 1001, server.port, device.port), listOf(synAck.flags, synAck.ack, synAck.srcPort, synAck.dstPort))
        // In TCP's option layout these bytes are kind 2, length 4 and a two-byte value. So the
        // SYN-ACK carries a single maximum-segment-size option.
        assertEquals(listOf<Byte>(2, 4, 0x05, 0xB4.toByte()), synAck.tcpOptions)
        // Replies must appear to come from the server address the device targeted, and go to the
        // device.
        assertEquals(listOf(server.address, device.address), listOf(synAck.src, synAck.dst))
        // This ACK completes the handshake. The engine's first data byte will carry synAck.seq +
        // 1, which is returned.
        write(Packets.tcp(device, server, 1001, synAck.seq + 1, ACK))
        return synAck.seq + 1
    }

    /** Sends "ping" through the engine; the destination answers "pong". */
    private fun Tunnel.pingPong(server: InetSocketAddress, seq: Int, device: InetSocketAddress = this@PacketEngineTest.device) {
        // Four payload bytes sent at sequence 1001 must be acknowledged with 1005.
        write(Packets.tcp(device, server, 1001, seq, PSH or ACK, "ping"))
        assertEquals(listOf(ACK, 1005), next().let { listOf(it.flags, it.ack) })
        assertEquals("ping", destination.received.poll(5, TimeUnit.SECONDS))
        // The reply starts at the engine's first sequence number and still acknowledges 1005,
        // since the device sent nothing more.
        val reply = next()
        assertEquals(listOf("pong", seq, 1005), listOf(reply.payload, reply.seq, reply.ack))
    }

    @Test
    fun tcpOverIpv4GoesThroughTheProxy() {
        val tunnel = connectThroughTinyproxy()
        val server = InetSocketAddress(loopback, destination.port)
        val seq = tunnel.handshake(server)
        tunnel.pingPong(server, seq)

        // A FIN at 1005 uses one sequence number, so the engine acks 1006. It then sends its own
        // FIN-ACK once the destination has seen the end of stream.
        tunnel.write(Packets.tcp(device, server, 1005, seq + 4, FIN or ACK))
        assertEquals(listOf(ACK, 1006), tunnel.next().let { listOf(it.flags, it.ack) })
        assertEquals(FIN or ACK, tunnel.next().flags)
        assertTrue(destination.closed.await(5, TimeUnit.SECONDS))
        // seq + 5 acknowledges the engine's four "pong" bytes plus its FIN.
        tunnel.write(Packets.tcp(device, server, 1006, seq + 5, ACK))
    }

    @Test
    fun tcpOverIpv6GoesThroughTheProxy() {
        val tunnel = connectThroughTinyproxy()
        // The device now uses an IPv6 unique-local address, and the destination is reached at ::1
        // through the proxy.
        val v6Device = InetSocketAddress(InetAddress.getByName("fd00::2"), 40000)
        val server = InetSocketAddress(InetAddress.getByName("::1"), destination.port)
        tunnel.pingPong(server, tunnel.handshake(server, v6Device), v6Device)
    }

    @Test
    fun basicAuthLetsTheDataThrough() {
        val tunnel = connectThroughTinyproxy("anna", "secret", "BasicAuth anna secret")
        val server = InetSocketAddress(loopback, destination.port)
        tunnel.pingPong(server, tunnel.handshake(server))
    }

    @Test
    fun refusedAuthFailsTheTunnel() {
        // The proxy demands anna/secret while the app sends "wrong".
        val tunnel = connectThroughTinyproxy("anna", "wrong", "BasicAuth anna secret")
        val server = InetSocketAddress(loopback, destination.port)
        // The handshake still succeeds, because the engine answers the SYN itself. The refused
        // CONNECT only shows once data is sent.
        val seq = tunnel.handshake(server)
        Thread.sleep(1000)
        tunnel.write(Packets.tcp(device, server, 1001, seq, PSH or ACK, "ping"))
        // Neither an ACK nor a reply comes back within a second.
        assertNull(tunnel.read(1000))
        // The proxy never connected onward, so the destination's accept latch is still up.
        assertFalse(destination.accepted.await(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun dnsQueriesAreRelayedAndOtherUdpDropped() {
        val tunnel = connectThroughTinyproxy()
        val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 5) + "tests".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
        // The answer is the query with byte 2 changed, so a relayed reply can be told apart from
        // an echoed query.
        val answer = query.copyOf().also { it[2] = 0x81.toByte() }
        val dns = DatagramSocket(53, loopback)
        thread(isDaemon = true) {
            // runCatching keeps the server loop alive across errors. The exception receive throws
            // once dns is closed ends in isClosed stopping the loop.
            while (!dns.isClosed) runCatching {
                val packet = DatagramPacket(ByteArray(512), 512).also(dns::receive)
                // Only a datagram exactly equal to query gets an answer; any other query is left
                // unanswered.
                if (packet.data.copyOf(packet.length).contentEquals(query)) {
                    dns.send(DatagramPacket(answer, answer.size, packet.socketAddress))
                }
            }
        }
        val client = InetSocketAddress(device.address, 5353)
        dns.use {
            // A query that gets no answer holds up none that follow.
            tunnel.write(Packets.udp(client, InetSocketAddress(loopback, 53), query.copyOf().also { it[0] = 0x56 }))
            tunnel.write(Packets.udp(client, InetSocketAddress(loopback, 53), query))
            val reply = tunnel.next()
            // Protocol 17 is UDP. The reply must come from the DNS server's address and port and
            // go back to the device's port 5353.
            assertEquals(listOf(17, loopback, 53, device.address, 5353),
                listOf(reply.protocol, reply.src, reply.srcPort, reply.dst, reply.dstPort))
            assertArrayEquals(answer, reply.udpPayload)
        }

        // UDP to a port other than 53 and a protocol-1 (ICMP) packet must both be dropped, so
        // nothing comes back.
        tunnel.write(Packets.udp(client, InetSocketAddress(loopback, 9999), "hello".toByteArray()))
        tunnel.write(Packets.ip(device.address, loopback, 1, 2, byteArrayOf(8, 0, 0, 0, 0, 1, 0, 1)))
        assertNull(tunnel.read(1000))
    }

    /** The site behind the proxy: takes one connection, answers "pong" and waits for its end. */
    private class Destination {
        /**
         * Port 0 gives a free port. With no address given, the socket binds every interface, so
         * the IPv4 and IPv6 loopback tests both reach it.
         */
        val server = ServerSocket(0)
        val port = server.localPort
        val received = LinkedBlockingQueue<String>()
        val accepted = CountDownLatch(1)
        val closed = CountDownLatch(1)

        init {
            thread(isDaemon = true) {
                // Swallows the exception accept throws when close shuts the server in a test that
                // never connects.
                runCatching {
                    server.accept().use { socket ->
                        accepted.countDown()
                        val buffer = ByteArray(64)
                        // The first read is taken as the whole "ping".
                        received.put(String(buffer, 0, socket.getInputStream().read(buffer)))
                        socket.getOutputStream().write("pong".toByteArray())
                        // Drains until end of stream, so closed counts down only after the proxy
                        // side has shut the connection.
                        while (socket.getInputStream().read() >= 0) continue
                        closed.countDown()
                    }
                }
            }
        }
    }
}
