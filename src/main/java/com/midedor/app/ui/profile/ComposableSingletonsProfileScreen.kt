/*
 * Supplies one shared composable lambda that draws a Close icon, 18 dp in size, tinted with the
 * theme's error color.
 */
package com.midedor.app.ui.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midedor.app.ui.theme.CalmColors

object ComposableSingletonsProfileScreen {
    /**
     * As a property of an object, this lambda is created once and the same instance is handed to
     * every caller.
     */
    internal val endSessionIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Завершить сессию",
            modifier = Modifier.size(18.dp),
            tint = CalmColors.error,
        )
    }
}
