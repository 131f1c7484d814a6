/*
 * Offers three fixed-size outlined buttons (Big, Medium and Small) that all hand their caller's
 * modifier, text and click handler to one private composable. Each size sets only the font size,
 * corner radius and height, so all three share the same theme colors, border and text style.
 */
package io.velleren.proxymanager.ui.component.button

import android.annotation.SuppressLint
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.velleren.proxymanager.ui.namedColors

object DisconnectButton {

    @[Composable SuppressLint("ComposableNaming")]
    /**
     * Shared by all three variants. Colors, border width and text style come from the theme here
     * rather than from the callers.
     */
    private fun DisconnectButton(
        modifier: Modifier,
        onClick: () -> Unit,
        fontSize: TextUnit,
        cornerRadius: Dp,
        height: Dp,
        text: String,
    ) {
        // The transparent background leaves only the 1 dp border and the text to carry the theme
        // colors. The height is appended after the caller's modifier.
        OutlinedButton(
            onClick = onClick,
            modifier = modifier
                .height(height),
            shape = RoundedCornerShape(cornerRadius),
            border = BorderStroke(1.dp, MaterialTheme.namedColors.disconnectButton),
            colors = ButtonDefaults.outlinedButtonColors(
                backgroundColor = Color.Transparent,
                contentColor = MaterialTheme.namedColors.onDisconnectButton
            )
        ) {
            // The explicit fontSize replaces the size from the button typography style, while the
            // style's other attributes still apply.
            Text(
                text = text,
                fontSize = fontSize,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.button
            )
        }
    }

    @[Composable SuppressLint("ComposableNaming")]
    /**
     * Largest variant: 48 dp tall, with 16 sp text and 10 dp corners.
     */
    fun Big(modifier: Modifier = Modifier, text: String, onClick: () -> Unit) {
        DisconnectButton(
            modifier = modifier,
            onClick = onClick,
            fontSize = 16.sp,
            cornerRadius = 10.dp,
            height = 48.dp,
            text = text,
        )
    }

    @[Composable SuppressLint("ComposableNaming")]
    /**
     * Shares Small's 14 sp text and 5 dp corners and differs only in its 39 dp height.
     */
    fun Medium(modifier: Modifier = Modifier, text: String, onClick: () -> Unit) {
        DisconnectButton(
            modifier = modifier,
            onClick = onClick,
            fontSize = 14.sp,
            cornerRadius = 5.dp,
            height = 39.dp,
            text = text,
        )
    }

    @[Composable SuppressLint("ComposableNaming")]
    /**
     * Shortest variant, at 33 dp tall.
     */
    fun Small(modifier: Modifier = Modifier, text: String, onClick: () -> Unit) {
        DisconnectButton(
            modifier = modifier,
            onClick = onClick,
            fontSize = 14.sp,
            cornerRadius = 5.dp,
            height = 33.dp,
            text = text,
        )
    }
}
