package io.velleren.proxymanager

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.slideOutHorizontally
import androidx.navigation.NavBackStackEntry

/**
 * Exit slide for a navigation transition; the horizontal target offset comes from PopExitWidthProvider
 * built with the screen width in pixels.
 */
internal class SlideOutTransition(private val screenWidthPx: Int) :
    (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
        slideOutHorizontally(
            targetOffsetX = PopExitWidthProvider(screenWidthPx)
        )
}
