/*
 * Navigates to the proxy editor with no proxy argument, which ProxyNavArgument permits because the
 * argument is nullable.
 */
package io.velleren.proxymanager

import androidx.navigation.NavHostController

internal class OpenProxyEditorAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("proxy-editor")
    }
}
