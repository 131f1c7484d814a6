/*
 * Connect handler that asks the activity for push-notification permission and hands that request a
 * ConnectProxyAction for the proxy, so the connection starts through it rather than directly.
 */
package io.velleren.proxymanager

import androidx.compose.runtime.MutableState

import io.velleren.proxymanager.ui.component.page.Proxy

internal class RequestPermissionsThenConnect(
    private val activity: MainActivity,
    private val connectedProxy: MutableState<Proxy?>,
) : (Proxy) -> Unit {
    override fun invoke(proxy: Proxy) {
        activity.requestPushNotificationPermissions(ConnectProxyAction(activity, proxy, connectedProxy))
    }
}
