// Stand-in for the device's side of a VPN (its TUN interface and VpnService.protect), which a JVM
// doesn't have: Robolectric shadows, switched on in robolectric.properties. establish() hands the
// service one end of an AF_UNIX SOCK_SEQPACKET socket pair, which keeps one write as one read like
// a TUN descriptor; the other end, a Tunnel in `tunnels`, is where a run or test writes the
// device's packets in and reads the service's packets out. protect(...) succeeds.
//
// Android hands out the TUN descriptor non-blocking: a read with nothing waiting gives 0 bytes. A
// JVM read of a non-blocking descriptor throws instead, so whenever the service has read all that
// was written, the stand-in writes one empty record, which reads as 0 bytes.
package stubs.device

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.RandomAccessFile
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_BYTE
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.foreign.ValueLayout.JAVA_LONG
import java.lang.invoke.MethodHandle
import java.net.DatagramSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowVpnService

/** Tunnels handed out since the test began, oldest first. */
val tunnels = CopyOnWriteArrayList<Tunnel>()

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    // Any address and prefix are accepted here; Android's builder throws IllegalArgumentException
    // on an invalid one.
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    // Any route is accepted here; Android's builder throws IllegalArgumentException on an invalid
    // one.
    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    // Never null here, unlike Android, which returns null when the app is not prepared or its
    // permission was revoked.
    @Implementation
    fun establish(): ParcelFileDescriptor = Tunnel().also { tunnels += it }.serviceEnd
}

@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {
    /**
     * Always true here; Android returns false when the socket cannot be protected.
     */
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true
}

/** Closes what the last test left open, before each test. */
class TunnelReset : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        tunnels.forEach(Tunnel::close)
        tunnels.clear()
    }
}

class Tunnel {
    private val deviceFd: Int
    val serviceEnd: ParcelFileDescriptor
    private val fromService = LinkedBlockingQueue<ByteArray>()
    private val closedByService = CountDownLatch(1)
    @Volatile
    private var open = true

    init {
        val pair = Arena.ofConfined().use { arena ->
            val fds = arena.allocate(JAVA_INT, 2)
            check(call(socketpair, AF_UNIX, SOCK_SEQPACKET, 0, fds) == 0) { "socketpair failed" }
            fds.getAtIndex(JAVA_INT, 0) to fds.getAtIndex(JAVA_INT, 1)
        }
        deviceFd = pair.second
        serviceEnd = serviceEnd(pair.first)
        thread(isDaemon = true, name = "tunnel reader") { readFromService() }
        thread(isDaemon = true, name = "tunnel idle") { deliverEmptyRecords() }
    }

    /** Writes one packet into the tunnel, as the device's traffic. */
    fun write(packet: ByteArray) = Arena.ofConfined().use { arena ->
        val buffer = arena.allocate(packet.size.toLong().coerceAtLeast(1))
        MemorySegment.copy(packet, 0, buffer, JAVA_BYTE, 0, packet.size)
        check(send(buffer, packet.size.toLong()) == packet.size.toLong()) { "tunnel closed" }
    }

    /** The next packet the service wrote, or null when none comes within the time. */
    fun read(timeoutMillis: Long = 5000): ByteArray? =
        fromService.poll(timeoutMillis, TimeUnit.MILLISECONDS)

    /** True once the service has closed its end, false when it didn't within the time. */
    fun awaitClosedByService(timeoutMillis: Long = 5000) =
        closedByService.await(timeoutMillis, TimeUnit.MILLISECONDS)

    fun close() {
        open = false
        call(shutdown, deviceFd, SHUT_RDWR)
        call(close, deviceFd)
    }

    private fun readFromService() = Arena.ofConfined().use { arena ->
        val buffer = arena.allocate(65536)
        while (true) {
            val length = call(read, deviceFd, buffer, 65536L) as Long
            if (length <= 0) break
            fromService.put(buffer.asSlice(0, length).toArray(JAVA_BYTE))
        }
        closedByService.countDown()
    }

    private fun deliverEmptyRecords() = Arena.ofConfined().use { arena ->
        val unread = arena.allocate(JAVA_INT)
        while (open && call(ioctl, deviceFd, TIOCOUTQ, unread) == 0) {
            if (unread.get(JAVA_INT, 0) == 0 && send(unread, 0) < 0) break
            Thread.sleep(1)
        }
    }

    private fun send(buffer: MemorySegment, length: Long) =
        call(sendFunction, deviceFd, buffer, length, MSG_NOSIGNAL) as Long

    /** A descriptor the service can close without Robolectric's reflective close. */
    private class ServiceEnd(private val file: RandomAccessFile, private val number: Int) :
        ParcelFileDescriptor(file.fd) {
        override fun close() {
            if (file.fd.valid()) call(shutdown, number, SHUT_RDWR)
            file.close()
        }
    }

    private companion object {
        const val AF_UNIX = 1
        const val SOCK_SEQPACKET = 5
        const val SHUT_RDWR = 2
        const val MSG_NOSIGNAL = 0x4000
        const val TIOCOUTQ = 0x5411L

        val linker: Linker = Linker.nativeLinker()

        fun function(name: String, result: MemoryLayout, vararg arguments: MemoryLayout) =
            linker.downcallHandle(linker.defaultLookup().find(name).orElseThrow(),
                FunctionDescriptor.of(result, *arguments))

        val socketpair = function("socketpair", JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS)
        val dup2 = function("dup2", JAVA_INT, JAVA_INT, JAVA_INT)
        val close = function("close", JAVA_INT, JAVA_INT)
        val shutdown = function("shutdown", JAVA_INT, JAVA_INT, JAVA_INT)
        val read = function("read", JAVA_LONG, JAVA_INT, ADDRESS, JAVA_LONG)
        val sendFunction = function("send", JAVA_LONG, JAVA_INT, ADDRESS, JAVA_LONG, JAVA_INT)
        val ioctl: MethodHandle = linker.downcallHandle(linker.defaultLookup().find("ioctl").orElseThrow(),
            FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_LONG, ADDRESS), Linker.Option.firstVariadicArg(2))

        fun call(function: MethodHandle, vararg arguments: Any): Any =
            function.invokeWithArguments(*arguments)

        /**
         * A Java descriptor for the socket: a placeholder file is opened, its descriptor number
         * found in /proc/self/fd and the socket put in its place.
         */
        fun serviceEnd(socket: Int): ParcelFileDescriptor {
            val placeholder = File.createTempFile("tunnel", null).toPath().toRealPath()
            val file = RandomAccessFile(placeholder.toFile(), "rw")
            val number = Files.list(Path.of("/proc/self/fd")).use { fds ->
                fds.filter { runCatching { Files.readSymbolicLink(it) == placeholder }.getOrDefault(false) }
                    .findFirst().orElseThrow().fileName.toString().toInt()
            }
            call(dup2, socket, number)
            call(close, socket)
            Files.delete(placeholder)
            return ServiceEnd(file, number)
        }
    }
}
