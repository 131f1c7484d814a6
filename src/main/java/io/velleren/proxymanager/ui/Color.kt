/*
 * Defines fixed brand colours and builds two NamedColors palettes, one light and one dark, each
 * pairing a Material Colors set with many positional colour slots. getLightColors and
 * getDarkColors return these same private instances, and withAlpha derives translucent shades from
 * the base colours. The arguments are positional, so they must follow the NamedColors constructor
 * order, and the light and dark lists must stay aligned slot by slot.
 */
package io.velleren.proxymanager.ui

import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.ui.graphics.Color

/**
 * Each colour is a getter that builds a new Color on every read, and the leading FF byte makes
 * every one fully opaque.
 */
val Neutral100: Color
  get() = Color(0xFFFFFFFF)

val Neutral200: Color
  get() = Color(0xFFFAFAFC)

val Neutral300: Color
  get() = Color(0xFFF5F6FA)

val Neutral400: Color
  get() = Color(0xFFE9E9E9)

val Neutral500: Color
  get() = Color(0xFF8A8A8A)

val Secondary500: Color
  get() = Color(0xFF130F35)

val Secondary600: Color
  get() = Color(0xFF0D0A25)

val PrimaryVelleren500: Color
  get() = Color(0xFF23E6A8)

val PrimaryVelleren300: Color
  get() = Color(0xFF79F7B6)

val SemanticAlert500: Color
  get() = Color(0xFFDF1414)

val SemanticAlert300: Color
  get() = Color(0xFFF5866F)

/**
 * Returns the shared private palette object itself, so all callers get the same instance.
 */
fun getLightColors() = LightColors

fun getDarkColors() = DarkColors

/**
 * Keeps red, green, blue and the colour space and replaces only alpha, so
 * Secondary500.withAlpha(0.05f) is the same hue at 5% opacity.
 */
fun Color.withAlpha(alpha: Float) = Color(red, green, blue, alpha, colorSpace)

private val LightColors: NamedColors = NamedColors(
  lightColors(
      background = Neutral300,
      onSurface = Secondary500,
      onPrimary = Secondary500,
      onBackground = Secondary500,
      onSecondary = Secondary500,
      onError = SemanticAlert500,
  ),
  PrimaryVelleren500,
  Secondary500,
  Secondary500,
  Secondary500,
  SemanticAlert500,
  Neutral100,
  SemanticAlert500,
  SemanticAlert500,
  Secondary500.withAlpha(0.05f),
  Secondary500,
  Neutral500,
  Neutral100,
  PrimaryVelleren500,
  Neutral200,
  Neutral400,
  Secondary500,
  Secondary500,
  Neutral300,
  Neutral500,
  Neutral200,
  Neutral200,
  PrimaryVelleren500,
  Color(0xFF463D85),
  Neutral300.withAlpha(0.8f),
  Neutral200,
  SemanticAlert500.withAlpha(0.1f),
  Neutral100,
  ConnectionStatusBannerColors(
      connectedBackground = PrimaryVelleren500,
      onConnectedBackground = Secondary500,
      notConnectedBackground = Secondary500,
      onNotConnectedBackground = Neutral100,
  ),
  Color.Black.withAlpha(0.9f),
  Neutral100
)

/**
 * Mirrors LightColors slot for slot, using dark fills where the light palette uses light ones,
 * while the connection banner colours are identical in both.
 */
private val DarkColors: NamedColors = NamedColors(
    darkColors(
        background = Secondary500,
        onSurface = Neutral100,
        onPrimary = Neutral100,
        onBackground = Neutral100,
        onSecondary = Neutral100,
        onError = SemanticAlert300,
    ),
    PrimaryVelleren500,
    Secondary500,
    Neutral100,
    Neutral100,
    SemanticAlert300,
    Secondary500,
    SemanticAlert300,
    SemanticAlert300,
    Neutral100.withAlpha(0.1f),
    Neutral100,
    Neutral100.withAlpha(0.5f),
    Color(0xFF221E48),
    PrimaryVelleren500,
    Color(0xFF2D2955),
    Neutral100.withAlpha(0.1f),
    Neutral100,
    Neutral100,
    Color(0xFF272542),
    Neutral100.withAlpha(0.5f),
    Color(0xFF1A163D),
    Color(0xFF2D2955),
    PrimaryVelleren500,
    Color(0xFF463D85),
    Secondary500.withAlpha(0.8f),
    Color(0xFF2D2955),
    SemanticAlert300.withAlpha(0.1f),
    Color(0xFF1B173F),
    ConnectionStatusBannerColors(
        connectedBackground = PrimaryVelleren500,
        onConnectedBackground = Secondary500,
        notConnectedBackground = Secondary500,
        onNotConnectedBackground = Neutral100,
    ),
    Color.White.withAlpha(0.9f),
    Secondary500
)
