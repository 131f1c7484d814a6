package io.velleren.proxymanager.ui

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.velleren.proxymanager.R

/**
 * Only one weight of the font is registered, so the Bold h1 and h2 styles depend on Compose
 * synthesizing bold.
 */
val avalon = FontFamily(Font(R.font.avalon))

/**
 * Material's type scale in the app font; h1 and h2 are sized for page and section titles.
 */
val appTypography = Typography(
    defaultFontFamily = avalon,
    h1 = TextStyle(fontWeight = FontWeight.Bold, fontSize = 24.sp),
    h2 = TextStyle(fontWeight = FontWeight.Bold, fontSize = 18.sp),
)
