/*
 * Enter transition that slides the new destination in horizontally from an offset of one screen
 * width; with 1080 px it starts at x = 1080, fully past the right edge.
 */
package io.velleren.proxymanager

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.slideInHorizontally
import androidx.navigation.NavBackStackEntry

internal class SlideInEnterTransition(
    private val screenWidthPx: Int,
) : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
        slideInHorizontally(initialOffsetX = EnterWidthProvider(screenWidthPx))
}
