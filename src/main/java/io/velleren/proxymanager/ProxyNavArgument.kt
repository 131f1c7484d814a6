/*
 * Configures the proxy navigation argument to use ProxyNavType and to accept null, so the editor
 * can open without a proxy.
 */
package io.velleren.proxymanager

import androidx.navigation.NavArgumentBuilder

import io.velleren.proxymanager.ui.component.page.ProxyNavType

internal object ProxyNavArgument : (NavArgumentBuilder) -> Unit {
    override fun invoke(builder: NavArgumentBuilder) {
        builder.type = ProxyNavType.instance
        builder.nullable = true
    }
}
