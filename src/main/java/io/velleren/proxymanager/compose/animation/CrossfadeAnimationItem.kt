/*
 * Crossfades between pieces of content keyed by state. A transition tracks the old and new state,
 * each state's content is wrapped with its own animated alpha, and the wrappers are stacked in one
 * Box.
 */
package io.velleren.proxymanager.compose.animation

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

private data class CrossfadeAnimationItem<T>(
  val key: T,
  val content: @Composable () -> Unit,
)

/**
 * Fades from the content of the previous state to that of [targetState]; while the fade runs both
 * are drawn, one over the other, placed by [alignment].
 */
@Composable
fun <T> Crossfade(
  targetState: T,
  modifier: Modifier = Modifier,
  alignment: Alignment = Alignment.TopStart,
  animationSpec: FiniteAnimationSpec<Float> = tween(),
  content: @Composable BoxScope.(T) -> Unit,
) {
  val transition = updateTransition(targetState, label = "Crossfade")
  /**
   * Settled, both states match and one item remains; going from A to B gives [A, B], so B is drawn
   * on top until currentState becomes B.
   */
  val items = listOf(transition.currentState, transition.targetState).distinct().map { state ->
    CrossfadeAnimationItem(state) {
      // Each item aims for alpha 1 only when the transition's target equals its own state, so A
      // fades 1→0 while B fades 0→1.
      val alpha by transition.animateFloat({ animationSpec }, label = "Crossfade alpha") {
        if (it == state) 1f else 0f
      }
      Box(Modifier.alpha(alpha), contentAlignment = alignment) { content(state) }
    }
  }
  Box(modifier, contentAlignment = alignment) {
    // Keying by state keeps each content's composition and alpha when the list shrinks or
    // reorders.
    items.forEach { item -> key(item.key) { item.content() } }
  }
}
