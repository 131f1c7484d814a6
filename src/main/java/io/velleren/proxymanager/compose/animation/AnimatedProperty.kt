/*
 * Moves a Color or Float between two values chosen by a boolean. Each overload keeps one
 * remembered Animatable and tweens it toward value1 while trigger is true and value2 otherwise.
 */
package io.velleren.proxymanager.compose.animation

import androidx.compose.animation.Animatable
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
public fun createAnimatedProperty(
  trigger: Boolean,
  value1: Color,
  value2: Color,
  duration: Int,
): Animatable<Color, AnimationVector4D> {
  // Starts at value1 and survives recomposition, so later changes to value1 do not reset it.
  val animatedValue = remember { Animatable(initialValue = value1) }

  // Runs on first composition and on each change of trigger, cancelling any tween in flight. If
  // trigger starts false, the value tweens from value1 to value2 at once.
  LaunchedEffect(trigger) {
    animatedValue.animateTo(
      targetValue = if (trigger) value1 else value2,
      animationSpec = tween(durationMillis = duration)
    )
  }

  return animatedValue
}

@Composable
public fun createAnimatedProperty(
  trigger: Boolean,
  value1: Float,
  value2: Float,
  duration: Int,
): Animatable<Float, AnimationVector1D> {
  val animatedValue = remember { Animatable(initialValue = value1) }

  // Keyed only on trigger, as in the Color overload, so new value1 or value2 alone start no tween.
  LaunchedEffect(trigger) {
    animatedValue.animateTo(
      targetValue = if (trigger) value1 else value2,
      animationSpec = tween(durationMillis = duration)
    )
  }

  return animatedValue
}
