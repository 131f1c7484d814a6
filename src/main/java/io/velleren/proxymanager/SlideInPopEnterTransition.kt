/*
 * Pop-enter transition that slides the returning destination in from one screen width to the
 * right; because PopEnterWidthProvider returns a positive width, a 1080 px screen starts it at x =
 * 1080.
 */
package io.velleren.proxymanager

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.slideInHorizontally
import androidx.navigation.NavBackStackEntry

internal class SlideInPopEnterTransition(
    private val screenWidthPx: Int,
) : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
        slideInHorizontally(initialOffsetX = PopEnterWidthProvider(screenWidthPx))
}
