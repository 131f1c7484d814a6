/*
 * Confirms a pending deletion. The presenter deletes the proxy in proxyToDelete, and its callback
 * stores the returned list, resets navigation and shows a toast naming that proxy.
 */
package io.velleren.proxymanager

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import io.velleren.proxymanager.ui.component.page.Proxy

internal class DeleteProxyAction(
    private val proxyToDelete: MutableState<Proxy?>,
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val proxies: MutableState<List<Proxy>>,
    private val toastMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        proxyToDelete.value?.let { proxy ->
            activity.presenter.deleteProxy(proxy) { updatedProxies ->
                proxies.value = updatedProxies
                // popUpTo(0) empties the back stack, so back cannot return to the deleted proxy's
                // screen.
                navController.navigate(activity.presenter.startDestination) { popUpTo(0) }
                toastMessage.value = activity.getString(
                    R.string.deleted_proxy,
                    proxy.name
                )
            }
        }
        // Cleared as soon as the request is made, not in the callback, so nothing is pending any
        // more; the callback uses its own captured proxy.
        proxyToDelete.value = null
    }
}
