/*
 * Holds every argument of a profileScreenItem call so that call can be replayed later from just a
 * composer and changed flags.
 */
package com.midedor.app.ui.profile

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

class ProfileScreenLambda0(val vector: ImageVector, val tint: Color, val contentColor: Color, val label: String, val onClick: () -> Unit, val borderColor: Color, val enabled: Boolean, val mask0: Int, val mask1: Int) : (Composer, Int) -> Unit {
    /**
     * The icon, colors, label, click handler, enabled flag and both masks are forwarded as
     * captured, so each replay draws the same item.
     */
    override fun invoke(composer: Composer, changed: Int) { profileScreenItem(vector, tint, contentColor, label, onClick, borderColor, enabled, mask0, mask1, composer, changed) }
}
