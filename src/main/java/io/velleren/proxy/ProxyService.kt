/*
 * Runs a VPN service that routes the device's IPv4 and IPv6 traffic into a tunnel and sends each
 * captured packet to a DNS or TCP handler, which write replies back into the same tunnel. The
 * companion drives the lifecycle: start asks for VPN consent, handleActivityResult sends a connect
 * intent once it is granted, and stop sends a disconnect intent. onStartCommand turns those
 * intents into connect or disconnect. connect makes the service foreground, replaces any running
 * PacketInterceptor and wires its received packets to the managers. Both managers answer through
 * onPacketResponse and use protect so their own sockets stay outside the tunnel.
 */
package io.velleren.proxy

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat

import io.velleren.proxy.internet.layer.application.dns.DnsIdentifier
import io.velleren.proxy.internet.layer.application.dns.DnsManager
import io.velleren.proxy.internet.layer.internet.ip.IpV4Wrapper
import io.velleren.proxy.internet.layer.internet.ip.IpV6Wrapper
import io.velleren.proxy.internet.layer.internet.ip.IpVersionIdentifier
import io.velleren.proxy.internet.layer.internet.ip.IpWrapper
import io.velleren.proxy.internet.layer.transport.tcp.TcpPacketsManager
import io.velleren.proxy.notification.NotificationChannel
import io.velleren.proxy.proxy.Config

