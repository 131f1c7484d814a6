/*
 * Draws a full-width card for the current connection: its name, centred, with an optional badge,
 * and below it a row of action buttons. The caller supplies the colour, the name and the
 * callbacks, and the composable keeps no state of its own. Whether onRefresh is passed decides the
 * button row. With it, refresh and disconnect share the row. Without it, disconnect fills the row
 * alone.
 */
package io.velleren.proxymanager.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.velleren.proxymanager.R
import io.velleren.proxymanager.ui.namedColors
import io.velleren.proxymanager.ui.component.button.DisconnectButton
import io.velleren.proxymanager.ui.component.button.SecondaryButton

@Composable
fun ConnectionInfo(
    modifier: Modifier = Modifier,
    name: String,
    isVelleren: Boolean,
    color: Color,
    onRefresh: (() -> Unit)? = null,
    onDisconnect: () -> Unit,
) {
    // The rectangle shape and fillMaxWidth let the card run edge to edge with square corners,
    // whatever modifier the caller passes.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RectangleShape,
        backgroundColor = color,
        elevation = 20.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Aligning this row to CenterHorizontally overrides the column's Start alignment for
            // this row only, so the name and badge sit centred.
            Row(
                modifier = Modifier
                    .padding(top = 16.dp)
                    .align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The text colour is always taken from the theme's onSurface, not from the card
                // colour passed in.
                Text(
                    text = name,
                    style = MaterialTheme.typography.h2.copy(color = MaterialTheme.colors.onSurface),
                    textAlign = TextAlign.Center
                )
                // The badge shows only for Velleren connections; it is decorative, so it has no
                // content description.
                if (isVelleren)
                    // The modifier order matters. clip comes first, so both the background and the
                    // icon get rounded corners. Then padding(1.dp) after background leaves a 1dp
                    // ring of the outline colour around the 16dp icon, making the badge 18dp
                    // across.
                    Image(
                        painter = painterResource(R.drawable.ic_oxy_with_background_rounded),
                        contentDescription = null,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(MaterialTheme.namedColors.oxyIconOutline)
                            .padding(1.dp)
                            .size(16.dp)
                    )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 32.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Inside this branch onRefresh is smart-cast to non-null, so it can be passed
                // straight to onClick.
                if (onRefresh != null) {
                    // weight(1f) gives refresh all the row width left after the disconnect button
                    // and the 16dp gap.
                    SecondaryButton.Medium(
                        modifier = Modifier.weight(1f),
                        text = stringResource(R.string.refresh_session),
                        onClick = onRefresh
                    )

                    // With no weight, disconnect takes only the width its content needs.
                    DisconnectButton.Medium(
                        text = stringResource(R.string.disconnect),
                        onClick = onDisconnect
                    )
                } else {
                    // As the only button, disconnect uses weight(1f) to span the whole row.
                    DisconnectButton.Medium(
                        modifier = Modifier.weight(1f),
                        text = stringResource(R.string.disconnect),
                        onClick = onDisconnect
                    )
                }
            }
        }
    }
}
