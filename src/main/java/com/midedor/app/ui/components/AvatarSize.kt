package com.midedor.app.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Avatar diameter and the size of its initial. */
enum class AvatarSize(val dp: Dp, val fontSize: Int) {
    SMALL(32.dp, 13),
    MEDIUM(44.dp, 17),
    LARGE(80.dp, 30),
}