internal class ProxyService : VpnService() {
    companion object {
        /**
         * stop and disconnect both reset this to null.
         */
        var proxyId: Int? = null
        /**
         * Set by start and read by createOpenPendingIntent, so tapping the notification reopens
         * that activity; while null, the notification has no tap action.
         */
        private var activityClass: Class<*>? = null
        private const val ACTION_CONNECT = "Connect action"
        private const val ACTION_DISCONNECT = "Disconnect action"
        private const val REQUEST_CODE = 8391

        /**
         * Three no-op lambdas by default; connect hands the set to PacketInterceptor.start, and
         * stop runs the third one.
         */
        var callbacks: Triple<(() -> Unit), (() -> Unit), (() -> Unit)> = Triple({ }, { }, { })

        fun start(activity: Activity) {
            activityClass = activity::class.java
            // prepare returns null when consent is already granted; otherwise the activity's
            // result must be forwarded to handleActivityResult.
            val intent = prepare(activity)
            if (intent != null) {
                activity.startActivityForResult(intent, REQUEST_CODE)
            } else {
                // Feeds a granted result through the same path, so both cases connect the same
                // way.
                handleActivityResult(activity, REQUEST_CODE, Activity.RESULT_OK, null)
            }
        }

        fun handleActivityResult(
            context: Context,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) : Boolean {
            // false lets the caller handle other request codes; true means the result was
            // consumed, even when consent was denied or the start failed.
            if (requestCode != REQUEST_CODE) {
                return false
            }
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Exceptions from startService are dropped, so a failed start leaves the VPN
                    // off with no report.
                    context.startService(Intent(context, ProxyService::class.java).setAction(ACTION_CONNECT))
                } catch (_: Exception) {

                }
            }
            return true
        }

        fun stop(context: Context) {
            // The third callback runs before proxyId is cleared and before the disconnect intent
            // is sent.
            callbacks.third()
            proxyId = null
            try {
                context.startService(
                    Intent(context, ProxyService::class.java).setAction(
                        ACTION_DISCONNECT
                    )
                )
            } catch (_: Exception) {

            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any action other than disconnect connects, including the null intent a sticky service
        // gets when the system restarts it.
        return when (intent?.action) {
            ACTION_DISCONNECT -> disconnect()
            else -> connect()
        }
    }

    private var packetInterceptor: PacketInterceptor? = null
    /**
     * Keyed by the number IpVersionIdentifier returns; the same wrappers are shared with both
     * managers.
     */
    private val ipWrappersByVersion: Map<Int, IpWrapper> = mapOf(
        4 to IpV4Wrapper(),
        6 to IpV6Wrapper()
    )
    /**
     * protect keeps the manager's outbound sockets out of the VPN, so its forwarded traffic does
     * not loop back into the tunnel.
     */
    private val tcpConnectionsManager: TcpPacketsManager = TcpPacketsManager(ipWrappersByVersion,
        { onPacketResponse(it) },
        { protect(it) })
    private val dnsIdentifier = DnsIdentifier()
    private val dnsManager = DnsManager(ipWrappersByVersion,
        { onPacketResponse(it) },
        { protect(it) })

    private fun connect(): Int {
        // The foreground notification keeps the service running while the tunnel is up.
        updateToForeground()

        // Each start gets its own set, so the interceptor stopped below sees it is superseded.
        callbacks = callbacks.copy()
        // Only one interceptor may read the tunnel, so a repeated connect stops the previous one
        // first.
        packetInterceptor?.stop()
        val packetInterceptor = PacketInterceptor(::establish)
        // DNS queries go to the DNS manager, TCP packets (protocol 6) to the TCP manager
        packetInterceptor.onReceived = setOnReceived@{
            // isDnsQuery decides the branch and, when true, also passes the packet to dnsManager,
            // so DNS packets never reach the TCP path.
            if (dnsIdentifier.isDnsQuery(it).also { isQuery -> if (isQuery) dnsManager.process(it) }) {
                return@setOnReceived
            }

            // Packets of any other IP version find no wrapper and are dropped.
            ipWrappersByVersion[IpVersionIdentifier.getVersion(it)]?.also { wrapper ->
                wrapper.wrap(it, 0)
                if (wrapper.protocol == 6) {
                    // Only TCP goes to the manager, as its own copy of the array; other protocols
                    // are dropped.
                    tcpConnectionsManager.process(it.copyOf())
                }
            }
        }
        packetInterceptor.start(callbacks)
        this.packetInterceptor = packetInterceptor

        // START_STICKY lets the system restart the service after it is killed, which reconnects
        // through the null-intent branch.
        return START_STICKY
    }

    fun onPacketResponse(packet: ByteArray) {
        // Does nothing while no interceptor exists, such as after disconnect.
        packetInterceptor?.send(packet)
    }

    private fun updateToForeground() {
        NotificationChannel.PROXY.createChannel(this)
        // A fixed id of 1 means each connect replaces the notification instead of adding another.
        startForeground(
            1, NotificationCompat.Builder(this, NotificationChannel.PROXY.id)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(Config.name)
                .setContentText("Connected")
                .setContentIntent(createOpenPendingIntent())
                .addAction(R.drawable.ic_disconnect, "Disconnect", createDisconnectPendingIntent())
                .build()
        )
    }

    private fun createDisconnectPendingIntent() : PendingIntent {
        return Intent(this, ProxyService::class.java)
            .setAction(ACTION_DISCONNECT)
            .let { intent ->
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // FLAG_IMMUTABLE exists from API 23; UPDATE_CURRENT refreshes an existing
                    // pending intent with request code 0.
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 this starts the service as a foreground service, so Disconnect
                    // works while the app is in the background.
                    PendingIntent.getForegroundService(this, 0, intent, flags)
                } else {
                    PendingIntent.getService(this, 0, intent, flags)
                }
            }
    }

    private fun createOpenPendingIntent(): PendingIntent? {
        return activityClass?.let {
            Intent(this, it)
                .let { intent ->
                    PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        } else {
                            PendingIntent.FLAG_UPDATE_CURRENT
                        }
                    )
                }
        }
    }

    fun establish(): ParcelFileDescriptor? {
        return try {
            // A single host address plus default routes for both IPv4 and IPv6 send all traffic
            // into the tunnel; any exception, or establish itself, yields null.
            Builder()
                .setSession("Proxy Plz session")
                .addAddress("10.1.10.1", 32)
                .addRoute("0.0.0.0", 0)
                .addRoute("0:0:0:0:0:0:0:0", 0)
                .establish()
        } catch (_: Exception) {
            null
        }
    }

    private fun disconnect(): Int {
        proxyId = null
        // Nulling the field after stopping makes a second call stop nothing.
        packetInterceptor?.stop()
        packetInterceptor = null
        stopSelf()
        // START_NOT_STICKY keeps the system from restarting a deliberately stopped service.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the interceptor when the service is destroyed without a disconnect intent.
        disconnect()
    }
}
