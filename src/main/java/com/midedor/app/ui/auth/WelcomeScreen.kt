/*
 * Shows the app's entry screen, with slowly drifting translucent circles behind a centred title,
 * tagline and three stacked buttons. One infinite transition produces two offsets that the Canvas
 * reads on every frame to move the circles. The screen holds no navigation state, so each button
 * only invokes the callback the caller passed in.
 */
package com.midedor.app.ui.auth

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midedor.app.ui.components.CalmButton
import com.midedor.app.ui.components.CalmButtonStyle
import com.midedor.app.ui.theme.CalmColors
import com.midedor.app.ui.theme.CalmSpeechTheme

@Composable
fun WelcomeScreen(
    onLoginClick: () -> Unit,
    onRegisterClick: () -> Unit,
    onGuestClick: () -> Unit
) {
    val colors = CalmSpeechTheme.colors
    // Both offsets come from this single transition, so they advance on the same frame clock.
    val infiniteTransition = rememberInfiniteTransition(label = "blobs")
    // With Reverse, blobOffset1 swings 0→15→0 over 16 s and blobOffset2 swings 0→-10→0 over 12 s,
    // so the combined motion repeats every 48 s.
    val blobOffset1 by infiniteTransition.animateFloat(0f, 15f, infiniteRepeatable(tween(8000), RepeatMode.Reverse), label = "blob1")
    val blobOffset2 by infiniteTransition.animateFloat(0f, -10f, infiniteRepeatable(tween(6000), RepeatMode.Reverse), label = "blob2")

    // Box draws its children in order, so the Canvas stays behind the Column.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Background blobs
        Canvas(Modifier.fillMaxSize()) {
            // Offsets are raw pixels, not dp. At blobOffset1 = 15, this centre moves from
            // (width-40, -20) to (width-25, -35), keeping most of the circle off-canvas.
            drawCircle(CalmColors.primary.copy(alpha = 0.08f), 180f, Offset(size.width - 40f + blobOffset1, -20f - blobOffset1))
            // Because blobOffset2 is negative, at -10 this centre moves from (-30, height+20)
            // inward to (-20, height+10).
            drawCircle(CalmColors.accentWarm.copy(alpha = 0.08f), 130f, Offset(-30f - blobOffset2, size.height + 20f + blobOffset2))
            drawCircle(CalmColors.secondary.copy(alpha = 0.06f), 100f, Offset(size.width + 20f, size.height * 0.55f + blobOffset1))
        }

        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This weight and the one below split the leftover height equally, which overrides the
            // Center arrangement and pushes the buttons toward the bottom.
            Spacer(Modifier.weight(1f))

            Surface(
                Modifier.size(110.dp),
                RoundedCornerShape(30.dp),
                color = Color.Transparent,
                shadowElevation = 12.dp
            ) {}
            Spacer(Modifier.height(28.dp))

            Text("Midedor", style = MaterialTheme.typography.displayLarge, color = colors.textPrimary)

            Spacer(Modifier.height(12.dp))

            Text(
                "Безопасное пространство для людей с заиканием. Общайтесь, тренируйтесь, развивайтесь вместе.",
                style = MaterialTheme.typography.bodyLarge,
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(0.85f),
                lineHeight = 24.sp
            )

            Spacer(Modifier.weight(1f))

            CalmButton(text = "Создать аккаунт", onClick = onRegisterClick, style = CalmButtonStyle.PRIMARY)
            Spacer(Modifier.height(12.dp))
            CalmButton(text = "Войти", onClick = onLoginClick, style = CalmButtonStyle.SECONDARY)
            Spacer(Modifier.height(4.dp))
            CalmButton(text = "Продолжить как гость", onClick = onGuestClick, style = CalmButtonStyle.TEXT)

            // Keeps the last button 40 dp above the bottom edge.
            Spacer(Modifier.height(40.dp))
        }
    }
}
