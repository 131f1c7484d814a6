/*
 * Connects the proxy screens to persistent storage and to the proxy service. Each storage call
 * runs inside runBlocking on the calling thread, then re-reads the whole list, maps it to UI
 * objects and posts the callback to the main looper. startDestination is recomputed after every
 * load, save or delete, so it always matches the most recent list. Connecting writes the chosen
 * proxy into the shared Config object and registers callbacks on ProxyService before starting the
 * service on a new thread.
 */
package io.velleren.proxymanager

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import io.velleren.proxy.ProxyService
import io.velleren.proxy.proxy.Config
import io.velleren.proxymanager.proxy.storage.Storage
import io.velleren.proxymanager.proxy.storage.db.Proxy as DbProxy
import io.velleren.proxymanager.ui.component.page.Proxy
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

class MainPresenter(private val context: Context) {
    private val storage = Storage(context.applicationContext)
    private val browserLauncher = BrowserLauncher(context)

    var startDestination: String = EMPTY_PROXY_LIST
        private set

    fun loadProxies(onFinish: (List<Proxy>) -> Unit) {
        // Blocks the caller until storage returns; onFinish still runs later on the main thread,
        // not inside this call.
        runBlocking {
            val list = storage.getProxies().map(::toUi)
            updateStartDestination(list)
            onUiThread { onFinish(list) }
        }
    }

    private fun updateStartDestination(proxies: List<Proxy>) {
        // An empty list selects the empty-list route; one or more entries select the list route.
        startDestination = if (proxies.isEmpty()) EMPTY_PROXY_LIST else PROXY_LIST
    }

    fun saveProxy(proxy: Proxy, onFinish: (List<Proxy>) -> Unit) {
        runBlocking {
            val dbProxy = proxy.toDataObject()
            // A null id marks a proxy that was never stored, so it is inserted; otherwise the
            // existing row is updated.
            if (proxy.id != null) {
                storage.updateProxy(dbProxy)
            } else {
                storage.addProxy(dbProxy)
            }
            val proxies = storage.getProxies().map(::toUi)
            updateStartDestination(proxies)
            onUiThread { onFinish(proxies) }
        }
    }

    fun deleteProxy(proxy: Proxy, onFinish: (List<Proxy>) -> Unit) {
        runBlocking {
            val dbProxy = proxy.toDataObject()
            storage.deleteProxy(dbProxy)

            val proxies = storage.getProxies().map(::toUi)
            updateStartDestination(proxies)
            onUiThread { onFinish(proxies) }
        }
    }

    private fun Proxy.toDataObject() = DbProxy(
        id = id,
        name = name,
        address = address,
        port = port,
        type = when (type) {
            // The when expression covers the single enum constant, so adding a type on either side
            // needs a branch here and in toUi.
            Proxy.Type.HTTP -> DbProxy.Type.HTTP
        },
        username = username,
        password = password
    )

    private fun toUi(proxy: DbProxy) = Proxy(
        id = proxy.id,
        name = proxy.name,
        address = proxy.address,
        port = proxy.port,
        username = proxy.username ?: "",
        password = proxy.password ?: "",
        type = when (proxy.type) {
            DbProxy.Type.HTTP -> Proxy.Type.HTTP
        }
    )

    fun connect(
        activity: Activity,
        proxy: Proxy,
        onConnect: () -> Unit,
        onFail: () -> Unit,
        onDisconnect: () -> Unit
    ) {
        // Registered before the service starts; the connect callback records the active proxy id,
        // and the fail and disconnect callbacks clear it.
        ProxyService.callbacks = Triple(
            {
                ProxyService.proxyId = proxy.id
                onUiThread(onConnect)
            },
            {
                ProxyService.proxyId = null
                onUiThread(onFail)
            },
            {
                ProxyService.proxyId = null
                onUiThread(onDisconnect)
            }
        )
        Config.name = proxy.name
        Config.proxyPort = proxy.port
        Config.proxyAddress = proxy.address
        Config.username = proxy.username
        Config.password = proxy.password
        thread { ProxyService.start(activity) }
    }

    fun disconnect(onDisconnect: () -> Unit) {
        ProxyService.stop(context)
        // onDisconnect runs synchronously here, not through onUiThread.
        onDisconnect()
    }

    internal fun onUiThread(block: () -> Unit) = Handler(Looper.getMainLooper()).post { block() }

    fun openPromo() = browserLauncher
        .openUrl(PROMO_URL) {
            Toast.makeText(context, R.string.failed_to_open_promo, Toast.LENGTH_SHORT).show()
        }

    private companion object {
        const val EMPTY_PROXY_LIST = "empty-proxy-list"
        const val PROXY_LIST = "proxy-list"
        const val PROMO_URL =
            "https://dashboard.provider.example/en/registration?utm_source=managerapp&utm_medium=app&utm_campaign=appview"
    }
}
