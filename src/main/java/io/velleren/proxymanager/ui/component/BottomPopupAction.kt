/*
 * Pairs a text label with a no-argument callback for one popup action.
 */
package io.velleren.proxymanager.ui.component

data class BottomPopupAction(
    val text: String,
    val onAction: () -> Unit,
)
