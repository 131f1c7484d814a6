/*
 * Renders a filled primary-action button in three fixed sizes. Big, Medium and Small each pass
 * their own font size, corner radius and height to one private composable, which applies the
 * theme's named primary-button colors and the button typography. Callers supply only the text, a
 * click handler and, optionally, a modifier.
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

/**
 * Primary action button
 */
object PrimaryButton {

    @Composable
    private fun PrimaryButton(
        modifier: Modifier,
        onClick: () -> Unit,
        fontSize: TextUnit,
        cornerRadius: Dp,
        height: Dp,
        text: String
    ) {
        // Enabled is hard-coded to true, so none of these variants can be shown in a disabled
        // state.
        Button(
            onClick,
            modifier.height(height),
            enabled = true,
            shape = RoundedCornerShape(cornerRadius),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = MaterialTheme.namedColors.primaryButton,
                contentColor = MaterialTheme.namedColors.onPrimaryButton
            )
        ) {
            // The explicit fontSize takes precedence over the size in the button typography style.
            Text(
                text,
                textAlign = TextAlign.Center,
                fontSize = fontSize,
                style = MaterialTheme.typography.button
            )
        }
    }

    @Composable
    fun Big(modifier: Modifier = Modifier, text: String, onClick: () -> Unit) =
        PrimaryButton(modifier, onClick, 16.sp, 10.dp, 48.dp, text)

    /**
     * Medium and Small differ only in height: 39 dp versus 33 dp.
     */
    @Composable
    fun Medium(modifier: Modifier = Modifier, text: String, onClick: () -> Unit) =
        PrimaryButton(modifier, onClick, 14.sp, 5.dp, 39.dp, text)

    @Composable
    fun Small(modifier: Modifier = Modifier, text: String, onClick: () -> Unit) =
        PrimaryButton(modifier, onClick, 14.sp, 5.dp, 33.dp, text)
}
