/*
 * Shows a confirmation sheet: a tinted backdrop filling the available space, with a card pinned to
 * its bottom edge. The card holds an icon, a title, body text and buttons. Tapping the backdrop
 * runs close, while the card absorbs its own taps. The optional action button runs its handler and
 * then close, so callers need not dismiss the popup themselves.
 */
package io.velleren.proxymanager.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.velleren.proxymanager.ui.avalon
import io.velleren.proxymanager.ui.component.button.DeleteButton
import io.velleren.proxymanager.ui.component.button.SecondaryButton
import io.velleren.proxymanager.ui.namedColors

/**
 * The modifier goes on the outer backdrop, not on the card, so any size or placement passed in
 * affects the whole overlay.
 */
@Composable
fun BottomPopup(
    modifier: Modifier = Modifier,
    icon: Painter,
    title: String,
    body: AnnotatedString,
    action: BottomPopupAction? = null,
    close: BottomPopupAction,
) {

    // Any tap that lands outside the card reaches this clickable and dismisses the popup.
    // BottomCenter alignment keeps the card at the bottom edge.
    Box(
        modifier
            .clickable { close.onAction() }
            .background(MaterialTheme.namedColors.bottomPopupBackground)
            .fillMaxSize(),
        Alignment.BottomCenter,
    ) {
        // Consumes clicks so taps on the card don't reach the dismissing background
        Card(
            Modifier.clickable {},
            RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp),
            MaterialTheme.namedColors.bottomPopupCard,
            elevation = 10.dp
        ) {
            Column(
                Modifier.padding(all = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val iconBackground = MaterialTheme.namedColors.bottomPopupIconBackground
                val iconColor = MaterialTheme.colors.error
                // The null content description makes the icon decorative. Because padding comes
                // before size, the circle is 30 + 2×16 = 62dp across.
                Icon(
                    icon,
                    null,
                    tint = iconColor,
                    modifier = Modifier.background(
                        iconBackground,
                        CircleShape
                    ).padding(16.dp).size(30.dp)
                )
                Text(
                    title,
                    Modifier.padding(top = 32.dp),
                    style = MaterialTheme.typography.h2.copy(color = MaterialTheme.colors.onSurface),
                    textAlign = TextAlign.Center,
                )
                // Spans inside the AnnotatedString can override the weight and font family set
                // here.
                Text(
                    body,
                    Modifier.padding(top = 16.dp, bottom = 16.dp),
                    color = MaterialTheme.colors.onSurface,
                    fontWeight = FontWeight.W400,
                    fontFamily = avalon,
                    textAlign = TextAlign.Center,
                )
                // With a null action, no destructive button is drawn and only the close button
                // remains.
                action?.let {
                    DeleteButton.Medium(
                        Modifier.padding(top = 16.dp).fillMaxWidth(),
                        it.text
                    ) {
                        // The action runs first and close runs after it, so the popup is dismissed
                        // once the action has run.
                        it.onAction()
                        close.onAction()
                    }
                }
                // This button passes close's handler straight through, so it only dismisses.
                SecondaryButton.Medium(
                    Modifier.padding(top = 16.dp).fillMaxWidth(),
                    close.text,
                    close.onAction
                )
            }
        }

    }
}
