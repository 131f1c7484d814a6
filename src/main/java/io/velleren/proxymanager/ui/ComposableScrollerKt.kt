@file:JvmName("ComposableScrollerKt")

package io.velleren.proxymanager.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent

/**
 * Keeps the given info current on every layout pass; the y is relative to the parent, so it
 * matches the scroll offset only when that parent is the scrolled content.
 */
fun Modifier.trackScrollable(scrollToInfo: ComposableScroller.ScrollToInfo) = this
    .onGloballyPositioned { coordinates -> scrollToInfo.rootY = coordinates.positionInParent().y }
    .onSizeChanged { size -> scrollToInfo.height = size.height }
