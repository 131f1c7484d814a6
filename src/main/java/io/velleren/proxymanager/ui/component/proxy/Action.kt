/*
 * Enumerates the user actions that relate to a single proxy entry.
 */
package io.velleren.proxymanager.ui.component.proxy

enum class Action {
    CLICK,
    EDIT,
    DELETE,
    DISCONNECT,
}
