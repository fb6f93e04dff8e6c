package com.midedor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.midedor.app.ui.theme.CalmColors

/**
 * Avatar with user photo, or initial over a gradient fallback.
 * Without explicit colors, the gradient is picked from 4 options by name hash.
 *
 * @param name Used for initials and gradient selection
 * @param imageUrl Optional URL for Coil image loading
 * @param size Avatar diameter
 * @param isDoctor If true, uses the primary→secondary gradient
 * @param isCircle If true, renders circle; if false, rounded-square
 * @param gradientColors Override gradient colors
 */
@Composable
fun Avatar(
    name: String,
    modifier: Modifier = Modifier,
    imageUrl: String? = null,
    size: AvatarSize = AvatarSize.MEDIUM,
    isDoctor: Boolean = false,
    isCircle: Boolean = true,
    gradientColors: List<Color>? = null,
) {
    // An explicit gradientColors list wins over isDoctor. Only when neither applies is the
    // gradient picked by name.
    val gradient = gradientColors ?: if (isDoctor) {
        listOf(CalmColors.primary, CalmColors.secondary)
    } else {
        val hash = name.hashCode()
        val gradients = listOf(
            listOf(CalmColors.accentWarm, Color(0xFFD4956A)),
            listOf(CalmColors.voice, Color(0xFF4890B5)),
            listOf(CalmColors.primary, CalmColors.secondary),
            listOf(CalmColors.secondary, CalmColors.primary),
        )
        // The same name always gets the same gradient. For example, a hash of 7 gives 7 % 4 = 3,
        // which is secondary→primary. abs(Int.MIN_VALUE) stays negative, but with four entries it
        // still yields index 0.
        gradients[kotlin.math.abs(hash) % gradients.size]
    }

    val shape = if (isCircle) CircleShape else RoundedCornerShape(16.dp)
    // An empty name shows "?". Uppercasing one character can produce more than one letter.
    val initial = name.firstOrNull()?.toString()?.uppercase() ?: "?"

    // The gradient sits behind the photo, so it stays visible until the image draws.
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(shape)
            .background(Brush.linearGradient(gradient)),
        contentAlignment = Alignment.Center,
    ) {
        // Any non-null URL replaces the initial, even while loading or after a failure.
        if (imageUrl != null) {
            AsyncImage(
                model = imageUrl,
                contentDescription = name,
                modifier = Modifier.size(size.dp),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                text = initial,
                color = Color.White,
                fontSize = size.fontSize.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
