/*
 * Starts a connection through the activity's presenter and wires three callbacks to one shared
 * state: a successful connect stores this proxy, while a failure or a later disconnect sets it
 * back to null.
 */
package io.velleren.proxymanager

import androidx.compose.runtime.MutableState

import io.velleren.proxymanager.ui.component.page.Proxy

internal class ConnectProxyAction(
    private val activity: MainActivity,
    private val proxy: Proxy,
    private val connectedProxy: MutableState<Proxy?>,
) : () -> Unit {
    override fun invoke() {
        activity.presenter.connect(
            activity = activity,
            proxy = proxy,
            onConnect = SetConnectedProxyOnConnect(proxy, connectedProxy),
            onFail = ClearConnectedProxyOnError(connectedProxy),
            onDisconnect = ClearConnectedProxyOnFailure(connectedProxy),
        )
    }
}
