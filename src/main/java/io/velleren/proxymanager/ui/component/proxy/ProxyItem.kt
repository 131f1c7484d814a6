/*
 * Draws one proxy as a card with its name, its address and a trailing control, and reports the
 * user's choices through a single onAction callback. ProxyItem derives three animated values from
 * isConnected: the card colour, the name offset and the dot opacity. All three use
 * ANIMATION_DURATION, so a change of connection state moves them together. ProxyItemActions
 * cross-fades the trailing control between a disconnect button when connected and ProxyItemMenu's
 * overflow icon otherwise. Only ProxyItemMenu keeps state of its own, whether its dropdown is
 * open; everything else follows the parameters.
 */
package io.velleren.proxymanager.ui.component.proxy

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.velleren.proxymanager.R
import io.velleren.proxymanager.compose.animation.Crossfade
import io.velleren.proxymanager.compose.animation.createAnimatedProperty
import io.velleren.proxymanager.ui.component.button.DisconnectButton
import io.velleren.proxymanager.ui.namedColors

/**
 * Duration in milliseconds shared by the three animated properties and by the crossfade in
 * ProxyItemActions, so the colour change, name slide, dot fade and action swap run in step.
 */
private const val ANIMATION_DURATION = 350

@Composable
fun ProxyItem(
    name: String,
    address: String,
    isVelleren: Boolean = false,
    isConnected: Boolean,
    onAction: (Action) -> Unit
) {
    // Animates between the two named card colours whenever isConnected flips; the negated flag is
    // passed, and .value below reads the colour for the current frame.
    val containerColor = createAnimatedProperty(
        !isConnected,
        MaterialTheme.namedColors.proxyCard,
        MaterialTheme.namedColors.proxyCardSelected,
        ANIMATION_DURATION
    )

    // Start padding for the name row in pixels rather than dp, because it is converted with
    // LocalDensity below. For example, 40f becomes 20.dp at density 2.0 and 40.dp at density 1.0.
    // The gap it opens is where the indicator dot shows.
    val nameOffset = createAnimatedProperty(
        !isConnected,
        0f,
        40f,
        ANIMATION_DURATION
    )

    // Opacity of the active-proxy dot, between 0 and 1, so the dot fades in step with the name's
    // slide.
    val indicatorAlpha = createAnimatedProperty(
        !isConnected,
        0f,
        1f,
        ANIMATION_DURATION
    )

    val shape = RoundedCornerShape(5.dp)

    // This modifier draws the shadow, so the Card's own elevation is set to 0.dp to avoid a second
    // one. The shadow's shape has the same 5.dp corners as the card.
    val modifier = Modifier
        .defaultMinSize(minHeight = 75.dp)
        .shadow(
            elevation = 15.dp,
            shape = RoundedCornerShape(5.dp),
        )
        .clip(shape)

    // Clicking is disabled while connected, so CLICK is sent only for a proxy that is not
    // connected. A connected card reacts only through its disconnect button.
    Card(
        modifier = modifier
            .clickable(
                enabled = !isConnected,
                onClick = {
                    onAction(Action.CLICK)
                }
            ),
        backgroundColor = containerColor.value,
        shape = shape,
        elevation = 0.dp,
    ) {
        Row(
            modifier = Modifier.padding(end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the text all the width the actions leave over, so a long name or
            // address is cut off with an ellipsis instead of pushing the actions off the card.
            Column(
                modifier = Modifier
                    .padding(start = 16.dp)
                    .weight(1f)
                    .align(Alignment.CenterVertically),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Stacks the dot and the name row at the same start edge; the dot is only seen in
                // the gap that nameOffset opens before the name.
                Box(
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .alpha(indicatorAlpha.value)
                            .background(
                                color = MaterialTheme.namedColors.activeProxyIndicator,
                                shape = CircleShape,
                            )
                            .padding(start = 6.dp)
                    )

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .padding(start = with(LocalDensity.current) { nameOffset.value.toDp() })
                    ) {
                        // softWrap = false with maxLines = 1 keeps the name on one line, ending in
                        // an ellipsis when it is too wide.
                        Text(
                            text = name,
                            color = MaterialTheme.colors.onSurface,
                            style = MaterialTheme.typography.subtitle1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            textAlign = TextAlign.Center,
                            maxLines = 1
                        )

                        // The badge appears only when isVelleren is true. padding(1.dp) comes
                        // before size(16.dp), so the outer box is 18dp and its background shows as
                        // a 1dp rim around the 16dp image, clipped to 4dp corners.
                        if (isVelleren) {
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
                    }
                }

                // The address is held to one unwrapped line and ends in an ellipsis when it
                // overflows.
                Text(
                    text = address,
                    color = MaterialTheme.colors.onSurface,
                    style = MaterialTheme.typography.body2,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }

            // Receives the same onAction, so DISCONNECT, EDIT and DELETE reach the caller through
            // the same callback as CLICK.
            ProxyItemActions(
                modifier = Modifier.align(Alignment.CenterVertically),
                isConnected = isConnected,
                onAction = onAction
            )
        }
    }
}

@Composable
private fun ProxyItemActions(
    modifier: Modifier = Modifier,
    isConnected: Boolean,
    onAction: (Action) -> Unit
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Crossfade is keyed on isConnected and fades between the two controls over
        // ANIMATION_DURATION. Both are aligned to the end edge, so the swap does not shift
        // sideways.
        Crossfade(
            targetState = isConnected,
            modifier = modifier,
            alignment = Alignment.CenterEnd,
            animationSpec = tween(ANIMATION_DURATION),
        ) {
            // it is the state being drawn: true shows the disconnect button, which sends
            // DISCONNECT; false shows the overflow menu.
            if (it) {
                DisconnectButton.Small(
                    text = stringResource(R.string.disconnect),
                    onClick = {
                        onAction(Action.DISCONNECT)
                    },
                )
            } else {
                ProxyItemMenu(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    onAction = onAction
                )
            }
        }
    }
}

