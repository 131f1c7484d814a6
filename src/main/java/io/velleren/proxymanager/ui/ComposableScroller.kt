/*
 * Scrolls a ScrollState to just below a tracked composable after a 150 ms delay, either instantly
 * or animated. The trackScrollable modifier writes the composable's y position within its parent
 * and its height into a shared mutable ScrollToInfo, which the scroller reads when its coroutine
 * runs. Each new request cancels any pending one, so only the latest takes effect.
 */
package io.velleren.proxymanager.ui

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ComposableScroller(
    val scrollState: ScrollState = ScrollState(initial = 0),
    private val scope: CoroutineScope,
) {
    /**
     * Holds the pending scroll coroutine so the next request can cancel it.
     */
    private var job: Job? = null

    fun scrollTo(target: ComposableScroller.ScrollToInfo, offset: Int = 0) {
        job?.cancel()
        job = scope.launch {
            delay(150L)
            val position = calculatePosition(target) + offset
            scrollState.scrollTo(position)
        }
    }

    fun animateScrollTo(
        target: ComposableScroller.ScrollToInfo,
        offset: Int = 0,
        animationSpec: AnimationSpec<Float> = spring(stiffness = 200f),
    ) {
        job?.cancel()
        job = scope.launch {
            delay(150L)
            val position = calculatePosition(target) + offset
            scrollState.animateScrollTo(position, animationSpec = animationSpec)
        }
    }

    private fun calculatePosition(target: ComposableScroller.ScrollToInfo): Int {
        // Targets the bottom edge: rootY 120.7 with height 40 gives 160.7, which toInt truncates
        // to 160.
        val y = target.rootY + target.height
        return y.toInt()
    }

    data class ScrollToInfo(
        var rootY: Float = 0f,
        var height: Int = 0,
    )
}

fun Modifier.trackScrollable(scrollToInfo: ComposableScroller.ScrollToInfo) = this
    .onGloballyPositioned { coordinates -> scrollToInfo.rootY = coordinates.positionInParent().y }
    .onSizeChanged { size -> scrollToInfo.height = size.height }
