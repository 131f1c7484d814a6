/*
 * Shows the placeholder screen for when no proxies exist. A faded stack of rounded blocks sits
 * behind a centred header, a description and a large button that calls onAddProxy. A promo line
 * and a logo at the bottom both call onTryProduct. The caller owns both callbacks, and the only
 * state kept here is the remembered interaction sources behind the two tap targets.
 */
package io.velleren.proxymanager.ui.component.page

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.velleren.proxymanager.Analytics
import io.velleren.proxymanager.R
import io.velleren.proxymanager.ui.namedColors
import io.velleren.proxymanager.ui.component.BackgroundVerticalGradient
import io.velleren.proxymanager.ui.component.button.PrimaryButton

@Composable
internal fun EmptyProxyList(onAddProxy: () -> Unit, onTryProduct: () -> Unit) {
    // The screen view is recorded when the content first appears; Analytics keeps recomposition
    // from recording it again.
    Analytics.trackScreenView("No Proxies")

    // Box draws its children in declaration order, so the backdrop goes first to sit beneath the
    // text and button.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        BackgroundBlock(Modifier.padding(start = 32.dp, top = 84.dp, end = 32.dp, bottom = 0.dp))

        // The 40dp bottom padding makes the centred column 40dp taller, which lifts its visible
        // content 20dp above the true centre.
        Column(modifier = Modifier.align(Alignment.Center).padding(bottom = 40.dp)) {
            Text(
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 0.dp),
                color = MaterialTheme.colors.onSurface,
                text = stringResource(R.string.create_first_proxy_header),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.h1,
            )

            Text(
                modifier = Modifier.padding(start = 32.dp, top = 25.dp, end = 32.dp, bottom = 0.dp),
                color = MaterialTheme.colors.onSurface,
                text = stringResource(R.string.create_first_proxy_description),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.body1,
            )

            PrimaryButton.Big(
                Modifier
                    .padding(start = 38.dp, top = 36.dp, end = 38.dp, bottom = 0.dp)
                    .fillMaxWidth(),
                stringResource(R.string.create_first_proxy_action),
                onAddProxy,
            )
        }

        // The promo and logo share BottomCenter alignment and are told apart only by padding: the
        // promo is raised 94dp and the logo 36dp, so the logo sits below the promo.
        PromoSection(Modifier.padding(bottom = 94.dp).align(Alignment.BottomCenter), onTryProduct)

        // The clickable comes before the padding, so the 36dp strip under the image also responds
        // to taps. A null indication means no ripple, and remember keeps one interaction source
        // across recompositions.
        Logo(
            Modifier
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onTryProduct,
                )
                .padding(bottom = 36.dp)
                .align(Alignment.BottomCenter),
        )
    }
}

@Composable
private fun BackgroundBlock(modifier: Modifier = Modifier) {
    // The Box takes the column's height: three 93dp blocks plus two 12dp gaps make 303dp. The
    // 274dp gradient is pinned to the bottom, so it covers from 29dp down to 303dp and fades the
    // lower blocks.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.align(Alignment.TopCenter),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // 0..2 is inclusive, so exactly three blocks are drawn.
            for (i in 0..2) RoundedBackgroundBlock()
        }

        BackgroundVerticalGradient(Modifier.height(274.dp).fillMaxWidth().align(Alignment.BottomCenter))
    }
}

@Composable
private fun RoundedBackgroundBlock() {
    // Each block fills the parent's width at a fixed 93dp height, with 15dp rounded corners in the
    // theme's named colour.
    Box(
        Modifier
            .height(93.dp)
            .fillMaxWidth()
            .background(MaterialTheme.namedColors.emptyProxyListBlock, RoundedCornerShape(15.dp)),
    )
}

@Composable
private fun Logo(modifier: Modifier = Modifier) {
    // A null contentDescription leaves the logo unlabelled for accessibility services. The height
    // is fixed at 22dp.
    Image(
        painter = painterResource(R.drawable.logo_horizontal),
        contentDescription = null,
        modifier = modifier.height(22.dp).wrapContentWidth(),
    )
}

@Composable
private fun PromoSection(modifier: Modifier = Modifier, onTryProduct: () -> Unit) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Divider(
            color = MaterialTheme.namedColors.divider,
            modifier = Modifier.padding(horizontal = 48.dp, vertical = 0.dp),
            thickness = 1.dp,
        )

        // As with the logo, clickable is outside the padding and fillMaxWidth, so the full-width
        // row, including its 20dp top gap, is tappable.
        Text(
            modifier = Modifier
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onTryProduct,
                )
                .padding(start = 32.dp, top = 20.dp, end = 32.dp, bottom = 0.dp)
                .fillMaxWidth(),
            color = MaterialTheme.colors.onSurface,
            // Plain lead-in, then the highlighted product name, then the bold call to action
            text = buildAnnotatedString {
                // The array must hold at least three entries; indices 0 to 2 are read with no
                // bounds check.
                val strings = stringArrayResource(R.array.create_first_proxy_try_product)

                append(strings[0])
                pushStyle(SpanStyle(color = MaterialTheme.namedColors.promoText, fontWeight = FontWeight.Bold))
                append(strings[1])
                // Popping here stops the promo colour from carrying over into the call to action
                // that follows.
                pop()

                // This style is never popped, so it runs to the end of the built text, which is
                // also where the last segment ends.
                pushStyle(SpanStyle(color = MaterialTheme.colors.onSurface, fontWeight = FontWeight.Bold))
                append(strings[2])
            },
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.body1,
        )
    }
}
