/*
 * Rejects a blank name, trims both optional fields, then returns ProfileRepository.updateProfile's
 * Result<User>.
 */
package com.midedor.shared.domain.usecase.profile

import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.repository.ProfileRepository

class UpdateProfileUseCase(private val profileRepository: ProfileRepository) {
    suspend operator fun invoke(
        name: String? = null,
        statusText: String? = null
    ): Result<User> {
        // A null name passes through; only non-null blank input such as "  " fails, before the
        // repository is called.
        if (name != null && name.isBlank()) {
            return Result.failure(IllegalArgumentException("Name cannot be blank"))
        }
        return profileRepository.updateProfile(name?.trim(), statusText?.trim())
    }
}
