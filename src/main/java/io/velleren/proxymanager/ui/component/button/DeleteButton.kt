/*
 * Offers three fixed-size variants of a delete-styled Material button, each forwarding to one
 * private composable with its own font size, corner radius and height. The private function reads
 * the delete colours from the theme's namedColors and applies the chosen height to the caller's
 * modifier, so callers supply only text, a click handler and an optional modifier.
 */
package io.velleren.proxymanager.ui.component.button

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.velleren.proxymanager.ui.namedColors

object DeleteButton {
    @Composable
    fun Big(modifier: Modifier = Modifier, text: String, onClick: () -> Unit) {
        DeleteButton(
            modifier = modifier,
            onClick = onClick,
            fontSize = 16.sp,
            cornerRadius = 10.dp,
            height = 48.dp,
            text = text,
        )
    }

    @Composable
    fun Medium(modifier: Modifier = Modifier, text: String, onClick: () -> Unit) {
        DeleteButton(
            modifier = modifier,
            onClick = onClick,
            fontSize = 14.sp,
            cornerRadius = 5.dp,
            height = 39.dp,
            text = text,
        )
    }

    /**
     * Small differs from Medium only in height, 33 dp against 39 dp; font size and corner radius
     * match.
     */
    @Composable
    fun Small(modifier: Modifier = Modifier, text: String, onClick: () -> Unit) {
        DeleteButton(
            modifier = modifier,
            onClick = onClick,
            fontSize = 14.sp,
            cornerRadius = 5.dp,
            height = 33.dp,
            text = text,
        )
    }

    @Composable
    private fun DeleteButton(
        modifier: Modifier,
        onClick: () -> Unit,
        fontSize: TextUnit,
        cornerRadius: Dp,
        height: Dp,
        text: String,
    ) {
        // Background and content colours come from the current MaterialTheme's namedColors, so the
        // button follows whatever theme encloses it.
        val onDeleteButton = MaterialTheme.namedColors.onDeleteButton
        val colors =
            ButtonDefaults.buttonColors(
                backgroundColor = MaterialTheme.namedColors.deleteButton,
                contentColor = onDeleteButton,
            )
        val shape = RoundedCornerShape(cornerRadius)

        // The height is appended to the caller's modifier rather than replacing it, so the
        // caller's other modifiers such as padding or width still apply.
        Button(
            onClick = onClick,
            modifier = modifier.height(height),
            shape = shape,
            colors = colors,
        ) {
            // The explicit fontSize takes precedence over the size in typography.button, while the
            // rest of that style still applies.
            Text(
                text = text,
                fontSize = fontSize,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.button,
            )
        }
    }
}
