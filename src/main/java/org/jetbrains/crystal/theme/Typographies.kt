/*
 * Builds the app's Material typography from bundled Inter and JetBrains Mono font files and adds a
 * smaller body3 style. The font files are read through the loader when the top-level values are
 * first initialized, and every text style below points at the same Inter family.
 */
package org.jetbrains.crystal.theme

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.sp

/**
 * All four faces share one family name and differ only by weight and style, so Compose picks the
 * face that matches a TextStyle's weight and italic setting.
 */
private val DefaultFontFamily = FontFamily(
    Font(
        "Inter",
        CrystalTypographyFontsLoader.loadFontFromResources("fonts/Inter-Regular.otf"),
        FontWeight.Normal,
        FontStyle.Normal
    ),
    Font(
        "Inter",
        CrystalTypographyFontsLoader.loadFontFromResources("fonts/Inter-Bold.otf"),
        FontWeight.Bold,
        FontStyle.Normal
    ),
    Font(
        "Inter",
        CrystalTypographyFontsLoader.loadFontFromResources("fonts/Inter-Italic.otf"),
        FontWeight.Normal,
        FontStyle.Italic
    ),
    Font(
        "Inter",
        CrystalTypographyFontsLoader.loadFontFromResources("fonts/Inter-BoldItalic.otf"),
        FontWeight.Bold,
        FontStyle.Italic
    )
)

/**
 * Only a regular face is registered, so bold or italic requests on this family have no dedicated
 * font file.
 */
val monospaceFontFamily = FontFamily(
    Font(
        "JetBrains Mono",
        CrystalTypographyFontsLoader.loadFontFromResources("fonts/JetBrainsMono-Regular.otf"),
        FontWeight.Normal,
        FontStyle.Normal
    ),
)

/**
 * Material styles not set here, such as button and caption, keep their default sizes but take
 * defaultFontFamily; h4 through h6 are identical.
 */
val DefaultTypography = Typography(
    defaultFontFamily = DefaultFontFamily,

    h1 = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = DefaultFontFamily,
        lineHeight = 28.sp
    ),
    h2 = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = DefaultFontFamily,
        lineHeight = 24.sp
    ),
    h3 = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = DefaultFontFamily,
        lineHeight = 16.sp
    ),
    h4 = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = DefaultFontFamily,
        lineHeight = 16.sp
    ),
    h5 = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = DefaultFontFamily,
        lineHeight = 16.sp
    ),
    h6 = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = DefaultFontFamily,
        lineHeight = 16.sp
    ),
    subtitle1 = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = DefaultFontFamily,
        lineHeight = 16.sp
    ),
    subtitle2 = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = DefaultFontFamily,
        lineHeight = 16.sp
    ),
    body1 = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = DefaultFontFamily,
        lineHeight = 16.sp
    ),
    body2 = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = DefaultFontFamily,
        lineHeight = 14.sp
    ),
)

/**
 * A getter, so each read builds a new TextStyle; it ignores the receiver and returns the same
 * values whatever Typography it is called on, with line height equal to the 11sp size.
 */
val Typography.body3: TextStyle
    get() = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = DefaultFontFamily,
        lineHeight = 11.sp
    )
