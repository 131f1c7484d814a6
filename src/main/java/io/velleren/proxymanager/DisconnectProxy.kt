/*
 * Disconnects through the presenter only when the given proxy equals the one recorded as
 * connected; the callback passed along then clears that record.
 */
package io.velleren.proxymanager

import androidx.compose.runtime.MutableState

import io.velleren.proxymanager.ui.component.page.Proxy

internal class DisconnectProxy(
    private val activity: MainActivity,
    private val connectedProxy: MutableState<Proxy?>,
) : (Proxy) -> Unit {
    override fun invoke(proxy: Proxy) {
        // A request for any other proxy does nothing, so the presenter is never asked to
        // disconnect a proxy it is not connected to.
        if (connectedProxy.value == proxy) {
            activity.presenter.disconnect(ClearConnectedProxyOnDisconnect(connectedProxy))
        }
    }
}
