/*
 * Stores the profile, auth and app-lock view models, three navigation callbacks and two masks as a
 * (Composer, Int) -> Unit value, so that profileScreenAction12 can be called again later.
 */
package com.midedor.app.ui.profile

import androidx.compose.runtime.Composer
import com.midedor.app.viewmodel.AppLockViewModel
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.app.viewmodel.ProfileViewModel

class ProfileScreenAction12(val profileViewModel: ProfileViewModel, val authViewModel: AuthViewModel, val appLockViewModel: AppLockViewModel, val onLogout: () -> Unit, val onNavigateToAdmin: () -> Unit, val onNavigateToSetPin: () -> Unit, val mask0: Int, val mask1: Int) : (Composer, Int) -> Unit {
    /**
     * Each call forwards every stored field in its fixed order, plus the composer and changed
     * value it is given, so only those two can differ between runs.
     */
    override fun invoke(composer: Composer, changed: Int) { profileScreenAction12(profileViewModel, authViewModel, appLockViewModel, onLogout, onNavigateToAdmin, onNavigateToSetPin, mask0, mask1, composer, changed) }
}
