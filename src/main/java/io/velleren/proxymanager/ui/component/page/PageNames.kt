/*
 * Groups the constant string identifiers for the empty list, list and editor pages.
 */
package io.velleren.proxymanager.ui.component.page

internal object PageNames {
    internal const val EMPTY_PROXY_LIST = "empty-proxy-list"
    internal const val PROXY_LIST = "proxy-list"
    internal const val PROXY_EDITOR = "proxy-editor"
}
