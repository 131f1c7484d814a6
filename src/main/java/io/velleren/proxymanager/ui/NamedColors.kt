/*
 * Holds one full color palette for the UI: a Material Colors set plus named colors for buttons,
 * inputs, proxy cards, popups and message boxes, with the connection status banner's colors
 * grouped in their own nested value.
 */
package io.velleren.proxymanager.ui

import androidx.compose.material.Colors
import androidx.compose.ui.graphics.Color

/**
 * As a data class, two palettes are equal when every field matches, and copy can make a variant
 * that changes only some colors, such as deleteButton and onDeleteButton.
 */
data class NamedColors(
    val material: Colors,
    val primaryButton: Color,
    val onPrimaryButton: Color,
    val secondaryButton: Color,
    val onSecondaryButton: Color,
    val deleteButton: Color,
    val onDeleteButton: Color,
    val disconnectButton: Color,
    val onDisconnectButton: Color,
    val divider: Color,
    val icon: Color,
    val iconDisabled: Color,
    val emptyProxyListBlock: Color,
    val promoText: Color,
    val input: Color,
    val inputBorder: Color,
    val inputLabel: Color,
    val onInput: Color,
    val inputDisabled: Color,
    val onInputDisabled: Color,
    val proxyCard: Color,
    val proxyCardSelected: Color,
    val activeProxyIndicator: Color,
    val oxyIconOutline: Color,
    val bottomPopupBackground: Color,
    val bottomPopupCard: Color,
    val bottomPopupIconBackground: Color,
    val connectionInfo: Color,
    val connectionStatusBanner: ConnectionStatusBannerColors,
    val messageBox: Color,
    val onMessageBox: Color
)