@Composable
private fun ProxyItemMenu(
    modifier: Modifier = Modifier,
    onAction: (Action) -> Unit
) {
    // remember keeps the open flag across recompositions of this item; the menu starts closed.
    var menuShown by remember { mutableStateOf(false) }

    // clip comes before clickable so the ripple stays circular. padding(16.dp) comes before
    // size(20.dp), giving a 52dp touch area around a 20dp icon.
    Icon(
        painter = painterResource(R.drawable.ic_dots),
        contentDescription = stringResource(R.string.more),
        modifier = modifier
            .clip(CircleShape)
            .clickable(
                onClick = {
                    menuShown = true
                }
            )
            .padding(16.dp)
            .size(20.dp),
        tint = MaterialTheme.namedColors.icon,
    )

    // The menu opens only from the icon's click. It closes through onDismissRequest when the user
    // taps outside it or goes back.
    DropdownMenu(
        expanded = menuShown,
        onDismissRequest = {
            menuShown = false
        },
        modifier = Modifier
            .background(
                color = MaterialTheme.namedColors.input,
                shape = RoundedCornerShape(5.dp),
            )
            .defaultMinSize(minWidth = 128.dp),
    ) {
        // Each item closes the menu before passing on its action, so the dropdown is hidden
        // whatever the callback does next.
        DropdownMenuItem(
            onClick = {
                menuShown = false
                onAction(Action.EDIT)
            },
            modifier = Modifier.height(32.dp)
        ) {
            Text(
                text = stringResource(R.string.edit),
                style = MaterialTheme.typography.body2
            )
        }

        // Same pattern as EDIT: the menu is closed first, then DELETE is sent.
        DropdownMenuItem(
            onClick = {
                menuShown = false
                onAction(Action.DELETE)
            },
            modifier = Modifier.height(32.dp)
        ) {
            Text(
                text = stringResource(R.string.delete),
                style = MaterialTheme.typography.body2
            )
        }
    }
}
