package com.midedor.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

enum class CalmButtonStyle { PRIMARY, SECONDARY, TEXT }

/** A full-width button: filled, outlined or plain text. */
@Composable
fun CalmButton(
    text: String,
    onClick: () -> Unit,
    style: CalmButtonStyle,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val buttonModifier = modifier.fillMaxWidth().height(52.dp)
    when (style) {
        CalmButtonStyle.PRIMARY -> Button(onClick, buttonModifier, enabled) { Text(text) }
        CalmButtonStyle.SECONDARY -> OutlinedButton(onClick, buttonModifier, enabled) { Text(text) }
        CalmButtonStyle.TEXT -> TextButton(onClick, buttonModifier, enabled) { Text(text) }
    }
}
