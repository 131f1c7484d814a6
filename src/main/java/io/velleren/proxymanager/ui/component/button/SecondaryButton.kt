/*
 * Draws an outlined button in three size presets; each public function passes a font size, corner
 * radius and height to one private composable, which takes its colors from the theme.
 */
package io.velleren.proxymanager.ui.component.button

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

object SecondaryButton {
    /**
     * Private, so callers can only pick one of the three presets, not arbitrary dimensions.
     */
    @Composable
    private fun SecondaryButton(modifier: Modifier, onClick: () -> Unit, fontSize: TextUnit, cornerRadius: Dp, height: Dp, text: String) {
        val stroke = BorderStroke(1.dp, MaterialTheme.namedColors.secondaryButton)
        // With a transparent background, only the 1 dp border and the text color set the button
        // apart from what lies behind it.
        val color = ButtonDefaults.outlinedButtonColors(backgroundColor = Color.Transparent, contentColor = MaterialTheme.namedColors.onSecondaryButton)
        val shape = RoundedCornerShape(cornerRadius)
        // Height is appended after the caller's modifier, so the caller's width, padding and other
        // settings are kept.
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.height(height),
            border = stroke,
            colors = color,
            shape = shape
        ) {
            Text(
                text = text,
                fontSize = fontSize,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.button
            )
        }
    }

    /**
     * Largest preset: 16 sp text, 10 dp corners, 48 dp tall.
     */
    @Composable
    fun Big(modifier: Modifier = Modifier, text: String, onClick: () -> Unit) {
        SecondaryButton(modifier, onClick, 16.sp, 10.dp, 48.dp, text)
    }

    /**
     * Medium and Small share 14 sp text and 5 dp corners and differ only in height, 39 dp versus
     * 33 dp.
     */
    @Composable
    fun Medium(modifier: Modifier = Modifier, text: String, onClick: () -> Unit) {
        SecondaryButton(modifier, onClick, 14.sp, 5.dp, 39.dp, text)
    }

    @Composable
    fun Small(modifier: Modifier = Modifier, text: String, onClick: () -> Unit) {
        SecondaryButton(modifier, onClick, 14.sp, 5.dp, 33.dp, text)
    }
}
