/*
 * Draws amplitudes as vertically centered rounded bars on a Canvas, and normalizeAmplitudes scales
 * raw integer levels into the 0..1 fractions it draws. The composable clamps the input once per
 * amplitudes list, or builds a 30-bar placeholder wave when the list is empty. At draw time it
 * fits as many bars as the width allows and downsamples to that count. Bars before the progress
 * fraction get the active color, and while recording a shared repeating phase modulates every
 * bar's height.
 */
package com.midedor.app.ui.chat

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.midedor.app.ui.theme.CalmColors

/**
 * WaveformView — анимированная визуализация голосовой записи.
 */
@Composable
fun WaveformView(
    amplitudes: List<Float>,
    progress: Float = 0f,
    isRecording: Boolean = false,
    activeColor: Color = CalmColors.voice,
    inactiveColor: Color = CalmColors.voice.copy(alpha = 0.3f),
    barWidth: Dp = 3.dp,
    barGap: Dp = 2.dp,
    height: Dp = 32.dp,
    minBarFraction: Float = 0.1f,
    modifier: Modifier = Modifier
) {
    // Пульсация при записи
    val infiniteTransition = rememberInfiniteTransition(label = "waveform_rec")
    // Swings 0 to 1 and back over 800 ms; heights read it only when isRecording is true.
    val animPhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(800),
            repeatMode = RepeatMode.Reverse
        ),
        label = "waveform_phase"
    )

    // Амплитуды для отображения; при пустом списке — шаблонная волна
    val displayAmplitudes = remember(amplitudes) {
        if (amplitudes.isEmpty()) {
            // Generate placeholder waveform pattern
            (0 until 30).map { i ->
                val norm = i / 29f
                // norm spans 0..1, so the sine covers one and a half periods; negative lobes clamp
                // to 0, keeping bars between 0.2 and 0.8.
                val sine = kotlin.math.sin(norm * Math.PI * 3).toFloat().coerceIn(0f, 1f)
                (sine * 0.6f + 0.2f).coerceIn(0.1f, 1f)
            }
        } else {
            amplitudes.map { it.coerceIn(0f, 1f) }
        }
    }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
    ) {
        val totalWidth = size.width
        val totalHeight = size.height
        val barWidthPx = barWidth.toPx()
        val barGapPx = barGap.toPx()
        val cornerRadiusPx = barWidthPx / 2f

        // Вычисляем сколько баров влезает
        val barStep = barWidthPx + barGapPx
        // Adding one gap accounts for the last bar having no trailing gap: 100 px width, 3 px bars
        // and 2 px gaps give (100+2)/5 = 20 bars.
        val maxBars = ((totalWidth + barGapPx) / barStep).toInt().coerceAtLeast(1)

        // Ресэмплируем амплитуды до нужного количества баров
        val barCount = minOf(maxBars, displayAmplitudes.size)
        val sampledAmps = if (displayAmplitudes.size == barCount) {
            displayAmplitudes
        } else {
            // Picks the nearest lower sample: with 30 amplitudes and 20 bars, bar 10 reads index
            // 15.
            List(barCount) { i ->
                val srcIndex = (i.toFloat() / barCount * displayAmplitudes.size).toInt()
                    .coerceIn(0, displayAmplitudes.lastIndex)
                displayAmplitudes[srcIndex]
            }
        }

        val totalBarsWidth = barCount * barWidthPx + (barCount - 1) * barGapPx
        // Splits leftover width equally so the bar group sits centered.
        val startX = (totalWidth - totalBarsWidth) / 2f

        // Truncates, so progress 0.5 over 20 bars colors bars 0 to 9.
        val progressIndex = (barCount * progress).toInt()

        sampledAmps.forEachIndexed { index, amp ->
            // При записи добавляем пульсацию
            val effectiveAmp = if (isRecording) {
                // A 0.15 offset per bar staggers the pulse; the result scales height between 40%
                // and 100% of the amplitude.
                val phase = (animPhase + index * 0.15f) % 1f
                val modulated = amp * (0.4f + 0.6f * phase)
                modulated.coerceIn(minBarFraction, 1f)
            } else {
                // Silent samples still show a bar of minBarFraction height.
                amp.coerceAtLeast(minBarFraction)
            }

            val barH = effectiveAmp * totalHeight
            val x = startX + index * barStep
            val y = (totalHeight - barH) / 2f

            val color = if (index < progressIndex) activeColor else inactiveColor

            drawRoundRect(
                color = color,
                topLeft = Offset(x, y),
                size = Size(barWidthPx, barH),
                cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx)
            )
        }
    }
}

/**
 * Нормализует сырые значения амплитуды в диапазон [0..1].
 */
fun normalizeAmplitudes(rawAmplitudes: List<Int>): List<Float> {
    // An empty result makes WaveformView draw its placeholder wave.
    if (rawAmplitudes.isEmpty()) return emptyList()
    // Максимальная амплитуда 16-битного сигнала
    val maxRaw = 32767f
    return rawAmplitudes.map { raw ->
        (raw / maxRaw).coerceIn(0f, 1f)
    }
}
