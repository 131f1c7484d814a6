/*
 * Returns the high nibble of the first byte, so 0x45 gives 4.
 */
package io.velleren.proxy.internet.layer.internet.ip

object IpVersionIdentifier {

    fun getVersion(array: ByteArray, offset: Int = 0): Int = array[offset].toInt().and(0xF0) ushr 4
}
