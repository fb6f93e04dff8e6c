/*
 * Draws a small colored label for a role or status: the badge type picks a background tint, a text
 * color and a fixed label, which are then drawn as 11sp medium-weight text inside the badge shape.
 */
package com.midedor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.theme.CalmColors
import com.midedor.app.ui.theme.ShapeTokens

/**
 * Role or status badge: colored label chosen by [BadgeType].
 */
@Composable
fun RoleBadge(
    type: BadgeType,
    modifier: Modifier = Modifier,
) {
    // The when is used as a value and has no else arm, so every BadgeType case needs an arm here.
    // DOCTOR, ADMIN and VERIFIED share the same tint and text color and differ only by label.
    val (bgColor, textColor, label) = when (type) {
        BadgeType.DOCTOR -> Triple(CalmColors.primaryAlpha08, CalmColors.primary, "Врач")
        BadgeType.ADMIN -> Triple(CalmColors.primaryAlpha08, CalmColors.primary, "Admin")
        BadgeType.USER -> Triple(CalmColors.textSecondaryAlpha08, CalmColors.textSecondary, "User")
        BadgeType.MODERATOR -> Triple(CalmColors.accentWarmAlpha12, Color(0xFFC48A5F), "Модератор")
        BadgeType.VERIFIED -> Triple(CalmColors.primaryAlpha08, CalmColors.primary, "Верифицирован")
        BadgeType.PENDING -> Triple(CalmColors.accentWarmAlpha10, CalmColors.accentWarm, "Ожидает")
        BadgeType.BANNED -> Triple(CalmColors.errorAlpha08, CalmColors.error, "Заблокирован")
    }

    // Clipping comes before background so the tint follows the badge shape, and padding comes
    // after background so the tint also fills the padded area.
    Text(
        text = label,
        modifier = modifier
            .clip(ShapeTokens.badge)
            .background(bgColor)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = textColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
    )
}
