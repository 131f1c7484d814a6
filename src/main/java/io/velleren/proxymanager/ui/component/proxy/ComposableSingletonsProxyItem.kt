/*
 * Holds reusable composable lambdas for the labels of the edit and delete menu items. Each label
 * is a full-width body2 text. Edit is coloured with the theme's named onInput colour, and delete
 * with the onError colour.
 */
package io.velleren.proxymanager.ui.component.proxy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import io.velleren.proxymanager.R
import io.velleren.proxymanager.ui.namedColors

internal object ComposableSingletonsProxyItem {
    /**
     * Stored as a val, so one lambda instance is created once and reused by every caller instead
     * of being rebuilt.
     */
    val editMenuItemText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.edit),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.body2.copy(
                color = MaterialTheme.namedColors.onInput,
            ),
        )
    }

    val deleteMenuItemText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.delete),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.body2.copy(
                color = MaterialTheme.colors.onError,
            ),
        )
    }
}
