/*
 * Opens the editor for an existing proxy by putting the proxy's string form into the route's proxy
 * query argument.
 */
package io.velleren.proxymanager

import androidx.navigation.NavHostController

import io.velleren.proxymanager.ui.component.page.Proxy

internal class NavigateToProxyEditor(
    private val navController: NavHostController,
) : (Proxy) -> Unit {
    override fun invoke(proxy: Proxy) {
        navController.navigate("proxy-editor?proxy=$proxy")
    }
}
