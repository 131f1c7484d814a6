package io.velleren.proxymanager.compose.animation

import androidx.compose.runtime.Composable

/**
 * Pairs a key with its content so crossfade entries can be matched by key.
 */
private data class CrossfadeAnimationItem<T>(
  val key: T,
  val content: @Composable () -> Unit,
)
