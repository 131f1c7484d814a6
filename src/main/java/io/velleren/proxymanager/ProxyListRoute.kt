/*
 * Navigation destination content for the proxy list. It reads the proxies and the connected proxy
 * from shared state and builds one callback object for each user action. It then hands both to the
 * Proxies composable. Because the state values are read inside this composable, a change to either
 * one recomposes the route. Add and edit go through navigation, and delete only records the chosen
 * proxy. Connect asks for notification permission before the presenter connects.
 */
package io.velleren.proxymanager

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import io.velleren.proxymanager.ui.component.page.Proxies
import io.velleren.proxymanager.ui.component.page.Proxy

internal class ProxyListRoute(
    private val proxies: MutableState<List<Proxy>>,
    private val connectedProxy: MutableState<Proxy?>,
    private val navController: NavHostController,
    private val proxyToDelete: MutableState<Proxy?>,
    private val activity: MainActivity,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val proxyList = proxies.value
        val connected = connectedProxy.value
        val onAddProxyClick = OpenProxyEditorAction(navController)
        val onNavigateToEditor = NavigateToProxyEditor(navController)
        // Remembered, so the same setter instance survives recompositions; the other callbacks are
        // rebuilt on each pass.
        val onDeleteProxyClick = remember { ProxyToDeleteSetter(proxyToDelete) }
        val onConnectProxy = RequestPermissionsThenConnect(activity, connectedProxy)
        val onDisconnectProxy = DisconnectProxy(activity, connectedProxy)

        Proxies(
            proxies = proxyList,
            connectedProxy = connected,
            onAddNew = onAddProxyClick,
            onEdit = onNavigateToEditor,
            onDelete = onDeleteProxyClick,
            onConnect = onConnectProxy,
            onDisconnect = onDisconnectProxy,
        )
    }
}
