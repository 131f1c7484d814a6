/*
 * Exit transition that slides the departing destination out to a horizontal offset of one screen
 * width, which is to the right for a positive width: a 720 px screen ends it at x = 720.
 */
package io.velleren.proxymanager

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.slideOutHorizontally
import androidx.navigation.NavBackStackEntry

internal class SlideOutExitTransition(
    private val screenWidthPx: Int,
) : (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
        slideOutHorizontally(targetOffsetX = ExitWidthProvider(screenWidthPx))
}
