/*
 * Defines the app's look: fixed colour values in CalmColors, the DM Sans and DM Serif Display
 * families loaded from bundled font resources, and a Material 3 typography built from them.
 * CalmSpeechTheme wraps content in MaterialTheme with a light colour scheme mapped from
 * CalmColors. As a result, components that read MaterialTheme and code that reads CalmColors
 * directly see the same colours. CalmSpeechTheme.colors and ShapeTokens expose a few of these
 * values as plain objects.
 */
package com.midedor.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.midedor.app.R

/**
 * The calm palette: a muted green and blue, a warm accent, and dark grey text on warm white.
 * Plain values, so they can be read in a DrawScope and as default arguments.
 */
object CalmColors {
    val primary = Color(0xFF4F7D68)
    val secondary = Color(0xFF6A9AB0)
    val accentWarm = Color(0xFFE09A62)
    val voice = Color(0xFF5B8FC7)
    val background = Color(0xFFF7F5F0)
    val textPrimary = Color(0xFF23302B)
    val textSecondary = Color(0xFF5F6B66)
    val error = Color(0xFFC0392B)
    /**
     * The suffix gives the alpha in hundredths, so primaryAlpha08 is primary at 0.08f and
     * accentWarmAlpha12 is accentWarm at 0.12f.
     */
    val primaryAlpha08 = primary.copy(alpha = 0.08f)
    val textSecondaryAlpha08 = textSecondary.copy(alpha = 0.08f)
    val accentWarmAlpha12 = accentWarm.copy(alpha = 0.12f)
    val accentWarmAlpha10 = accentWarm.copy(alpha = 0.10f)
    val errorAlpha08 = error.copy(alpha = 0.08f)
}

data class CalmSpeechColors(
    val background: Color,
    val primary: Color,
    val textPrimary: Color,
    val textSecondary: Color,
)

object CalmSpeechTheme {
    /**
     * Holds the same four values as CalmColors, not separate colours, so changing CalmColors
     * changes these too.
     */
    val colors = CalmSpeechColors(
        background = CalmColors.background,
        primary = CalmColors.primary,
        textPrimary = CalmColors.textPrimary,
        textSecondary = CalmColors.textSecondary,
    )
}

object ShapeTokens {
    val badge: Shape = RoundedCornerShape(6.dp)
}

/**
 * Each Font names its weight or style; the first, which names neither, uses the normal weight and
 * upright style.
 */
val dmSans = FontFamily(
    Font(R.font.dm_sans_regular),
    Font(R.font.dm_sans_medium, FontWeight.Medium),
    Font(R.font.dm_sans_semibold, FontWeight.SemiBold),
    Font(R.font.dm_sans_bold, FontWeight.Bold),
)

val dmSerifDisplay = FontFamily(
    Font(R.font.dm_serif_display_regular),
    Font(R.font.dm_serif_display_italic, style = FontStyle.Italic),
)

/** Headings in DM Serif Display, everything else in DM Sans. */
private val calmTypography = Typography().run {
    // Styles not passed to copy, such as displayMedium or labelSmall, keep the Material defaults.
    copy(
        displayLarge = displayLarge.copy(fontFamily = dmSerifDisplay),
        headlineMedium = headlineMedium.copy(fontFamily = dmSerifDisplay),
        headlineSmall = headlineSmall.copy(fontFamily = dmSerifDisplay),
        titleLarge = titleLarge.copy(fontFamily = dmSans, fontWeight = FontWeight.SemiBold),
        titleMedium = titleMedium.copy(fontFamily = dmSans, fontWeight = FontWeight.Medium),
        bodyLarge = bodyLarge.copy(fontFamily = dmSans),
        bodyMedium = bodyMedium.copy(fontFamily = dmSans),
        bodySmall = bodySmall.copy(fontFamily = dmSans),
        labelLarge = labelLarge.copy(fontFamily = dmSans, fontWeight = FontWeight.SemiBold),
    )
}

@Composable
fun CalmSpeechTheme(content: @Composable () -> Unit) {
    // surface is set to the background colour, so surfaces and the screen behind them match.
    // Colour roles not named here keep lightColorScheme's defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = CalmColors.primary,
            secondary = CalmColors.secondary,
            tertiary = CalmColors.accentWarm,
            background = CalmColors.background,
            surface = CalmColors.background,
            onBackground = CalmColors.textPrimary,
            onSurface = CalmColors.textPrimary,
            onSurfaceVariant = CalmColors.textSecondary,
            error = CalmColors.error,
        ),
        typography = calmTypography,
        content = content,
    )
}
