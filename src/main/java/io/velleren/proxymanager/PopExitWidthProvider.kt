/*
 * Gives back the stored screen width in pixels, ignoring the width argument.
 */
package io.velleren.proxymanager

internal class PopExitWidthProvider(
    private val screenWidthPx: Int,
) : (Int) -> Int {
    override fun invoke(width: Int): Int = screenWidthPx
}
