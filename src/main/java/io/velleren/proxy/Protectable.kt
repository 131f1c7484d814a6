/*
 * Exposes a function property that takes a Socket and returns a Boolean.
 */
package io.velleren.proxy

import java.net.Socket

interface Protectable {
    val requestProtection: (Socket) -> Boolean
}
