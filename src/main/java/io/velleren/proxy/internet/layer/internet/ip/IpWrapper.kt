/*
 * Common view of an IP header; wrap points it at an array and offset.
 */
package io.velleren.proxy.internet.layer.internet.ip

import java.net.InetAddress

interface IpWrapper {
    val headerSize: Int

    val protocol: Int

    val src: InetAddress

    val dst: InetAddress

    val totalLen: Int

    fun wrap(array: ByteArray, offset: Int = 0)
}
