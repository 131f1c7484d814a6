/*
 * Builds the delete-confirmation bottom popup as a composable function object that takes an
 * AnimatedVisibilityScope. The body reads the proxy held in proxyToDelete. The delete button
 * passes that state, the activity, the navigation controller, the proxy list state and the toast
 * state to DeleteProxyAction. The cancel button passes proxyToDelete to ClearProxyToDelete.
 */
package io.velleren.proxymanager

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.navigation.NavHostController
import io.velleren.proxymanager.R
import io.velleren.proxymanager.ui.component.BottomPopup
import io.velleren.proxymanager.ui.component.BottomPopupAction
import io.velleren.proxymanager.ui.component.page.Proxy

class DeleteProxyDialogContent(
    private val proxyToDelete: MutableState<Proxy?>,
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val proxies: MutableState<List<Proxy>>,
    private val toastMessage: MutableState<String?>
) : @Composable (AnimatedVisibilityScope) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Only the cancel action is wrapped in remember, so one instance is kept across
        // recompositions. DeleteProxyAction is built anew on every recomposition from the same
        // state holders.
        BottomPopup(
            modifier = Modifier.fillMaxSize(),
            icon = painterResource(id = R.drawable.ic_delete),
            title = stringResource(id = R.string.delete_proxy_card_title),
            body = buildAnnotatedString {
                // The body text carries a "%s" placeholder where the proxy name is shown in bold
                val segments = stringResource(R.string.delete_proxy_body).split("%s")
                // The resource must contain %s so that split yields a second segment for
                // segments[1]; this is the text before the placeholder.
                append(segments[0])
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    // When no proxy is selected, the bold span is empty and the two plain segments
                    // are joined directly.
                    append(proxyToDelete.value?.name ?: "")
                }
                // Text after the placeholder; any text after a second %s would be a third segment
                // and is not shown.
                append(segments[1])
            },
            action = BottomPopupAction(
                text = stringResource(R.string.delete),
                onAction = DeleteProxyAction(
                    proxyToDelete, activity, navController, proxies, toastMessage
                )
            ),
            close = BottomPopupAction(
                text = stringResource(R.string.cancel),
                onAction = remember { ClearProxyToDelete(proxyToDelete) }
            )
        )
    }
}
