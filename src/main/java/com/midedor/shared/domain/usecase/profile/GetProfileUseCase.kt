/*
 * Returns ProfileRepository.getProfile's Result<User> unchanged; invoking the use case as a
 * function simply forwards the suspend call.
 */
package com.midedor.shared.domain.usecase.profile

import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.repository.ProfileRepository

class GetProfileUseCase(private val profileRepository: ProfileRepository) {
    suspend operator fun invoke(): Result<User> {
        return profileRepository.getProfile()
    }
}
