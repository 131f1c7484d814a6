/*
 * Ignores its width argument and returns the screen width captured at construction.
 */
package io.velleren.proxymanager

internal class ExitWidthProvider(
    private val screenWidthPx: Int,
) : (Int) -> Int {
    override fun invoke(width: Int): Int = screenWidthPx
}
