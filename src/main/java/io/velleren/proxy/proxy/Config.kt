/*
 * Holds the process-wide, mutable proxy endpoint and login settings.
 */
package io.velleren.proxy.proxy

object Config {

    var proxyAddress: String = "pr.velleren.io"
    var proxyPort: Int = 8000

    var name: String = ""
    /**
     * An empty username makes the tunnel send no proxy authorization.
     */
    var username: String = ""
    var password: String = ""
}
