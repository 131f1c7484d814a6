/*
 * Returns the captured screen width in pixels for any width argument.
 */
package io.velleren.proxymanager

internal class PopEnterWidthProvider(
    private val screenWidthPx: Int,
) : (Int) -> Int {
    override fun invoke(width: Int): Int = screenWidthPx
}
