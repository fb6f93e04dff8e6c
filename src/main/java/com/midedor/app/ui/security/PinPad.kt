/*
 * Draws the PIN entry widgets: a row of dots whose fill tracks how many digits are entered, and a
 * keypad of round 72 dp keys that reports each tap to callbacks. Neither composable keeps state.
 * The caller owns the entered PIN, passes its length to PinDots and updates it from NumberPad's
 * onDigit and onBackspace. Every key goes through PadKey, so all keys share size, shape and
 * enabled handling.
 */
package com.midedor.app.ui.security

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.theme.CalmColors

/** One dot per PIN digit; the entered ones are filled. */
@Composable
fun PinDots(filled: Int, total: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // A dot is filled when its index is below filled. For example, filled = 2 and total = 4
        // fills dots 0 and 1. A filled above total fills every dot, and zero or less fills none.
        repeat(total) { index ->
            Box(
                Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(if (index < filled) CalmColors.primary else CalmColors.primaryAlpha08)
                    .border(1.dp, CalmColors.primary, CircleShape)
            )
        }
    }
}

/** Digits 1–9 and 0, a backspace, and a biometric key when onBiometric is given. */
@Composable
fun NumberPad(
    onDigit: (digit: String) -> Unit,
    onBackspace: () -> Unit,
    onBiometric: (() -> Unit)?,
) {
    // Only 1 to 9 sit in this grid; 0 goes in the bottom row between the biometric slot and
    // backspace.
    val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"))
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) { row.forEach { PadKey(onClick = { onDigit(it) }) { Text(it, fontSize = 26.sp) } } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Without onBiometric the key is still laid out, but disabled and empty, so 0 stays
            // centred under 8.
            PadKey(onClick = { onBiometric?.invoke() }, enabled = onBiometric != null) {
                if (onBiometric != null) Icon(Icons.Filled.Fingerprint, contentDescription = "Вход по отпечатку")
            }
            PadKey(onClick = { onDigit("0") }) { Text("0", fontSize = 26.sp) }
            PadKey(onClick = onBackspace) { Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "Стереть") }
        }
    }
}

@Composable
private fun PadKey(onClick: () -> Unit, enabled: Boolean = true, content: @Composable () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled, modifier = Modifier.size(72.dp), shape = CircleShape) { content() }
}
