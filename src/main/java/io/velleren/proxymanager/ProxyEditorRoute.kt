/*
 * Navigation destination body that shows the proxy editor, giving it the proxy from the entry's
 * arguments and the live keyboard visibility. Saving goes through the presenter, whose callback
 * replaces the shared proxy list, resets navigation to the start destination and sets a toast
 * message. Cancelling just pops the back stack. The rendering is wrapped in trace start and end
 * events when a trace is running.
 */
package io.velleren.proxymanager

import android.os.Build
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.velleren.proxymanager.ui.component.page.Proxy
import io.velleren.proxymanager.ui.component.page.ProxyEditor

internal class ProxyEditorRoute(
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val proxies: MutableState<List<Proxy>>,
    private val toastMessage: MutableState<String?>
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Navigation destination body for the proxy editor; entry supplies the optional "proxy"
     * argument, composer and changed are the composer and its change flags.
     */
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        // Trace markers are emitted only while a trace is running, and the start here pairs with
        // the end below.
        if (isTraceInProgress()) {
            traceEventStart(
                261349968,
                changed,
                -1,
                "io.velleren.proxymanager.MainActivity.Content.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:152)"
            )
        }
        // isImeVisible starts from the tracker's current value. A listener then keeps it in step,
        // and DisposableEffect(Unit) registers that listener once and removes it on dispose, so
        // the tracker keeps no listener for content that has left the composition.
        val content: @Composable () -> Unit = {
            val isImeVisible = remember { mutableStateOf(ImeVisibilityTracker.isVisible()) }

            DisposableEffect(Unit) {
                val listener = { visible: Boolean -> isImeVisible.value = visible }
                ImeVisibilityTracker.addListener(listener)
                onDispose { ImeVisibilityTracker.removeListener(listener) }
            }
            val proxyToEdit: Proxy? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33 and later use the typed getParcelable, and older versions use the
                    // deprecated untyped form. A missing bundle or "proxy" key gives null, which
                    // is passed to the editor as is.
                    entry.arguments?.getParcelable("proxy", Proxy::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    entry.arguments?.getParcelable("proxy")
                }

            ProxyEditor(
                proxy = proxyToEdit,
                isImeVisible = isImeVisible.value,
                onProxy = { proxy ->
                    activity.presenter.saveProxy(proxy) { updatedProxies ->
                        proxies.value = updatedProxies
                        // popUpTo(0) empties the back stack, so back does not reopen the editor
                        // after a save.
                        navController.navigate(activity.presenter.startDestination) { popUpTo(0) }
                        // The id of the proxy the editor returned picks the message: null gives
                        // the created text, and any other value gives the modified text.
                        toastMessage.value = if (proxy.id == null) {
                            activity.getString(R.string.created_proxy, proxy.name)
                        } else {
                            activity.getString(R.string.modified_proxy, proxy.name)
                        }
                    }
                },
                onCancel = { navController.popBackStack() }
            )
        }
        // A composable lambda is compiled to a (Composer, Int) function, so it runs on the composer passed in here
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit)(composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
