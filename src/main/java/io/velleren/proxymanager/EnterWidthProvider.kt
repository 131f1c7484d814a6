/*
 * Returns the fixed screen width in pixels, whatever width is passed.
 */
package io.velleren.proxymanager

internal class EnterWidthProvider(
    private val screenWidthPx: Int,
) : (Int) -> Int {
    override fun invoke(width: Int): Int = screenWidthPx
}
